/*
 * Stand-in for the FileCatalyst server that unlimited.core.ftp.FcClientEngine (createClient) talks to natively.
 * Apache FtpServer serves a root folder of this machine to one user over FTP (control, TCP data passive or active,
 * REST/STOR/APPE/RETR, LIST/NLST, SIZE, CWD, MKD, RMD, DELE, RNFR/RNTO, SITE, NOOP, QUIT), with a banner and SYST
 * naming FileCatalyst, and these product commands of its own doing the work with the project's classes:
 *   SETUP, MD5 "f" [start length], MDTM "f" [yyyyMMddHHmmss], MKFILE f,
 *   UDPSTOR "f" size offset session blockSize compression   (150 <port of our UdpReceiver>, then 226/550)
 *   UDPRETR "f" port offset session blockSize compression   (150, our UdpTransmitter sends to the client's port, 226/550)
 *   UDPTEST port size count (we send a burst), UDPCOUNT size count (150 <port>, we count the client's burst, 226 <n>)
 *   FXP host port "user" "password" "source" "destination" (copy to another server's session), FXP (its status)
 *   MKDLT (Rsync deltas of a file against the client's signature), ZIP/CHKZIP (ZipUtils).
 *
 *   java -cp 'target/classes:target/lib/*' unlimited.stubs.FcServerStandIn port root user password
 */
package unlimited.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResource;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import unlimited.core.ftp.FcClientEngine;
import unlimited.core.ftp.ProtocolVersion;
import unlimited.core.ftp.RateControl2.Bottleneck;
import unlimited.core.ftp.VersionProvider;
import unlimited.core.util.FileUtils;
import unlimited.core.util.Rsync;
import unlimited.core.util.StringHelper;
import unlimited.core.util.archive.ZipUtils;
import unlimited.core.util.tree.TreeNode;
import unlimited.fc.block.TransferConfig;
import unlimited.fc.block.UdpReceiver;
import unlimited.fc.block.UdpTransmitter;

public class FcServerStandIn implements Command {

    static final String VERSION = "v3.3";
    static final VersionProvider PROTOCOL = () -> new ProtocolVersion(VERSION, 1);
    static final String[] COMMANDS = {"SETUP", "MD5", "MDTM", "MKFILE", "UDPSTOR", "UDPRETR", "UDPTEST", "UDPCOUNT", "FXP",
        "MKDLT", "ZIP", "CHKZIP"};

