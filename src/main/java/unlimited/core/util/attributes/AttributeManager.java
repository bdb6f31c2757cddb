package unlimited.core.util.attributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Lists, reads, writes, clears and copies the extended attributes of files through an AttributeSetter's commands.
 */
public class AttributeManager {

    private final AttributeSetter setter;

    public AttributeManager(AttributeSetter setter) {
        this.setter = setter;
    }

    public boolean hasAttributes(File file) {
        return !getAttributeNames(file).isEmpty();
    }

    public List getAttributeNames(File file) {
        List<String> names = new ArrayList<String>();
        Vector<String> lines = setter.runCommandLines(setter.buildListCommand(file.getAbsolutePath()));
        if (lines != null) {
            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    names.add(line.trim());
                }
            }
        }
        return names;
    }

    /**
     * @return the value in hex, null if the file does not have the attribute
     */
    public String getAttribute(File file, String attribute) {
        Vector<String> lines = setter.runCommandLines(setter.buildReadCommand(file.getAbsolutePath(), attribute));
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (String line : lines) {
            hex.append(line.replaceAll("\\s", ""));
        }
        return hex.toString();
    }

    public void setAttribute(File file, String attribute, String hex) {
        AttributeEntry entry = new AttributeEntry(file.getAbsolutePath());
        entry.put(attribute, hex);
        apply(entry);
    }

    public void copyFile(File sourceFile, File destFile) throws IOException {
        Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Copies the contents and modification time of a file, then writes its extended attributes on the copy.
     */
    public void copyFileWithMetadata(File sourceFile, File destFile) throws FileNotFoundException, IOException {
        InputStream in = new FileInputStream(sourceFile);
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        destFile.setLastModified(sourceFile.lastModified());
        AttributeEntry entry = new AttributeEntry(destFile.getAbsolutePath());
        for (Object name : getAttributeNames(sourceFile)) {
            String hex = getAttribute(sourceFile, (String) name);
            if (hex != null) {
                entry.put((String) name, hex);
            }
        }
        apply(entry);
    }

    public void clearAttributes(File file) {
        for (Object name : getAttributeNames(file)) {
            setter.runCommandLines(setter.clearAttribute((String) name, file.getAbsolutePath()));
        }
    }

    /**
     * The entry that turns the given entry's attributes into commands of this manager's setter.
     */
    public AttributeEntry entryHandler(AttributeEntry entry) {
        entry.setter = setter;
        return entry;
    }

    private void apply(AttributeEntry entry) {
        if (entry.getAttributes().isEmpty()) {
            return;
        }
        HashMap<String, AttributeEntry> updates = new HashMap<String, AttributeEntry>();
        updates.put(entry.getPath(), entry);
        setter.applyAttributes(updates);
    }
}
