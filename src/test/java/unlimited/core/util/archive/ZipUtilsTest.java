package unlimited.core.util.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.core.util.SystemHelper;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] randomBytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static String perms(File f) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
    }

    @Test(timeout = 30000)
    public void zipsIntoVolumesAndUnzipsContentsAndPermissions() throws Exception {
        File dir = tmp.newFolder("in");
        String[] modes = { "rwxr-x---", "rw-r-----", "rw-------" };
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < modes.length; i++) {
            File f = new File(dir, "file" + i + ".bin");
            Files.write(f.toPath(), randomBytes(20000, i));
            Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(modes[i]));
            files.add(f);
        }
        File target = new File(tmp.getRoot(), "out.zip");

        List<File> zipped = ZipUtils.compress(target, false, "", files, false, "/", 9, null, 30000);
        assertEquals(files, zipped);
        File[] volumes = { target, new File(ZipUtils.nextVolumeName(target.getPath())),
                new File(ZipUtils.nextVolumeName(ZipUtils.nextVolumeName(target.getPath()))) };
        assertEquals(target.getPath() + ".1", volumes[1].getPath());
        assertEquals(target.getPath() + ".2", volumes[2].getPath());

        File out = tmp.newFolder("out");
        for (int i = 0; i < volumes.length; i++) {
            assertEquals("file" + i + ".bin", ZipUtils.listEntries(volumes[i]).get(0));
            List<File> unzipped = ZipUtils.unzip(volumes[i], out.getPath(), null, true);
            assertEquals(1, unzipped.size());
        }
        for (int i = 0; i < modes.length; i++) {
            File f = new File(out, "file" + i + ".bin");
            assertArrayEquals(randomBytes(20000, i), Files.readAllBytes(f.toPath()));
            assertEquals(modes[i], perms(f));
            assertEquals(files.get(i).lastModified() / 2000, f.lastModified() / 2000);
        }
    }

    @Test(timeout = 30000)
    public void entriesWithoutUnixModeKeepDefaultPermissions() throws Exception {
        File dir = tmp.newFolder("plain");
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        File zip = new File(tmp.getRoot(), "plain.zip");
        ZipUtils.zipDirectory(zip.getPath(), dir.getPath());

        File out = tmp.newFolder("plainOut");
        List<File> unzipped = ZipUtils.unzip(zip, out.getPath(), null, true);
        assertEquals(1, unzipped.size());
        File f = unzipped.get(0);
        assertEquals("hello", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertEquals(perms(tmp.newFile("fresh.txt")), perms(f));
    }

    @Test(timeout = 30000)
    public void entriesZippedOnWindowsCarryNoUnixMode() throws Exception {
        File f = tmp.newFile("win.txt");
        File zip = new File(tmp.getRoot(), "win.zip");
        Field os = SystemHelper.class.getDeclaredField("osTypeCache");
        os.setAccessible(true);
        int was = SystemHelper.getOsType();
        os.setInt(null, SystemHelper.OS_WINDOWS);
        try {
            ZipUtils.compress(zip, false, Collections.singletonList(f), 9);
        } finally {
            os.setInt(null, was);
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals(0, zipFile.getEntry("win.txt").getUnixMode());
        }
    }

    @Test(timeout = 30000)
    public void unzipRefusesEntriesOutsideTheOutputFolder() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("../evil.txt"));
        out.write(1);
        out.closeEntry();
        out.close();
        File dest = tmp.newFolder("dest");
        try {
            ZipUtils.unzip(zip, dest.getPath());
            fail("entry outside the output folder was written");
        } catch (IOException expected) {
        }
        assertTrue(!new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test(timeout = 30000)
    public void gzipAndGunzipInPlace() throws Exception {
        File f = tmp.newFile("log.txt");
        byte[] text = "line one\nline two\nline two\nline two\n".getBytes("UTF-8");
        Files.write(f.toPath(), text);

        ZipUtils.gzipFile(f.getPath(), f.getPath());
        byte[] gz = Files.readAllBytes(f.toPath());
        assertEquals((byte) 0x1f, gz[0]);
        assertEquals((byte) 0x8b, gz[1]);

        ZipUtils.gunzipFile(f.getPath(), f.getPath());
        assertArrayEquals(text, Files.readAllBytes(f.toPath()));
    }
}
