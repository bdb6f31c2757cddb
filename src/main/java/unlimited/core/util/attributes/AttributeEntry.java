package unlimited.core.util.attributes;

import java.util.Properties;
import java.util.Vector;

/**
 * The extended attributes to write on one file: attribute name to value in hex.
 */
public class AttributeEntry {

    private final String path;
    private final Properties attributes = new Properties();
    AttributeSetter setter;
    private boolean changed = false;

    public AttributeEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void put(String attribute, String hex) {
        attributes.setProperty(attribute, hex);
    }

    public Properties getAttributes() {
        return attributes;
    }

    /**
     * The write commands that put the given attributes on this entry's file.
     */
    public Vector<Vector<String>> buildWriteCommands(Properties writes) {
        Vector<Vector<String>> jobs = new Vector<Vector<String>>();
        for (String attribute : writes.stringPropertyNames()) {
            jobs.add(setter.buildWriteCommand(attribute, writes.getProperty(attribute), path));
        }
        return jobs;
    }

    public void markChanged(boolean changed) {
        this.changed = changed;
    }
}
