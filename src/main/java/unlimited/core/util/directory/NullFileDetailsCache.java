/*
 * A FileScanner that caches nothing. Attribute lookups return null, the file queries go straight
 * to java.io.File, and scanning, prefetching and the delay setting have no effect.
 */
package unlimited.core.util.directory;

import java.io.File;

public class NullFileDetailsCache extends FileScanner {

	@Override
	protected FileAttributes getAttributes(File f) {
		// Gives null instead of a FileAttributes, so any caller of getAttributes must handle null.
		return null;
	}

	@Override
	protected void fillAttributes(File f, FileAttributes d) {

	}

	@Override
	public boolean isDirectory(File f) {
		return f.isDirectory();
	}

	@Override
	public boolean isReadable(File f) {
		return f.canRead();
	}

	@Override
	public boolean isWritable(File f) {
		return f.canWrite();
	}

	@Override
	public boolean isHiddenOrSystem(File f) {
		return f.isHidden();
	}

	@Override
	public int getCacheSize() {
		return 0;
	}

	@Override
	public int getChildCount(File f) {
		// Counts children through the base class's countChildren directly.
		return super.countChildren(f);
	}

	@Override
	public void prefetchAttributes(File f) {
		// no-op
	}

	@Override
	public void scan(File dir) {
		// no-op
	}

	@Override
	public void scanTree(File dir, ScanControl control) {
		// no-op
	}

	@Override
	public int getDelay() {
		return 0;
	}

	@Override
	public void setDelay(int millis) {
		// Any requested delay is replaced by zero, which keeps it in line with getDelay.
		super.setDelay(0);
	}

	@Override
	public boolean isRunning() {
		// Always false, because scan and scanTree start no work.
		return false;
	}

}
