/*
 * Produces directory listings on Unix-like systems, either as ls -l style lines or as names
 * relative to the directory. A detailed listing comes from running ls, or from
 * FileUtils.getUnixStyleListing when FileUtils.canUseFastIO allows it. Each line is then parsed
 * and tested against the selection filter, and symlinks are resolved when FileUtils.followSymlinks
 * is set. A name listing runs find once for directories and once for regular files, plus once more
 * for links when symlinks are followed, and strips the directory prefix from each path.
 */
package unlimited.core.util.directory;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.StringTokenizer;

import unlimited.core.util.CommandRunner;
import unlimited.core.util.FileUtils;
import unlimited.core.util.ListingParser;
import unlimited.fc.client.transfer2.FileSelectionFilter;
import unlimited.fc.client.transfer2.ListingEntry;

public class UnixDirectoryLister extends FileLister {

	public UnixDirectoryLister(FileEntry f,
			FileSelectionFilter filter, ListingOptions options) {
		super(f, filter, options);
	}

	/**
	 * e.g.:
	 * drwxr-xr-x 3 owner group     96 Jun 29 11:51 name
	 */
	@Override
	List<String> listDetailedFast() throws IOException {

		final boolean noFilter = (filter == null);
		// The canonical path is passed to ls, and it is also the path given to the listing parser.
		final String dir = source.getFile().getCanonicalPath();
		List<String> list;
		if (FileUtils.canUseFastIO() == false) {
			String[] listArgs = { "ls", "-l", dir };
			// With no filter, -a adds hidden and dot entries. With a filter, plain -l is used.
			if (noFilter) {
				listArgs[1] = "-la";
			}
			list = CommandRunner.runLines(listArgs, new CommandRunner.LineFilter() {
				@Override
				public boolean accept(String line) {
					// Lines containing .fctmp. are dropped only when a filter is set. Without one,
					// every line is kept.
					return noFilter ? true : line.indexOf(".fctmp.") == -1;
				}
			});
		} else {
			list = FileUtils.getUnixStyleListing(source.getFile());
		}
		// Runs on both the ls path and the fast path. It removes nothing when filter is null.
		filterEntries(list);
		
		//add symlink support
		if( FileUtils.followSymlinks)
			list = resolveSymlinks(list, dir);
		
		return list;
	}

	public void filterEntries(List<String> list) throws IOException {
		ListingParser.ListingBuilder builder = ListingParser.createParser(
				list, null, source.getFile().getCanonicalPath());

		for (Iterator<String> it = list.iterator(); it.hasNext();) {
			String line = it.next();
			StringTokenizer st = new StringTokenizer(line);
			ListingEntry entry = null;
			try {
				// Lines with fewer than seven tokens, such as the ls total line, are kept
				// unparsed. A line that throws while being parsed or filtered is also kept,
				// because the exception is caught before it.remove.
				if (filter != null && st.countTokens() >= 7) {
					entry = builder.parseUnixLine(line, st);
					if (!filter.acceptEntry(entry))
						it.remove();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses ls-style dates: the time of day for the current year, otherwise the year after two
	 * spaces. Both patterns are 12 characters wide, so the columns line up.
	 */
	static String formatTimestamp(long time) {
		Calendar c = Calendar.getInstance();
		Calendar m = Calendar.getInstance();
		m.setTime(new Date(time));
		SimpleDateFormat format;
		if (m.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
			format = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
		} else {
			format = new SimpleDateFormat("MMM dd  yyyy", Locale.ENGLISH);
		}
		return format.format(m.getTime());
	}

	@Override
	ArrayList<String> listNamesFast() throws IOException {
		// The same canonical string is given to find and later cut off its output, so the prefix
		// lengths match.
		final String dir = source.getFile().getCanonicalPath();
		CommandRunner.LineFilter fileFilter = new CommandRunner.LineFilter() {
			@Override
			public boolean accept(String line) {
				File f = new File(line);
				System.out.println("Checking: " + f);
				return filter == null ? true : filter.accept(f);
			}
		};

		ArrayList<String> list = new ArrayList<String>();

		// The depth limits keep find to immediate children only. args[7] is later rewritten to f
		// and then to l, so directories come first in the result, then files, then links.
		String args[] = { "find", dir, "-maxdepth", "1", "-mindepth", "1",
				"-type", "d" };
		List<String> dirList = CommandRunner.runLines(args, fileFilter);
		addRelativeNames(dirList, list, dir);

		args[7] = "f";
		List<String> fileList = CommandRunner.runLines(args, fileFilter);
		addRelativeNames(fileList, list, dir);
		
		//add symlinks
		if (FileUtils.followSymlinks) {
			args[7] = "l";
			List<String> linkList = CommandRunner.runLines(args, fileFilter);
			addRelativeNames(linkList, list, dir);
		}

		return list;
	}

	private void addRelativeNames(List<String> fullPathNames,
			ArrayList<String> relativePathNames, String dir) {
		for (ListIterator<String> it = fullPathNames.listIterator(); it.hasNext();) {
			String fullPath = it.next();
			// Drops the directory and the separator after it; for example, dir /data/in and the
			// path /data/in/a.txt give a.txt.
			String fileName = fullPath.substring(dir.length() + 1);
			relativePathNames.add(fileName);
		}
	}
	
	private ArrayList<String> resolveSymlinks(List<String> list, String path)
			throws IOException
	{
		ArrayList<String> result = new ArrayList<String>(list.size());
		for (String entry : list)
		{
			// Each line is replaced by ListingParser.resolveSymlink's result for this directory,
			// keeping the order and the count of lines.
			result.add(ListingParser.resolveSymlink(entry, path));
		}
		return result; 
	}
}
