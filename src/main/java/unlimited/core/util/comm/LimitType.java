/*
 * Kind of limit a message carries; bandwidth is the only kind.
 */
package unlimited.core.util.comm;

public enum LimitType {
    BANDWIDTH;
}
