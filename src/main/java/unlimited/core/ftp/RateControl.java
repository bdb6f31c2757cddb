package unlimited.core.ftp;

import unlimited.core.util.Stopwatch;
import unlimited.core.util.tree.TreeNode;

/**
 * Base for rate controllers: keeps smoothed RTT and reported-rate history, and clampRate bounds a
 * subclass's calculateRate result.
 */
public abstract class RateControl
{
	/*
	 * node that reports this controller's limit into the parent tree
	 */
	protected TreeNode<RateControl2.Bottleneck> limitReporter =
	new TreeNode<RateControl2.Bottleneck>(getClass().getSimpleName(),
	TreeNode.DEFAULT_WEIGHT, RateControl2.Bottleneck.LIMIT_CONGESTION_CONTROL, RateControl2.Bottleneck.registrar);
	/**
	 * Debug logging is on only when the property is exactly "true".
	 */
	boolean debugEnabled = System.getProperty("unlimited.fc.direct_debug_rate") != null &&
	System.getProperty("unlimited.fc.direct_debug_rate").equals("true");
	Stopwatch clock = new Stopwatch();
	final static int STATE_START = 0;
	final static int STATE_STEADY = 1;
	int state = STATE_START; //normally go into the start phase

	/**
	 * set once a send has been recorded
	 */
	boolean updated = false;
	int currentRate = 0;
	int maxBandwidth = Integer.MAX_VALUE;
	int minRate = 56; //lowest rate it will ever drop to
	int lastRate = 0; //last reported rate
	int peakRate = 0; //the highest rate seen
	int sampleIndex = 0; //keeps track of history pointer
	int[] recentRates = new int[25]; //history
	long lastChangeTime = System.currentTimeMillis();
	long eventCount = 0; //debug metric
	int packetSize = 1472; //default packet size
	double smoothedRatio = 0; //smoothed square root of the rtt
	double rttRatio = 1; //prior to start of downloads, represents neutral position
	int lastSample = 0; //last raw rtt sample
	boolean hasSample = false; //tracks when sampling is coming in
	int stepFactor = 5;
	RateControl2.Bottleneck limitReason = RateControl2.Bottleneck.LIMIT_RATECONTROL;
	long lastUpdateTime = 0;
	boolean hasUpdate = false; //set once a rate has been recorded
	final Object rateLock = new Object();
	final Object sampleLock = new Object();
	long startTime = clock.elapsedMillis(); //when starts, there is delay before counted in calcs
	boolean spiking = false;



	/**
	 * Detaches the reporter node so a collected controller leaves the limit tree.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (limitReporter != null)
		{
			limitReporter.deleteObservers();
			limitReporter.detach();
		}
		super.finalize();
	}



	/**
	 * parent must be non-null; a TreeException is only printed.
	 */
	public RateControl(TreeNode<RateControl2.Bottleneck> parent)
	{
		try
		{
			parent.addChild(limitReporter);
		}
		catch (TreeNode.TreeException e)
		{
			e.printStackTrace();
		}
	}



	public void recordSent()
	{
		updated = true;
		eventCount++;
	}



	boolean hasElapsedWarmup()
	{
		return (clock.elapsedMillis() - startTime > 3 * 1000L);
	}



	public void addRttSample(int time)
	{
		lastSample = Math.max(1, time);
		hasSample = true;
		// EWMA of sqrt(rtt) with weight 0.9. rttRatio below 1 means the latest RTT is above
		// average. Example: smoothed 10, sample 400 gives 0.9*10 + 0.1*20 = 11 and a ratio of
		// 0.55. Samples below 1 count as 1, keeping the sqrt positive.
		double smoothingFactor = .9;
		if (smoothedRatio == 0)
		{
			smoothedRatio = Math.sqrt(lastSample);
		}
		else
		{
			smoothedRatio = smoothingFactor * smoothedRatio + (1 - smoothingFactor) * Math.sqrt(lastSample);
		}
		rttRatio = smoothedRatio / Math.sqrt(lastSample);

		synchronized (rateLock)
		{
			rateLock.notifyAll();
		}
	}



