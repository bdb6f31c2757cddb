package unlimited.core.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
* Class representing any versionstring
*/
public class Version implements Comparable, Serializable {
    /**
     * Changing this value makes previously serialized Versions fail to deserialize.
     */
    private static final long serialVersionUID = 880856974685975573L;

    public static final int EDITION_EXPRESS = 1;
    public static final int EDITION_ENTERPRISE_FTP = 2;
    public static final int EDITION_ENTERPRISE = 3;
    public static final int EDITION_ENTERPRISE_BANDWIDTH = 4;  

    public static final int STATUS_NONE = 0;
    public static final int STATUS_ALPHA = 1;
    public static final int STATUS_BETA = 2;
    public static final int STATUS_RELEASE = 3;
    public static final int STATUS_FC_WEB = 4;

    /**
     * Defaults are release status, build 1 and Enterprise edition. So new Version("3.0") compares
     * equal to new Version("3.0", STATUS_RELEASE, 1).
     */
    private int releaseStatus = STATUS_RELEASE;
    private int build = 1;
    private String versionString = "";
    private int edition = EDITION_ENTERPRISE;

    /**
     * These constants carry the default release status and build 1.
     */
    public static final Version VERSION_2_7 = new Version("2.7");
    public static final Version VERSION_2_8 = new Version("2.8");
    public static final Version VERSION_3_0 = new Version("3.0");
    public static final Version VERSION_3_1 = new Version("3.1");
    public static final Version VERSION_3_2 = new Version("3.2");
    public static final Version VERSION_3_3 = new Version("3.3");

    public static Version current()
    {
    	return new Version("3.4.2", STATUS_RELEASE, 17, EDITION_ENTERPRISE);
    }

    /**
    * Default constructor
    * The default value for the Version is "", an empty string.
    */
    public Version () {

    }

    /**
    * Constructor that initializes a Veriosn with a supplied versionstring
    *
    * @param str The string to use as the version for this Version
    */
    public Version (String str) {
        this.versionString = str;
    }

    /**
    * Constructor that initializes version with a specified versionstring and
    * a specified ReleaseStatus.
    *
    * @param str The version string to use for this Version
    * @param releaseStatus An integer representing the ReleaseStatus
    *
    * @see #setReleaseStatus
    */
    public Version (String str, int releaseStatus) {
        this(str);
        this.releaseStatus = releaseStatus;
    }

    /**
    * Constructor that initializes a Version with a specified versionstring,
    * ReleaseStatus and build number specified.
    *
    * @param str The version string to use for this Versionn
    * @param releaseStatus An integer representing the version's ReleaseStatus
    * @param build An integer representing the version's build number
    *
    * @see #setReleaseStatus
    * @see #setBuild
    */
    public Version(String str, int releaseStatus, int build) {
        this(str, releaseStatus);
        this.build = build;
    }
    /**
    * Constructor that initializes a Version with a specified versionstring,
    * ReleaseStatus and build number specified.
    *
    * @param str The version string to use for this Versionn
    * @param releaseStatus An integer representing the version's ReleaseStatus
    * @param build An integer representing the version's build number
    * @param edition An integer representing the edition of the version
    *
    * @see #setReleaseStatus
    * @see #setBuild
    * @see #setEdition
    */
    public Version(String str, int releaseStatus, int build, int edition) {
        this(str, releaseStatus);
        this.build = build;
        this.edition = edition;
    }

    /**
    * Sets the releaseStatus of this version, given as one of the STATUS_ constants.
    *
    * @param releaseStatus The integer releaseStatus to specify.
    *
    * @see #STATUS_NONE
    * @see #STATUS_ALPHA
    * @see #STATUS_BETA
    * @see #STATUS_RELEASE
    * @see #STATUS_FC_WEB
    */
    public void setReleaseStatus (int releaseStatus) {
        this.releaseStatus = releaseStatus;
    }

    /**
    * Sets the build number for this Version
    *
    * @param build The build number
    */
    public void setBuild(int build) {
        this.build = build;
    }

    /**
    * Sets the version string to a specified value, in the dotted number format, ie 2.7.1
    *
    * @param str The string to set this version's string to.
    */
    public void setVersionString (String str) {
        this.versionString = str;
    }

    /**
    * Get the releaseStatus of this Version
    *
    * @see #setReleaseStatus
    *
    * @return The integer value representing the ReleaseStatus
    */
    public int getReleaseStatus () {
        return this.releaseStatus;
    }

