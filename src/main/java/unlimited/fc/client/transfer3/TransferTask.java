package unlimited.fc.client.transfer3;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.FileUtils;
import unlimited.core.util.WorkQueue;
import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.cache.FileCache;
import unlimited.fc.logging.ClientSettings;

/**
 * Base of one transfer unit, keyed by remote filename and transfer ID. Subclasses hold a single
 * file or entry, a set of them, or name lists, and each routes itself to the matching TaskVisitor
 * method through accept.
 */
public abstract class TransferTask {
   protected String remoteFilename;
   protected String transferUniqueID;
   private Integer priority = null;
   protected Throwable error = null;
   private int attempts = 0;
   private Integer clientId = null;
   protected boolean tracked;
   /**
    * Each task owns a dispatcher bound to itself; visitIfSame uses it to strip this task's items
    * from another task with the same remote name.
    */
   protected DispatchVisitor visitor = new DispatchVisitor();

   public String getRemoteFilename() {
      return remoteFilename;
   }

   public void start() {

   }

   public void setError(Throwable error) {
      this.error = error;
   }

   public Throwable getError() {
      return error;
   }

   public Integer getClientId() {
      return clientId;
   }

   public void setClientId(Integer clientId) {
      this.clientId = clientId;
   }

   public String getTransferUniqueID() {
      return transferUniqueID;
   }

   public boolean isTracked() {
      return true;
   }

   public void stop() {

   }

   public TransferTask(String aRemoteFilename, String aTransferUniqueID,
         boolean trackable) {
      remoteFilename = aRemoteFilename;
      transferUniqueID = aTransferUniqueID;
      tracked = trackable;
   }

   /**
    * The other task must be an instance of this task's runtime class. A subclass instance
    * therefore counts as compatible with a base-class task, but not the reverse. Set tasks
    * override this to accept any task of their own set kind.
    */
   protected boolean isCompatible(TransferTask t) {
      return getClass().isInstance(t);
   }

   /**
    * True only for compatible tasks whose remote names are equal. Two nulls match, but a null name
    * never matches a non-null one.
    */
   protected boolean isSameRemote(TransferTask t) {
      boolean same = false;
      if (isCompatible(t)) {
         // The reference check handles the both-null case before equals is reached.
         if (remoteFilename == t.remoteFilename) {
            same = true;
         } else if (remoteFilename != null) {
            same = remoteFilename.equals(t.remoteFilename);
         }
      }
      return same;
   }

   public Integer getPriority() {
      return priority;
   }

   public void setPriority(Integer priority) {
      this.priority = priority;
   }

   public int getCount() {
      return 1;
   }

   public boolean hasItems() {
      return true;
   }

   public boolean isMultiple() {
      return false;
   }

   protected TransferTask split() {
      return this;
   }

   /**
    * Drops the items that {@code cache} already holds unchanged.
    */
   abstract void applyTo(FileCache cache);

   public int getAttempts() {
      return attempts;
   }

   public void incrementAttempts() {
      attempts++;
   }

   public long getCachedSize() {
      return 0;
   }

   public long getSize() {
      return getCachedSize();
   }

   public TaskSnapshot createTaskSnapshot(ClientSettings progress, ClientSettings completion) {
      return null;
   }

   /**
    * When t has the same remote name, removes from t what this task already holds. Set tasks drop
    * the shared items, and single tasks clear an equal item.
    */
   public void visitIfSame(TransferTask t) {
      if (isSameRemote(t)) {
         visitor.dispatch(t);
      }
   }

   /**
    * Use the specified {@code visitor} to perform an action.
    * 
    * @param visitor
    *           The visitor providing an implementation of an action to
    *           perform.
    */
   public abstract void accept(TaskVisitor visitor, TransferSession s);

   /**
    * Performs an operation for each kind of task.
    */
   public interface TaskVisitor {

      /**
       * Perform an operation with a {@code TransferTask} for a
       * {@code NodeSetTask}
       * 
       * @param task
       *           The {@code NodeSetTask} this visitor will operate
       *           upon.
       */
      public void visit(NodeSetTask task, TransferSession s);

