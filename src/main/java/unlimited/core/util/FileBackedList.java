/*
 * Stores a list of longs as linked 24-byte records in a file reached through a FileChannel. add
 * always writes a new record at the end of the file and patches the old tail's forward link;
 * removeAt relinks the neighbours but leaves the removed bytes in place, so offsets never move
 * until clear() truncates the file. Indexed access walks forward links from headOffset, while a
 * cursor (resetCursor, hasNext, next, previous) steps without rescanning. Every backing file goes
 * into the static openFiles list so deleteAll can remove them.
 */
package unlimited.core.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A doubly linked list of long values kept in a temporary backing file instead of on the heap.
 * 
 * Each record is RECORD_SIZE bytes: the backward offset, the forward offset and the value. An offset of -1 means no record.
 */
public class FileBackedList implements Cloneable {

    int size = 0;
    /**
     * Byte offsets of the first and last records, both -1 when the list is empty.
     */
    long headOffset = -1;
    long tailOffset = -1;
    File backingFile = null;
    FileChannel channel = null;
    static final int RECORD_SIZE = 24;
    /**
     * cursor is the offset next() reads; reverseCursor is the backward link of the record next()
     * last read, which previous() reads.
     */
    long cursor = -1;
    long reverseCursor = -1;
    /**
     * Stays -1 after resetCursor() until next() is called, then holds the index of the last record
     * returned.
     */
    int cursorIndex = -1;
    static List<File> openFiles = new ArrayList<File>();

