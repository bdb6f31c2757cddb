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
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.logging.LogException;
import unlimited.stubs.FtpServletStandIn;

/**
 * FtpClient through ServletFtpClient against the servlet stand-in, over http and once over https.
 */
public class FtpClientTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File root;
    static HttpServer server;
    static String url;

    @BeforeClass
    public static void startServlet() throws Exception {
        root = tmp.newFolder("root");
        server = FtpServletStandIn.start(0, root, "alice", "s3cret", null, null);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet/ftpservlet";
    }

    @AfterClass
    public static void stopServlet() {
        server.stop(0);
    }

    static FtpClient login(String servletUrl) throws Exception {
        FtpClient client = new FtpClient("127.0.0.1", 21, servletUrl, null, false);
        client.login("alice", "s3cret");
        return client;
    }

    static byte[] randomBytes(int n) {
        byte[] data = new byte[n];
        new Random(n).nextBytes(data);
        return data;
    }

    static List<String> names(FileListData list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.get(i).getName());
        }
        return names;
    }

    @Test(timeout = 20000)
    public void browsesFolders() throws Exception {
        FtpClient client = login(url);
        assertEquals("/", client.getCurrentDirectory());
        client.makeDirectories("docs");
        assertTrue(new File(root, "docs").isDirectory());
        client.changeDirectory("docs");
        assertEquals("/docs", client.getCurrentDirectory());
        client.changeToParent();
        assertEquals("/", client.getCurrentDirectory());

        FileListData list = client.listDirectory("", true, null);
        assertTrue(names(list).contains("docs"));
        assertTrue(list.get(names(list).indexOf("docs")).isDirectory());
        new File(root, "docs/inside.txt").createNewFile();
        list = client.listDirectory("docs", true, null);
        assertEquals("[inside.txt]", names(list).toString());
        assertEquals("/docs/inside.txt", list.get(0).getNote());
        client.keepAlive();

        new File(root, "docs/inside.txt").delete();
        client.removeDir("docs");
        assertFalse(new File(root, "docs").exists());
        client.quitSession();
    }

    @Test(timeout = 20000)
    public void wrongPasswordIsRefused() throws Exception {
        FtpClient client = new FtpClient("127.0.0.1", 21, url, null, false);
        try {
            client.login("alice", "wrong");
            fail("login with a wrong password");
        } catch (LogException expected) {
            assertTrue(expected.getMessage().startsWith("Can't login"));
        }
    }

    @Test(timeout = 30000)
    public void uploadsInChunksAndResumes() throws Exception {
        FtpClient client = login(url);
        File local = tmp.newFile("up.bin");
        byte[] data = randomBytes(200 * 1024);
        Files.write(local.toPath(), data);

        // stop after the first chunk, as a broken upload would
        final List<Long> chunks = new ArrayList<Long>();
        client.addObserver((o, arg) -> {
            long sent = client.getTotalBytes();
            if (sent > 0 && !chunks.contains(sent)) {
                chunks.add(sent);
                if (chunks.size() == 1) {
                    client.isRunning(); // stops the transfer under way
                }
            }
        });
        client.uploadFile(local.getPath(), "up.bin", data.length, 0, 0, 1, 0, 0, false, false, 3);
        long stored = Long.parseLong(client.getFileSize("up.bin"));
        assertEquals(20 * 1024, stored);

        client.deleteObservers();
        chunks.clear();
        client.addObserver((o, arg) -> {
            long sent = client.getTotalBytes();
            if (sent > 0 && !chunks.contains(sent)) {
                chunks.add(sent);
            }
        });
        client.uploadFile(local.getPath(), "up.bin", data.length, stored, 0, 1, 0, 0, true, false, 3);
        assertTrue("chunks " + chunks, chunks.size() >= 2);
        assertArrayEquals(data, Files.readAllBytes(new File(root, "up.bin").toPath()));
        client.quitSession();
    }

    @Test(timeout = 30000)
    public void downloadsAndResumes() throws Exception {
        byte[] data = randomBytes(300 * 1024);
        Files.write(new File(root, "down.bin").toPath(), data);
        FtpClient client = login(url);
        File local = new File(tmp.getRoot(), "down.bin");

        client.addObserver((o, arg) -> {
            if (client.getTotalBytes() > 0) {
                client.isRunning(); // stops the transfer under way
            }
        });
        client.downloadFile(local.getPath(), "down.bin", 1, 0, data.length, 1, 0, 1, 3);
        long partial = local.length();
        assertTrue("partial " + partial, partial > 0 && partial < data.length);

        client.deleteObservers();
        client.downloadFile(local.getPath(), "down.bin", 1, partial, data.length, 1, 0, 1, 3);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        client.quitSession();
    }

    @Test(timeout = 30000)
    public void commonUploadOverloadsStoreAndResume() throws Exception {
        FtpClient client = login(url);
        File local = tmp.newFile("common.bin");
        byte[] data = randomBytes(3000);
        Files.write(local.toPath(), Arrays.copyOf(data, 1000));
        client.uploadFile(local.getPath(), "common.bin", 0, 1000, 0, 1, 0, 0, false);
        assertEquals(1000, new File(root, "common.bin").length());
        Files.write(local.toPath(), data);
        client.uploadFile(local.getPath(), "common.bin", data.length, 1000, 0, 1, 0, 0, true, false);
        assertArrayEquals(data, Files.readAllBytes(new File(root, "common.bin").toPath()));
        client.quitSession();
    }

    @Test(timeout = 20000)
    public void fileOperations() throws Exception {
        byte[] data = randomBytes(5000);
        Files.write(new File(root, "a.txt").toPath(), data);
        FtpClient client = login(url);

        assertEquals("5000", client.getFileSize("a.txt"));
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        assertEquals(md5, client.getMd5("a.txt").toLowerCase());

        Date when = new SimpleDateFormat("yyyyMMddHHmmss").parse("20200102030405");
        client.setModifiedTime("a.txt", when);
        assertEquals(when.getTime(), new File(root, "a.txt").lastModified());
        assertEquals(when, client.getModifiedTime("a.txt"));

        client.rename("a.txt", "b.txt");
        assertTrue(new File(root, "b.txt").exists());
        client.deleteFile("b.txt");
        assertFalse(new File(root, "b.txt").exists());
        client.quitSession();
    }

    @Test(timeout = 20000)
    public void errorRepliesRaise() throws Exception {
        FtpClient client = login(url);
        try {
            client.getFileSize("missing.txt");
            fail("size of a missing file");
        } catch (LogException expected) {
        }
        try {
            client.changeDirectory("missing");
            fail("cd into a missing folder");
        } catch (LogException expected) {
        }
        assertEquals("/", client.getCurrentDirectory());
        assertFalse(client.canChangeDirectory("missing.txt"));
        new File(root, "folder").mkdir();
        try {
            File any = tmp.newFile("any.bin");
            Files.write(any.toPath(), randomBytes(100));
            client.uploadFile(any.getPath(), "folder", 100, 0, 0, 1, 0, 0, false, false, 3);
            fail("upload onto a folder");
        } catch (LogException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("error 550"));
        }
        client.quitSession();
    }

    @Test(timeout = 20000)
    public void copiesServerToServerThroughFxp() throws Exception {
        byte[] data = randomBytes(3000);
        Files.write(new File(root, "fxp.bin").toPath(), data);
        new File(root, "into").mkdir();
        FtpClient source = login(url);
        FtpClient destination = login(url);
        destination.changeDirectory("into");
        TransferRequest request = new TransferRequest();
        request.sourcePath = "fxp.bin";
        request.destinationPath = "copy.bin";
        request.destinationSessionId = destination.connection.getSessionId();
        source.putFile(request);
        assertTrue(source.getRemoteStatus().startsWith("true false false \"\" 3000 "));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "into/copy.bin").toPath()));
        source.quitSession();
        destination.quitSession();
    }

    @Test(timeout = 60000)
    public void worksOverHttps() throws Exception {
        File keystore = new File(tmp.getRoot(), "standin.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertTrue(keytool.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, keytool.exitValue());

        HttpServer https = FtpServletStandIn.start(0, root, "alice", "s3cret", keystore.getPath(), "changeit");
        String httpsUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/servlet/ftpservlet";
        try {
            try {
                login(httpsUrl);
                fail("logged in to a servlet whose certificate is not trusted");
            } catch (SSLException expected) {
            }
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            Files.write(new File(root, "tls.txt").toPath(), randomBytes(100));
            FtpClient client = login(httpsUrl);
            assertEquals("/", client.getCurrentDirectory());
            assertEquals("100", client.getFileSize("tls.txt"));
            client.quitSession();
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            https.stop(0);
        }
    }
}
