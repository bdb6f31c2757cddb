/*
 * Checked exception for monitor errors, built from a message or a wrapped cause.
 */
package unlimited.core.util.monitor;

public class MonitorException extends Exception
{
   public MonitorException(Exception e)
   {
      super(e);
   }

   public MonitorException(Throwable e) {
      super(e);
   }

   public MonitorException(String str) {
      super(str);
   }
}
