package unlimited.core.ftp;

import unlimited.core.util.tree.TreeNode;

public class RateController extends RateControl {

    boolean significantLoss = false;
    boolean standardLoss = false;
    boolean tinyLoss = false;
    double maxFactor = 1.3;
    /**
     * Three-slot ring buffer. historyIndex keeps counting, and only its value modulo 3 picks a
     * slot.
     */
    double[] lossHistory = new double[3];
    int historyIndex = 0;
    double lossRate = 0;
    double speedupFactor = 1.1;

    public RateController(TreeNode<RateControl2.Bottleneck> limitNode) {
        super(limitNode);
    }

    void updateSpeedupFactor() {
        // Rates under 500 grow by 5% per step, others by 10%.
        if (getCurrentRate() < 500) {
            speedupFactor = 1.05;
        } else {
            speedupFactor = 1.1;
        }
    }

    /**
     * This method adjusts the rate so that the amount of data sent is within a
     * certain proportion of the rate reported by the server. It also attempts
     * to maximize the rate sent.
     * 
     * Note: many conditionals in this method could and should be extracted in
     * to well-named boolean methods.
     */
    @Override
    public int calculateRate() {
        updateSpeedupFactor();
        
        if (!hasUpdate) {
            try {
                long wait = this.lastSample;

                // Object.wait(0) would block with no timeout, hence the > 0 guard.
                if (wait > 0) {
                    synchronized (sampleLock) {
                        sampleLock.wait(wait);
                    }
                }
            } catch (Exception ie) {
            }
        }

        if (hasUpdate) {
            log("server rate: " + lastRate);
            adjustRate();
            int newRate = getCurrentRate();

            // Loss kinds are checked from worst to mildest, so only one cut applies. The limit is
            // marked CONGESTION even when no flag was set.
            if (updated) {
                updateLossRate();
                updateLossFlags();

                if (significantLoss) {
                    newRate = applySignificantLoss(newRate);
                } else if (standardLoss) {
                    newRate = applyStandardLoss(newRate);
                } else if (tinyLoss) {
                    newRate = applyTinyLoss(newRate);
                }

                limitReason = RateControl2.Bottleneck.LIMIT_CONGESTION;
                log("Slow down to: " + newRate);

                // Clearing the loss count makes the next loss rate measure only events since this
                // adjustment.
                eventCount = 0;
                updated = false;
            } else {
                updated = false;
                eventCount = 0;

                if (lastRate <= 0) {
                    lastRate = getCurrentRate();
                }

                // phase 0 is START mode, 1 is NORMAL mode
                if (state == STATE_START) {
                    // This is at least 4% above peak. With current 1000, lastRate 1200 and peak
                    // 1500: min(1300, 1560) = 1300, max with 1560 gives 1560.
                    newRate = (int) Math.max(Math.min(maxFactor * getCurrentRate(), maxFactor * lastRate), peakRate * 1.04);
                } else {
                    // With current 1000, lastRate 800 and factor 1.1: min(1100, 880) = 880, so
                    // newRate = max(1020, 880) = 1020. That is always at least 20 above the larger
                    // rate.
                    int tmpAdjustedRate = (lastRate > getCurrentRate()) ?
                            ((int) (speedupFactor * lastRate)) :
                            ((int) Math.min(speedupFactor * getCurrentRate(),
                                    speedupFactor * lastRate));
                    newRate = Math.max(Math.max(getCurrentRate(), lastRate) + 20, tmpAdjustedRate);
                }

                log("Speed up to: " + newRate);
                limitReason = RateControl2.Bottleneck.LIMIT_RATECONTROL;
            }

            // Both the loss and speed-up branches pass through RTT scaling and then the clamp.
            newRate = clampRate(applyRttAdjustment(newRate));

            this.setCurrentRate(newRate);

            log("limit: " + getLimitReasonName());
            log("mode: " + ((state == STATE_START) ? "START" : "NORMAL"));
            log("FINAL NEW RATE: " + newRate + "\n--------------------------------");

            this.hasSample = false;
            this.hasUpdate = false;
        } else {
            log("No new server rate report came in.  Not adjusting rate");
            // This is set only when no server report came in during the wait.
            spiking = true;
        }
        return this.getCurrentRate();
    }

