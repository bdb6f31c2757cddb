/*
 * Concurrency helpers: ThrottledRunner hands a list of suppliers to the shared work queue, takes a
 * semaphore permit for each and counts completions so callers can block until the batch ends.
 * AsyncUpdater runs each registered task on its own thread at a fixed period and lets callers wait
 * for the next finished run through a shared signal. ExpiringValue caches a value and calls
 * supply() again once its time to live has passed.
 */
package unlimited.core.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ConcurrentUtils {

    /**
     * A non-null iterator marks a batch in progress. It is also the lock shared by runAll's submit
     * loop and every finishing task, and it is cleared when the batch ends so the runner can start
     * another.
     */
    public static class ThrottledRunner<T extends ValueSupplier> {

        private Iterator<T> iterator = null;
        private Semaphore permits;
        private int count = 0;
        private int finished = 0;

        /**
         * Returns false and does nothing while an earlier batch is still running. Otherwise it
         * sizes the semaphore to the list, takes one permit per task before queueing it and
         * returns true once all are submitted.
         */
        public boolean runAll(List<T> l) {

            boolean result = false;
            if (iterator == null) {
                
                initialize(l);
                iterator = l.iterator();
                // Tasks that finish during submission block on this lock until the loop ends, so
                // their completion check sees the iterator exhausted.
                synchronized (iterator) {
                    while (iterator.hasNext()) {
                        try {
                            // An interrupted acquire throws before next() is called, so the same
                            // element is tried again on the next pass.
                            permits.acquire();
                            WorkQueue.getInstance().executeOnDefault(wrapTask(iterator.next()));
                        } catch (InterruptedException e) {
                        }
                    }
                    result = true;
                    // An empty list has no task that could clear the iterator, so it is cleared
                    // here.
                    if (count == 0) {
                        iterator = null;
                    }
                }
            }

            return result;
        }

        /**
         * Taking all count permits succeeds only after every task has released its own; they are
         * handed back at once so a later await also returns.
         */
        public void await() throws InterruptedException {
            permits.acquire(count);
            permits.release(count);
        }

        /**
         * Unlike await, a successful call keeps all count permits.
         */
        public boolean awaitTimeout(long timeoutMillis) throws InterruptedException {
            return permits.tryAcquire(count, timeoutMillis, TimeUnit.MILLISECONDS);
        }

        public void initialize(List<T> l) {
            count = l.size();
            finished = 0;
            permits = new Semaphore(count);
        }

        private Runnable wrapTask(final ValueSupplier task) {
            return new Runnable() {

                @Override
                public void run() {
                    try {
                        task.supply();
                        synchronized (iterator) {
                            if (lastTaskFinished()) {
                                iterator = null;
                            }
                        }
                    } finally {
                        // Released in finally, so the permit comes back even when supply() throws,
                        // although such a task is not counted in finished.
                        permits.release();
                    }
                }
            };
        }

        /**
         * Counts one finished task. With three tasks the third call makes finished 3, equal to
         * count, and with nothing left in the iterator it reports the batch done.
         */
        private boolean lastTaskFinished() {
            boolean done = ++finished == count;
            boolean moreSupply = iterator.hasNext();
            boolean moreToRun = iterator != null && moreSupply;
            return done && !moreToRun;
        }
    }

    /**
     * All threads share running and signal; addUpdater sets running and stop() clears it, which
     * ends every thread's loop.
     */
    public static class AsyncUpdater {

        
        @SuppressWarnings("unchecked")
        private ArrayList<UpdaterThread> threads = new ArrayList();        
        private volatile boolean running = false;
        /**
         * Static, so thread names are numbered across every AsyncUpdater.
         */
        private static int threadCounter = 0;
        private SyncValue<Boolean> signal = new SyncValue<Boolean>(false);

        public void addUpdater(long interval, Runnable r, String name) {

            this.running = true;

            UpdaterThread thread = new UpdaterThread(interval, r, name);
            synchronized (threads) {
                threads.add(thread);
            }
            thread.start();
        }

        /**
         * Interrupts each thread to cut short its sleep, waits up to five seconds for it,
         * interrupts again if the wait passed 4.5 seconds, then drops all threads. Holding the
         * threads lock keeps addUpdater out during shutdown.
         */
        public void stop() {

            synchronized (threads) {
                this.running = false;

                // wait for all the updaters to die and purge them
                for (UpdaterThread thread : threads) {
                    // send signal first
                    thread.interrupt();
                    thread.task = null;

                    try {

                        long waitstart = System.currentTimeMillis();
                        // don't wait for too long
                        thread.join(5000);

                        long waited = System.currentTimeMillis() - waitstart;
                        if (waited > 4500) {
                            thread.interrupt();
                        }

                    } catch (InterruptedException e) {
                    }
                }

                threads.clear();
            }
        }

        public boolean isRunning() {
            return this.running;
        }
        
        /**
         * Resets the signal, then waits until an updater thread sets it true again after its next
         * task run.
         */
        public void notifyUpdate() throws InterruptedException {
            signal.setValue(false);
            signal.waitUntilEquals(true);            
        }

        /**
         * Private helper class to manage asynchronous updates.
         */
        private class UpdaterThread extends Thread {

            long waitTime;
            Runnable task;

            public UpdaterThread(long time, Runnable r, String name) {

                super("AsynchUpdaterThread" + name + (threadCounter++));
                this.waitTime = time;
                this.task = r;
            }

            @Override
            public void run() {

                try {
                    // Thread.interrupted() clears the flag it tests.
                    while (running && !Thread.interrupted()) {

                        long start = System.currentTimeMillis();
                        task.run();
                        signal.setValue(true);
                        long diff = System.currentTimeMillis() - start;
                        // Sleeps only for what is left of the period: a 1000 ms interval and a 300
                        // ms run give 700 ms, and a run longer than the period starts the next at
                        // once.
                        long waitTime = this.waitTime - diff;
                        if (waitTime > 0) {
                            Thread.sleep(waitTime);
                        }
                    }

                } catch (InterruptedException e) {
                } catch (Exception e) {
                    // Any other exception from the task is printed and ends this updater thread.
                    e.printStackTrace();
                }
            }
        }
    }

    public interface ValueSupplier<T> {
        T supply();
    }

    public static abstract class ExpiringValue<T> implements ValueSupplier<T> {
        
        
        protected T value = null;
        private long lastUpdated = System.currentTimeMillis();
        private long ttlMillis = 0;
        public ExpiringValue(T initialValue, long ttl) {
            value = initialValue;
            ttlMillis = ttl;
        }
        
        
        /**
         * Reads value and, if the time to live has passed, replaces it with supply() and restamps
         * the time. Expiry means now minus lastUpdated is at least ttl, so a ttl of 0 calls
         * supply() on every get.
         */
        public T get() {
            T temp = value;
            if(isExpired()) {
                temp = supply();
                lastUpdated = System.currentTimeMillis();
            }
            
            synchronized(this) {
                value = temp;
            }            
            return value;
        }
        
        private boolean isExpired () {
            return System.currentTimeMillis() - lastUpdated >= ttlMillis;            
        }
        
        /**
         * Restarts the time to live, so the next get within ttl returns this value.
         */
        public synchronized void set(T value) {
            this.value = value;
            lastUpdated = System.currentTimeMillis();
        }
    }

}
