package unlimited.core.util.control;

/**
 * Thrown by a worker step when its stream has closed; the loop ends.
 */
public class StreamClosedException extends RuntimeException {

    public StreamClosedException() {
        super("stream closed");
    }

    public static void raise() {
        throw new StreamClosedException();
    }
}
