package unlimited.fc.client.transfer3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.client.transfer.multi.event.JobTransferEvent;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.StateChangeEvent;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.logging.LogException;
import unlimited.stubs.FcServerStandIn;

/**
 * MultiClient against the FileCatalyst server stand-in.
 */
public class MultiClientTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static FcServerStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FcServerStandIn.start(0, tmp.newFolder("root"), "carol", "pw");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static File folder(String name, int files) throws Exception {
		File dir = tmp.newFolder(name);
		for (int i = 0; i < files; i++) {
			byte[] data = new byte[20000 + i];
			new Random(i).nextBytes(data);
			Files.write(new File(dir, "f" + i).toPath(), data);
		}
		return dir;
	}

	/** Job events (kind and session id) in the order they arrive. */
	static List<String> events(MultiClient client) {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		client.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				if (e instanceof JobTransferEvent) {
					events.add(e.getPropertyName() + " " + ((JobTransferEvent) e).getJobClientId());
				} else if (e instanceof StateChangeEvent) {
					TransferStatus status = new TransferStatus();
					((StateChangeEvent) e).getNewValue().accept(status);
					events.add("status " + status.getState());
				}
			}
		});
		return events;
	}

	static MultiClient loggedIn() throws Exception {
		MultiClient client = new MultiClient("127.0.0.1", server.getPort(), 3);
		client.connect();
		client.login("carol", "pw");
		client.startSession();
		return client;
	}

	static void awaitIdle(MultiClient client) throws InterruptedException {
		for (int i = 0; i < 600 && !client.isIdle(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
	}

	static int count(List<String> events, String kind) {
		int n = 0;
		synchronized (events) {
			for (String e : events) {
				n += e.startsWith(kind + " ") ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void exampleUploadsListsAndDownloadsAFolder() throws Exception {
		File up = folder("up", 4);
		File down = new File(tmp.getRoot(), "down");
		Class.forName("MultiClientExample").getMethod("main", String[].class).invoke(null, (Object) new String[] {
				"127.0.0.1", "" + server.getPort(), "carol", "pw", up.getPath(), "example", down.getPath() });
		assertEquals(4, down.list().length);
		for (File f : up.listFiles()) {
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(down, f.getName()).toPath()));
		}
	}

	@Test(timeout = 120000)
	public void spreadsJobsOverSessionsWithEventsProgressAndState() throws Exception {
		MultiClient client = loggedIn();
		List<String> events = events(client);
		client.makeDirectory("spread");
		Vector<File> files = new Vector<File>();
		Collections.addAll(files, folder("spread", 6).listFiles());
		TransferModel progress = client.upload(files, "spread", null);
		// what a front end reads while the jobs wait and run: never IDLE, and progress never falls back
		for (long done = 0, now; !client.isIdle(); done = now) {
			int status = client.getStatus();
			now = progress.getRemainingBytes();
			assertTrue("IDLE with jobs left", status != 54 || client.isIdle());
			assertTrue(now + " after " + done, now >= done);
			Thread.sleep(1);
		}
		awaitIdle(client);
		assertTrue(events.contains("status 4"));
		assertEquals(6, count(events, "job.started"));
		assertEquals(6, count(events, "job.completed"));
		HashSet<String> sessions = new HashSet<String>();
		for (String e : events) {
			if (e.startsWith("job.started")) {
				sessions.add(e);
			}
		}
		assertTrue(sessions.size() > 1);
		long bytes = 0;
		for (File f : files) {
			bytes += f.length();
		}
		assertEquals(bytes, progress.getRemainingBytes());
		assertEquals(6, progress.getConnections());
		assertEquals(54, client.getStatus());
		client.logout();
	}

	@Test
	public void retriesAFailedJobUpToItsLimitThenReportsItFailed() throws Exception {
		MultiClient client = loggedIn();
		client.setMaxBufferSize(2);
		List<String> events = events(client);
		FileListData missing = new FileListData();
		missing.add(new FileEntry("no-such-file", 10, 0, FileEntry.KIND_FILE));
		client.upload(missing, tmp.newFolder("missing").getPath(), null);
		awaitIdle(client);
		assertEquals(2, count(events, "job.retry"));
		assertEquals(1, count(events, "job.failed"));
		client.logout();
	}

	@Test(timeout = 30000)
	public void aListingOrRefreshThatFailsIsReportedNotHung() throws Exception {
		FcServerStandIn gone = FcServerStandIn.start(0, tmp.newFolder("gone"), "carol", "pw");
		MultiClient client = new MultiClient("127.0.0.1", gone.getPort(), 2);
		client.connect();
		client.login("carol", "pw");
		client.startSession();
		gone.stop();
		try {
			client.download("f0", tmp.getRoot().getPath());
			fail();
		} catch (LogException expected) {
		}
		CompositeTransfer progress = new CompositeTransfer(client);
		progress.addTransfer(1, new CompositeTransfer(client) {
			@Override
			public void refresh() {
				throw new IllegalStateException("no statistics");
			}
		});
		progress.refresh();
		client.cancel();
	}

	@Test
	public void aSetOfEntriesIsSplitAtItsFirstEntrysSize() {
		FileListData entries = new FileListData();
		entries.add(new FileEntry("a", 10, 0, FileEntry.KIND_FILE));
		entries.add(new FileEntry("b", 20, 0, FileEntry.KIND_FILE));
		assertEquals(10, TransferFactory.newClientTransfer(entries, "", null, false).getSize());
	}

	@Test
	public void aRefusedLoginIsAnErrorStateAndCloseIsFinal() throws Exception {
		MultiClient client = new MultiClient("127.0.0.1", server.getPort(), 2);
		client.connect();
		client.login("carol", "wrong");
		assertEquals(3, client.getStatus());
		client.cancel();
		assertTrue(client.getCurrentClient() instanceof ClientCleanup);
		try {
			client.connect();
			fail();
		} catch (ClientState.UnsupportedStateException expected) {
		}
	}

	@Test
	public void cancellingDropsTheQueuedJobs() throws Exception {
		MultiClient client = loggedIn();
		Vector<File> files = new Vector<File>();
		Collections.addAll(files, folder("cancel", 30).listFiles());
		client.upload(files, "", null);
		client.doResume();
		assertEquals(2, client.getStatus());
		assertEquals(0, client.getTaskCount());
		// the cancelled MultiClient takes new jobs
		File after = new File(tmp.newFolder("after"), "after");
		Files.write(after.toPath(), new byte[100]);
		client.upload(new Vector<File>(Collections.singleton(after)), "", null);
		awaitIdle(client);
		assertTrue(new File(tmp.getRoot(), "root/after").exists());
		client.cancel();
	}
}
