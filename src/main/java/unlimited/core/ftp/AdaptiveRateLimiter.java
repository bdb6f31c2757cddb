/*
 * Turns round-trip-time samples into a new transfer rate. addRttSample passes each RTT to
 * recordRtt before handing it to the parent. recordRtt keeps a sorted window of low RTTs from the
 * last minute. calculateRate waits briefly for a sample, then compares the latest RTT with the
 * trimmed mean of that window plus a threshold. It then lowers or raises the inherited current
 * rate. The speed and congestion levels set in setStepFactor choose the step sizes and counts,
 * which calculateRate reloads through updateLevelParams on every call. The counters carry over
 * between calls and decide how large each change is.
 */
package unlimited.core.ftp;

import java.util.Collections;
import java.util.LinkedList;

import unlimited.core.util.tree.TreeNode;

public class AdaptiveRateLimiter extends RateControl
{
    //rate adjustment values
    static final int LEVEL_0=0;
    static final int LEVEL_1=1;
    static final int LEVEL_2=2;
    static final int LEVEL_3=3;
    static final int LEVEL_4=4;
    static final int LEVEL_5=5;
    static final int LEVEL_6=6;
    static final int LEVEL_7=7;
    static final int LEVEL_8=8;


    /**
     * The two thresholds bound rttThreshold in updateThreshold: 30 times stepFactor, clamped to
     * 30..300, so stepFactor 4 gives 120 and stepFactor 12 gives 300.
     */
    static final int MIN_THRESHOLD=30;
    static final int DEFAULT_WINDOW=30;
    static final int MAX_THRESHOLD=300;


    /**
     * Chooses speedupStep, slowdownThreshold and speedupDivisor in updateLevelParams; the default
     * LEVEL_4 gives 20, 20 and 12.
     */
    int speedLevel=LEVEL_4;

    int speedupStep=0;
    int slowdownThreshold=0;
    int speedupDivisor=0;

    /**
     * Chooses slowdownStep, slowdownCount and slowdownDivisor; the default LEVEL_3 gives 5, 15 and
     * 12.
     */
    int congestionLevel=LEVEL_3;

    int slowdownStep=0;
    int slowdownCount=0;
    int slowdownDivisor=0;

    /**
     * slowdownCounter counts consecutive decreases and returns to 1 on any increase or backOff.
     * speedupCounter drives both the exponential start-mode growth and the stepped steady growth.
     */
    int slowdownCounter=1;
    int speedupCounter=1;

    /**
     * Counts large steady-mode jumps; more than 3 puts the limiter back into start mode.
     */
    int startModeCount=0;

    //equation values
    double growthExponent=1.5;
    /**
     * Recomputed by updateThreshold inside calculateRate, but recordRtt also reads it, so samples
     * arriving before the first calculateRate are filtered against 100.
     */
    int rttThreshold=100;

    //hi watermarks
    int maxSamples=DEFAULT_WINDOW;
    /**
     * Holds RttSample objects in ascending rttMs order after every recordRtt, which lets
     * averageLowRtt trim both ends by index.
     */
    LinkedList rttSamples=new LinkedList();



    /**
     * One RTT with the monotonic time it was recorded; ordering by rttMs is what Collections.sort
     * uses on the window.
     */
    class RttSample implements Comparable
    {
        public int rttMs;
        public long timestamp;

        public boolean isStale()
        {
            // A sample goes stale once more than 60000 ms of the inherited clock have passed since
            // it was recorded.
            return ((clock.monotonicMillis() - timestamp) > 1*60000);
        }

        public String toString()
        {
            return rttMs+"";
        }

        public int compareTo(Object obj)
        {
            RttSample sample=(RttSample)obj;
            return (this.rttMs - sample.rttMs);
        }
    }


    public AdaptiveRateLimiter(TreeNode<RateControl2.Bottleneck> node)
    {
        super(node);
    }

    /**
     * Maps the stepFactor left by the parent call onto both levels: 1 gives LEVEL_0, 2 to 5 give
     * LEVEL_1, and 6 to 8 give LEVEL_2. 9 and 10 give speed LEVEL_6 with congestion LEVEL_5. Any
     * other value keeps the current levels.
     */
    public void setStepFactor(int stepFactor)
    {
        super.setStepFactor(stepFactor);

        if(this.stepFactor==1)
        {
            speedLevel=LEVEL_0;
            congestionLevel=LEVEL_0;
        }
        else if(this.stepFactor>=2 && this.stepFactor<=3)
        {
            speedLevel=LEVEL_1;
            congestionLevel=LEVEL_1;
        }
        else if(this.stepFactor>=4 && this.stepFactor<=5)
        {
            speedLevel=LEVEL_1;
            congestionLevel=LEVEL_1;
        }
        else if(this.stepFactor>=6 && this.stepFactor<=8)
        {
            speedLevel=LEVEL_2;
            congestionLevel=LEVEL_2;
        }
        else if(this.stepFactor>=8 && this.stepFactor<=10)
        {
            speedLevel=LEVEL_6;
            congestionLevel=LEVEL_5;
        }
    }

