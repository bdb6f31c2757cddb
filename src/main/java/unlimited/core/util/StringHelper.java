package unlimited.core.util;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers for strings: replacing, matching, splitting and formatting sizes and times.
 */
public class StringHelper {

    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

    /**
     * Replaces every occurrence of a literal string.
     */
    public static String replaceAllOccurrences(String text, String find, String replacement) {
        return text.replace(find, replacement);
    }

    /**
     * Matches a name against a pattern where '*' stands for any run of characters and '?' for one character.
     */
    public static boolean wildcardMatch(String name, String pattern) {
        int n = 0, p = 0, starP = -1, starN = 0;
        while (n < name.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == name.charAt(n))) {
                n++;
                p++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                starP = p++;
                starN = n;
            } else if (starP != -1) {
                p = starP + 1;
                n = ++starN;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    /**
     * The text with accents and other combining marks removed ("é" becomes "e").
     */
    public static String stripAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * The text after the last '.', or "" if there is none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /**
     * Splits a name into its base and its extension with the dot ("a.txt" gives "a" and ".txt").
     */
    public static String[] splitExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return new String[] { name, "" };
        }
        return new String[] { name.substring(0, dot), name.substring(dot) };
    }

    public static String formatSize(long bytes) {
        return formatSize(bytes, 0, 1);
    }

    /**
     * A byte count in the largest unit that keeps it at 1 or more, e.g. "1.5 MB".
     */
    public static String formatSize(long bytes, int minDecimals, int maxDecimals) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(minDecimals);
        format.setMaximumFractionDigits(maxDecimals);
        return format.format(value) + " " + SIZE_UNITS[unit];
    }

    /**
     * Milliseconds as a clock, "HH:MM:SS".
     */
    public static String formatClock(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Milliseconds in words, e.g. "1h 2m 3s", or "250 ms" under a second.
     */
    public static String formatDuration(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        long seconds = millis / 1000;
        StringBuilder text = new StringBuilder();
        if (seconds >= 86400) {
            text.append(seconds / 86400).append("d ");
        }
        if (seconds >= 3600) {
            text.append((seconds / 3600) % 24).append("h ");
        }
        if (seconds >= 60) {
            text.append((seconds / 60) % 60).append("m ");
        }
        return text.append(seconds % 60).append("s").toString();
    }

    /**
     * Splits a command line on white space; text in double quotes is one argument (possibly empty).
     */
    public static String[] splitArguments(String line) {
        List<String> args = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArgument = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inArgument = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArgument) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            args.add(current.toString());
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Splits text on a literal delimiter, trimming each part if asked.
     */
    public static Vector<String> splitToVector(String text, String delimiter, boolean trim) {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int end;
        while ((end = text.indexOf(delimiter, start)) != -1) {
            String part = text.substring(start, end);
            parts.add(trim ? part.trim() : part);
            start = end + delimiter.length();
        }
        String part = text.substring(start);
        parts.add(trim ? part.trim() : part);
        return parts;
    }
}
