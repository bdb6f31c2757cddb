/*
 * Mutable date and time display settings with public fields and chainable setters that each set
 * one field and return this. Only toPattern combines fields; the styles, paddings and separators
 * are just stored here.
 */
package unlimited.core.util.directory;

// helper class for formatting date/time
public class DateTimeConfig
{
    public int dateStyle = 1;
    public int timeStyle = 0;
    public int leftPadding = 0;
    public int rightPadding = 0;
    public char dateSeparator = '/';
    public String datePattern = "M/d/yy";

    public char timeSeparator = ':';
    public String timePattern = "h:mm:ss tt";

    public DateTimeConfig setDateStyle(int dateStyle)
    {
        this.dateStyle = dateStyle;
        return this;
    }

    public DateTimeConfig setTimeStyle(int timeStyle)
    {
        this.timeStyle = timeStyle;
        return this;
    }

    public DateTimeConfig setLeftPadding(int leftPadding)
    {
        this.leftPadding = leftPadding;
        return this;
    }

    public DateTimeConfig setRightPadding(int rightPadding)
    {
        this.rightPadding = rightPadding;
        return this;
    }

    public DateTimeConfig setDateSeparator(char dateSeparator)
    {
        this.dateSeparator = dateSeparator;
        return this;
    }

    public DateTimeConfig setDatePattern(String datePattern)
    {
        this.datePattern = datePattern;
        return this;
    }

    public DateTimeConfig setTimeSeparator(char timeSeparator)
    {
        this.timeSeparator = timeSeparator;
        return this;
    }

    public DateTimeConfig setTimePattern(String timePattern)
    {
        this.timePattern = timePattern;
        return this;
    }

    /**
     * Replaces "tt" with "aaa" and then drops ":ss", so the defaults give "M/d/yy h:mm aaa"; the
     * separators and styles play no part.
     */
    public String toPattern()
    {
        return datePattern + " " + timePattern.replace("tt", "aaa").replace(":ss", "");
    }
}
