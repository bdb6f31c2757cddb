package unlimited.fc.client.transfer2;

/**
 * A message a transfer queues for its user: a code (1 error, 10 local error,
 * 30 remote error, 32 integrity error, ...) and its text.
 */
public class TransferMessage {

    private final int code;
    private final String text;

    public TransferMessage(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
