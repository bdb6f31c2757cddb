/*
 * Paces outgoing datagrams to a kbps target: send sleeps until the bytes counted so far fit the
 * rate, while sendAndAccount sends at once but still counts. Byte counts include an estimated IP
 * and UDP header per fragment. Whenever UdpProxy has an upstream host, packets go out wrapped by
 * UdpProxy.encapsulate. setRate also reports the rate into the limit tree as LIMIT_SOCKET through
 * rateReporter.
 */
package unlimited.core.ftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import unlimited.core.util.Stopwatch;
import unlimited.core.util.tree.TreeNode;
import unlimited.fc.proxy.UdpProxy;

public class PacedDatagramSocket extends DatagramSocket
{
	double bytesPerMs = 0;
	long nextSendTime = 0;
	volatile long bytesSent = 0;
	long sleepLimit = 0;
	int rateKbps = 1;
	int burstLimit = 0;
	int udpHeader = 8;
	int ipHeader = 20; //really 20-60
	int overhead = 38;
	TreeNode<RateControl2.Bottleneck> rateReporter =
	new TreeNode<RateControl2.Bottleneck>("SocketNode", RateControl2.Bottleneck.registrar);
	volatile long windowLimit = 0;
	volatile int packetsPerWindow = 1;
	Object sendLock = new Object();
	Stopwatch clock = new Stopwatch();



	/**
	 * Binds to any free local port; only this constructor checks for a null parent.
	 */
	public PacedDatagramSocket(int kbps, TreeNode<RateControl2.Bottleneck> parent) throws SocketException
	{
		try
		{
			if (parent != null)
			{
				parent.addChild(rateReporter);
			}
		}
		catch (TreeNode.TreeException e)
		{
			e.printStackTrace();
		}
		setRate(kbps);
	}



	public PacedDatagramSocket(int port, int kbps, TreeNode<RateControl2.Bottleneck> parent) throws SocketException
	{
		super(port);
		try
		{
			parent.addChild(rateReporter);
		}
		catch (TreeNode.TreeException e)
		{
			e.printStackTrace();
		}
		setRate(kbps);
	}



	public PacedDatagramSocket(String host, int port, int kbps, TreeNode<RateControl2.Bottleneck> parent) throws SocketException
	{
		super(new InetSocketAddress(host, port));
		try
		{
			parent.addChild(rateReporter);
		}
		catch (TreeNode.TreeException e)
		{
			e.printStackTrace();
		}
		setRate(kbps);
	}



	/**
	 * in kbps
	 * @param kbps 
	 */
	public void setRate(int kbps)
	{
		// kbps / 8 gives bytes per ms: 800 kbps gives 100 bytes/ms, a sleep cap of max(1000,
		// 100000 / 100) = 1000 ms, an 80000-byte burst limit and 8 packets per window. A rate of 0
		// turns pacing off and allows 1000000 bytes per window.
		if (kbps != 0)
		{
			//* 1000 / 8  / 1000
			bytesPerMs = kbps * (1000 / 8) / 1000.0;
			sleepLimit = Math.max(1000, (long) (100 * 1000 / bytesPerMs));
			burstLimit = 100 * kbps;
		}
		else
		{
			bytesPerMs = 0;
			sleepLimit = 0;
			burstLimit = 1000000;
		}

		if (Math.abs(kbps - rateKbps) > 5)
		{
			resetWindow();
		}
		rateKbps = kbps;
		int value = rateKbps / 100;
		if (value == 0)
		{
			value = 1;
		}
		packetsPerWindow = value;
		rateReporter.setWeightAndValue(kbps, RateControl2.Bottleneck.LIMIT_SOCKET);
	}



	/**
	 * sends without pacing, but still counts the bytes sent
	 * @param sendPacket 
	 * @throws java.io.IOException 
	 */
	public void sendAndAccount(DatagramPacket sendPacket) throws IOException
	{
		if (UdpProxy.hasUpstreamHost())
		{
			super.send(UdpProxy.encapsulate(sendPacket));
		}
		else
		{
			super.send(sendPacket);
		}

		/* 
		 * includes the size of the IP/UDP headers
		 */

		//fragmented packet
		int len = sendPacket.getLength();
		// Adds 28 header bytes for each fragment counted: a 1472-byte payload counts as 1472 + 28
		// * 2 = 1528 and a 1000-byte one as 1028.
		long packetSize = len + (udpHeader + ipHeader) * (len / 1472 + 1);
		bytesSent += packetSize;

	}



	@Override
	public void send(DatagramPacket p) throws IOException
	{

		synchronized (sendLock)
		{
			/*
			 * throttle once per window of bytes
			 */
			if (bytesSent / packetsPerWindow >= windowLimit)
			{
				windowLimit++;

				throttle();

			}
		}

		if (UdpProxy.hasUpstreamHost())
		{
			super.send(UdpProxy.encapsulate(p));
		}
		else
		{
			super.send(p);
		}
		synchronized (sendLock)
		{
			/* 
			 * includes the size of the IP/UDP headers
			 */

			//fragmented packet
			int len = p.getLength();
			long packetSize = len + (udpHeader + ipHeader) * (len / 1472 + 1);
			bytesSent += packetSize;
		}
	}



	private void resetWindow()
	{
		nextSendTime = 0;
		bytesSent = 0;
		windowLimit = 0;

	}



	private void throttle()
	{

		// Past the burst limit the window restarts, and the next lines only record a new start
		// time.
		if (bytesSent > burstLimit)
		{
			resetWindow();
		}

		if (nextSendTime == 0)
		{
			nextSendTime = clock.monotonicMillis();
			return;
		}

		if (bytesPerMs != 0)
		{
			// Due time is the window start plus counted bytes over bytesPerMs, on the monotonic
			// clock; a delay over sleepLimit restarts the window and sleeps only sleepLimit.
			long bytesOffset = (long) (bytesSent / bytesPerMs);
			long dueTime = nextSendTime + bytesOffset;
			long delay = (dueTime - clock.monotonicMillis());
			if (delay > sleepLimit)
			{
				resetWindow();
				delay = sleepLimit;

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
}