    private void updateThreshold()
    {
        rttThreshold=Math.min(MIN_THRESHOLD * stepFactor, MAX_THRESHOLD);
        rttThreshold=Math.max(rttThreshold, MIN_THRESHOLD);
    }

    /**
     * A level outside 0..8 matches no branch and leaves the previous parameters in place.
     */
    private void updateLevelParams()
    {

            if(speedLevel==LEVEL_0)
            {
                speedupStep=5;
                slowdownThreshold=50;
                speedupDivisor=20;
            }
            else if(speedLevel==LEVEL_1)
            {
                speedupStep=3;
                slowdownThreshold=30;
                speedupDivisor=12;
            }
            else if(speedLevel==LEVEL_2)
            {
                speedupStep=5;
                slowdownThreshold=20;
                speedupDivisor=12;
            }
            else if(speedLevel==LEVEL_3)
            {
                speedupStep=5;
                slowdownThreshold=15;
                speedupDivisor=12;
            }
            else if(speedLevel==LEVEL_4)
            {
                speedupStep=20;
                slowdownThreshold=20;
                speedupDivisor=12;
            }
            else if(speedLevel==LEVEL_5)
            {
                speedupStep=2;
                slowdownThreshold=6;
                speedupDivisor=8;
            }
            else if(speedLevel==LEVEL_6)
            {
                speedupStep=2;
                slowdownThreshold=3;
                speedupDivisor=8;
            }
            else if(speedLevel==LEVEL_7)
            {
                speedupStep=2;
                slowdownThreshold=2;
                speedupDivisor=6;
            }
            else if(speedLevel==LEVEL_8)
            {
                speedupStep=1;
                slowdownThreshold=1;
                speedupDivisor=5;
            }


            if(congestionLevel==LEVEL_0)
            {
                slowdownStep=5;
                slowdownCount=50;
                slowdownDivisor=20;
            }
            else if(congestionLevel==LEVEL_1)
            {
                slowdownStep=3;
                slowdownCount=30;
                slowdownDivisor=12;
            }
            else if(congestionLevel==LEVEL_2)
            {
                slowdownStep=20;
                slowdownCount=20;
                slowdownDivisor=20;
            }
            else if(congestionLevel==LEVEL_3)
            {
                slowdownStep=5;
                slowdownCount=15;
                slowdownDivisor=12;
            }
            else if(congestionLevel==LEVEL_4)
            {
                slowdownStep=20;
                slowdownCount=20;
                slowdownDivisor=12;
            }
            else if(congestionLevel==LEVEL_5)
            {
                slowdownStep=2;
                slowdownCount=6;
                slowdownDivisor=8;
            }
            else if(congestionLevel==LEVEL_6)
            {
                slowdownStep=2;
                slowdownCount=3;
                slowdownDivisor=8;
            }
            else if(congestionLevel==LEVEL_7)
            {
                slowdownStep=2;
                slowdownCount=2;
                slowdownDivisor=6;
            }
            else if(congestionLevel==LEVEL_8)
            {
                slowdownStep=1;
                slowdownCount=1;
                slowdownDivisor=5;
            }
    }

