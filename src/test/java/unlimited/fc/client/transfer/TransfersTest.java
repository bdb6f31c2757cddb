package unlimited.fc.client.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.core.ftp.FcClientEngine;
import unlimited.fc.logging.FileLogger;
import unlimited.stubs.FcServerStandIn;

/**
 * The upload and download transfers (FileTransferHandler, FileReceiveHandler) on the native engine against the
 * FileCatalyst server stand-in: progress, MD5 verify, the server's times, a failing upload.
 * (TransferClientTest runs them, and FileTransfer's server-to-server copy, through TransferClient.)
 */
public class TransfersTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File root;
    static FcServerStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        root = tmp.newFolder("root");
        server = FcServerStandIn.start(0, root, "erin", "pw");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static FcClientEngine login() throws Exception {
        FcClientEngine engine = FcClientEngine.createClient("127.0.0.1", server.getPort(), true, null, 20000, false);
        engine.login("erin", "pw");
        return engine;
    }

    static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    static void assertSameFile(File expected, File actual) throws Exception {
        assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    static AtomicInteger countUpdates(AbstractTransfer transfer) {
        final AtomicInteger updates = new AtomicInteger();
        transfer.addObserver((o, arg) -> updates.incrementAndGet());
        return updates;
    }

    @Test(timeout = 30000)
    public void uploadsAFileAndAFolderAndDownloadsThemBackEqual() throws Exception {
        File local = tmp.newFolder("local");
        File single = write(new File(local, "f.bin"), 300 * 1024);
        File folder = new File(local, "dir");
        File a = write(new File(folder, "a.txt"), 1000);
        File b = write(new File(folder, "sub/b.bin"), 70 * 1024);
        FcClientEngine engine = login();
        engine.makeDirectories("up");

        Vector<String> uploads = new Vector<String>();
        uploads.add(single.getPath());
        uploads.add(folder.getPath());
        FileTransferHandler upload = new FileTransferHandler(engine, uploads, "up");
        AtomicInteger uploadUpdates = countUpdates(upload);
        upload.run();
        assertTrue(upload.readOnly());
        assertFalse(upload.getHost(), upload.verbose());
        assertEquals(single.length() + a.length() + b.length(), upload.getTotalSize());
        assertEquals(upload.getTotalSize(), upload.getRemainingBytes());
        assertEquals(100, upload.getFileCount());
        assertTrue(uploadUpdates.get() > 2);
        assertSameFile(single, new File(root, "up/f.bin"));
        assertSameFile(b, new File(root, "up/dir/sub/b.bin"));

        long serverTime = 1500000000000L;
        new File(root, "up/dir/sub/b.bin").setLastModified(serverTime);
        new File(root, "up/dir/sub").setLastModified(serverTime - 60000);
        new File(root, "up").setLastModified(serverTime - 120000);
        File back = tmp.newFolder("back");
        Vector<String> downloads = new Vector<String>();
        downloads.add("up/dir/");
        downloads.add("up/f.bin");
        FileReceiveHandler download = new FileReceiveHandler(engine, downloads, back.getPath(), 65536, 65536,
                1, 1, true, true, false, true, null);
        AtomicInteger downloadUpdates = countUpdates(download);
        download.run();
        assertTrue(download.readOnly());
        assertFalse(download.getHost(), download.verbose());
        assertEquals(100, download.getFileCount());
        assertTrue(downloadUpdates.get() > 2);
        assertSameFile(single, new File(back, "up/f.bin"));
        assertSameFile(a, new File(back, "up/dir/a.txt"));
        assertSameFile(b, new File(back, "up/dir/sub/b.bin"));
        // files and folders take the server's times; TimestampUpdater gives a file's folder the server folder's
        assertEquals(serverTime, new File(back, "up/dir/sub/b.bin").lastModified());
        assertEquals(serverTime - 60000, new File(back, "up/dir/sub").lastModified());
        assertEquals(serverTime - 120000, new File(back, "up").lastModified());
        engine.quitSession();
    }

    @Test(timeout = 30000)
    public void verifiesFilesAgainstTheServersMd5() throws Exception {
        File same = write(new File(root, "m.bin"), 20000);
        File other = write(new File(tmp.getRoot(), "m-other.bin"), 20001);
        FcClientEngine engine = login();
        FileReceiveHandler transfer = new FileReceiveHandler(engine, new Vector(), tmp.getRoot().getPath(), 65536, 65536,
                1, 1, true, false, false);
        assertTrue(transfer.verifyFile(same, "m.bin"));
        assertFalse(transfer.verifyFile(other, "m.bin"));
        engine.quitSession();
    }

    @Test(timeout = 30000)
    public void aFolderNotDescendedIntoIsMadeWithoutItsFiles() throws Exception {
        write(new File(root, "flat/f.bin"), 100);
        File back = tmp.newFolder("flat-back");
        FcClientEngine engine = login();
        Vector<String> downloads = new Vector<String>();
        downloads.add("flat/");
        FileReceiveHandler download = new FileReceiveHandler(engine, downloads, back.getPath(), 65536, 65536,
                1, 1, false, false, false);
        download.run();
        assertFalse(download.getHost(), download.verbose());
        assertEquals(0, download.getTotalSize());
        assertTrue(new File(back, "flat").isDirectory());
        assertFalse(new File(back, "flat/f.bin").exists());
        engine.quitSession();
    }

    @Test(timeout = 30000)
    public void theVerifierEndsWhenItsSessionIsLost() throws Exception {
        FcServerStandIn lost = FcServerStandIn.start(0, tmp.newFolder("lost"), "erin", "pw");
        FcClientEngine engine = FcClientEngine.createClient("127.0.0.1", lost.getPort(), true, null, 20000, false);
        engine.login("erin", "pw");
        FileReceiveHandler transfer = new FileReceiveHandler(engine, new Vector(), tmp.getRoot().getPath(), 65536, 65536,
                1, 1, true, false, false);
        transfer.setLogger(new FileLogger());
        AbstractTransfer.FileVerifier verifier = transfer.new FileVerifier();
        transfer.pendingVerifications.add(new File(tmp.getRoot(), "v.bin").getPath() + ";v.bin");
        verifier.finish();
        lost.stop();
        Thread thread = new Thread(verifier);
        thread.start();
        thread.join(10000);
        assertFalse(verifier.isRunning());
        assertTrue(transfer.getHost(), transfer.getHost().length() > 0);
    }

    @Test(timeout = 30000)
    public void aMissingLocalFileFailsTheUpload() throws Exception {
        FcClientEngine engine = login();
        Vector<String> uploads = new Vector<String>();
        uploads.add(new File(tmp.getRoot(), "missing.bin").getPath());
        FileTransferHandler upload = new FileTransferHandler(engine, uploads, "");
        upload.run();
        assertTrue(upload.readOnly());
        assertTrue(upload.verbose());
        assertTrue(upload.getHost(), upload.getHost().contains("missing.bin"));
        engine.quitSession();
    }
}
