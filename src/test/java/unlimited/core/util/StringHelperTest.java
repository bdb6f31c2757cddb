package unlimited.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringHelperTest {

    @Test
    public void wildcardsMatchWholeNames() {
        assertTrue(StringHelper.wildcardMatch("report.pdf", "*.pdf"));
        assertTrue(StringHelper.wildcardMatch("report.pdf", "rep?rt.*"));
        assertTrue(StringHelper.wildcardMatch("a.b.c", "*.*.c"));
        assertTrue(StringHelper.wildcardMatch("", "*"));
        assertFalse(StringHelper.wildcardMatch("report.pdf.bak", "*.pdf"));
        assertFalse(StringHelper.wildcardMatch("report.pdf", "report"));
        assertFalse(StringHelper.wildcardMatch("ab", "a?b"));
    }

    @Test
    public void argumentsSplitOnSpacesOutsideQuotes() {
        assertArrayEquals(new String[] { "RENAMED", "a b", "", "5" }, StringHelper.splitArguments("RENAMED  \"a b\" \"\" 5 "));
        assertArrayEquals(new String[] { "true", "false" }, StringHelper.splitArguments("true\tfalse"));
    }

    @Test
    public void namesSplitIntoBaseAndExtension() {
        assertArrayEquals(new String[] { "archive.tar", ".gz" }, StringHelper.splitExtension("archive.tar.gz"));
        assertArrayEquals(new String[] { "README", "" }, StringHelper.splitExtension("README"));
        assertArrayEquals(new String[] { ".profile", "" }, StringHelper.splitExtension(".profile"));
        assertEquals("gz", StringHelper.getExtension("archive.tar.gz"));
        assertEquals("", StringHelper.getExtension("README"));
    }

    @Test
    public void sizesAndTimesFormat() {
        assertEquals("512 B", StringHelper.formatSize(512));
        assertEquals("1.5 MB", StringHelper.formatSize(1536 * 1024));
        assertEquals("1.25 KB", StringHelper.formatSize(1280, 2, 2));
        assertEquals("01:01:01", StringHelper.formatClock(3661000));
        assertEquals("1h 0m 5s", StringHelper.formatDuration(3605000));
        assertEquals("250 ms", StringHelper.formatDuration(250));
    }

    @Test
    public void textHelpers() {
        assertEquals("Fevrier", StringHelper.stripAccents("Février"));
        assertTrue(StringHelper.isNumeric("2024"));
        assertFalse(StringHelper.isNumeric("20k"));
        assertFalse(StringHelper.isNumeric(""));
        assertEquals("a/b/c", StringHelper.replaceAllOccurrences("a//b//c", "//", "/"));
        assertEquals(Arrays.asList("x", "C:\\Users\\me\\Desktop"),
                StringHelper.splitToVector(" x REG_SZ  C:\\Users\\me\\Desktop\n", "REG_SZ", true));
    }
}
