/*
 * A FileLogger that shares another logger's Logger, handlers and settings through the copy
 * constructor and puts "clientID: " and the id in front of each message. logInfo, debug and
 * logThrowable call the overridden methods, so their messages get the prefix too. The StringBuffer
 * overload also appends the thread name.
 */
package unlimited.fc.logging;

import java.util.logging.Level;

public class IdLogger extends FileLogger
{
	protected String clientIdPrefix;
	
	public IdLogger(Integer clientId, FileLogger fileLogger)
	{
		super(fileLogger);
		setClientId(clientId);
	}

	private void setClientId(Integer clientId)
	{
		// A null id gives "clientID: null ".
		this.clientIdPrefix = "clientID: " + clientId + " ";		
	}
	
	@Override
	public void logSevere(String severeMessage, Throwable ex)
	{
		super.logSevere(prefixClientId(severeMessage), ex);
	}
	
	/**
	 * A null message becomes "clientID: 7 null" for id 7, so the base class's empty-message check
	 * no longer drops it.
	 */
	private String prefixClientId(String msg)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(clientIdPrefix);
		buf.append(msg);
		return buf.substring(0);
	}

	private String decorateWithThread(StringBuffer msg)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(clientIdPrefix);
		buf.append(msg);
		buf.append(" : ").append(Thread.currentThread().getName());		
		
		return buf.substring(0);
	}	
	
	@Override
	public void logAt(String msg, Throwable ocurredException, Level logLevel)
	{
		super.logAt(prefixClientId(msg), ocurredException, logLevel);
	}

	@Override
	public void log(Level msgLevel, String message)
	{
		super.log(msgLevel, prefixClientId(message));
	}

	@Override
	public void log(Level level, String message, Throwable ex)
	{
		super.log(level, prefixClientId(message), ex);
	}


	/**
	 * Prefixes the client id and appends the current thread name.
	 */
	@Override
	public void log(Level level, StringBuffer message)
	{
		// Example: id 7 and message "start" on thread "main" give "clientID: 7 start : main".
		super.log(level, decorateWithThread(message));
	}


	@Override
	public String toString()
	{
		return "IDLogger [clientIDAppendString=" + clientIdPrefix + "]";
	}


}
