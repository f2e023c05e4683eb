/*
 * Checked IOException subtype that can be thrown with or without a message.
 */
import java.io.IOException;

public final class IoFailureException extends IOException {

    /**
     * Leaves the detail message null, as Throwable's no-argument constructor does.
     */
    public IoFailureException() {
    }

    public IoFailureException(String message) {
        super(message);
    }

}
