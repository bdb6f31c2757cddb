/*
 * Expires pending responses once their key's timeout has elapsed. schedule queues a TimeoutTask on
 * a single static pool of five threads shared by every instance. When the task fires, a key still
 * in pending is moved to timeouts: pollResponse removes it but keeps its flag, and storeResponse
 * then lowers the flag and wakes waiters.
 */
package unlimited.core.util.response;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unlimited.core.util.comm.MetaDataCommandResponse;

public class TimeoutScheduler {
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5);
	
	public void schedule(ResponseKey key, ResponseQueue.ResponseMap pending, ResponseQueue.ResponseMap timeouts) {
		TimeoutTask task =  new TimeoutTask(key, pending, timeouts);
		executor.schedule(task, key.getTimeoutMillis(), TimeUnit.MILLISECONDS);
	}
	
	public class TimeoutTask implements Runnable {
		private ResponseQueue.ResponseMap pending = null;
		private ResponseQueue.ResponseMap timeouts = null;
		private ResponseKey key;

		public TimeoutTask(ResponseKey key, ResponseQueue.ResponseMap pending, ResponseQueue.ResponseMap timeouts) {
			this.pending = pending;
			this.timeouts = timeouts;
			this.key = key;
		}

		@Override
		public void run() {
			if (pending.containsKey(key)) {
				MetaDataCommandResponse response = pending.pollResponse(key);
				// Another thread may have removed the key between containsKey and pollResponse. A
				// reply that was received but not yet taken is still in pending, so it is moved
				// too.
				if (response!=null)
					timeouts.storeResponse(key, response);
			}
		}
	}
}
