/*
 * State after handlers are attached; activate resets the context and returns to ConnectedState.
 */
package unlimited.core.util.state;

public class IdleState extends ConnectionState {
		public IdleState(ConnectionContext context) {
			super(context);			
		}

		@Override
		public void activate() {
			context.reset();
			context.state = new ConnectedState(context);
		}		
	}
