package unlimited.fc.client.transfer2;

/**
 * Something long-running that may be asked to stop, or may have been aborted.
 */
public interface Stoppable
{
  boolean isStopRequested();

  boolean isAborted();
}
