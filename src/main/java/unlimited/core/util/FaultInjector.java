package unlimited.core.util;

import java.util.Random;

import unlimited.fc.logging.LogException;

/**
 * Test helper that randomly throws or sleeps so error paths can be exercised.
 */
public class FaultInjector {

    private int threshold = 0;
    private int chance = 1;
    /**
     * Starts at -1 so the first tick makes it 0. With threshold 3, the fourth tick is the first
     * that can throw.
     */
    private int count = -1;

    /**
     * Create a fault injector.
     *
     * @param threshold When, after hit #this value occurs, the gremlin will be released.
     * @param chance One-in-#this value chance that the gremlin will be released.
     */
    public FaultInjector(int threshold, int chance) {
        this.threshold = threshold;
        this.chance = chance;
    }

    /**
     * Call this to tick the counter and potentially release the gremlin.
     * If the gremlin appears, a runtime exception will be thrown.
     */
    public void tick() {
        count++;
        if(count >= threshold) {
            maybeThrowRuntime(chance);
        }
    }

    /**
     * Call this to tick the counter and potentially release the gremlin.
     * If the gremlin appears, a checked exception will be thrown.
     * @throws LogException
     */
    public void tickChecked() throws LogException {
        count++;
        if(count >= threshold) {
            maybeThrowChecked(chance);
        }
    }

    /**
     * Potentially throw a runtime exception with the given probability.
     */
    public static void maybeThrowRuntime(int chance) {
        // nextInt() may be negative, but a zero remainder still comes about once in chance draws.
        // chance 1 always throws; chance 0 throws ArithmeticException.
        if(new Random().nextInt() % chance == 0) {
            throw new GremlinException(chance);
        }
    }

    /**
     * Potentially throw a checked exception with the given probability.
     */
    public static void maybeThrowChecked(int chance) throws LogException {
        if(new Random().nextInt() % chance == 0) {
            throw new LogException(new GremlinException(chance));
        }
    }

    /**
     * Potentially sleep with the given probability.
     */
    public static void maybeSleep(int chance, long millis) {
        if(new Random().nextInt() % chance == 0) {
            try {
                // An interrupt just ends the sleep early.
                Thread.sleep(millis);
            } catch(InterruptedException e) {
                // Ok.
            }
        }
    }

    /**
     * Reset the counter.
     */
    public void resetCount() {
        count = -1;
    }

    /**
     * Reset the counter with the given probability.
     */
    public void maybeReset(int chance) {
        // Same odds as maybeThrowRuntime. After a reset the threshold has to be reached again
        // before tick can throw.
        if(new Random().nextInt() % chance == 0) {
            resetCount();
        }
    }

    /**
     * Potentially throw an instance of the given exception.
     *
     * @param chance Probability of the exception.
     * @param instance Class instance of the exception.
     */
    public static <T extends Throwable> void maybeThrowInstance(int chance, Class<T> instance) throws T {
        // The class needs an accessible no-argument constructor. If instantiation fails, the stack
        // trace is printed and nothing is thrown.
        if(new Random().nextInt() % chance == 0) {
            try {
                T c = instance.newInstance();
                System.out.println("THROWING EXCEPTION!!!! " + c.getClass().getSimpleName());
                throw c;
            } catch(InstantiationException e1) {
                e1.printStackTrace();
            } catch(IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Instances of this exception are hurled by the gremlin.
     */
    public static class GremlinException extends RuntimeException {
        public GremlinException(int chance) {
            super("1 in " + chance + " chance for gremlin!");
        }
    }
}
