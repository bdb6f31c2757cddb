package unlimited.core.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Table of MD5 digests, one per block of a file.
 *
 */
public class DigestTable {

    private final byte[][] digests;

    public DigestTable(int blockCount) {
        digests = new byte[blockCount][];
    }

    /**
     * Computes the digest of the first length bytes of the buffer and stores it for the block.
     * The position and limit of the buffer are left as they were.
     */
    public void computeDigest(ByteBuffer buffer, int length, int blockId) {
        digests[blockId] = digest(buffer, length);
    }

    public byte[] getDigest(int blockId) {
        return digests[blockId];
    }

    public String hexDigest(int blockId) {
        return digests[blockId] == null ? "" : HexFormat.of().formatHex(digests[blockId]);
    }

    public void setDigest(byte[] md5, int blockId) {
        digests[blockId] = md5;
    }

    /**
     * @return true if the first length bytes of the buffer match the digest stored for the block
     */
    public boolean verifyDigest(ByteBuffer buffer, int length, int blockId) {
        return digests[blockId] != null && Arrays.equals(digests[blockId], digest(buffer, length));
    }

    private static byte[] digest(ByteBuffer buffer, int length) {
        ByteBuffer view = buffer.duplicate();
        view.position(0).limit(length);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(view);
            return md5.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
