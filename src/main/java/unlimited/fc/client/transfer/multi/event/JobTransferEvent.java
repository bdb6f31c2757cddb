package unlimited.fc.client.transfer.multi.event;

import java.beans.PropertyChangeEvent;

import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer3.TransferTask;

/**
 * An event about one job (TransferTask) of a MultiClient, with the transfer that ran it, if any.
 */
public class JobTransferEvent extends PropertyChangeEvent {
	private static final long serialVersionUID = 1L;

	private final transient TransferModel transfer;

	public JobTransferEvent(Object source, String kind, TransferTask task, TransferModel transfer) {
		super(source, kind, null, task);
		this.transfer = transfer;
	}

	@Override
	public TransferTask getNewValue() {
		return (TransferTask) super.getNewValue();
	}

	public TransferModel getJobClient() {
		return transfer;
	}

	public int getJobClientId() {
		Integer id = getNewValue().getClientId();
		return id == null ? 0 : id;
	}
}
