package unlimited.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.LinkEntry;

public class ListingParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String FILE_LINE = "-rw-r--r--   1 owner group     1234 Jan 02 11:51 notes 2.txt";
    private static final String[] UNIX = {
            "total 16",
            FILE_LINE,
            "drwxr-xr-x   3 owner group     4096 Mar 15  2019 photos",
            "lrwxrwxrwx   1 owner group       11 Jan 02 09:05 latest -> photos/2019",
    };

    private static long time(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
    }

    private static void assertEntry(FileEntry e, String path, long size, long modified) {
        assertEquals(path, e.getPath());
        assertEquals(path + " size", size, e.getSize());
        assertEquals(path + " date", modified, e.getModified());
    }

    @Test
    public void parsesUnixListingWithFoldersFirst() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        FileListData entries = ListingParser.parseListingInDir(UNIX, "/remote/");

        assertEquals(3, entries.size());
        assertEntry(entries.get(0), "photos", 4096, time(2019, Calendar.MARCH, 15, 0, 0));
        assertTrue(entries.get(0).isDirectory());
        assertEquals("/remote/photos", entries.get(0).getNote());
        assertEntry(entries.get(1), "latest", 11, time(year, Calendar.JANUARY, 2, 9, 5));
        assertTrue(entries.get(1).isLink());
        assertEquals("/remote/latest", entries.get(1).getNote());
        assertEntry(entries.get(2), "notes 2.txt", 1234, time(year, Calendar.JANUARY, 2, 11, 51));
        assertTrue(entries.get(2).isFile());
    }

    @Test
    public void parsesWindowsListingSkippingParentFolder() {
        FileListData entries = ListingParser.parseListing(new String[]{
                "06-15-11  08:07AM       <DIR>          banana",
                "06-15-11  08:07AM       <DIR>          ..",
                "10-04-08  10:13PM             65109 Banner Head.png",
        });

        assertEquals(2, entries.size());
        assertEntry(entries.get(0), "banana", 0, time(2011, Calendar.JUNE, 15, 8, 7));
        assertTrue(entries.get(0).isDirectory());
        assertEntry(entries.get(1), "Banner Head.png", 65109, time(2008, Calendar.OCTOBER, 4, 22, 13));
        assertTrue(entries.get(1).isFile());
    }

    @Test
    public void datesDoNotDependOnTheDefaultLocale() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("th", "TH"));
        // a fresh copy of the class, made under that locale
        try (URLClassLoader fresh = new URLClassLoader(
                new URL[]{ListingParser.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
            java.lang.reflect.Method parse = Class.forName(ListingParser.class.getName(), true, fresh)
                    .getMethod("parseSingleEntry", String.class, String.class, String.class);
            Object dos = parse.invoke(null, "10-04-08  10:13PM             65109 Banner Head.png", null, "");
            Object unix = parse.invoke(null, FILE_LINE, null, "");
            assertEquals(time(2008, Calendar.OCTOBER, 4, 22, 13), dos.getClass().getMethod("getModified").invoke(dos));
            assertEquals(time(year, Calendar.JANUARY, 2, 11, 51), unix.getClass().getMethod("getModified").invoke(unix));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void wildcardFilterKeepsMatchingNames() {
        FileListData entries = ListingParser.parseListingWithPrefix(UNIX, "*.txt", "");
        assertEquals(1, entries.size());
        assertEquals("notes 2.txt", entries.get(0).getPath());

        assertTrue(ListingParser.matchesDateFilter(FILE_LINE, "notes*"));
        assertFalse(ListingParser.matchesDateFilter(FILE_LINE, "*.doc"));
        assertEquals(null, ListingParser.parseSingleEntry(FILE_LINE, "*.doc", ""));
    }

    @Test
    public void docteraArchiveBecomesLinkToItsDocument() {
        FileEntry e = ListingParser.parseSingleEntry(
                "-rw-r--r-- 1 owner group 100 Jan 02 11:51 docs_my__report.txt.doctera1234.zip", null, "");
        assertTrue(e.isArchive());
        assertEquals("docs/my_report.txt", e.getPath());
        assertEquals("1234", ((LinkEntry) e).getLinkTarget());
        assertEquals("1234/docs/my_report.txt", e.getNote());
    }

    @Test
    public void symlinkToFolderIsResolvedAsFolder() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "sub").mkdir();
        Files.createSymbolicLink(new File(dir, "link").toPath(), new File("sub").toPath());
        String line = "lrwxrwxrwx 1 owner group 3 Jan 02 11:51 link -> sub";

        String resolved = ListingParser.resolveSymlink(line, dir.getCanonicalPath());
        assertEquals("drwxrwxrwx 1 owner group 3 Jan 02 11:51 link", resolved);
        assertTrue(ListingParser.parseSingleEntry(resolved, null, "").isDirectory());
    }
}
