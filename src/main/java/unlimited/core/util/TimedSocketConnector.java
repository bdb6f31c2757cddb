/*
 * Opens a TCP socket on a helper thread so the caller waits no longer than a timeout. connect
 * starts the thread and joins it for the timeout. The thread runs SocketConnectTask against this
 * object, and the results come back through openSocket, which fills socket, and recordFailure,
 * which sets failed and failure. connect then reads those fields and throws on failure or when no
 * socket has appeared.
 */
package unlimited.core.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimedSocketConnector implements Runnable {

    private String host;
    private int port;
    private Socket socket;
    private IOException failure = null;
    private boolean failed = false;
    long timeoutMillis = 30 * 1000;
    private static final Logger LOG = Logger.getLogger(TimedSocketConnector.class.getName());
    /**
     * This is read once when the class loads. Boolean.parseBoolean gives true only for "true" in
     * any letter case, so every other value, and an absent property, leaves linger untouched.
     */
    private static final boolean noSoLinger = readNoSoLingerProperty();

    public TimedSocketConnector(String host, int port) {
        socket = null;
        this.host = host;
        this.port = port;
    }

    private static boolean readNoSoLingerProperty() {
        String noSoLingerProp = System.getProperty("unlimited.fc.no_so_linger", "false");
        boolean result = false;
        try {
            result = Boolean.parseBoolean(noSoLingerProp);
        } catch(Exception e) {
            //ignore
        }
        return result;
    }

    public TimedSocketConnector(String host, int port, long timeoutMillis) {
        this(host, port);
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Attempt to open a socket in a particular amount of time.
     */
    public static Socket connect(String host, int port,
            int timeoutMillis) throws IOException {
        TimedSocketConnector tsc = new TimedSocketConnector(host, port, timeoutMillis);
        Thread t = new Thread(tsc);
        t.start();
        try {
            // Only the wait is limited. After a timeout the helper thread keeps running, and a
            // socket it opens later is stored on this object, which connect no longer returns.
            t.join(timeoutMillis);
        } catch(InterruptedException ie) {

            LOG.log(Level.WARNING, ExceptionUtil.describe(ie), ie);
        }
        if(tsc.isFailed()) {
            throw new IOException(
                    "Could not open socket: " + tsc.getFailure(), tsc.getFailure());
        }
        if(tsc.getSocket() == null) {
            throw new IOException(
                    "Socket connect timout:", tsc.getFailure());
        }
        return tsc.getSocket();
    }

    @Override
    public void run() {
        (new SocketConnectTask(this)).connect();
    }

    public boolean isFailed() {
        return failed;
    }

    public IOException getFailure() {
        return failure;
    }

    public Socket getSocket() {
        return socket;
    }

    protected void recordFailure(IOException ioe) {
        this.failure = ioe;
        this.failed = true;
    }

    protected void openSocket()
            throws UnknownHostException, IOException {
        socket = new Socket(host, port);
        // Linger on with a zero timeout makes close drop unsent data and reset the connection
        // instead of the normal shutdown.
        if(noSoLinger) {
            socket.setSoLinger(true, 0);
        }
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
