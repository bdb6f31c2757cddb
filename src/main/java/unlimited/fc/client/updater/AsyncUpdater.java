/*
 * Runs recurring tasks at a fixed interval, each on its own thread, until stop is called. All
 * threads share one running flag, so stop ends every task at once and a later submit sets the flag
 * again.
 */
package unlimited.fc.client.updater;

import java.util.ArrayList;

public class AsyncUpdater {

    private ArrayList<UpdaterThread> threads = new ArrayList<UpdaterThread>();
    private volatile boolean running = true;
    private static int _count = 0;

    public void submit(long interval, Runnable task, String name) {
        running = true;
        UpdaterThread ut = new UpdaterThread(interval, task, name);
        synchronized (threads) {
            threads.add(ut);
        }
        ut.start();
    }

    public void stop() {
        synchronized (threads) {
            running = false;
            for (UpdaterThread ut : threads) {
                ut.interrupt();
                ut.task = null;
                try {
                    long s = System.currentTimeMillis();
                    ut.join(5000);
                    // If the join used nearly its full 5 seconds, the thread is taken to be still
                    // busy and is interrupted once more; stop does not wait any longer.
                    if ((System.currentTimeMillis() - s) > 4500) {
                        ut.interrupt();
                    }
                } catch (InterruptedException e) {
                }
            }
            threads.clear();
        }
    }

    public boolean isRunning() {
        return running;
    }

    private class UpdaterThread extends Thread {

        long interval;
        Runnable task;

        public UpdaterThread(long interval, Runnable task, String name) {
            super("AsynchUpdaterThread" + name + _count++);
            this.interval = interval;
            this.task = task;
        }

        @Override
        public void run() {
            long s, l;
            while (running && !Thread.interrupted()) {
                try {

                    s = System.currentTimeMillis();
                    task.run();
                    // Sleeps only for what is left of the interval: with an interval of 1000 and a
                    // 300 ms task, it sleeps 700. A task longer than the interval runs again at
                    // once, and any exception from the task ends this thread.
                    l = interval - (System.currentTimeMillis() - s);
                    if (l > 0) {
                        Thread.sleep(l);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
