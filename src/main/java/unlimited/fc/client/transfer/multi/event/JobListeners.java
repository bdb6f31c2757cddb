package unlimited.fc.client.transfer.multi.event;

import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listeners a MultiClient registers on itself.
 */
public class JobListeners {

	/** Logs every event of the MultiClient. */
	public static class LoggingJobTransferListener extends JobTransferListener {
		private static final Logger log = Logger.getLogger("unlimited.fc.client.transfer3.MultiClient");

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			log.log(Level.FINE, "{0}: {1} -> {2}",
					new Object[] { event.getPropertyName(), event.getOldValue(), event.getNewValue() });
			super.propertyChange(event);
		}
	}
}
