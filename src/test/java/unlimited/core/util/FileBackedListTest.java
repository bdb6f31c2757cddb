package unlimited.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBackedListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void cloneIsIndependentAndLeavesOriginalUsable() throws Exception {
        FileBackedList list = new FileBackedList(tmp.getRoot());
        list.add(0, 10);
        list.add(1, 20);
        list.add(2, 30);

        FileBackedList copy = list.clone();
        copy.removeAt(1);

        assertEquals(3, list.getSize());
        assertEquals(20, list.getValue(1));
        assertEquals(2, copy.getSize());
        assertEquals(30, copy.getValue(1));
        list.close();
        copy.close();
    }
}
