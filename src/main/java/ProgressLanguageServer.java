/*
 * Starts a language server that speaks LSP over standard input and output and answers with fixed
 * capabilities. main builds the server and wraps it in an LSPLauncher. It passes the launcher's
 * client proxy to connect, which stores it in the shared LSClientLogger, and then blocks until the
 * input closes. Document and workspace requests go to the two service objects held in fields, each
 * built with a reference to this server.
 */
import grammar.AntlrLspAdapter;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.FileOperationFilter;
import org.eclipse.lsp4j.FileOperationOptions;
import org.eclipse.lsp4j.FileOperationPattern;
import org.eclipse.lsp4j.FileOperationsServerCapabilities;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.SemanticTokensLegend;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.WorkspaceServerCapabilities;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The language server: holds the text-document and workspace services and speaks LSP on
 * stdin/stdout. Nothing else may write to stdout.
 */
public class ProgressLanguageServer implements LanguageServer, LanguageClientAware {

    /**
     * Both services are built when the server is constructed, before any client is connected, and
     * each keeps a reference back to this server.
     */
    private final TextDocumentService textDocumentService = new ProgressTextDocumentService(this);
    private final WorkspaceService workspaceService = new ProgressWorkSpaceService(this);

    public static void main(String[] args) throws Exception {
        ProgressLanguageServer server = new ProgressLanguageServer();
        // getRemoteProxy returns a LanguageClient whose calls are sent back to the editor as
        // JSON-RPC messages over System.out.
        Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, System.in, System.out);
        // Connecting before listening means the logger already holds the client when the first
        // request is handled.
        server.connect(launcher.getRemoteProxy());
        // Listens until the input closes, then ends the process.
        launcher.startListening().get();
        // get() returns only after the input stream closes, and exit then ends the JVM even if
        // other threads are still running.
        System.exit(0);
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        ServerCapabilities capabilities = new ServerCapabilities();
        // didChange reads only the first change, so the client must send the whole text.
        TextDocumentSyncOptions sync = new TextDocumentSyncOptions();
        sync.setOpenClose(true);
        sync.setChange(TextDocumentSyncKind.Full);
        // Asks the client to send didSave notifications as well as open, change and close.
        sync.setSave(true);
        capabilities.setTextDocumentSync(sync);
        // Default CompletionOptions set no trigger characters, so completion comes only when the
        // client asks for it.
        capabilities.setCompletionProvider(new CompletionOptions());
        capabilities.setHoverProvider(true);
        capabilities.setDefinitionProvider(true);
        capabilities.setFoldingRangeProvider(true);
        // Full and range; delta is not served.
        capabilities.setSemanticTokensProvider(new SemanticTokensWithRegistrationOptions(
                new SemanticTokensLegend(AntlrLspAdapter.TOKEN_TYPES, AntlrLspAdapter.TOKEN_MODIFIERS), true, true));
        FileOperationsServerCapabilities fileOperations = new FileOperationsServerCapabilities();
        fileOperations.setDidRename(new FileOperationOptions(List.of(new FileOperationFilter(new FileOperationPattern("**/*")))));
        WorkspaceServerCapabilities workspace = new WorkspaceServerCapabilities();
        workspace.setFileOperations(fileOperations);
        capabilities.setWorkspace(workspace);
        // The params are not read, so the answer is the same for every client.
        return CompletableFuture.completedFuture(new InitializeResult(capabilities));
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        // Shutdown completes at once with null because the server holds no resources to release.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        // Ends the process at once, whether or not shutdown was received first.
        System.exit(0);
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return textDocumentService;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return workspaceService;
    }

    @Override
    public void connect(LanguageClient client) {
        // The server keeps no reference of its own, so the logger singleton is the only holder of
        // the client.
        LSClientLogger.getInstance().connect(client);
    }
}
