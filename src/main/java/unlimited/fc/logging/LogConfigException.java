/*
 * LogException built from a message only, so its error code stays -1.
 */
package unlimited.fc.logging;

public class LogConfigException extends LogException
{
	
	public LogConfigException(String msg)
	{
		super(msg);
	}
}
