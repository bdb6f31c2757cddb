/*
 * Console activity indicator that runs as its own thread: every delay milliseconds it rewrites the
 * current line with the label followed by the next of four spinner characters.
 */
package unlimited.fc.client;

public class Spinner extends Thread {

    static final String FRAMES = "|/-\\";
    String label;
    int delay;

    public Spinner(String label, int delay) {
        super(label);
        this.label = label;
        this.delay = delay;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void run() {
        for (int i = 0; i < FRAMES.length();) {
            System.out.print("\r" + label + FRAMES.charAt(i++));
            try {
                sleep(delay);
            } catch (InterruptedException e) {
                // Interrupting the thread is the only way it ends; the bare carriage return moves
                // the cursor back to the start of the line.
                System.out.print("\r");
                return;
            }
            if (i == FRAMES.length()) {
                i = 0;
            }
        }
    }
}
