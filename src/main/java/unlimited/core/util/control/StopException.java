package unlimited.core.util.control;

/**
 * Unwinds a worker that has been told to stop; caught where the work loop ends.
 */
public class StopException extends RuntimeException {

    public StopException() {
        super("stopped");
    }

    public static void raise() {
        throw new StopException();
    }

    /**
     * Ends the caller's work once it has found it must stop.
     */
    public static void checkStop() {
        raise();
    }
}
