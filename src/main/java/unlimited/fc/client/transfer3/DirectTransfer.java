/*
 * A QueuedTransfer2 that dispatches visitors to their DirectTransfer overload.
 */
package unlimited.fc.client.transfer3;

public class DirectTransfer extends QueuedTransfer2 {

	public DirectTransfer(ServerTransfer node) {
		super(node);
	}

	@Override
	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}

}
