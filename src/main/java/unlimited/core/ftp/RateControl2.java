/*
 * Subclasses supply the transfer figures and the current limit, and the base class derives a kbps
 * figure from the bytes and time they report. The Bottleneck enum names what is capping the rate
 * and doubles as the TreeValue stored in a shared tree. The Registrar creates the nodes that hold
 * these values. bindLimitNode places this object's node under a given parent, and releaseNode,
 * also run from finalize, detaches the node again.
 */
package unlimited.core.ftp;

import java.util.Observable;

import unlimited.core.util.tree.RandomRebalancer;
import unlimited.core.util.tree.TreeNode;
import unlimited.core.util.tree.TreeValue;
import unlimited.core.util.tree.ValueFactory;

public abstract class RateControl2 extends Observable {

    public abstract double getLossRatio();

    public int getKbps() {
        // The figure is bytes times 8 over 1024, divided by seconds. For example, 1,048,576 bytes
        // in 2000 ms gives 8192 / 2 = 4096. With zero elapsed time the double division gives
        // Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        return (int) (getBytesSent() * 8 / 1024.0 / (getElapsedMillis() / 1000.00));
    }

    public abstract int getCurrentRate();

    public abstract int getPeakRate();

    public abstract void setFinished(boolean finished);

    public abstract String getRemoteHost();

    public abstract void setRemoteHost(String host);

    public abstract long getBytesSent();

    public abstract long getElapsedMillis();

    public abstract long getTotalSize();

    public abstract int getPercentDone();

    public abstract Bottleneck getCurrentLimit();

    public abstract long getStartTime();

    public abstract boolean isFinished();

    public abstract void setStopped(boolean stopped);

    public abstract boolean isStopped();

    public abstract String getDescription();

    public abstract boolean isFailed();

    public abstract int getAverageRate();

    public abstract long getBytesReceived();

    public static enum Bottleneck implements TreeValue {

        LIMIT_CONGESTION("CONGESTION"),
        LIMIT_LINK("LINK"),
        LIMIT_MINRATE("MINRATE"),
        LIMIT_MAXRATE("MAXRATE"),
        LIMIT_RATECONTROL("RATECONTROL"),
        LIMIT_DEFAULT_USER_LIMIT("DEFAULT_USER_LIMIT"),
        LIMIT_SFTPUSER("SFTP_USER"),
        LIMIT_EXTERNALAPI("LIMIT_CHANGED_VIA_API"),
        LIMIT_USER_XML_CONFIG("USER_XML_CONFIG_SETTING"),
        LIMIT_REMOTE_ADMIN_SETTING("REMOTE_ADMIN_SETTING"),
        LIMIT_REST_SERVICES("REST_SERVICES"),
        LIMIT_CLI("CLI_COMMANDLINE"),
        LIMIT_USER_ALLOCATED_BANDWIDTH("USER_ALLOCATED_BANDWIDTH"),
        LIMIT_USER_REQUESTED_BANDWIDTH("USER_REQUESTED_BANDWIDTH"),
        LIMIT_CONGESTION_CONTROL("CONGESTION_CONTROL"),
        LIMIT_UDPSENDER("UDP_SENDRATE"),
        LIMIT_UDP_RECEIVER("UDP_RECEIVERATE"),
        LIMIT_FTP_SENDER("FTP_SENDRATE"),
        LIMIT_FTP_RECEIVER("FTP_RECEIVERATE"),
        LIMIT_SOCKET("SOCKET_LIMIT");
        private final String label;
        /**
         * This single static Registrar is shared by every RateControl2; it creates the tree nodes
         * and parses labels back into constants.
         */
        public static final Registrar registrar = new Registrar();

        Bottleneck(String l) {
            label = l;
        }

        /**
         * toString adds a "Bottleneck:" prefix, but asString returns the bare label, and only the
         * bare label parses back through fromLabel.
         */
        public String toString() {
            return "Bottleneck:" + label;
        }

        public String getLabel() {
            return label;
        }

        /*
         * Returns the enum constant of this type with the specified ordinal
         * value, or null if there is none. See values() and Enum.ordinal().
         */
        public static Bottleneck fromOrdinal(int ordinal) {
            Bottleneck limit = null;
            try {
                // Any exception, such as an index that is negative or too large, is swallowed, so
                // the method returns null.
                limit = Bottleneck.values()[ordinal];
            } catch (Exception e) {

            }
            return limit;

        }