	boolean isRttSpiking()
	{
		// Reports spiking before any sample has arrived.
		boolean result =
		(hasElapsedWarmup() && rttRatio < .9 && lastSample > 25) || !hasSample;
		log("RTT spiking: " + result + " " + rttRatio);
		return result;
	}



	boolean isRttFalling()
	{
		// A ratio above 2 means the latest RTT is under a quarter of the squared smoothed value.
		boolean result = hasElapsedWarmup() && rttRatio > 2;
		log("RTT falling: " + result + " " + rttRatio);
		return result;
	}



	boolean isRateDropping(int currentRate)
	{
		// The slot at sampleIndex is the oldest of the 25 rates. A lastRate of 0 divides to
		// infinity, so no drop is reported.
		int maxRate = Math.max(currentRate, recentRates[sampleIndex % recentRates.length]);
		if (maxRate / (double) lastRate < .8 && maxRate > 100 && isRttSpiking())
		{
			return true;
		}
		return false;
	}



	/**
	 * A detected drop, or cleanup, resets peakRate to this rate.
	 */
	public void recordRate(int rate, boolean cleanup)
	{
		if (isRateDropping(rate))
		{
			spiking = true;
		}

		lastRate = rate;
		peakRate = Math.max(lastRate, peakRate); //keeps track of current highest rate
		if (cleanup || spiking)
		{
			peakRate = lastRate; //reset rate to current value
			spiking = false;
		}

		recentRates[sampleIndex++ % recentRates.length] = rate;
		hasUpdate = true;

		synchronized (sampleLock)
		{
			sampleLock.notifyAll();
		}
	}



	int getRecentAverage()
	{
		int sum = 0;
		for (int i = 0; i < recentRates.length; i++)
		{
			sum += recentRates[i];
		}
		int result = sum / recentRates.length;
		log("server recent average: " + result);
		return result;
	}



	boolean isServerAtPeak()
	{
		boolean result = false;
		// Empty history slots count as 0, so the average reads low until 25 rates have been
		// recorded.
		int serverRateAverage = getRecentAverage();
		log("serverRateAverage: " + serverRateAverage);
		log("serverPeakRate: " + peakRate);

		if (serverRateAverage == 0 || peakRate == 0)
		{
			return false;
		}

		//indicates running  at full speed
		if (serverRateAverage / (double) peakRate > .90)
		{
			result = true;
		}
		return result;
	}



	/**
	 * Calculates the rate to use.
	 * @return the rate calculated
	 */
	public abstract int calculateRate();



	void log(String message)
	{
		if (debugEnabled)
		{
			System.out.println(message);
		}
	}



	public int getCurrentRate()
	{
		return currentRate;
	}



	/**
	 * Overrides the current rate and reports it to the limit tree.
	 * @param newRate
	 */
	public void setCurrentRate(int newRate)
	{
		currentRate = newRate;
		limitReporter.setWeightAndValue(currentRate, RateControl2.Bottleneck.LIMIT_CONGESTION_CONTROL);
	}



	public int getMaxBandwidth()
	{
		return maxBandwidth;
	}



	public void setMaxBandwidth(int maxBandwidth)
	{
		if (maxBandwidth != this.maxBandwidth)
		{

			if (maxBandwidth < peakRate)
			{
				// e.g. a new maximum of 1000 sets peakRate to 950.
				peakRate = (int) (maxBandwidth * .95); //set based on new max bandwidth
				lastChangeTime = System.currentTimeMillis();
				log("External max bandwidth change, lower server peak rate 95% of new bandwidth");
			}

			boolean shouldRestart = false;
			/*
			 * if larger than before and less than a 10% difference
			 */
			if (this.maxBandwidth < maxBandwidth && this.maxBandwidth * .90 < peakRate)
			{
				shouldRestart = true;
			}
			if (shouldRestart)
			{
				state = STATE_START;
				lastChangeTime = System.currentTimeMillis();
				log("External max bandwidth change, going back into START mode");
			}
		}
		this.maxBandwidth = maxBandwidth;
	}



	public int getMinRate()
	{
		return minRate;
	}



