package unlimited.core.util;

/**
 * Helpers for reporting exceptions in log lines and error messages.
 */
public class ExceptionUtil {

    /**
     * Describes a throwable as its simple class name followed by its message.
     */
    public static String describe(Throwable t) {
        if (t == null) {
            return "null";
        }
        String message = t.getMessage();
        return message == null ? t.getClass().getSimpleName() : t.getClass().getSimpleName() + ": " + message;
    }
}
