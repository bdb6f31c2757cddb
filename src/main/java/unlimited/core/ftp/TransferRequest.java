package unlimited.core.ftp;

/**
 * A server-to-server copy handed to {@link FcClientEngine#putFile(TransferRequest)}.
 */
public class TransferRequest {

    public String sourcePath;
    public String destinationPath;
}