	public void setStepFactor(int stepFactor)
	{
		// Clamped to 1..10, which makes the minRate factor in adjustRate 0.23..0.95.
		if (stepFactor < 1)
		{
			stepFactor = 1;
		}
		else if (stepFactor > 10)
		{
			stepFactor = 10;
		}
		this.stepFactor = stepFactor;
	}



	public void setMinRate(int minSpeed)
	{
		this.minRate = minSpeed;
	}



	public RateControl2.Bottleneck getLimitReason()
	{
		return this.limitReason;
	}



	public String getLimitReasonName()
	{
		if (limitReason != null)
		{
			return limitReason.getLabel();
		}
		else
		{
			return "RATECONTROL"; //general default
		}
	}



	public int getPacketSize()
	{
		return packetSize;
	}



	public void setPacketSize(int packetSize)
	{
		this.packetSize = packetSize;
	}



	/**
	 * adjusts the peak rate and min rate based on the rate the other side has reported
	 * back.
	 */
	protected void adjustRate()
	{
		//until the server runs at its peak, rely on RTT to detect any lags
		if (!isServerAtPeak())
		{
			return;
		}
		/*
		 * if rate sent by client is greater than known peak of server
		 * and is less than the current target, then record the new server rate
		 */
		if (lastRate > peakRate && lastRate < currentRate)
		{

			updatePeakRate();
		}
		//leave START mode once the peak has held for 10 seconds
		else if (state == STATE_START && System.currentTimeMillis() - lastChangeTime > (10 * 1000))
		{
			state = STATE_STEADY;

			log("Dropping out of START mode, reached server peak for 10 seconds");
		}

		if (lastRate > peakRate && (lastRate < getCurrentRate() || state == STATE_START))
		{
			// minRate becomes (0.15 + 0.08*stepFactor) of peak, at least 56, e.g. stepFactor 5 and
			// peak 1000 give 550.
			updatePeakRate();
			//min rate follows the peak rate, scaled by the step factor
			minRate = Math.max(56, (int) ((.15 + .08 * stepFactor) * peakRate));
		}
		//leave START mode once the peak has held for 10 seconds
		else if (state == STATE_START && System.currentTimeMillis() - lastChangeTime > (10 * 1000))
		{
			state = STATE_STEADY;

			log("Dropping out of START mode, reached server peak for 10 seconds");
		}
		log("peak server rate: " + peakRate);
	}



	/**
	 * records rate and time lastRate was set
	 */
	void updatePeakRate()
	{
		// lastRate is taken only when no peak is set, or the peak exceeds it by more than 1%.
		if (peakRate == 0 || peakRate / (double) lastRate > 1.01)
		{
			lastChangeTime = System.currentTimeMillis();
			peakRate = lastRate;
		}
	}



	/**
	 * uses current peakRate to clamp newRate. 
	 * @param newRate
	 * @return a clean rate that will fit system limitations
	 */
	protected int clampRate(int newRate)
	{
		// At peak and outside START, the cap is 104% of peak and the floor is max(minRate,
		// peak/5). For example, peak 1000 gives a cap of 1040 and a floor of 200 unless minRate is
		// higher. maxBandwidth is applied last, so it overrides the floor.
		if (isServerAtPeak())
		{
			//pushes the rate up until it reaches 4% above rate recorded for server
			if (state != STATE_START && newRate > peakRate * 1.04)
			{
				newRate = (int) (peakRate * 1.04);
				log("using server peak rate + 4%: " + newRate);
				limitReason = RateControl2.Bottleneck.LIMIT_LINK;
			}
			if (newRate <= minRate || newRate < peakRate / 5)
			{
				newRate = Math.max(minRate, peakRate / 5);
				log("using min rate: " + newRate);
				limitReason = RateControl2.Bottleneck.LIMIT_MINRATE;
			}
		}
		else if (newRate <= minRate)
		{
			newRate = minRate;
			log("using min rate: " + newRate);
			limitReason = RateControl2.Bottleneck.LIMIT_MINRATE;
		}

		if (newRate >= maxBandwidth)
		{
			newRate = maxBandwidth;
			log("limiting speed due to maxBandwidth: " + newRate);
			limitReason = RateControl2.Bottleneck.LIMIT_MAXRATE;
		}
		return newRate;
	}
}
