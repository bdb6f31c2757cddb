package unlimited.core.ftp;

import unlimited.fc.logging.LogException;

/**
 * One FTP reply line ("NNN text"), checked against the reply codes the command expects.
 */
public class FtpReply {

    private final String code;
    private final String text;

    public FtpReply(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public static FtpReply parse(String line, String expectedCode) throws LogException {
        return parse(line, new String[]{expectedCode});
    }

    /**
     * Splits a reply line into code and text; a code not among the expected ones raises a LogException
     * carrying the reply line and its code.
     */
    public static FtpReply parse(String line, String[] expectedCodes) throws LogException {
        String reply = (line == null) ? "" : line.trim();
        if (reply.length() < 3) {
            throw new LogException("Invalid reply: " + reply);
        }
        String code = reply.substring(0, 3);
        String text = reply.substring(3);
        if (text.startsWith(" ") || text.startsWith("-")) {
            text = text.substring(1);
        }
        for (int i = 0; i < expectedCodes.length; i++) {
            if (code.equals(expectedCodes[i])) {
                return new FtpReply(code, text.trim());
            }
        }
        throw new LogException(reply, code);
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
