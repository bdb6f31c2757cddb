package unlimited.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SystemHelperTest {

    @Test
    public void givesSeparatorDesktopAndMemoryInUse() {
        assertEquals(File.separator, SystemHelper.getSpecialFolder(SystemHelper.LOCATION_SEPARATOR));
        assertFalse(SystemHelper.getSpecialFolder(SystemHelper.LOCATION_DESKTOP).isEmpty());
        long used = SystemHelper.getUsedMemory();
        assertTrue(used > 0 && used <= SystemHelper.getTotalMemory());
    }
}
