package errors;

/**
 * The server refused to store a file (reply 550): no write permission at the destination.
 */
public class WritePermissionException extends Exception {
    public WritePermissionException(String message) {
        super(message);
    }
}
