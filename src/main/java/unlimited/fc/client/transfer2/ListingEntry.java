package unlimited.fc.client.transfer2;

/**
 * One item of a directory listing, as filters and listers read it.
 */
public interface ListingEntry
{
  String getPath();

  long getSize();

  long getModified();

  boolean isDirectory();

  boolean isLink();
}
