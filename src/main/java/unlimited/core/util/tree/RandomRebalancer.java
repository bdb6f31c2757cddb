/*
 * Runnable that gives the tracked tree node a random weight and a random Bottleneck constant on
 * each run; finalization detaches that node from its parent and shuts down any executor it holds.
 */
package unlimited.core.util.tree;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import unlimited.core.ftp.RateControl2.Bottleneck;

public class RandomRebalancer implements Runnable
{
    private long period = 5000;
    private TreeNode<Bottleneck> tree;
    
    public RandomRebalancer(TreeNode<Bottleneck> trackingNode)
    {
        tree = trackingNode;
    }

    private Random random = new Random();

    
    private ScheduledThreadPoolExecutor executor = null; 
    @Override
    public void run()
    {
        Bottleneck[] bottlenecks = Bottleneck.values();
        int n = bottlenecks.length;

        // nextInt(20000) yields 0 to 19999; setWeightAndValue reorders only when the weight
        // changes and notifies only when the value differs.
        tree.setWeightAndValue(random.nextInt(20000), bottlenecks[random.nextInt(n)]);
    }
    
    public RandomRebalancer start()
    {
        return this;
    }
    
    private void stopExecutor()
    {
        if (executor != null)
        {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        tree.detach();
        stopExecutor();
        super.finalize();
    }
}
