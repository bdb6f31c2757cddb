package unlimited.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.core.util.archive.ZipUtils;

public class RotatingLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void keepsItsFileWhenTheNextCannotBeMade() throws Exception {
        Logger base = Logger.getLogger("RotatingLoggerTest.kept");
        base.setUseParentHandlers(false);
        // each period logs into a folder of its own; that of the next pattern is missing
        new File(tmp.getRoot(), new SimpleDateFormat("ddMMyy").format(new java.util.Date())).mkdir();
        RotatingLogger rotating = new RotatingLogger(new File(tmp.getRoot(), "%d/app.log").getPath(), true, "00:00", base);
        File first = new File(rotating.getCurrentFileName());
        rotating.changePattern("12:00");
        base.info("still logged");
        assertEquals(first.getPath(), rotating.getCurrentFileName());
        assertTrue(read(first).contains("still logged"));
        rotating.close();
    }

    /** Rotation times are whole minutes, so this waits for the next one (up to a minute). */
    @Test(timeout = 120000)
    public void rollsAtTheRotationTimeAndZipsTheOldLog() throws Exception {
        if (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
            Thread.sleep(6000);
        }
        Calendar rotation = Calendar.getInstance();
        rotation.add(Calendar.MINUTE, 1);
        rotation.set(Calendar.SECOND, 0);
        rotation.set(Calendar.MILLISECOND, 0);
        Logger base = Logger.getLogger("RotatingLoggerTest");
        base.setUseParentHandlers(false);
        RotatingLogger rotating = new RotatingLogger(new File(tmp.getRoot(), "app-%d.log").getPath(), true,
                new SimpleDateFormat("HH:mm").format(rotation.getTime()), base);
        rotating.setFormatter(new LogFormatter());
        // a name without %d stays the live log after the roll
        RotatingLogger fixed = new RotatingLogger(new File(tmp.getRoot(), "fixed.log").getPath(), true,
                new SimpleDateFormat("HH:mm").format(rotation.getTime()), base);

        base.info("before the roll");
        File first = new File(rotating.getCurrentFileName());
        assertTrue(read(first).contains("before the roll"));

        Thread.sleep(rotation.getTimeInMillis() - System.currentTimeMillis() + 1500);
        base.info("after the roll");
        File second = new File(rotating.getCurrentFileName());
        assertNotEquals(first, second);
        assertTrue(read(second).contains("after the roll"));
        assertFalse(read(second).contains("before the roll"));

        File zip = new File(first.getPath() + ".zip");
        while (first.exists()) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList(first.getName()), ZipUtils.listEntries(zip));
        File out = tmp.newFolder("unzipped");
        List<File> unzipped = ZipUtils.unzip(zip, out.getPath());
        assertTrue(read(unzipped.get(0)).contains("before the roll"));
        assertTrue(read(new File(fixed.getCurrentFileName())).contains("after the roll"));
        assertFalse(new File(fixed.getCurrentFileName() + ".zip").exists());
        rotating.close();
        fixed.close();
    }
}