      /**
       * Perform an operation with a {@code TransferTask} for a
       * {@code FileSetTask}
       * 
       * @param task
       *           The {@code FileSetTask} this visitor will operate
       *           upon.
       */
      public void visit(FileSetTask task, TransferSession s);

      public void visit(StringListTask task, TransferSession s);

      /**
       * Perform an operation with a {@code TransferTask} for a
       * {@code FileTask}
       * 
       * @param task
       *           The {@code FileTask} this visitor will operate upon.
       */
      public void visit(FileTask task, TransferSession s);

      /**
       * Perform an operation with a {@code TransferTask} for a
       * {@code NodeTask}
       * 
       * @param task
       *           The {@code NodeTask} this visitor will operate upon.
       */
      public void visit(NodeTask task, TransferSession s);
   }

   public interface TaskSnapshot {
      public int getCount();

      public long getCachedSize();

      public void absorb(TransferTask other);

      public void process(TransferSession session);
   }

   /**
    * Carries name lists for a client rather than files. It is never trackable, its count is the
    * number of names, and applying a cache changes nothing.
    */
   public static class StringListTask extends TransferTask {
      private TransferClient target = null;

      private List<String> names = null;

      private List<String> extras = null;

      public StringListTask(TransferClient aClient,
            List<String> names, List<String> extras) {
         // Every string-list task has the empty remote name, so they all match one another in
         // isSameRemote. Dispatching between them does nothing.
         super("", "", false);
         target = aClient;
         this.names = names;
         this.extras = extras;
      }

      public TransferClient getTarget() {
         return target;
      }

      public List<String> getNames() {
         return names;
      }

      public List<String> getExtras() {
         return extras;
      }

      @Override
      public void accept(TaskVisitor visitor, TransferSession s) {
         visitor.visit(this, s);
      }

      @Override
      public int getCount() {
         return names.size();
      }

      @Override
      public void applyTo(FileCache client) {
      }
   }

   /**
    * A snapshot of a file set that never reports multiple and never splits, so it stays one unit
    * while it carries session settings. It is built untracked, so start launches no size updater.
    */
   public static class FileSetTaskView extends FileSetTask
         implements
            TaskSnapshot {

      public FileSetTaskView(List<File> set, String remoteFilename,
            String transferUniqueID, boolean recursive) {
         super(set, remoteFilename, transferUniqueID, recursive, false);
      }

      public FileSetTaskView(LinkedHashSet<File> set, String remoteFilename,
            String transferUniqueID, boolean recursive) {
         super(set, remoteFilename, transferUniqueID, recursive, false);
      }

      @Override
      public boolean isMultiple() {
         return false;
      }

      @Override
      protected TransferTask split() {
         return this;
      }

   }