    /**
    * Return the build number for this Version
    *
    * @return The integer representing the build number
    */
    public int getBuild() {
        return this.build;
    }

    /**
    * Get the version string for this Version
    *
    * @return The version's string
    */
    public String getVersionString() {
        return this.versionString;
    }


    /**
    * Generates a string of the edition name, the version string, the status name,
    * the build number and the build date.<br><br>
    * example "Enterprise v2.8.1 Alpha Build 33 (date)"
    *
    * @return The string representing the complete Version string
    */
    @Override
    public String toString () {
        String resultstring = "";
                        
        if (getEdition() == EDITION_ENTERPRISE) {
            resultstring += "Enterprise";
        } else if (getEdition() == EDITION_ENTERPRISE_BANDWIDTH) {
            resultstring += "Enterprise (bandwidth per connection)";
        } else if (getEdition() == EDITION_ENTERPRISE_FTP) {
            resultstring += "Enterprise (FTP Only)";
        } else if (getEdition() == EDITION_EXPRESS) {
            resultstring += "Express";
        }

        resultstring += " v" + versionString;
        
        if (getReleaseStatus() == Version.STATUS_BETA) {
            resultstring += " Beta";
        } else if (getReleaseStatus() == Version.STATUS_ALPHA) {
            resultstring += " Alpha";            
        } else if (getReleaseStatus() == Version.STATUS_FC_WEB) {
            resultstring += " FC Web (4.4.4 build 7)";
        }

        // Release versions show the build only above 1; every other status always shows it. For
        // example, current() gives "Enterprise v3.4.2 Build 17 (date)".
        if(getReleaseStatus() == Version.STATUS_RELEASE && getBuild()>1 || getReleaseStatus() != Version.STATUS_RELEASE) {            
            resultstring = resultstring + " Build "+getBuild();
        }

        String buildDate = BuildInfo.getBuildDate();

        resultstring = resultstring + " (" + buildDate + ")";
        
        return resultstring;
    }

    @Override
    public boolean equals(Object that)
    {
    	// Equality follows compareTo, so "2.7" equals "2.7.0" when status and build match; edition
    	// plays no part.
    	return that instanceof Version && this.compareTo(that) == 0;
    }

    // versions equal under compareTo ("2.7" and "2.7.0") share their status and build
    @Override
    public int hashCode()
    {
    	return 31 * this.releaseStatus + this.build;
    }
    
    /**
     * Compares dot-separated numbers after padding the shorter string with ".0" and appending
     * status and build. Example: "2.7" vs "2.7.1" becomes "2.7.0.3.1" vs "2.7.1.3.1", giving -1,
     * and "3.0" beta sorts before "3.0" release. A non-numeric token throws NumberFormatException,
     * and obj must be a Version.
     */
    @Override
    public int compareTo (Object obj) {
        
        Version test = (Version)obj;

        String str1 = this.versionString.trim();
        String str2 = test.versionString.trim();

        StringTokenizer tokenizer1 = new StringTokenizer(str1,".");
        StringTokenizer tokenizer2 = new StringTokenizer(str2,".");

        int c1 = tokenizer1.countTokens();
        int c2 = tokenizer2.countTokens();

        // pad in case one of them uses a 2.x and the other uses 2.x.0
        if (c1 != c2) {
            if (c1 > c2) {
                for (int i = 0; i < (c1-c2); i++) {
                    str2 += ".0";
                }
            } else if (c2 > c1) {
                for (int i = 0; i < (c2-c1); i++) {
                    str1 += ".0";
                }
            }
        }

        str1 += "." + this.releaseStatus + "." + this.build;
        str2 += "." + test.releaseStatus + "." + test.build;

        if (str1.equalsIgnoreCase(str2)) {
            return 0;
        } else {

            tokenizer1 = new StringTokenizer(str1,".");
            tokenizer2 = new StringTokenizer(str2,".");

            while (tokenizer1.hasMoreTokens() && tokenizer2.hasMoreTokens()) {

                int t1 = Integer.parseInt(tokenizer1.nextToken());
                int t2 = Integer.parseInt(tokenizer2.nextToken());

                if (t1 > t2) {
                    return 1;
                } else if (t1 < t2) {
                    return -1;
                }
            }
        }

        // Strings that differ but hold equal numbers, such as "2.07" and "2.7", end here as equal.
        return 0;
    }


	/** Sets the edition of this version, one of the EDITION_ constants.
	 * @param edition
	 */
	public void setEdition(int edition) {
		this.edition = edition;
	}
	
	public int getEdition() {
		return this.edition;
	}

}
