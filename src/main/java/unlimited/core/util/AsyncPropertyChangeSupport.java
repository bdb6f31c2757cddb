package unlimited.core.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A PropertyChangeSupport that delivers events on its own dispatcher thread, in the order they are fired.
 */
public class AsyncPropertyChangeSupport {

    private final PropertyChangeSupport support;
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PropertyChangeDispatcher");
        t.setDaemon(true);
        return t;
    });

    public AsyncPropertyChangeSupport(Object source) {
        support = new PropertyChangeSupport(source);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    public void firePropertyChange(final PropertyChangeEvent evt) {
        if (!dispatcher.isShutdown()) {
            dispatcher.execute(() -> {
                for (PropertyChangeListener l : support.getPropertyChangeListeners()) {
                    l.propertyChange(evt);
                }
            });
        }
    }

    public void stopDispatcher() {
        dispatcher.shutdown();
    }
}