        private boolean matchesLabel(String label) {
            return this.label.equals(label);
        }

        /**
         * Matching is exact and case-sensitive, and the labels are all distinct, so at most one
         * constant matches. A null or unknown label returns null.
         */
        public static Bottleneck fromLabel(String label) {
            for (Bottleneck value : Bottleneck.values()) {
                if (value.matchesLabel(label)) {
                    return value;
                }
            }
            return null;

        }

        @Override
        public Bottleneck parse(String s) {
            // The receiver is ignored, so any constant can parse any label.
            return Bottleneck.fromLabel(s);
        }

        @Override
        public String asString() {
            return label;
        }
    }

    /**
     * Tree node holding the current limit of this rate control.
     */
    protected TreeNode<Bottleneck> limitNode;

    /**
     * A null parent is ignored. If a node already exists, it is moved under the new parent unless
     * it is already a child there. If addChild throws, the exception is swallowed and the node
     * stays detached. Only the first binding creates a node, through the Registrar, and starts a
     * RandomRebalancer on it.
     */
    public void bindLimitNode(TreeNode<Bottleneck> newLimitNode) {
        if (newLimitNode != null) {
            if (this.limitNode != null) {
                // move the existing node under the new parent
                if (!newLimitNode.getSortedChildren().contains(this.limitNode)) {
                    this.limitNode.detach();
                    try {
                        newLimitNode.addChild(limitNode);
                    } catch (TreeNode.TreeException a) {
                    }

                }
            } else {
                this.limitNode = Bottleneck.registrar.rebind(newLimitNode, this.limitNode, this);
                nodeRegistration = new RandomRebalancer(this.limitNode).start();
            }
        }
    }
    /**
     * Holds the result of start() on the RandomRebalancer built for the first node; later
     * rebindings leave it unchanged.
     */
    RandomRebalancer nodeRegistration;

    /**
     * bindLimitNode runs from this constructor and calls getCurrentLimit on the new object.
     * Subclass overrides therefore run before the subclass's own field initializers have run.
     */
    public RateControl2(TreeNode<Bottleneck> limitNode) {

        if (null != limitNode) {
            bindLimitNode(limitNode);
        }

    }

    @Override
    protected void finalize() throws Throwable {
        // Detaches the node when the object is collected, so the shared tree does not keep a dead
        // controller's node.
        releaseNode();
        super.finalize();
    }

    protected void releaseNode() {
        if (limitNode != null) {
            this.limitNode.detach();
        }
    }

    /**
     * Creates Bottleneck values and the tree nodes that hold them.
     */
    public static class Registrar extends ValueFactory<Bottleneck> {

        @Override
        public Bottleneck createValue(String value) {
            return Bottleneck.fromLabel(value);
        }

        @Override
        public Bottleneck createDefault() {
            // Used when no value is given; the default is the MAXRATE limit.
            return Bottleneck.LIMIT_MAXRATE;
        }

        public TreeNode<Bottleneck> createNode(RateControl2 obj) {
            // The node is named after the concrete subclass, uses the default weight, and starts
            // with the object's current limit.
            return new TreeNode<Bottleneck>(
                    obj.getClass().getSimpleName(),
                    TreeNode.DEFAULT_WEIGHT,
                    obj.getCurrentLimit(),
                    this);
        }

        public TreeNode<Bottleneck> rebind(TreeNode<Bottleneck> parent, TreeNode<Bottleneck> child, RateControl2 obj) {
            // Removes any old child from the parent before attaching a fresh node. The constructor
            // path passes a null child, so nothing is removed there.
            detach(parent, child);
            TreeNode<Bottleneck> newNode = this.createNode(obj);
            attach(parent, newNode);
            return newNode;
        }

        private final void attach(TreeNode<Bottleneck> parent, TreeNode<Bottleneck> child) {
            try {
                // A TreeException is printed rather than thrown, so rebind still returns the new
                // node even when attaching failed.
                parent.addChild(child);
            } catch (TreeNode.TreeException a) {
                a.printStackTrace();
            }
        }

        private final void detach(TreeNode<Bottleneck> parent, TreeNode<Bottleneck> child) {
            if (child != null) {
                try {
                    parent.removeChild(child);
                } catch (TreeNode.TreeException a) {
                    a.printStackTrace();
                }
            }
        }
    }
}
