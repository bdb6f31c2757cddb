package unlimited.fc.client.transfer3;

import java.io.IOException;

import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.logging.LogException;

public class QueuedTransfer2 extends ServerTransfer {
    protected QueuedTransfer2(ServerTransfer serverTransfer) {
        super(serverTransfer);
    }

    @Override
    public void accept(TransferVisitor transferVisitor) {
        transferVisitor.visit(this);
    }

    @Override
    protected void applyRequest(TransferTask transferTask, TransferSession client) throws LogException, IOException {
        synchronized (connection) {
                if (!(connection.getCurrentClient() instanceof QueuedTransfer)) {
                    new QueuedTransfer(this);
                }
        }
        connection.getCurrentClient().applyRequest(transferTask, client);
        connection.startRateUpdater();
    }

    @Override
    protected void onPause() {
        connection.getResultQueueValue().setInitialized(false);
        new QueuedTransfer(this);
        connection.startRateUpdater();
    }

    /**
     * Cancel rateTimer
     * @param client session
     */
    @Override
    protected void onRequest(TransferSession client) {
        connection.rateTimer.stop();
    }


    @Override
    public boolean isEmpty() {
        return getChild() instanceof QueuedTransfer;
    }
}