   /**
    * Wrapper for a specified set of {@code FileEntry}'s. Used to provide
    * the capability of passing a list of {@code FileEntry}'s as a single
    * task.
    */
   public static class NodeSetTask extends
         AbstractSetTask<FileEntry, LinkedHashSet<FileEntry>, FileListData> {

      /**
       * Initialize this task with a list of target {@code FileEntry}'s.
       * 
       * @param set
       *           A list of remote {@code FileEntry}'s.
       * @param aRemoteDIrectory
       *           The remote name of this task.
       * @param aTransferUniqueID
       *           The unique {@code ID} associated with this {@code NodeSetTask}
       *           instance.
       */
      public NodeSetTask(FileListData set, String aRemoteDIrectory,
            String aTransferUniqueID, boolean recursive, boolean trackable) {
         // Copies the entries into an insertion-ordered set. Duplicates collapse, and the order of
         // first appearance is kept.
         this(new LinkedHashSet<FileEntry>(set), aRemoteDIrectory,
               aTransferUniqueID, recursive, trackable);
      }

      public NodeSetTask(LinkedHashSet<FileEntry> set,
            String aRemoteDIrectory, String aTransferUniqueID, boolean recursive, boolean trackable) {
         super(set, aRemoteDIrectory, aTransferUniqueID, recursive, trackable);
      }

      /**
       * Use the specified {@code visitor} to perform an action.
       * 
       * @param visitor
       *           The {@code TaskVisitor} providing an implementation
       *           to perform.
       */
      @Override
      public void accept(TaskVisitor visitor, TransferSession s) {
         visitor.visit(this, s);
      }

      @Override
      public TaskSnapshot createTaskSnapshot(ClientSettings progress, ClientSettings completion) {
         // The snapshot is built from a fresh copy of the current entries, and it receives the
         // handlers that process later applies.
         SetTaskView snap = new SetTaskView(listItems(), remoteFilename, transferUniqueID, recursive);
         snap.progressHandler = progress;
         snap.completionHandler = completion;
         return snap;
      }

      /**
       * Returns this instance if it holds at most one
       * {@code FileEntry}; otherwise removes one {@code FileEntry} and
       * returns a new {@code NodeSetTask} holding only it.
       * 
       * @return A {@code TransferTask} with a single {@code FileEntry}.
       */
      @Override
      protected TransferTask split() {
         TransferTask task = this;
         // With one entry or none there is nothing to split off, and this task is returned
         // unchanged.
         if (listItems().size() > 1) {
            LinkedHashSet<FileEntry> set = splitOne();
            // The new task inherits remote name, ID, recursion and tracking. pollItem has already
            // subtracted the entry from this task's totals.
            task = new NodeSetTask(set, remoteFilename, transferUniqueID, recursive,
                  tracked);
         }
         return task;
      }


      @Override
      protected long computeSize(LinkedHashSet<FileEntry> set) {
         long size = 0;
         synchronized (set) {
            for (FileEntry item : set) {
               size += item.getSize();
            }
         }
         return size;
      }

      @Override
      void removeCached(FileCache client) {
         // Iterates a copy because removeItem changes the live set during the loop.
         Vector<FileEntry> copy = new Vector<FileEntry>(listItems());
         for (FileEntry myNode : copy) {
            // An entry is dropped only when the cache holds it with exactly the same modification
            // time; any difference keeps it for transfer.
            if (client.isAvailable(myNode)
                  && client.getEntry(myNode).getModified() == myNode.getModified()) {
               removeItem(myNode);
            }
         }
      }

      @Override
      protected LinkedHashSet<FileEntry> createSet() {
         return new LinkedHashSet<FileEntry>();
      }

      @Override
      protected boolean isCompatible(TransferTask t) {
         return t instanceof NodeSetTask;
      }

      @Override
      protected FileListData createList() {
         return new FileListData();
      }
   }

   /**
    * A snapshot of an entry set. It is untracked, never multiple and never split, so it stays one
    * unit.
    */
   public static class SetTaskView extends NodeSetTask implements TaskSnapshot {

      public SetTaskView(FileListData set, String remoteFilename,
            String transferUniqueID, boolean recursive) {
         super(set, remoteFilename, transferUniqueID, recursive, false);
      }

      public SetTaskView(LinkedHashSet<FileEntry> set, String remoteFilename,
            String transferUniqueID, boolean recursive) {
         super(set, remoteFilename, transferUniqueID, recursive, false);
      }

      @Override
      public boolean isMultiple() {
         return false;
      }

      @Override
      protected TransferTask split() {
         return this;
      }
   }

