package unlimited.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SystemHelperTest {

    @Test
    public void givesSeparatorDesktopAndMemoryInUse() {
        assertEquals(File.separator, SystemHelper.getSpecialFolder(SystemHelper.LOCATION_SEPARATOR));
        assertFalse(SystemHelper.getSpecialFolder(SystemHelper.LOCATION_DESKTOP).isEmpty());
        long used = SystemHelper.getUsedMemory();
        assertTrue(used > 0 && used <= SystemHelper.getTotalMemory());
    }

    @Test
    public void equalVersionsAreOneHashKeyAndOtherObjectsAreNotEqual() {
        Set<Version> versions = new HashSet<Version>();
        versions.add(new Version("3.4"));
        assertTrue(versions.contains(new Version("3.4.0")));
        assertFalse(new Version("3.4").equals(null));
        assertFalse(new Version("3.4").equals("3.4"));
        assertEquals(1, new Version("10.10").compareTo(new Version("10.3.0")));
    }
}
