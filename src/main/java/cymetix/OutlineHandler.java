package cymetix;

// Handles a block of input bytes
public interface OutlineHandler {
    /**
     * Implementations may throw any Exception, so callers must catch or declare it.
     */
    long handleInput(byte[] bytes) throws Exception;
}
