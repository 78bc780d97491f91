/*
 * Checked exception carrying only a message, with no cause.
 */
package errors;

public class GlobalDataException extends Exception {

    public GlobalDataException(String message) {
        super(message);
    }
}
