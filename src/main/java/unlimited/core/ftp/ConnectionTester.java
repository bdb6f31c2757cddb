/*
 * Probes a server and the network path to it. Most test methods open their own client, log in, run
 * one check and disconnect. The servlet flag makes testTransfer use FtpClient; the other tests
 * always go through FcClientEngine.createClient. Because each test manages its own connection, the
 * tests do not depend on each other, except that testTransfer fills the cached server-type and
 * data flags. probeMtu runs the platform's ping or traceroute as a subprocess and parses its text
 * output, reporting progress to Observable observers. calculateBlockSize derives a block size and
 * connection count from a rate and an RTT.
 */
package unlimited.core.ftp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.StringTokenizer;

import unlimited.core.util.SystemHelper;

public class ConnectionTester extends Observable
{
 
 /**
  * Percentage from 0 to 100 pushed to observers by probeMtu and calculateBlockSize.
  */
 private int progress=0;

 private String status="";

 String host;
 int port;
 boolean passive;
 boolean authenticated;
 String password;
 String username;
 boolean servlet=false;
 String servletUrl;

 String directory="";
 /**
  * Passed to every client this class creates.
  */
 int transferMode=0;
 
 /**
  * Starts true and is overwritten only by the non-servlet path of testTransfer.
  */
 private boolean connected=true;
 
 /**
  * Tried from largest to smallest by findOptimalPacketSize.
  */
 static int[] fragmentSizes={32768,16384,8192,4096,2048,1024,512,256,128};
    /**
     * Starting upper limit for discoverMtuByPing, before any MTU reported by ping lowers it.
     */
    static int maxUdpPayload=65507;
    /**
     * Subtracted from a packet size to get the ping payload size: 20-byte IPv4 header plus 8-byte
     * ICMP header, so 1500 becomes 1472.
     */
    static int ipHeaderOverhead=28;


 public ConnectionTester(String host, int port, boolean passive, boolean authenticated, String username, String password, boolean servlet, String servletUrl)
 {
  this.host=host;
  this.port=port;
  this.passive=passive;
  this.authenticated=authenticated;
  this.password=password;
  this.username=username;

  this.servlet=servlet;
  this.servletUrl=servletUrl;

 }


  public ConnectionTester(String host, int port, boolean passive, boolean authenticated, String username, String password, boolean servlet)
 {
  this.host=host;
  this.port=port;
  this.passive=passive;
  this.authenticated=authenticated;
  this.password=password;
  this.username=username;

  this.servlet=servlet;
  if(servlet==true)
  {
   // In servlet mode the servlet address is built by appending the servlet path to host.
   servletUrl=host+"/servlet/ftpservlet";

   URL url=null;
   try{url=new URL(host);}catch(MalformedURLException e){}
   host=url.getHost();
  }
 }

 /**
  * The servlet path only logs in and disconnects. The direct path logs in anonymously when not
  * authenticated, then records whether data is available and the server type. Setting checked lets
  * the server-type check reuse that result without another connection.
  */
 public void testTransfer() throws Exception
 {
  if(servlet==true)
  {
   FtpClient server = new FtpClient(host, port, servletUrl, null, false);

   server.setDirectory(directory);
   server.setTransferMode(transferMode);
   server.login(username,password);

   server.disconnect();

  }
  else
  {
   FcClientEngine server=FcClientEngine.createClient(host, port, passive, null, 20000, false);
   server.setDirectory(directory);
   server.setTransferMode(transferMode);
   if(authenticated==false)
    server.login("anonymous","pwd");
   else
    server.login(username,password);

   connected=server.isFcWithData();
   catalyst=server.isFileCatalystServer();
   checked=true;

   server.disconnect();
  }

 }

 /**
  * Five pings timed with the wall clock, one second apart, so this takes at least about five
  * seconds. A sum of 212 ms gives Math.round(42.4) = 42.
  */
 public long measureLatency() throws Exception
 {
  int numTrials=5;
  long latencySum=0;

  long latency=0;

  FcClientEngine client = FcClientEngine.createClient(host, port, passive, null, 20000, false);

  client.setDirectory(directory);
  client.setTransferMode(transferMode);
  client.login(username,password);

  for(int counter=0;counter<numTrials;counter++)
  {
   long startTime=System.currentTimeMillis();
   client.pingServer();
   latencySum+=System.currentTimeMillis()-startTime;
   Thread.sleep(1000);
  }
  latency=Math.round((double)latencySum/(double)numTrials);

  client.disconnect();

  return latency;
 }

