// Stand-in for the rdiff engine of the rsync library that Rsync imports as org.A.A.D (that library is not served by
// Maven Central): librsync "rdiff" compatible signatures (MD4, magic 0x72730136), deltas (magic 0x72730236) and
// patching, with the block length setter and the cancel call Rsync uses.
package org.A.A;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * rdiff signature, delta and patch engine.
 *
 * A signature is the magic, the block length and the strong sum length (big-endian ints), then for each block of
 * the old file its rolling checksum and the first bytes of its MD4 sum. A delta is the magic, then commands: literal
 * data (op 0x01-0x40 with the length in the op, 0x41-0x44 with a 1, 2, 4 or 8 byte length), copies from the old file
 * (0x45-0x54: offset and length of 1, 2, 4 or 8 bytes each) and end (0x00).
 */
public class D {

    private static final int SIG_MAGIC = 0x72730136;
    private static final int DELTA_MAGIC = 0x72730236;
    private static final int DEFAULT_BLOCK_LENGTH = 2048;
    private static final int STRONG_LENGTH = 8;
    private static final int CHAR_OFFSET = 31;
    private static final int BUFFER_SIZE = 1 << 16;

    private int blockLength = DEFAULT_BLOCK_LENGTH;
    private volatile boolean cancelled = false;

    /** One block of a signature: where it lies in the old file and its two sums. */
    private static final class BlockSum {
        final long offset;
        final int length;
        final int weak;
        final byte[] strong;

        BlockSum(long offset, int length, int weak, byte[] strong) {
            this.offset = offset;
            this.length = length;
            this.weak = weak;
            this.strong = strong;
        }
    }

    /**
     * Sets the block length of the signatures made (0 or less keeps the default of 2048).
     */
    public void A(int aBlockLength) {
        blockLength = aBlockLength > 0 ? aBlockLength : DEFAULT_BLOCK_LENGTH;
    }

    /**
     * Cancels the running signature, delta or patch: it stops at the next block or command.
     */
    public void A() {
        cancelled = true;
    }

