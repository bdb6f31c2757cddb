package unlimited.core.util;

/**
* A stopwatch can be used to time the elapsed time between two events
* By keeping the stopwatch running across events, events can be instrumented
* individually and in the aggregate
*
*/

public class Stopwatch {

    private long lastLap = 0;
    private long now = 0;
    private long startTime = 0;
    private boolean running = false;

    /**
    * Creates an instance of a <code>Stopwatch</code>, counting from now.
    *
    * Use start() to restart it, elapsed() for the time since the start,
    * lap() or peekLap() for the time since the last lap, and reset() to clear it.
    *
    * @see #lap
    * @see #elapsed
    */
    public Stopwatch () {
        start();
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
    * Returns the current time measured in nanoseconds
    *
    */
    public long currentTime() {
        return System.nanoTime();
    }

    /**
    * Returns a clock in milliseconds that only moves forward (not the time of day).
    */
    public static long monotonicMillis() {
        return System.nanoTime() / 1000000L;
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
    * @return The elapsed time in nanoseconds since the last lap.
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
    * @return The elapsed time in nanoseconds since the beginning of a measurement period.
    */
    public long elapsed() {
        updateTime();
        return now - startTime;
    }

    public long elapsedNanos() {
        return elapsed();
    }

    public long elapsedMillis() {
        return elapsed() / 1000000L;
    }

    /**
    * Returns the elapsed time in nanoseconds, then resets the Stopwatch.
    */
    public long stopAndReset() {
        long elapsed = elapsed();
        reset();
        return elapsed;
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
    * @return The elapsed time in nanoseconds since the last call to lap() or start() in a measurement period.
    */
    public long peekLap() {
        updateTime();
        return now - lastLap;
    }

}
