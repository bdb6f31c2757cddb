package unlimited.core.util.registry;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import unlimited.core.util.CommandRunner;
import unlimited.core.util.SystemHelper;

/**
 * Reads string values from the Windows registry (through the reg command). On other systems there is no
 * registry and every value reads as null.
 */
public class WinRegistry {
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;
    public static final int HKEY_USERS = 0x80000003;

    /**
     * Read a value from a key and value name
     *
     * @param hkey HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE or HKEY_USERS
     * @param key the key, e.g. "Control Panel\\International\\"
     * @param valueName the value name
     * @return the value, or null if there is none
     * @throws IllegalAccessException, InvocationTargetException kept from the reflective registry access callers expect
     */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (!SystemHelper.isWindows()) {
            return null;
        }
        String root;
        if (hkey == HKEY_CURRENT_USER) {
            root = "HKCU";
        } else if (hkey == HKEY_LOCAL_MACHINE) {
            root = "HKLM";
        } else if (hkey == HKEY_USERS) {
            root = "HKU";
        } else {
            throw new IllegalArgumentException("hkey=" + hkey);
        }
        String path = key.endsWith("\\") ? key.substring(0, key.length() - 1) : key;
        try {
            // e.g. "    sShortDate    REG_SZ    M/d/yyyy"
            List<String> lines = CommandRunner.runLines(new String[]{"reg", "query", root + "\\" + path, "/v", valueName}, null);
            for (String line : lines) {
                int type = line.indexOf("REG_SZ");
                if (type != -1 && line.trim().startsWith(valueName)) {
                    return line.substring(type + "REG_SZ".length()).trim();
                }
            }
        } catch (Exception e) {
            // no such key or value
        }
        return null;
    }
}
