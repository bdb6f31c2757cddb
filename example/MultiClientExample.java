import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import unlimited.fc.client.transfer.multi.event.JobTransferEvent;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer3.MultiClient;

/**
 * What a front end does with the library: a MultiClient of three sessions uploads a local folder, lists the
 * remote folder and downloads it into another local folder.
 * Arguments: host port user password localFolder remoteFolder downloadFolder
 */
public class MultiClientExample {

	public static void main(String[] args) throws Exception {
		MultiClient client = new MultiClient(args[0], Integer.parseInt(args[1]), 3);
		client.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				if (e instanceof JobTransferEvent) {
					JobTransferEvent job = (JobTransferEvent) e;
					Throwable error = job.getNewValue().getError();
					System.out.println(e.getPropertyName() + ": " + job.getNewValue().getCount() + " file(s), session "
							+ job.getJobClientId() + (error == null ? "" : ", " + error));
				}
			}
		});
		client.connect();
		client.login(args[2], args[3]);
		client.startSession();
		if (!client.exists(args[5])) {
			client.makeDirectory(args[5]);
		}

		File[] local = new File(args[4]).listFiles();
		if (local == null) {
			System.err.println(args[4] + ": not a folder");
			System.exit(2);
		}
		Vector<File> files = new Vector<File>(Arrays.asList(local));
		follow(client, client.upload(files, args[5], null));

		client.changeDirectory(args[5]);
		FileListData remote = client.getFileList();
		System.out.println(args[5] + ": " + remote.size() + " entries");
		new File(args[6]).mkdirs();
		// under TransferSession's names, upload(listing, localFolder, ..) queues the download of the listed entries
		follow(client, client.upload(remote, args[6], null));
		client.logout();
		client.cancel();
	}

	/** Prints the progress of the queued jobs until the MultiClient is idle again. */
	static void follow(MultiClient client, TransferModel progress) throws InterruptedException {
		do {
			Thread.sleep(500);
			System.out.println(progress.getRemainingBytes() + " of " + progress.getTotalSize() + " bytes, " + client.getTaskCount() + " jobs waiting");
		} while (!client.isIdle());
	}
}