    /**
     * In start mode speedupCounter is raised to at least 20, so the first exponential increase
     * uses (int)20^1.5 = 89 speedup steps.
     */
    public int calculateRate()
    {
        //reset
        if(state==RateControl.STATE_START)
        {
            speedupCounter=Math.max(speedupCounter, 20);

            // A current rate below 256 forces both levels down to LEVEL_1 before the parameters
            // are reloaded.
            if(currentRate<256)
            {
                speedLevel=LEVEL_1;
                congestionLevel=LEVEL_1;
            }
        }

        updateLevelParams();

        try
        {
            if(hasSample==false)
            {
                try
                {
                    //stop hanging
                    long delay=Math.max(averageLowRtt() * 2, averageLowRtt() + rttThreshold);
                    // The delay is the larger of twice the trimmed mean and the mean plus the
                    // threshold from the previous call. With a mean of 40 and threshold 120, that
                    // is max(80, 160) = 160 ms. The wait ends early if another thread notifies
                    // sampleLock. Interrupts and other exceptions are swallowed.
                    if(delay>0)
                    {
                        synchronized(sampleLock)
                        {
                            sampleLock.wait(delay);
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }

            //still no sample
            if(hasSample==false)
                spiking=true;


            if(hasUpdate)
                log("server rate: "+lastRate);

            adjustRate();

            //init
            int rtt=lastSample;
            int newRate=0;

            // How far the latest RTT sits above the trimmed mean of the window; the branch below
            // slows down when this exceeds rttThreshold.
            int rttDiff=rtt-averageLowRtt();
            newRate=getCurrentRate();

            // Recomputed after the wait, so the comparison uses the current stepFactor even though
            // the wait delay used the old threshold.
            updateThreshold();

            log("threshold: "+rttThreshold);

            log("numspeedups: "+speedupCounter);
            log("numSlowdowns: "+slowdownCounter);

            //too far away
            if((hasSample==false || rttDiff>rttThreshold) || isRttSpiking())
            {
                //Decrease speed
                if(hasSample==false)
                    log("No new RTT");

                // More than 3 consecutive slowdowns in start mode leave start mode. Otherwise
                // reaching slowdownCount triggers a larger backOff. Anything else is a small
                // decreaseRate step.
                if(state==STATE_START && slowdownCounter>3)
                    newRate=exitStartMode(newRate);
                else if(slowdownCounter>=slowdownCount)
                    newRate=backOff(newRate);
                else
                    newRate=decreaseRate(newRate);

                // Only steady mode restarts the stepped increases; in start mode speedupCounter is
                // kept so exponential growth resumes from where it was.
                if(state!=STATE_START)
                    speedupCounter=1;

                limitReason=RateControl2.Bottleneck.LIMIT_CONGESTION;
                log("Slow down to: "+newRate);
            }
            else if (rttDiff<=rttThreshold && hasSample==true)
            {
                //Increase speed
                if(state==STATE_START)
                {
                    // More than 100 start-mode increases switch the state to steady, yet this call
                    // still applies the exponential step.
                    if(speedupCounter>100)
                        state=STATE_STEADY;

                    //take exponentially bigger rates
                    newRate=newRate+(((int)Math.pow(speedupCounter, growthExponent)) * getSpeedupStep());
                    speedupCounter++;
                }
                else
                {
                    // Re-entering start mode with speedupCounter 1 adds 1^1.5 = 1 speedup step and
                    // leaves the counter at 2.
                    if(startModeCount>3)
                    {
                        //go back into start mode, increase 1 step
                        state=STATE_START;
                        startModeCount=0;
                        speedupCounter=1;

                        newRate=newRate+(((int)Math.pow(speedupCounter, growthExponent)) * getSpeedupStep());
                        speedupCounter++;
                    }
                    else if(speedupCounter>=slowdownThreshold)
                    {
                        startModeCount++;

                        if(lastRate>0 && (lastRate>getCurrentRate() * 1.02))
                            newRate=lastRate;
                        else
                            newRate=newRate+(getCurrentRate()/speedupDivisor);

                        speedupCounter=1;
                    }
                    else
                    {
                        //slow increase
                        newRate=newRate+((speedupCounter%speedupStep) * getSpeedupStep());
                        // The step above adds (speedupCounter mod speedupStep) speedup steps, so
                        // with speedupStep 5 the multiples cycle 1, 2, 3, 4, 0.
                        speedupCounter++;
                    }
                }

                //make sure we should always be increasing
                newRate=Math.max(Math.max(getCurrentRate(), lastRate) + 20, newRate);

                // The line above floors every increase at 20 over the larger of the current rate
                // and lastRate. For example, current 1000, lastRate 0 and computed 1003 give 1020.
                slowdownCounter=1;

                log("Speed up to: "+newRate);
                limitReason=RateControl2.Bottleneck.LIMIT_RATECONTROL;
            }

            int rate=clampRate(newRate);
            setCurrentRate(rate);

            log("limit: " +getLimitReasonName());

            //log rate
            log("mode: "+(state==STATE_START ? "START" : "NORMAL"));
            log("FINAL NEW RATE: "+rate+"\n--------------------------------");


            // Clearing the flags means the next call must see a fresh sample. Without one it sets
            // spiking and takes the slowdown branch.
            hasSample=false;
            hasUpdate=false;

        }
        catch(Exception e)
        {
            // Any exception is printed and the stored rate is returned unchanged from this point.
            e.printStackTrace();
        }

        return getCurrentRate();
    }

    /**
     * Falls back to the inherited peakRate when positive; otherwise it undoes one exponential
     * increment, so counter 25 with step 1 subtracts (int)(125.0) = 125.
     */
    private int exitStartMode(int rate)
    {
        log("Dropping out of START mode");

        int result=0;
        //went too far, use last recorded peak
        if(peakRate>0)
            result=peakRate;
        else
            result=rate-(int)(Math.pow(speedupCounter, growthExponent) * getSpeedupStep());

        state=STATE_STEADY;

        return result;
    }

    /**
     * Uses lastRate when positive and below 1.02 times the current rate. Otherwise it subtracts
     * current/slowdownDivisor, e.g. 24000/12 = 2000. slowdownCounter then restarts so the
     * following decreases are small again.
     */
    private int backOff(int rate)
    {
        int result=0;

        if(lastRate>0 && (lastRate < getCurrentRate() * 1.02))
            result=lastRate;
        else
            result=rate-(getCurrentRate()/slowdownDivisor);

        slowdownCounter=1;

        return result;
    }

    /**
     * Subtracts (slowdownCounter mod slowdownStep) units of the speedup step, so slowdownStep 5
     * and counter 3 remove 3 steps.
     */
    private int decreaseRate(int rate)
    {
        //slow decrease
        int result=rate-((slowdownCounter%slowdownStep) * getSpeedupStep());
        slowdownCounter++;

        return result;
    }

        //speedup step logic
    private int getSpeedupStep()
    {
        // One unit per 2000 of current rate, at least 1: 24000 gives 12, and 1500 gives 1.
        int speedupStep=getCurrentRate()/2000;

        if(speedupStep==0)
            speedupStep=1;

        return speedupStep;
    }


    /**
     * Negative RTTs are ignored. The first sample after pruning is always stored. Later ones are
     * stored only if below the trimmed mean plus the threshold.
     */
    private void recordRtt(int rtt)
    {
        if(rtt<0)
            return;

        // Pruning first keeps the average used for filtering to the last minute.
        pruneSamples();

        boolean isFirstReport=(rttSamples.size()==0);

        if(isFirstReport)
        {
            RttSample sample=new RttSample();
            sample.rttMs=rtt;
            sample.timestamp=clock.monotonicMillis();

            rttSamples.add(sample);
        }
        else
        {
            RttSample sample=new RttSample();
            sample.rttMs=rtt;
            sample.timestamp=clock.monotonicMillis();


            // Below maxSamples a qualifying sample is appended. A full window instead looks for
            // its largest entry to replace.
            RttSample maxRttSample=null;

            //collect samples
            if(rttSamples.size()<maxSamples && rtt<averageLowRtt() + rttThreshold)
                rttSamples.add(sample);
            else if(rtt<averageLowRtt() + rttThreshold)
            {
                maxRttSample=(RttSample)rttSamples.get(0);

                //find highest
                for(int index=1;index<rttSamples.size();index++)
                {
                    RttSample current=(RttSample)rttSamples.get(index);
                    if(current.rttMs>maxRttSample.rttMs)
                        maxRttSample=current;
                }

                // Replacement happens only when the new sample is smaller, so a full window keeps
                // the lowest recent RTTs.
                if(maxRttSample.rttMs>sample.rttMs)
                {
                    rttSamples.remove(maxRttSample);
                    rttSamples.add(sample);

                }
            }

            // Re-sorting after every change keeps averageLowRtt's index-based trimming valid.
            Collections.sort(rttSamples);

            log("low RTTs: ["+rttSamples+"]");
        }
    }

    //removes samples older than one minute, always keeping at least one
    private void pruneSamples()
    {
        // After a removal the index steps back so the element that shifted into the slot is
        // checked. Pruning stops at one remaining sample even if it is stale.
        int index=0;
        while(index<rttSamples.size() && rttSamples.size()>1)
        {
            RttSample pastSample=(RttSample)rttSamples.get(index);

            if(pastSample.isStale())
            {
                rttSamples.remove(index);
                --index;
            }

            ++index;
        }
    }

    //average of the sorted samples without the lowest and highest third
    private int averageLowRtt()
    {
        // With 9 samples, 3 are dropped from each end and the middle 3 averaged. With 2 samples,
        // both are averaged. An empty window divides by zero and throws ArithmeticException.
        int numSamples = rttSamples.size();
        int rttSum=0;

        int discardCount=numSamples/3;

        for(int index=discardCount;index<numSamples-discardCount;index++)
            rttSum+=((RttSample)rttSamples.get(index)).rttMs;

        return rttSum/(numSamples-(discardCount*2));
    }

    /**
     * Highest minus lowest RTT in the window; with no samples it returns 0 - 100000.
     */
    private int rttSpread()
    {
        int highest=0;
        int lowest=100000;

        for(int index=0;index<rttSamples.size();index++)
        {
            RttSample sample=((RttSample)rttSamples.get(index));
            if(sample.rttMs>highest)
                highest=sample.rttMs;

            if(sample.rttMs<lowest)
                lowest=sample.rttMs;
        }

        return (highest-lowest);
    }


    /**
     * Recording first means the logged average already includes this RTT.
     */
    public void addRttSample(int rtt)
    {
        recordRtt(rtt);

        super.addRttSample(rtt);

        log("new RTT: "+this.lastSample+" Average low: "+averageLowRtt());
    }

}
