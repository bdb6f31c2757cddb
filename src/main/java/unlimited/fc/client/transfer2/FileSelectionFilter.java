package unlimited.fc.client.transfer2;

import java.io.File;

import unlimited.core.util.FileUtils;
import unlimited.core.util.StringHelper;

/**
 * Selects files by a wildcard pattern (including or excluding what it matches; several patterns may be
 * separated by ';' or ','), a range of modification times and a range of sizes. Folders are not held to the
 * date and size ranges or to an include pattern, so that they can still be descended into; an exclude
 * pattern applies to them too.
 */
public class FileSelectionFilter
{
  private static final int MATCH_INCLUDE = 0;
  private static final int MATCH_EXCLUDE = 1;

  private String pattern = "";
  private int matchMode = MATCH_INCLUDE;
  private long minModified = 0L;
  private long maxModified = Long.MAX_VALUE;
  private long minSize = 0L;
  private long maxSize = Long.MAX_VALUE;

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  /** 0 = MATCH_INCLUDE (keep what the pattern matches), 1 = MATCH_EXCLUDE (drop it) */
  public void setMatchMode(int matchMode)
  {
    this.matchMode = matchMode;
  }

  public long getMinModified()
  {
    return minModified;
  }

  public long getMaxModified()
  {
    return maxModified;
  }

  public boolean inSizeRange(long length)
  {
    return length >= minSize && length <= maxSize;
  }

  public boolean matchesName(String name)
  {
    if (pattern == null || pattern.trim().length() == 0)
      return true;
    boolean matched = false;
    for (String p : pattern.split("[;,]"))
    {
      if (p.trim().length() > 0 && StringHelper.wildcardMatch(name, p.trim()))
        matched = true;
    }
    return (matchMode == MATCH_EXCLUDE) ? !matched : matched;
  }

  /**
   * @param path name or path of the entry (its last part is matched against the pattern)
   * @param directory whether the entry is a folder, null if unknown
   * @param length size in bytes, null if unknown
   * @param lastModified modification time in millis, null if unknown
   */
  public boolean matches(String path, Boolean directory, Long length, Long lastModified)
  {
    String name = path.substring(path.lastIndexOf('/') + 1);
    if (Boolean.TRUE.equals(directory))
      return matchMode != MATCH_EXCLUDE || matchesName(name);
    return matchesName(name)
        && (length == null || inSizeRange(length))
        && (lastModified == null || (lastModified >= minModified && lastModified <= maxModified));
  }

  public boolean accept(File file)
  {
    return matches(file.getName(), FileUtils.isDirectory(file), FileUtils.length(file), FileUtils.lastModified(file));
  }

  public boolean acceptEntry(ListingEntry entry)
  {
    return matches(entry.getPath(), entry.isDirectory(), entry.getSize(), entry.getModified());
  }
}
