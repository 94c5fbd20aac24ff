/*
 * Answers LSP workspace notifications for configuration changes, watched-file changes and file
 * renames by sending one log message to the client through LSClientLogger for each notification,
 * naming the operation, and makes no other change.
 */
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.RenameFilesParams;
import org.eclipse.lsp4j.services.WorkspaceService;

public class ProgressWorkSpaceService implements WorkspaceService {

    private final ProgressLanguageServer languageServer;
    private final LSClientLogger clientLogger;
    public ProgressWorkSpaceService(ProgressLanguageServer languageServer) {
        this.languageServer = languageServer;
        this.clientLogger = LSClientLogger.getInstance();
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams didChangeConfigurationParams) {
        // The message names the LSP method and is sent at Error level, as in the two other
        // handlers.
        clientLogger.logMessage("Operation 'workspace/didChangeConfiguration'", MessageType.Error);
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams didChangeWatchedFilesParams) {
        clientLogger.logMessage("Operation 'workspace/didChangeWatchedFiles'", MessageType.Error);
    }

    @Override
    public void didRenameFiles(RenameFilesParams params){
        clientLogger.logMessage("Operation 'workspace/didRenameFiles'", MessageType.Error);
    }

}
