/*
 * Keeps the latest full text of each open document in a map keyed by URI and answers LSP
 * text-document requests from that text. didOpen and didChange store the text and didClose removes
 * it, while completion, semantic-token and folding requests read it and then lex or parse it with
 * the Progress ANTLR lexer and parser, mostly inside a background task. Semantic tokens go through
 * AntlrLspAdapter, which turns lexer tokens into the relative five-integer LSP encoding, and
 * folding ranges come from a parse-tree visitor over DO blocks. A request only finds text for a
 * URI after that URI's didOpen and before its didClose.
 */
import grammar.AntlrLspAdapter;
import grammar.FoldingRangeCollectorParserVisitor;
import grammar.ProgressLexer;
import grammar.ProgressParser;
import grammar.SemanticToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensDelta;
import org.eclipse.lsp4j.SemanticTokensDeltaParams;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SemanticTokensRangeParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;

public class ProgressTextDocumentService implements TextDocumentService {

    private final ProgressLanguageServer languageServer;
    private final LSClientLogger clientLogger;
    private final AntlrLspAdapter antlrLspAdapter;
    /**
     * Written by the notification handlers and read inside supplyAsync tasks on other threads, so
     * it is a concurrent map.
     */
    private final Map<String, String> documentContents = new ConcurrentHashMap<>();

    public ProgressTextDocumentService(ProgressLanguageServer languageServer) {
        // The adapter's ANTLR_TO_SEMANTIC_TYPE map is refilled on every analyzeText call, so every
        // request on this service shares and rewrites the same map.
        this.antlrLspAdapter = new AntlrLspAdapter(); // Initialize the ANTLR adapter
        this.languageServer = languageServer;
        this.clientLogger = LSClientLogger.getInstance();
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        String content = params.getTextDocument().getText();
        // A second didOpen for the same URI replaces the stored text.
        documentContents.put(uri, content);

        clientLogger.logMessage("Document opened: " + uri, MessageType.Info);

    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        List<TextDocumentContentChangeEvent> changes = params.getContentChanges();

        // For full sync, there's only one change with the complete content
        if (!changes.isEmpty()) {
            String newContent = changes.get(0).getText();
            // If the change list is empty, the stored text stays as it was.
            documentContents.put(uri, newContent);
        }
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        String uri = params.getTextDocument().getUri();
        // After this, completion and full semantic-token requests for the URI find no text and
        // return empty results.
        documentContents.remove(uri);
        clientLogger.logMessage("Document closed: " + uri, MessageType.Error);
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
        clientLogger.logMessage("Document saved: " + params.getTextDocument().getUri(), MessageType.Error);
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        // The prefix is the whitespace-separated word that ends at the cursor, empty after
        // whitespace. It is read on the calling thread before the async step.
        // Example: "MES\nDO:" at line 0, character 3 gives "MES".
        final String text = documentContents.get(params.getTextDocument().getUri());
        // An unknown or closed URI gets no completions instead of an error.
        if (text == null) {
            return CompletableFuture.completedFuture(Either.forLeft(List.of()));
        }
        final Position cursor = params.getPosition();
        // The -1 limits keep trailing empty strings: "MESSAGE " splits into "MESSAGE" and "", so
        // the prefix becomes "" rather than "MESSAGE". The line split also keeps a trailing empty
        // last line, so a cursor on that line can still be indexed.
        final String[] tokens = text.split("\\R", -1)[cursor.getLine()].substring(0, cursor.getCharacter()).split("\\s+", -1);
        final var lastToken = tokens[tokens.length - 1];
        // Runs on the common ForkJoinPool, and the lambda only captures the already computed
        // prefix.
        return CompletableFuture.supplyAsync(() -> {
            clientLogger.logMessage("Completion token: " + lastToken, MessageType.Info);
            // getCompletions keeps each keyword that starts with the prefix, so an empty prefix
            // matches every keyword.
            return Either.forLeft(antlrLspAdapter.getCompletions(lastToken));
        });
    }

    @Override
    public CompletableFuture<SemanticTokens> semanticTokensFull(SemanticTokensParams params){
        String uri = params.getTextDocument().getUri();
        // The text is read before the async step, so the task analyzes a snapshot even if a
        // didChange arrives meanwhile.
        String content = documentContents.get(uri);

        if (content == null) {
            return CompletableFuture.completedFuture(new SemanticTokens(List.of()));
        }

        // analyzeText catches its own lexing errors and returns the tokens collected so far, so
        // this catch mainly covers failures in the encoding step.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Use the ANTLR adapter to analyze the content
                List<SemanticToken> tokens = antlrLspAdapter.analyzeText(content);
                // Convert to LSP format
                List<Integer> data = antlrLspAdapter.tokensToLSPFormat(tokens);
                return new SemanticTokens(data);
            } catch (Exception e) {
                // Log the error and return empty tokens
                clientLogger.logMessage("Error analyzing semantic tokens: " + e.getMessage(),
                        MessageType.Error);
                return new SemanticTokens(List.of());
            }
        });
    }

    @Override
    public CompletableFuture<SemanticTokens> semanticTokensRange(SemanticTokensRangeParams params){
        String uri = params.getTextDocument().getUri();
        Range range = params.getRange();

        return CompletableFuture.supplyAsync(() -> {
            // Keep only the tokens within the specified range
            List<SemanticToken> tokens = antlrLspAdapter.analyzeTextRange(documentContents.get(uri), range);
            List<Integer> data = antlrLspAdapter.tokensToLSPFormat(tokens);

            return new SemanticTokens(data);
        });
    }

    @Override
    public CompletableFuture<List<FoldingRange>> foldingRange(FoldingRangeRequestParams params){
        return CompletableFuture.supplyAsync(() -> {
            // Get the source content
            String content = documentContents.get(params.getTextDocument().getUri());
            // Parse with ANTLR
            CharStream input = CharStreams.fromString(content);
            // The default ANTLR error listeners stay attached here, so syntax errors are printed
            // to the console instead of stopping the parse.
            ProgressLexer lexer = new ProgressLexer(input);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            ProgressParser parser = new ProgressParser(tokens);

            // Get parse tree from the grammar's entry point
            ParseTree tree = parser.program();

            // Collect folding ranges
            ParseTreeVisitor<List<FoldingRange>> visitor = new FoldingRangeCollectorParserVisitor();
            // visit dispatches to visitProgram, which collects folds only for the DO statements
            // that are direct children of the program rule.
            return visitor.visit(tree);
        });
    }

    @Override
    public CompletableFuture<Either<SemanticTokens, SemanticTokensDelta>> semanticTokensFullDelta(SemanticTokensDeltaParams params){
        return TextDocumentService.super.semanticTokensFullDelta(params);
    }

    @Override
    public CompletableFuture<Hover> hover(HoverParams params) {
        Hover hover = new Hover();
        hover.setContents(Collections.singletonList(Either.forLeft("This is plain text hover")));
        return CompletableFuture.completedFuture(hover);
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params) {
        // Example: return a fixed location
        String uri = params.getTextDocument().getUri();
        Range range = new Range(new Position(0, 0), new Position(0, 1));
        Location location = new Location(uri, range);
        return CompletableFuture.completedFuture(Either.forLeft(List.of(location)));
    }
}
