package grammar;

/**
 * One semantic token at an absolute position. tokenType is an index in
 * AntlrLspAdapter.TOKEN_TYPES and tokenModifiers a bit set over TOKEN_MODIFIERS.
 */
public interface SemanticToken {
    /**
     * line and startChar are absolute and zero-based; tokensToLSPFormat turns them into deltas.
     */
    int line();
    int startChar();
    int length();
    int tokenType();
    int tokenModifiers();
}
