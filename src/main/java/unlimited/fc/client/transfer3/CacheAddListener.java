/*
 * Updates the file cache after transfer tasks, with one visit overload per task kind. Remote entry
 * tasks (NodeSetTask, NodeTask) register each entry with the session and then remove it from the
 * cache. Local file tasks (FileSetTask, StringListTask, FileTask) put each file into the cache
 * with its modification time and length. Each item is handled on its own, so one failing item does
 * not stop the rest: a NullPointerException is dropped silently, any other exception is logged at
 * FINE, and a failure of that logging is dropped too. Set tasks with more than one item log one
 * line before and a count summary after; a single item logs its own line instead.
 */
package unlimited.fc.client.transfer3;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;

import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.FileUtils;
import unlimited.fc.client.cache.FileCache;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.TransferSession;

public class CacheAddListener implements TransferTask.TaskVisitor {

	FileCache cache = null;

	public CacheAddListener(FileCache cache) {
		this.cache = cache;
	}

	@Override
	public void visit(TransferTask.NodeSetTask task, TransferSession session) {
		// add files to cache
		int size = task.getCount();
		int cnt = 0;
		// Sets of more than one item log a start line and a summary instead of one line per item;
		// with a count of 0 nothing is logged at all.
		if (size > 1) {
			logAttempt(task, session);
		}
		for (FileEntry entry : task.getItems()) {
			try {
				session.addEntry(entry);
				// The cache removal only runs after addEntry returned, and cnt only counts items
				// where both calls returned normally; for example, three entries with one throwing
				// log "added 2 of 3 successfully to cache".
				cache.remove(entry);
				cnt++;
				if (size <= 1) {
					logAddedNode(entry, session);
				}
			} catch (NullPointerException e) {
				// no action required
			} catch (Exception e) {
				try {
					// A failing logger must not abort the loop over the remaining items, so its
					// exception is swallowed.
					session.getLogger().log(Level.FINE,
							"Failed to add " + entry.getPath() + " to transfer cache due to " + ExceptionUtil.describe(e));
				} catch (Exception e2) {
					// no action required
				}
			}
		}
		if (size > 1) {
			logAddedSummary(task, session, cnt);
		}
	}

	private void logAddedNode(FileEntry entry, TransferSession session) {
		StringBuilder sb = new StringBuilder();
		// One INFO line from the entry's path, its modification time turned into a Date and its
		// size.
		sb.append("added to cache ").append(entry.getPath()).append(" modified ").append(new Date(entry.getModified()))
				.append(" of size ").append(entry.getSize());
		session.getLogger().log(Level.INFO, sb.toString());
	}

	private void logAddedFile(File f, TransferSession session) {
		StringBuilder sb = new StringBuilder();
		// Same format as logAddedNode, but with the local file's name, lastModified and length
		// read from the File itself.
		sb.append("added to cache ").append(f.getName()).append(" modified ").append(new Date(f.lastModified()))
				.append(" of size ").append(f.length());
		session.getLogger().log(Level.INFO, sb.toString());
	}

	private void logAddedSummary(TransferTask.AbstractSetTask<?, ?, ?> task, TransferSession session, int cnt) {
		StringBuilder sb = new StringBuilder();
		// cnt is the number of items that went through without exception, shown against the task's
		// total count.
		sb.append("added ").append(cnt).append(" of ").append(task.getCount()).append(" successfully to cache ");
		session.getLogger().log(Level.INFO, sb.toString());
	}

	private void logAttempt(TransferTask.AbstractSetTask<?, ?, ?> task, TransferSession session) {
		StringBuilder sb = new StringBuilder();
		sb.append("attempting to add ").append(task.getCount()).append(" files to cache ...");
		session.getLogger().log(Level.INFO, sb.toString());
	}

	@Override
	public void visit(TransferTask.FileSetTask task, TransferSession session) {
		// add files to client cache
		int size = task.getCount();
		int cnt = 0;
		if (size > 1) {
			logAttempt(task, session);
		}
		for (File f : task.getItems()) {
			try {
				// The file is marked dirty before the cache entry is written, and FileUtils
				// supplies the time and length here, unlike the other file overloads.
				FileUtils.markDirty(f);
				cache.put(f, FileUtils.lastModified(f), FileUtils.length(f));
				cnt++;
				if (size <= 1) {
					logAddedFile(f, session);
				}
			} catch (NullPointerException e) {
				// no action required
			} catch (Exception e) {
				try {
					session.getLogger().log(Level.FINE,
							"Failed to add " + f.getName() + " to transfer cache due to " + ExceptionUtil.describe(e));
				} catch (Exception e2) {
					// no action required
				}
			}
		}
		if (size > 1) {
			logAddedSummary(task, session, cnt);
		}
	}

	@Override
	public void visit(TransferTask.StringListTask task, TransferSession session) {
		// add files to client cache
		for (String filename : task.getNames()) {
			try {
				File f = new File(filename);
				cache.put(f, f.lastModified(), f.length());
				logAddedFile(f, session);
			} catch (NullPointerException e) {
				// no action required
			} catch (Exception e) {
				try {
					session.getLogger().log(Level.FINE, "Failed to add " + filename + " to transfer cache due to "
							+ ExceptionUtil.describe(e));
				} catch (Exception e2) {
					// no action required
				}
			}
		}
	}

	@Override
	public void visit(TransferTask.FileTask task, TransferSession session) {
		// add files to client cache
		File f = task.getItem();
		try {
			cache.put(f, f.lastModified(), f.length());
			logAddedFile(f, session);
		} catch (NullPointerException e) {
			// no action required
		} catch (Exception e) {
			try {
				session.getLogger().log(Level.FINE,
						"Failed to add " + f.getName() + " to transfer cache due to " + ExceptionUtil.describe(e));
			} catch (Exception e2) {
				// no action required
			}
		}
	}

	@Override
	public void visit(TransferTask.NodeTask task, TransferSession session) {

		FileEntry entry = task.getItem();
		try {
			// Same two steps as the set version: register with the session, then drop from the
			// cache; a failure in either step skips the log line.
			session.addEntry(entry);
			cache.remove(entry);
			logAddedNode(entry, session);
		} catch (NullPointerException e) {
			// no action required
		} catch (Exception e) {
			try {
				session.getLogger().log(Level.FINE,
						"Failed to add " + entry.getPath() + " to transfer cache due to " + ExceptionUtil.describe(e));
			} catch (Exception e2) {
				// no action required
			}
		}

	}

}