    /**
     * super.clone copies every field, the channel too; the copy then gets its own byte-for-byte
     * file and channel, so its offsets stay valid. Returns null if copying fails.
     */
    @Override
	public FileBackedList clone() throws CloneNotSupportedException {

        try {
            FileBackedList temp = (FileBackedList) super.clone();

            // copy the raw data file
            File inputFile = backingFile;

            File outputFile = new File(backingFile.getParent(), newBackingFileName());
            FileUtils.copy(inputFile, outputFile);
            openFiles.add(outputFile);
            temp.backingFile = outputFile;
            temp.channel = new RandomAccessFile(outputFile, "rw").getChannel();

            temp.headOffset = headOffset;
            temp.tailOffset = tailOffset;
            temp.size = size;
            temp.cursor = cursor;
            temp.cursorIndex = cursorIndex;

            return temp;

        } catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(FileBackedList.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public FileBackedList() throws IOException {
        this(new File(System.getProperty("java.io.tmpdir")));
    }

    static String newBackingFileName() {
        return ".fctmp." + Math.abs(System.nanoTime()) + "_idx";
    }

    public FileBackedList(File parent) throws IOException {
        backingFile = new File(parent, newBackingFileName());

        // createNewFile refuses an existing file, so a name clash surfaces as an IOException.
        if (!backingFile.createNewFile()) {
            throw new IOException("unable to create backing file: " + backingFile.getAbsolutePath());
        }
        // Besides close(), deleteOnExit and openFiles give two more ways the file gets removed.
        backingFile.deleteOnExit();
        openFiles.add(backingFile);

        channel = new RandomAccessFile(backingFile, "rw").getChannel();

    }

    public void resetCursor() {
        cursor = headOffset;
        cursorIndex = -1;
    }

    /**
     * Requires hasNext(), since readRecord gives null for offset -1. Reads the three longs in
     * order and moves the cursor along the forward link.
     */
    public long next() throws IOException {
        ByteBuffer buf = readRecord(cursor);

        reverseCursor = buf.getLong();
        cursor = buf.getLong();
        cursorIndex++;
        return buf.getLong();
    }

    /**
     * After next() has returned items 0, 1 and 2, previous() returns item 1 and leaves cursor at
     * item 2's offset. Returns -1 when there is no earlier record, which cannot be told apart from
     * a stored -1.
     */
    public long previous() throws IOException {
        if (reverseCursor != -1) {
            ByteBuffer buf = readRecord(reverseCursor);

            reverseCursor = buf.getLong();
            cursor = buf.getLong();
            cursorIndex--;
            return buf.getLong();
        }
        return -1;
    }

    public int getCursorIndex() {
        return cursorIndex;
    }

    public boolean hasNext() throws IOException {

        return cursor != -1;
    }

    public int getSize() {
        return size;
    }

    /**
     * Follows index forward links from the head, so cost grows with index; index 0 gives
     * headOffset and index size gives -1.
     */
    private long nodeOffset(int index) throws IOException {
        // Find the node that equals the index (if it exists)
        long currentOffset = headOffset;
        for (int i = 0; i < index; i++) {
            ByteBuffer buf = readRecord(currentOffset);
            try {
                buf.getLong(); // backward offset
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentOffset = buf.getLong();// forward offset               
        }
        return currentOffset;
    }

    /**
     * index must be between 0 and size-1.
     */
    public long getValue(int index) throws IOException {

        ByteBuffer buf = readRecord(nodeOffset(index));
        long result = -1;

        buf.getLong(); // backward offset
        buf.getLong(); // forward offset
        result = buf.getLong(); // value
        buf = null;
        return result;
    }

    public void setValue(int index, long value) throws IOException {
        long currentOffset = nodeOffset(index);
        ByteBuffer buf = readRecord(currentOffset);
        // The value is the third long, at byte 16.
        buf.position(16);
        buf.putLong(value);
        channel.position(currentOffset);
        // Position and limit span the whole record so all 24 bytes are written back.
        buf.position(0);
        buf.limit(RECORD_SIZE);
        channel.write(buf);
    }

    /**
     * On an empty file the first value goes at offset 0 and becomes head and tail; the second goes
     * at 24, and record 0's forward link at byte 8 becomes 24.
     */
    public void add(int index, long value) throws IOException {

        // NOTE: index is ignored, the value is always appended

        long nextOffset = channel.size();
        long previousOffset = tailOffset; // will be end of doubly list
        long forwardOffset = -1;
        // append the record to the file
        channel.position(nextOffset);
        ByteBuffer buffer = ByteBuffer.allocate(RECORD_SIZE);
        buffer.putLong(previousOffset);
        buffer.putLong(forwardOffset);
        buffer.putLong(value);
        buffer.flip();
        channel.write(buffer);
        buffer = null;
        // Update the tail's forwardOffset to point to the new record

        if (tailOffset != -1) {
            buffer = readRecord(tailOffset);
            buffer.position(8); // backward length = 8 (long)
            buffer.putLong(nextOffset);
            buffer.position(0);
            buffer.limit(RECORD_SIZE);
            channel.position(tailOffset); // store at correct node offset
            channel.write(buffer); // write the content
            buffer = null;
        }

        // update the tail offset
        tailOffset = nextOffset;
        if (headOffset == -1) {
            headOffset = nextOffset;
        }
        size++;
    }

    private ByteBuffer readRecord(long offset) throws IOException {
        if (offset == -1) {
            return null;
        }
        channel.position(offset);
        ByteBuffer buf = ByteBuffer.allocate(RECORD_SIZE);
        channel.read(buf);
        // flip() makes the buffer readable from byte 0 up to the bytes just read.
        buf.flip();
        return buf;
    }

    /**
     * Returns -1 for index size, where nodeOffset yields -1. A lone record empties the list;
     * removing the head makes the next record the head with backward link -1; removing the tail
     * makes the previous record the tail with forward link -1; otherwise each neighbour is linked
     * to the other.
     */
    public long removeAt(int index) throws IOException {

        long result = -1;
        long offset = nodeOffset(index);

        ByteBuffer buf = readRecord(offset);
        if (buf == null) {
            return -1;
        }
        long backwardOffset = buf.getLong();
        long forwardOffset = buf.getLong();
        result = buf.getLong();

        ByteBuffer buf2 = readRecord(backwardOffset);
        ByteBuffer buf3 = readRecord(forwardOffset);

        if (buf2 == null && buf3 == null) {
            headOffset = -1;
            tailOffset = -1;
        } else if (buf2 == null) {
            buf3.position(0);
            buf3.putLong(-1);
            // head offset becomes the buf3
            headOffset = forwardOffset;
            buf3.position(0);
            buf3.limit(RECORD_SIZE);            
            channel.position(headOffset); // store at correct node offset      
            channel.write(buf3);           
        } else if (buf3 == null) {
            buf2.position(8); // backward length = 8 (long)
            buf2.putLong(-1);
            tailOffset = backwardOffset;
            buf2.position(0);
            buf2.limit(RECORD_SIZE);            
            channel.position(tailOffset); // store at correct node offset            
            channel.write(buf2);
        } else {
            // both buffers aren't null -> neither is the tail.
            buf3.position(0);
            buf3.putLong(backwardOffset);
            buf3.position(0);
            buf3.limit(RECORD_SIZE);
                        
            buf2.position(8);
            buf2.putLong(forwardOffset);
            buf2.position(0);
            buf2.limit(RECORD_SIZE);
            
            channel.position(backwardOffset); // store at correct node offset
            channel.write(buf2);
            channel.position(forwardOffset); // store at correct node offset
            channel.write(buf3);
        }

        buf3 = null;
        buf2 = null;

        buf = null;
        size--;

        // Moves cursorIndex back by one whenever a traversal is under way, whatever index was
        // removed.
        if (cursorIndex != -1) {
            cursorIndex--;
        }
        return result;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            close();
        } catch (IOException ex) {
            Logger.getLogger(FileBackedList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            super.finalize();
        }
    }

    /**
     * Closes the channel and deletes the file; the file stays listed in openFiles.
     */
    public void close() throws IOException {
        channel.close();
        if (backingFile.exists() && !backingFile.delete()) {
            throw new IOException("unable to delete backing file: " + backingFile.getAbsolutePath());
        }

    }

    public void clear() throws IOException {
        headOffset = -1;
        tailOffset = -1;
        size = 0;
        cursor = -1;
        cursorIndex = -1;
        // Truncating to zero makes the next add start again at offset 0.
        channel.truncate(0);
    }

    /**
     * Deletes every file created by a constructor or clone, including those of lists still open.
     */
    public static void deleteAll() {
        for (int i = 0; i < openFiles.size(); i++) {
            openFiles.get(i).delete();
        }
    }
}
