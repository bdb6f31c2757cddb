/*
 * Connection state reached after activation; the only state that reports connected and accepts
 * sockets.
 */
package unlimited.core.util.state;

import java.io.IOException;
import java.net.Socket;

public class ConnectedState extends ConnectionState {
	@Override
	public boolean isConnected() {
		return true;
	}

	public ConnectedState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void activate() {
		context.reset();
	}

	@Override
	public void receiveSockets(Socket dataSocket, Socket metaSocket) throws IOException {
		context.connect(dataSocket, metaSocket);
		// The state must already be ReadyState when initializeHandlers is called, because the
		// context delegates to its current state and the base class throws.
		context.state = new ReadyState(context);		
		context.initializeHandlers();
	}

}
