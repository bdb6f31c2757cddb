package unlimited.core.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.client.transfer2.FileEntry;

public class FileComparatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final List<FileEntry> ENTRIES = Arrays.asList(
            new FileEntry("small-new", 10, 3000, FileEntry.KIND_FILE),
            new FileEntry("b-old", 0, 1000, FileEntry.KIND_DIRECTORY),
            new FileEntry("big-old", 500, 500, FileEntry.KIND_FILE),
            new FileEntry("..", 0, 9000, FileEntry.KIND_DIRECTORY),
            new FileEntry("a-new", 0, 2000, FileEntry.KIND_DIRECTORY),
            new FileEntry("mid", 100, 4000, FileEntry.KIND_FILE));

    @SuppressWarnings("unchecked")
    private static List<String> sorted(List<?> items, Comparator comparator) {
        List<Object> copy = new ArrayList<Object>(items);
        Collections.sort(copy, comparator);
        List<String> names = new ArrayList<String>();
        for (Object o : copy)
            names.add(o instanceof File ? ((File) o).getName() : ((FileEntry) o).getPath());
        return names;
    }

    @Test
    public void byDateWithFoldersFirst() {
        assertEquals(Arrays.asList("..", "b-old", "a-new", "big-old", "small-new", "mid"),
                sorted(ENTRIES, new FileComparator(true)));
        assertEquals(Arrays.asList("..", "a-new", "b-old", "mid", "small-new", "big-old"),
                sorted(ENTRIES, new FileComparator(false)));
    }

    @Test
    public void bySizeWithFoldersFirstByName() {
        assertEquals(Arrays.asList("..", "a-new", "b-old", "small-new", "mid", "big-old"),
                sorted(ENTRIES, new FileComparator3(true)));
        assertEquals(Arrays.asList("..", "a-new", "b-old", "big-old", "mid", "small-new"),
                sorted(ENTRIES, new FileComparator3(false)));
    }

    @Test
    public void sortsLocalFiles() throws Exception {
        File newer = tmp.newFile("newer");
        Files.write(newer.toPath(), new byte[1]);
        newer.setLastModified(2000000000000L);
        File older = tmp.newFile("older");
        Files.write(older.toPath(), new byte[300]);
        older.setLastModified(1000000000000L);
        File folder = tmp.newFolder("folder");
        List<File> files = Arrays.asList(newer, folder, older);

        assertEquals(Arrays.asList("folder", "older", "newer"), sorted(files, new FileComparator(true)));
        assertEquals(Arrays.asList("folder", "newer", "older"), sorted(files, new FileComparator3(true)));
    }
}
