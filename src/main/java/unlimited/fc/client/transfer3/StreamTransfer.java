/*
 * Streaming states of the transfer state machine. Each transfer and task pair is reported by
 * firing a JobTransferFailureEvent and then marking the task as running on the connection.
 * StreamTransferBase, on resume, flushes pending results before moving to a StreamTransfer.
 */
package unlimited.fc.client.transfer3;

import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobTransferFailureEvent;

public class StreamTransfer extends QueuedTransfer2 {

	protected StreamTransfer(ServerTransfer previous) {
		super(previous);
	}

	@Override
	protected void applyPair(TransferModel transfer, TransferSession session,
			TransferTask task) {
		connection.firePropertyChange(new JobTransferFailureEvent(connection, task,
				transfer));
		connection.setRunning(task);
	}

	/**
	 * A streaming state reports busy in every case.
	 */
	@Override
	public boolean isBusy() {
		return true;
	}

	@Override
	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}

	public static class StreamTransferBase extends ServerTransfer {
		protected StreamTransferBase(RemoteSession session) {
			super(session);
		}

		/**
		 * Flushing comes first, so pending results are handed over before the StreamTransfer state
		 * is built from this one.
		 */
		@Override
		protected void onResume() {
			connection.flushPendingResults();
			new StreamTransfer(this);
		}

		@Override
		public void accept(TransferVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		protected void applyPair(TransferModel transfer,
				TransferSession session, TransferTask task) {
			connection.firePropertyChange(new JobTransferFailureEvent(connection, task,
					transfer));
			connection.setRunning(task);
		}
	}
}