    private final FtpServer server;
    private final Listener listener;
    private final TreeNode<Bottleneck> limits = new TreeNode<Bottleneck>("server", Bottleneck.registrar);

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: FcServerStandIn port root user password");
            System.exit(2);
        }
        FcServerStandIn server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("FileCatalyst server stand-in on 127.0.0.1:" + server.getPort() + " serving " + args[1]);
    }

    /** Starts a stand-in on 127.0.0.1 (port 0 = any free port, see getPort()); stop() ends it. */
    public static FcServerStandIn start(int port, File root, String user, String password) throws Exception {
        return new FcServerStandIn(port, root, user, password);
    }

    private FcServerStandIn(int port, File root, String user, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        factory.setUserManager(users.createUserManager());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(root.getCanonicalPath());
        account.setAuthorities(List.<Authority>of(new WritePermission()));
        factory.getUserManager().save(account);

        ListenerFactory listen = new ListenerFactory();
        listen.setServerAddress("127.0.0.1");
        listen.setPort(port);
        listener = listen.createListener();
        factory.addListener("default", listener);

        CommandFactoryFactory commands = new CommandFactoryFactory();
        for (String verb : COMMANDS) {
            commands.addCommand(verb, this);
        }
        factory.setCommandFactory(commands.createCommandFactory());
        final MessageResource messages = new MessageResourceFactory().createMessageResource();
        factory.setMessageResource(new MessageResource() {
            public List<String> getAvailableLanguages() {
                return messages.getAvailableLanguages();
            }

            public String getMessage(int code, String subId, String language) {
                if (code == 220 && subId == null) {
                    return "FileCatalyst Server " + VERSION + " (stand-in) ready.";
                }
                if (code == 215) {
                    return "UNIX Type: L8 FileCatalyst Server " + VERSION + " (stand-in)";
                }
                return messages.getMessage(code, subId, language);
            }

            public Map<String, String> getMessages(String language) {
                return messages.getMessages(language);
            }
        });
        server = factory.createServer();
        server.start();
    }

    public int getPort() {
        return listener.getPort();
    }

    public void stop() {
        server.stop();
    }

    public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
        session.resetState();
        String verb = request.getCommand().toUpperCase();
        String[] args = StringHelper.splitArguments(request.hasArgument() ? request.getArgument() : "");
        try {
            reply(session, 0, product(session, verb, args));
        } catch (Exception e) {
            reply(session, 550, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static void reply(FtpIoSession session, int code, String line) {
        if (line != null) {
            session.write(new DefaultFtpReply(code != 0 ? code : Integer.parseInt(line.substring(0, 3)), code != 0 ? line : line.substring(4)));
        }
    }

    private static File file(FtpIoSession session, String name) throws Exception {
        return (File) session.getFileSystemView().getFile(name).getPhysicalFile();
    }

    /** The final reply line of a product command ("NNN text"); preliminary replies are written on the way. */
    private String product(FtpIoSession session, String verb, String[] args) throws Exception {
        String client = ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
        SimpleDateFormat mdtm = new SimpleDateFormat("yyyyMMddHHmmss"); // local time, as the clients write and read it
        switch (verb) {
            case "SETUP": // SETUP <version> <mode> true <tos> "<bind>": the settings taken, as ints; [7] = 0: no compression
                return "200 " + args[1] + " 1 " + (args.length > 3 ? args[3] : "0") + " 0 0 0 0";
            case "MD5": {
                File f = file(session, args[0]);
                long start = args.length > 2 ? Long.parseLong(args[1]) : 0;
                return "213 " + FileUtils.getRegionMD5(f, start, args.length > 2 ? Long.parseLong(args[2]) : f.length() - start);
            }
            case "MDTM": {
                File f = file(session, args[0]);
                if (!f.exists()) {
                    return "550 " + args[0] + ": no such file.";
                }
                if (args.length > 1) {
                    f.setLastModified(mdtm.parse(args[1], new ParsePosition(0)).getTime());
                }
                return "213 " + mdtm.format(new Date(f.lastModified()));
            }
            case "MKFILE":
                file(session, args[0]).createNewFile();
                return "200 " + args[0] + " created.";
            case "UDPSTOR":
                return receive(session, file(session, args[0]), Long.parseLong(args[1]), Long.parseLong(args[2]), args);
            case "UDPRETR":
                return send(session, client, file(session, args[0]), Integer.parseInt(args[1]), Long.parseLong(args[2]), args);
            case "UDPTEST":
                FcClientEngine.sendPackets(client, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return "200 " + args[2] + " packets sent.";
            case "UDPCOUNT":
                return "226 " + count(session, Integer.parseInt(args[0]), Integer.parseInt(args[1])) + " packets received.";
            case "FXP":
                if (args.length == 0) {
                    Copy copy = (Copy) session.getAttribute("fxp");
                    return copy == null ? "550 No server to server copy." : "200 " + copy;
                }
                Copy copy = new Copy(file(session, args[4]), args);
                session.setAttribute("fxp", copy);
                new Thread(copy, "fxp").start();
                return "200 Copy of " + args[4] + " started.";
            case "MKDLT": { // MKDLT "file" "signature" "blocksize" "folder" "digest" iterations ["symbol"]: deltas of our file against the client's signature
                String delta = args.length > 6 ? Rsync.deltaFileName(args[0], args[6]) : args[0] + Rsync.DELTA_EXTENSION;
                Rsync.makeDeltas(file(session, args[0]), file(session, args[1]), file(session, delta), Integer.parseInt(args[2]));
                return "250 " + delta;
            }
            case "ZIP": { // ZIP "zip" level limit "file"...
                List<File> files = new ArrayList<File>();
                for (int i = 3; i < args.length; i++) {
                    files.add(file(session, args[i]));
                }
                File zip = file(session, args[0]);
                int level = Integer.parseInt(args[1]);
                return background(session, "zip", () -> ZipUtils.compress(zip, false, zip.getParent() + File.separator, files, false, level));
            }
            case "CHKZIP":
                Job job = (Job) session.getAttribute("zip");
                return job == null ? "250 Nothing running." : job.state();
            default:
                return "502 " + verb + " not implemented.";
        }
    }

    /** UDPSTOR and UDPRETR agree with the client on: session [3], block size [4], compression type [5] (-1: none). */
    private static TransferConfig config(String[] args) {
        TransferConfig config = new TransferConfig();
        config.blockSize = Integer.parseInt(args[4]);
        return config;
    }

    /** UDPSTOR: our UdpReceiver takes the file from offset on; the client's transmitter sends to the port we reply. */
    private String receive(FtpIoSession session, File target, long size, long offset, String[] args) throws Exception {
        FileChannel channel = FileChannel.open(target.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        channel.truncate(offset);
        UdpReceiver receiver = new UdpReceiver(new FileChannel[]{channel}, size - offset, new int[]{-1}, config(args), PROTOCOL, limits);
        receiver.setSessionId(Integer.parseInt(args[3]));
        receiver.setCompressionType(Math.max(0, Integer.parseInt(args[5])));
        receiver.initialize(target.getName());
        reply(session, 150, receiver.getPorts()[0] + " UDP receiver ready.");
        receiver.run();
        return receiver.isFinished() ? "226 Transfer complete." : "550 " + receiver.getDescription();
    }

    /** UDPRETR: our UdpTransmitter sends the file from offset on to the client's receiver port. */
    private String send(FtpIoSession session, String client, File source, int port, long offset, String[] args) throws Exception {
        if (!source.isFile()) {
            return "550 " + source.getName() + ": not a plain file.";
        }
        long size = source.length() - offset;
        TransferConfig config = config(args);
        UdpTransmitter sender = new UdpTransmitter(client, source, size, offset, new int[]{-1}, new int[]{port}, config, PROTOCOL, limits);
        sender.setSessionId(Integer.parseInt(args[3]));
        sender.setUsingAckListeners(true);
        sender.setCompress(Integer.parseInt(args[5]) >= 0);
        sender.setCompressionType(Math.max(0, Integer.parseInt(args[5])));
        sender.initialize(null);
        reply(session, 150, size + " bytes to send.");
        Thread thread = new Thread(sender);
        thread.start();
        long blocks = (size + config.blockSize - 1) / config.blockSize;
        for (int i = 0; i < blocks && !sender.isFailed() && !sender.isStopped(); ) {
            if (sender.isBlockComplete(i)) {
                i++;
            } else {
                Thread.sleep(10);
            }
        }
        sender.setFinished(true);
        thread.join();
        return sender.isFailed() ? "550 " + sender.getDescription() : "226 Transfer complete.";
    }

    /** Counts the distinct packets of the client's burst, until all came or none came for a second. */
    private static int count(FtpIoSession session, int size, int count) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1000);
            socket.setReceiveBufferSize(32768000);
            reply(session, 150, socket.getLocalPort() + " counting.");
            return FcClientEngine.countPackets(socket, size, count);
        }
    }

    interface Work {
        void run() throws Exception;
    }

    /** A zip job: 150 while it runs, 250 once done, 550 if it failed. */
    static class Job extends Thread {
        final Work work;
        volatile String error = null;

        Job(Work work) {
            this.work = work;
        }

        public void run() {
            try {
                work.run();
            } catch (Exception e) {
                error = e.toString();
            }
        }

        String state() {
            return isAlive() ? "150 Still running." : error == null ? "250 Done." : "550 " + error;
        }
    }

    private static String background(FtpIoSession session, String name, Work work) throws Exception {
        Job job = new Job(work);
        session.setAttribute(name, job);
        job.start();
        return job.state();
    }

    /**
     * A server to server copy: we log in to the destination server as the user given and store the file
     * there. Its status: finished cancelled failed "message" bytes size kbps files elapsedMillis.
     */
    static class Copy implements Runnable {
        final File source;
        final String[] args;
        final long start = System.currentTimeMillis();
        volatile boolean finished = false;
        volatile boolean failed = false;
        volatile String message = "";
        volatile long bytes = 0;
        volatile int files = 0;

        Copy(File source, String[] args) {
            this.source = source;
            this.args = args;
        }

        public void run() {
            FTPClient destination = new FTPClient();
            try (InputStream in = new FileInputStream(source)) {
                destination.connect(args[0], Integer.parseInt(args[1]));
                if (!destination.login(args[2], args[3])) {
                    throw new IOException(destination.getReplyString().trim());
                }
                destination.setFileType(FTP.BINARY_FILE_TYPE);
                destination.enterLocalPassiveMode();
                destination.setCopyStreamListener(new CopyStreamAdapter() {
                    public void bytesTransferred(long total, int n, long size) {
                        bytes = total;
                    }
                });
                if (!destination.storeFile(args[5], in)) {
                    throw new IOException(destination.getReplyString().trim());
                }
                files++;
                destination.logout();
            } catch (IOException e) {
                failed = true;
                message = e.getMessage();
            } finally {
                try {
                    destination.disconnect();
                } catch (IOException e) {
                }
                finished = true;
            }
        }

        public String toString() {
            long elapsed = System.currentTimeMillis() - start;
            return finished + " false " + failed + " \"" + message + "\" " + bytes + " " + source.length() + " "
                    + (elapsed > 0 ? bytes * 8 / elapsed : 0) + " " + files + " " + elapsed;
        }
    }
}
