package unlimited.core.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.core.util.Rsync;
import unlimited.core.util.archive.ZipUtils;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.logging.LogException;
import unlimited.stubs.FcServerStandIn;

/**
 * The native engine (FcClientEngine.createClient) against the FileCatalyst server stand-in.
 */
public class FcClientEngineTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File root;
    static FcServerStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        root = tmp.newFolder("root");
        server = FcServerStandIn.start(0, root, "carol", "pw");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static FcClientEngine login() throws Exception {
        FcClientEngine client = FcClientEngine.createClient("127.0.0.1", server.getPort(), true, null, 20000, false);
        client.login("carol", "pw");
        return client;
    }

    static byte[] randomBytes(int n) {
        byte[] data = new byte[n];
        new Random(n).nextBytes(data);
        return data;
    }

    static File localFile(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    static List<String> names(FileListData list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.get(i).getName());
        }
        return names;
    }

    @Test(timeout = 20000)
    public void browsesAndTransfersOverTcp() throws Exception {
        FcClientEngine client = login();
        assertTrue(client.isFileCatalystServer());
        assertTrue(client.isFcWithData());
        assertEquals("/", client.getCurrentDirectory());
        client.makeDirectories("tcp");
        client.changeDirectory("tcp");
        assertEquals("/tcp", client.getCurrentDirectory());

        byte[] small = randomBytes(1000);
        byte[] large = randomBytes(700 * 1024);
        client.uploadFile(localFile("s.bin", small).getPath(), "s.bin", 0, small.length, 0, 2, 0, 0, false);
        client.uploadFile(localFile("l.bin", large).getPath(), "l.bin", 0, large.length, 0, 2, 1, 0, false);
        assertEquals(large.length, client.getTotalBytes());
        FileListData list = client.listDirectory("", true, null);
        assertTrue(names(list).contains("s.bin"));
        assertEquals(large.length, list.get(names(list).indexOf("l.bin")).getSize());

        File back = new File(tmp.getRoot(), "l.back");
        client.downloadFile(back.getPath(), "l.bin", 1, 0, large.length, 1, 0, 1, 1);
        assertArrayEquals(large, Files.readAllBytes(back.toPath()));
        client.changeToParent();
        // a folder's listing names its entries by their path in that folder
        list = client.listDirectory("tcp", true, null);
        assertEquals("/tcp/s.bin", list.get(names(list).indexOf("s.bin")).getNote());
        assertArrayEquals(small, Files.readAllBytes(new File(root, "tcp/s.bin").toPath()));
        client.quitSession();
    }

    @Test(timeout = 20000)
    public void wrongPasswordIsRefused() throws Exception {
        FcClientEngine client = FcClientEngine.createClient("127.0.0.1", server.getPort(), true, null, 20000, false);
        try {
            client.login("carol", "wrong");
            fail("login with a wrong password");
        } catch (LogException expected) {
            assertEquals(530, expected.getErrorCode());
        }
    }

    @Test(timeout = 20000)
    public void fileOperations() throws Exception {
        byte[] data = randomBytes(5000);
        Files.write(new File(root, "a.txt").toPath(), data);
        FcClientEngine client = login();

        assertEquals("5000", client.getFileSize("a.txt"));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        assertEquals(String.format("%032x", new BigInteger(1, md5.digest(data))), client.getMd5("a.txt"));
        md5.update(data, 100, 200);
        assertEquals(String.format("%032x", new BigInteger(1, md5.digest())), client.getMd5Range("a.txt", 100, 200));

        Date when = new SimpleDateFormat("yyyyMMddHHmmss").parse("20200102030405");
        client.setModifiedTime("a.txt", when);
        assertEquals(when.getTime(), new File(root, "a.txt").lastModified());
        assertEquals(when, client.getModifiedTime("a.txt"));

        client.rename("a.txt", "b.txt");
        assertTrue(new File(root, "b.txt").exists());
        client.deleteFile("b.txt");
        assertFalse(new File(root, "b.txt").exists());
        client.makeDirectories("gone");
        client.removeDir("gone");
        assertFalse(new File(root, "gone").exists());
        client.pingServer();
        client.quitSession();
    }

    @Test(timeout = 20000)
    public void errorRepliesRaiseWithTheirCode() throws Exception {
        FcClientEngine client = login();
        try {
            client.getFileSize("missing.txt");
            fail("size of a missing file");
        } catch (LogException expected) {
            assertEquals(550, expected.getErrorCode());
        }
        try {
            client.changeDirectory("missing");
            fail("cd into a missing folder");
        } catch (LogException expected) {
            assertEquals(550, expected.getErrorCode());
        }
        try {
            client.listDirectory("missing", true, null);
            fail("listing of a missing folder");
        } catch (LogException expected) {
            assertEquals(450, expected.getErrorCode());
        }
        // a refused UDP download leaves no local file
        client.setTransferMode(2);
        File local = new File(tmp.getRoot(), "missing.back");
        try {
            client.downloadFile(local.getPath(), "missing.bin", 1, 0, 10, 1, 0, 1, 2);
            fail("download of a missing file");
        } catch (LogException expected) {
            assertFalse(local.exists());
        }
        try {
            client.sendCommand("NOOP", new String[]{"213"});
            fail("reply code not among the expected ones");
        } catch (LogException expected) {
            assertEquals(200, expected.getErrorCode());
        }
        assertEquals("/", client.getCurrentDirectory());
        client.quitSession();
    }

    @Test(timeout = 30000)
    public void resumesFromOffsets() throws Exception {
        byte[] data = randomBytes(300 * 1024);
        FcClientEngine client = login();
        File local = localFile("r.bin", data);
        Files.write(new File(root, "r.bin").toPath(), Arrays.copyOf(data, 1000));
        // the upload appends what the server lacks
        client.uploadFile(local.getPath(), "r.bin", data.length, 1000, 0, 1, 0, 0, true, false, 1);
        assertArrayEquals(data, Files.readAllBytes(new File(root, "r.bin").toPath()));

        // the download restarts at the local length, over TCP and over UDP
        for (int mode = 1; mode <= 2; mode++) {
            File partial = localFile("r.part" + mode, Arrays.copyOf(data, 5000));
            client.downloadFile(partial.getPath(), "r.bin", 1, 5000, data.length, 1, 0, 1, mode);
            assertArrayEquals(data, Files.readAllBytes(partial.toPath()));
        }
        client.quitSession();
    }

    @Test(timeout = 60000)
    public void transfersOverUdp() throws Exception {
        FcClientEngine client = login();
        client.udpConfig.blockSize = 64 * 1024;
        client.setTransferMode(2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 200 * 1024; i++) {
            text.append("line ").append(i).append(" of a text that compresses\n");
        }
        byte[][] contents = {randomBytes(300 * 1024), randomBytes(10), text.toString().getBytes("US-ASCII")};
        for (int i = 0; i < contents.length; i++) {
            client.setCompressionEnabled(i == 2);
            client.uploadFile(localFile("u" + i, contents[i]).getPath(), "u" + i, 0, contents[i].length, 0, 3, i, 0, false);
            assertArrayEquals(contents[i], Files.readAllBytes(new File(root, "u" + i).toPath()));
            // the text goes compressed, its last block with no bytes of the file sent before it: far fewer bytes
            assertEquals(i == 2, client.getBytesDone() < contents[i].length / 4);
            File back = new File(tmp.getRoot(), "u" + i + ".back");
            client.downloadFile(back.getPath(), "u" + i, 1, 0, contents[i].length, 1, 0, 1, 2);
            assertArrayEquals(contents[i], Files.readAllBytes(back.toPath()));
        }
        client.quitSession();
    }

    @Test(timeout = 20000)
    public void serverZipsAndMakesDeltas() throws Exception {
        File dir = tmp.newFolder("root", "work");
        Files.write(new File(dir, "a.txt").toPath(), "hello hello hello and more".getBytes("US-ASCII"));
        Files.write(new File(dir, "b.txt").toPath(), "world".getBytes("US-ASCII"));
        FcClientEngine client = login();
        client.changeDirectory("work");
        client.zipFilesWithOptions("z.zip", Arrays.asList("a.txt", "b.txt"), 0, true, false);
        assertFalse(client.isZipDone());
        assertEquals(2, ZipUtils.unzip(new File(dir, "z.zip"), tmp.newFolder("unzipped").getPath()).size());

        // the signature of our older copy is on the server, which makes its file's deltas against it; we patch our copy
        File older = localFile("a.old", "hello hello hello".getBytes("US-ASCII"));
        Rsync.createSignature(older, new File(dir, "a.sig"), 2048);
        client.createDeltaFileWithLog("a.txt", "a.sig", 2048, false, 0, 1, "MD5", false);
        Rsync.rebuildFile(older, new File(dir, Rsync.deltaFileName("a.txt", "MD5")), 2048);
        assertArrayEquals(Files.readAllBytes(new File(dir, "a.txt").toPath()), Files.readAllBytes(older.toPath()));
        client.quitSession();
    }

    @Test(timeout = 30000)
    public void udpTestsCountPackets() throws Exception {
        FcClientEngine client = login();
        assertEquals(0, client.startUdpTest(1024, 20, 56));
        // a burst larger than any receive buffer (64 MB): the packets that overflow it are counted lost
        int lost = client.startUdpTest(32768, 2000, 56);
        assertTrue("lost " + lost, lost > 0 && lost < 2000);
        assertEquals(0, client.countUdpPackets(32, 20, 56, 2057));
        client.closeStream(false);
        client.closeDataPair();
        client.quitSession();
    }

    @Test(timeout = 30000)
    public void copiesServerToServer() throws Exception {
        File other = tmp.newFolder("other");
        FcServerStandIn destination = FcServerStandIn.start(0, other, "dave", "pw2");
        try {
            byte[] data = randomBytes(100 * 1024);
            Files.write(new File(root, "x.bin").toPath(), data);
            FcClientEngine client = login();
            TransferRequest request = new TransferRequest();
            request.sourcePath = "x.bin";
            request.destinationPath = "y.bin";
            request.destinationHost = "127.0.0.1";
            request.destinationPort = destination.getPort();
            request.destinationUser = "dave";
            request.destinationPassword = "pw2";
            client.putFile(request);
            String status = client.getRemoteStatus();
            while (status.startsWith("false")) {
                Thread.sleep(50);
                status = client.getRemoteStatus();
            }
            assertTrue(status, status.startsWith("true false false \"\" " + data.length));
            assertArrayEquals(data, Files.readAllBytes(new File(other, "y.bin").toPath()));
            client.quitSession();
        } finally {
            destination.stop();
        }
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(new ProtocolVersion("v3.10", 1).isAtLeast3_2());
        assertTrue(new ProtocolVersion("10.0", 1).isAtLeast3_3());
        assertFalse(new ProtocolVersion("v0", 1).isAtLeast2_4());
        assertFalse(new ProtocolVersion("v3.0", 1).isAtLeast3_0_1());
    }
}
