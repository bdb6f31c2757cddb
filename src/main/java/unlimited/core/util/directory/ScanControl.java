/*
 * Polled by FileScanner.scanTree before each entry; returning false stops the walk.
 */
package unlimited.core.util.directory;

public interface ScanControl
{
    public boolean isRunning();
}
