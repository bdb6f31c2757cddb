package unlimited.core.util;

/**
* A stopwatch can be used to time the elapsed time between two events
* By keeping the stopwatch running across events, events can be instrumented
* individually and in the aggregate
*
*/

public class Stopwatch2 {

    private long lastLap = 0;
    private long now = 0;
    private long startTime = 0;
    private boolean running = false;

    /**
    * Creates an instance of a <code>Stopwatch2</code>.
    *
    * Use start() to start it, elapsed() for the time since the start,
    * lap() or peekLap() for the time since the last lap, and reset() to clear it.
    *
    * @see #lap
    * @see #elapsed
    */
    public Stopwatch2 () {
    }

    /**
    *   Start the Stopwatch
    */
    public void start() {
        running = true;
        updateTime();
        startTime = now;
        lastLap = startTime;
    }

    /**
    * Returns the current time measured in milliseconds
    *
    */
    public long currentTime() {
        return System.currentTimeMillis();
    }


    /**
    *   Stop the Stopwatch
    */
    public void stop() {
        running = false;
    }



    /**
    * Returns the time since the last lap (or since the start) and begins a new lap.
    *
    * @see #peekLap
    * @see #elapsed
    * @return The elapsed time in milliseconds since the last lap.
    */
    public long lap() {
        updateTime();
        long thisLap = now - lastLap;
        lastLap = now;
        return thisLap;
    }

    private void updateTime() {
        if(running) {
            now = currentTime();
        }
    }



    /**
    * Returns the elapsed time between the moment the stopwatch was started and the
    * moment of call to this method.
    *
    * @return The elapsed time in milliseconds since the beginning of a measurement period.
    */
    public long elapsed() {
        updateTime();
        long currentTimerTime = now - startTime;
        return currentTimerTime;
    }

    /**
    * Reset the Stopwatch.
    */
    public void reset() {
        startTime = 0;
        now = 0;
        lastLap = 0;
        running = false;
    }

    /**
    * Return, WITHOUT resetting the lap time.
    * It is safe to use peekLap at any level of nesting of Stopwatch measurement periods.
    *
    * @see #lap
    * @return The elapsed time in milliseconds since the last call to lap() or start() in a measurement period.
    */
    public long peekLap() {
        updateTime();
        return now - lastLap;
    }

}
