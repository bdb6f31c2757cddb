package unlimited.fc.client.transfer.multi.event;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobClientEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobTransferFailureEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobTransferSuccessEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents.JobTransferringEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.StateChangeEvent;

/**
 * Receives a MultiClient's events by kind; every kind is ignored unless overridden.
 */
public abstract class JobTransferListener implements PropertyChangeListener {

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event instanceof StateChangeEvent) {
			onStateChange((StateChangeEvent) event);
		} else if (event instanceof JobClientEvent) {
			onJobClient((JobClientEvent) event);
		} else if (event instanceof JobTransferringEvent) {
			onJobTransferring((JobTransferringEvent) event);
		} else if (event instanceof JobTransferSuccessEvent) {
			onJobTransferSuccess((JobTransferSuccessEvent) event);
		} else if (event instanceof JobTransferFailureEvent) {
			onJobTransferFailure((JobTransferFailureEvent) event);
		}
	}

	public void onStateChange(StateChangeEvent event) {
	}

	public void onJobClient(JobClientEvent event) {
	}

	public void onJobTransferring(JobTransferringEvent event) {
	}

	public void onJobTransferSuccess(JobTransferSuccessEvent event) {
	}

	public void onJobTransferFailure(JobTransferFailureEvent event) {
	}
}
