/*
 * Offers exactly two instances, FIRST and SECOND, compared by identity.
 */
package unlimited.core.ftp;

public class Position {
    private Position(){}
    public static final Position FIRST = new Position();
    public static final Position SECOND = new Position();
}
