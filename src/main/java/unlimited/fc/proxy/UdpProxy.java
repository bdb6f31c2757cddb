/*
 * Runs a UDP relay: one thread receives datagrams into pooled buffers and queues them, and three
 * PacketProcessor threads take them off the queue, pick a destination and resend them from the
 * same channel. A packet may start with an 8-byte header (marker 32, version 1, IPv4 address,
 * offset-encoded port) naming its target, which encapsulate builds for senders and which is
 * stripped before forwarding. Each forward records destination-to-source in mappings, so replies
 * without a usable target go back to whoever last sent to their sender. The stopped flag, set by
 * the shutdown hook, ends receiving, and processors then drain the queue.
 */
package unlimited.fc.proxy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import unlimited.core.util.BufferPool;
import unlimited.core.util.Version;

public class UdpProxy implements Runnable {
	public static final String TITLE = "FileCatalyst Proxy ";
	protected static final String COPYRIGHT = "(c) 2005-" + new SimpleDateFormat("yyyy").format(new Date())+ " Acme Labs Ltd.";
	static String HOST_PROPERTY = "udpProxyHost";
	static String PORT_PROPERTY = "udpProxyPort";
	private static final Logger LOG = Logger.getLogger(UdpProxy.class.getName());
	String bindHost = "0.0.0.0";
	int bindPort = 1080;
	PacketProcessor[] processors = null;
	BlockingQueue<PendingPacket> queue = null;
	DatagramChannel channel;
	BufferPool bufferPool;
	boolean debugEnabled = false;
	private boolean stopped = false;
	/**
	 * Keyed by an address that was forwarded to, valued by the source that last sent to it; all
	 * processor threads read and write it, hence the concurrent map.
	 */
	ConcurrentHashMap<HostPort, HostPort> mappings = new ConcurrentHashMap<HostPort, HostPort>();

	
	public static void main(String[] args) throws Exception{
		final UdpProxy proxy = new UdpProxy();
		UdpProxy.parseArgs(args, proxy);
		new Thread(proxy).start();		
	}