 public double measureEfficiency(int packetSize, int packetCount, int optBuffer) throws Exception
 {
  FcClientEngine client = FcClientEngine.createClient(host, port, passive, null, 20000, false);

  client.setDirectory(directory);
  client.setTransferMode(transferMode);
  client.login(username,password);
  double efficiency=0;

  //send command to start writing packets
  int numLost=client.startUdpTest(packetSize, packetCount, optBuffer);
  // Losing 3 of 100 packets gives 97.0. The division is in double, so a packetCount of 0 yields
  // NaN or an infinite value rather than an exception.
  efficiency=100.0-(((double)numLost/(double)packetCount)*100.0);

  client.disconnect();
  return efficiency;
 }

 /**
  * Each size is tried with 5 packets and buffer 56. The first size with no missing packets wins;
  * 128 is returned if none pass.
  */
 public int findOptimalPacketSize() throws Exception
 {
  FcClientEngine client = FcClientEngine.createClient(host, port, passive, null, 20000, false);

  client.setDirectory(directory);
  client.setTransferMode(transferMode);
  client.login(username,password);

  for(int index=0;index<fragmentSizes.length;index++)
  {
   int missingPackets=client.startUdpTest(fragmentSizes[index],5,56);
   if(missingPackets==0)
   {
    client.disconnect();
    return fragmentSizes[index];
   }
  }

  client.disconnect();

  return 128;
 }



 public boolean canUsePassive()
 {
  return trySetPassive(true);
 }

 /**
  * Connects with the stored passive setting, then hands the argument to closeStream. The result is
  * true only if the whole sequence completes without an exception.
  */
 public boolean trySetPassive(boolean passive)
 {
  try
  {
   FcClientEngine client = FcClientEngine.createClient(host, port, this.passive, null, 20000, false);
   client.setDirectory(directory);
   client.setTransferMode(transferMode);
   client.login(username,password);
   client.closeStream(passive);
   client.disconnect();

   return true;
  }
  catch(Exception e)
  {
   return false;
  }

 }


 /**
  * True only if login and closeDataPair both complete without an exception.
  */
 public boolean canListFiles()
 {
  try
  {
   FcClientEngine client = FcClientEngine.createClient(host, port, passive, null, 20000, false);
   client.setDirectory(directory);
   client.setTransferMode(transferMode);
   client.login(username,password);
   client.closeDataPair();
   client.disconnect();

   return true;
  }
  catch(Exception e)
  {
   return false;
  }
 }

 public boolean passesMtuTest()
 {
  try
  {
   int packetSize=32;
   int packetCount=20;
   int optBuffer=56;

   FcClientEngine client = FcClientEngine.createClient(host, port, passive, null, 20000, false);
   client.setDirectory(directory);
   client.setTransferMode(transferMode);
   client.login(username,password);

   //send command to start writing packets
   int remaining=client.startUdpTest(packetSize,packetCount,optBuffer);
   client.disconnect();

   // True when no packets remain. The catch below also returns true, so an exception counts as a
   // pass.
   return (remaining<=0);
  }
  catch(Exception e)
  {
   e.printStackTrace();
   return true;
  }
 }

 /**
  * Cache shared by testTransfer and the server-type check; catalyst defaults to true until one of
  * them runs.
  */
 boolean checked=false;
 boolean catalyst=true;

 /**
  * Returns the cached value once checked is set. Otherwise it connects without logging in, then
  * looks for the marker text in the lowercased system type. In servlet mode host is parsed as a
  * URL to get the host name.
  */
 public boolean isFileCatalyst() throws Exception
 {
  if(checked)
   return catalyst;

  FcClientEngine client=null;

  if(servlet==true)
  {
   URL url=new URL(host);
   client = new FtpClient(url.getHost(), port, host+"/servlet/ftpservlet", null, false);
  }
  else
   client = FcClientEngine.createClient(host, port, passive, null, 20000, false);


  boolean isFc=(client.getSystemType().toLowerCase().indexOf("filecatalyst")!=-1);
  client.disconnect();
  checked=true;
  catalyst=isFc;
  return isFc;
 }


