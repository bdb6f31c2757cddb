package unlimited.fc.client.transfer2;

/**
 * One row of a (remote or local) directory listing: path, size, modification time and kind.
 */
public class FileEntry implements ListingEntry
{
  public static final int KIND_FILE = 0;
  public static final int KIND_DIRECTORY = 1;
  public static final int KIND_LINK = 2;
  public static final int KIND_ARCHIVE = 3;

  private String path;
  private long size;
  private long modified;
  private int kind;
  private String note = "";

  public FileEntry(String path, long size, long modified, int kind)
  {
    this.path = path;
    this.size = size;
    this.modified = modified;
    this.kind = kind;
  }

  public String getPath()
  {
    return path;
  }

  /**
   * The last part of the path.
   */
  public String getName()
  {
    String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
    return trimmed.substring(trimmed.lastIndexOf('/') + 1);
  }

  public long getSize()
  {
    return size;
  }

  public void setSize(long size)
  {
    this.size = size;
  }

  public long getModified()
  {
    return modified;
  }

  public boolean isDirectory()
  {
    return kind == KIND_DIRECTORY;
  }

  public boolean isFile()
  {
    return kind == KIND_FILE;
  }

  public boolean isLink()
  {
    return kind == KIND_LINK;
  }

  public boolean isArchive()
  {
    return kind == KIND_ARCHIVE;
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof FileEntry))
      return false;
    FileEntry other = (FileEntry) obj;
    return path.equals(other.path) && size == other.size && modified == other.modified && kind == other.kind;
  }

  @Override
  public int hashCode()
  {
    return path.hashCode();
  }
}
