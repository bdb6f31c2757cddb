package unlimited.fc.client.transfer2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSelectionFilterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static FileSelectionFilter filter(String pattern, int mode)
  {
    FileSelectionFilter f = new FileSelectionFilter();
    f.setPattern(pattern);
    f.setMatchMode(mode);
    return f;
  }

  @Test
  public void includePatternKeepsMatchingFilesAndAllFolders()
  {
    FileSelectionFilter f = filter("*.txt;report?.csv", FileSelectionFilter.MATCH_INCLUDE);
    assertTrue(f.matches("dir/a.txt", false, 10L, 1000L));
    assertTrue(f.matchesName("report1.csv"));
    assertFalse(f.matchesName("report12.csv"));
    assertFalse(f.matches("a.doc", false, 10L, 1000L));
    assertTrue(f.matches("docs", true, null, null));
  }

  @Test
  public void excludePatternDropsMatchingFilesAndFolders()
  {
    FileSelectionFilter f = filter("*.tmp, .svn", FileSelectionFilter.MATCH_EXCLUDE);
    assertFalse(f.matchesName("x.tmp"));
    assertTrue(f.matchesName("x.txt"));
    assertFalse(f.matches("/a/.svn", true, null, null));
    assertTrue(f.matches("/a/src", true, null, null));
    assertTrue(filter("", FileSelectionFilter.MATCH_EXCLUDE).matchesName("x.tmp"));
  }

  @Test
  public void dateAndSizeRangesApplyToFilesOnly()
  {
    FileSelectionFilter f = new FileSelectionFilter();
    f.setModifiedRange(1000L, 2000L);
    f.setSizeRange(10L, 100L);
    assertTrue(f.matches("a", false, 10L, 2000L));
    assertFalse(f.matches("a", false, 9L, 1500L));
    assertFalse(f.matches("a", false, 101L, 1500L));
    assertFalse(f.matches("a", false, 50L, 999L));
    assertFalse(f.matches("a", false, 50L, 2001L));
    assertTrue(f.matches("a", false, null, null));
    assertTrue(f.matches("a", true, 0L, 0L));
    assertTrue(f.inSizeRange(100L));
    assertFalse(f.inSizeRange(101L));
  }

  @Test
  public void acceptsLocalFilesAndListingEntries() throws Exception
  {
    File big = tmp.newFile("big.txt");
    java.nio.file.Files.write(big.toPath(), new byte[200]);
    File small = tmp.newFile("small.txt");
    FileSelectionFilter f = filter("*.txt", FileSelectionFilter.MATCH_INCLUDE);
    f.setSizeRange(0L, 100L);
    assertTrue(f.accept(small));
    assertFalse(f.accept(big));
    assertTrue(f.accept(tmp.newFolder("sub")));

    assertTrue(f.acceptEntry(new FileEntry("note.txt", 5L, 0L, FileEntry.KIND_FILE)));
    assertFalse(f.acceptEntry(new FileEntry("note.doc", 5L, 0L, FileEntry.KIND_FILE)));
    assertTrue(f.acceptEntry(new FileEntry("folder", 4096L, 0L, FileEntry.KIND_DIRECTORY)));
  }
}
