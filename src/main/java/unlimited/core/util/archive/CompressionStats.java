/*
 * Computes and formats the results of one compression run from the source size, the compressed
 * size and the elapsed nanoseconds. The private constructor derives throughput and ratio once, so
 * later changes to the public size fields do not update speedText or ratioText. toString builds a
 * multi-line report from the stored values and the shared formatter.
 */
package unlimited.core.util.archive;

import java.io.File;
import java.text.NumberFormat;

import unlimited.core.util.StringHelper;

public class CompressionStats {

	public String sourceName = "";
	public long originalSize;
	public String targetName = "";
	public long compressedSize;
	public double ratio;
	public String ratioText;
	public long bytesPerSecond;
	public String speedText = "";
	public long durationNanos;
	private NumberFormat formatter = NumberFormat.getInstance();

	private CompressionStats(String sourceName, long originalSize, String targetName, long compressedSize, long durationNanos) {
		this.sourceName = sourceName;
		this.originalSize = originalSize;
		this.targetName = targetName;
		this.compressedSize = compressedSize;
		this.durationNanos = durationNanos;
		formatter.setGroupingUsed(false);
		formatter.setMinimumFractionDigits(0);
		formatter.setMaximumFractionDigits(4);
		try {
			// Nanoseconds are truncated to whole milliseconds first, so a run under 1 ms divides
			// by zero and the catch reports 0 bytes/s. Example: 10,000,000 bytes in 2,500,000,000
			// ns gives 2500 ms and 4,000,000 B/s.
			bytesPerSecond = originalSize * 1000 / (durationNanos / 1000000);
		} catch (java.lang.ArithmeticException e) {
			bytesPerSecond = 0;
		}
		speedText = StringHelper.formatSize(bytesPerSecond, 0, 2) + "/s";
		// Uncompressed over compressed, so 1000 bytes squeezed to 250 gives 4.0, shown as "1:4"
		// because the formatter drops zero fractions, allows up to four digits and uses no
		// grouping.
		ratio = (new Double(originalSize).doubleValue() / new Double(compressedSize).doubleValue());
		ratioText = "1:" + formatter.format(ratio);
	}

	public CompressionStats(String sourceName, long originalSize, long compressedSize, long durationNanos) {
		this(sourceName, originalSize, "", compressedSize, durationNanos);
	}

	/**
	 * Both sizes come from the files' current lengths, so build this only after the target is
	 * fully written.
	 */
	public CompressionStats(File source, File target, long durationNanos) {
		this(source.getAbsolutePath(), source.length(), target.getAbsolutePath(), target.length(), durationNanos);
	}

	@Override
	public String toString() {
		String stats = "";
		stats += "Compression complete.  Stats:\n";
		stats += "    Compressed size: " + StringHelper.formatSize(compressedSize, 0, 3) + " \t Uncompressed size: " + StringHelper.formatSize(originalSize, 0, 3) + "\n";
		double d = new Double(durationNanos).doubleValue();
		// Divides by 1000 and then by 1,000,000 to turn nanoseconds into seconds.
		stats += "    Duration:  " + formatter.format(d / 1000 / 1000000) + " seconds \t Speed:  " + speedText + "\n";
		stats += "    Compression ratio " + ratioText;
		return stats;
	}

	public boolean isCompressed() {
		return originalSize > compressedSize;
	}

	public int compressedSizeAsInt() {
		// Keeps only the low 32 bits of the long, so sizes past Integer.MAX_VALUE wrap around.
		return new Long(compressedSize).intValue();
	}

	public static float ratio(long from, long to) {
		// A zero denominator returns 1.0 instead of dividing; otherwise the result is from/to, so
		// ratio(300, 100) is 3.0.
		if (to == 0)
			return 1.0f;
		double dbl = new Double(from).doubleValue() / new Double(to).doubleValue();
		return new Float(dbl);
	}
}
