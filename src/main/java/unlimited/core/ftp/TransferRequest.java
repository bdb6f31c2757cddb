package unlimited.core.ftp;

/**
 * A server-to-server copy handed to {@link FcClientEngine#putFile(TransferRequest)}.
 */
public class TransferRequest {

    public String sourcePath;
    public String destinationPath;
    /** The destination session on the same servlet (FtpClient). */
    public String destinationSessionId;
    /** The destination server and its login, for a native server's copy. */
    public String destinationHost;
    public int destinationPort;
    public String destinationUser;
    public String destinationPassword;
}
