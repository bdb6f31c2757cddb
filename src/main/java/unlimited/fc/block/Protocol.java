/*
 * Holds shared constants for the block transfer: message type codes 0 to 8, flag byte values,
 * field sizes, a version byte and a timeout in milliseconds, with no state or behavior.
 */
package unlimited.fc.block;

public class Protocol {
	
	public static final long TIMEOUT_MS = 200;
	
	public static final byte TYPE_NONE = 0;
	public static final byte TYPE_DATA = 1;
	public static final byte TYPE_REQUEST = 2;
	public static final byte TYPE_MISSING = 3;
	public static final byte TYPE_ACK = 4;
	public static final byte TYPE_DONE = 5;
	public static final byte TYPE_ERROR = 6;
	public static final byte TYPE_RETRY = 7;
	public static final byte TYPE_CLOSE = 8;
	
	public static final byte FLAG_SET = 1;
	public static final byte FLAG_CLEAR = 0;
	
	public static final int SIZE_FIELD_BYTES = 8;
	public static final byte KEY_LENGTH = 32;
	
	public static final byte VERSION = 1;

	public static final int HEADER_SIZE = 18;
	
	public Protocol() {}
	
}
