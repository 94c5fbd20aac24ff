package grammar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.lsp4j.FoldingRange;

public class FoldingRangeCollectorParserVisitor extends ProgressParserBaseVisitor<List<FoldingRange>> {
    @Override
    public List<FoldingRange> visitProgram(ProgressParser.ProgramContext ctx) {
        List<FoldingRange> ranges = new ArrayList<>();
        // Only top-level DO statements fold; nested ones are not visited.
        for (var doCtx : ctx.doStatement()) {
            ranges.addAll(visitDoStatement(doCtx));
        }
        return ranges;
    }

    @Override
    public List<FoldingRange> visitDoStatement(ProgressParser.DoStatementContext ctx) {
        List<FoldingRange> ranges = new LinkedList<>();
        int startLine = ctx.start.getLine() - 1;
        // ANTLR lines are 1-based, so subtracting 2 ends the fold just above END. DO on line 1 and
        // END on line 7 give 0..5. DO and END on one line give no fold.
        int endLine = ctx.stop.getLine() - 2;
        FoldingRange range = new FoldingRange(startLine, endLine);
        if (endLine >= startLine) {
            ranges.add(range);
        }
        return ranges;
    }
}
