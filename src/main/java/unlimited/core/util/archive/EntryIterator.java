/*
 * Adapts a ListIterator of files into a ListIterator of archive entries, forwarding every move,
 * index query and mutation to the wrapped iterator. Each next or previous call wraps the returned
 * File in a fresh entry, and set and add unwrap the entry back to its File before passing it on.
 */
package unlimited.core.util.archive;

import java.io.File;
import java.util.ListIterator;

import unlimited.core.util.FileUtils;

public class EntryIterator implements ListIterator<ArchiveEntry> {

	ListIterator<File> files;
	
	public EntryIterator(ListIterator<File> listIterator) {
		this.files = listIterator;
	}

	@Override
	public boolean hasNext() {
		return files.hasNext();
	}

	@Override
	public ArchiveEntry next() {
		File next = null;
		try {
			next = files.next();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new FileEntry(next);
	}

	@Override
	public boolean hasPrevious() {
		return files.hasPrevious();
	}

	@Override
	public ArchiveEntry previous() {
		File previous = files.previous();
		if(previous ==  null)
			new Exception().printStackTrace();
		return new FileEntry(previous);
	}

	@Override
	public int nextIndex() {
		return files.nextIndex();
	}

	@Override
	public int previousIndex() {
		return files.previousIndex();
	}

	@Override
	public void remove() {
		files.remove();
	}

	@Override
	public void set(ArchiveEntry e) {
		files.set(e.getFile());
	}

	@Override
	public void add(ArchiveEntry e) {
		files.add(e.getFile());
	}
	
	/**
	 * Entry backed by a single File; its path is the absolute path and the directory test goes
	 * through FileUtils.
	 */
	protected class FileEntry implements ArchiveEntry {
		File file;
		
		public FileEntry(File file) {
			this.file = file;	
		}
		
		@Override
		public File getFile() {
			return file;
		}
		@Override
		public String getPath() {
			return file.getAbsolutePath();
		}

		@Override
		public boolean isDirectory() {
			return FileUtils.isDirectory(file);
		}
	}
}
