package unlimited.core.util;

/**
 * Array helpers.
 *
 */
public class ArrayUtil {

    /**
     * @return the values as "[a, b, c]"
     */
    public static String describe(int[] values) {
        return java.util.Arrays.toString(values);
    }
}
