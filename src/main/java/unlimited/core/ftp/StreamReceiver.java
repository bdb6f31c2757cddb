/*
 * Copies an input stream into a local file on its own thread, counting bytes received and telling
 * observers about progress. The constructors open the file, either truncating it or appending to
 * it. run reads until end of stream or until a stop request, then closes both streams and sets
 * finished. When reading fails, the handlers close the streams, decide whether the transfer failed
 * or was fatal, and compare the file's length with the expected size. Rate queries read
 * bytesSinceSample and sampleStart, which run fills in.
 */
package unlimited.core.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.Date;

import unlimited.core.util.CountingSemaphore;
import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.tree.TreeNode;

public class StreamReceiver extends RateControl2 implements Runnable
{
	static boolean logEnabled = false;
	boolean started = false;
	private int readTimeout = 60000;
	private int pollInterval = -1;
	int idleCount = 0;
	private String fileName = "";
	private BufferedInputStream input = null;
	private int pending = 0;
	private long lastReadTime = 0;
	private int minBufferSize = 1024;
	private int readBufferSize = 10240;
	private long startOffset = 0;
	private boolean finished = false;
	private boolean paused, stopped;
	long bytesSinceSample = 0;
	long sampleStart = 0;
	private String errorMessage;
	private String remoteHost;
	private long unusedCounter;
	private boolean failed;
	boolean fatalFlag = false;
	long expectedSize = 0;
	volatile long bytesReceived = 0;
	long startTime = 0;
	private BufferedOutputStream output = null;
	private RandomAccessFile randomFile = null;
	private BufferedReader reader = null;
	private BufferedWriter writer = null;
	private String statusText = "";
	long totalBytes = 0;
	long startMillis = 0;
	int maxRate = 0;
	int lastRate = 0;
	CountingSemaphore sink;
	int bufferSize = 40960;



