/*
 * State between receiving sockets and attaching them; initializeHandlers hands the connection to
 * the RequestHandler and moves to IdleState.
 */
package unlimited.core.util.state;

public class ReadyState extends ConnectionState {

	public ReadyState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void activate() {
		context.reset();
		context.state = new ConnectedState(context);
	}

	@Override
	public void initializeHandlers() {
		context.attachConnection();
		context.state = new IdleState(context);
	}
}
