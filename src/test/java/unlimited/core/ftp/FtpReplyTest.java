package unlimited.core.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import unlimited.fc.logging.LogException;

public class FtpReplyTest {

    @Test
    public void splitsCodeAndText() throws Exception {
        FtpReply reply = FtpReply.parse("213 20200102030405 ", "213");
        assertEquals("213", reply.getCode());
        assertEquals("20200102030405", reply.getText());
        // continuation form, one of several expected codes
        reply = FtpReply.parse("250-/tmp/sig: ready", new String[]{"250", "550"});
        assertEquals("250", reply.getCode());
        assertEquals("/tmp/sig: ready", reply.getText());
    }

    @Test
    public void unexpectedCodeOrShortLineRaises() {
        try {
            FtpReply.parse("550 No such file.", new String[]{"213", "257"});
            fail("550 was not expected");
        } catch (LogException e) {
            assertEquals(550, e.getErrorCode());
            assertEquals("550 No such file.", e.getMessage());
        }
        try {
            FtpReply.parse("", "200");
            fail("empty reply");
        } catch (LogException e) {
            assertEquals(-1, e.getErrorCode());
        }
    }
}