   /**
    * Wrapper for a specified set of {@code File}'s. Used to provide the
    * capability of passing a list of {@code File}'s as a single task.
    */
   public static class FileSetTask extends
         AbstractSetTask<File, LinkedHashSet<File>, List<File>> {
      /**
       * Initialize this task with a list of target {@code File}'s.
       * 
       * @param set
       *           A list of {@code File}'s.
       * @param remoteDir
       *           The remote name of this task.
       * @param tid
       *           The unique {@code ID} associated with this
       *           {@code FileSetTask} instance.
       */
      public FileSetTask(List<File> set, String remoteDir, String tid,
            boolean recursive, boolean trackable) {
         // Copies the list into an insertion-ordered set; duplicate files collapse to one.
         this(new LinkedHashSet<File>(set), remoteDir, tid, recursive,
               trackable);
      }

      public FileSetTask(LinkedHashSet<File> set, String remoteDir,
            String tid, boolean recursive, boolean trackable) {
         super(set, remoteDir, tid, recursive, trackable);
      }

      @Override
      public long getCachedSize() {
         return cachedSize;
      }

      /**
       * Use the specified {@code visitor} to perform an action.
       * 
       * @param visitor
       *           The {@code TaskVisitor} providing an implementation
       *           to perform.
       */
      @Override
      public void accept(TaskVisitor visitor, TransferSession s) {
         visitor.visit(this, s);
      }

      @Override
      public TaskSnapshot createTaskSnapshot(ClientSettings progress, ClientSettings completion) {
         FileSetTaskView snap = new FileSetTaskView(listItems(), remoteFilename,
               transferUniqueID, recursive);
         snap.progressHandler = progress;
         snap.completionHandler = completion;
         return snap;
      }

      @Override
      protected TransferTask split() {
         TransferTask task = this;
         if (fileCount > 1) {
            LinkedHashSet<File> set = splitOne();
            task = new FileSetTask(set, remoteFilename, transferUniqueID,
                  recursive, tracked);
         }
         return task;
      }


      @Override
      protected long computeSize(LinkedHashSet<File> set) {
         long size = 0;
         synchronized (set) {
            for (File item : set) {
               if (recursive && FileUtils.isDirectory(item)) {
                  try {
                     size += computeSize(new LinkedHashSet<File>(
                           FileUtils.listFiles(item)));
                  } catch (IOException e) {
                     e.printStackTrace();
                     Logger.getLogger(TransferTask.class.getName()).log(
                           Level.SEVERE, null, e);
                  }
               } else {
                  size += FileUtils.length(item);
               }
            }
         }
         return size;
      }

      @Override
      void removeCached(FileCache client) {
         // Iterates a copy because removeItem changes the live set during the loop.
         Vector<File> copy = new Vector<File>(listItems());
         for (File myFile : copy) {
            // A file is dropped only when its cached entry's modification time equals the file's
            // current one.
            if (client.isFileCached(myFile)
                  && client.getFileEntry(myFile).getModified() == FileUtils.lastModified(myFile,
                        false)) {
               removeItem(myFile);
            }
         }
      }

      @Override
      protected LinkedHashSet<File> createSet() {
         return new LinkedHashSet<File>();
      }

      @Override
      protected boolean isCompatible(TransferTask t) {
         return t instanceof FileSetTask;
      }

      @Override
      protected List<File> createList() {
         return new LinkedList<File>();
      }
   }

