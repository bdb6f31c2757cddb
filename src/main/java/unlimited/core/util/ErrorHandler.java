package unlimited.core.util;

/**
 * Told of errors that happen where no caller can catch them, such as work the queue could not take.
 */
public interface ErrorHandler {

    void handleError(Throwable e);
}
