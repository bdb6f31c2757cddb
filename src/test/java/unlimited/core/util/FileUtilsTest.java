package unlimited.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.Stoppable;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String md5(byte[] data, int from, int to) throws Exception {
        return FileUtils.hexString(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, from, to)));
    }

    @Test
    public void digestsOfWholeFilesAndRegions() throws Exception {
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        File f = tmp.newFile("data.bin");
        Files.write(f.toPath(), data);

        assertEquals(md5(data, 0, data.length), FileUtils.getMD5(f, null, 4096));
        assertEquals(md5(data, 70000, 90000), FileUtils.getRegionMD5(f, 70000, 20000));
        assertEquals(md5(data, 90000, data.length), FileUtils.getRegionMD5(f, 90000, 50000));
        Stoppable stopped = new Stoppable() {
            public boolean isStopRequested() {
                return true;
            }

            public boolean isAborted() {
                return false;
            }
        };
        assertNull(FileUtils.getMD5(f, stopped, 4096));
    }

    @Test
    public void permissionsAsTextOctalAndModeBits() throws Exception {
        File f = tmp.newFile("p.txt");
        assertTrue(FileUtils.setFilePermissions(f, "-rwxr-x---"));
        assertEquals(0750, FileUtils.getFilePermissions(f));
        assertTrue(FileUtils.setFilePermissions(f, "604"));
        assertEquals("rw----r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
        FileUtils.setFilePermissions(f, 0100644);
        assertEquals(0644, FileUtils.getFilePermissions(f));
        assertFalse(FileUtils.setFilePermissions(f, "rwz"));
        assertFalse(FileUtils.setFilePermissions(new File(tmp.getRoot(), "missing"), "644"));
    }

    @Test
    public void tailGivesTheLastLines() throws Exception {
        File f = tmp.newFile("t.log");
        Files.write(f.toPath(), "one\ntwo\nthree\n".getBytes("UTF-8"));
        assertArrayEquals(new String[] { "two", "three" }, FileUtils.tail(2, f));
        assertArrayEquals(new String[] { "one", "two", "three" }, FileUtils.tail(10, f));
    }

    @Test
    public void directoriesSizesAndCopies() throws Exception {
        File dir = tmp.newFolder("src");
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "a").toPath(), new byte[10]);
        Files.write(new File(dir, "sub/b").toPath(), new byte[5]);
        assertTrue(FileUtils.isDirectory(dir));
        assertTrue(FileUtils.isDirectory(new FileEntry("sub", 0, 0, FileEntry.KIND_DIRECTORY)));
        assertFalse(FileUtils.isDirectory(new FileEntry("a", 10, 0, FileEntry.KIND_FILE)));
        assertEquals(15, FileUtils.getFileSize(dir));
        assertEquals(2, FileUtils.listFiles(dir).size());

        File copy = new File(tmp.getRoot(), "copy");
        FileUtils.copyDirectory(dir, copy);
        assertEquals(15, FileUtils.getFileSize(copy));
        assertTrue(new File(copy, "sub/b").isFile());
    }
}
