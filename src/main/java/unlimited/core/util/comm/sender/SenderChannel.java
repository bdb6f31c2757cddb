package unlimited.core.util.comm.sender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import unlimited.core.util.comm.MessageStream;
import unlimited.core.util.comm.MetaDataCommandResponse;
import unlimited.core.util.comm.RequestMessage;
import unlimited.core.util.response.ResponseQueue;
import unlimited.core.util.response.ResponseTimeoutException;

/**
 * Sending end of a DuplexConnection: writes our requests and matches the peer's responses to them
 * by request id through a ResponseQueue.
 */
public class SenderChannel extends MessageStream<MetaDataCommandResponse, RequestMessage, MetaDataCommandResponse.MetaDataCommandResponseBuilder> {

    protected ResponseQueue responseQueue = new ResponseQueue();

    //runs the FutureTasks that wait for the responses
    private ExecutorService waiters = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "SenderChannel response waiter");
        t.setDaemon(true);
        return t;
    });

    //hands every response read to the response queue
    private ReaderTask responseReader = new ReaderTask() {
        @Override
        protected void afterStep() {
            MetaDataCommandResponse response;
            while ((response = incoming.poll()) != null) {
                try {
                    responseQueue.receive(response);
                } catch (ResponseTimeoutException e) {
                    //a response nobody waits for (any more): drop it
                }
            }
        }
    };

    public SenderChannel(InputStream inputStream, OutputStream outputStream) throws IOException {
        super(inputStream, outputStream);
    }

    @Override
    protected MetaDataCommandResponse.MetaDataCommandResponseBuilder newBuilder() {
        return new MetaDataCommandResponse.MetaDataCommandResponseBuilder();
    }

    @Override
    protected ReaderTask getReaderTask() {
        return responseReader;
    }

    /**
     * Queue a request for sending.
     *
     * @return a running task giving the matched response (or failing on timeout), or null if the request needs no ack
     */
    public FutureTask<MetaDataCommandResponse> send(RequestMessage request) throws ResponseTimeoutException, InterruptedException {
        FutureTask<MetaDataCommandResponse> task = responseQueue.enqueue(request);
        outgoing.put(request);
        if (task != null) {
            waiters.execute(task);
        }
        return task;
    }

    @Override
    public void stop() {
        super.stop();
        waiters.shutdownNow();
    }
}
