/*
 * Lists a Windows directory by running cmd.exe dir and parsing its output. The date pattern is
 * read from the user's regional settings in the registry, and the output is decoded with the
 * console code page reported by chcp. Each parsed entry becomes a FileAttributes, is checked with
 * the selection filter, and is turned into a string by an EntryFormatter: an ls-style line for
 * detailed listings, or the bare name for name listings. When FileUtils.canUseFastIO is true, no
 * dir process is run and the attributes come from File queries. If the dir output contains '?' or
 * the charset is unsupported, listFormatted rebuilds the list from File.listFiles.
 */
package unlimited.core.util.directory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import unlimited.core.util.FileUtils;
import unlimited.core.util.SystemHelper;
import unlimited.core.util.registry.WinRegistry;
import unlimited.fc.client.transfer2.FileSelectionFilter;

public class WindowsDirectoryLister extends FileLister
{
	private static final String CONTROL_PANEL_INTL_KEY = "Control Panel\\International\\";
	/**
	 * Registry path under HKEY_USERS, used when the current user's International key has no value
	 * or a blank one.
	 */
	private static final String DEFAULT_INTL_KEY = ".DEFAULT\\Control Panel\\International\\";
	/**
	 * Starting pattern only. The constructor always replaces it through loadLocaleDateFormats and
	 * setDateFormats.
	 */
	private static final String DEFAULT_DATE_PATTERN = "M/d/yyyy h:mm aaa";
	private static final String[] SKIP_ENTRIES = new String[]{".", ".."};
	/**
	 * dir's self and parent entries; parseLine returns null for these names.
	 */
	protected static final List<String> SKIP_ENTRY_LIST = Arrays.asList(SKIP_ENTRIES);

	public final static String DEFAULT_CHARSET = "cp437";
	/**
	 * Static, so the charset found by detectCodePage on first construction is reused by later
	 * instances instead of running chcp again.
	 */
	private static String detectedCharset = "";

	private String dateFormatPattern = DEFAULT_DATE_PATTERN;
	private int listingColumnCount = 4;

	public WindowsDirectoryLister(FileEntry f, FileSelectionFilter filter, ListingOptions options)
	{
		super(f, filter, options);
		// Both steps must finish before any listing. The date pattern decides how many columns
		// parseLine joins into a date, and the charset decodes the dir output.
		loadLocaleDateFormats();
		detectCodePage();
	}

	/**
	 * e.g.:
	 * drwxr-xr-x 3 owner group     96 Jun 29 11:51 name
	 */
	@Override
	public List<String> listDetailedFast() throws IOException, ListingException
	{
		// Without fast IO, the dir output is parsed and each entry is reformatted as an ls-style
		// line. With fast IO, FileUtils supplies the listing directly.
		if (!FileUtils.canUseFastIO()) {
			return listFormatted(new EntryFormatter() {
				@Override
				public String format(FileAttributes a)
				{
					return formatEntry(a);
				}
			});
		}
		else
		{
			return FileUtils.getUnixStyleListing(source.getFile());
		}
	}

	@Override
	public List<String> listNamesFast() throws IOException, ListingException
	{
		return listFormatted(new EntryFormatter() {
			@Override
			public String format(FileAttributes a)
			{
				// a.path holds just the entry name, both from parseLine and from fileDetails.
				return a.path;
			}
		});
	}

