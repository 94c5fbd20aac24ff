/*
 * Drives the language server in-process through its document and workspace services and checks the
 * results it returns. A proxy LanguageClient records every window/logMessage so tests can assert
 * what was logged. One test also starts the server as a child process and checks its initialize
 * answer over real pipes. Semantic-token data is checked in the LSP encoding of five integers per
 * token: line delta, start delta, length, type index and modifier bits. The last tests call the
 * AntlrLspAdapter and Main directly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import grammar.AntlrLspAdapter;
import grammar.Main;
import grammar.SemanticToken;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.FoldingRangeRequestParams;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RenameFilesParams;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SemanticTokensRangeParams;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProgressLanguageServerTest {

    private static final String URI = "file:///test.p";
    private static final TextDocumentIdentifier DOC = new TextDocumentIdentifier(URI);

    /** What the editor's client receives as window/logMessage. */
    private final List<MessageParams> logged = new CopyOnWriteArrayList<>();
    /**
     * The dynamic proxy answers every LanguageClient method with null and records only logMessage,
     * so notifications the server sends are never rejected.
     */
    private final LanguageClient client = (LanguageClient) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {LanguageClient.class}, (proxy, method, args) -> {
                if (method.getName().equals("logMessage")) logged.add((MessageParams) args[0]);
                return null;
            });
    private ProgressLanguageServer server;
    private TextDocumentService documents;

    /**
     * LSClientLogger is a singleton, so each test's connect rebinds the shared logger to this
     * test's client, and messages from earlier tests do not leak into logged.
     */
    @BeforeEach
    void connect() {
        server = new ProgressLanguageServer();
        server.connect(client);
        documents = server.getTextDocumentService();
    }

    private void open(String text) {
        // Each call opens the same URI at version 1, so a later open replaces the text of an
        // earlier one.
        documents.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(URI, "progress", 1, text)));
    }

    private List<Integer> fullTokens(String uri) throws Exception {
        return documents.semanticTokensFull(new SemanticTokensParams(new TextDocumentIdentifier(uri))).get().getData();
    }

    private List<String> logged(MessageType type) {
        return logged.stream().filter(m -> m.getType() == type).map(MessageParams::getMessage).collect(Collectors.toList());
    }

    @Test
    void startAnswersInitializeOverStdio() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the server's main in a separate JVM with the test classpath, so the real
        // stdin/stdout launcher is exercised.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ProgressLanguageServer").start();
        try {
            // The client launcher reads the child's stdout as server messages and writes requests
            // to the child's stdin.
            var launcher = LSPLauncher.createClientLauncher(client, process.getInputStream(), process.getOutputStream());
            launcher.startListening();
            LanguageServer remote = launcher.getRemoteProxy();
            ServerCapabilities capabilities = remote.initialize(new InitializeParams()).get(30, TimeUnit.SECONDS).getCapabilities();
            // textDocumentSync is an Either of a bare kind or full options, and the server sends
            // options, so the right side is read.
            assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync().getRight().getChange());
            SemanticTokensWithRegistrationOptions semanticTokens = capabilities.getSemanticTokensProvider();
            assertEquals(AntlrLspAdapter.TOKEN_TYPES, semanticTokens.getLegend().getTokenTypes());
            assertEquals(AntlrLspAdapter.TOKEN_MODIFIERS, semanticTokens.getLegend().getTokenModifiers());
            assertTrue(semanticTokens.getFull().getLeft());
            assertTrue(semanticTokens.getRange().getLeft());
        } finally {
            // The server only exits when its input closes, so the child is destroyed explicitly.
            process.destroy();
        }
    }

    @Test
    void documentSyncFollowsOpenChangeAndClose() throws Exception {
        open("DO:");
        documents.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(URI, 2),
                List.of(new TextDocumentContentChangeEvent("MESSAGE \"x\"."))));
        // The change replaces "DO:" entirely: keyword MESSAGE at column 0 with length 7, then the
        // string at column 8 with length 3, then the period at 8+3=11, giving a delta of 3.
        assertEquals(List.of(0, 0, 7, 0, 0, 0, 8, 3, 1, 0, 0, 3, 1, 3, 0), fullTokens(URI));
        documents.didSave(new DidSaveTextDocumentParams(DOC));
        documents.didClose(new DidCloseTextDocumentParams(DOC));
        // After close the document is forgotten, so its tokens come back empty rather than
        // failing.
        assertEquals(List.of(), fullTokens(URI));
        assertEquals(List.of("Document opened: " + URI), logged(MessageType.Info));
        // Open is logged as Info while save and close are logged with type Error, and the
        // assertions pin that split.
        assertEquals(List.of("Document saved: " + URI, "Document closed: " + URI), logged(MessageType.Error));
    }

    @Test
    void completionOffersKeywordsForTheWordAtTheCursor() throws Exception {
        CompletionParams params = new CompletionParams(DOC, new Position(1, 3));
        open("DO:\nMES");
        List<CompletionItem> items = documents.completion(params).get().getLeft();
        assertEquals(List.of("MESSAGE"), items.stream().map(CompletionItem::getLabel).collect(Collectors.toList()));
        open("MES\nDO:");
        items = documents.completion(new CompletionParams(DOC, new Position(0, 3))).get().getLeft();
        assertEquals(List.of("MESSAGE"), items.stream().map(CompletionItem::getLabel).collect(Collectors.toList()));
        open("DO:\nZZZ");
        // "ZZZ" is a prefix of no keyword, so the result is an empty list, not null.
        assertEquals(List.of(), documents.completion(params).get().getLeft());
    }

    @Test
    void semanticTokensFullEncodesEveryTokenButWhitespace() throws Exception {
        open("DEFINE x. /* c */ {lib.i}\nmessage \"hi\".");
        assertEquals(List.of(
                0, 0, 6, 0, 2, // DEFINE: keyword, definition
                0, 7, 1, 4, 0, // x: variable
                0, 1, 1, 3, 0, // .: delimiter
                0, 2, 7, 6, 0, // comment
                0, 8, 7, 5, 0, // include
                1, 0, 7, 0, 0, // message: keyword
                0, 8, 4, 1, 0, // string
                0, 4, 1, 3, 0), fullTokens(URI));
        // A URI that was never opened yields empty data.
        assertEquals(List.of(), fullTokens("file:///unknown.p"));
    }

    @Test
    void semanticTokensRangeKeepsTheLinesAskedFor() throws Exception {
        open("DO:\nMESSAGE \"a\".\nEND.");
        Range line1 = new Range(new Position(1, 0), new Position(1, 20));
        assertEquals(List.of(1, 0, 7, 0, 0, 0, 8, 3, 1, 0, 0, 3, 1, 3, 0),
                documents.semanticTokensRange(new SemanticTokensRangeParams(DOC, line1)).get().getData());
    }

    private List<FoldingRange> folding(String text) throws Exception {
        open(text);
        return documents.foldingRange(new FoldingRangeRequestParams(DOC)).get();
    }

    @Test
    void foldingRangesCoverTopLevelDoBlocks() throws Exception {
        String mainSample = "DO:\n" + "MESSAGE \"HELLO\".\n".repeat(5) + "END.\n\n\n\n"
                + "DO:\n" + "MESSAGE \"HELLO\".\n".repeat(6) + "\n".repeat(5) + "END.\n";
        assertEquals(List.of(new FoldingRange(0, 5), new FoldingRange(10, 21)), folding(mainSample));
        assertEquals(List.of(new FoldingRange(1, 5)), folding("{lib.i}\ndo while x:\nDO:\nMESSAGE \"a\".\nEND.\nx = 1.\nEND."));
    }

    @Test
    void hoverAndDefinitionAnswerFixedResults() throws Exception {
        open("DO:");
        Position position = new Position(0, 2);
        assertEquals("This is plain text hover",
                documents.hover(new HoverParams(DOC, position)).get().getContents().getLeft().get(0).getLeft());
        Location start = new Location(URI, new Range(new Position(0, 0), new Position(0, 1)));
        // The definition is the same one-character range at the document start whatever position
        // is asked.
        assertEquals(List.of(start), documents.definition(new DefinitionParams(DOC, position)).get().getLeft());
    }

    @Test
    void workspaceNotificationsAreLoggedAsErrors() {
        var workspace = server.getWorkspaceService();
        workspace.didChangeConfiguration(new DidChangeConfigurationParams(new Object()));
        workspace.didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of()));
        workspace.didRenameFiles(new RenameFilesParams(List.of()));
        // Each workspace notification logs one Error message in the order called, and the empty
        // payloads are not inspected.
        assertEquals(List.of("Operation 'workspace/didChangeConfiguration'", "Operation 'workspace/didChangeWatchedFiles'",
                "Operation 'workspace/didRenameFiles'"), logged(MessageType.Error));
    }

    @Test
    void mainParsesItsSample() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer so Main's printing can be read, and the finally
        // block restores it so later tests write to the real stream.
        System.setOut(new PrintStream(printed));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("done", printed.toString().trim());
    }

    private static SemanticToken token(int line, int startChar, int length) {
        return new SemanticToken() {
            @Override public int line() { return line; }
            @Override public int startChar() { return startChar; }
            @Override public int length() { return length; }
            // Type 4 is the index that the full-document test labels as variable, and the modifier
            // bits are zero.
            @Override public int tokenType() { return 4; }
            @Override public int tokenModifiers() { return 0; }
        };
    }

    @Test
    void adapterRangeBoundsAndDeltas() {
        AntlrLspAdapter adapter = new AntlrLspAdapter();
        // A ends exactly at the range's start and B starts at its inclusive end: both are kept.
        List<SemanticToken> kept = adapter.analyzeTextRange("A B C", new Range(new Position(0, 1), new Position(0, 2)));
        // C starts at column 4, past the range end of 2, so it is dropped.
        assertEquals(List.of(0, 2), kept.stream().map(SemanticToken::startChar).collect(Collectors.toList()));
        // Tokens at (2,4), (2,10) and (3,1) encode as an absolute first entry 2,4, then 0,6 for
        // 10-4 on the same line, then 1,1, where the start resets to the absolute column on a new
        // line.
        assertEquals(List.of(2, 4, 1, 4, 0, 0, 6, 1, 4, 0, 1, 1, 1, 4, 0),
                adapter.tokensToLSPFormat(List.of(token(2, 4, 1), token(2, 10, 1), token(3, 1, 1))));
    }
}
