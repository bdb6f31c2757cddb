package unlimited.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class DiskBackedListTest {

    @Test
    public void keepsElementsThroughSetsRemovesAndClones() throws Exception {
        DiskBackedList<String> list = new DiskBackedList<String>();
        list.addAll(Arrays.asList("a", "b", "c"));
        assertEquals("b", list.set(1, "B"));
        list.add(0, "first");
        assertEquals("a", list.remove(1));
        assertEquals(Arrays.asList("first", "B", "c"), list);

        DiskBackedList<String> copy = list.clone();
        list.deleteBackingFile();
        copy.add("d");
        assertEquals(Arrays.asList("first", "B", "c", "d"), copy);
        copy.deleteBackingFile();
    }

    @Test
    public void statusListStartsAsZeros() throws Exception {
        DiskBackedList<Integer> statuses = new DiskBackedList<Integer>(3);
        statuses.set(2, 2);
        assertEquals(Arrays.asList(0, 0, 2), statuses);
        assertFalse(statuses.isEmpty());
        statuses.deleteBackingFile();
    }
}
