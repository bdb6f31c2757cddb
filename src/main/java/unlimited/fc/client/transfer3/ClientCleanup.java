package unlimited.fc.client.transfer3;

/**
 * Closed: the last state of a MultiClient; no later state replaces it.
 */
public class ClientCleanup extends ClientState {

	protected ClientCleanup(ClientState previous) {
		super(previous);
	}

	@Override
	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}

	/** Closing: logs every session out and stops the workers, then closed. */
	public static class CleanupCheck extends DelegatingTransfer {
		public CleanupCheck(ClientState previous) {
			super(previous);
		}

		@Override
		public void accept(TransferVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		protected void cancel() {
			try {
				connection.stopWorkers();
				connection.closeClients();
				new ClientCleanup(this);
			} catch (Exception e) {
				new SessionException.ReconnectException(this, e);
			}
		}
	}
}
