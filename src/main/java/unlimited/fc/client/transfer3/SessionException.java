package unlimited.fc.client.transfer3;

import unlimited.fc.client.transfer2.TransferSession;

public abstract class SessionException extends DelegatingTransfer {
	protected SessionException(ClientState restated,
			Throwable e) {
		super(restated, e);
	}

	protected ClientState getSelf() {
		return this;
	}

	@Override
	public ClientState self() {
		try {
			connection.stopWorkers();
		} catch (Exception e) {
		}
		return new ClientSession(this);
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	public Throwable getCause() {
		return cause;
	}


	@Override
	public void accept(TransferVisitor u) {
		u.visit(this);
	}

	@Override
	protected void cancel() {
		new ClientCleanup.CleanupCheck(this).cancel();
	}

	@Override
	protected void onResume() {
		connection.flushPendingResults();
	}

	public static class WrappedException extends SessionException {
		private TransferTask wrapped;

		protected WrappedException(ClientState session,
				TransferTask e) {
			super(session, e == null ? null : e.getError());
			this.wrapped = e;
		}

		public TransferTask getWrapped() {
			return wrapped;
		}

		@Override
		protected ClientState getSelf() {
			connection.flushPendingResults();
			return super.getSelf();
		}

		@Override
		public ClientState self() {
			try {
				connection.flushPendingResults();
			} catch (Exception e2) {

			}
			try {
				return new QueuedTransfer2((ServerTransfer) this.getChild());
			} catch (Exception q) {
				return super.self();
			}

		}

		@Override
		public void accept(TransferVisitor u) {
			u.visit(this);
		}

		@Override
		protected void onReplace(TransferTask newState) {
			connection.getResultQueueValue().clearAll();
			connection.flushPendingResults();
		}
		
	}

	public static class FallbackException extends SessionException {
		public FallbackException(ConnectTransfer previous,
				Throwable e) {
			super(previous, e);

		}

		@Override
		public void accept(TransferVisitor u) {
			u.visit(this);
		}
		
	}

	public static class SessionFailureException extends SessionException {
		public SessionFailureException(ClientSession previous,
				Throwable e) {
			super(previous, e);
		}

		@Override
		public void accept(TransferVisitor u) {
			u.visit(this);
		}
	}

	public static class ReconnectException extends SessionException {
		public ReconnectException(ClientCleanup.CleanupCheck previous, Throwable e) {
			super(previous, e);
		}

		@Override
		public void accept(TransferVisitor u) {
			u.visit(this);
		}
	}

	public static class CloseSessionsException extends SessionException {
		@Override
		public void accept(TransferVisitor u) {
			u.visit(this);
		}

		public CloseSessionsException(ClientState clientSession, Throwable e) {
			super(clientSession, e);
		}

		// Closes every open client, ignoring failures.
		@Override
		protected ClientState getSelf() {
			for (TransferSession client : connection.getClientsSnapshot()) {
				try {
					if (client.isConnected()) {
						try {
							client.close();
						} catch (Exception q) {
						}
					}
				} catch (Exception q) {

				}
			}
			return super.getSelf();
		}
	}

	public static class RetryException extends SessionException {
		@Override
		public void accept(TransferVisitor u) {
			u.visit(this);
		}

		public RetryException(ClientSession writerItem, Throwable e) {
			super(writerItem, e);
		}
		
	}

}
