package unlimited.fc.client.transfer2;

import java.util.Vector;

/**
 * The entries of a directory listing.
 */
public class FileListData extends Vector<FileEntry>
{
  public FileListData()
  {
  }

  public Vector<FileEntry> getEntries()
  {
    return this;
  }
}
