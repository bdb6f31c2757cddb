/*
 * Checked exception whose four constructors pass any message and cause straight to Exception,
 * adding no fields or behaviour.
 */
package unlimited.core.util.error;

@SuppressWarnings("serial")
public class UtilException extends Exception
{
    public UtilException()
    {
        super();
    }

    public UtilException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public UtilException(String message)
    {
        super(message);
    }

    public UtilException(Throwable cause)
    {
        super(cause);
    }
}