 public boolean passesPacketSize(int packetSize)
 {
  try
  {
   int probePackets=32;
   int numPackets=20;
   int optBuffer=56;

   FcClientEngine client = FcClientEngine.createClient(host, port, passive, null, 20000, false);
   client.setDirectory(directory);
   client.setTransferMode(transferMode);
   client.login(username,password);

   //send command to start writing packets
   int remaining=client.countUdpPackets(probePackets,numPackets,optBuffer,packetSize);
   client.disconnect();

   // Same pass rule as passesMtuTest, but the probe size is passed to countUdpPackets; an
   // exception also counts as a pass.
   return (remaining<=0);
  }
  catch(Exception e)
  {
   return true;
  }
  }
    public int probeMtu(String serverAddress) throws Exception 
    {
        progress=0;
        setChanged();
        notifyObservers();
        int mtu=0;
        // Linux uses ping's own MTU reports. Other systems binary-search between 64 and 16436 with
        // single probes.
        if (SystemHelper.isLinux()) 
        {
            mtu=discoverMtuByPing(serverAddress);
            progress=100;
            setChanged();
            notifyObservers();

            return mtu;
        }

        int high=  16436;
        int low=64;
        int current=0;

        // If even a 64-byte packet fails, the search cannot start and the probe aborts.
        if(canSendPacket(serverAddress, low)==false)
            throw new Exception("Timeout trying to ping server");

        //binary search between the lowest and highest packet size
        while(true)
        {
            progress+=6;
            if(progress>100) progress=100;
            setChanged();
            notifyObservers();
            // The first probe is (16436 - 64) / 2 + 64 = 8250. A success moves low up, and a
            // failure moves high down.
            current=((high - low)/2)+low;

            if(canSendPacket(serverAddress, current)==true)
            {
                // When high - low is 1, current equals low, which already passed. The loop
                // therefore ends on a known-good size and returns it.
                if((high-low)<=1)
                    break;
                else
                    low=current;
            }
            else
                high=current;
        }

        progress=100;
        setChanged();
        notifyObservers();

        return current;
    }

    /**
     * Returns {size, connections} whose product first reaches rate * rtt * 1.1. Size grows by
     * 10240 up to 4096000, then connections grow to 12, then size grows to 32768000. For example,
     * rate * rtt = 10000000 gives a target of 11000000; 3 connections reach it at size 3676160,
     * since 3 * 3676160 = 11028480. Anything larger returns the maximum pair.
     */
    public int[] calculateBlockSize(int rate, int rtt)
 {
  progress=15;
  status="Calculating Optimal Block Size...";
  setChanged();
  notifyObservers();

  int minConnections=3;
  int maxConnections=12;
  int minSize=1024000;
  int maxSize=32768000;
  int step=10240;
  int connStep=1;
  int bbr=3;

  int startThreshold=4000*1024;

  int numConnections=minConnections;
  int size=minSize;

  long bdp=(long)((long)rate * rtt * 1.1);

  int[] result=new int[2];

  while(true)
  {
   if((size*numConnections) >= bdp)
   {
    result[0]=size;
    result[1]=numConnections;
    return result;
   }

   //exit clause
   if(numConnections==maxConnections && size==maxSize)
   {
    result[0]=maxSize;
    result[1]=maxConnections;
    return result;
   }

   if(size<startThreshold)
    size+=step;
   else if(size>=startThreshold)
   {
    if(numConnections<maxConnections)
     numConnections+=connStep;
    else
     size+=step;
   }

   if(size>maxSize)
    size=maxSize;

   if(numConnections>maxConnections)
    numConnections=maxConnections;
  }

 }

 //checks whether an ICMP packet of the given size gets through
 private boolean canSendPacket(String address, int size) throws Exception
    {
        // Linux is handled in probeMtu before this call. Any platform other than Windows, Solaris
        // or Mac throws.
        if(SystemHelper.isWindows())
        {
            return pingWindows(address,size);
        }
        else if(SystemHelper.isSolaris())
        {
            return tracerouteSucceeds(address,size);
        }
        else if(SystemHelper.isMac())
        {
            return pingUnix(address,size);
        }

        throw new Exception("don't know how to get path MTU for os "+SystemHelper.getOsName());
    }

    private boolean pingWindows(String destination, int size) throws Exception
    {
        int pingTimeout=5;
        boolean result=false;
        Process process=null;
        try{
            // -f forbids fragmentation, -n sends 5 echoes, and -l sets the payload, so size 1500
            // sends 1472 bytes.
            String command="ping " + destination + " -f -n "+pingTimeout+" -l " + (size - ipHeaderOverhead);
            process = Runtime.getRuntime().exec(command);
            BufferedReader consoleStream=null;
            String line=null;
            int countTimeout=0;
            try
            {
                consoleStream=new BufferedReader( new InputStreamReader(process.getInputStream()));

                while((line=consoleStream.readLine())!=null)
                {
                    line=line.trim();
                    // A line reporting a timeout or fragmentation means the size fails. Reaching
                    // the end of the output yields true.
                    if(line.indexOf("Request timed out.")!=-1)
                    {
                        return false;
                    }
                    else if(line.indexOf("fragmented")!=-1)
                    {
                        return false;
                    }
                }

               if(countTimeout==pingTimeout)
               {
                result=false;
               }
               else
                result=true;

            }
            finally
            {
                if(consoleStream!=null)
                    consoleStream.close();
            }
        }
        finally
        {
            // Every process stream is closed, and failures while closing are ignored.
            if(process!=null)
            {
                try{process.getErrorStream().close();}catch(Exception e){}
                try{process.getInputStream().close();}catch(Exception e){}
                try{process.getOutputStream().close();}catch(Exception e){}
            }
            process=null;
        }

        return result;
    }

