/*
 * Starting state; activate closes any connection and moves to ConnectedState.
 */
package unlimited.core.util.state;

public class InitialState extends ConnectionState {
	public InitialState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void activate() {
		context.reset();
		context.state = new ConnectedState(context);
	}

}
