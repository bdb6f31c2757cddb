/*
 * Moves the direction field of a CompositeTransfer through fixed codes as tasks are visited. Entry
 * tasks change 0 to 51 and 50 to 53, while file and name tasks change 0 to 50 and 51 to 53; other
 * codes stay as they are. Seeing both kinds in either order therefore ends at 53: for example, a
 * NodeTask and then a FileTask give 0, 51, 53.
 */
package unlimited.fc.client.transfer3;

import unlimited.fc.client.transfer2.TransferSession;

public class TransferStateListener implements TransferTask.TaskVisitor {

	CompositeTransfer stateHolder;

	public TransferStateListener(CompositeTransfer listener) {
		stateHolder = listener;
	}

	@Override
	public void visit(TransferTask.NodeSetTask task, TransferSession session) {
		advanceFirstStage();
	}

	protected void advanceFirstStage() {
		switch (this.stateHolder.direction) {
		case 0:
			this.stateHolder.direction = 51;
			break;
		case 50:
			this.stateHolder.direction = 53;
			break;
		default:
			break;
		}
	}

	@Override
	public void visit(TransferTask.FileSetTask task, TransferSession session) {
		advanceSecondStage();
	}

	@Override
	public void visit(TransferTask.StringListTask task, TransferSession session) {
		advanceSecondStage();
	}

	@Override
	public void visit(TransferTask.FileTask task, TransferSession session) {
		advanceSecondStage();
	}

	private void advanceSecondStage() {
		switch (this.stateHolder.direction) {
		case 0:
			this.stateHolder.direction = 50;
			break;
		case 51:
			this.stateHolder.direction = 53;
			break;
		default:
			break;
		}
	}

	@Override
	public void visit(TransferTask.NodeTask task, TransferSession session) {
		advanceFirstStage();
	}

}
