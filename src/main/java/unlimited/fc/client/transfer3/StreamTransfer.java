package unlimited.fc.client.transfer3;

import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.pool.event.JobTransferEvent.JobEvents.JobTransferFailureEvent;

public class StreamTransfer extends QueuedTransfer2 {

	protected StreamTransfer(ServerTransfer previous) {
		super(previous);
	}

	@Override
	protected void applyPair(TransferModel transfer, TransferSession session,
			TransferTask task) {
		environment.dispatch(new JobTransferFailureEvent(environment, task,
				transfer.snapshot()));
		environment.releaseTask(task);
	}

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

		@Override
		protected void onResume() {
			environment.reset();
			StreamTransfer next = new StreamTransfer(this);
		}

		@Override
		public void accept(TransferVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		protected void applyPair(TransferModel transfer,
				TransferSession session, TransferTask task) {
			environment.dispatch(new JobTransferFailureEvent(environment, task,
					transfer.snapshot()));
			environment.releaseTask(task);
		}
	}
}
