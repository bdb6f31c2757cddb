package unlimited.fc.tracking;

/**
 * A transfer record could not be stored.
 */
public class TrackingException extends Exception {
    private static final long serialVersionUID = 1L;
}
