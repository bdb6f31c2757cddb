package unlimited.fc.client.transfer2;

/**
 * A listing entry for a symbolic link, with the path it points to.
 */
public class LinkEntry extends FileEntry
{
  private String linkTarget;

  public LinkEntry(String path, long size, long modified, int kind, String linkTarget)
  {
    super(path, size, modified, kind);
    this.linkTarget = linkTarget;
  }

  public String getLinkTarget()
  {
    return linkTarget;
  }
}
