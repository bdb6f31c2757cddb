package unlimited.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.client.transfer2.Stoppable;

public class RsyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] oldData = random(200000, 1);
    private final byte[] newData = changed(oldData);

    private static byte[] random(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** the old data with an insertion, a changed block and a new tail */
    private static byte[] changed(byte[] old) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(old, 0, 50000);
        out.write(random(777, 2), 0, 777);
        out.write(old, 50000, 70000);
        out.write(random(3000, 3), 0, 3000);
        out.write(old, 123000, 60000);
        out.write(random(5000, 4), 0, 5000);
        return out.toByteArray();
    }

    private File write(String name, byte[] data) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File delta(File oldFile, File newFile, boolean compress, int level) throws Exception {
        File sig = new File(tmp.getRoot(), oldFile.getName() + Rsync.SIGNATURE_EXTENSION);
        File delta = new File(tmp.getRoot(), oldFile.getName() + Rsync.DELTA_EXTENSION);
        Rsync.createSignature(oldFile, sig, 1024);
        if (level < 0) {
            Rsync.makeDeltas(newFile, sig, delta, 1024, compress);
        } else {
            Rsync.makeDeltas(newFile, sig, delta, 1024, compress, level, 0);
        }
        return delta;
    }

    @Test(timeout = 30000)
    public void rebuildsChangedFileFromSignatureAndDelta() throws Exception {
        File oldFile = write("data.bin", oldData);
        File newFile = write("new.bin", newData);
        File sig = new File(tmp.getRoot(), "data.bin" + Rsync.SIGNATURE_EXTENSION);
        File delta = new File(tmp.getRoot(), "data.bin" + Rsync.DELTA_EXTENSION);

        Rsync.createSignature(oldFile, sig, 1024);
        assertEquals(1024, Rsync.readSignatureBlockSize(sig));
        Rsync.makeDeltas(newFile, sig, delta, 1024);
        assertFalse(sig.exists());
        assertTrue("only the changes travel: " + delta.length(), delta.length() < newData.length / 10);

        assertEquals(oldFile.getAbsolutePath(), Rsync.rebuildFile(oldFile, delta, 1024));
        assertArrayEquals(newData, Files.readAllBytes(oldFile.toPath()));
        assertFalse(delta.exists());
    }

    @Test(timeout = 30000)
    public void compressedDeltasRebuildWithTheirReader() throws Exception {
        File gzipOld = write("gzip.bin", oldData);
        File gzipDelta = delta(gzipOld, write("new.bin", newData), true, -1);
        Rsync.rebuildFile(gzipOld, gzipDelta, true);
        assertArrayEquals(newData, Files.readAllBytes(gzipOld.toPath()));

        File deflateOld = write("deflate.bin", oldData);
        File deflateDelta = delta(deflateOld, write("new2.bin", newData), true, 9);
        Rsync.patchFile(deflateOld, deflateDelta, 1024, true, 0);
        assertArrayEquals(newData, Files.readAllBytes(deflateOld.toPath()));
        assertFalse(deflateDelta.exists());
    }

    @Test(timeout = 30000)
    public void separateOutputKeepsOldFile() throws Exception {
        File oldFile = write("data.bin", oldData);
        File delta = delta(oldFile, write("new.bin", newData), false, -1);

        String rebuilt = Rsync.rebuildFile(oldFile, delta, 1024, false, true, null);
        assertEquals(new File(tmp.getRoot(), "data_0.bin").getAbsolutePath(), rebuilt);
        assertArrayEquals(newData, Files.readAllBytes(new File(rebuilt).toPath()));
        assertArrayEquals(oldData, Files.readAllBytes(oldFile.toPath()));
    }

    @Test(timeout = 30000)
    public void stoppedRebuildLeavesOldFile() throws Exception {
        File oldFile = write("data.bin", oldData);
        File delta = delta(oldFile, write("new.bin", newData), false, -1);
        Stoppable stopped = new Stoppable() {
            @Override
            public boolean isStopRequested() {
                return true;
            }

            @Override
            public boolean isAborted() {
                return false;
            }
        };

        Rsync.rebuildFile(oldFile, delta, 1024, false, false, stopped);
        while (delta.exists()) {
            Thread.sleep(20);
        }
        assertFalse(new File(delta.getAbsolutePath() + ".new").exists());
        assertArrayEquals(oldData, Files.readAllBytes(oldFile.toPath()));
    }

    @Test(timeout = 30000)
    public void deltaThatIsNoDeltaFailsTheRebuildAndIsKept() throws Exception {
        File oldFile = write("data.bin", oldData);
        File notDelta = write("data.bin" + Rsync.DELTA_EXTENSION, newData);
        try {
            Rsync.rebuildFile(oldFile, notDelta, 1024);
            fail("rebuilt a file from a delta that is no delta");
        } catch (IOException expected) {
        }
        assertTrue(notDelta.exists());
        assertArrayEquals(oldData, Files.readAllBytes(oldFile.toPath()));
    }

    @Test(timeout = 30000)
    public void patchClosesTheDelta() throws Exception {
        File oldFile = write("data.bin", oldData);
        File delta = delta(oldFile, write("new.bin", newData), false, -1);
        Rsync.rebuildFile(oldFile, delta);
        assertArrayEquals(newData, Files.readAllBytes(oldFile.toPath()));
        File[] open = new File("/proc/self/fd").listFiles();
        Assume.assumeTrue(open != null);
        for (File fd : open) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(delta.getPath()));
            } catch (IOException closedMeanwhile) {
            }
        }
    }

    @Test(timeout = 30000)
    public void rejectsFileThatIsNoSignature() throws Exception {
        File notSignature = write("data.bin", oldData);
        try {
            Rsync.readSignatureBlockSize(notSignature);
            fail("read a block size from a file that is no signature");
        } catch (IOException expected) {
        }
        try {
            Rsync.makeDeltas(write("new.bin", newData), notSignature, new File(tmp.getRoot(), "x" + Rsync.DELTA_EXTENSION), 1024);
            fail("made a delta from a file that is no signature");
        } catch (IOException expected) {
        }
    }
}