	/**
	 * Example Windows dir command:
	 *
	 * <pre>
	 * C:\example>dir
	 *  Volume in drive C has no label.
	 *  Volume Serial Number is 0000-0000
	 *
	 *  Directory of C:\example
	 *
	 * 06/15/2011  08:07 AM    <DIR>          .
	 * 06/15/2011  08:07 AM    <DIR>          ..
	 * 10/04/2008  10:13 AM         8,031,917 1.wmv
	 * 02/06/2008  11:07 PM    <DIR>          banana
	 * 10/04/2008  10:13 AM            65,109 BannerHead.png
	 * 10/04/2008  10:13 AM            38,519 test.jpg
	 *               19 File(s)     38,478,371 bytes
	 *                3 Dir(s)  32,556,924,928 bytes free
	 * </pre>
	 */
	public List<String> listFormatted(EntryFormatter formatter) throws IOException, ListingException
	{
		List<String> l = new LinkedList<String>();
		// With fast IO the list is already complete, so the dir process is never started.
		if (listWithFastIO(l, formatter))
			return l;

		Runtime r = Runtime.getRuntime();

		// /C makes cmd.exe exit after dir, so the output stream ends and the read loop finishes.
		String command[] = {"cmd.exe", "/C", "dir", source.getFile().getCanonicalPath()};

		Process p = null;

		SimpleDateFormat format = createDateFormat();
		// Each whitespace-separated field of the date pattern is one leading column of a dir line;
		// for example, "M/d/yyyy h:mm aaa" gives 3 columns: date, time and AM/PM marker.
		int columnCount = dateFormatPattern.split("\\s+").length;
		boolean fileError = false;

		try
		{
			p = r.exec(command);

			InputStream stream = p.getInputStream();

			// Decoding with the console code page keeps non-ASCII names intact, as long as that
			// code page can represent them.
			InputStreamReader isr = new InputStreamReader(stream, detectedCharset);
			BufferedReader br = new BufferedReader(isr);

			String line = br.readLine();
			List<String> filenames = null;

			while ((null != line) && (fileError == false))
			{
				// Blank lines are skipped.
				if (line.length() == 0)
				{
					line = br.readLine();
					continue;
				}
				// Lines starting with a space are the volume header, the directory heading and the
				// File(s)/Dir(s) totals, so they are skipped.
				if (line.startsWith(" "))
				{
					line = br.readLine();
					continue;
				}

				// A '?' means the console could not show a character in a name. Parsing stops
				// here, and the finally block rebuilds the list from File objects.
				if (line.indexOf("?") != -1)
				{
					// the original name contains the ? character
					System.out.println("offending line: \"" + line + "\"");
					System.out.println("Warning -- '?' character detected in directory listing (not allowed in Windows).  Error likely the result of missing character set when command prompt does 'dir' command.  Using slower Java directory iteration to get real file name.  Please install multi-lingual packs to ensure faster listings.");
					fileError = true;
					break;
				}

				// parseLine returns null only for . and .. entries. An unparseable line throws
				// ListingException out of this method, and no File fallback runs.
				FileAttributes d = parseLine(line, format, columnCount);
				if (d == null)
				{
					line = br.readLine();
					continue;
				}

				// if after all that, we should add the line, do so.
				if (d != null && accept(filter, d))
				{
					// A formatter may return null to leave an entry out.
					String formattedDetails = formatter.format(d);
					if (formattedDetails != null)
						l.add(formattedDetails);

				}
				line = br.readLine();
				continue;
			}

			// Reads the rest of the output so the dir process is not left blocked on a full pipe
			// before waitFor.
			if (fileError)
			{
				// drain the remaining output
				while (null != line)
				{
					line = br.readLine();
				}
			}

			int exitVal;
			try
			{

				System.out.println("waiting for process to exit...");
				// A nonzero exit value is only logged; the parsed entries are still returned.
				if ((exitVal = p.waitFor()) != 0)
				{
					System.err.println("exit value = " + p.exitValue());
				}
			}
			catch (InterruptedException e)
			{
				System.err.println(e);
			}
			System.out.println("done waiting for process to exit.");

			stream.close();

		}
		catch (UnsupportedEncodingException ex)
		{
			// The charset name is not supported by Java. Setting fileError makes the finally block
			// refill this same list object, so the caller gets the File-based entries.
			fileError = true;
			return l;
		}
		finally
		{
			// Closes all three of the process's streams, whether or not reading succeeded.
			if (p != null)
			{
				p.getErrorStream().close();
				p.getInputStream().close();
				p.getOutputStream().close();
			}
			if (fileError)
			{

				System.out.println("Warning -- We had problems with your listings.  Error likely the result of missing character set when command prompt does 'dir' command.  Using slower Java directory iteration to get real file name.  Please install multi-lingual packs to ensure faster listings.  May also be resolved by using Java 7");

				// fillListFromFiles clears l first, so any partial results from dir are discarded.
				fillListFromFiles(l, formatter);
			}
		}
		return l;
	}

