package unlimited.core.util;

/**
 * Standard Base64 alphabet with '=' padding. Output has no line breaks except from encodeWrapped.
 * Decoding accepts only padded input whose length is a multiple of four.
 */
public class Base64 {

    private static char[] ALPHABET = new char[64];

    private static byte[] DECODE_TABLE;

    static {
        int i = 0;
        for(char c = 'A'; c <= 'Z'; c++) {
            ALPHABET[i++] = c;
        }
        for(char c = 'a'; c <= 'z'; c++) {
            ALPHABET[i++] = c;
        }
        for(char c = '0'; c <= '9'; c++) {
            ALPHABET[i++] = c;
        }
        ALPHABET[i++] = '+';
        ALPHABET[i++] = '/';

        // Entries for characters outside the alphabet, including '=', stay -1. Only ASCII is
        // covered, so decoders must reject characters above 127 before indexing.
        DECODE_TABLE = new byte[128];
        for(i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }

        for(i = 0; i < 64; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte)i;
        }
    }

    /**
     * Encode the input string into Base64. This produces lines that
     * are 76 characters long.
     */
    public static String encodeWrapped(String s, String s2) {
        // Lines hold 76 characters joined by the platform line separator, with none after the last
        // line. For 152 encoded characters the result is 76, a separator, then 76. Empty input
        // gives "".
        String newline = System.getProperty("line.separator");
        String encoded = new String(encodeToChars(s.getBytes(), ""));
        String res = "";
        int i = 0;
        while(i < encoded.length()) {
            if(i + 76 >= encoded.length()) {
                return res + encoded.substring(i, encoded.length());
            } else {
                res += encoded.substring(i, i+76) + newline;
            }
            i+=76;
        }
        return res;
    }


    /**
     * Encode the specified input string into Base64.
     */
    protected static String encodeToString(String s, String s2) {
        return new String(encodeToChars(s.getBytes(), ""));
    }

    /**
     * Encode the specified bytes into Base64 characters.
     */
    protected static char[] encodeToChars(byte[] data, String s) {
        return encodeToChars(data, data.length, "");
    }

    /**
     * Encode the specified bytes into Base64 characters up until the given
     * endpoint.
     */
    protected static char[] encodeToChars(byte[] data, int length, String s) {
        // For 4 input bytes sLen is (16+2)/3 = 6 while the array holds (4+2)/3*4 = 8 chars, so the
        // last two become '='.
        int sLen = (length * 4 + 2) / 3;                   // output length without padding
        char[] sArr = new char[(length + 2) / 3 * 4];      // ret. string chars

        int ip = 0;
        int sIx = 0;
        while(ip < length) {
            // Read the next three bytes, using 0 for missing ones
            int i0 = data[ip++] & 0xff;
            int i1 = ip < length ? data[ip++] & 0xff : 0;
            int i2 = ip < length ? data[ip++] & 0xff : 0;

            // Split them into four 6 bit values
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;

            // Encode into four chars, padding past the data with '='
            sArr[sIx++] = ALPHABET[o0];
            sArr[sIx++] = ALPHABET[o1];
            // Output positions at or past sLen are padding. One input byte gives sLen 2, so chars
            // 2 and 3 are '='.
            sArr[sIx] = sIx < sLen ? ALPHABET[o2] : '=';
            sIx++;
            sArr[sIx] = sIx < sLen ? ALPHABET[o3] : '=';
            sIx++;
        }
        return sArr;
    }

    protected static String decodeToString(String s, String s2) {
        return new String(decodeToBytes(s, ""));
    }

    /**
     * Strips every '\n' and then every '\r', then returns the decoded text rather than the
     * stripped input.
     */
    public static String removeLineBreaks(String s, String s2) {
        while(true) {
            int lineBreak = s.indexOf("\n");
            if(lineBreak != -1) {
                if(lineBreak == 0) {
                    s = s.substring(1);
                } else {
                    s = s.substring(0, lineBreak) + s.substring(lineBreak + 1);
                }
            } else {
                break;
            }
        }
        while(true) {
            int returnCarriage = s.indexOf("\r");
            if(returnCarriage != -1) {
                if(returnCarriage == 0) {
                    s = s.substring(1);
                } else {
                    s = s.substring(0, returnCarriage) + s.substring(returnCarriage + 1);
                }
            } else {
                break;
            }
        }
        return decodeToString(s, "");
    }
    /**
     * Decode the specified input string into a byte array.
     */
    protected static byte[] decodeToBytes(String s, String s2) {
        return decodeToBytes(s.toCharArray(), "");
    }

    /**
     * Decode the specified input characters into a byte array.
     */
    protected static byte[] decodeToBytes(char[] input, String s) {

        // Check special case
        int sLen = input.length;
        // Checked before padding is removed, so unpadded input such as "QQ" is rejected.
        if(sLen % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Ignore equal signs at end of string
        while(sLen > 0 && input[sLen - 1] == '=') {
            sLen--;
        }

        // Prepare result array
        int outLen = (sLen * 3) / 4;
        byte[] out = new byte[outLen];

        int outIndex = 0;
        int sIx = 0;

        while(sIx < sLen) {

            // Accumulate 4 valid 6 bit Base64 characters into an int.
            char c0 = input[sIx++];
            char c1 = input[sIx++];
            // The filler 'A' has value 0. Its bits are dropped because outLen caps how many bytes
            // are written.
            char c2 = sIx < sLen ? input[sIx++] : 'A'; // If missing -> base64 value A.
            char c3 = sIx < sLen ? input[sIx++] : 'A'; // If missing -> base64 value A.

            // Test for invalid characters
            if(c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            // Look up character values
            byte b0 = DECODE_TABLE[c0];
            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];

            // If character is invalid (not in table), value is -1
            if((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0)) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            // [b0: 6 bits] [b1: 6 bits] [b2: 6 bits] [b3: 6 bits]
            // [byte0: 8 bits] [byte1: 8 bits] [byte2: 8 bits]
            int byte0 = (b0 << 2) | (b1 >>> 4);
            int byte1 = (b1 & 0xf) << 4 | (b2 >>> 2);
            int byte2 = (b2 & 0x3) << 6 | b3;

            // Always set byte0.
            out[outIndex++] = (byte)byte0;

            // If there is room for a second byte.
            if(outIndex < outLen) {
                out[outIndex++] = (byte)byte1;
            }

            // If there is room for a third byte.
            if(outIndex < outLen) {
                out[outIndex++] = (byte)byte2;
            }
        }

        return out;
    }

    public static String encodeWrapped(String s) {
        return encodeWrapped(s, "");
    }

    protected static String encodeToString(String s) {
        return encodeToString(s, "");
    }

    protected static char[] encodeToChars(byte[] data) {
        return encodeToChars(data, "");
    }

    protected static char[] encodeToChars(byte[] data, int length) {
        return encodeToChars(data, length, "");
    }

    protected static String decodeToString(String s) {
        return decodeToString(s, "");
    }

    public static String removeLineBreaks(String s) {
        return removeLineBreaks(s, "");
    }

    protected static byte[] decodeToBytes(String s) {
        return decodeToBytes(s, "");
    }

    protected static byte[] decodeToBytes(char[] input) {
        return decodeToBytes(input, "");
    }
}
