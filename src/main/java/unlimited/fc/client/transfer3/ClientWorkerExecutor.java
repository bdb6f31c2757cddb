/*
 * Runs ClientWorkers on a fixed-size pool and maps each worker's session to the worker, so
 * shutdown can stop every loop and a finished worker can be restarted for its session.
 */
package unlimited.fc.client.transfer3;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unlimited.fc.client.transfer2.TransferSession;

public class ClientWorkerExecutor extends ScheduledThreadPoolExecutor {

	HashMap<TransferSession, ClientWorker<?>> workers = new HashMap<TransferSession, ClientWorker<?>>();
	boolean shutdown = false;

	public ClientWorkerExecutor(int numClients) {
		super(numClients);
	}

	public void submit(ClientWorker<?> worker) {
		worker.setExecutor(this);
		// A second worker for the same session replaces the first one in the map.
		workers.put(worker.client, worker);
		super.execute(worker);
	}

	@Override
	public List<Runnable> shutdownNow() {

		shutdown = true;
		// Clearing each loop's running flag first lets workers end at their next check, before
		// shutdownNow interrupts them.
		for (ClientWorker worker : workers.values()) {
			worker.stop();
		}
		List<Runnable> runnables = super.shutdownNow();
		;
		try {
			while (!awaitTermination(2, TimeUnit.SECONDS)) {
				System.out.println("## WAITING FOR WORKER THREADS TO TERMINATE ...");
			}
		} catch (InterruptedException e) {
			// no action required
		}
		return runnables;
	}

	public void resubmit(TransferSession client) {
		 if(!shutdown){
			 ClientWorker worker = workers.get(client);
			 // Restarts only a worker that left its loop on its own and was not stopped; its old
			 // task is cleared and any queued copy removed before it is submitted again.
			 if(worker.finished && worker.running){
				worker.finished = false;
				worker.transfer = null;
				 remove(worker);
				 submit(worker);
			 }
		 }
	}

}
