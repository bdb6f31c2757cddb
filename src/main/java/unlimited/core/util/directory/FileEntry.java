/*
 * Describes one entry in the file system for directory listings: its name, size, modification
 * time, permissions and link count, whether it is a symlink or special, and its child entries.
 */
package unlimited.core.util.directory;

import java.io.File;

public interface FileEntry {
	public FileEntry[] getChildren();

	public boolean isSymlink();

	public boolean isSpecial();

	public File getFile();

	public String getName();

	public FileEntry[] listChildren();

	public long getSize();

	public long getLastModified();

	public boolean isDirectory();

	public boolean canRead();

	public boolean canWrite();

	public int getLinkCount();

}
