/*
 * Exchanges bandwidth trees with a peer over a DuplexConnection. The subclass's activeSubject and
 * a pendingSubject holding the peer's latest tree both hang under primarySubject. setConnection
 * starts a command loop that answers each incoming request with the serialized activeSubject and
 * loads that request's payload as pendingSubject. Changes to activeSubject reach update, which
 * asks RebalanceTimer to call submitBandwidthRequest. That method sends the active tree and, on a
 * separate executor, waits for the reply and loads it as pendingSubject.
 */
package unlimited.core.util.state;

import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import unlimited.core.ftp.RateControl2;
import unlimited.core.util.comm.DuplexConnection;
import unlimited.core.util.comm.LimitType;
import unlimited.core.util.comm.MetaDataCommandResponse;
import unlimited.core.util.comm.RequestMessage;
import unlimited.core.util.response.ResponseTimeoutException;
import unlimited.core.util.tree.TreeNode;
import unlimited.core.util.tree.TreeSerializer;

/**
 * Handles outgoing RequestMessages and responses from an actively running connection.
 *
 */
public abstract class RequestHandler implements Observer {

	/**
	 * Root node named after the subclass; activeSubject and pendingSubject are attached as its
	 * children.
	 */
	protected TreeNode<RateControl2.Bottleneck> primarySubject = new TreeNode<RateControl2.Bottleneck>(this.getClass().getSimpleName(), RateControl2.Bottleneck.registrar);
	protected TreeNode<RateControl2.Bottleneck> pendingSubject = null;
	protected TreeNode<RateControl2.Bottleneck> activeSubject = null;
	
	protected DuplexConnection connection = null;
	protected HashMap<LimitType, RequestFactory> requestFactories = new HashMap<LimitType, RequestFactory>();
	protected HashMap<LimitType, ResponseHandler> responseHandlers = new HashMap<LimitType, ResponseHandler>();
	/**
	 * Both are single-thread pools recreated on each setConnection: responseExecutor waits on
	 * replies, and commandExecutor runs the request loop.
	 */
	protected ScheduledThreadPoolExecutor responseExecutor;
	protected ScheduledThreadPoolExecutor commandExecutor;
	private RebalanceTimer rebalanceTimer;
	
	
	public long getRebalanceDelay() {
		return rebalanceTimer.getDelay();
	}
	
	@SuppressWarnings("unused")
	protected void setConnection(final DuplexConnection connection) {
		// The old timer and executors are stopped first, which interrupts any command loop or
		// reply wait bound to the previous connection.
		resetTimer();
		resetExecutors();
		this.connection = connection;
		
		Runnable commandTask = new Runnable() {
			public void run() {
				try {
					Thread.currentThread().setName("commandPool");
					RequestMessage request = connection.receive();
					loadPendingSubject(request.getPayload());
					ResponseHandler responseHandler = responseHandlers.get(request.getType());
					MetaDataCommandResponse response = responseHandler.buildResponse(request);
					connection.send(response);
					// The task resubmits itself after each request, so one request is served at a
					// time. An InterruptedException or IOException ends the loop, and so does any
					// other exception, since the resubmission is then skipped.
					commandExecutor.execute(this);
				} catch (InterruptedException | IOException e) {
					// stop polling for commands
				}
			}
		};
		// Factories and handlers are filled in before the loop starts, so the first request finds
		// a handler.
		initializeFactories();
		commandExecutor.execute(commandTask);
	}
	
	private void resetTimer() {
		if (rebalanceTimer != null) {
			rebalanceTimer.stop();
			rebalanceTimer = null;
		}
		rebalanceTimer = new RebalanceTimer(this);		
	}
	
	
	private void clearCaches() {
		requestFactories.clear();
		responseHandlers.clear();
	}

	private void resetExecutors() {
		if (commandExecutor!=null) {
			commandExecutor.shutdownNow();
			commandExecutor = null;
		}		
		if (commandExecutor == null) {
			commandExecutor = new ScheduledThreadPoolExecutor(1);
		}
		if (responseExecutor!=null) {
			responseExecutor.shutdownNow();
			responseExecutor = null;
		}		
		if (responseExecutor == null) {
			responseExecutor = new ScheduledThreadPoolExecutor(1);
		}		
	}
	
	/** Forwards tree changes to the rebalanceTimer */
	@Override
	public void update(Observable o, Object object) {
		if (object instanceof TreeNode.ChangeKind) {
			TreeNode.ChangeKind changeKind = (TreeNode.ChangeKind)object;
			// REBALANCE goes through the throttle; TYPECHANGE runs at once unless a run is already
			// in progress.
			switch(changeKind) {						
				case REBALANCE :
					rebalanceTimer.requestRebalance();
					break;
				case TYPECHANGE :
					rebalanceTimer.runNow();
					break;
				default:
					break;
			}
		}
	}
	
	protected void initializeFactories() {
		clearCaches();
		for (LimitType f : LimitType.values()) {
			requestFactories.put(f, createRequestFactory(f));
			responseHandlers.put(f, createResponseHandler(f));
		}
		bindSubjects();
	}
	
	protected void submitBandwidthRequest() throws InterruptedException, ResponseTimeoutException, IOException {
		FutureTask<MetaDataCommandResponse> responseTask = connection.sendAsync(createRequest(LimitType.BANDWIDTH));
		// The reply wait runs on responseExecutor so the rebalance thread does not block on get.
		responseExecutor.execute(new ResponseTask(responseTask));
	}	

