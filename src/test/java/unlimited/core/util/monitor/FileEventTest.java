package unlimited.core.util.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FileEventTest {

    @Test
    public void parsesAnEventRecord() throws Exception {
        FileEvent event = FileEvent.parse("CREATED \"/in box/report 1.pdf\" 1700000000000 2048");
        assertEquals(FileEvent.TYPE_CREATED, event.getType());
        assertEquals("/in box/report 1.pdf", event.getPath());
        assertNull(event.getNewPath());
        assertEquals(1700000000000L, event.getTime());
        assertEquals(2048L, event.getSize());
    }

    @Test
    public void parsesARenameAndItsOwnRecord() throws Exception {
        FileEvent event = FileEvent.parse("RENAMED \"a\\old name.txt\" \"a/new name.txt\" 5 7");
        assertEquals(FileEvent.TYPE_RENAMED, event.getType());
        assertEquals("a/new name.txt", event.getNewPath());
        assertEquals(event.toString(), FileEvent.parse(event.toString()).toString());
        assertEquals("RENAMED \"a/old name.txt\" \"a/new name.txt\" 5 7", event.toString());
    }

    @Test
    public void rejectsUnknownTypesAndShortRecords() {
        for (String record : new String[] { "MOVED \"a\" 1 2", "DELETED \"a\" 1", "" }) {
            try {
                FileEvent.parse(record);
                fail(record);
            } catch (MonitorException expected) {
            }
        }
    }
}
