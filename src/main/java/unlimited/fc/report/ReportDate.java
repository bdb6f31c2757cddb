/*
 * Wraps a date, or the current time when given null, so toString prints it in one shared format,
 * locked because SimpleDateFormat is not thread-safe.
 */
package unlimited.fc.report;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportDate extends Date {
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    public ReportDate(Date date) {
        super(date != null ? date.getTime() : System.currentTimeMillis());
    }

    @Override
    public String toString() {
        synchronized (dateFormat) {
            return dateFormat.format(this);
        }
    }
}
