package unlimited.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log records one per line: time, level, the application name if any, and the message,
 * followed by the stack trace of a thrown exception.
 */
public class LogFormatter extends Formatter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final String appName;

    public LogFormatter() {
        this("");
    }

    public LogFormatter(String appName) {
        this.appName = appName == null ? "" : appName;
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
        line.append(' ').append(record.getLevel().getName()).append(' ');
        if (appName.length() > 0) {
            line.append('[').append(appName).append("] ");
        }
        line.append(formatMessage(record)).append(LINE_SEPARATOR);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
