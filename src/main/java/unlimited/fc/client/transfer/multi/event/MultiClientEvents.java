package unlimited.fc.client.transfer.multi.event;

import java.beans.PropertyChangeEvent;

import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer3.ClientState;
import unlimited.fc.client.transfer3.TransferTask;

/**
 * The events a MultiClient fires to its PropertyChangeListeners.
 */
public class MultiClientEvents {

	public static class StateChangeEvent extends PropertyChangeEvent {
		private static final long serialVersionUID = 1L;

		public StateChangeEvent(Object source, ClientState oldState, ClientState newState) {
			super(source, "state", oldState, newState);
		}

		@Override
		public ClientState getOldValue() {
			return (ClientState) super.getOldValue();
		}

		@Override
		public ClientState getNewValue() {
			return (ClientState) super.getNewValue();
		}
	}

	public static class JobEvents {

		public static class JobClientEvent extends JobTransferEvent {
			private static final long serialVersionUID = 1L;

			public JobClientEvent(Object source, TransferTask task, TransferModel transfer) {
				super(source, "job.client", task, transfer);
			}
		}

		public static class JobUpdatedEvent extends JobTransferEvent {
			private static final long serialVersionUID = 1L;

			public JobUpdatedEvent(Object source, TransferTask task) {
				super(source, "job.updated", task, null);
			}
		}

		public static class JobRejectedEvent extends JobTransferEvent {
			private static final long serialVersionUID = 1L;

			public JobRejectedEvent(Object source, TransferTask task) {
				super(source, "job.rejected", task, null);
			}
		}

		public static class JobRetryEvent extends JobTransferEvent {
			private static final long serialVersionUID = 1L;

			public JobRetryEvent(Object source, TransferTask task, TransferModel transfer) {
				super(source, "job.retry", task, transfer);
			}
		}

		/** The job started on a session. */
		public static class JobTransferringEvent extends JobTransferEvent {
			private static final long serialVersionUID = 1L;

			public JobTransferringEvent(Object source, TransferTask task, TransferModel transfer) {
				super(source, "job.started", task, transfer);
			}
		}

		/** The job completed. */
		public static class JobTransferSuccessEvent extends JobTransferEvent {
			private static final long serialVersionUID = 1L;

			public JobTransferSuccessEvent(Object source, TransferTask task, TransferModel transfer) {
				super(source, "job.completed", task, transfer);
			}
		}

		/** The job failed (or was cancelled) and will not be retried. */
		public static class JobTransferFailureEvent extends JobTransferEvent {
			private static final long serialVersionUID = 1L;

			public JobTransferFailureEvent(Object source, TransferTask task, TransferModel transfer) {
				super(source, "job.failed", task, transfer);
			}
		}
	}
}
