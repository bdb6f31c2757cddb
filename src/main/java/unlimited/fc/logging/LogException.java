package unlimited.fc.logging;

import java.io.IOException;

/**
 * Generic LogException Class
 * 
 */
public class LogException extends IOException
{
	private static final long VERSION_ID = -7994340177305884479L;

	/**
	 * -1 means no code was given.
	 */
	private int errorCode = -1;

	/**
	 * 
	 * @param string
	 *            value passed to super
	 */
	public LogException(String string)
	{
		super(string);
	}

	public LogException(String string, String errCode)
	{
		super(string);

		try
		{
			// A null or non-numeric code throws NumberFormatException and leaves -1.
			errorCode = Integer.parseInt(errCode);
		}
		catch (NumberFormatException ne)
		{
			errorCode = -1;
		}

	}

	/**
	 * 
	 * @param e
	 *            value passed to super
	 */
	public LogException(Exception e)
	{
		super(e);
	}

	/**
	 * 
	 * @return error code
	 */
	public int getErrorCode()
	{
		return this.errorCode;
	}

}
