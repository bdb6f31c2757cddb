/*
 * Joins two sockets into one two-way link. Requests arrive on the receiver socket's channel, and
 * their responses go back over that same channel. Outgoing requests go out on the sender socket's
 * channel, which hands back a FutureTask for each response. The constructor starts both channels,
 * so the connection is live as soon as it is built. close shuts down sockets and channels, and
 * calling it more than once does nothing further.
 */
package unlimited.core.util.comm;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.FutureTask;

import unlimited.core.util.comm.receiver.ReceiverChannel;
import unlimited.core.util.response.ResponseTimeoutException;
import unlimited.core.util.comm.sender.SenderChannel;

public class DuplexConnection {
    private ReceiverChannel receiver;
    private SenderChannel sender;
    private Socket senderSocket;
    private Socket receiverSocket;

    /**
     * The constructor reads the input and output streams of both sockets before starting anything,
     * so a failing getInputStream leaves no channel running; the sender channel is started before
     * the receiver.
     */
    public DuplexConnection(Socket senderSocket, Socket receiverSocket) throws IOException {
        this.senderSocket = senderSocket;
        this.receiverSocket = receiverSocket;
        receiver = new ReceiverChannel(receiverSocket.getInputStream(), receiverSocket.getOutputStream());

        sender = new SenderChannel(senderSocket.getInputStream(), senderSocket.getOutputStream());
        sender.start();
        receiver.start();
    }


    //sends a commandResponse over the receiver channel
    public void send(MetaDataCommandResponse commandResponse) throws InterruptedException, IOException {
        receiver.send(commandResponse);
    }


    //returns the next incoming request from the receiver channel
    public RequestMessage receive() throws InterruptedException, IOException {
        return receiver.receive();
    }

    /**
     * Every exception from sender.send is caught here, including interruption and timeout, and
     * rethrown as an IOException that keeps the original as its cause.
     */
    public FutureTask<MetaDataCommandResponse> sendAsync(RequestMessage command) throws InterruptedException, ResponseTimeoutException, IOException {
        FutureTask<MetaDataCommandResponse> t = null;
        try {
            t = sender.send(command);
        } catch (Exception e) {
            IOException e2 = new IOException("failure to communicate with the comSender");
            e2.initCause(e);
            throw e2;
        }
        return t;
    }


    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Sockets are closed first, and each socket close also stops and clears its channel; the two
     * channel closes then act only where a socket close threw or the socket was already null.
     */
    public final void close() {
        closeSenderSocket();
        closeReceiverSocket();
        closeReceiverChannel();
        closeSenderChannel();
    }

    private final void closeSenderChannel() {
        try {
            if (sender != null)
                sender.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void closeReceiverChannel() {
        try {
            if (receiver != null)
                receiver.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If close throws, receiver is not stopped or cleared here, so closeReceiverChannel later
     * stops it.
     */
    private final void closeReceiverSocket() {
        if (receiverSocket == null)
            return;
        try {
            receiverSocket.close();
            receiverSocket = null;
            receiver.stop();
            receiver = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private final void closeSenderSocket() {
        if (senderSocket == null)
            return;
        try {
            senderSocket.close();
            senderSocket = null;
            sender.stop();
            sender = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each socket is reported in its own try, so a SocketException from one getSoTimeout still
     * lets the other line print; both socket fields are null after close.
     */
    public final void printStatus() {
        try {
            System.out.println("##" + this.getClass().getSimpleName() + "sender socket " + senderSocket + " " + senderSocket.isConnected() + " " + senderSocket.getSoTimeout());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        try {
            System.out.println("##" + this.getClass().getSimpleName() + "receiver socket " + receiverSocket + " " + receiverSocket.isConnected() + " " + receiverSocket.getSoTimeout());
        } catch (SocketException e) {
            e.printStackTrace();
        }

    }
}
