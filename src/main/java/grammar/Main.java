/*
 * Runs the folding-range path without the language server: a fixed Progress sample with two DO ...
 * END blocks is lexed, parsed from the program rule and walked by
 * FoldingRangeCollectorParserVisitor, and then "done" is printed.
 */
package grammar;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.eclipse.lsp4j.FoldingRange;

public class Main {

    public static void main(String[] args) {
        String code = """
                DO:
                MESSAGE "HELLO".
                MESSAGE "HELLO".
                MESSAGE "HELLO".
                MESSAGE "HELLO".
                MESSAGE "HELLO".
                END.
                
                
                
                DO:
                MESSAGE "HELLO".
                MESSAGE "HELLO".
                MESSAGE "HELLO".
                MESSAGE "HELLO".
                MESSAGE "HELLO".
                MESSAGE "HELLO".





                END.
                """;

        CharStream input = CharStreams.fromString(code);
        ProgressLexer lexer = new ProgressLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ProgressParser parser = new ProgressParser(tokens);

        ProgressParser.ProgramContext tree = parser.program();

        ParseTreeVisitor<List<FoldingRange>> visitor = new FoldingRangeCollectorParserVisitor();
        visitor.visit(tree);
        System.out.println("done");
    }
}
