package unlimited.core.util.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.LZMAOutputStream;

import unlimited.core.util.Stopwatch;

/**
 * Compresses and restores blocks with LZMA (the .lzma format, with the uncompressed size in its header).
 */
public class LzmaCompressor {

	private Stopwatch timer = new Stopwatch();

	public CompressionResult compress(String id, byte[] input) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(input.length / 2 + 64);
			timer.start();
			LZMA2Options options = new LZMA2Options();
			options.setDictSize(Math.max(LZMA2Options.DICT_SIZE_MIN, input.length));
			LZMAOutputStream lzma = new LZMAOutputStream(out, options, input.length);
			lzma.write(input);
			lzma.close();
			long elapsed = timer.stopAndReset();
			byte[] compressed = out.toByteArray();
			return new CompressionResult(new CompressionStats(id, input.length, compressed.length, elapsed), compressed);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Restores a block; the output buffer has room for inflatedSize bytes, of which the stats' original size are used.
	 */
	public CompressionResult decompress(String id, byte[] input, int inflatedSize) {
		try {
			byte[] output = new byte[inflatedSize];
			timer.start();
			InputStream lzma = new LZMAInputStream(new ByteArrayInputStream(input));
			int total = 0;
			int read;
			while (total < output.length && (read = lzma.read(output, total, output.length - total)) != -1) {
				total += read;
			}
			lzma.close();
			long elapsed = timer.stopAndReset();
			return new CompressionResult(new CompressionStats(id, total, input.length, elapsed), output);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