    /**
     * Scales the given rate by the RTT ratio when outside START mode and
     * switches between START and NORMAL mode on RTT changes.
     * @param newRate
     */
    int applyRttAdjustment(int newRate) {
        // RTT adjustment
        if (hasSample && lastSample >= 25 && smoothedRatio >= 5) {
            if (isRttFalling() && this.state != STATE_START) {
                state = STATE_START;
                lastChangeTime = System.currentTimeMillis();
                log("Large drop in RTT, going back into START mode");
            }

            if (isRttSpiking() && state == STATE_START) {
                log("Dropping out of START mode");
                state = STATE_STEADY;
            }

            if (state != STATE_START) {
                // Keep the RTT ratio between a step-dependent floor and maxFactor
                rttRatio = Math.max(rttRatio, .45 + (stepFactor * .05));
                rttRatio = Math.min(rttRatio, maxFactor);

                if (rttRatio < 1.0) {
                    limitReason = RateControl2.Bottleneck.LIMIT_CONGESTION;
                }

                log("RTT adjustment factor: " + rttRatio);
                newRate = (int) (newRate * rttRatio);
                log("RTT adjusted rate: " + newRate);
            } else {
                log("We are in START mode.  Not doing RTT adjustment");
            }
        } else {
            if (hasSample && isRttFalling()) {
                // Large drop in latency
                if (state != STATE_START) {
                    state = STATE_START;
                    lastChangeTime = System.currentTimeMillis();
                    log("Large drop in RTT, going back into START mode");
                }
            } else {
                log("RTT less than 25ms.  Not doing RTT adjustment");
            }
        }

        return newRate;
    }

    private void updateLossRate() {
        // Update the loss rate

        // The rate is divided by 8 and multiplied by 1000
        // to get bytes per second.  
        // The estimated RTT is used to adjust the bytes/sec
        // calculation and thereby get the correct packets per
        // RTT value.
        double packetsPerRtt =
            (Math.max(getCurrentRate(), lastRate) / 8.00 * 1000.00 / getPacketSize())
                * (this.lastSample + 200) / 1000.00;

        double lossPercent = this.eventCount / packetsPerRtt;

        // The post-increment writes the current slot, then advances for the next call.
        this.lossHistory[this.historyIndex++ % this.lossHistory.length] = lossPercent;

        double weightedLossRate = 0;

        double weight = 1.0;

        // start is the slot just written, so the newest loss gets weight 1.0.
        int start = Math.max(historyIndex - 1, 0);

        for (int x = 0; x < lossHistory.length; x++) {
            weightedLossRate += lossHistory[(start + x) % lossHistory.length] * weight;
            weight *= .9;
        }

        // The sum is divided by 3, not by the weight sum. A steady 0.01 yields about 0.009, and
        // unfilled slots count as 0.
        lossRate = weightedLossRate / lossHistory.length;

        log("packets per rtt: " + packetsPerRtt);
        log("loss events this rtt: " + eventCount);
        log("loss rate: " + lossRate);
    }

    private int applySignificantLoss(int newRate) {
        log("Significant loss event.  Saw " + eventCount + " packets lost since last speedup.");

        // With stepFactor 1 the divisor is 2.0, which halves the current rate.
        newRate = (int) (getCurrentRate() / (2.1 - (.1 * stepFactor)));

        // if still in start mode then use the 
        // peak rate instead of the currently reported rate
        if (state == STATE_START) {
            log("Dropping out of START mode");
            state = STATE_STEADY;

            // Leaving START falls back to the peak rate instead of the cut, when a peak is known.
            if (peakRate > 0) {
                newRate = peakRate;
            }
        }

        log("Resetting server peak rate");
        this.updatePeakRate();
        significantLoss = false;
        return newRate;
    }

    private int applyStandardLoss(int newRate) {
        log("Standard loss event.  Saw " + eventCount + " packets lost since last speedup.");

        // With stepFactor 1 the multiplier is 0.95.
        newRate = (int) ((.945 + (.005 * stepFactor)) * newRate);

        // if still in start mode then use the 
        // peak rate instead of the currently reported rate
        if (state == STATE_START) {
            log("Dropping out of START mode");
            state = STATE_STEADY;

            if (peakRate > 0) {
                newRate = peakRate;
            }
        }

        standardLoss = false;
        return newRate;
    }

    private int applyTinyLoss(int newRate) {
        log("Tiny loss event.  Saw " + eventCount + " packets lost since last speedup.");

        // With stepFactor 1 the multiplier is 0.98. This cut never leaves START mode.
        newRate = (int) ((.978 + ((.002) * stepFactor)) * newRate);

        tinyLoss = false;
        return newRate;
    }

    private void updateLossFlags() {
        // With stepFactor 1 the thresholds are 0.25%, 0.1% and 0.05%. Only tiny loss ignores RTT
        // spiking.
        significantLoss = lossRate >= (stepFactor / 400.00) && (isRttSpiking());
        standardLoss = lossRate >= (stepFactor / 1000.00) && (isRttSpiking());
        tinyLoss = lossRate >= (stepFactor / 2000.00);
    }
}
