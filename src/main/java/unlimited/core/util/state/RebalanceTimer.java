/*
 * Throttles bandwidth requests from a RequestHandler so that a run starts no sooner than delay ms
 * after the previous one ended. A request that is due runs at once on the caller's thread, while
 * an early one is scheduled for the remaining time. The running flag drops further requests until
 * the current run finishes.
 */
package unlimited.core.util.state;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RebalanceTimer implements Runnable {
	private RequestHandler controller;
	private boolean running = false;
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
	private long lastRunTime = System.currentTimeMillis();
	private long delay = 500;
	private boolean rebalancing;

	public RebalanceTimer(RequestHandler controller) {
		this.controller = controller;
	}
	
	/** Run immediately */
	public void runNow() {		
		boolean wasRunning = isRunning();
		setRunning(true);
		// A call made during an active run is dropped.
		if (!wasRunning) {
			rebalancing = false;
			run();	
		}
	}

	/** Schedule a subsequent run, if not already running */
	public void scheduleRun() {
		if (!isRunning()) {
			setRunning(true);
			rebalancing = true;
			scheduler.schedule(this, remainingDelay(), TimeUnit.MILLISECONDS);
		}
	}

	private synchronized boolean isRunning() {
		return running;
	}

	private synchronized void setRunning(boolean value) {
		this.running = value;
	}

	@Override
	public void run() {
		try {
			// Only scheduled runs rename their pool thread; an immediate run executes on the
			// caller's thread and leaves its name unchanged.
			if (rebalancing) {
				Thread.currentThread().setName("rebalancePool");
			}
			controller.submitBandwidthRequest();
		} catch (Exception ex) {
			return;
		} finally {
			// The flag is cleared and the time recorded even when the request throws, so later
			// requests are not blocked.
			setRunning(false);
			lastRunTime = System.currentTimeMillis();
		}
	}

	private boolean isDue() {
		if (remainingDelay() == 0L)
			return true;
		return false;
	}
	
	private long remainingDelay() {
		long elapsedMillis = elapsedSinceLastRun();
		// Example: with delay 500 and the last run ended 200 ms ago, this gives 300. After 600 ms
		// it would be -100, which is clamped to 0 and makes isDue true.
		long remaining = delay - elapsedMillis;
		return remaining < 0 ? 0 : remaining;
	}
	
	private long elapsedSinceLastRun() {
		return System.currentTimeMillis() - lastRunTime;		
	}

	public void requestRebalance() {
		if (isDue()) {
			runNow();
		} else {
			scheduleRun();
		}		
	}

	public long getDelay() {
		return delay;
	}

	public void stop() {
		scheduler.shutdownNow();
		scheduler = null;
	}
}
