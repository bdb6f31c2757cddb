/*
 * Wraps a java.io.File as a FileEntry and answers each query by asking that File, except the link
 * count, which comes from FileUtils.numLinks. It never reports a symlink or a special file.
 */
package unlimited.core.util.directory;

import java.io.File;

import unlimited.core.util.FileUtils;

public class FileNode implements FileEntry
{
	File file;
	
	public FileNode( File f)
	{
		file = f;
	}
	
	@Override
	public FileEntry[] getChildren()
	{
		// Always empty, whatever the File is; listChildren is the method that reads the directory.
		return new FileEntry[0];	//no children
	}
	
	@Override
	public boolean isSymlink()
	{
		return false;
	}
	
	@Override
	public boolean isSpecial()
	{
		return false;
	}
	
	@Override
	public File getFile()
	{
		return file;
	}
	
	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public FileEntry[] listChildren()
	{
		File[] list = file.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read, so callers get
		// an empty array instead of null.
		if (list == null)
			return new FileEntry[0];	//not a readable directory
		FileEntry[] entries = new FileEntry[list.length];
		for(int i = 0; i < list.length; i++)
		{
			// Each child is wrapped in a new FileNode, so children also never report symlinks or
			// special files.
			entries[i] = new FileNode(list[i]);
		}
		return entries;
	}

	@Override
	public long getSize()
	{
		return file.length();
	}

	@Override
	public long getLastModified()
	{
		return file.lastModified();
	}

	@Override
	public boolean isDirectory()
	{
		return file.isDirectory();
	}

	@Override
	public boolean canRead()
	{
		return file.canRead();
	}

	@Override
	public boolean canWrite()
	{
		return file.canWrite();
	}

	@Override
	public int getLinkCount()
	{
		return FileUtils.numLinks( file, false);
	}
}