	public void run() {
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook(), "FileCatalystProxyShutdownHook"));
		log(TITLE + Version.current().toString() + COPYRIGHT);
		// The pool and queue must exist before processor threads poll the queue and before the
		// receive loop fills it.
		createBufferPool();
		createQueue();
		startProcessors();
		openSocket();
		receiveLoop();
		releaseBuffers();
		log("Proxy stopped.");
	}

	protected void releaseBuffers() {
		bufferPool.close();
		bufferPool = null;
	}

	protected void receiveLoop() {
		int count = 0;
		while(!stopped) {
			// A null buffer means none is free; the loop then retries at once without receiving,
			// so datagrams wait in the socket's receive buffer.
			ByteBuffer buf = bufferPool.acquire();
			if(buf != null) {
				boolean used = false;
				try {					
					//Get packet ready for processing
					InetSocketAddress pSource = (InetSocketAddress) channel.receive(buf);
					PendingPacket p = new PendingPacket();
					p.source = pSource;
					p.data = buf;
					// flip sets the limit to the received length and the position to 0, so
					// processPacket reads from the first header byte.
					buf.flip();
					queue.offer(p);
					// The unbounded queue accepts every offer, and from here a processor owns the
					// buffer and releases it; on any failure before this the finally block returns
					// it to the pool instead.
					used = true;
				} catch(IOException e) {
					e.printStackTrace();
					if (debugEnabled){
						debug("error receiving packet: " + e.toString());
					}
				} finally {
					if(!used){
						bufferPool.release(buf);
					}
				}				
			} else {
				if (debugEnabled){
					debug("no free buffers to receive packets");
				}
			}
		}	    
	}	
	
	public static boolean hasUpstreamHost(){
		return System.getProperty(HOST_PROPERTY) != null;
	}
	
	private void addMapping(InetSocketAddress source, InetSocketAddress destination) {
		HostPort newSource = new HostPort();
		newSource.host = source.getAddress().getHostAddress();
		newSource.port = source.getPort();
		HostPort newDest = new HostPort();
		newDest.host = destination.getAddress().getHostAddress();
		newDest.port= destination.getPort();
		// The condition reduces to absent or different: a new pair is stored and logged, a changed
		// one replaces the old source, and repeating the same pair does nothing.
		if(!mappings.containsKey(newDest) || (mappings.containsKey(newDest) && !mappings.get(newDest).equals(newSource))) {
			log("Adding mapping for " + source + " --> " + destination);
			mappings.put(newDest, newSource);		
		}
	}
	
	private InetSocketAddress findMapping(InetSocketAddress destination){
		HostPort q = new HostPort();
		q.host = destination.getAddress().getHostAddress();
		q.port = destination.getPort();
		InetSocketAddress dest = null;
		if(mappings.containsKey(q)) {
			HostPort val = mappings.get(q);
			dest = new InetSocketAddress(val.host, val.port);
		} 
		return dest;
	}
	
	private void openSocket() {
		InetSocketAddress localAddress = new InetSocketAddress(bindHost, bindPort);
		try {
			channel = DatagramChannel.open();
			channel.socket().bind(localAddress);
			// Requests 32 * 1024 * 1000 = 32,768,000 bytes for each socket buffer; the operating
			// system may grant less.
			channel.socket().setReceiveBufferSize(32 * 1024 * 1000);
			channel.socket().setSendBufferSize(32 * 1024 * 1000);
			// If shutdown was already requested nothing is logged; a failure below sets stopped,
			// so receiveLoop is skipped and processors exit once the queue is empty.
			if(!stopped) {
				log("Proxy started on " + localAddress);
			}
		} catch(Exception e) {
			e.printStackTrace();
			log("Proxy could not start: " + e.toString());
			stopped = true;
		}
	}
	
	private void startProcessors() {
		new Thread(new PacketProcessor()).start();
		
		new Thread(new PacketProcessor()).start();
		
		new Thread(new PacketProcessor()).start();
	}
	
	private void createQueue() {
		queue = new LinkedBlockingQueue<PendingPacket>();
	}

	private void createBufferPool() {
		bufferPool = new BufferPool(1000, 1500);
	}

	private static short encodePort(int port) {
		if(port == -1) {
			port = 0;
		}
		// Shifts 0..65535 into the signed short range: 1080 becomes -31688, and decodePort adds
		// 32768 back to get 1080. An unset port (-1, as getPort returns for an unaddressed packet)
		// is sent as 0, which processPacket reads as a request to use the mapping.
		return (short) (port - 32768);
	}
	
	private static int decodePort(short port) {
		return port - Short.MIN_VALUE;
	}
	
	public static DatagramPacket encapsulate(DatagramPacket packet) throws SocketException{
		// The target comes from the udpProxyHost and udpProxyPort properties; a missing port
		// property makes parseInt throw NumberFormatException.
		return encapsulate(packet, System.getProperty(HOST_PROPERTY) , Integer.parseInt(System.getProperty(PORT_PROPERTY)));
	}
	
	public static DatagramPacket encapsulate(DatagramPacket packet, String destinationHost, int destinationPort) throws SocketException{
		// Two marker bytes, four address bytes and a two-byte port; this space fits only an IPv4
		// address, so a 16-byte IPv6 address would throw BufferOverflowException.
		int extraHeaderDataLen = 8;
		int newLength = packet.getLength() + extraHeaderDataLen;
		ByteBuffer buf = ByteBuffer.allocate(newLength);
		
		//Write our extra bytes here first, at the beginning...
		buf.put((byte) 32);
		buf.put((byte) 1);		
		buf.put(packet.getAddress().getAddress());
		buf.putShort(encodePort(packet.getPort()));
		buf.put(packet.getData(), 0, packet.getLength());
		
		buf.flip(); //Current position moves to front, and limit is set to the end of the written data
		
		// The new packet is addressed to the proxy, while the original target travels in the
		// header ahead of the unchanged payload.
		return new DatagramPacket(buf.array(), 0, newLength, new InetSocketAddress(destinationHost, destinationPort));
	}
	
	private InetSocketAddress readAddress(ByteBuffer b) throws UnknownHostException{
		byte[] addr = new byte[4];
		b.get(addr);
		int port = decodePort(b.getShort());
		return new InetSocketAddress(InetAddress.getByAddress(addr), port);
	}
	
	private void processPacket(PendingPacket p) throws IOException {		
		byte proto = p.data.get();
		byte ver = p.data.get();
		
		if(proto == (byte)(32) ) {
			if(ver == 1) {
				InetSocketAddress destination = null;
				try{
					//Read the destination address and port from the header
					destination = readAddress(p.data);
					
					// Port 0 means the sender gave no target, so the packet follows the mapping
					// recorded for its source.
					if(destination.getPort() == 0) {
						if(debugEnabled){
							debug("Remote port was -1. checking for mapping from " + p.source);
						}
						destination = findMapping(p.source);
						if(destination != null){
							if (debugEnabled){
								debug("Found mapping " + p.source + " --> " + destination);
							}
						} else {
							debug("No mapping found.  Dont know where to send packet");
							if(debugEnabled){
								
							}
						}
					}		
					else if(bindPort == destination.getPort()) {
						if (debugEnabled){
							debug("Packet final destination is proxy, lets look up where packets should go...");
						}
						// A header naming the proxy's own port, whatever the host, is routed by
						// mapping just like port 0.
						destination = findMapping(p.source);						
						if (debugEnabled){
							if(destination != null) {
								debug("Found mapping " + p.source + " --> " + destination);
							} else {
								debug("No mapping found.  Dont know where to send packet");
							}
						}
					} 
					
					// The position is now 8, so only the payload is sent; a null destination makes
					// forward do nothing and the packet is dropped.
					forward(p, destination);
				} catch (Exception e){
					e.printStackTrace();
					if (debugEnabled){
						debug("Error parsing packet: " + e.toString());
					}
				}
				
			} else if(debugEnabled){
				debug("Received unknown proxy packet version: " + ver);
			}
		} else {
			/*
			 * We may have received a regular packet sent from
			 * client that doesn't know about proxy.
			 */
			
			//we actually already read 2 bytes, so reset position to 0
			if (debugEnabled){
				debug("Packet sender unaware its talking to a proxy, lets look up where packets should go...");
			}
			// Rewinding to 0 makes the whole datagram, including the two bytes just read, the
			// forwarded payload.
			p.data.position(0);
			
			InetSocketAddress destination =  findMapping(p.source);
			
			if(destination != null) {
				if(debugEnabled){
					debug("Found mapping " + p.source + " --> " + destination);
				}
				forward(p, destination);
			} else if(debugEnabled){
				debug("No mapping found.  Dont know where to send packet");
			}
		}
	}
	
    private void forward(PendingPacket p, InetSocketAddress destination) throws IOException{
    	// Recording the source against the destination before sending lets a reply find its way
    	// back: A sending to S stores S -> A, then S's headerless reply is forwarded to A and
    	// stores A -> S.
    	if(destination != null && destination.getPort() != -1) {
			addMapping(p.source, destination);
			channel.send(p.data, destination);
			
		}
    }
	
	private final class ShutdownHook implements Runnable {
		public void run() {
			stop();
		}
	}
	
	private class PacketProcessor implements Runnable {
		long pollTimeoutMillis = 1000;
		public PacketProcessor(){}
		public void run() {
			Thread.currentThread().setName("FileCatalystProxy.PacketProcessor");
			// Keeps running after stop until the queue is empty; the one-second poll timeout lets
			// it notice stopped when no packets arrive.
			while(!stopped || !queue.isEmpty()) {
				PendingPacket p = null;				
				try {
					p = queue.poll(pollTimeoutMillis, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					if(stopped) {
						debug("interupted - shutting down.");
					}
				}

				if(p != null) {
					try {
						processPacket(p);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs for every dequeued packet, even when processing throws, so each
						// buffer goes back to the pool.
						bufferPool.release(p.data);
					}
				}
			}
			
			debug("packet processor done");
		}
	}

	private class NoOpTask implements Runnable {
		public void run() {}
	}
	
	private class HostPort{
		String host;
		int port;
			
		public boolean equals(Object o){
			// Host text and port decide equality, so keys built from separate InetSocketAddress
			// objects for the same endpoint match.
			return ((HostPort)o).host.equals(host) && ((HostPort)o).port == port;
		}
		
		public int hashCode(){
			return host.hashCode() + port;
		}
				
	}
	
	private class PendingPacket {
		public PendingPacket(){}
		public InetSocketAddress source;
		public ByteBuffer data;
	}
	
	private void stop() {
		// Only raises the flag; receiveLoop sees it on its next pass and processors after the
		// queue drains.
		stopped = true;
		log("Proxy shutting down.");
	}
	
	void debug(String msg){
		if(debugEnabled) {
			System.out.println(new Date() + " - " + msg);
		}
	}
	
	void log(String msg){		
		System.out.println(new Date() + " - " + msg);
	}
	
	/**
	 * Options are read left to right, and one that takes a value consumes the next argument, so a
	 * flag given last without its value throws ArrayIndexOutOfBoundsException.
	 */
	public static void parseArgs(String[] args, UdpProxy proxy)throws Exception{
		int i = 0;
		while (i<args.length){
			// Functional args first:
			if (args[i].equalsIgnoreCase("-version") || args[i].equalsIgnoreCase("--version") || args[i].equalsIgnoreCase("-ver") || args[i].equalsIgnoreCase("--ver") || args[i].equalsIgnoreCase("-v")){
				i++;
				System.out.println(TITLE + Version.current().toString() +  COPYRIGHT);
				// Exits only when the version flag is the sole argument; otherwise parsing
				// continues and the proxy starts.
				if (args.length == 1){
					System.exit(0);
				}
			} 
			else if (args[i].equalsIgnoreCase("-help") || args[i].equalsIgnoreCase("--help") || args[i].equalsIgnoreCase("-?") || args[i].equalsIgnoreCase("--?")){
				i++;
				System.out.println(TITLE + Version.current().toString() +  COPYRIGHT);
				printUsage();
				System.exit(1);
			}
			else if (args[i].equalsIgnoreCase("-host") || args[i].equalsIgnoreCase("-h")){
				i++;	
				String host = args[i++];
				// A host:port value, e.g. proxyhost:9000, sets both bindHost and bindPort, split
				// at the first colon.
				if(host.indexOf(":") != -1){
					proxy.bindPort = Integer.parseInt(host.substring(host.indexOf(":") +1, host.length()));
					proxy.bindHost = host.substring(0, host.indexOf(":"));
				} else {
					proxy.bindHost =host;
				}
			}
			else if (args[i].equalsIgnoreCase("-port") || args[i].equalsIgnoreCase("-p")){
				i++;
				proxy.bindPort = Integer.parseInt(args[i++]);
			}
			else if (args[i].equalsIgnoreCase("-debug")){
				i++;
				proxy.debugEnabled  = true;
			} 			
			else {
				System.out.println("Invalid command argument: " + args[i]);
				i++;
			}
		}
	}
	
	public static void printUsage(){
		System.out.println("Usage:");
		System.out.println("");
		System.out.println("  Start proxy and bind to all addresses on default port 1080:");
		System.out.println("");
		System.out.println("      java -jar FileCatalystProxy.jar ");
		System.out.println("");
		System.out.println("  Start proxy and bind to specified IP address and port:");
		System.out.println("");
		System.out.println("      java -jar FileCatalystProxy.jar -h <bind IP> -p <bind port>");
		System.out.println("");
		System.out.println("Note: FileCatalyst Proxy only binds to UDP ports, and will not conflict with ");
		System.out.println("      applications bound with TCP on same port.");
		System.out.println("");
		System.out.println("ADDITIONAL COMMANDS:");
		System.out.println("  -help                           --> prints this help to console");
		System.out.println("  -version                        --> prints out the Client CLI version");
		System.out.println("  -debug                          --> prints additional logging (severely degrades performance)");
		System.out.println("");
	}	
}
