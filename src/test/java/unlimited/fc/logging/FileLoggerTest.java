package unlimited.fc.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test(timeout = 30000)
    public void writesUserAndDevLogsAndTailsTheUserLog() throws Exception {
        Logger base = Logger.getLogger("FileLoggerTest.logs");
        base.setLevel(Level.ALL);
        FileLogger log = new FileLogger(base);
        log.setBaseDir(tmp.getRoot().getPath());
        log.setLogDir("Client");
        log.setAppName("tester");
        assertTrue(log.createLogFiles(true));

        log.logInfo("first line");
        log.debug("only for developers");
        log.log(Level.WARNING, "second line");
        log.logSevere("third line", new IllegalStateException("boom"));
        log.log(Level.INFO, "");

        File usr = new File(tmp.getRoot(), "ClientUsr.log");
        File dev = new File(tmp.getRoot(), "ClientDev.log");
        assertEquals(usr.getPath(), log.getLogFilePath());
        String user = read(usr);
        assertTrue(user, user.contains("INFO first line"));
        assertTrue(user.contains("WARNING second line"));
        assertTrue(user.contains("java.lang.IllegalStateException: boom"));
        assertFalse(user.contains("only for developers"));
        assertTrue(read(dev).contains("FINE only for developers"));

        String[] tail = log.tailLog(2);
        assertEquals(2, tail.length);
        assertTrue(tail[1], tail[1].contains("IllegalStateException") || tail[1].startsWith("\tat "));
        String[] lines = user.split("\\r?\\n");
        assertArrayEquals(new String[] { lines[lines.length - 2], lines[lines.length - 1] }, tail);
        log.flush();
    }

    @Test(timeout = 30000)
    public void idLoggerPrefixesTheClientId() throws Exception {
        FileLogger log = new FileLogger("FileLoggerTest.ids");
        log.setBaseDir(tmp.getRoot().getPath());
        assertTrue(log.initLogFiles());
        IdLogger idLog = new IdLogger(7, log);
        idLog.log(Level.INFO, "hello");
        idLog.log(Level.INFO, new StringBuffer("from a thread"));
        idLog.logThrowable(new IllegalStateException("lost"));
        assertEquals(log.getLogFilePath(), idLog.getLogFilePath());
        assertTrue(idLog.tailLog(30)[0].contains("hello"));
        log.flush();

        String user = read(new File(tmp.getRoot(), "FCLogUsr.log"));
        assertTrue(user, user.contains("INFO clientID: 7 hello"));
        assertTrue(user.contains("clientID: 7 from a thread : " + Thread.currentThread().getName()));
        assertTrue(user.contains("SEVERE clientID: 7 java.lang.IllegalStateException: lost"));

        // the log files are made again under the same name
        assertTrue(log.initLogFiles());
        assertEquals(new File(tmp.getRoot(), "FCLogUsr.log").getPath(), log.getLogFilePath());
        log.flush();
    }
}
