package unlimited.core.util.comm.receiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unlimited.core.util.comm.MessageStream;
import unlimited.core.util.comm.MetaDataCommandResponse;
import unlimited.core.util.comm.RequestMessage;

/**
 * Receiving end of a DuplexConnection: reads the peer's requests and writes our responses to them.
 */
public class ReceiverChannel extends MessageStream<RequestMessage, MetaDataCommandResponse, RequestMessage.RequestMessageBuilder> {

    public ReceiverChannel(InputStream inputStream, OutputStream outputStream) throws IOException {
        super(inputStream, outputStream);
    }

    @Override
    protected RequestMessage.RequestMessageBuilder newBuilder() {
        return new RequestMessage.RequestMessageBuilder();
    }

    //queues a response for the writer thread
    public void send(MetaDataCommandResponse response) throws InterruptedException {
        outgoing.put(response);
    }

    //blocks until the next request arrives
    public RequestMessage receive() throws InterruptedException {
        return incoming.take();
    }
}
