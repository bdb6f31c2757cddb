/*
 * Orders File or FileEntry objects for a listing. An entry named ".." comes first, then
 * directories before other entries, then entries by last-modified time, ascending or descending.
 * Names matter only for the ".." check: getName for File and getPath for FileEntry.
 */
package unlimited.core.util;

import java.io.File;
import java.util.Comparator;

import unlimited.fc.client.transfer2.FileEntry;

public class FileComparator implements Comparator {

	/**
	 * Only flips the time order; directories stay ahead of files in both directions.
	 */
	boolean ascending = true;
	
	public FileComparator(boolean ascending) {
		this.ascending = ascending;
	}

	private String nameOf(Object arg0) {
		String name = null;
		if (arg0 instanceof File) {
		   File file = (File) arg0;
		   name = file.getName();
		}
		else {
		   // Anything that is not a File is cast to FileEntry, so other types throw
		   // ClassCastException.
		   FileEntry file = (FileEntry) arg0;
		   name = file.getPath();
		}
		return name;
	}

	private long modifiedOf(Object arg0) {
		if (arg0 instanceof File) {
		   return FileUtils.lastModified((File)arg0);
		}
		else {
		   return ((FileEntry) arg0).getModified();
		}
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		
		// arg0 is tested first, so two ".." entries compare as -1.
		if (nameOf(arg0).equals("..")) {
			return -1;
		}
		else if (nameOf(arg1).equals("..")) {
			return 1;
		}
		
		if (ascending) {
			if (FileUtils.isDirectory(arg0) && FileUtils.isDirectory(arg1)) {
				if (modifiedOf(arg0) < modifiedOf(arg1)) {
					return -1;
				}
				else if (modifiedOf(arg0) > modifiedOf(arg1)) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (FileUtils.isDirectory(arg0) && !FileUtils.isDirectory(arg1)) {
				return -1;
			}
			else if (!FileUtils.isDirectory(arg0) && FileUtils.isDirectory(arg1)) {
				return 1;
			}

			if (modifiedOf(arg0) < modifiedOf(arg1)) {
				return -1;
			}
			else if (modifiedOf(arg0) > modifiedOf(arg1)) {
				return 1;
			}
			else {
				return 0;
			}
		}
		else { // descending
			if (FileUtils.isDirectory(arg0) && FileUtils.isDirectory(arg1)) {
				if (modifiedOf(arg0) < modifiedOf(arg1)) {
					return 1;
				}
				else if (modifiedOf(arg0) > modifiedOf(arg1)) {
					return -1;
				}
				else {
					return 0;
				}
			}
			else if (FileUtils.isDirectory(arg0) && !FileUtils.isDirectory(arg1)) {
				return -1;
			}
			else if (!FileUtils.isDirectory(arg0) && FileUtils.isDirectory(arg1)) {
				return 1;
			}
			
			if (modifiedOf(arg0) > modifiedOf(arg1)) {
				return -1;
			}
			else if (modifiedOf(arg0) < modifiedOf(arg1)) {
				return 1;
			}
			else {
				return 0;
			}
		}
		
	}

	@Override
	public boolean equals(Object arg0) {
		// Returns false for every argument, even this comparator itself.
		return false;
	}

}
