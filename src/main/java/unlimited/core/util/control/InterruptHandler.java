package unlimited.core.util.control;

/**
 * Thrown by a worker step that was interrupted while waiting; the loop carries on with its next step.
 */
public class InterruptHandler extends RuntimeException {

    public InterruptHandler() {
        super("interrupted");
    }

    public static void raise() {
        throw new InterruptHandler();
    }
}
