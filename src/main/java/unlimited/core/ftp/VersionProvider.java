package unlimited.core.ftp;

/**
 * Implementers must return a non-null version string, since comparisons call startsWith on it.
 */
public interface VersionProvider {

    /**
     * Returns the protocol version this object supports.
     */
    public ProtocolVersion getProtocolVersion();
}
