package unlimited.core.util;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Binds UDP sockets, retrying for up to 10 seconds while the address cannot be bound.
 */
public class SocketBinder {

    /**
     * Binds to a port on wildcard address (0.0.0.0), making retries up to 10 seconds if cannot bind.
     */
    public static DatagramSocket bind(int port) throws SocketException {
        return bind(port, "0.0.0.0");
    }

    /**
     * Retries only while the exception text contains "cannot bind", in any case; any other
     * SocketException is rethrown at once.
     */
    public static DatagramSocket bind(int port, String host) throws SocketException {
        DatagramSocket ds = null;

        int elapsed = 0;
        boolean bound = false;
        do {
            try {
                ds = new DatagramSocket(new InetSocketAddress(host, port));
                bound = true;
            } catch (SocketException ex) {
                if (ExceptionUtil.describe(ex).toLowerCase().indexOf("cannot bind") == -1) {
                    throw ex;
                } else if (elapsed >= 10000) {
                    throw ex;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignore) {
                    }
                    // elapsed counts sleep time only, so about 1000 attempts are made and the real
                    // wait can exceed 10 seconds.
                    elapsed += 10;
                }
            }
        } while (!bound);

        return ds;
    }

}
