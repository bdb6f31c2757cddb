package unlimited.core.util;

import java.util.ArrayDeque;

/**
 * The average of the last samples added, at most a given number of them.
 */
public class MovingAverage<T extends Number> {

    private final int size;
    private final ArrayDeque<T> samples = new ArrayDeque<T>();
    private double sum = 0;

    public MovingAverage(int size) {
        this.size = size;
    }

    public synchronized void add(T sample) {
        samples.addLast(sample);
        sum += sample.doubleValue();
        if (samples.size() > size) {
            sum -= samples.removeFirst().doubleValue();
        }
    }

    public synchronized double average() {
        return samples.isEmpty() ? 0 : sum / samples.size();
    }
}
