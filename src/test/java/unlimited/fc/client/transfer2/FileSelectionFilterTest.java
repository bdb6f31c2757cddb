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
    FileSelectionFilter f = filter("*.txt;report?.csv", 0);
    assertTrue(f.matches("dir/a.txt", false, 10L, 1000L));
    assertTrue(f.matchesName("report1.csv"));
    assertFalse(f.matchesName("report12.csv"));
    assertFalse(f.matches("a.doc", false, 10L, 1000L));
    assertTrue(f.matches("docs", true, null, null));
  }

  @Test
  public void excludePatternDropsMatchingFilesAndFolders()
  {
    FileSelectionFilter f = filter("*.tmp, .svn", 1);
    assertFalse(f.matchesName("x.tmp"));
    assertTrue(f.matchesName("x.txt"));
    assertFalse(f.matches("/a/.svn", true, null, null));
    assertTrue(f.matches("/a/src", true, null, null));
    assertTrue(filter("", 1).matchesName("x.tmp"));
  }

  @Test
  public void acceptsLocalFilesAndListingEntries() throws Exception
  {
    FileSelectionFilter f = filter("*.txt", 0);
    assertTrue(f.accept(tmp.newFile("small.txt")));
    assertFalse(f.accept(tmp.newFile("small.doc")));
    assertTrue(f.accept(tmp.newFolder("sub")));

    assertTrue(f.acceptEntry(new FileEntry("note.txt", 5L, 0L, FileEntry.KIND_FILE)));
    assertFalse(f.acceptEntry(new FileEntry("note.doc", 5L, 0L, FileEntry.KIND_FILE)));
    assertTrue(f.acceptEntry(new FileEntry("folder", 4096L, 0L, FileEntry.KIND_DIRECTORY)));
  }
}
