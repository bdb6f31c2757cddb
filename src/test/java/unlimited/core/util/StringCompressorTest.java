package unlimited.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unlimited.core.util.archive.CompressionResult;
import unlimited.core.util.archive.CompressionStats;

public class StringCompressorTest {

    private static byte[] block() {
        byte[] data = new byte[64 * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ("some text that repeats " + (i / 512)).charAt(i % 23);
        }
        return data;
    }

    private static void roundTrip(StringCompressor.CompressionType type) throws Exception {
        StringCompressor compressor = new StringCompressor();
        byte[] input = block();

        CompressionResult packed = compressor.encode("block 1", input, null, type, 6, StringCompressor.DEFAULT_STRATEGY);
        CompressionStats stats = packed.first;
        assertEquals(input.length, stats.originalSize);
        assertTrue(stats.isCompressed());
        assertTrue(stats.durationNanos > 0);
        assertTrue(stats.ratio > 1);
        assertTrue(stats.toString(), stats.toString().contains("Compression ratio 1:"));

        byte[] compressed = Arrays.copyOf(packed.second, stats.compressedSizeAsInt());
        CompressionResult unpacked = compressor.decode("block 1", compressed, input.length, type);
        assertEquals(input.length, unpacked.first.originalSize);
        assertEquals(compressed.length, unpacked.first.compressedSize);
        assertArrayEquals(input, unpacked.second);
    }

    @Test
    public void deflateRoundTripWithStats() throws Exception {
        roundTrip(StringCompressor.CompressionType.ZIPDEFLATE);
    }

    @Test
    public void lzmaRoundTripWithStats() throws Exception {
        roundTrip(StringCompressor.CompressionType.LMZA);
    }

    @Test
    public void deflateReusesALargeEnoughBuffer() throws Exception {
        byte[] buffer = new byte[100 * 1024];
        CompressionResult packed = new StringCompressor().encode("b", block(), buffer, StringCompressor.CompressionType.ZIPDEFLATE,
                9, StringCompressor.FILTERED_STRATEGY);
        assertTrue(packed.second == buffer);
        assertTrue(packed.first.compressedSize < block().length);
        assertArrayEquals(block(), new StringCompressor().decode("b", Arrays.copyOf(buffer, packed.first.compressedSizeAsInt()),
                block().length, StringCompressor.CompressionType.ZIPDEFLATE).second);
    }

    @Test
    public void deflateOfRandomBytesComesBackEqual() throws Exception {
        byte[] random = new byte[20];
        new java.util.Random(20).nextBytes(random);
        StringCompressor compressor = new StringCompressor();
        CompressionResult packed = compressor.encode("r", random, null, StringCompressor.CompressionType.ZIPDEFLATE, 6,
                StringCompressor.DEFAULT_STRATEGY);
        assertArrayEquals(random, compressor.decode("r", Arrays.copyOf(packed.second, packed.first.compressedSizeAsInt()),
                random.length, StringCompressor.CompressionType.ZIPDEFLATE).second);
    }

    @Test
    public void stringCompressRoundTrip() {
        String text = "a string that we want to compress, compress, compress";
        String packed = StringCompressor.compress(text);
        assertEquals(text, StringCompressor.decompress(packed));
        assertEquals("hello world", StringCompressor.decompress(StringCompressor.compress("hello world")));
        String large = new String(block(), java.nio.charset.StandardCharsets.UTF_8).repeat(10);
        String unpacked = StringCompressor.decompress(StringCompressor.compress(large));
        assertEquals(large.length(), unpacked.length());
        assertTrue(large.equals(unpacked));
    }
}