	/**
	 * If the file cannot be opened, output stays null and run ends in its NullPointerException
	 * handler as a fatal failure.
	 */
	public StreamReceiver(String fileName, BufferedInputStream input, long inputSize,
	TreeNode<RateControl2.Bottleneck> parent)
	{
		super(parent);
		this.fileName = fileName;

		this.input = input;
		try
		{
			output = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		expectedSize = inputSize;
	}



	/**
	 * With append true the old bytes stay in the file, and the size checks in run compare the
	 * whole file, old bytes included, with inputSize.
	 */
	public StreamReceiver(String fileName, BufferedInputStream input, long inputSize, boolean append,
	TreeNode<RateControl2.Bottleneck> parent)
	{
		super(parent);

		this.fileName = fileName;
		this.input = input;
		try
		{
			output = new BufferedOutputStream(new FileOutputStream(new File(fileName), append));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		expectedSize = inputSize;
	}



	@Override
	public long getBytesReceived()
	{
		return bytesReceived;
	}



	@Override
	public long getBytesSent()
	{
		return bytesReceived;
	}



	/**
	 * In this case the 'rate' is the percent complete.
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
	 * Leaves finished alone; run sets it once it leaves the loop after the next read.
	 */
	@Override
	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;

	}



	@Override
	public boolean isFinished()
	{
		return finished;
	}



	/**
	 * Recomputes at most once a second unless no usable rate is stored yet. In kilobits per
	 * second, 250000 bytes over 2000 ms gives 2000 / 2 = 1000. A result of 0 keeps the old sample
	 * running so bytes keep adding up, and a finished transfer reports 0.
	 */
	@Override
	public int getCurrentRate()
	{
		if (isFinished())
		{
			return 0;
		}

		if (sampleStart == 0 || System.currentTimeMillis() - sampleStart >= 1000
		|| lastRate == 0 || lastRate == Integer.MAX_VALUE)
		{
			int rate = (int) ((bytesSinceSample * 8 / 1000.0) / ((System.currentTimeMillis() - sampleStart) / 1000.0));
			if (rate != 0 && rate != Integer.MAX_VALUE)
			{
				lastRate = rate;
				sampleStart = System.currentTimeMillis();
				bytesSinceSample = 0;
			}

			if (lastRate > maxRate)
			{
				maxRate = lastRate;
			}
		}
		return lastRate;
	}



	/**
	 * Until a rate has been sampled, falls back to getAverageRate and keeps that as the peak.
	 */
	@Override
	public int getPeakRate()
	{
		if (maxRate == 0)
		{
			maxRate = getAverageRate();
		}
		return maxRate;
	}



	@Override
	public void setFinished(boolean started)
	{
		started = true;
	}



	@Override
	public String getRemoteHost()
	{
		return remoteHost;
	}



	@Override
	public void setRemoteHost(String host)
	{
		remoteHost = host;
	}



	@Override
	public long getElapsedMillis()
	{
		return System.currentTimeMillis() - startTime;
	}



	@Override
	public long getTotalSize()
	{
		return expectedSize;
	}



	@Override
	public void run()
	{
		int chunks = 0;
		int chunkRate = 0;
		double climbRate = 0;
		int rateCount = 3;

		sampleStart = System.currentTimeMillis();
		startTime = sampleStart;

		int cnt = 0;
		startMillis = new Date().getTime();
		byte[] buf = new byte[bufferSize];
		try
		{
			while ((cnt = input.read(buf)) != -1)
			{
				// A stop request is seen only after the next read returns, and the bytes from that
				// read are dropped.
				if (!stopped)
				{
					output.write(buf, 0, cnt);
					bytesReceived += cnt;
					totalBytes += cnt;
					bytesSinceSample += cnt;
					// Observers hear about the first chunk and then every rateCount chunks. After
					// 30 chunks rateCount follows the rate: getKbps() 800 gives 800 / 4 + 1 = 201
					// chunks between notifications, and values at or below 0 become 1.
					if (chunks++ % rateCount == 0)
					{
						double drate = getKbps();
						if (chunks > 30)
						{
							rateCount = (int) ((Math.round(drate) / 4) + 1);
						}
						if (rateCount <= 0)
						{
							rateCount = 1;
						}
						notifyChanged();
					}

				}
				else
				{
					break;
				}
			}
			double drate = totalBytes / 1024.0 / (((double) ((new Date().getTime()) - startMillis)) / 1000);
			input.close();
			output.flush();
			output.close();
			finished = true;
			notifyChanged();
		}
		catch (SocketException se)
		{
			se.printStackTrace();
			// A socket error fails the transfer only when the file length differs from
			// expectedSize; either way errorMessage ends up as the exception description.
			try
			{
				input.close();
				output.flush();
				output.close();
				if (new File(fileName).length() != expectedSize)
				{
					failed = true;
					fatalFlag = true;
					errorMessage = "HTTPReceive - File size is incorrect.";
				}
				errorMessage = ExceptionUtil.describe(se);
				finished = true;
				notifyChanged();
			}
			catch (IOException ex)
			{
				// A close error counts as failed unless its description is exactly "Socket
				// closed"; finished is not set on this path.
				if (ExceptionUtil.describe(ex).compareTo("Socket closed") != 0)
				{
					failed = true;
				}
				ex.printStackTrace();
			}
			se.printStackTrace();
		}
		catch (NullPointerException ne)
		{
			// A null input or output lands here and ends the transfer as a fatal failure.
			failed = true;
			fatalFlag = true;
			errorMessage = ExceptionUtil.describe(ne);
			finished = true;
			notifyChanged();
			ne.printStackTrace();
		}
		catch (IOException e)
		{
			try
			{
				String msg = ExceptionUtil.describe(e);
				if (msg.compareTo("Pipe broken") == 0 && msg.compareTo("Pipe closed") == 0)
				{
					if (msg.compareTo("Socket closed") != 0)
					{
						failed = true;
					}
					fatalFlag = true;

					if (msg.indexOf("Connection reset by peer") != -1 && bytesReceived != expectedSize)
					{
						failed = true;
						fatalFlag = true;

					}
				}
				else
				{
					failed = true;
					fatalFlag = true;
				}
				errorMessage = msg;
				input.close();
				output.flush();
				output.close();
				// A size mismatch forces a fatal failure and replaces the exception text as the
				// description.
				if (new File(fileName).length() != expectedSize)
				{
					failed = true;
					fatalFlag = true;
					errorMessage = "HTTPReceive - File size is incorrect.";
				}
				finished = true;
				notifyChanged();
			}
			catch (IOException ex)
			{
				if (ExceptionUtil.describe(ex).compareTo("Socket closed") != 0)
				{
					failed = true;
				}
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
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



	@Override
	public long getStartTime()
	{
		return startTime;
	}



	@Override
	public Bottleneck getCurrentLimit()
	{
		return Bottleneck.LIMIT_CONGESTION;
	}
}
