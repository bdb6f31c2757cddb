/*
 * Uploads an input stream to an HTTP endpoint in chunks, one connection per buffer read, pacing
 * the chunks with a byte-window throttle and telling observers about progress. run does the whole
 * transfer. Each chunk is throttled, written as the body of a fresh connection and added to
 * several byte counters. The server's reply lines are then scanned for "limit" or "error", either
 * of which ends the transfer. After each chunk the buffer size is recomputed from the current
 * rate, and the next request goes to the URL returned by ServletFtpClient.toAppendUrl. setRate,
 * setStopped and the getters share the finished flag and the byte counters with run.
 */
package unlimited.core.ftp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.SystemHelper;
import unlimited.core.util.tree.TreeNode;

public class HttpUploader extends RateControl2
implements Runnable
{
	private URL targetUrl = null;
	private InputStream source = null;
	private OutputStream output = null;
	private RandomAccessFile randomFile = null;
	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	private String statusText = "";
	boolean finished = false;
	boolean keepAlive = true;
	boolean aborted = false;
	boolean paused = false;
	private boolean stopped;
	double bytesPerMs = 0;
	int percent = 0;
	long totalSize = 0;
	long bytesSent = 0;
	long bytesSinceSample = 0;
	long sampleStart = 0;
	volatile long sampleBytes = 0;
	private long windowStart = 0;
	boolean failed = false;
	boolean fatal = false;
	long startTime = 0;
	int minBuffer = 256;
	int defaultBuffer = 256;
	int bufferSize = 20 * 1024;
	boolean psEnabled = false;
	private int speedMultiplier = 2;
	private long sleepMillis = 0;
	private String errorMessage = "";
	private String label;
	volatile long windowBytes = 0;
	long maxDelay = 0;
	int rateKbps = 1;
	private int maxRate;



	/**
	 * expectedSize decides run's mode: zero or less makes a single request, a larger value sends
	 * chunks until that many bytes have gone. The kbps value stored raw in bytesPerMs is replaced
	 * by setRate at once, and 0 turns pacing off.
	 */
	public HttpUploader(InputStream source, URL targetUrl, String fileName, long expectedSize,
	int kbps, TreeNode<RateControl2.Bottleneck> parent)
	{
		super(parent);
		this.source = source;
		this.label = fileName;
		this.targetUrl = targetUrl;
		this.totalSize = expectedSize;
		this.bytesPerMs = kbps;
		this.setRate(kbps);
	}



	@Override
	public void run()
	{
		try
		{
			int chunks = 0;


			startTime = System.currentTimeMillis();
			byte[] buffer = new byte[bufferSize];
			String ipString = null;
			try
			{
				// Takes the first address bound to the local host name; if the lookup fails,
				// ipString stays null and the IP header below carries the text "null".
				ipString = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())[0].getHostAddress();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			int bufLength = 0;
			boolean streaming = false;
			notifyChanged();

			// With no known size, one request is made whose body is opened and closed without
			// writing any bytes from source, and only the reply is checked.
			if (totalSize <= 0)
			{ //just try one time to send contents
				DataOutputStream byteOutput = null;
				URLConnection conn = null;
				conn = targetUrl.openConnection();
				conn.setRequestProperty("PS", "" + psEnabled);
				conn.setRequestProperty("IP", "" + ipString);
				unlimited.core.http.ConnectionConfigurator.getInstance().configure(conn);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestProperty("Content-type", "multipart/form-data");

				if (!streaming)
				{
					byteOutput = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
				}
				byteOutput.flush();
				byteOutput.close();

				DataInputStream responseInput = new DataInputStream(conn.getInputStream());
				String line = "";
				//check what server returns
				while ((line = responseInput.readLine()) != null)
				{
					// A "limit" line ends the transfer normally; a line starting with "error" also
					// marks it failed and keeps that line as the description, and a later error
					// line replaces it.
					if (line.equals("limit"))
					{
						finished = true;
					}
					if (line.startsWith("error"))
					{
						finished = true;
						failed = true;
						errorMessage = line;
					}
				}
				responseInput.close();

			}
			else
			{//totalsize > 0
				//trying to send the total amount
				while ((bufLength = source.read(buffer)) != -1 && bytesSent < totalSize && finished != true)
				{
					// source.read runs before the size and finished checks in the loop condition,
					// so when either check ends the loop the buffer just read is not sent.
					// throttle sees windowBytes without this chunk.
					throttle();
					DataOutputStream byteOutput = null;

					URLConnection conn = null;
					conn = targetUrl.openConnection();
					// On Android the connection gets a fixed length of bufLength, so exactly
					// bufLength bytes must be written below, which write(buffer, 0, bufLength)
					// does.
					configureStreaming(bufLength, conn);
					conn.setRequestProperty("PS", "" + psEnabled);
					conn.setRequestProperty("IP", "" + ipString);
					unlimited.core.http.ConnectionConfigurator.getInstance().configure(conn);

					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Content-type", "multipart/form-data");

					if (!streaming)
					{
						byteOutput = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
					}
					byteOutput.write(buffer, 0, bufLength);
					byteOutput.flush();
					byteOutput.close();
					// bytesSent drives progress and the loop bound, sampleBytes feeds
					// getCurrentRate and is cleared there, and windowBytes feeds throttle and is
					// cleared by resetWindow.
					bytesSent += bufLength;
					bytesSinceSample += bufLength;
					sampleBytes += bufLength;
					windowBytes += bufLength;

					DataInputStream responseInput = new DataInputStream(conn.getInputStream());
					String line = "";
					//check what server returns
					while ((line = responseInput.readLine()) != null)
					{
						if (line.equals("limit"))
						{
							finished = true;
						}
						if (line.startsWith("error"))
						{
							finished = true;
							failed = true;
							errorMessage = line;
						}
					}
					responseInput.close();
					// Buffer size follows the rate: getKbps() 800 at multiplier 2 gives (800 / 8)
					// * 1024 * 2 = 204800 bytes. With integer division, rates under 80 kbps at
					// multiplier 2 fall to the 20 KiB floor; the ceiling is 10000 KiB.
					int newBufferSize = (getKbps() / 8) * 1024 * speedMultiplier;
					if (newBufferSize < 20 * 1024)
					{
						newBufferSize = 20 * 1024;
					}
					if (newBufferSize > 10000 * 1024)
					{
						newBufferSize = 10000 * 1024;
					}
					// A new array is allocated only when the size changes, and it is used from the
					// next read.
					if (newBufferSize != bufferSize)
					{
						setBufferSize(newBufferSize);
						buffer = new byte[bufferSize];
					}

					// Rounded here while getPercentDone truncates, so 995 of 1000 bytes gives 100
					// here and 99 there.
					percent = (int) Math.round((double) bytesSent / (double) totalSize * 100.0);

					notifyChanged();

					targetUrl = ServletFtpClient.toAppendUrl(targetUrl);

					// sleepMillis adds a fixed pause per chunk on top of throttle; it starts at 0.
					if (sleepMillis > 0)
					{
						try
						{
							Thread.sleep(sleepMillis);
						}
						catch (Exception e)
						{
						}
					}

				} // end of while loop
			}

			//close source stream
			source.close();
			notifyChanged();
			finished = true;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			// Any I/O failure, from a connection or from source, is fatal; the source is still
			// closed and observers told. If closing also fails with a description other than
			// "Socket closed", that error replaces the first.
			fatal = true;
			failed = true;
			errorMessage = ExceptionUtil.describe(ex);
			try
			{
				source.close();
				finished = true;
				notifyChanged();
			}
			catch (IOException e)
			{
				String err = ExceptionUtil.describe(e);
				if (err.compareTo("Socket closed") != 0)
				{
					fatal = true;
					failed = true;
					errorMessage = err;
				}
				e.printStackTrace();
			}

			ex.printStackTrace();
		}

	}



	/**
	 * Sets a fixed request length equal to the chunk only on Android; on other systems the
	 * connection keeps its default body handling.
	 */
	private void configureStreaming(int bufLength, URLConnection conn)
	{
		if (SystemHelper.isAndroid())
		{
			if (conn instanceof HttpURLConnection)
			{
				((HttpURLConnection) conn).setFixedLengthStreamingMode(bufLength);
			}
			else if (conn instanceof HttpsURLConnection)
			{
				((HttpsURLConnection) conn).setFixedLengthStreamingMode(bufLength);
			}
		}
	}



	public void setBufferSize(int size)
	{
		this.bufferSize = size;
	}



	@Override
	public long getBytesReceived()
	{
		return bytesSent;
	}



	@Override
	public long getBytesSent()
	{
		return bytesSent;
	}



	/**
	 * A zero size returns 0 instead of dividing; otherwise the result truncates, so 1999 of 2000
	 * bytes gives 99.
	 */
	@Override
	public int getPercentDone()
	{
		if (getTotalSize() == 0)
		{
			return 0;
		}
		else
		{
			return (int) ((double) (getBytesSent()) / (double) getTotalSize() * 100.0);
		}
	}



	@Override
	public int getAverageRate()
	{
		return getKbps();
	}



	@Override
	public boolean isFailed()
	{
		return failed;
	}



	@Override
	public String getDescription()
	{
		return errorMessage;
	}



	@Override
	public boolean isStopped()
	{
		return stopped;

	}



	/**
	 * Any call, even setStopped(false), sets finished, which ends run's chunk loop at its next
	 * check.
	 */
	@Override
	public void setStopped(boolean stopped)
	{
		finished = true;
		this.stopped = stopped;

	}



	@Override
	public boolean isFinished()
	{
		return finished;
	}



	/**
	 * Kilobits per second since the previous call: 125000 bytes over 1000 ms gives 125000 * 8 /
	 * 1000 / 1 = 1000. Each call restarts the sample and may raise the peak returned by
	 * getPeakRate.
	 */
	@Override
	public int getCurrentRate()
	{

		int rate = (int) ((sampleBytes * 8 / 1000.0) / ((System.currentTimeMillis() - sampleStart) / 1000.0));
		sampleStart = System.currentTimeMillis();
		sampleBytes = 0;
		if (rate > maxRate)
		{
			maxRate = rate;
		}
		return rate;
	}



	@Override
	public void setFinished(boolean finished)
	{
		this.finished = finished;
	}



	@Override
	public String getRemoteHost()
	{
		return label;
	}



	@Override
	public void setRemoteHost(String host)
	{
		this.label = host;
	}



	public void setSpeedMultiplier(int speedMultiplier)
	{
		this.speedMultiplier = speedMultiplier;
	}



	@Override
	public long getElapsedMillis()
	{
		return System.currentTimeMillis() - startTime;
	}



	@Override
	public long getTotalSize()
	{
		return totalSize;
	}



	@Override
	public int getPeakRate()
	{
		return maxRate;
	}



	public int getSpeedMultiplier()
	{
		return speedMultiplier;
	}



	/**
	 * Zeroing windowStart makes the next throttle call open a new window without sleeping.
	 */
	private synchronized void resetWindow()
	{
		windowStart = 0;
		windowBytes = 0;
	}



	/**
	 * The first call after a reset only records the window start. Later calls sleep until the
	 * window's bytes would have gone at bytesPerMs: at 100 bytes/ms, 50000 bytes are due 500 ms
	 * after windowStart, so after 200 ms it sleeps 300 ms. A window over 1000000 bytes restarts, a
	 * delay above maxDelay restarts the window and sleeps only maxDelay, and bytesPerMs 0 never
	 * sleeps.
	 */
	private synchronized void throttle()
	{

		if (windowBytes > 1000 * 1000)
		{

			resetWindow();
		}

		if (windowStart == 0)
		{
			windowStart = System.currentTimeMillis();
			return;
		}

		if (bytesPerMs != 0)
		{
			long bytesOffset = (long) (windowBytes / bytesPerMs);
			long dueTime = windowStart + bytesOffset;
			long delay = (dueTime - System.currentTimeMillis());
			if (delay > maxDelay)
			{

				resetWindow();
				delay = maxDelay;

			}
			if (delay > 0)
			{
				try
				{
					Thread.sleep(delay);
				}
				catch (InterruptedException e)
				{
				}
			}

		}
	}



	/**
	 * 1000 / 8 is integer 125, so bytesPerMs is kbps / 8: 800 kbps gives 100 bytes/ms and maxDelay
	 * 100000 / 100 = 1000 ms. A change of more than 5 kbps restarts the window, so bytes counted
	 * at the old rate do not set the new delay.
	 */
	public void setRate(int kbps)
	{
		if (kbps != 0)
		{
			//* 1000 / 8  / 1000
			bytesPerMs = kbps * (1000 / 8) / 1000.0;
			maxDelay = (long) (100 * 1000 / bytesPerMs);
		}
		else
		{
			bytesPerMs = 0;
			maxDelay = 0;
		}


		if (Math.abs(kbps - rateKbps) > 5)
		{
			resetWindow();
		}
		rateKbps = kbps;
	}



	public void setRateLimit(int kbps)
	{
		setRate(kbps);
	}



	public int getRate2()
	{
		return getRateKbps();
	}



	/**
	 * Sets the pacing rate directly, leaving maxDelay and rateKbps as they were.
	 */
	public void setBytesPerMs(int bytesPerMs)
	{
		this.bytesPerMs = bytesPerMs;
	}



	public int getRateKbps()
	{
		return rateKbps;
	}



	private void notifyChanged()
	{
		setChanged();
		notifyObservers();
	}



	@Override
	public double getLossRatio()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}



	/**
	 * Returns the throttle window start, not startTime, so it is 0 before the first throttle and
	 * after each reset.
	 */
	@Override
	public long getStartTime()
	{
		return windowStart;
	}



	@Override
	public Bottleneck getCurrentLimit()
	{
		return Bottleneck.LIMIT_CONGESTION;
	}
}
