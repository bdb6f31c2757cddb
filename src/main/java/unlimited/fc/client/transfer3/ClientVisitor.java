/*
 * Applies a transfer task to a client file cache: remote entries from node tasks are touched,
 * local files from file tasks are removed from the cache, and string-list tasks are ignored. No
 * visit reads the session argument.
 */
package unlimited.fc.client.transfer3;

import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer3.TransferTask.FileSetTask;
import unlimited.fc.client.transfer3.TransferTask.FileTask;
import unlimited.fc.client.transfer3.TransferTask.NodeSetTask;
import unlimited.fc.client.transfer3.TransferTask.NodeTask;
import unlimited.fc.client.transfer3.TransferTask.StringListTask;
import unlimited.fc.client.transfer3.TransferTask.TaskVisitor;
import unlimited.fc.client.cache.FileCache;

import java.io.File;

public class ClientVisitor implements TaskVisitor {
   private FileCache client;

   public ClientVisitor(FileCache aClient) {
      // A null cache is replaced by a no-op cache, so the visit methods can call the cache without
      // null checks.
      if (aClient != null) {
         client = aClient;
      } else {
         client = new FileCache.NoOpFileCache();
      }
   }

   @Override
   public void visit(NodeSetTask task, TransferSession s) {
      // Stopping first ends the set's background size updater, if one is running, before the loop
      // walks a copy of its items.
      task.stop();
      for (FileEntry node : task.listItems()) {
         client.touch(node);
      }
   }

   @Override
   public void visit(FileSetTask task, TransferSession s) {
      task.stop();
      for (File myFile : task.listItems()) {
         client.removeFile(myFile);
      }
   }

   @Override
   public void visit(StringListTask task, TransferSession s) {}

   @Override
   public void visit(FileTask task, TransferSession s) {
      client.removeFile(task.getItem());
   }

   @Override
   public void visit(NodeTask task, TransferSession s) {      
      client.touch(task.getItem());
   }
}
