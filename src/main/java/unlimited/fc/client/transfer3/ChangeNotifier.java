/*
 * Relays notifications: as an Observer it passes each received argument on to its own observers,
 * and notifyChanged fires one with no argument.
 */
package unlimited.fc.client.transfer3;

import java.util.Observable;
import java.util.Observer;

public class ChangeNotifier extends Observable implements Observer {
	@Override
	public void update(Observable o, Object arg) {
		setChanged();
		notifyObservers(arg);
	}

	public void notifyChanged() {
		setChanged();
		notifyObservers();
	}
}
