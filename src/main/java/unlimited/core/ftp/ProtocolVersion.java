package unlimited.core.ftp;

public class ProtocolVersion {

    private String version = null;
    private int level = 1;

    public ProtocolVersion(String version, final int LEVEL) {
        this.version = version;
        this.level = LEVEL;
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

    public int getLevel() {
        return level;
    }

    /** True for a server that named no FileCatalyst protocol version: plain FTP, no FC commands. */
    public boolean isFtpOnly() {
        return normalizeVersion().compareTo("v1") < 0;
    }

    public boolean isAtLeast3_1() {
        return normalizeVersion().compareTo("v3.1") >= 0;
    }

    public boolean isAtLeast3_2() {
        return normalizeVersion().compareTo("v3.2") >= 0;
    }

    public boolean isAtLeast3_3() {
        return normalizeVersion().compareTo("v3.3") >= 0;
    }

    public boolean supportsExtendedMetrics() {
        return (isAtLeast3_1() && level >= 15) || isAtLeast3_2();
    }

    public boolean supportsExtendedStatus() {
        return isAtLeast3_0_1() && level >= 10;
    }

    public boolean isAtLeast3_0_1() {
        return normalizeVersion().compareTo("v3.0.1") >= 0;
    }

    public boolean isAtLeast3_0() {
        return normalizeVersion().compareTo("v3.0") >= 0;
    }

    public boolean isAtLeast2_9() {
        return normalizeVersion().compareTo("v2.9") >= 0;
    }

    public boolean isAtLeast2_8_1() {
        return normalizeVersion().compareTo("v2.8.1") >= 0;
    }

    public boolean isAtLeast2_8() {
        return normalizeVersion().compareTo("v2.8") >= 0;
    }

    public boolean supportsStatusPackets() {
        return isAtLeast2_7_7() && level >= 6;
    }

    public boolean isAtLeast2_7_7() {
        return normalizeVersion().compareTo("v2.7.7") >= 0;
    }

    public boolean isAtLeast2_7_6() {
        return normalizeVersion().compareTo("v2.7.6") >= 0;
    }

    public boolean isAtLeast2_7_3() {
        return normalizeVersion().compareTo("v2.7.3") >= 0;
    }

    public boolean isAtLeast2_7() {
        return normalizeVersion().compareTo("v2.7") >= 0;
    }

    public boolean isAtLeast2_6_5() {
        return normalizeVersion().compareTo("v2.6.5") >= 0;
    }

    public boolean isAtLeast2_4_3() {
        return normalizeVersion().compareTo("v2.4.3") >= 0;
    }

    public boolean isAtLeast2_4_2() {
        return normalizeVersion().compareTo("v2.4.2") >= 0;
    }

    public boolean isAtLeast2_4() {
        return normalizeVersion().compareTo("v2.4") >= 0;
    }
}
