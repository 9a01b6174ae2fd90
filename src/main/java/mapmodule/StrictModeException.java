/*
 * Unchecked exception that prefixes the given message with a fixed explanatory sentence.
 */
package mapmodule;

public class StrictModeException extends RuntimeException {

    public StrictModeException(String message) {
        super(String.format("Map detected an error that would fail silently otherwise: %s", message));
    }

}
