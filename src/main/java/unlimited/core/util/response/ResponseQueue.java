/*
 * Tracks acknowledged requests until their replies are taken. enqueue stores a pending placeholder
 * response under the request's key, raises a flag for it, and, when the timeout is finite and
 * positive, schedules a task that moves the entry from responses to timedOut. receive stores the
 * real reply and lowers the flag. take, run through the returned FutureTask, waits on that flag
 * and then returns the reply or throws. Both ResponseMaps share timeoutSubjects, so a flag raised
 * through one map can be released through the other.
 */
package unlimited.core.util.response;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

import unlimited.core.util.SyncValue;
import unlimited.core.util.comm.MetaDataCommandResponse;
import unlimited.core.util.comm.Message;
import unlimited.core.util.comm.RequestMessage;

/**
 * Manages RequestMessages and their MetaDataCommandResponses
 * Receives matching responses and provides FutureTasks for them
 * Handles timeouts using scheduler executor.
 */
public class ResponseQueue {
	/** Flags that correspond to responses */	 
	private ConcurrentHashMap<ResponseKey, SyncValue<Boolean>> timeoutSubjects = new ConcurrentHashMap<ResponseKey, SyncValue<Boolean>>();
	/** Long IDs qualified by timeouts for responses that have been received or are pending */  
	private ResponseMap responses = new ResponseMap(timeoutSubjects);
	/** Long IDs qualified by timeouts where the time has elapsed upon request timeout */  
	private ResponseMap timedOut = new ResponseMap(timeoutSubjects);		
	/** Monitors responses for timeouts */
	private TimeoutScheduler timeoutScheduler = new TimeoutScheduler();
	
	/**
	 * Keys match on request ID only (see ResponseKey.equals), so a second request whose ID is
	 * already in responses is rejected even if its timeout differs. Requests that need no ack get
	 * null and are never tracked. The returned task is not started here; take runs only when the
	 * caller runs it.
	 */
	public FutureTask<MetaDataCommandResponse> enqueue(RequestMessage request) throws ResponseTimeoutException {
		if (request.isAckRequired()) {
			MetaDataCommandResponse response = request.toResponse();
			ResponseKey key = keyFor(response);
			if (responses.containsKey(key)) {
				throw new ResponseTimeoutException("Response is already queued " + key.toString());
			} else {
				response.setPending(true);
				responses.putResponse(key, response);
				if (key.hasTimeout()) {
					timeoutScheduler.schedule(key, responses, timedOut);
				}
				return createFutureTask(response);
			}
		} else {
			return null;
		}
	}	
	
	public void receive(MetaDataCommandResponse response) throws ResponseTimeoutException {
		response.setPending(false);
		ResponseKey key = keyFor(response);
		// timedOut is checked first, so a reply that arrives after its timeout lands there and
		// take still reports it as timed out.
		if (timedOut.containsKey(key)) {
			timedOut.storeResponse(key, response);
		} else if (responses.containsKey(key)) {
			responses.storeResponse(key, response);			
		} else {
			throw new ResponseTimeoutException("Not expecting this response " + response);
		}		
	}

	public MetaDataCommandResponse take(Message message) throws ResponseTimeoutException, InterruptedException, TimeoutException {
		ResponseKey key = keyFor(message);			
		if (timedOut.containsKey(key)) {			
			timedOut.remove(key);
			throw new TimeoutException("Response timed out " + message);
		} else if (responses.containsKey(key)) {				
			// Example: ID 7 with a 500 ms timeout. A reply at 200 ms lowers the flag,
			// awaitIfPending returns true, and the recursive take removes and returns the reply.
			// With no reply by 500 ms, the timeout task moves 7 to timedOut and the retry throws
			// TimeoutException.
			return responses.awaitIfPending(key) ? take(message) : responses.remove(key);
		} else {				
			throw new ResponseTimeoutException("Not expecting this response");
		}		
	}

	private ResponseKey keyFor(Message message) {
		return new ResponseKey(message.getMessageId(), message.getTimeout());
	}
	
	private void clearAll() {
		responses.clear();
		timedOut.clear();
		// Flags are lowered before clearing so any thread blocked in take wakes up; its retry then
		// finds neither map holding the key and throws ResponseTimeoutException.
		for (ResponseKey key : timeoutSubjects.keySet()) {
			timeoutSubjects.get(key).setValue(false);
		}
		timeoutSubjects.clear();		
	}

	@Override
	protected void finalize() throws Throwable {
		clearAll();
		super.finalize();
	}

	/**
	 * Counts every entry still in responses, which includes replies already received but not yet
	 * taken.
	 */
	public int pendingCount() {
		return responses.size();
	}

	public int timedOutCount() {
		return timedOut.size();
	}
	
	protected FutureTask<MetaDataCommandResponse> createFutureTask(final Message message) {
		return new FutureTask<MetaDataCommandResponse>(new Callable<MetaDataCommandResponse>() {
			public MetaDataCommandResponse call() throws Exception {
				return take(message);
			}			
		});
	}

	public static class ResponseMap extends ConcurrentHashMap<ResponseKey, MetaDataCommandResponse> {
		ConcurrentHashMap<ResponseKey, SyncValue<Boolean>> subjects;
		
		public ResponseMap(ConcurrentHashMap<ResponseKey, SyncValue<Boolean>> map) {
			this.subjects = map;			
		}

		public void putResponse(ResponseKey key, MetaDataCommandResponse response) {
			subjects.put(key, new SyncValue<Boolean>(true));
			super.put(key, response);
		}

		private void releaseSubject(ResponseKey key) {
			try {
				subjects.get(key).setValue(false);	//release waiting threads
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void storeResponse(ResponseKey key, MetaDataCommandResponse response) {
			super.put(key, response);
			releaseSubject(key);
		}
		@Override
		public MetaDataCommandResponse remove(Object key) {
			subjects.remove(key);
			return super.remove(key);			
		}

		public boolean awaitIfPending(ResponseKey key) throws InterruptedException {
			boolean result = false;
			MetaDataCommandResponse response = get(key);
			if (response.isPending()) {
				subjects.get(key).waitUntilEquals(false);
				result = true;
			}					
			return result;
		}

		/**
		 * Unlike remove, this leaves the flag in subjects, so the timeout task can still release
		 * waiters through timedOut.storeResponse.
		 */
		public MetaDataCommandResponse pollResponse(ResponseKey key) {
			return super.remove(key);
		}
	}
	
	
	
}
