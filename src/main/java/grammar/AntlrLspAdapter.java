package grammar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Turns Progress source into LSP semantic tokens and keyword completions. TOKEN_TYPES and
 * TOKEN_MODIFIERS give the legend order. A token's type is its index in TOKEN_TYPES, and each
 * modifier is the bit 1 << index.
 */
public class AntlrLspAdapter {
    public final Map<Integer, Integer> ANTLR_TO_SEMANTIC_TYPE = new ConcurrentHashMap<>();

    public static final List<String> TOKEN_TYPES = List.of(
            "keyword",      // 0
            "string",       // 1
            "operator",     // 2
            "delimiter",    // 3
            "variable",     // 4
            "include",      // 5
            "comment"       // 6
    );

    public static final List<String> TOKEN_MODIFIERS = List.of(
            "declaration",
            "definition",
            "readonly",
            "static",
            "deprecated",
            "abstract",
            "async",
            "modification",
            "documentation",
            "defaultLibrary"
    );

    /**
     * ANTLR_TO_SEMANTIC_TYPE is refilled on every call. A lexer type whose name is not in
     * TOKEN_TYPES maps to -1. Only types absent from ProgressLexer.types fall back to "variable".
     * On an exception, the error is printed and the tokens built so far are returned.
     */
    public List<SemanticToken> analyzeText(String text){
        List<SemanticToken> tokens = new ArrayList<>();
        try {
            // Create ANTLR lexer for the grammar
            ANTLRInputStream input = new ANTLRInputStream(text);
            // Error listeners are removed before lexing so lexer errors are not printed to the
            // console.
            ProgressLexer lexer = new ProgressLexer(input);

            // Configure error listeners
            lexer.removeErrorListeners();

            // Create token stream
            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
            // getTokens() returns tokens from every channel, so hidden-channel tokens are emitted
            // too unless their type is skipped.
            tokenStream.fill(); // Ensure all tokens are lexed

            // Map ANTLR tokens to semantic token types
            ANTLR_TO_SEMANTIC_TYPE.putAll(ProgressLexer.types.entrySet().stream().collect(
                    Collectors.toMap(Map.Entry::getKey, entry -> TOKEN_TYPES.indexOf(entry.getValue()))));

            // Convert ANTLR tokens to semantic tokens
            for (Token token : tokenStream.getTokens()) {
                // Skip EOF and whitespace
                if (token.getType() == Token.EOF || token.getType() == ProgressLexer.WS) continue;
                // Position is 0-based in LSP
                int line = token.getLine() - 1;
                int startChar = token.getCharPositionInLine();
                // The stop index is inclusive: start 10 and stop 14 give length 5.
                int length = token.getStopIndex() - token.getStartIndex() + 1;

                // Get semantic token type
                Integer semanticType = ANTLR_TO_SEMANTIC_TYPE.getOrDefault(
                        token.getType(),
                        TOKEN_TYPES.indexOf("variable")
                );
                // Apply modifiers based on token type
                int modifiers = getTokenModifiers(token);

                tokens.add(new SemanticToken(){
                    @Override public int line() { return line; }
                    @Override public int startChar() { return startChar; }
                    @Override public int length() { return length; }
                    @Override public int tokenType() { return semanticType; }
                    @Override public int tokenModifiers() { return modifiers; }
                });
            }
        } catch (Exception e) {
            System.err.println("Error analyzing tokens with ANTLR: " + e.getMessage());
        }
        return tokens;
    }

    private int getTokenModifiers(Token token) {
        int modifiers = 0;
        // DEFINE gets the 'definition' modifier
        if (token.getType() == ProgressLexer.DEFINE) {
            // "definition" is at index 1, so the mask is 1 << 1 = 2.
            modifiers |= 1 << TOKEN_MODIFIERS.indexOf("definition");
        }
        return modifiers;
    }

    /**
     * Encodes tokens in the LSP relative format, five integers per token. Tokens must be in
     * document order. Example: (2,4), then (2,10), then (3,1) give deltas 2,4 then 0,6 then 1,1.
     */
    public List<Integer> tokensToLSPFormat(List<SemanticToken> tokens){
        List<Integer> data = new ArrayList<>();
        int prevLine = 0;
        int prevStart = 0;

        for (var token : tokens) {
            // Calculate deltas
            int deltaLine = token.line() - prevLine;
            // The start is relative only on the same line; on a new line it is the absolute
            // column.
            int deltaStart = (deltaLine == 0) ? (token.startChar() - prevStart) : token.startChar();
            // Add to data array
            data.add(deltaLine);         // deltaLine
            data.add(deltaStart);        // deltaStartChar
            data.add(token.length());    // length
            data.add(token.tokenType()); // tokenType
            data.add(token.tokenModifiers()); // tokenModifiers
            // Update previous position
            prevLine = token.line();
            prevStart = token.startChar();
        }
        return data;
    }

    public List<SemanticToken> analyzeTextRange(String text, Range range){
        List<SemanticToken> allTokens = analyzeText(text);
        List<SemanticToken> rangeTokens = new ArrayList<>();

        // A token is kept if its start or its exclusive end falls inside the range, with both
        // range bounds inclusive, or if it encloses the range's start. So a token ending at
        // column 5 is kept for a range that starts at column 5.
        for (var token : allTokens) {
            Position tokenStart = new Position(token.line(), token.startChar());
            Position tokenEnd = new Position(token.line(), token.startChar() + token.length());

            // Include tokens whose start or end lies in the range
            if (isPositionInRange(tokenStart, range) || isPositionInRange(tokenEnd, range)
                    || isPositionInRange(range.getStart(), new Range(tokenStart, tokenEnd))) {
                rangeTokens.add(token);
            }
        }

        return rangeTokens;
    }

    private boolean isPositionInRange(Position pos, Range range) {
        Position start = range.getStart();
        Position end = range.getEnd();

        if (pos.getLine() < start.getLine() || pos.getLine() > end.getLine()) return false;
        if (pos.getLine() == start.getLine() && pos.getCharacter() < start.getCharacter()) return false;
        if (pos.getLine() == end.getLine() && pos.getCharacter() > end.getCharacter()) return false;

        return true;
    }

    public List<CompletionItem> getCompletions(String text){
        List<CompletionItem> res = new ArrayList<>();
        for(var kw : ProgressLexer.keywords){
            // The prefix match is case-sensitive, and an empty prefix returns every keyword.
            if(kw.startsWith(text)) {
                CompletionItem completion = new CompletionItem();
                completion.setLabel(kw);
                completion.setInsertText(kw); // Text to insert
                res.add(completion);
            }
        }
        return res;
    }

}
