package privizo;

/**
 * Raised when the serial port or the server connection fails.
 */
public class CommException extends Exception {

    /**
     * Only a message is kept; callers fold the cause's text into it.
     */
    CommException(String message)
    {
        super(message);
    }
}
