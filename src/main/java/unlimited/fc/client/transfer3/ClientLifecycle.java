package unlimited.fc.client.transfer3;

import java.io.IOException;

import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.logging.LogException;

/**
 * Connected: the base of every state with an open default session. Holds how a worker's session
 * is taken into use (the settings of the MultiClient copied onto it) and how the MultiClient logs out.
 */
public class ClientLifecycle extends ClientSession {

	protected ClientLifecycle(ClientState previous) {
		super(previous);
	}

	@Override
	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	protected void openControlConnection(boolean flag) throws LogException, IOException {
		unsupported();
	}

	/** The retry limit of the jobs is the default session's. */
	@Override
	protected int getMaxBufferSize() {
		return connection.getPrimaryClient().getMaxBufferSize();
	}

	@Override
	protected void setMaxBufferSize(int count) {
		connection.getPrimaryClient().setMaxBufferSize(count);
	}

	@Override
	protected boolean canHandle(TransferSession session) {
		copyState(connection, session);
		return true;
	}

	protected void assign(MultiClient client, TransferSession session) {
		client.markIdle(session);
	}

	@Override
	protected void logout() throws LogException, IOException {
		connection.stopWorkers();
		connection.closeClients();
		new ClientSession(this);
	}

	/** Waiting to connect again. */
	public static class ConnectRetry extends ClientSession {
		public ConnectRetry(ClientState previous) {
			super(previous);
		}

		@Override
		public void accept(TransferVisitor visitor) {
			visitor.visit(this);
		}
	}

	/** Disconnected, its sessions kept for reuse. */
	public static class PooledClientLifecycle extends ClientSession {
		public PooledClientLifecycle(ClientState previous) {
			super(previous);
		}

		@Override
		public void accept(TransferVisitor visitor) {
			visitor.visit(this);
		}
	}
}
