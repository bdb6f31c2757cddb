/*
 * Settings a lister reads: hidden entries, owner name, directories only, and symlink following.
 */
package unlimited.core.util.directory;

public interface ListingOptions {
	public boolean includeHidden();
	
	public String getOwnerName();
	
	public boolean isDirectoryOnly();

	public boolean followSymlinks();
}
