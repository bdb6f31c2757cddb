package unlimited.core.util.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.core.util.ListingParser;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.FileSelectionFilter;

public class FileListerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private long modified;

    @Before
    public void makeFolder() throws Exception {
        dir = tmp.newFolder("listed");
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "a.txt").toPath(), new byte[5]);
        Files.write(new File(dir, "b.log").toPath(), new byte[100]);
        Files.write(new File(dir, ".hidden").toPath(), new byte[7]);
        // this year's recent dates are listed to the minute
        modified = System.currentTimeMillis() / 60000 * 60000;
        new File(dir, "a.txt").setLastModified(modified);
    }

    private static FileSelectionFilter txtFiles() {
        FileSelectionFilter filter = new FileSelectionFilter();
        filter.setPattern("*.txt");
        return filter;
    }

    /** Entries of a listing by name, through the parser the client uses on remote listings. */
    private static Map<String, unlimited.fc.client.transfer2.FileEntry> parse(String[] lines) {
        FileListData data = ListingParser.parseListing(lines);
        Map<String, unlimited.fc.client.transfer2.FileEntry> byName = new HashMap<>();
        for (unlimited.fc.client.transfer2.FileEntry e : data)
            byName.put(e.getPath(), e);
        return byName;
    }

    @Test
    public void listsFolderInLongForm() throws Exception {
        Map<String, unlimited.fc.client.transfer2.FileEntry> entries =
                parse(FileLister.create(new FileNode(dir), null, null).listLongFormat());

        assertTrue(entries.get("sub").isDirectory());
        assertEquals(5, entries.get("a.txt").getSize());
        assertEquals(modified, entries.get("a.txt").getModified());
        assertEquals(100, entries.get("b.log").getSize());
        assertTrue(entries.containsKey(".hidden"));
    }

    @Test
    public void listsNames() throws Exception {
        List<String> names = Arrays.asList(FileLister.create(new FileNode(dir), null, null).listNames());
        assertEquals(4, names.size());
        assertTrue(names.containsAll(Arrays.asList("sub", "a.txt", "b.log", ".hidden")));

        names = Arrays.asList(FileLister.create(new FileNode(dir), txtFiles(), null).listNames());
        assertEquals(Arrays.asList("sub", "a.txt"), names);
    }

    @Test
    public void filterDropsLinesItRejects() throws Exception {
        Map<String, unlimited.fc.client.transfer2.FileEntry> entries =
                parse(FileLister.create(new FileNode(dir), txtFiles(), null).listLongFormat());
        assertEquals(entries.keySet().toString(), 2, entries.size());
        assertTrue(entries.get("sub").isDirectory());
        assertEquals(5, entries.get("a.txt").getSize());
    }

    @Test
    public void hiddenFilesOptionListsThroughJava() throws Exception {
        ListingOptions withHidden = new NullListingOptions() {
            @Override
            public boolean includeHidden() {
                return true;
            }
        };
        assertEquals(0, FileLister.create(new FileNode(new File(dir, "a.txt")), null, withHidden).listLongFormat().length);
        String[] lines = FileLister.create(new FileNode(dir), null, withHidden).listLongFormat();
        assertEquals(4, lines.length);
        Map<String, unlimited.fc.client.transfer2.FileEntry> entries = parse(lines);
        assertEquals(7, entries.get(".hidden").getSize());
        assertEquals(modified, entries.get("a.txt").getModified());
        assertTrue(entries.get("sub").isDirectory());
    }

    @Test
    public void windowsDirLinesParseIntoAttributes() throws Exception {
        WindowsDirectoryLister lister = new WindowsDirectoryLister(new FileNode(dir), null, null);
        SimpleDateFormat format = new SimpleDateFormat("M/d/yy h:mm aaa");

        FileAttributes file = lister.parseLine("10/04/2008  10:13 AM         8,031,917 1.wmv", format, 3);
        assertEquals("1.wmv", file.path);
        assertFalse(file.directory);
        assertEquals(8031917L, (long) file.length);
        assertTrue(file.readable && file.writable);
        assertEquals(new GregorianCalendar(2008, 9, 4, 10, 13).getTimeInMillis(), (long) file.lastModified);

        FileAttributes folder = lister.parseLine("02/06/2008  11:07 PM    <DIR>          banana", format, 3);
        assertTrue(folder.directory);
        assertNull(lister.parseLine("06/15/2011  08:07 AM    <DIR>          ..", format, 3));
        try {
            lister.parseLine("19 File(s)", format, 3);
            fail("summary line parsed");
        } catch (ListingException expected) {
        }
    }

    @Test
    public void lruCacheKeepsAttributesWhileNullCacheReadsThrough() throws Exception {
        LruFileDetailsCache lru = new LruFileDetailsCache();
        lru.setDelay(0); // the scan delay does not bound the cache
        NullFileDetailsCache none = new NullFileDetailsCache();
        File sub = new File(dir, "sub");
        assertEquals(0, lru.getChildCount(sub));
        assertTrue(lru.isDirectory(sub));
        new File(sub, "x").createNewFile();
        assertEquals(0, lru.getChildCount(sub));
        assertEquals(1, none.getChildCount(sub));
        assertEquals(1, lru.getCacheSize());
        assertFalse(lru.isDirectory(new File(dir, "missing")));
    }
}
