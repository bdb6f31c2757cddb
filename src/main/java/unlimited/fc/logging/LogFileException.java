/*
 * LogException that takes just a message; getErrorCode returns -1 for it.
 */
package unlimited.fc.logging;

public class LogFileException extends LogException
{
	
	public LogFileException(String msg)
	{
		super(msg);
	}
}
