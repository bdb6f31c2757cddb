/*
 * Checked exception ResponseQueue throws for duplicate, unexpected or unknown response IDs.
 */
package unlimited.core.util.response;

public class ResponseTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResponseTimeoutException(String message) {
		super(message);
	}

}
