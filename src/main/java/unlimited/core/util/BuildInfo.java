package unlimited.core.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Build facts written by the build into build.properties beside this class.
 */
public class BuildInfo {

    public static String getBuildDate() {
        Properties props = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("build.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
        }
        return props.getProperty("build.date", "unknown");
    }
}
