/*
 * Base of the connection states: it holds the owning context and requires activate. By default it
 * rejects sockets and handler setup and reports not connected, so each subclass overrides only the
 * steps valid in it.
 */
package unlimited.core.util.state;

import java.io.IOException;
import java.net.Socket;

public abstract class ConnectionState {
	
	protected ConnectionContext context;	// references the ConnectionContext object using this state
	
	public ConnectionState(ConnectionContext context) {
		this.context = context;
	}
	
	public abstract void activate();
	
	/** Default behavior is to throw an IllegalStateException */
	public void receiveSockets(Socket dataSocket, Socket metaSocket) throws IOException {
		throw new IllegalStateException(this.getClass().getSimpleName() + " incorrect state to receive sockets");
	}
	
	public void initializeHandlers() {
		throw new IllegalStateException(this.getClass().getSimpleName() + " incorrect state to initializeHandlers");
	}

	public boolean isConnected() {
		return false;
	}
	
}
