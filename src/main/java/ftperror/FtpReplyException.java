package ftperror;

/**
 * An FTP reply that is not a positive completion; the message is the server's reply text.
 */
public class FtpReplyException extends Exception {
    public FtpReplyException(String message) {
        super(message);
    }
}
