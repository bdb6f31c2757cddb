package unlimited.core.util.archive;

/**
 * The statistics and the output bytes of one compression or decompression.
 */
public class CompressionResult extends Pair<CompressionStats, byte[]> {

	public CompressionResult(CompressionStats stats, byte[] data) {
		super(stats, data);
	}
}
