package unlimited.core.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A list whose elements are kept serialised in a temporary file, so that very long lists (of names, paths,
 * statuses) hold only one file offset per element in memory. Elements must be Serializable.
 */
public class DiskBackedList<T> extends AbstractList<T> implements Cloneable {

    private final File backingFile;
    private final RandomAccessFile store;
    private final ArrayList<Long> offsets = new ArrayList<Long>();

    public DiskBackedList() throws IOException {
        backingFile = File.createTempFile("fclist", ".tmp");
        backingFile.deleteOnExit();
        store = new RandomAccessFile(backingFile, "rw");
    }

    /**
     * A list of the given number of zeros, as for a list of statuses.
     */
    @SuppressWarnings("unchecked")
    public DiskBackedList(int count) throws IOException {
        this();
        for (int i = 0; i < count; i++) {
            add((T) Integer.valueOf(0));
        }
    }

    @Override
    public synchronized T get(int index) {
        try {
            store.seek(offsets.get(index));
            byte[] bytes = new byte[store.readInt()];
            store.readFully(bytes);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(bytes.length);
            buffer.write(bytes);
            return ObjectUtil.deserialize(buffer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized int size() {
        return offsets.size();
    }

    @Override
    public synchronized T set(int index, T element) {
        T previous = get(index);
        offsets.set(index, write(element));
        return previous;
    }

    @Override
    public synchronized void add(int index, T element) {
        offsets.add(index, write(element));
        modCount++;
    }

    @Override
    public synchronized T remove(int index) {
        T previous = get(index);
        offsets.remove(index);
        modCount++;
        return previous;
    }

    /**
     * Appends the element to the backing file and returns where it starts.
     */
    private long write(T element) {
        try {
            byte[] bytes = ObjectUtil.serialize((Serializable) element).toByteArray();
            long offset = store.length();
            store.seek(offset);
            store.writeInt(bytes.length);
            store.write(bytes);
            return offset;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A copy of this list in a backing file of its own.
     */
    @Override
    public synchronized DiskBackedList<T> clone() {
        try {
            DiskBackedList<T> copy = new DiskBackedList<T>();
            copy.addAll(this);
            return copy;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closes and deletes the backing file; the list is unusable afterwards.
     */
    public synchronized void deleteBackingFile() {
        try {
            store.close();
        } catch (IOException e) {
        }
        backingFile.delete();
    }
}
