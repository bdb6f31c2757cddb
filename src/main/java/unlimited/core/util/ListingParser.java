/*
 * Turns text directory listings, in Unix 'ls -l' style or DOS 'dir' style, into a FileListData of
 * FileEntry objects. The parse entry points each build a ListingBuilder. The builder picks DOS or
 * Unix rules once, from the first line, then tokenizes each line and adds entries, using counters
 * that decide where each entry is inserted. The four SimpleDateFormat fields are static and shared
 * by all builders. Helpers detect date tokens, convert month names, decode encoded archive names
 * and re-type symlink lines by asking the system about the real target.
 */
package unlimited.core.util;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.StringTokenizer;

import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.LinkEntry;

public class ListingParser {

    /**
     * Parses 'Mon dd, yyyy HH:mm' strings that parseUnixLine builds from month-name listings; the
     * English locale lets abbreviations such as Jan match whatever the default locale is.
     */
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH); //$NON-NLS-1$
    /**
     * Used for yyyy-MM-dd listing dates, which parseUnixLine reorders into this month-first shape.
     */
    private static final SimpleDateFormat numericDayFormat = new SimpleDateFormat("MM dd, yyyy HH:mm", Locale.ENGLISH); //$NON-NLS-1$
    /**
     * DOS listing dates: a two-digit year and a 12-hour time with the AM/PM marker joined to the
     * minutes, as in 09:15PM.
     */
    private static final SimpleDateFormat shortYearFormat = new SimpleDateFormat("MM-dd-yy hh:mmaa", Locale.ENGLISH);
    /**
     * Only formats the current year, for Unix lines that show a time instead of a year.
     */
    private static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);

    /**
     * Parse a file listing
     *
     * @param files A file listing
     * @return A FileListData object
     */
    public static FileListData parseListing(String[] files) {
        return parseListingWithPrefix(files, null, "");
    }

    /**
     * Parse a directory listing
     *
     * @param files A file listing
     * @param directory Prefix put in front of each entry's note
     * @return A FileListData object
     */
    public static FileListData parseListingInDir(String[] files, String directory) {
        return parseListingWithPrefix(files, null, directory);
    }

    /**
     * Reports whether the name in a Unix-style line matches the wildcard filter, without building
     * an entry. A line with fewer than 7 tokens fails at once. The first token is skipped, and the
     * scan stops at the first date token. A yyyy-MM-dd date is followed by one time token, and a
     * month-name date by day and time-or-year tokens. The rest of the line is the name, so '<size>
     * Mon dd hh:mm my file.txt' yields 'my file.txt'.
     */
    public static boolean matchesDateFilter(String line, String filter) {
        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() < 7) {
            return false;
        }
        st.nextToken();
        String token = st.nextToken();
        // The line must hold a date token after its first field; otherwise nextToken throws
        // NoSuchElementException.
        while (!isDateToken(token)) {
            token = st.nextToken();
        }

        String filename = "";
        if (token.indexOf("-") != -1) {
            st.nextToken();
            // Switching the delimiters to line breaks returns the rest of the line with its
            // spaces, so names containing spaces survive; trim drops the leading separator.
            filename = st.nextToken("\n\r\f").trim();
        } else {
            st.nextToken();
            st.nextToken();
            filename = st.nextToken("\n\r\f").trim();
        }
        return StringHelper.wildcardMatch(filename, filter);
    }


    /**
     * A listing counts as DOS style when the first character of its first line parses as a digit,
     * since DOS lines begin with the date. A null or empty list, or an empty first line, throws
     * inside the try and gives false, meaning Unix style.
     */
    protected static boolean isDosListing(List<String> lines) {
        try {
            String firstLine = lines.get(0);
            String charAtF = firstLine.substring(0, 1);
            Integer.parseInt(charAtF);
            return true;
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * Parse a listing, keeping only entries that match the filter
     *
     * @param files A file listing
     * @param filter A wildcard filter, or null for all entries
     * @param directory Prefix put in front of each entry's note
     * @return A FileListData object
     */
    public static FileListData parseListingWithPrefix(String[] files, String filter, String directory) {
        // Arrays.asList wraps the array as a fixed-size list view for the builder.
        ListingBuilder lb = createParser(Arrays.asList(files), filter, directory);
        lb.parseLines();
        return lb.entries;
    }

    public static FileListData parseListingFromLines(List lines, String filter, String directory) {
        ListingBuilder lb = createParser(lines, filter, directory);
        lb.parseLines();
        return lb.entries;
    }

    /**
     * Returns an unparsed builder; callers must run parseLines before reading getEntries.
     */
    public static ListingParser.ListingBuilder createParser(List lines, String filter, String directory) {
        return new ListingBuilder(lines, filter, directory);
    }

    /**
     * The single line is parsed as a listing of its own, so DOS or Unix style is decided from that
     * line alone. Returns null when the line yields no entry, for example when it is filtered out,
     * has too few tokens, or is a 'total' line.
     */
    public static FileEntry parseSingleEntry(String line, String filter, String directory) {
        String[] lines = new String[]{line};
        FileListData flData = ListingParser.parseListingWithPrefix(lines, filter, directory);
        if (flData.size() == 1) {
            return flData.get(0);
        } else {
            return null;
        }
    }

    /**
     * Decodes an archive name in which '/' is written as '_' and a literal '_' as '__', then
     * builds a link entry from it. For example, 'a__b_c.doctera42.xyz' becomes
     * 'a*b_c.doctera42.xyz', then 'a*b/c.doctera42.xyz', then 'a_b/c.doctera42.xyz'.
     */
    public static LinkEntry createDocteraEntry(String name, long size, long time) {
        String fileName = name;
        // first replace the two _ characters with an asterisk
        fileName = StringHelper.replaceAllOccurrences(fileName, "__", "*");

        // now replace the single _ characters with /
        fileName = fileName.replace('_', '/');

        // now replace the asterisk with the _ character.
        fileName = fileName.replace('*', '_');

        // The name must contain '.doctera', or indexOf gives -1 and substring throws; entryName is
        // the decoded path before it, 'a_b/c' in the example.
        String entryName = fileName.substring(0, fileName.indexOf(".doctera"));
        String dirName = "";
        // A trailing slash marks a directory: the entry becomes its last segment plus the slash,
        // and dirName becomes the parent. For example, 'x/y/' gives entryName 'y/' and dirName
        // 'x'. The path needs a slash before its last segment for the parent lookup to succeed.
        if (entryName.endsWith("/")) {
            dirName = entryName.substring(0, entryName.lastIndexOf("/"));
            String parentDir = dirName.substring(0, dirName.lastIndexOf("/"));
            String baseName = dirName.substring(dirName.lastIndexOf("/") + 1);
            dirName = parentDir;
            entryName = baseName + "/";
        }

        // let's extract the document ID
        String docID = fileName.substring(fileName.indexOf(".doctera") + 8, fileName.length() - 4);
        // The last constructor argument is the document ID followed by dirName; that is just '42'
        // for a plain file, because dirName stays empty.
        LinkEntry fe = new LinkEntry(entryName, size, time, FileEntry.KIND_ARCHIVE, docID + dirName);
        // also create a target
        String linkTarget = docID + "/" + fileName.substring(0, fileName.indexOf(".doctera"));
        // fix any double forward slashes
        linkTarget = StringHelper.replaceAllOccurrences(linkTarget, "//", "/");
        // The note holds the target path: the document ID, a slash, then the decoded path, for
        // example '42/a_b/c'.
        fe.setNote(linkTarget);
        return fe;
    }

    /**
     * Parses one listing in a single pass, holding the growing result and the counters that place
     * each new entry. The counters and now are set once, at construction.
     */
    public static class ListingBuilder {
        FileListData entries = new FileListData();
        SimpleDateFormat dateFormat = monthDayFormat;
        /**
         * Captured once: it supplies the current year for dates that lack one, the fallback when a
         * date fails to parse, and the reference for moving future months back a year.
         */
        Date now = new Date();
        int count = 0;
        /**
         * Insertion index for the next Unix link or archive entry; it grows with every directory,
         * link or archive entry added.
         */
        int fileCount = 0;
        /**
         * Number of directories added so far, which is passed as the insertion index for each new
         * directory.
         */
        int dirCount = 0;
        boolean dosFormat = true;
        List<String> lines;
        String filter;
        String prefix;

        public ListingBuilder(List<String> lines, String filter, String prefix) {
            this.lines = lines;
            this.filter = filter;
            this.prefix = prefix;
            // The style is fixed here, from the first line only, and applies to every line.
            this.dosFormat = isDosListing(lines);
        }

        public void parseLines() {
            if (lines != null) {
                ListIterator listItr = lines.listIterator();
                while (listItr.hasNext()) {
                    String fileLine = (String) listItr.next();
                    StringTokenizer st = new StringTokenizer(fileLine);
                    int numTokens = st.countTokens();

                    // Lines with fewer than 7 tokens never reach the Unix parser, and in DOS mode
                    // every line is treated as DOS. Of those, only lines with more than 3 tokens
                    // are parsed, so lines such as 'total 12' and blank lines are dropped. A line
                    // with 4 to 6 tokens in Unix mode goes to parseDosLine.
                    if ((numTokens < 7) || (dosFormat)) {
                        if (numTokens > 3) {
                            parseDosLine(fileLine, st);
                        }
                    } else {
                        parseUnixLine(fileLine, st);
                    }
                }
            }
        }

        public FileListData getEntries() {
            return entries;
        }

        /**
         * Reads an 'ls -l' style line: type and permissions, link count and owner, then further
         * fields, a size, a month-name or yyyy-MM-dd date, and the name. Returns the added entry,
         * or null when the filter rejects the name or the line starts with 'total'.
         */
        public FileEntry parseUnixLine(String fileLine, StringTokenizer st) {
            FileEntry fe = null;
            st.nextToken();
            st.nextToken();
            st.nextToken();
            String sizeToken = st.nextToken();
            String token = st.nextToken();
            // Moves forward until the token just before the first date token is numeric, and takes
            // it as the size, so the number of columns before the size may vary. For example,
            // 'drwxr-xr-x 2 u g 4096 Mon ...' starts with sizeToken 'g' and token '4096', then
            // moves on to sizeToken '4096' and the month token.
            while ((!isDateToken(token)) || (!StringHelper.isNumeric(sizeToken))) {
                sizeToken = token;
                token = st.nextToken();
            }
            long size = Long.parseLong(sizeToken);

            String month = "";
            String day = "";
            String year = "";
            String time = "";
            String filename = "";

            // A dash marks the yyyy-MM-dd form, followed by an HH:mm time; the parts are reordered
            // to fit numericDayFormat.
            if (token.indexOf("-") != -1) {
                String[] dateComponents = token.split("-");
                year = dateComponents[0];
                month = dateComponents[1];
                day = dateComponents[2];
                token = st.nextToken();
                time = token;
                token = st.nextToken("\n\r\f");
                filename = token.trim();
                dateFormat = numericDayFormat;
            } else {
                month = token;
                token = st.nextToken();
                day = token;
                token = st.nextToken();

                //Format: Mon DD hh:mm filename

                time = token;
                token = st.nextToken("\n\r\f");
                filename = token.trim();
                // Recent entries omit the year, so the current year is assumed first.
                year = yearFormat.format(now);
                // Older entries show a year in place of the time; that token becomes the year, and
                // the time is set to midnight.
                if (time.indexOf(":") == -1) {
                    year = time;
                    time = "00:00";
                }
                dateFormat = monthDayFormat;
            }

            if (fileLine.charAt(0) == 'l') {
                new StringTokenizer(filename).nextToken();
            }

            // Pads one-digit days to two digits to fit the 'dd' pattern.
            while (day.length() < 2) {
                day = "0" + day;
            }

            Date dat = now;
            try {
                // If parsing fails, the stack trace is printed and the date stays as now.
                dat = dateFormat.parse(month + " " + day + ", " + year + " " + time);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A month later than the current one, in the current year or after, is taken as the
            // previous year. For example, a date one month ahead of now is moved back one year.
            // Only the year changes, through the legacy Date setters.
            if (dat.getYear() >= now.getYear()) {
                if (dat.getMonth() > now.getMonth()) {
                    dat.setYear(now.getYear() - 1);
                }
            }

            // A null filter keeps every line; otherwise the name must match the wildcard.
            if ((filter == null) || ((filter != null) && (StringHelper.wildcardMatch(filename, filter)))) {
                if (fileLine.charAt(0) == 'd') {
                    // A directory goes in at index dirCount, and both counters advance, so later
                    // links and archive entries are placed after it.
                    int fileIndex = dirCount;
                    fe = new FileEntry(filename, size, dat.getTime(), FileEntry.KIND_DIRECTORY);
                    if (!prefix.equals("")) {
                        fe.setNote(prefix + filename);
                    }
                    entries.add(fileIndex, fe);
                    dirCount++;
                    fileCount++;
                } else if (fileLine.charAt(0) == 'l') {
                    // link conundrum
                    st = new StringTokenizer(filename);
                    // Keeps only the first word of the name, which drops the ' -> target' part of
                    // a link line.
                    token = st.nextToken();
                    int fileIndex = fileCount++;
                    fe = new FileEntry(token, size, dat.getTime(), FileEntry.KIND_LINK);
                    if (!prefix.equals("")) {
                        fe.setNote(prefix + token);
                    }
                    entries.add(fileIndex, fe);
                } else if (filename.indexOf(".doctera") != -1) {
                    // Names containing '.doctera' become link entries built by createDocteraEntry,
                    // and the prefix note is not applied to them.
                    fe = createDocteraEntry(filename, size, dat.getTime());
                    int fileIndex = fileCount++;
                    entries.add(fileIndex, fe);
                } else if (fileLine.startsWith("total")) {
                } else {
                    int fileIndex = fileCount;
                    fe = new FileEntry(filename, size, dat.getTime(), FileEntry.KIND_FILE);
                    if (!prefix.equals("")) {
                        fe.setNote(prefix + filename);
                    }
                    // Plain files are appended with add(fe) instead of being inserted at an index.
                    entries.add(fe);
                }
            }
            return fe;
        }

        /**
         * Reads a DOS 'dir' style line: a date, a time with AM/PM, '<DIR>' or a size, then the
         * name up to the end of the line.
         */
        private void parseDosLine(String fileLine, StringTokenizer st) {
            String token = st.nextToken();
            String daten = token;
            token = st.nextToken();
            String time = token;
            Date dat = new Date();
            try {
                // If the date fails to parse, the current time stays as the entry date.
                dat = shortYearFormat.parse(daten + " " + time);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            token = st.nextToken();
            String sizeString = token;
            token = st.nextToken("\n\r\f");
            String filename = token.trim();

            long size = 0;
            try {
                // A non-numeric size such as '<DIR>' gives 0.
                size = Long.parseLong(sizeString);
            } catch (Exception ex) {
                size = 0;
            }

            if ((filter == null) || ((filter != null) && (StringHelper.wildcardMatch(filename, filter)))) {
                // check for dir
                if (fileLine.indexOf("<DIR>") != -1) {
                    // skip the . and .. tokens
                    if ((filename.compareTo(".") == 0) || (filename.compareTo("..") == 0)) {
                    } else {
                        // '<DIR>' anywhere in the line marks a directory, and '.' and '..' are
                        // skipped; each directory is inserted at index dirCount, which then grows.
                        int fileIndex = dirCount++;
                        FileEntry fe = new FileEntry(filename, size, dat.getTime(), FileEntry.KIND_DIRECTORY);
                        if (!prefix.equals("")) {
                            fe.setNote(prefix + filename);
                        }
                        entries.add(fileIndex, fe);
                        fileCount++;
                    }
                } else {
                    // Files are inserted at index dirCount, right after the directories added so
                    // far.
                    int fileIndex = dirCount;
                    FileEntry fe = new FileEntry(filename, size, dat.getTime(), FileEntry.KIND_FILE);
                    if (!prefix.equals("")) {
                        fe.setNote(prefix + filename);
                    }
                    entries.add(fileIndex, fe);
                }
            }
        }
    }

    /**
     * Converts a month abbreviation into a two-digit number, or returns an empty string when
     * nothing matches. English abbreviations are tried first, case-insensitively, against both the
     * raw and the accent-stripped token. The default locale's short month names follow, tried
     * against the raw token only. For example, 'mar' matches index 2 and gives '03'.
     */
    private static String monthNumber(String month) {
        String stripped = StringHelper.stripAccents(month);
        String[] gmonths = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}; //$NON-NLS-1$
        String[] months = new DateFormatSymbols().getShortMonths();

        for (int x = 0; x < gmonths.length; x++) {
            if (gmonths[x].equalsIgnoreCase(month) || gmonths[x].equalsIgnoreCase(stripped)) {
                String name = (x + 1) + "";
                while (name.length() < 2) {
                    name = "0" + name;
                }
                return name;
            }
        }

        for (int x = 0; x < months.length; x++) {
            if (months[x].equalsIgnoreCase(month)) {
                String name = (x + 1) + "";
                while (name.length() < 2) {
                    name = "0" + name;
                }

                return name;
            }
        }
        return "";
    }

    /**
     * Sets the JVM-wide default locale to German as a side effect, then prints the short month
     * names. It skips the final array entry, which DateFormatSymbols keeps for a thirteenth month.
     */
    public static void printShortMonths(String[] argc) {
        Locale.setDefault(Locale.GERMAN);
        String[] months = new DateFormatSymbols().getShortMonths();
        for (int x = 0; x < months.length - 1; x++) {
            String mon = months[x];
            System.out.println("shortMonth = " + mon);
        }
    }

    /**
     * A date token is either a month name that monthNumber knows, or three dash-separated parts
     * that all parse as integers, as in yyyy-MM-dd. '1-2-3' also qualifies, while '1-2' does not.
     */
    private static boolean isDateToken(String date) {
        if (monthNumber(date).compareTo("") != 0) {
            return true;
        } else {
            String[] ar = date.split("-");
            if (ar.length == 3) {
                try {
                    Integer.parseInt(ar[0]);
                    Integer.parseInt(ar[1]);
                    Integer.parseInt(ar[2]);
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Takes a Unix listing line and, for a symlink, replaces its leading 'l' with the type
     * character of the resolved target, so the line then parses as a directory or a file. Any
     * failure, including a missing entry or empty command output, prints a stack trace and returns
     * the original line. Lines that are not links come back unchanged.
     */
    public static String resolveSymlink(String filename, String currentDirectory) {
        String name = filename;
        try {
            if (filename.startsWith("l")) {
                // now update the name from the parsed data
                FileEntry fe = parseSingleEntry(filename, null, currentDirectory + "/");
                // fe is null when the line yields no entry; the call then throws here and is
                // caught below.
                if (fe.isLink()) {
                    // resolve the true path of the link target
                    String target = CommandRunner.runLines(new String[]{"readlink", "-f", currentDirectory + "/" + fe.getPath()}, null).get(0);
                    // we have the symlinked data now we need to generate a structure
                    String ls = CommandRunner.runLines(new String[]{"ls", "-ld", target}, null).get(0);
                    // The type character from 'ls -ld' on the target replaces the link marker, so
                    // 'lrwxrwxrwx ...' becomes 'drwxrwxrwx ...' when the target is a directory.
                    name = ls.charAt(0) + filename.substring(1);
                    // Cuts off the ' -> target' tail so that the name ends the line.
                    int indx = name.indexOf(" ->");
                    if (indx > 0) {
                        name = name.substring(0, indx);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Prints the original and the rewritten line to standard output.
        System.out.println("OG: " + filename);
        System.out.println("NS: " + name);
        return name;
    }
}
