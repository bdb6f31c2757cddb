/*
 * Turns connection state changes and job events into the flags, counters and task collections of a
 * CompositeTransfer. A state change can set failed or finished. When the connection leaves the
 * QueuedTransfer states, it also recomputes the status or refreshes the display and notifies the
 * owner. Job events change counters and task lists while holding the owner's lock.
 */
package unlimited.fc.client.transfer3;

import unlimited.fc.client.transfer3.SessionException.WrappedException;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobClientEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobTransferFailureEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobTransferSuccessEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobTransferringEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.StateChangeEvent;
import unlimited.fc.client.transfer.multi.event.JobTransferListener;

public class StateListener extends JobTransferListener {
	/**
	 * The transfer whose fields this listener writes; every job handler locks on it.
	 */
	CompositeTransfer owner;

	public StateListener(CompositeTransfer o) {
		owner = o;
	}

	@Override
	public void onStateChange(StateChangeEvent event) {
		ClientState newState = event.getNewValue();
		ClientState oldState = event.getOldValue();
		// A WrappedException state marks failure and copies its cause's message. If the cause is
		// null, the resulting exception is ignored and notification still follows.
		if (newState instanceof WrappedException) {
			owner.failed = true;
			try {
				owner.errorMessage = ((WrappedException) newState).getCause()
						.getMessage();
			} catch (Exception e) {
			}
			owner.notifyStateChanged();
		}
		if (newState instanceof StreamTransfer) {
			owner.finished = true;
			owner.notifyStateChanged();
		}
		// On leaving the queued states, a ServerTransfer target recomputes status and a cleanup
		// target refreshes the display. The owner is notified whatever the target is.
		if (oldState instanceof QueuedTransfer
				&& !(newState instanceof QueuedTransfer)) {
			if (newState instanceof ServerTransfer) {
				updateStatus();
			} else if (newState instanceof ClientCleanup
					|| newState instanceof ClientCleanup.CleanupCheck) {
				updateDisplay();
			}
			owner.notifyStateChanged();
		}

	}

	private void updateDisplay() {
		owner.refresh();
	}

	/**
	 * failed follows whether completedTransfers, which onJobTransferFailure fills, is non-empty.
	 * stalled means a non-sequential manager with no active transfers.
	 */
	private void updateStatus() {
		synchronized (owner) {
			owner.failed = !owner.completedTransfers.isEmpty();
			owner.stalled = !owner.manager.isSequential()
					&& owner.activeTransfers.isEmpty();
			owner.checkErrors();
		}
	}

	@Override
	public void onJobClient(JobClientEvent event) {
		synchronized (owner) {
			owner.stalled = false;
			owner.itemCount++;
		}
	}

	@Override
	public void onJobTransferring(JobTransferringEvent event) {
		synchronized (owner) {
			TransferTask task = event.getNewValue();
			// The TransferStateListener visitor is called with a null session.
			task.accept(new TransferStateListener(owner), null);
		}
	}

	@Override
	public void onJobTransferSuccess(JobTransferSuccessEvent event) {
		synchronized (owner) {
			TransferTask task = event.getNewValue();
			owner.queuedTransfers.add(task);
		}
	}

	@Override
	public void onJobTransferFailure(JobTransferFailureEvent event) {
		synchronized (owner) {
			TransferTask task = event.getNewValue();
			owner.completedTransfers.add(task);
			// extraBytes adds up the cached size of each task reported here.
			owner.extraBytes += task.getCachedSize();
		}
	}
}
