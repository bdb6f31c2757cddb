package unlimited.fc.client.transfer2;

/**
 * A listener of a session's transfers, registered with TransferSession.addTransmission.
 */
public interface Transmission {
}
