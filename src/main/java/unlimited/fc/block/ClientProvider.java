/*
 * Declares one method that hands out a UdpTransferMetrics instance.
 */
package unlimited.fc.block;

import unlimited.fc.client.transfer2.UdpTransferMetrics;

public interface ClientProvider {
	public UdpTransferMetrics getClient();
}