	public class ResponseTask implements Runnable {
		private FutureTask<MetaDataCommandResponse> task;

		public ResponseTask(FutureTask<MetaDataCommandResponse> responseTask) {
			this.task = responseTask;
		}

		public void run() {
			try {
				Thread.currentThread().setName("responsePool");
				// get blocks until the task has run; failures arrive as ExecutionException and are
				// dropped, leaving pendingSubject unchanged.
				MetaDataCommandResponse response = task.get();
				responseHandlers.get(response.getType()).handleResponse(response);
			} catch (InterruptedException | ExecutionException e) {
				// response not available; nothing to handle
			}
		}
	}

	private void bindSubjects() {
		//Observe the active subject
		resetObservable();
		// The fresh subject from resetObservable is observed before it is attached under
		// primarySubject.
		activeSubject.addObserver(this);
		
		//Clear pendingSubject
		try {
			clearPendingSubject();
		} catch (TreeNode.TreeException e) {
			e.printStackTrace();
		}
		
		//Detach and re-bind the active subject under the root
		try {
			// Detaching and removing first clears any earlier placement before addChild; failures
			// are printed and setup continues.
			activeSubject.detach();
			primarySubject.removeChild(activeSubject);
			primarySubject.addChild(activeSubject);
		} catch (TreeNode.TreeException e) {
			e.printStackTrace();
		}
	}	
	
	public void resetObservable() {
		if (activeSubject != null)
			activeSubject.deleteObserver(this);
		// The new subject is not observed here: bindSubjects adds the observer, while stop leaves
		// it unobserved.
		activeSubject = createSubject();
	}
	

	protected abstract TreeNode<RateControl2.Bottleneck> createSubject();

	protected ResponseHandler createResponseHandler(LimitType limitType) {
		switch(limitType) {
			case BANDWIDTH :
				return new BandwidthResponseHandler();
		}		
		return null;
	}

	protected RequestFactory createRequestFactory(LimitType limitType) {
		switch(limitType) {
			case BANDWIDTH :
				return new BandwidthRequestFactory();
		}
		return null;
	}

	protected RequestMessage createRequest(LimitType type) {
		return requestFactories.get(type).createRequest();
	}

	public abstract class RequestFactory {
		public abstract RequestMessage createRequest();
	}
	
	public class BandwidthRequestFactory extends RequestFactory {

		public RequestMessage createRequest() {
			// Without an active subject the request carries an empty payload.
			String payload = "";
			if (activeSubject!=null) {
				payload = TreeSerializer.serialize(activeSubject);
			}
			// Requests need an acknowledgement and allow 500 ms for the reply.
			return new RequestMessage.RequestMessageBuilder()
				.setAckRequired(true)
				.setTimeout(500L)
				.setPayload(payload)
				.setType(LimitType.BANDWIDTH)
				.build();
		}
	}

	public abstract class ResponseHandler {

		/** Override to customize behavior on receipt of a matched response */
		public abstract void handleResponse(MetaDataCommandResponse response);
		
		/** builds a response to a given request */
		public abstract MetaDataCommandResponse buildResponse(RequestMessage request);
	}

	public class BandwidthResponseHandler extends ResponseHandler {

		@Override
		public void handleResponse(MetaDataCommandResponse response) {
			String payload = response.getPayload();
			// The peer's tree from the reply replaces pendingSubject.
			loadPendingSubject(payload);
		}

		@Override
		public MetaDataCommandResponse buildResponse(RequestMessage request) {			
			MetaDataCommandResponse response = request.toResponse();
			// Answers with this side's active tree, so both sides end up holding each other's tree
			// as pendingSubject.
			String payload = TreeSerializer.serialize(activeSubject);
			response.setPayload(payload);
			return response;
		}
	}

	/** Replaces pendingSubject under primarySubject */
	protected void setPendingSubject(TreeNode<RateControl2.Bottleneck> newSubject) {
		try {
			// The old pending subject is removed first; if addChild then throws, pendingSubject
			// stays null.
			clearPendingSubject();
			primarySubject.addChild(newSubject);
			pendingSubject = newSubject;
		} catch (TreeNode.TreeException tre) {
			tre.printStackTrace();
		}
	}

	

	private void clearPendingSubject() throws TreeNode.TreeException {
		if (pendingSubject!=null) {
			primarySubject.removeChild(pendingSubject);
			pendingSubject = null;
		}
	}

	protected void loadPendingSubject(String text) {
		// Called from both the command loop and ResponseTask threads.
		TreeNode<RateControl2.Bottleneck> newSubject = TreeSerializer.deserialize(text, RateControl2.Bottleneck.registrar);
		setPendingSubject(newSubject);
	}

	public void stop() {
		resetObservable();
		// Each shutdown is guarded separately, so a null executor or timer, as before any
		// setConnection, does not skip the rest.
		try { 
			responseExecutor.shutdownNow();
			responseExecutor = null;
		} catch (Exception ex) {
			;
		}
		try { 
			commandExecutor.shutdownNow(); 
			commandExecutor = null;
		} catch (Exception ex) {
			;
		}
		try {
			rebalanceTimer.stop();
			rebalanceTimer = null;
		} catch (Exception ex) {
			;
		}
		
		
	}
}
