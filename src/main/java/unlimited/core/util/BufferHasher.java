package unlimited.core.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of buffers.
 */
public class BufferHasher {

    private final MessageDigest md5;

    public BufferHasher() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 of the remaining bytes of the buffer (the buffer's position moves to its limit).
     */
    public byte[] digest(ByteBuffer buffer) {
        md5.reset();
        md5.update(buffer);
        return md5.digest();
    }

    public static String toHex(byte[] bytes) {
        return FileUtils.hexString(bytes);
    }

    public static String md5Hex(byte[] bytes) {
        return toHex(new BufferHasher().digest(ByteBuffer.wrap(bytes)));
    }
}
