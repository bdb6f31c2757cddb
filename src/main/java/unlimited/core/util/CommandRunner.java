package unlimited.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an external command and returns the lines it prints.
 */
public class CommandRunner {

    /**
     * Decides which output lines are kept.
     */
    public interface LineFilter {
        boolean accept(String line);
    }

    /**
     * Runs the command and returns the lines of its standard output that pass the filter (all if null).
     */
    public static List<String> runLines(String[] command, LineFilter filter) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().close();
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (filter == null || filter.accept(line)) {
                    lines.add(line);
                }
            }
        } finally {
            reader.close();
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return lines;
    }
}
