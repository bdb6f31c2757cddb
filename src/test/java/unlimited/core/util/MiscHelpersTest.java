package unlimited.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import unlimited.core.util.InifcCommand.InifcParam;

public class MiscHelpersTest {

    private static Thread waiter(final SyncValue<Integer> value, final int expected) throws InterruptedException {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    value.waitUntilEquals(expected);
                } catch (InterruptedException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        while (t.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return t;
    }

    @Test(timeout = 10000)
    public void syncValueSetsOnlyAMatchAndWakesItsWaiters() throws Exception {
        SyncValue<Integer> value = new SyncValue<Integer>(1);
        value.setIfMatchedWithin(5, 9, 50);
        assertEquals(Integer.valueOf(1), value.getValue());

        Thread two = waiter(value, 2);
        value.awaitAndSet(1, 2);
        two.join(2000);
        assertFalse(two.isAlive());

        Thread three = waiter(value, 3);
        value.setIfMatchedWithin(2, 3, 50);
        three.join(2000);
        assertFalse(three.isAlive());
    }

    @Test(timeout = 10000)
    public void asyncUpdaterWaitsForTheNextUpdateAndOutlivesAFailingOne() throws Exception {
        ConcurrentUtils.AsyncUpdater updater = new ConcurrentUtils.AsyncUpdater();
        final AtomicInteger runs = new AtomicInteger();
        updater.addUpdater(300, runs::incrementAndGet, "counting");
        updater.notifyUpdate();
        int seen = runs.get();
        updater.notifyUpdate();
        assertTrue(runs.get() > seen);

        updater.addUpdater(300, () -> { throw new IllegalStateException("an updater that fails"); }, "failing");
        Thread.sleep(100);
        seen = runs.get();
        updater.notifyUpdate();
        assertTrue(runs.get() > seen);
        assertTrue(updater.isRunning());
        updater.stop();
    }

    @Test
    public void throttledRunnerRunsAgainAfterAnEmptyList() {
        ConcurrentUtils.ThrottledRunner runner = new ConcurrentUtils.ThrottledRunner();
        assertTrue(runner.runAll(new java.util.ArrayList()));
        assertTrue(runner.runAll(new java.util.ArrayList()));
    }

    @Test
    public void pagesCoverTheLastPartialPage() {
        assertEquals(Integer.valueOf(2), new PageCalculator(15, 10, 0, 1).computeRange().getValue());
        assertEquals(Integer.valueOf(1), new PageCalculator(10, 10, 0, 1).computeRange().getValue());
    }

    @Test
    public void inifcCommandHoldsTheValuesSetInParameterOrder() {
        InifcCommand.InifcBuilder builder = new InifcCommand.InifcBuilder();
        builder.putInt(InifcParam.FILE_ID, 7).putInt(InifcParam.SENDER_THREADS, 2);
        assertEquals("INIFC 2 7", builder.toCommandString());
    }
}
