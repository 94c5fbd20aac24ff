import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Sends log messages to the connected client as window/logMessage notifications. The server hands
 * it the client when the client connects.
 */
public class LSClientLogger {

    private static final LSClientLogger INSTANCE = new LSClientLogger();
    /**
     * volatile so a client set by connect on one thread is seen by logMessage calls from other
     * threads.
     */
    private volatile LanguageClient client;

    public static LSClientLogger getInstance() {
        return INSTANCE;
    }

    public void connect(LanguageClient client) {
        this.client = client;
    }

    public void logMessage(String message, MessageType type) {
        // Throws NullPointerException if called before connect has supplied a client.
        client.logMessage(new MessageParams(type, message));
    }
}
