/*
 * Holds the current ConnectionState and delegates activation, socket receipt and handler setup to
 * it; the states themselves replace state to move the context along. The expected path starts with
 * activate, which goes from InitialState to ConnectedState. receiveSockets then builds a
 * DuplexConnection and passes through ReadyState, which attaches the connection to the
 * RequestHandler and leaves the context in IdleState. reset closes any connection and returns to
 * InitialState.
 */
package unlimited.core.util.state;

import java.io.IOException;
import java.net.Socket;

import unlimited.core.ftp.RateControl2;
import unlimited.core.util.comm.DuplexConnection;
import unlimited.core.util.comm.LimitType;
import unlimited.core.util.tree.TreeNode;
import unlimited.core.util.tree.TreeSerializer;

public class ConnectionContext {
	
	public static final int DEFAULT_TIMEOUT_MILLIS = 8000;		
	protected ConnectionState state = new InitialState(this);
	protected DuplexConnection connection = null;
	protected RequestHandler requestHandler = null;
	
	
	public ConnectionContext(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	/** Delegate to the ConnectionState's activation method */
	public void activate() throws IllegalStateException {
		state.activate();
	}	

	public String getStateName() {
		return state.getClass().getSimpleName();
	}

	public void reset() {
		closeConnection();
		state = new InitialState(this);
		
	}	
	
	private void closeConnection() {
		if (connection != null) {
			connection.close();
			connection = null;
		}		
	}

	/* * * Data/Meta Connection Interface * * */

	public void receiveSockets(Socket dataSocket, Socket metaSocket) throws IOException {
		// A timeout of zero makes reads on both sockets block without limit. It is set before
		// delegating, so it applies even when the current state rejects the sockets with
		// IllegalStateException.
		dataSocket.setSoTimeout(0);
		metaSocket.setSoTimeout(0);

		state.receiveSockets(dataSocket, metaSocket);
	}	
	
	protected void initializeHandlers() {
		state.initializeHandlers();
	}	

	protected void attachConnection() {
		requestHandler.setConnection(connection);
	}
	
	public Object getSubject(LimitType type) {
		// Only BANDWIDTH maps to a subject; every other type yields null.
		switch(type) {
			case BANDWIDTH : 
				return requestHandler.primarySubject;
		}
		return null;
	}	

	public boolean isConnected() {
		return state.isConnected();
	}

	/**
	 * After shutdown requestHandler is null, so the context cannot attach a connection again.
	 */
	public void shutdown() {
		reset();
		requestHandler.stop();
		requestHandler = null;
	}
	
	/** Connect a duplexConnection from the given sockets.
	 * 
	 * @param dataSocket The data socket.
	 * @param metaSocket The meta socket.
	 * @throws IOException thrown if unable to gather streams from the sockets.
	 */
	public void connect(Socket dataSocket, Socket metaSocket) throws IOException {
		// Any earlier connection is closed before it is replaced.
		closeCurrent();
		this.connection = new DuplexConnection(dataSocket, metaSocket);		
	}	

	private final void closeCurrent() {
		if (connection != null) {
			connection.close();
			connection = null;
		}		
	}

	
	@SuppressWarnings("unchecked")
	public String getBandwidthDescription() {
		return TreeSerializer.serialize((TreeNode<RateControl2.Bottleneck>)getSubject(LimitType.BANDWIDTH));		
	}
}
