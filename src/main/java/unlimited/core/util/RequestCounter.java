/*
 * Holds one shared counter, reached through a singleton that is created lazily on the first
 * getInstance call. Every method is synchronized, so concurrent changes are not lost.
 */
package unlimited.core.util;

public class RequestCounter {

    private static RequestCounter instance = null;
    int count = 0;

    private RequestCounter() {
    }

    public static synchronized RequestCounter getInstance() {
        if (instance == null) {
            instance = new RequestCounter();
        }
        return instance;
    }

    public synchronized void increment() {
        count++;
    }

    /**
     * The count stops at zero, so extra decrements never make it negative.
     */
    public synchronized void decrement() {
        if (count > 0) {
            count--;
        }
    }

    public synchronized int getCount() {
        return count;
    }
}
