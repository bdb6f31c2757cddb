package unlimited.fc;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Date and time formats of the configuration, such as the time of day at which log files rotate.
 */
public class DateFormats
{
	public enum Formats
	{
		/** Time of day, as rotation times were first written: "00:00" */
		OLD_FILE_DATE_TIME("HH:mm"),
		/** Date and time as log file names carry them: "311224-0000" */
		FILE_DATE_TIME("ddMMyy-HHmm");

		private final String pattern;

		Formats(String pattern)
		{
			this.pattern = pattern;
		}

		/**
		 * Parses the text to a Date; SimpleDateFormat is not thread-safe, so each call has its own.
		 */
		public Object parseObject(String text) throws ParseException
		{
			return new SimpleDateFormat(pattern).parseObject(text);
		}
	}
}