    private int discoverMtuByPing(String serverAddress) throws Exception
    {
        int mtu=0;
        int pingTimeout=5;
        int upperLimit=maxUdpPayload;

        boolean loop=true;
        while(loop)
        {
            // -M do forbids fragmentation, -s sets the payload below the current upper limit, and
            // -w 5 bounds the run to 5 seconds.
            String command = "ping " + serverAddress + " -M do -s " + (upperLimit - ipHeaderOverhead) + " -w "+pingTimeout;
            Process process = null;
            try
            {
                process = Runtime.getRuntime().exec(command);
                BufferedReader errorStream=null;
                BufferedReader consoleStream=null;
                String line=null;
                try
                {
                    String fragLine="Frag needed and DF set";
                    String packetTooLargeLine="message too long";
                    String timeoutError="Request timed out";

                    errorStream=new BufferedReader( new InputStreamReader(process.getErrorStream()));
                    consoleStream=new BufferedReader( new InputStreamReader(process.getInputStream()));

                    // Each round ends unless an error line reports a smaller MTU. That MTU becomes
                    // the next upper limit, so the returned value is the last one reported, or
                    // 65507 if none is.
                    loop=false;

                    while((line=errorStream.readLine())!=null)
                    {
                        line=line.trim();
                        if(line.indexOf(fragLine)!=-1)
                        {
                            StringTokenizer tokenizer=new StringTokenizer(line);
                            //reads "ping: local error: Frag needed and DF set (mtu = 1024) for fragmentting tcp packet"
                            //and extracts out "1024"
                            tokenizer.nextToken("(");
                            tokenizer.nextToken("=");
                            String mtuStr=tokenizer.nextToken("=)");
                            // A line that does not match the expected layout throws from the
                            // tokenizer or parseInt. The catch below prints it, and the round ends
                            // with loop as set so far.
                            upperLimit=Integer.parseInt(mtuStr.trim());
                            loop=true;
                        }

                        //reads "local error: message too long, mtu=1500" and extracts out "1500"
                        if(line.toLowerCase().indexOf(packetTooLargeLine)!=-1)
                        {
                            StringTokenizer tokenizer=new StringTokenizer(line);
                            tokenizer.nextToken("=");
                            String mtuStr=tokenizer.nextToken("=");
                            upperLimit=Integer.parseInt(mtuStr.trim());
                            loop=true;
                        }

                        // A timeout line stops further rounds unless a later line reports an MTU
                        // again.
                        if(line.indexOf(timeoutError)!=-1)
                            loop=false;
                    }

                    // Standard output is checked with the same rules after standard error is
                    // exhausted.
                    while((line=consoleStream.readLine())!=null)
                    {
                        line=line.trim();
                        if(line.indexOf(fragLine)!=-1)
                        {
                            StringTokenizer tokenizer=new StringTokenizer(line);
                            //reads "ping: local error: Frag needed and DF set (mtu = 1024) for fragmentting tcp packet"
                            //and extracts out "1024"
                            tokenizer.nextToken("(");
                            tokenizer.nextToken("=");
                            String mtuStr=tokenizer.nextToken("=)");
                            upperLimit=Integer.parseInt(mtuStr.trim());
                            loop=true;
                        }

                        //reads "local error: message too long, mtu=1500" and extracts out "1500"
                        if(line.toLowerCase().indexOf(packetTooLargeLine)!=-1)
                        {
                            StringTokenizer tokenizer=new StringTokenizer(line);
                            tokenizer.nextToken("=");
                            String mtuStr=tokenizer.nextToken("=");
                            upperLimit=Integer.parseInt(mtuStr.trim());
                            loop=true;
                        }

                        if(line.indexOf(timeoutError)!=-1)
                            loop=false;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if(errorStream!=null)
                        errorStream.close();
                }
            }
            finally
            {
                if(process!=null)
                {
                    try{process.getErrorStream().close();}catch(Exception e){}
                    try{process.getInputStream().close();}catch(Exception e){}
                    try{process.getOutputStream().close();}catch(Exception e){}
                }
                process=null;
            }
        }
        return upperLimit;
    }

    private boolean pingUnix(String serverAddress, int packetSize) throws Exception
    {
        int pingTimeout=1;
        boolean result=false;
        Process process=null;
        try{
            // Sends a single echo, since the count variable is 1, with a payload 28 bytes smaller
            // than the packet size.
            String command = "ping" +" -c "+pingTimeout + " -s " + (packetSize - ipHeaderOverhead) + " "+serverAddress;
            process = Runtime.getRuntime().exec(command);
            BufferedReader consoleStream=null;
            String line=null;
            try
            {
                consoleStream=new BufferedReader( new InputStreamReader(process.getInputStream()));

                while((line=consoleStream.readLine())!=null)
                {
                    // Only a "0 packets received" line marks failure; any other output counts as
                    // success.
                    if(line.trim().indexOf("0 packets received")!=-1)
                    {
                        return false;
                    }
                }
            }
            finally
            {
                if(consoleStream!=null)
                    consoleStream.close();
            }
        }
        finally
        {
            if(process!=null)
            {
                try{process.getErrorStream().close();}catch(Exception e){}
                try{process.getInputStream().close();}catch(Exception e){}
                try{process.getOutputStream().close();}catch(Exception e){}
            }
            process=null;
        }
        return true;
    }

    private boolean tracerouteSucceeds(String destination, int size) throws Exception
    {

        BufferedReader consoleStream=null;
        BufferedReader consoleErrorStream=null;
        String line=null;
        Process process=null;
        try{
            // -F sets don't-fragment, -I uses ICMP echo, -w 2 waits two seconds, and -q 1 sends
            // one probe. The trailing argument is the packet length.
            String command = "/usr/sbin/traceroute -F -w 2 -I -q 1 -Q 1 "+destination+" " + size ;
            process = Runtime.getRuntime().exec(command);

            try
            {
                consoleStream = new BufferedReader(new InputStreamReader(process.getInputStream()));
                consoleErrorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                while((line=consoleStream.readLine())!=null)
                {
                    line=line.trim();
                    // In traceroute output "!F" marks a hop needing fragmentation and "*" a probe
                    // with no reply; either one fails the size.
                    if(line.indexOf("!F")!=-1 || line.indexOf("*")!=-1)
                    {
                        return false;
                    }
                }

                while((line=consoleErrorStream.readLine())!=null)
                {
                    line=line.trim();
                    if(line.indexOf("!F")!=-1 || line.indexOf("*")!=-1)
                    {
                        return false;
                    }
                }

                return true;
            }
            finally
            {
                if(consoleStream!=null)
                    consoleStream.close();
            }
        }
        catch(Exception e)
        {
            // Exceptions are printed and treated as a pass, so a traceroute that cannot run does
            // not stop the binary search.
            e.printStackTrace();
            return true;
        }
        finally
        {
            if(process!=null)
            {
                 try{process.getErrorStream().close();}catch(Exception e){}
                 try{process.getInputStream().close();}catch(Exception e){}
                 try{process.getOutputStream().close();}catch(Exception e){}
            }
            process=null;
        }
    }
    
    /**
     * Arguments are host, port, username and password in that order, each with a default.
     */
    public static void main(String[] args) throws Exception
    {

//host and port of the server to test: arguments, else these defaults
ConnectionTester tester=new ConnectionTester(args.length>0?args[0]:"203.0.113.10",args.length>1?Integer.parseInt(args[1]):2123,false,true,args.length>2?args[2]:"user",args.length>3?args[3]:"pwd",false);

tester.testTransfer();
// testTransfer must run first, because it fills the cached server type and the data flag read
// here.
System.out.println("FileCatalyst: "+tester.isFileCatalyst()+", UDP data: "+tester.isConnected());
System.out.println("latency: "+tester.measureLatency()+" ms");
System.out.println("UDP efficiency: "+tester.measureEfficiency(1024,100,56)+" %");
System.out.println("optimal packet size: "+tester.findOptimalPacketSize());
System.out.println("passive: "+tester.canUsePassive());
System.out.println("listing: "+tester.canListFiles());
System.out.println("outgoing: "+tester.passesMtuTest());
System.out.println("incoming: "+tester.passesPacketSize(2057));
    }

 public int getProgress()
 {
  return progress;
 }

 public String getStatus()
 {
  return status;
 }

 public void setDirectory(String directory)
 {
  this.directory=directory;
 }

 public int getTransferMode()
 {
  return transferMode;
 }

 public void setTransferMode(int transferMode)
 {
  this.transferMode=transferMode;
 }

 public String getHost()
 {
  return host;
 }

 public boolean isConnected()
 {
  return connected;
 }


}
