package unlimited.core.util.attributes;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Builds and runs the commands that list, read, write and clear the extended attributes of files.
 */
public interface AttributeSetter {

    Vector<String> buildListCommand(String path);

    Vector<String> buildWriteCommand(String attribute, String hex, String path);

    Vector<String> buildReadCommand(String path, String attribute);

    Vector<String> clearAttribute(String attribute, String filePath);

    Vector<String> runCommandLines(Vector<String> command);

    void parseOutput(Vector<String> list, Properties properties);

    Vector<String> runCommands(Vector<Vector<String>> jobs);

    void applyAttributes(HashMap<String, AttributeEntry> updateAttributes);
}
