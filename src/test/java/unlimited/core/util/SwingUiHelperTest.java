package unlimited.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.fc.client.transfer2.FileEntry;

/** Runs headless (java.awt.headless is set for the tests in pom.xml). */
public class SwingUiHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void givesDisplayNameAndTypeDescriptionOfFile() throws Exception {
        File file = tmp.newFile("notes.txt");
        File folder = tmp.newFolder("docs");

        assertEquals("notes.txt", SwingUiHelper.getDisplayName(file));
        assertEquals("/", SwingUiHelper.getDisplayName(new File("/")));
        String fileType = SwingUiHelper.getFileTypeDescription(file);
        assertNotNull(fileType);
        assertFalse(fileType.isEmpty());
        assertNotEquals(fileType, SwingUiHelper.getFileTypeDescription(folder));
        assertEquals("", SwingUiHelper.getFileTypeDescription(new File(folder, "..")));
    }

    @Test(timeout = 30000)
    public void entryTypeDescriptionQueriesOnlyInsideHome() throws Exception {
        assertEquals("", SwingUiHelper.getEntryTypeDescription(new FileEntry("..", 0, 0, FileEntry.KIND_DIRECTORY)));
        assertFalse(SwingUiHelper.getEntryTypeDescription(new FileEntry("report.u2test", 10, 0, FileEntry.KIND_FILE)).isEmpty());
        assertFalse(new File(System.getProperty("user.home"), "report.u2test").exists());

        String outside = "../../../../../../.." + tmp.getRoot().getAbsolutePath() + "/escaped.u2out";
        assertEquals("", SwingUiHelper.getEntryTypeDescription(new FileEntry(outside, 10, 0, FileEntry.KIND_FILE)));
        assertFalse(new File(tmp.getRoot(), "escaped.u2out").exists());
    }

    @Test(timeout = 30000)
    public void keepsTheLookAndFeelChosenByClassName() throws Exception {
        LookAndFeel before = UIManager.getLookAndFeel();
        try {
            SwingUiHelper.setLookAndFeel(SwingUiHelper.NIMBUS_LAF_CLASS);
            SwingUiHelper.getTreeExpandedIcon();
            SwingUiHelper.getTreeOpenIcon();
            assertEquals(SwingUiHelper.NIMBUS_LAF_CLASS, UIManager.getLookAndFeel().getClass().getName());
        } finally {
            UIManager.setLookAndFeel(before);
        }
    }
}
