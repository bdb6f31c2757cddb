/*
 * Default ListingOptions: it leaves out hidden entries, lists both files and directories, does not
 * follow symlinks, and gives a null owner name.
 */
package unlimited.core.util.directory;

public class NullListingOptions implements ListingOptions {

	@Override
	public boolean includeHidden() {
		return false;
	}
	
	@Override
	public String getOwnerName()
	{
		return null;
	}

	@Override
	public boolean isDirectoryOnly()
	{
		return false;
	}
	
	@Override
	public boolean followSymlinks()
	{
		return false;
	}
}
