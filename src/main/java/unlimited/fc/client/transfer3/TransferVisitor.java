/*
 * Double dispatch for transfer, state and exception types: each type's accept calls the overload
 * for its own class. TransferVisitorAdapter implements every overload by casting to a more general
 * type and calling that overload. A subclass can therefore override one general overload and
 * receive every subtype routed to it. Every chain ends at visit(ClientState), which does nothing
 * in the adapter. For example, StreamTransfer passes through QueuedTransfer2, ServerTransfer,
 * RemoteSession, ConnectTransfer, ClientLifecycle and ClientSession before reaching ClientState.
 */
package unlimited.fc.client.transfer3;

public interface TransferVisitor {

	/**
	 * Abstract, yet it defines every overload, so subclasses override only the ones they need.
	 */
	public abstract static class TransferVisitorAdapter implements TransferVisitor {

		@Override
		public void visit(ClientLifecycle transfer) {
			visit((ClientSession) transfer);
		}

		@Override
		public void visit(SessionException transfer) {
			// All SessionException subtypes pass through here, so one override of this overload
			// covers them all.
			visit((ClientState) transfer);
		}

		@Override
		public void visit(StreamTransfer transfer) {
			visit((QueuedTransfer2) transfer);
		}

		@Override
		public void visit(ConnectTransfer transfer) {
			visit((ClientLifecycle) transfer);
		}

		@Override
		public void visit(ConnectTransfer.ReconnectingTransfer transfer) {
			visit((ClientLifecycle) transfer);
		}

		@Override
		public void visit(ClientSession transfer) {
			visit((ClientState) transfer);
		}

		@Override
		public void visit(ServerTransfer.AltTransfer transfer) {
			visit((RemoteSession) transfer);
		}

		@Override
		public void visit(SessionException.RetryException exception) {
			visit((SessionException) exception);
		}

		@Override
		public void visit(ClientLifecycle.ConnectRetry transfer) {
			visit((ClientSession) transfer);
		}

		@Override
		public void visit(SessionException.CloseSessionsException exception) {
			visit((SessionException) exception);
		}

		@Override
		public void visit(SessionException.ReconnectException exception) {
			visit((SessionException) exception);
		}

		@Override
		public void visit(SessionException.SessionFailureException exception) {
			visit((SessionException) exception);
		}

		@Override
		public void visit(SessionException.FallbackException exception) {
			visit((SessionException) exception);
		}

		@Override
		public void visit(SessionException.WrappedException exception) {
			visit((SessionException) exception);
		}

		@Override
		public void visit(ClientCleanup clientCleanup) {
			visit((ClientState)clientCleanup);
		}

		@Override
		public void visit(ClientCleanup.CleanupCheck cleanupCheck) {
			// CleanupCheck is routed through DelegatingTransfer rather than ClientCleanup, so an
			// override of visit(ClientCleanup) does not see it.
			visit((DelegatingTransfer)cleanupCheck);
		}

		@Override
		public void visit(QueuedTransfer2 clPullTransfer) {
			visit((ServerTransfer)clPullTransfer);
		}

		@Override
		public void visit(ClientLifecycle.PooledClientLifecycle transfer) {
			visit((ClientSession)transfer);
		}

		@Override
		public void visit(RemoteSession transfer) {
			// RemoteSession and ForwardingSession both continue as ConnectTransfer and from there
			// through ClientLifecycle.
			visit((ConnectTransfer)transfer);
		}

		@Override
		public void visit(RemoteSession.ForwardingSession transfer) {
			visit((ConnectTransfer)transfer);
		}

		@Override
		public void visit(DirectTransfer d) {
			visit((QueuedTransfer2)d);
		}

		@Override
		public void visit(ClientState clientState) {
		}

		@Override
		public void visit(ServerTransfer serverTransfer) {
			visit((RemoteSession) serverTransfer);
		}

		@Override
		public void visit(QueuedTransfer queuedTransfer) {
			visit((ServerTransfer) queuedTransfer);
		}

		@Override
		public void visit(QueuedTransfer.SequentialTransfer sequentialTransfer) {
			visit((QueuedTransfer)sequentialTransfer);
		}

		@Override
		public void visit(StreamTransfer.StreamTransferBase streamTransferBase) {
			// StreamTransferBase goes straight to ServerTransfer, so an override of
			// visit(StreamTransfer) does not receive it.
			visit((ServerTransfer)streamTransferBase);
		}

		@Override
		public void visit(DelegatingTransfer delegatingTransfer) {
			visit((ClientState) delegatingTransfer);
		}
	}

	public void visit(SessionException exception);

	public void visit(StreamTransfer transfer);
	
	public void visit(ConnectTransfer transfer);

	public void visit(ClientSession transfer);

	public void visit(ServerTransfer.AltTransfer transfer);

	public void visit(SessionException.RetryException exception);

	public void visit(ClientLifecycle.ConnectRetry transfer);

	public void visit(SessionException.CloseSessionsException exception);

	public void visit(SessionException.ReconnectException exception);

	public void visit(SessionException.SessionFailureException exception);

	public void visit(SessionException.FallbackException fallbackException);
	
	public void visit(SessionException.WrappedException exception);

	public void visit(ClientCleanup clientCleanup);

	public void visit(ClientCleanup.CleanupCheck cleanupCheck);
	
	public void visit(ClientLifecycle.PooledClientLifecycle transfer);

	public void visit(ClientLifecycle transfer);

	public void visit(RemoteSession remoteSession);

	public void visit(RemoteSession.ForwardingSession forwardingSession);

	public void visit(DirectTransfer d);

	public void visit(ClientState clientState);

	public void visit(ConnectTransfer.ReconnectingTransfer reconnectingTransfer);

	public void visit(ServerTransfer serverTransfer);

	public void visit(QueuedTransfer queuedTransfer);

	public void visit(QueuedTransfer2 clPullTransfer);

	public void visit(QueuedTransfer.SequentialTransfer sequentialTransfer);

	public void visit(StreamTransfer.StreamTransferBase streamTransferBase);

	public void visit(DelegatingTransfer delegatingTransfer);

}
