package unlimited.core.util;

/**
 * Holds one value guarded by this object's monitor; every setValue wakes all threads blocked in
 * the wait methods.
 */
public class SyncValue <T>
{
   private T value;

   public SyncValue (T val)
   {
      value = val;
   }

   public synchronized T getValue ()
   {
      return value;
   }

   public synchronized void setValue (T val)
   {
      value = val;

      // Wake up threads waiting for a value change
      notifyAll();
   }

   /**
    * Sends current thread into wait state until value equals val, or if
    * value is already val, returns immediately.
    * @param val Value to wait for
    * @throws InterruptedException
    */
   public synchronized void waitUntilEquals (T val)
      throws InterruptedException
   {
      // A loop rather than an if: notifyAll wakes every waiter on any change, and wakeups can be
      // spurious.
      while (!valuesEqual(value, val))
      {
         wait();
      }
   }
   
   /**
    * Two nulls match; null never matches a non-null value.
    */
   private boolean valuesEqual (T val1, T val2)
   {
      if (val1 == null) {
         return val2 == null;
      } else if (val2 == null) {
         return false;
      }
      return val1.equals(val2);
   }

   /**
    * Sends current thread into wait state until value equals oldVal, then
    * sets new value.
    * @param oldVal Value to wait for
    * @param newVal Value to set
    * @throws InterruptedException
    */
   public synchronized void awaitAndSet (T oldVal, T newVal)
      throws InterruptedException
   {
      // If value is incorrect, do not set new value, just wait
      while (!valuesEqual(value, oldVal)) {
         wait();
      }

      // Value is now correct, set new value and return
      setValue(newVal);
   }
   
   public synchronized void setIfMatchedWithin(T val, T val2, long timeMillis)
   {
      try
      {
         awaitMatchWithin(val, timeMillis);
         // The wait may end by timeout with the value still different, so the set happens only on
         // a match, under the same lock as the check.
         if (valuesEqual(value, val)) {
            setValue(val2);
         }
      }
      catch (InterruptedException ex)
      {
         // ignore
      }
   }

   /**
    * Callers must already hold the monitor, as wait() requires; only synchronized methods call
    * this.
    */
   private void awaitMatchWithin (T val, long timeMillis)
      throws InterruptedException
   {
      // If value equals val argument, return without waiting
      long startTime = System.currentTimeMillis();
      while (!valuesEqual(value, val))
      {
         // Each wait uses the full timeMillis rather than the remainder, so after an early wakeup
         // the total can approach twice timeMillis; a timeMillis of 0 waits until the next
         // notification.
         wait(timeMillis);
         
         long endTime = System.currentTimeMillis();
         if (endTime - startTime >= timeMillis)
            return;
      }
   }
   
   /**
    * Sends current thread into wait state until value equals val, with
    * timeout.
    * @param val Value to wait for
    * @param timeMillis Maximum time to wait
    */
   public synchronized void waitUntilEqualsWithin (T val, long timeMillis)
   {
      // An interrupt ends the wait early; callers learn the outcome only by reading the value.
      try
      {
         awaitMatchWithin(val, timeMillis);
      }
      catch (InterruptedException ex)
      {
         // ignore
      }
   }
}
