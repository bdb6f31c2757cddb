package unlimited.core.util;

import java.io.IOException;

/**
 * Opens the socket of a TimedSocketConnector, recording the failure if it cannot connect.
 */
public class SocketConnectTask {

    private final TimedSocketConnector connector;

    public SocketConnectTask(TimedSocketConnector connector) {
        this.connector = connector;
    }

    public void connect() {
        try {
            connector.openSocket();
        } catch (IOException ioe) {
            connector.recordFailure(ioe);
        }
    }
}
