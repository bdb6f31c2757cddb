/*
 * A TransferClient that reports it uses its own transfer, turns mode 3 into mode 4, and after
 * login changes to tempDirectory when one is set. Each instance makes its own private lock object
 * that is never reassigned, and both equality and hashing rest on it, so two distinct instances
 * are never equal.
 */
package unlimited.fc.client.session;

import java.io.IOException;
import java.net.Socket;

import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.logging.LogException;

/**
* Client that always uses its own transfer and never runs in mode 3.
* Instances are only equal when they share the same lock object.
*/
public class LockedSession extends TransferClient{
	private Object lock = new Object();
	
	@Override
	protected boolean usesOwnTransfer(){
		return true;
	}
	
	public LockedSession(String IP){
		super(IP);
	}

	public LockedSession(String IP, int port) {
		super(IP, port);
	}
	
	public LockedSession(Socket sock){
		super(sock);
	}

	public LockedSession(Socket sock, String password){
		super(sock, password);
	}
	
	@Override
	public int hashCode() {
		return lock.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)  return true;	if (!super.equals(obj))  return false;	if (getClass() != obj.getClass())  return false;	
		LockedSession other = (LockedSession) obj;
		if (lock == null) {
			if (other.lock != null)  return false;
		} else if (!lock.equals(other.lock))  return false;
		return true;
	}

	/** Mode 3 is replaced by mode 4. */
	@Override
	public void setMode(final int mode) {
		if(mode != 3) {
			super.setMode(mode);
		}else {
			super.setMode(4);
		}
	}
	
	@Override
	public void login(final String userName, final String password) throws LogException, IOException {
    	super.login(userName, password);
		// Runs after the inherited login, so the directory change goes over an already logged-in
		// connection; a null tempDirectory leaves the login directory in place.
		if(tempDirectory != null){
			connection.changeDirectory(tempDirectory);
		}
	}

}