    /**
     * Writes the signature of the old file read from in.
     */
    public void A(InputStream in, OutputStream out) throws IOException, NoSuchAlgorithmException {
        MessageDigest md4 = MessageDigest.getInstance("MD4");
        DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(out));
        dout.writeInt(SIG_MAGIC);
        dout.writeInt(blockLength);
        dout.writeInt(STRONG_LENGTH);
        byte[] block = new byte[blockLength];
        int n;
        while (!cancelled && (n = readBlock(in, block)) > 0) {
            dout.writeInt(weakSum(block, 0, n));
            md4.update(block, 0, n);
            dout.write(md4.digest(), 0, STRONG_LENGTH);
        }
        dout.flush();
    }

    /**
     * Reads a signature.
     *
     * @return the block sums, in the order of the blocks of the old file
     */
    public List A(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(new BufferedInputStream(in));
        int magic = din.readInt();
        if (magic != SIG_MAGIC) {
            throw new IOException("Bad signature header: 0x" + Integer.toHexString(magic));
        }
        int length = din.readInt();
        int strongLength = din.readInt();
        List<BlockSum> sums = new ArrayList<BlockSum>();
        long offset = 0;
        while (true) {
            int weak;
            try {
                weak = din.readInt();
            } catch (EOFException end) {
                break;
            }
            byte[] strong = new byte[strongLength];
            din.readFully(strong);
            sums.add(new BlockSum(offset, length, weak, strong));
            offset += length;
        }
        return sums;
    }

    /**
     * Writes the delta that turns the old file of the signature into the new file read from in.
     */
    public void A(List signatures, InputStream in, OutputStream out) throws IOException, NoSuchAlgorithmException {
        MessageDigest md4 = MessageDigest.getInstance("MD4");
        int length = blockLength;
        Map<Integer, List<BlockSum>> table = new HashMap<Integer, List<BlockSum>>();
        for (Object o : signatures) {
            BlockSum sum = (BlockSum) o;
            length = sum.length;
            List<BlockSum> same = table.get(sum.weak);
            if (same == null) {
                same = new ArrayList<BlockSum>();
                table.put(sum.weak, same);
            }
            same.add(sum);
        }
        DeltaWriter writer = new DeltaWriter(new DataOutputStream(new BufferedOutputStream(out)));
        byte[] buf = new byte[Math.max(BUFFER_SIZE, 4 * length)];
        int start = 0; // first byte not yet sent
        int pos = 0; // start of the window
        int end = 0; // end of the data read
        int window = 0; // bytes in the window, 0 when its sums are to be computed
        int s1 = 0;
        int s2 = 0;
        boolean eof = false;
        while (!cancelled) {
            if (pos + length > end && !eof) {
                writer.literal(buf, start, pos - start);
                System.arraycopy(buf, pos, buf, 0, end - pos);
                end -= pos;
                start = 0;
                pos = 0;
                while (end < buf.length) {
                    int r = in.read(buf, end, buf.length - end);
                    if (r < 0) {
                        eof = true;
                        break;
                    }
                    end += r;
                }
                continue;
            }
            if (window == 0) {
                window = Math.min(length, end - pos);
                if (window == 0) {
                    break;
                }
                s1 = 0;
                s2 = 0;
                for (int i = pos; i < pos + window; i++) {
                    s1 += (buf[i] & 0xff) + CHAR_OFFSET;
                    s2 += s1;
                }
            }
            BlockSum match = find(table.get((s2 << 16) | (s1 & 0xffff)), md4, buf, pos, window);
            if (match != null) {
                writer.literal(buf, start, pos - start);
                writer.copy(match.offset, window);
                pos += window;
                start = pos;
                window = 0;
                continue;
            }
            int out1 = (buf[pos] & 0xff) + CHAR_OFFSET;
            if (pos + window < end) {
                s1 += (buf[pos + window] & 0xff) + CHAR_OFFSET - out1;
                s2 += s1 - window * out1;
            } else {
                s1 -= out1;
                s2 -= window * out1;
                window--;
            }
            pos++;
        }
        writer.literal(buf, start, pos - start);
        writer.end();
    }

    /**
     * Rebuilds the new file from the old file and a delta.
     */
    public void A(File basis, InputStream deltas, File outFile) throws IOException {
        DataInputStream din = new DataInputStream(new BufferedInputStream(deltas));
        int magic = din.readInt();
        if (magic != DELTA_MAGIC) {
            throw new IOException("Bad delta header: 0x" + Integer.toHexString(magic));
        }
        RandomAccessFile old = new RandomAccessFile(basis, "r");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            while (!cancelled) {
                int op = din.readUnsignedByte();
                if (op == 0) {
                    break;
                } else if (op <= 0x40) {
                    transfer(din, out, buf, op);
                } else if (op <= 0x44) {
                    transfer(din, out, buf, readNumber(din, 1 << (op - 0x41)));
                } else if (op <= 0x54) {
                    long where = readNumber(din, 1 << ((op - 0x45) / 4));
                    long count = readNumber(din, 1 << ((op - 0x45) % 4));
                    old.seek(where);
                    while (count > 0) {
                        int n = old.read(buf, 0, (int) Math.min(buf.length, count));
                        if (n < 0) {
                            throw new EOFException("Copy beyond the end of " + basis);
                        }
                        out.write(buf, 0, n);
                        count -= n;
                    }
                } else {
                    throw new IOException("Bad delta command: 0x" + Integer.toHexString(op));
                }
            }
        } finally {
            out.close();
            old.close();
        }
    }

    private BlockSum find(List<BlockSum> candidates, MessageDigest md4, byte[] buf, int pos, int count) {
        if (candidates == null) {
            return null;
        }
        md4.update(buf, pos, count);
        byte[] strong = md4.digest();
        for (BlockSum sum : candidates) {
            if (Arrays.equals(sum.strong, Arrays.copyOf(strong, sum.strong.length))) {
                return sum;
            }
        }
        return null;
    }

    private static int weakSum(byte[] buf, int off, int count) {
        int s1 = 0;
        int s2 = 0;
        for (int i = off; i < off + count; i++) {
            s1 += (buf[i] & 0xff) + CHAR_OFFSET;
            s2 += s1;
        }
        return (s2 << 16) | (s1 & 0xffff);
    }

    private static int readBlock(InputStream in, byte[] block) throws IOException {
        int n = 0;
        while (n < block.length) {
            int r = in.read(block, n, block.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return n;
    }

    private static long readNumber(DataInputStream din, int width) throws IOException {
        long value = 0;
        for (int i = 0; i < width; i++) {
            value = (value << 8) | din.readUnsignedByte();
        }
        return value;
    }

    private static void transfer(DataInputStream din, OutputStream out, byte[] buf, long count) throws IOException {
        while (count > 0) {
            int n = (int) Math.min(buf.length, count);
            din.readFully(buf, 0, n);
            out.write(buf, 0, n);
            count -= n;
        }
    }

    /** Writes delta commands, joining copies of adjacent blocks into one. */
    private static final class DeltaWriter {
        private final DataOutputStream out;
        private long copyOffset = 0;
        private long copyLength = 0;

        DeltaWriter(DataOutputStream out) throws IOException {
            this.out = out;
            out.writeInt(DELTA_MAGIC);
        }

        void copy(long offset, long length) throws IOException {
            if (copyLength > 0 && copyOffset + copyLength == offset) {
                copyLength += length;
                return;
            }
            flushCopy();
            copyOffset = offset;
            copyLength = length;
        }

        void literal(byte[] buf, int off, int count) throws IOException {
            if (count == 0) {
                return;
            }
            flushCopy();
            if (count <= 0x40) {
                out.write(count);
            } else {
                int width = width(count);
                out.write(0x41 + index(width));
                writeNumber(count, width);
            }
            out.write(buf, off, count);
        }

        void end() throws IOException {
            flushCopy();
            out.write(0);
            out.flush();
        }

        private void flushCopy() throws IOException {
            if (copyLength == 0) {
                return;
            }
            int offsetWidth = width(copyOffset);
            int lengthWidth = width(copyLength);
            out.write(0x45 + 4 * index(offsetWidth) + index(lengthWidth));
            writeNumber(copyOffset, offsetWidth);
            writeNumber(copyLength, lengthWidth);
            copyLength = 0;
        }

        private void writeNumber(long value, int width) throws IOException {
            for (int i = width - 1; i >= 0; i--) {
                out.write((int) (value >>> (8 * i)));
            }
        }

        private static int width(long value) {
            if (value <= 0xffL) {
                return 1;
            } else if (value <= 0xffffL) {
                return 2;
            } else if (value <= 0xffffffffL) {
                return 4;
            }
            return 8;
        }

        private static int index(int width) {
            return width == 1 ? 0 : width == 2 ? 1 : width == 4 ? 2 : 3;
        }
    }
}
