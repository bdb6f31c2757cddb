/*
 * Builds the set of data sessions for one transfer connection. Each create method of the base
 * class only returns an empty Vector. MultiChannelFactory calls that method, then appends
 * connectionCount sessions built from a host and id, a socket, or a socket and name, and records
 * each session's position in connectionIndex. Each create call replaces connectionIndex, so
 * getConnectionIndex describes only the most recent batch.
 */
package unlimited.fc.client.transfer3;

import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.session.LockedSession;
import unlimited.fc.client.session.TimedSession;

/**
 * Encapsulates the creation od data channels
 *
 */
public abstract class ChannelFactory {
	/**
	 * Number of sessions each MultiChannelFactory create call appends; the constructor sets it,
	 * and zero or a negative value leaves the returned Vector empty.
	 */
	protected int connectionCount = 1;
	protected HashMap<TransferSession, Integer> connectionIndex = new HashMap<TransferSession, Integer>();

	public static class MultiChannelFactory extends ChannelFactory {

		public MultiChannelFactory(int channelCount) {
			super(channelCount);
		}

		@Override
		public Vector<TransferSession> createChannelsForHost(String remoteHost, int hostId) {
			// A new map per call keeps positions from an earlier batch out of this one; a map
			// fetched earlier through getConnectionIndex keeps its old entries.
			connectionIndex = new HashMap<TransferSession, Integer>();
			Vector<TransferSession> result = super.createChannelsForHost(remoteHost, hostId);
			for (int i = 0; i < connectionCount; i++) {
				LockedSession channel = null;
				// Position 0 gets a TimedSession and every later position a LockedSession; with a
				// count of 3 the Vector holds Timed, Locked, Locked, mapped to 0, 1 and 2.
				if (i > 0) {
					channel = new LockedSession(remoteHost, hostId);

				} else {
					channel = new TimedSession(remoteHost, hostId);
				}
				result.add(channel);
				connectionIndex.put(channel, i);

			}
			return result;
		}

		@Override
		public Vector<TransferSession> createChannelsForSocket(Socket socket) {

			connectionIndex = new HashMap<TransferSession, Integer>();
			Vector<TransferSession> result = super.createChannelsForSocket(socket);
			for (int i = 0; i < connectionCount; i++) {
				LockedSession channel = null;
				if (i > 0) {

					channel = new LockedSession(socket);

				} else {
					channel = new TimedSession(socket);
				}
				result.add(channel);
				connectionIndex.put(channel, i);
			}
			return result;
		}

		@Override
		public Vector<TransferSession> createChannelsForSocketAndName(Socket socket, String name) {
			connectionIndex = new HashMap<TransferSession, Integer>();
			Vector<TransferSession> result = super.createChannelsForSocketAndName(socket, name);

			for (int i = 0; i < connectionCount; i++) {
				LockedSession channel = null;
				if (i > 0) {
					channel = new LockedSession(socket, name);

				} else {
					channel = new TimedSession(socket, name);
				}
				result.add(channel);
				connectionIndex.put(channel, i);

			}
			return result;
		}

	}

	public ChannelFactory(int channelCount) {
		this.connectionCount = channelCount;
	}

	public Vector<TransferSession> createChannelsForHost(String remoteHost, int hostId) {
		Vector<TransferSession> result = new Vector<TransferSession>();

		return result;
	}

	public Vector<TransferSession> createChannelsForSocket(Socket socket) {
		Vector<TransferSession> result = new Vector<TransferSession>();

		return result;
	}

	public Vector<TransferSession> createChannelsForSocketAndName(Socket socket, String name) {
		Vector<TransferSession> result = new Vector<TransferSession>();
		return result;
	}

	public HashMap<TransferSession, Integer> getConnectionIndex() {
		return connectionIndex;
	}

}
