/*
 * A ClientLifecycle step for connecting sessions: canHandle opens a control connection for
 * sessions that are not connected yet, handleRequest disconnects the session it is given, and
 * key/value pairs are forwarded through a RemoteSession.ForwardingSession. ReconnectingTransfer
 * checks the default client's connection, resuming first when the connection status is 2. It then
 * creates a ConnectTransfer on itself, or a CloseSessionsException if that check throws.
 */
package unlimited.fc.client.transfer3;

import java.io.IOException;

import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.logging.LogException;

public class ConnectTransfer extends ClientLifecycle {

	@Override
	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	protected boolean isOpen() {
		return true;
	}

	protected ConnectTransfer(ClientLifecycle queue) {
		super(queue);
	}

	@Override
	protected void putPair(String key, String value) throws LogException, IOException {
		new RemoteSession.ForwardingSession(this).putPair(key, value);
	}
	
	@Override
	protected void openControlConnection(boolean connect) throws LogException, IOException {
		unsupported();
		super.openControlConnection(connect);
	}
	
	@Override
	protected void handleRequest(TransferSession session) throws LogException, IOException {
		session.disconnect();
	}
	
	@Override
	protected boolean canHandle(TransferSession session) {
		// True only for a session that was disconnected, accepted by the superclass and whose
		// control connection then opened; an already connected session is assigned to the
		// connection and yields false.
		boolean connected = false;
		if (!session.isConnected()) {
			connected = super.canHandle(session);
			if (connected){
				try{
					session.openControlConnection(false);
				}catch(Exception e){
					connected = false;
				}
			}
		} else {
			// client was already connected
			assign(connection, session);
		}
		return connected;
	}
	
	public static class ReconnectingTransfer extends ClientLifecycle {

		public ReconnectingTransfer(ClientLifecycle queue) {
			super(queue);
		}

		@Override
		protected void openControlConnection(boolean connect) throws LogException, IOException {
			try {
				verifyConnection(connect);
				new ConnectTransfer(this);
			} catch (Exception e) {
				new SessionException.CloseSessionsException(this, e);
			}
		}

		private void verifyConnection(boolean connect) throws Exception {
			// A failed resume is only logged; the isConnected check below then decides whether to
			// throw.
			reconnectIfNeeded();
			connection.getDefaultClient().openControlConnection(false);
			if (!connection.getDefaultClient().isConnected()) {
				throw new LogException("Connection Failure");
			}
		}

		@Override
		public void accept(TransferVisitor visitor) {
			visitor.visit(this);
		}

		protected void reconnectIfNeeded() {
			if (connection.getStatus() == 2) {
				try {
					resume();
				} catch (Exception e) {
					connection.defaultSettings.logThrowable(e);
				}
			}
		}

	}
	
}
