/*
 * Holds a protocol version string with a numeric level and answers feature checks by comparing
 * that version, part by part, against fixed thresholds. Every isAtLeast method delegates to
 * compareTo, which adds a leading "v" to the stored string when it lacks one, then compares the
 * dot-separated parts as numbers. The supports methods pair such a version check with a minimum
 * level.
 */
package unlimited.core.ftp;

public class ProtocolVersion {

    private String version = null;
    private int level = 1;

    public ProtocolVersion(String version, final int level) {
        this.version = version;
        this.level = level;
    }

    public String getVersion() {
        return version;
    }

    private String normalizeVersion() {
        if (version.startsWith("v")) {
            return version;
        }

        return "v" + version;
    }

    /** Compares with another "vX.Y.Z" version number by number, so v3.10 comes after v3.9. */
    private int compareTo(String other) {
        // Every caller passes a literal that starts with "v", which substring(1) strips. The loop
        // runs to the longer array and missing parts count as 0, so "3" equals "v3.0.0".
        String[] mine = normalizeVersion().substring(1).split("\\.");
        String[] theirs = other.substring(1).split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int diff = Integer.compare(number(mine, i), number(theirs, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /** The leading digits of part i, 0 for a missing part. */
    private static int number(String[] parts, int i) {
        int n = 0;
        // Reading stops at the first non-digit, so "3-beta" gives 3 and "rc1" gives 0. An index
        // past the end fails the first test and yields 0 without indexing the array.
        for (int j = 0; i < parts.length && j < parts[i].length() && Character.isDigit(parts[i].charAt(j)); j++) {
            n = n * 10 + Character.digit(parts[i].charAt(j), 10);
        }
        return n;
    }

    public int getLevel() {
        return level;
    }

    /** True for a server that named no FileCatalyst protocol version: plain FTP, no FC commands. */
    public boolean isFtpOnly() {
        // Only a first part whose leading digits give 0 falls below "v1", for example "0.9",
        // "beta" or "v".
        return compareTo("v1") < 0;
    }

    public boolean isAtLeast3_1() {
        return compareTo("v3.1") >= 0;
    }

    public boolean isAtLeast3_2() {
        return compareTo("v3.2") >= 0;
    }

    public boolean isAtLeast3_3() {
        return compareTo("v3.3") >= 0;
    }

    public boolean supportsExtendedMetrics() {
        // For example, v3.1.4 at level 12 gives false, v3.1.4 at level 15 gives true, and v3.2
        // gives true at any level.
        return (isAtLeast3_1() && level >= 15) || isAtLeast3_2();
    }

    public boolean supportsExtendedStatus() {
        // Both conditions must hold: v3.0.1 at level 9 gives false, and v3.0 at level 20 gives
        // false.
        return isAtLeast3_0_1() && level >= 10;
    }

    public boolean isAtLeast3_0_1() {
        return compareTo("v3.0.1") >= 0;
    }

    public boolean isAtLeast3_0() {
        return compareTo("v3.0") >= 0;
    }

    public boolean isAtLeast2_9() {
        return compareTo("v2.9") >= 0;
    }

    public boolean isAtLeast2_8_1() {
        return compareTo("v2.8.1") >= 0;
    }

    public boolean isAtLeast2_8() {
        return compareTo("v2.8") >= 0;
    }

    public boolean supportsStatusPackets() {
        return isAtLeast2_7_7() && level >= 6;
    }

    public boolean isAtLeast2_7_7() {
        return compareTo("v2.7.7") >= 0;
    }

    public boolean isAtLeast2_7_6() {
        return compareTo("v2.7.6") >= 0;
    }

    public boolean isAtLeast2_7_3() {
        return compareTo("v2.7.3") >= 0;
    }

    public boolean isAtLeast2_7() {
        return compareTo("v2.7") >= 0;
    }

    public boolean isAtLeast2_6_5() {
        return compareTo("v2.6.5") >= 0;
    }

    public boolean isAtLeast2_4_3() {
        return compareTo("v2.4.3") >= 0;
    }

    public boolean isAtLeast2_4_2() {
        return compareTo("v2.4.2") >= 0;
    }

    public boolean isAtLeast2_4() {
        return compareTo("v2.4") >= 0;
    }
}
