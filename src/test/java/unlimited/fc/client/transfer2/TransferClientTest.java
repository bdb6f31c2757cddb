package unlimited.fc.client.transfer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import unlimited.fc.logging.LogException;
import unlimited.stubs.FcServerStandIn;
import unlimited.stubs.FtpServletStandIn;

/**
 * TransferClient in servlet mode against the servlet stand-in, and by host and port against the FileCatalyst
 * server stand-in.
 */
public class TransferClientTest {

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

    static <T extends TransferClient> T servlet(T client) {
        client.setServletUrl(url);
        client.setServletMode(true);
        return client;
    }

    static byte[] write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return data;
    }

    static FileEntry entry(FileListData list, String name) {
        for (FileEntry e : list) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Test(timeout = 20000)
    public void browsesAndManagesFiles() throws Exception {
        File remote = new File(root, "a.txt");
        write(remote, 5000);
        TransferClient client = servlet(new TransferClient("127.0.0.1"));
        client.login("alice", "s3cret");
        assertTrue(client.isConnected());

        client.makeDirectory("docs");
        client.changeDirectory("docs");
        assertEquals("/docs", client.getServerPath());
        client.changeDirectory("/");

        FileListData list = client.getFileList();
        assertTrue(entry(list, "docs").isDirectory());
        assertTrue(Arrays.asList(client.listNames("/")).containsAll(Arrays.asList("a.txt", "docs")));
        FileEntry a = entry(list, "a.txt");
        assertEquals(5000, a.getSize());
        assertEquals(remote.lastModified() / 60000, a.getModified() / 60000);
        assertEquals(5000, client.getFileSize("a.txt"));
        assertTrue(client.exists("a.txt"));

        File same = tmp.newFile("same.txt");
        Files.copy(remote.toPath(), same.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(client.downloadFile(same, "a.txt"));
        assertFalse(client.downloadFile(tmp.newFile("other.txt"), "a.txt"));

        client.moveFile("a.txt", "docs/b.txt");
        assertTrue(new File(root, "docs/b.txt").isFile());
        client.deleteFile("docs/b.txt");
        assertFalse(new File(root, "docs/b.txt").exists());
        client.removeEntry(entry(client.getFileList(), "docs"));
        assertFalse(new File(root, "docs").exists());

        client.logout();
        assertFalse(client.isConnected());
    }

    /** Waits for the transfer's end; meanwhile its bytes done never fall back. */
    static TransferModel finished(TransferModel model) throws InterruptedException {
        for (long done = 0, now; !model.readOnly(); done = now) {
            now = model.getRemainingBytes();
            assertTrue(now + " after " + done, now >= done);
            Thread.sleep(0, 50000);
        }
        return model;
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test(timeout = 60000)
    public void uploadsAndDownloadsFilesAndFolders() throws Exception {
        File local = tmp.newFolder("local");
        byte[] one = write(new File(local, "one.bin"), 300 * 1024);
        File dir = new File(local, "dir");
        dir.mkdir();
        byte[] two = write(new File(dir, "two.bin"), 3000);
        for (int i = 3; i < 6; i++) {
            write(new File(dir, i + ".bin"), 200 * 1024); // bytes done go on from file to file
        }
        TransferClient client = servlet(new TransferClient("127.0.0.1"));
        client.login("alice", "s3cret");

        TransferModel up = finished(client.upload(new File(local, "one.bin")));
        assertFalse(up.verbose());
        assertEquals(one.length, up.getTotalSize());
        assertEquals(one.length, up.getBytesSent());
        assertArrayEquals(one, read(new File(root, "one.bin")));
        finished(client.upload(dir));
        assertArrayEquals(two, read(new File(root, "dir/two.bin")));

        File back = tmp.newFolder("back");
        TransferModel down = finished(client.download("one.bin", back.getPath()));
        assertFalse(down.verbose());
        assertEquals(one.length, down.getBytesSent());
        assertArrayEquals(one, read(new File(back, "one.bin")));
        finished(client.download("dir/", back.getPath()));
        assertArrayEquals(two, read(new File(back, "dir/two.bin")));
        new File(root, "dir/two.bin").setLastModified(1500000000000L);
        client.setUseLocalTime(true); // the server's modification time
        File listed = tmp.newFolder("listed"); // an entry listed in dir, downloaded from dir
        finished(client.download(client.listFilesIn("dir"), "", listed.getPath()));
        assertArrayEquals(two, read(new File(listed, "dir/two.bin")));
        assertEquals(1500000000000L, new File(listed, "dir/two.bin").lastModified());

        assertTrue(finished(client.download("missing.bin", back.getPath())).verbose());
        File named = new File(back, "named.bin"); // a download to a local name of its own
        assertFalse(finished(client.download(named, "one.bin", named.getName())).verbose());
        assertArrayEquals(one, read(named));
        assertArrayEquals(one, read(new File(root, "one.bin")));
    }

    @Test(timeout = 60000)
    public void copiesServerToServerByHostAndPort() throws Exception {
        File sourceRoot = tmp.newFolder("source");
        FcServerStandIn source = FcServerStandIn.start(0, sourceRoot, "carol", "pw");
        FcServerStandIn destination = FcServerStandIn.start(0, tmp.newFolder("destination"), "dave", "pw2");
        try {
            File file = new File(sourceRoot, "n.bin");
            byte[] data = write(file, 100 * 1024);
            TransferClient from = new TransferClient("127.0.0.1", source.getPort());
            from.login("carol", "pw");
            TransferClient to = new TransferClient("127.0.0.1", destination.getPort());
            to.login("dave", "pw2");
            byte[] more = write(new File(sourceRoot, "m.bin"), 32 * 1024 * 1024);
            // each file of a list is copied in its turn, and counted once
            TransferModel copy = finished(to.transfer(from, Arrays.asList("n.bin", "m.bin"), Arrays.asList("copy.bin", "copy2.bin")));
            assertFalse(copy.verbose());
            assertEquals(data.length + more.length, copy.getRemainingBytes());
            assertEquals(more.length, to.getFileSize("copy2.bin"));
            assertTrue(to.downloadFile(file, "copy.bin"));
            assertTrue(finished(to.transfer(from, "n.bin", "none/copy.bin")).verbose()); // the server's copy fails
            from.logout();
            to.logout();
        } finally {
            source.stop();
            destination.stop();
        }
    }

    @Test(timeout = 20000)
    public void copiesServerToServerThroughTheServlet() throws Exception {
        byte[] data = write(new File(root, "s.bin"), 10 * 1024);
        TransferClient from = servlet(new TransferClient("127.0.0.1"));
        from.login("alice", "s3cret");
        TransferClient to = servlet(new TransferClient("127.0.0.1"));
        to.login("alice", "s3cret");
        assertFalse(finished(to.transfer(from, "s.bin", "s-copy.bin")).verbose());
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(new File(root, "s-copy.bin").toPath()));
        assertTrue(finished(to.transfer(from, "s.bin", "none/s-copy.bin")).verbose()); // the copy request fails
        from.logout();
        to.logout();
    }

    @Test(timeout = 20000)
    public void wrongPasswordIsRefused() throws Exception {
        TransferClient client = servlet(new TransferClient("127.0.0.1"));
        try {
            client.login("alice", "wrong");
            fail("login with a wrong password");
        } catch (LogException expected) {
        }
        assertFalse(client.isConnected());
    }
}
