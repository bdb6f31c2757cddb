package unlimited.core.ftp.transfer.download;

import unlimited.core.ftp.RateControl2;
import unlimited.core.util.tree.TreeNode;

/**
 * A download over the FTP data channel of the native engine; its rate is capped through
 * the engine's send limit rather than through the task itself.
 */
public abstract class FtpDownloadTask extends RateControl2 {

    protected FtpDownloadTask(TreeNode<RateControl2.Bottleneck> limitNode) {
        super(limitNode);
    }
}