	/**
	 * Clears l and fills it when fast IO is available, then returns true so listFormatted skips
	 * dir. Otherwise it leaves l untouched and returns false.
	 */
	private boolean listWithFastIO(List<String> l, EntryFormatter formatter) throws IOException
	{
		if (FileUtils.canUseFastIO())
		{
			l.clear();
			for (Object o : FileUtils.listFiles(source.getFile()))
			{
				// Each entry gets its attributes from fileDetails and goes through the same filter
				// and formatter as a parsed dir line.
				FileAttributes d = fileDetails((File) o);
				if (d != null && accept(filter, d))
				{
					String formattedDetails = formatter.format(d);
					if (formattedDetails != null)
						l.add(formattedDetails);
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Same filtering and formatting as listWithFastIO, but the entries come from File.listFiles on
	 * the source directory.
	 */
	private void fillListFromFiles(List<String> l, EntryFormatter formatter)
	{
		l.clear();
		File[] kids = source.getFile().listFiles();
		for (int i = 0; i < kids.length; i++)
		{
			FileAttributes d = fileDetails(kids[i]);
			if (d != null && accept(filter, d))
			{
				String formattedDetails = formatter.format(d);
				if (formattedDetails != null)
					l.add(formattedDetails);
			}
		}
	}

	/**
	 * Builds an ls -l style line: permissions, a link count of 0, the owner repeated as owner and
	 * group, the size right-aligned to 13 characters, the date, and the name.
	 */
	private String formatEntry(FileAttributes d)
	{
		StringBuffer sb = new StringBuffer("");
		appendPermissions(sb, d.directory, d.readable, d.writable);

		sb.append("0\t");

		// When options is null this is "root". Otherwise getOwnerName is used exactly as returned.
		String owner = options != null ? options.getOwnerName() : "root";
		sb.append(owner + "\t " + owner + "\t");
		String length = Long.toString(d.length);
		// Left-pads the size with spaces to 13 characters; 65109, for example, gets eight spaces.
		// Longer values are left as they are.
		while (length.length() < 13)
			length = " " + length;

		sb.append(length).append(" ");

		sb.append(formatModifiedDate(d.lastModified)).append(" ").append(d.path);
		return sb.toString();
	}

	public FileAttributes parseLine(String line, SimpleDateFormat format, int columnCount) throws ListingException
	{
		boolean dir = false;
		long length = 0;
		long time = 0;
		String name = null;

		try
		{
			// The limit of columnCount + 2 keeps the name as one final field even when it contains
			// spaces. With 3 date columns, fields 0 to 2 form the date, field 3 is the size or
			// <DIR>, and field 4 is the whole name.
			String fields[] = line.split("\\s+", columnCount + 2);
			String date = fields[0];
			for (int i = 1; i < columnCount; i++)
			{
				date += " " + fields[i].trim();
			}
			String lenOrDir = fields[columnCount].trim();
			name = fields[columnCount + 1].trim();

			if (SKIP_ENTRY_LIST.contains(name))
				return null;

			dir = lenOrDir.equals("<DIR>");
			// Thousands separators are removed, so "8,031,917" becomes 8031917. <DIR> entries get
			// length 0.
			length = dir ? 0 : Long.parseLong(lenOrDir.replace(",", ""));
			// A date that does not match the pattern gives 0 instead of failing the line.
			time = parseDate(date, format);

			// we currently don't distinguish between these tests
			boolean writable = true;
			boolean readable = writable;

			boolean followLinks = options != null ? options.followSymlinks() : false;

			return new FileAttributes(name, dir, writable, readable, followLinks, time, length, -1);
		}
		catch (Exception ex)
		{
			throw new ListingException("Could not parse: " + line + " using format: " + format.toPattern());
		}
	}

	public FileAttributes fileDetails(File file)
	{
		// Builds attributes from FileUtils queries on the File. Readable and writable are always
		// true and symlink following is always off, whatever the options say.
		return new FileAttributes(file.getName(), FileUtils.isDirectory(file), true, true, false, FileUtils.lastModified(file), FileUtils.length(file), -1);
	}

	private SimpleDateFormat createDateFormat()
	{
		return new SimpleDateFormat(dateFormatPattern);
	}

	public void setDateFormats(DateTimeConfig c)
	{
		this.dateFormatPattern = c.toPattern();
	}

	public void loadLocaleDateFormats()
	{
		DateTimeConfig c = new DateTimeConfig();

		try
		{
			// Reads the short date pattern and then the time pattern for the current user. Each
			// falls back to the .DEFAULT user's value when it is missing or blank, and only
			// non-blank values replace DateTimeConfig's own.
			String s = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, CONTROL_PANEL_INTL_KEY, "sShortDate");

			if (s == null || s.trim().isEmpty())
			{
				s = WinRegistry.readString(WinRegistry.HKEY_USERS, DEFAULT_INTL_KEY, "sShortDate");

			}
			if (s != null && !s.trim().isEmpty())
				c.datePattern = s;

			s = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER, CONTROL_PANEL_INTL_KEY, "sTimeFormat");
			if (s == null || s.trim().isEmpty())
				s = WinRegistry.readString(WinRegistry.HKEY_USERS, DEFAULT_INTL_KEY, "sTimeFormat");

			if (s != null && !s.trim().isEmpty())
				c.timePattern = s;

		}

		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

		this.setDateFormats(c);
	}

	/**
	 * Both patterns are 12 characters wide: current-year times show HH:mm, and older ones show the
	 * year after two spaces.
	 */
	private static String formatModifiedDate(long time)
	{
		Calendar c = Calendar.getInstance();
		Calendar m = Calendar.getInstance();
		m.setTime(new Date(time));

		SimpleDateFormat format;

		if (m.get(Calendar.YEAR) == c.get(Calendar.YEAR))
		{
			format = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
		}
		else
		{
			format = new SimpleDateFormat("MMM dd  yyyy", Locale.ENGLISH);
		}
		return format.format(m.getTime());
	}

	public static long parseDate(String date, SimpleDateFormat format)
	{
		long result = 0;
		try
		{
			result = format.parse(date).getTime();
		}
		catch (ParseException e)
		{
			// On a failed parse the result stays 0, which is the epoch.
			System.out.println("Could not parse date: " + date + " with " + format.toPattern());
		}

		return result;
	}

	private static void appendPermissions(StringBuffer line, boolean dir, boolean readable, boolean writable)
	{
		// Clears the buffer, so the permissions always start the line; a readable, writable
		// directory, for example, gives "drw-r--r--" and a tab.
		line.setLength(0);
		line.append(dir ? 'd' : '-');
		line.append(readable ? 'r' : '-');
		line.append(writable ? 'w' : '-');
		line.append("-r--r--");
		line.append("\t");
	}

	private static String emptyPrefix()
	{
		return "";
	}

	private void detectCodePage()
	{
		if (detectedCharset.equals(""))
		{
			// determine the console code page, used as the charset for reading
			// the output of the dir command

			String[] command = {"cmd.exe", "/C", "chcp"};

			try
			{
				String output = SystemHelper.execCommandOutput(command);
				// Keeps the text after the last colon of chcp's output, so "...: 850" becomes
				// "850" and then the charset name "cp850".
				output = output.substring(output.lastIndexOf(":") + 1);
				output = output.trim();
				// No text after the colon falls back to DEFAULT_CHARSET, and so does any exception
				// from running chcp.
				if (output.equals(""))
				{
					detectedCharset = DEFAULT_CHARSET;
				}
				else
				{
					detectedCharset = "cp" + output;
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				detectedCharset = DEFAULT_CHARSET;
			}
		}
	}

	/**
	 * Runs dir the same way as listFormatted but returns File objects under the source directory,
	 * passing each parsed FileAttributes to the file-details cache before filtering. It has no
	 * fast-IO path and no '?' fallback. Any exception is printed, and the files gathered so far
	 * are returned.
	 */
	public List<File> listFileObjects() throws IOException, ListingException
	{
		Runtime r = Runtime.getRuntime();
		String command[] = {"cmd.exe", "/C", "dir", source.getFile().getCanonicalPath()};
		List<File> l = new LinkedList<File>();
		Process p = null;
		SimpleDateFormat format = createDateFormat();
		int columnCount = dateFormatPattern.split("\\s+").length;
		try
		{
			p = r.exec(command);
			InputStream stream = p.getInputStream();

			InputStreamReader isr = new InputStreamReader(stream, detectedCharset);
			BufferedReader br = new BufferedReader(isr);

			String line = br.readLine();

			while (null != line)
			{
				if (line.length() == 0)
				{
					line = br.readLine();
					continue;
				}
				if (line.startsWith(" "))
				{
					line = br.readLine();
					continue;
				}

				FileAttributes d = parseLine(line, format, columnCount);
				if (d == null)
				{
					line = br.readLine();
					continue;
				}

				// if after all that, we should add the line, do so.
				if (d != null)
				{
					File f = new File(source.getFile(), d.path);
					// Passes the parsed attributes to whichever cache FileUtils returns.
					// LruFileDetailsCache stores d under f, while NullFileDetailsCache ignores it.
					FileUtils.getFileDetailsCache().fillAttributes(f, d);
					// This filter checks the File itself, not the parsed attributes as accept does
					// elsewhere.
					if (filter == null || filter.accept(f))
					{
						l.add(f);
					}
				}
				line = br.readLine();
			}

			int exitVal;
			try
			{
				if ((exitVal = p.waitFor()) != 0)
				{
					System.err.println("exit value = " + p.exitValue());
				}
			}
			catch (InterruptedException e)
			{
				System.err.println(e);
			}

			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return l;
		}
		finally
		{
			if (p != null)
			{
				p.getErrorStream().close();
				p.getInputStream().close();
				p.getOutputStream().close();
			}

		}
		return l;
	}

	/**
	 * Same dir parsing, returning the FileAttributes that pass accept. Unlike listFileObjects,
	 * exceptions such as ListingException from parseLine reach the caller once the finally block
	 * has closed the streams.
	 */
	public List<FileAttributes> listFileDetails() throws IOException, ListingException
	{
		Runtime r = Runtime.getRuntime();
		String command[] = {"cmd.exe", "/C", "dir", source.getFile().getCanonicalPath()};
		List<FileAttributes> l = new LinkedList<FileAttributes>();
		Process p = null;
		SimpleDateFormat format = createDateFormat();
		int columnCount = dateFormatPattern.split("\\s+").length;
		try
		{
			p = r.exec(command);
			InputStream stream = p.getInputStream();

			InputStreamReader isr = new InputStreamReader(stream, detectedCharset);
			BufferedReader br = new BufferedReader(isr);

			String line = br.readLine();

			{
				while (null != line)
				{
					if (line.length() == 0)
					{
						line = br.readLine();
						continue;
					}
					if (line.startsWith(" "))
					{
						line = br.readLine();
						continue;
					}

					FileAttributes d = parseLine(line, format, columnCount);
					if (d == null)
					{
						line = br.readLine();
						continue;
					}

					// if after all that, we should add the line, do so.
					if (d != null && accept(filter, d))
					{
						l.add(d);
					}

					line = br.readLine();
				}

				int exitVal;
				try
				{
					if ((exitVal = p.waitFor()) != 0)
					{
						System.err.println("exit value = " + p.exitValue());
					}
				}
				catch (InterruptedException e)
				{
					System.err.println(e);
				}

				stream.close();
			}

		}
		finally
		{
			if (p != null)
			{
				p.getErrorStream().close();
				p.getInputStream().close();
				p.getOutputStream().close();
			}

		}
		return l;
	}

}
