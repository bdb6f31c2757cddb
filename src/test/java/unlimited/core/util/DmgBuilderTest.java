package unlimited.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.core.util.attributes.AttributeEntry;

/** Runs the attribute commands through the xattr stand-in of stubs/bin (on the tests' path, see pom.xml). */
public class DmgBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void removeScriptFiles() {
        new File(DmgBuilder.DefaultAttributeSetter.scriptName).delete();
        for (File value : new File(".").listFiles()) {
            if (value.getName().startsWith("com.example.") && value.getName().endsWith(".value")) {
                value.delete();
            }
        }
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(out.toString("UTF-8"), 0, p.waitFor());
        return out.toString("UTF-8");
    }

    @Test(timeout = 60000)
    public void copiesFileWithItsExtendedAttributes() throws Exception {
        File source = tmp.newFile("Report.txt");
        byte[] content = "quarterly figures\n".getBytes("UTF-8");
        Files.write(source.toPath(), content);
        run("setfattr", "-n", "user.com.example.tag", "-v", "blue", source.getAbsolutePath());
        DmgBuilder.setAttribute(source, "com.example.colour", "00ff10");
        File dest = new File(tmp.getRoot(), "Copy.txt");

        DmgBuilder.copyFileWithMetadata(source, dest);

        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        List names = new ArrayList(DmgBuilder.getAttributeNames(dest));
        Collections.sort(names);
        assertEquals(Arrays.asList("com.example.colour", "com.example.tag"), names);
        assertEquals("00FF10", DmgBuilder.getAttribute(dest, "com.example.colour"));
        assertEquals("blue", run("getfattr", "--absolute-names", "--only-values", "-n", "user.com.example.tag", dest.getAbsolutePath()));
    }

    @Test(timeout = 60000)
    public void setsAndClearsAttributes() throws Exception {
        File file = tmp.newFile("plain.txt");
        assertFalse(DmgBuilder.hasAttributes(file));
        assertNull(DmgBuilder.getAttribute(file, "com.example.note"));

        DmgBuilder.setAttribute(file, "com.example.note", "6869");
        assertTrue(DmgBuilder.hasAttributes(file));
        assertEquals("hi", run("getfattr", "--absolute-names", "--only-values", "-n", "user.com.example.note", file.getAbsolutePath()));

        DmgBuilder.clearAttributes(file);
        assertFalse(DmgBuilder.hasAttributes(file));
    }

    @Test(timeout = 60000)
    public void writesEachFileOfABatchItsOwnValue() throws Exception {
        File invoice = tmp.newFile("Bob's invoice $100.txt");
        File other = tmp.newFile("other.txt");
        HashMap<String, AttributeEntry> batch = new HashMap<String, AttributeEntry>();
        batch.put(invoice.getAbsolutePath(), new AttributeEntry(invoice.getAbsolutePath()));
        batch.put(other.getAbsolutePath(), new AttributeEntry(other.getAbsolutePath()));
        batch.get(invoice.getAbsolutePath()).put("com.example.note", "6869");
        batch.get(other.getAbsolutePath()).put("com.example.note", "796f");

        new DmgBuilder.DefaultAttributeSetter().applyAttributes(batch);

        assertEquals("hi", run("getfattr", "--absolute-names", "--only-values", "-n", "user.com.example.note", invoice.getAbsolutePath()));
        assertEquals("yo", run("getfattr", "--absolute-names", "--only-values", "-n", "user.com.example.note", other.getAbsolutePath()));
    }
}
