package unlimited.fc.client.transfer3;

import java.io.IOException;
import java.util.Observer;

import unlimited.fc.client.transfer2.TransferSession;
import unlimited.core.util.state.ConnectionContext;
import unlimited.fc.client.transfer2.FileSelectionFilter;
import unlimited.fc.client.transfer2.FileOp;
import unlimited.fc.client.session.NullClient;
import unlimited.fc.client.session.TimedSession;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;

/**
 * Acts as a proxy for the connection's default client. Queries the client details dynamically.
 * Falls back to a null client when none is available.
 */
public class DelegatingTransfer extends ClientState {
    protected DelegatingTransfer(ClientState stateMachine) {
        super(stateMachine);
    }

    @Override
    protected void refresh() throws LogException, IOException {
    }

    protected DelegatingTransfer(ClientState stateMachine, Throwable ex) {
        super(stateMachine, ex);
    }

    @Override
    protected boolean isAvailable() {
        return session().isActive();
    }

    private TransferSession session() {
        TransferSession currentSession = null;
        try {
            currentSession = connection.getDefaultClient();
        } catch (Exception ignored) {

        } finally {
            if (currentSession == null) {
                currentSession = new NullClient() {
                    @Override
                    public String getDetailKey() {
                        return "NULL";
                    }
                };
            }
        }
        return currentSession;
    }

    @Override
    protected Observer getObserver() {
        return session().getObserver();
    }

    @Override
    protected FileOp getSession() {
        return session().getSession();
    }

    @Override
    protected String getTitle() {
        return session().getUploadDirectory();
    }

    @Override
    protected int getCountA() {
        return session().getCountA();
    }

    @Override
    protected int getCountB() {
        return session().getCountB();
    }

    @Override
    protected int getCountC() {
        return session().getCountC();
    }

    @Override
    protected int getCountD() {
        return session().getCountD();
    }

    @Override
    protected int getSizeA() {
        return session().getSizeA();
    }

    @Override
    protected int getSizeB() {
        return session().getSizeB();
    }

    @Override
    protected int getOffset() {
        return session().getOffset();
    }

    @Override
    protected int getIndex() {
        return session().getIndex();
    }

    @Override
    protected int getLimit() {
        return session().getLimit();
    }

    @Override
    protected boolean isReady() {
        return session().isStarted();
    }

    @Override
    protected int getPriority() {
        return session().getPriority();
    }

    @Override
    protected int getRetries() {
        return session().getRetries();
    }

    @Override
    protected void doSecond() throws LogException, IOException {
        super.doSecond();
    }

    @Override
    protected void doThird() throws LogException, IOException {
        super.doThird();
    }

    @Override
    protected void doFourth() throws LogException, IOException {
        super.doFourth();
    }

    @Override
    protected String getTextA() {
        return session().getTextA();
    }

    @Override
    protected int getValueA() {
        return session().getValueA();
    }

    @Override
    protected int getValueB() {
        return session().getValueB();
    }

    @Override
    protected int getValueD() {
        return session().getValueD();
    }

    @Override
    protected int getValueE() {
        return session().getValueE();
    }

    @Override
    protected boolean isVisible() {
        return session().isVisible();
    }

    @Override
    protected boolean isEditable() {
        return session().isEditable();
    }

    @Override
    protected boolean isSelected() {
        return session().isSelected();
    }

    @Override
    protected boolean isEnabledA() {
        return session().isEnabledA();
    }

    @Override
    protected boolean isEnabledB() {
        return session().isEnabledB();
    }

    @Override
    protected String getTextC() {
        return session().getTextC();
    }

    @Override
    protected String getTextD() {
        return session().getTextD();
    }

    @Override
    protected boolean isReadyA() {
        return session().isReadyA();
    }

    @Override
    protected String getTextE() {
        return session().getTextE();
    }

    @Override
    protected FileLogger getBlock() {
        return session().getBlock();
    }

    @Override
    protected int getValueF() {
        return session().getValueF();
    }

    @Override
    protected int getValueG() {
        return session().getValueG();
    }

    @Override
    protected boolean isReadyB() {
        return session().isReadyB();
    }

    @Override
    protected boolean isReadyC() {
        return session().isReadyC();
    }

    @Override
    protected int getCountE() {
        return session().getCountE();
    }

    @Override
    protected int getCountF() {
        return session().getCountF();
    }

    @Override
    protected boolean isReadyD() {
        return session().isReadyD();
    }

    @Override
    protected int getCountG() {
        return session().getCountG();
    }

    @Override
    protected int getCountH() {
        return session().getCountH();
    }

    @Override
    protected int getCountI() {
        return session().getCountI();
    }

    @Override
    protected String getTextG() {
        return session().getTextG();
    }

    @Override
    protected String getTextH() {
        return session().getTextH();
    }

    @Override
    protected boolean isReadyE() {
        return session().isReadyE();
    }

    @Override
    protected boolean isReadyF() {
        return session().isReadyF();
    }

    @Override
    protected int getCode() {
        return session().getCode();
    }

    @Override
    protected String getName() {
        return session().getName();
    }

    @Override
    protected int getCountJ() {
        return session().getCountJ();
    }

    @Override
    protected int[] getValues() {
        return session().getValues();
    }

    @Override
    protected int getCountK() {
        return session().getCountK();
    }

    @Override
    protected String getTextI() {
        return session().getTextI();
    }

    @Override
    protected boolean isOpen() {
        return false;
    }

    @Override
    protected boolean isValid() throws IOException, LogException {
        return session().isValid();
    }

    @Override
    protected boolean isComplete() throws IOException, LogException {
        return session().isComplete();
    }

    @Override
    protected int getCountN() {
        return session().getCountN();
    }

    @Override
    protected long getTimestamp() {
        return session().getTimestamp();
    }

    @Override
    protected boolean isDirty() {
        return session().isDirty();
    }

    @Override
    protected boolean isLocked() {
        return session().isLocked();
    }

    @Override
    protected int getCountL() {
        return session().getCountL();
    }

    @Override
    protected int getCountQ() {
        return session().getCountQ();
    }

    @Override
    protected void syncState() throws LogException, IOException {
        super.syncState();
    }

    @Override
    protected int getCountR() {
        return session().getCountR();
    }

    @Override
    protected boolean isBusy() {
        return true;
    }

    @Override
    protected FileSelectionFilter getMode() {
        return session().getMode();
    }

    @Override
    protected TimedSession getDetail() {
        return connection.getPrimaryClient();
    }

    @Override
    protected int getDetailCount() {
        return session().getDetailCount();
    }

    @Override
    protected int getDetailSize() {
        return session().getDetailSize();
    }

    @Override
    protected String getDetailName() {
        return session().getDetailName();
    }

    @Override
    protected String getDetailKey() {
        String value = "NULL";
        try {
            value = session().getDetailKey();
        } catch (Exception ignored) {
        }
        return value;
    }

    @Override
    protected ConnectionContext getDetailMeta() {
        return session().getDetailMeta();
    }

    @Override
    protected int getDetailTime() {
        return session().getDetailTime();
    }

    @Override
    protected String getDetailText() {
        return session().getDetailText();
    }

    @Override
    protected boolean isDetailValid() {
        return session().isDetailValid();
    }

    @Override
    protected String getDetailLabel() {
        return session().getDetailLabel();
    }

    @Override
    protected int getCountO() {
        return session().getCountO();
    }

    @Override
    protected boolean isDetailReady() {
        return session().isDetailReady();
    }

    @Override
    protected boolean isPending() {
        return session().isPending();
    }
}
