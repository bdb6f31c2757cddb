/*
 * Abstraction over one archive input: its File, a path string, and a directory flag.
 */
package unlimited.core.util.archive;

import java.io.File;

public interface ArchiveEntry {
	public File getFile();
	public String getPath();
	public boolean isDirectory();
}
