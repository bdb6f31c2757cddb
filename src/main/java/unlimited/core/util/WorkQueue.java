/*
 * Runs Runnables on cached thread pools whose threads ask for a 64K, 128K or 256K stack, or for
 * the default size, all in one ThreadGroup. A single shared instance is kept in a static field:
 * getInstance builds it on first use, and shutdown stops all four pools and clears the field so
 * the next getInstance builds a fresh one. The sized pools are used only on Windows. Elsewhere the
 * executeOn methods pass the work to the default pool. Rejected work is printed, handed to the
 * error handler, and reported as false.
 */
package unlimited.core.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class WorkQueue {

    BlockingQueue queue;
    ExecutorService pool64K = null;
    ExecutorService pool128K = null;
    ExecutorService pool256K = null;
    ExecutorService poolDefault = null;
    ThreadGroup threadGroup = null;
    long stackSize = 64 * 1024;
    long timeoutMillis = 2 * 60 * 1000;
    private final int poolSize;
    private final int keepAliveSeconds;
    ErrorHandler errorHandler = null;

    /**
     * This is guarded by the class lock in getInstance, while the executeOn methods touch it under
     * the lock of the instance instead.
     */
    static WorkQueue instance = null;

    /**
     * Get worker queue instance
     *
     * @param poolSize - number of worker threads in the pool
     * @param keepAliveTime - time to keep worker thread in the pool with
     * nothing to do
     * @param errorHandler - error handler for runtime errors
     * @return worker queue instance
     */
    public synchronized static WorkQueue getInstance(
            int poolSize, int keepAliveTime, ErrorHandler errorHandler) {
        // Only the first call's arguments count; a later call with other values returns the
        // instance already built.
        if(instance == null) {
            instance = new WorkQueue(poolSize, keepAliveTime, errorHandler);
        }
        return instance;
    }

    public synchronized static WorkQueue getInstance() {
        if(instance == null) {
            // The defaults are 10 for the pool size, 300 seconds of keep-alive, and no error
            // handler.
            instance = new WorkQueue(10, 300, null);
        }
        return instance;
    }

    /**
     * Create a worker queue
     *
     * @param poolSize - size of pool for worker threads
     * @param keepAliveSeconds - time to keep worker alive with nothing to do in
     * seconds
     * @param errorHandler - error handler for runtime errors (optional)
     */
    private WorkQueue(int poolSize, int keepAliveSeconds, ErrorHandler errorHandler) {
        // The pool size and keep-alive are only stored and handed to a re-created instance; cached
        // pools add threads as demand grows and retire idle ones on their own schedule.
        this.poolSize = poolSize;
        this.keepAliveSeconds = keepAliveSeconds;
        this.errorHandler = errorHandler;
        this.threadGroup = new ThreadGroup("WorkQueue group");

        pool64K = Executors.newCachedThreadPool(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                // The stack size is a request, and the Thread API lets the JVM ignore it on some
                // platforms.
                return new Thread(threadGroup, r, "Pool Worker 64K", 64 * 1024);
            }
        });

        pool128K = Executors.newCachedThreadPool(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(threadGroup, r, "Pool Worker 128K", 128 * 1024);
            }
        });

        pool256K = Executors.newCachedThreadPool(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(threadGroup, r, "Pool Worker 256K", 256 * 1024);
            }
        });

        poolDefault = Executors.newCachedThreadPool(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(threadGroup, r, "Pool Worker Default");
            }
        });

    }

    /**
     * Add work item into the default pool
     *
     * @param runnable - item to execute
     * @return true if the work is queued, false otherwise
     */
    public boolean executeOnDefault(final Runnable runnable) {

        synchronized(this) {
            // After shutdown has cleared the static field, this stores a new instance for later
            // getInstance calls, but the submit below still goes to this object's pool.
            if(instance == null) {
                instance = new WorkQueue(poolSize, keepAliveSeconds, errorHandler);
            }
        }

        try {
            poolDefault.execute(runnable);
        } catch(RejectedExecutionException e) {
            e.printStackTrace();
            // Rejection happens once this object's pool has been shut down.
            errorHandler.handleError(e);
            return false;
        }

        return true;
    }

    public boolean executeOn64K(final Runnable runnable) {
        synchronized(this) {
            if(instance == null) {
                instance = new WorkQueue(poolSize, keepAliveSeconds, errorHandler);
            }
        }

        try {
            if(!SystemHelper.isWindows()) {
                // The default pool's own result, including false on rejection, is returned.
                return executeOnDefault(runnable);
            } else {
                pool64K.execute(runnable);
            }


        } catch(RejectedExecutionException e) {
            e.printStackTrace();
            errorHandler.handleError(e);
            return false;
        }

        return true;
    }

    public boolean executeOn128K(final Runnable runnable) {
        synchronized(this) {
            if(instance == null) {
                instance = new WorkQueue(poolSize, keepAliveSeconds, errorHandler);
            }
        }

        try {
            if(!SystemHelper.isWindows()) {
                return executeOnDefault(runnable);
            } else {
                pool128K.execute(runnable);
            }


        } catch(RejectedExecutionException e) {
            e.printStackTrace();
            errorHandler.handleError(e);
            return false;
        }

        return true;
    }
    
    public boolean executeOn256K(final Runnable runnable) {
        synchronized(this) {
            if(instance == null) {
                instance = new WorkQueue(poolSize, keepAliveSeconds, errorHandler);
            }
        }

        try {
            if(!SystemHelper.isWindows()) {
                return executeOnDefault(runnable);
            } else {
                pool256K.execute(runnable);
            }


        } catch(RejectedExecutionException e) {
            e.printStackTrace();
            errorHandler.handleError(e);
            return false;
        }

        return true;
    }

    public void shutdown() {
        // Each pool finishes the work it already holds but rejects new submissions, so a caller
        // still holding this object gets false from every executeOn method.
        poolDefault.shutdown();
        pool64K.shutdown();
        pool128K.shutdown();
        pool256K.shutdown();
        instance = null;
    }

    /**
     * Wrapper over thread's priority that allows to modify it by delta
     */
    public static enum ThreadPriority {

        /**
         * The delta is added or subtracted from the current thread's priority.
         */
        LOW(-1),
        NORMAL(0),
        HIGH(1);
        private final int delta;

        private ThreadPriority(int delta) {
            this.delta = delta;

        }

        /**
         * Increase priority of current thread
         */
        public void raisePriority() {
            // The delta is added, so LOW lowers the thread by one and NORMAL leaves it unchanged.
            // Thread.setPriority throws IllegalArgumentException when the sum falls outside the
            // range from MIN_PRIORITY to MAX_PRIORITY.
            int priority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(priority + delta);

        }

        /**
         * Reset priority of current thread to the lower level
         */
        public void lowerPriority() {
            int priority = Thread.currentThread().getPriority();
            // This subtracts the same delta, undoing a prior raisePriority on the same thread.
            Thread.currentThread().setPriority(priority - delta);

        }
    }
}