   /**
    * Set-backed task. The set is locked for every copy and removal. cachedSize and fileCount move
    * by one item per add or remove and never go below zero. skipped counts directories, which
    * getCount excludes.
    */
   public static abstract class AbstractSetTask<FileType, SetType extends LinkedHashSet<FileType>, ListType extends List<FileType>>
         extends
            TransferTask {

      /**
       * Collections of files for transfer, as defined by
       * {@code FileType}.
       */
      private SetType items;

      /**
       * Flags if directories are expanded recursively.
       */
      protected boolean recursive = true;

      /**
       * Counts the number of directories contained in the container.
       */
      protected int skipped = 0;

      /**
       * Settings applied to a session when it is processed.
       */
      protected ClientSettings progressHandler = null;

      protected ClientSettings completionHandler = null;

      /**
       * Stores the cumulative calculation of the total size on disk of
       * this task.
       */
      protected long cachedSize = 0;

      /**
       * Stores the total number of files contained in this task.
       */
      protected int fileCount = 0;

      protected long lastUpdate = System.currentTimeMillis();

      protected SizeUpdater sizeUpdater = null;

      /**
       * Background loop that recomputes the size about every 5 s. It ends when stop is called or
       * when the set becomes empty, whichever comes first.
       */
      class SizeUpdater implements Runnable {
         boolean stopped = false;

         @Override
         public void run() {
            Thread.currentThread().setName("Size updater");
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
            // An emptied set ends the loop even if stop is never called.
            while (!stopped && hasItems()) {
               try {
                  // Stale means 500 ms since the last update. With a 5 s sleep this is normally
                  // true on each round, unless something else refreshed the size just before.
                  if (isSizeStale()) {
                     updateSize();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               try {
                  // An interrupt is only logged and the loop continues; only stop or an empty set
                  // ends it.
                  Thread.sleep(5000);
               } catch (InterruptedException e) {
                  Logger.getLogger(TransferTask.class.getName()).log(
                        Level.SEVERE, null, e);
               }
            }
         }

         public void stop() {
            stopped = true;
         }
      }

      @Override
      public void stop() {
         // Dropping the reference makes getCachedSize fall back to recomputing on demand.
         if (sizeUpdater != null) {
            sizeUpdater.stop();
            sizeUpdater = null;
         }
      }

      protected void addItemSize(FileType item) {
         if (item instanceof File) {
            addFileSize((File) item);
         } else if (item instanceof FileEntry) {
            addNodeSize((FileEntry) item);
         }
      }

      private void subtractSize(long size) {
         adjustSize(size, -1);
      }

      private void addSize(long size) {
         adjustSize(size, 1);
      }

      /**
       * Recomputes from a copy, so the live set is not held during a slow directory walk. On
       * failure, both the old total and the timer stay as they were.
       */
      public void updateSize() {
         try {
            cachedSize = computeSize(snapshotItems());
            resetTimer();
         }

         catch (Exception e) {
            e.printStackTrace();
         }

      }

      void resetTimer() {
         lastUpdate = System.currentTimeMillis();
      }

      private boolean isSizeStale() {
         return (System.currentTimeMillis() - lastUpdate) >= 500;
      }

      protected abstract long computeSize(SetType set);

      /**
       * Moves one item in or out: size times shift goes to the total, and shift goes to the count.
       * Both are clamped at zero. For example, a file added at 100 bytes and removed at 150 would
       * give -50, which becomes 0.
       */
      private void adjustSize(long size, int fileShift) {
         cachedSize += size * fileShift;
         fileCount += fileShift;
         if (cachedSize < 0) {
            cachedSize = 0;
         }
         if (fileCount < 0) {
            fileCount = 0;
         }
      }

      private void addFileSize(File myFile) {
         addSize(FileUtils.length(myFile));
      }

      private void addNodeSize(FileEntry myNode) {
         addSize(myNode.getSize());
      }

      protected void addItemSizes(SetType set) {
         for (FileType item : set) {
            addItemSize(item);
         }
      }

      /**
       * Removing a directory also lowers skipped, so getCount keeps excluding only the directories
       * still present.
       */
      protected void subtractItem(FileType item) {
         if (FileUtils.isDirectory(item)) {
            decrementSkipped();
         }
         if (item instanceof File) {
            subtractFileSize((File) item);
         } else if (item instanceof FileEntry) {
            subtractNodeSize((FileEntry) item);
         }
      }

      private void subtractNodeSize(FileEntry myNode) {
         subtractSize(myNode.getSize());
      }

      private void subtractFileSize(File myFile) {
         subtractSize(FileUtils.length(myFile));
      }

      protected void subtractItems(SetType set) {
         for (FileType item : set) {
            subtractItem(item);
         }
      }

      protected void decrementSkipped() {
         if (skipped > 0) {
            skipped--;
         }
      }

      /**
       * Combine the task specified by {@code other} with this task. This
       * task adds all items and the skipped count of {@code other} to
       * itself; afterwards {@code other} is stopped.
       * 
       * @param other
       *           The task to combine with.
       */
      public void absorb(TransferTask other) {
         if (other instanceof AbstractSetTask) {
            try {
               @SuppressWarnings("unchecked")
               AbstractSetTask<FileType, SetType, ListType> otherTask = (AbstractSetTask<FileType, SetType, ListType>) other;
               // Sizes are added before the items join the set.
               addItemSizes(otherTask.getItems());
               synchronized (items) {
                  getItems().addAll(otherTask.listItems());
               }
               skipped += otherTask.skipped;
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
               // The other task is stopped even when merging fails.
               other.stop();
            }

         }
      }

      /**
       * Needs both handlers set, which createTaskSnapshot does. Progress settings apply only when
       * the completion settings are not secure. Every non-null session then gets auto-resume on,
       * resume-transfers off and the longest possible timeout. A null session is ignored.
       */
      public void process(TransferSession session) {
         if (session != null) {
            if (!completionHandler.secure) {
               progressHandler.applyTo(session);
            }
            session.setAutoResume(true);
            session.setResumeTransfers(false);
            session.setTimeout(Long.MAX_VALUE);
         }
      }

      @Override
      public long getSize() {

         long size = 0;
         // With several items, only the first item's size in insertion order is reported.
         if (isMultiple()) {
            FileType first = items.iterator().next();
            size = first instanceof FileEntry ? ((FileEntry) first).getSize() : FileUtils.getFileSize((File) first);
         } else {
            size = super.getSize();

         }

         return size;
      }

      /**
       * Remove an item from underlying {@code SetType} and decrement
       * the file count and cached size totals of this task.
       * 
       * @param item
       *           The target item.
       */
      protected void removeItem(FileType item) {
         // Totals change only when the item was actually present, so removing it twice subtracts
         // once.
         boolean removed = false;
         synchronized (items) {
            removed = items.remove(item);
         }
         if (removed) {
            subtractItem(item);
         }
      }

      /**
       * Remove the next available item from the underlying
       * {@code SetType} and decrement the file count and cached size
       * totals of this task.
       * 
       * 
       * @return The next available item.
       */
      protected FileType pollItem() {
         // The set must not be empty; otherwise next throws NoSuchElementException.
         FileType item = items.iterator().next();
         boolean removed = false;
         synchronized (items) {
            removed = items.remove(item);
         }
         if (removed) {
            subtractItem(item);
         }
         return item;
      }

      protected void markSkipped() {
         // skipped never exceeds fileCount, which keeps getCount from going negative.
         if (getFileCount() > skipped) {
            skipped++;
         }
      }

      private int getFileCount() {
         return fileCount;
      }

      @Override
      public boolean isTracked() {
         return recursive;

      }

      /**
       * The set is used as given, not copied. recursive must be assigned before countDirectories,
       * which counts directories only when it is true.
       */
      public AbstractSetTask(SetType set, String remoteFile, String tid,
            boolean recursive, boolean trackable) {
         super(remoteFile, tid, trackable);
         items = set;
         addItemSizes(set);
         this.recursive = recursive;
         countDirectories();
      }

      /**
       * Start this task.
       */
      @Override
      public void start() {
         // A background updater runs only for tracked tasks with more than one item; other tasks
         // compute their size on demand.
         if (items.size() > 1 && tracked) {
            sizeUpdater = new SizeUpdater();
            WorkQueue.getInstance().executeOnDefault(sizeUpdater);
         }
      }

      /**
       * Used to create a new {@code SetType}.
       */
      protected abstract SetType createSet();

      /**
       * Used to create a new {@code ListType}.
       */
      protected abstract ListType createList();

      protected SetType getItems() {
         return items;
      }

      /**
       * Returns a copy of the set of items in this task instance.
       * 
       * @return The copied {@code SetType}
       */
      public final SetType snapshotItems() {
         // Copies under the set's lock, so callers can iterate the result without holding it.
         SetType set = createSet();
         synchronized (items) {
            set.addAll(items);
         }
         return set;
      }

      /**
       * Returns a copy of the items in this task instance as a
       * {@code ListType}.
       * 
       * @return The copied {@code ListType}
       */
      public final ListType listItems() {
         // Copies under the set's lock, so callers can iterate the result without holding it.
         ListType list = createList();
         synchronized (items) {
            list.addAll(items);
         }
         return list;
      }

      /**
       * Counts the contained directories as skipped items when
       * recursive.
       */
      protected void countDirectories() {
         if (recursive) {
            for (FileType item : items) {
               if (FileUtils.isDirectory(item)) {
                  markSkipped();
               }
            }
         }
      }

      /**
       * Removes the next item from this task and returns a new set
       * holding only that item.
       * 
       * @return A {@code SetType} with the removed item.
       */
      protected SetType splitOne() {
         // pollItem has already taken the item out of this task's totals; the task built from the
         // returned set counts it in its constructor.
         FileType item = pollItem();
         SetType set = createSet();
         set.add(item);
         return set;
      }

      /**
       * Removes from {@code other} all items contained in this task.
       * 
       * @param other
       *           Task to be removed from
       */
      protected void mergeInto(
            AbstractSetTask<FileType, SetType, ListType> other) {
         // The other task rebuilds its totals from what remains.
         other.removeItems(items);
      }

      /**
       * Completely remove the items contained in {@code set} from this
       * task, and recompute the file count and cached size.
       * 
       * @param set
       *           Items to absolutely remove.
       */
      protected void removeItems(SetType set) {
         // Totals are rebuilt from the remaining items instead of being subtracted; skipped is
         // left as it is.
         fileCount = 0;
         cachedSize = 0;
         synchronized (items) {
            items.removeAll(set);
         }
         addItemSizes(items);
      }

      /**
       * Tests whether there are any items in this task.
       * 
       * @return {@code true} if this task has files to transfer,
       *         otherwise {@code false}
       */
      @Override
      public boolean hasItems() {
         return !items.isEmpty();
      }

      /**
       * Tests whether the number of items is greater than one.
       * 
       * @return {@code true} if the number of items is greater than
       *         one, otherwise {@code false}.
       */
      @Override
      public boolean isMultiple() {
         return items.size() > 1;
      }

      @Override
      public int getCount() {
         // Directories counted as skipped are excluded. For example, 5 items of which 2 are
         // directories gives 3.
         return getFileCount() - skipped;
      }

      @Override
      public long getCachedSize() {
         // With no updater running, a read more than 500 ms after the last update recomputes
         // synchronously. While one runs, the last computed value is returned.
         if (sizeUpdater == null && isSizeStale()) {
            updateSize();
         }
         return cachedSize;
      }

      @Override
      public String toString() {
         return getClass().getSimpleName() + " [files=" + items
               + ", remoteFilename=" + remoteFilename
               + ", transferUniqueID=" + transferUniqueID + "]";
      }

      /**
       * Removes the items that {@code client} already holds unchanged.
       * 
       * @param client
       *           Client file cache to apply to.
       */
      @Override
      public void applyTo(FileCache client) {
         if (client != null) {
            removeCached(client);
         }
      }

      /**
       * Iterate through all contained items and remove those that
       * {@code client} holds with the same modification time.
       * 
       * @param client
       *           Client to use to determine if an item is already
       *           available.
       */
      abstract void removeCached(FileCache client);

   }

   /**
    * Wrapper for a specified {@code File}. Used to provide the
    * capability of passing a {@code File} as a single task.
    */
   public static class FileTask extends SingleItemTask<File> {
      /**
       * Initialize this task with a single target {@code File}.
       * 
       * @param file
       *           Target {@code File}.
       * @param remoteFilename
       *           The remote name of this task.
       * @param aTransferUniqueID
       *           The unique {@code ID} associated with this
       *           {@code FileTask} instance.
       */
      public FileTask(File file, String remoteFilename,
            String aTransferUniqueID, boolean trackable) {
         super(file, remoteFilename, aTransferUniqueID, trackable);
      }

      /**
       * Use the specified {@code visitor} to perform an action.
       * 
       * @param visitor
       *           The {@code TaskVisitor} providing an implementation
       *           to perform.
       */
      @Override
      public void accept(TaskVisitor visitor, TransferSession s) {
         visitor.visit(this, s);
      }

      @Override
      public long getCachedSize() {
         // The length is read from disk on each call, not stored.
         return FileUtils.length(item);
      }

      @Override
      public void applyTo(FileCache client) {
         // A cached file with an identical modification time is cleared, which makes hasItems
         // false.
         if (client != null && client.isFileCached(item)) {
            if (client.getFileEntry(item).getModified() == FileUtils
                  .lastModified(item, false)) {
               item = null;
            }
         }
      }
   }

   /**
    * Wrapper for a specified {@code FileEntry}. Used to provide the
    * capability of passing a {@code FileEntry} as a single task.
    */
   public static class NodeTask extends SingleItemTask<FileEntry> {

      /**
       * Initialize this task with a single target {@code FileEntry}.
       * 
       * @param node
       *           Target {@code FileEntry}.
       * @param aLocalDirectory
       *           The remote name of this task.
       * @param aTransferUniqueID
       *           The unique {@code ID} associated with this
       *           {@code NodeTask} instance.
       */
      public NodeTask(FileEntry node, String aLocalDirectory,
            String aTransferUniqueID, boolean trackable) {
         super(node, aLocalDirectory, aTransferUniqueID, trackable);
      }

      /**
       * Use the specified {@code visitor} to perform an action.
       * 
       * @param visitor
       *           The {@code TaskVisitor} providing an implementation
       *           to perform.
       */
      @Override
      public void accept(TaskVisitor visitor, TransferSession s) {
         visitor.visit(this, s);
      }

      @Override
      void applyTo(FileCache client) {
         // A cached entry with an identical modification time is cleared, which makes hasItems
         // false.
         if (client != null && client.isAvailable(item)
               && client.getEntry(item).getModified() == item.getModified()) {
            item = null;
         }
      }

      public String getRemoteName() {
         return super.getRemoteFilename();
      }

      public String getNodeName() {
         return item.getName();
      }
   }

   /**
    * Base for tasks that hold a single item.
    * 
    * @param <FileType>
    *           The type of element contained by this task.
    */
   public abstract static class SingleItemTask<FileType> extends TransferTask {
      /**
       * Target file for transfer
       */
      protected FileType item = null;

      /**
       * Initialize this task with a single target entry.
       * 
       * @param target
       *           Target entry.
       * @param aLocalDirectory
       *           The remote name of this task.
       * @param aTransferUniqueID
       *           The unique {@code ID} associated with this
       *           {@code SingleItemTask} instance.
       */
      public SingleItemTask(FileType target, String aLocalDirectory,
            String aTransferUniqueID, boolean trackable) {
         super(aLocalDirectory, aTransferUniqueID, trackable);
         item = target;
      }

      /**
       * Get the contained entry.
       * 
       * @return The contained entry.
       */
      public FileType getItem() {
         return item;
      }

      @Override
      public boolean hasItems() {
         return item != null;
      }
   }

   /**
    * Removes from a visited task the items that this task already
    * holds.
    */
   public class DispatchVisitor implements TaskVisitor {

      @Override
      public void visit(NodeSetTask task, TransferSession s) {
         ((NodeSetTask) TransferTask.this).mergeInto(task);
      }

      @Override
      public void visit(FileSetTask task, TransferSession s) {
         ((FileSetTask) TransferTask.this).mergeInto(task);
      }

      @Override
      public void visit(FileTask task, TransferSession s) {
         if (((FileTask) TransferTask.this).item
               .equals(task.item)) {
            // Clearing the visited task's item makes its hasItems false.
            task.item = null;
         }
      }

      @Override
      public void visit(NodeTask task, TransferSession s) {
         if (((NodeTask) TransferTask.this).item
               .equals(task.item)) {
            // Clearing the visited task's item makes its hasItems false.
            task.item = null;
         }
      }

      @Override
      public void visit(StringListTask task, TransferSession s) {}

      public void dispatch(TransferTask t) {
         // No session is passed; none of these visit methods reads it.
         t.accept(this, null);
      }
   }

}
