/*
 * Runs one transfer session as a worker loop that takes tasks from a shared MultiClient and hands
 * them back to it to perform. Each round resets and acquires the client through prepareTransfer,
 * moves it to the queue's current session directory and then performs the task. A failed
 * preparation requeues the task, sets finished and ends the loop. An UnsupportedStateException
 * carries an owner that is dispatched to a visitor, which disconnects the client and, for cleanup
 * states, also stops the loop. SingleClientWorker replaces acquisition with a session refresh that
 * always succeeds.
 */
package unlimited.fc.client.transfer3;

import java.io.IOException;

import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.session.TimedSession;
import unlimited.fc.logging.ClientSettings;
import unlimited.fc.logging.LogException;

public class ClientWorker<T extends TransferSession> implements Runnable {

	protected MultiClient queue;
	protected T client;

	protected ClientWorker(MultiClient queue, T client) {
		this.queue = queue;
		this.client = client;
		visitor = createVisitor();
	}

	private TransferVisitor createVisitor() {
		// Handlers overridden here also receive their subtypes through the adapter's up-cast
		// chain; an owner that reaches visit(ClientState) throws a new UnsupportedStateException
		// instead.
		return new TransferVisitor.TransferVisitorAdapter() {
			@Override
			public void visit(SessionException exception) {
				finishClient();
			}

			@Override
			public void visit(StreamTransfer transfer) {
				finishClient();
			}

			@Override
			public void visit(ClientLifecycle.ConnectRetry retry) {
				finishClient();
			}

			@Override
			public void visit(ClientCleanup cleanup) {
				finishClient();
				// Cleanup states end the worker for good, while the other handlers only disconnect
				// and let the loop take another task.
				running = false;
			}

			@Override
			public void visit(ClientCleanup.CleanupCheck cleanupCheck) {
				finishClient();
				running = false;
			}

			@Override
			public void visit(ClientState state) {
				throw new ClientState.UnsupportedStateException(state);
			}
		};
	}

	TransferTask transfer = null;
	private TransferVisitor visitor;
	boolean transferred = false;
	boolean running = true;
	private ClientWorkerExecutor executor;
	/**
	 * Set when the loop exits for a missing task, a failed preparation, an interrupt or a
	 * NullPointerException; ClientWorkerExecutor.resubmit restarts only workers with this set and
	 * running still true.
	 */
	protected boolean finished = false;

	@Override
	public void run() {
		Thread.currentThread().setName("MultiClientWorker_ID" + queue.getClientIdValue(client));
		while (!Thread.interrupted() && running) {
			transfer = null;
			try {
				try {
					transfer = queue.takeNextTask();
					if (transfer != null) {
						// Short-circuit: the directory change only runs once the client has been
						// acquired.
						transferred = prepareTransfer() && updateClientKey();

						if (transferred) {
							markCachedTransfer();
							performTransfer();
						} else {
							// The task goes back to the head of the queue so another worker can
							// take it.
							queue.requeue(transfer);
							finished = true;
							break;
						}
					} else {
						finished = true;
						break;
					}

				} catch (ClientState.UnsupportedStateException e) {
					e.getOwner().accept(visitor);
				} catch (InterruptedException e) {
					finished = true;
					break;
				} catch (NullPointerException e) {
					finished = true;
					break;
				} catch (IOException e) {
					// An IOException requeues the task, and the loop carries on with the same
					// client.
					if (transfer != null) {
						try {
							queue.requeue(transfer);
						} catch (ClientState.UnsupportedStateException e1) {
							e1.getOwner().accept(visitor);
						}
					}
				} finally {
					try {
						// Runs after every round, including the ones that break; a state exception
						// here ends the loop as well.
						onFinished();
					} catch (ClientState.UnsupportedStateException e) {
						e.getOwner().accept(visitor);
						finished = true;
						break;
					}
					// intentional continue
				}
			} catch (ClientState.UnsupportedStateException e) {
				e.getOwner().accept(visitor);
			}
		}
	}

	private boolean updateClientKey() {
		boolean result = true;
		try{
			// The queue is asked for the session id twice; a mismatch changes the directory, and
			// any exception makes the result false.
			if (!client.getServerPath().equals(queue.getOrFetchSessionId())) {
				client.changeDirectory(queue.getOrFetchSessionId());
			}
		}catch(Exception e){
			result = false;
		}
		return result;
	}

	private void markCachedTransfer() {
		// Only snapshot tasks built by the transfer buffer need the client to process them before
		// the transfer.
		if (transfer instanceof TransferTask.TaskSnapshot) {
			((TransferTask.TaskSnapshot) transfer).process(client);
		}
	}

	protected void finishClient() {
		// Disconnect failures are ignored so the visitor handler always returns normally.
		try {
			client.disconnect();
		} catch (Exception ex) {
		}
		;
	}

	protected void performTransfer() throws LogException, IOException {
		queue.assignTask(transfer, client);
	}

	protected boolean prepareTransfer() {
		client.resetStatus();
		return queue.tryAcquire(client);
	}

	protected void onFinished() {
	}

	public void stop() {
		running = false;
	}

	public void setExecutor(ClientWorkerExecutor executor) {
		this.executor = executor;
	}

	protected static class SingleClientWorker extends ClientWorker<TimedSession> {

		public SingleClientWorker(MultiClient queue, TimedSession client) {
			super(queue, client);
		}

		@Override
		protected void onFinished() {
			client.setKeepAlive(false);
		}

		@Override
		protected boolean prepareTransfer() {
			// Always reports success without calling tryAcquire, so this worker never requeues
			// because of a failed acquisition.
			queue.refreshSessionId();
			client.setServerPath(queue.serverSessionId);
			client.resetStatus();
			queue.uploadStats.copyFrom(ClientSettings.fromClient(client));
			return true;
		}

	}

}
