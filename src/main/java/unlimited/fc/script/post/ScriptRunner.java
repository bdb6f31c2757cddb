package unlimited.fc.script.post;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a post-transfer script: the command line, then the transferred files
 * as arguments. The script matches when it exits normally.
 */
public class ScriptRunner {

    /** Told of a script that could not be run. */
    public interface ErrorListener {

        public void reportError(String path, Exception e);
    }

    public static boolean execute(String script, List<String> errors, List<String> files, List<String> names, ErrorListener listener) {
        List<String> command = new ArrayList<String>();
        for (String part : script.trim().split("\\s+")) {
            command.add(part);
        }
        if (files != null) {
            command.addAll(files);
        }
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor() == 0;
        } catch (Exception e) {
            listener.reportError(script, e);
            return false;
        }
    }
}
