/*
 * Visitor that records a numeric code for the visited client state, which stateName turns into a
 * label.
 */
package unlimited.fc.client.transfer3;

import unlimited.fc.client.transfer3.StreamTransfer.StreamTransferBase;
import unlimited.fc.client.transfer3.TransferVisitor.TransferVisitorAdapter;

public class TransferStatus extends TransferVisitorAdapter {

	/**
	 * Stays 0 until a visit sets it; only the latest visit counts.
	 */
	private int state = 0;

	@Override
	public void visit(ClientState clientState) {
		state = 0;
	}

	@Override
	public void visit(SessionException error) {
		state = 3;
	}

	@Override
	public void visit(StreamTransfer transfer) {
		state = 2;
	}

	@Override
	public void visit(QueuedTransfer2 transfer) {
		state = 54;
	}

	@Override
	public void visit(QueuedTransfer transfer) {
		state = 4;
	}

	@Override
	public void visit(StreamTransferBase transfer) {
		state = 2;
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * For example, a QueuedTransfer visit gives 4, "TRANSFERRING", and a QueuedTransfer2 gives 54,
	 * "IDLE". A code with no case, such as 7, comes back as "7".
	 */
	public static String stateName(int code) {
		String v = "";
		switch (code) {
		case 0:
			v = "NOTATTEMPTED";
			break;
		case 2:
			v = "CANCELLED";
			break;
		case 3:
			v = "ERROR";
			break;
		case 4:
			v = "TRANSFERRING";
			break;
		case 54:
			v = "IDLE";
			break;
		default:
			v = Integer.toString(code);
		}
		return v;
	}

}
