/*
 * Checked exception from a fast listing; FileLister catches it, logs a warning and falls back to a
 * per-child walk.
 */
package unlimited.core.util.directory;

public class ListingException extends Exception
{
    public ListingException()
    {
        super();
    }
    public ListingException(String message, Throwable cause)
    {
        super(message, cause);
    }
    public ListingException(String message)
    {
        super(message);
    }
    public ListingException(Throwable cause)
    {
        super(cause);
    }
}
