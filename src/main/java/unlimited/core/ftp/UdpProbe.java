/*
 * Sends bursts of fifty 16-byte datagrams from a local UDP socket to a remote host and port, or
 * listens on a port to learn a sender's source port. When UdpProxy reports an upstream host, each
 * probe is wrapped by UdpProxy.encapsulate before sending. probePort closes its socket and returns
 * the local port number, createProbedSocket returns the still-open socket to its caller, and
 * sendProbes reuses a socket the caller supplies.
 */
package unlimited.core.ftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;

import unlimited.core.util.SocketBinder;
import unlimited.fc.proxy.UdpProxy;

public class UdpProbe {

    /**
     * Listens on the given port until no datagram arrives within five seconds
     * and returns the source port of the last datagram received, or -1.
     * 
     * @param port
     * @return
     */
    public static int receivePeerPort(int port) {
        DatagramSocket udpSocket = null;

        // Only the first 16 bytes of a datagram fit in this buffer; only the sender's port is
        // read.
        byte[] data = new byte[16];
        DatagramPacket receivedPacket = new DatagramPacket(data, data.length);

        boolean received = false;
        int peerPort = -1;
        try {
            udpSocket = new DatagramSocket(port);
            udpSocket.setSoTimeout(5000);
            // The received flag is not changed in the loop, so the loop ends only through an
            // exception, normally the SocketTimeoutException after five quiet seconds. peerPort
            // then holds the port of the latest datagram.
            while (!received) {
                udpSocket.receive(receivedPacket);
                peerPort = receivedPacket.getPort();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            // If the socket constructor failed, udpSocket is null here and the resulting exception
            // is caught and printed.
            udpSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return peerPort;
    }

    public static int probePort(int port, String host, int remotePort) throws SocketException, IOException {
        DatagramSocket udpSocket = null;

        int retval = -1;
        try {
            udpSocket = SocketBinder.bind(port);

            // get the actual number of the socket we're bound to
            retval = udpSocket.getLocalPort();

            /**
             * Send 50 packets to the remote address.
             */
            byte[] data = new byte[16];
            // The payload is all zeros except byte 3; the same layout is used by every probe
            // method.
            data[3] = 5;

            // A PortUnreachableException skips only the current packet, so the remaining sends
            // continue. Any other IOException ends the loop and propagates after the finally
            // block.
            for (int x = 0; x < 50; x++) {
                try {
                    DatagramPacket p =
                            new DatagramPacket(data, data.length,
                                    new InetSocketAddress(host, remotePort));
                    if (UdpProxy.hasUpstreamHost()) {
                        udpSocket.send(UdpProxy.encapsulate(p));
                    } else {
                        udpSocket.send(p);
                    }
                } catch (PortUnreachableException pe) {
                    // Ignore and continue
                }
            }
        } finally {
            // The socket is closed even when a send throws, so only the port number leaves this
            // method.
            if (udpSocket != null) {
                udpSocket.disconnect();
                udpSocket.close();
            }
        }

        return retval;
    }

    public static DatagramSocket createProbedSocket(int port, String host, int remotePort) throws SocketException, IOException {
        DatagramSocket udpSocket = null;
        // No finally closes this socket: on success the caller owns the returned socket and must
        // close it.
        udpSocket = SocketBinder.bind(port);

        /**
         * Send 50 packets to the remote address.
         */
        byte[] data = new byte[16];
        data[3] = 5;

        for (int x = 0; x < 50; x++) {
            try {
                DatagramPacket p =
                        new DatagramPacket(data, data.length,
                                new InetSocketAddress(host, remotePort));
                if (UdpProxy.hasUpstreamHost()) {
                    udpSocket.send(UdpProxy.encapsulate(p));
                } else {
                    udpSocket.send(p);
                }
            } catch (PortUnreachableException pe) {
                // Ignore and continue
            }
        }

        return udpSocket;
    }

    /**
     * The caller's socket stays open, so the same local port can be probed repeatedly.
     */
    public static void sendProbes(DatagramSocket socket, String host, int remotePort) throws SocketException, IOException {
        /**
         * Send 50 packets to the remote address.
         */
        byte[] data = new byte[16];
        data[3] = 5;

        for (int x = 0; x < 50; x++) {
            try {
                DatagramPacket p =
                        new DatagramPacket(data, data.length,
                        new InetSocketAddress(host, remotePort));
                if (UdpProxy.hasUpstreamHost()) {
                    socket.send(UdpProxy.encapsulate(p));
                } else {
                    socket.send(p);
                }
            } catch (PortUnreachableException pe) {
                // Ignore and continue
            }
        }
    }

    public static void main(String[] args) {
    }
}
