/*
 * Holds four transfer settings, copies them from or onto a TransferSession, and turns them into a
 * colon-separated string and back. encode writes timeout, thread count, retry count and secure in
 * that order, and decode reads them in the same order.
 */
package unlimited.fc.logging;

import unlimited.fc.client.transfer2.TransferSession;

public class ClientSettings
{
	private static final String SEPARATOR = ":";
	public boolean secure = false;
	public int threadCount;
	public int timeout;
	public int retryCount;

	public ClientSettings()
	{
		// Defaults: not secure, 0 threads, timeout 4, 0 retries; the constructor takes its
		// arguments in the order secure, threads, timeout, retries.
		this(false, 0, 4, 0);
	}

	public ClientSettings(boolean secure_in, int threadCount_in,
			int timeout_in, int retryCount_in)
	{
		secure = secure_in;
		threadCount = threadCount_in;
		timeout = timeout_in;
		retryCount = retryCount_in;
	}

	/**
	 * Don't handle exceptions, it must copy. Throw on way up
	 */
	public static ClientSettings fromClient(TransferSession client)
	{
		return new ClientSettings(client.isSecure(), client.getMaxThreads(),
				client.getTimeout(), client.getRetryCount());
	}

	/**
	 * Applies each setting, ignoring any failure.
	 */
	public void applyTo(TransferSession client)
	{
		// Each setter has its own try, so one failing setting does not stop the others from being
		// applied.
		try{client.setSecure(secure);}catch(Exception e){/*ignore*/}
		try{client.setConnectTimeout(timeout);}catch(Exception e){/*ignore*/}
		try{client.setMaxThreads(threadCount);}catch(Exception e){/*ignore*/}
		try{client.setRetryCount(retryCount);}catch(Exception e){/*ignore*/}
	}

	public void copyFrom(ClientSettings oldClientSettings)
	{
		this.timeout = oldClientSettings.timeout;
		this.threadCount = oldClientSettings.threadCount;
		this.retryCount = oldClientSettings.retryCount;
		this.secure = oldClientSettings.secure;
	}

	/**
	 * Example: the default settings encode as "4:0:0:false".
	 */
	public static String encode(ClientSettings cs)
	{
		StringBuilder buf = new StringBuilder();
		buf.append(cs.timeout);
		buf.append(SEPARATOR);
		buf.append(cs.threadCount);
		buf.append(SEPARATOR);
		buf.append(cs.retryCount);
		buf.append(SEPARATOR);
		buf.append(cs.secure);

		return buf.toString();
	}

	/**
	 * Parsing stops at the first field that is not an integer. Values already read are kept and
	 * the rest stay at their defaults, e.g. "10:x:3:true" gives timeout 10 with 0 threads, 0
	 * retries and not secure. Any secure text other than "true", ignoring case, yields false.
	 */
	public static ClientSettings decode(String encoded)
	{
		ClientSettings cs = new ClientSettings();
		String[] params = encoded.split(SEPARATOR);
		int i = 0;
		try
		{
			cs.timeout = Integer.parseInt(params[i++]);
			cs.threadCount = Integer.parseInt(params[i++]);
			cs.retryCount = Integer.parseInt(params[i++]);
			cs.secure = Boolean.parseBoolean(params[i++]);

		}
		catch (NumberFormatException e)
		{
			// ignore remainder, clientSettings will return defaults set earlier
		}
		return cs;
	}
}
