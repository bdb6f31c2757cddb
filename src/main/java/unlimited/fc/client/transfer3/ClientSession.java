package unlimited.fc.client.transfer3;

import java.io.IOException;

import unlimited.fc.client.session.TimedSession;
import unlimited.fc.logging.LogException;

/**
 * Disconnected: the state a MultiClient starts in and returns to after a reset or a logout.
 * Connecting opens the default session's control connection and moves on to a ConnectTransfer.
 */
public class ClientSession extends ClientState {

	protected ClientSession(ClientState previous) {
		super(previous);
	}

	@Override
	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	protected TimedSession getDetail() {
		return connection.getPrimaryClient();
	}

	@Override
	protected void connect() throws LogException, IOException {
		try {
			connection.getDefaultClient().connect();
		} catch (IOException e) {
			new SessionException.SessionFailureException(this, e);
			throw e;
		}
		openControlConnection(false);
		if (connection.getCurrentClient() instanceof SessionException) {
			throw new LogException("Connection Failure: " + connection.getCurrentClient().cause);
		}
	}

	@Override
	protected void openControlConnection(boolean flag) throws LogException, IOException {
		new ConnectTransfer.ReconnectingTransfer(new ClientLifecycle(this)).openControlConnection(flag);
	}

	@Override
	protected void cancel() {
		new ClientCleanup.CleanupCheck(this).cancel();
	}
}
