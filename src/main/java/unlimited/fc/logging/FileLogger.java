/*
 * Wraps a java.util.logging Logger, detaches it from parent handlers, and attaches rotating file
 * handlers for a user log and an optional developer log, plus a console handler shared across
 * instances. createLogFiles and initLogFiles read the directory, name, level and rotation settings
 * when they build the handlers, so those settings should be made first; later level and rotation
 * changes are pushed to the existing handlers. State is guarded by synchronizing on the wrapped
 * Logger, so instances made with the copy constructor share one lock as well as the same handlers.
 * The log methods drop null or empty messages.
 */
package unlimited.fc.logging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.FileUtils;
import unlimited.core.util.LogFormatter;
import unlimited.core.util.RotatingLogger;

/**
 * Log files are written to baseDir, named after logDir followed by the
 * Dev/Usr suffix and the log extension.
 * 
 * An optional dev log is not activated by default; when created it logs at
 * Level.ALL.
 */

public class FileLogger
{
	protected static final String DEV_LOG_NAME = "Dev";
	protected static final String USR_LOG_NAME = "Usr";

	protected static final String LOG_EXTENSION = ".log";
	protected static final String EMPTY_PREFIX = "";
	protected static final String LOG_DIR_NAME = "FCLog";

	protected static final String FILE_SEPARATOR = System
			.getProperty("file.separator");

	protected Logger logger;

	protected StringBuffer logDir;
	protected StringBuffer baseDir;
	protected RotatingLogger devHandler;
	protected RotatingLogger usrHandler;

	/**
	 * Static, so one console handler serves every instance; enableConsole creates it at most once.
	 */
	protected static ConsoleHandler consoleHandler;

	protected Level level;
	/**
	 * Passed unchanged to each RotatingLogger as its rotation pattern.
	 */
	protected String rotationTime = "00:00";

	protected String appName = EMPTY_PREFIX;

	public FileLogger()
	{
		this("unlimited");
	}

	public FileLogger(String baseLoggerName)
	{
		this(Logger.getLogger(baseLoggerName));
	}

	/**
	 * Records from this logger no longer reach the root logger's handlers, so output goes only to
	 * handlers attached here.
	 */
	public FileLogger(Logger basicLogger)
	{
		logger = basicLogger;
		logger.setUseParentHandlers(false);
		level = Level.INFO;
	}

	/**
	 * Copies references, not contents. Both instances share the same handlers and the same baseDir
	 * and logDir buffers, so setBaseDir on either one, which edits the buffer in place, changes
	 * both.
	 */
	public FileLogger(FileLogger oldLog)
	{
		this(oldLog.getLogger());
		devHandler = oldLog.devHandler;
		usrHandler = oldLog.usrHandler;
		appName = oldLog.appName;
		logDir = oldLog.logDir;
		level = oldLog.level;
		baseDir = oldLog.baseDir;
		rotationTime = oldLog.rotationTime;

	}

	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * Sets the rotation pattern and passes it on to the existing handlers.
	 * 
	 * @param time
	 */
	public void setRotationTime(String time)
	{
		rotationTime = time;
		if (usrHandler != null)
			usrHandler.changePattern(rotationTime);

		if (devHandler != null)
			devHandler.changePattern(rotationTime);
	}

	/**
	 * A null or empty argument returns false and keeps the old value; otherwise an existing buffer
	 * is overwritten in place rather than replaced.
	 */
	public boolean setBaseDir(String baseDirIn)
	{
		boolean result = true;

		synchronized (logger)
		{
			if (null == baseDirIn || 0 == baseDirIn.length())
				result = false;
			else if (null == baseDir)
				baseDir = new StringBuffer(baseDirIn);
			else
			{
				baseDir.setLength(0);
				baseDir.append(baseDirIn);
			}
		}
		return result;
	}

	/**
	 * Prefers the user log, then the developer log, and returns an empty string when neither
	 * handler exists yet.
	 */
	public String getLogFilePath()
	{
		synchronized (logger)
		{
			if (null != usrHandler)
				return usrHandler.getCurrentFileName();
			else if (null != devHandler)
				return devHandler.getCurrentFileName();
			else
				return EMPTY_PREFIX;
		}
	}

	public String getBaseDir()
	{
		String result;

		synchronized (logger)
		{
			if (null == baseDir)
				result = EMPTY_PREFIX;
			else
				result = baseDir.toString();
		}

		return result;
	}

	public String getLogPath()
	{
		return getLogFilePath();
	}

	/**
	 * The developer handler is left alone, so it stays at the Level.ALL it was created with.
	 */
	public void setLevel(Level setLevel)
	{
		synchronized (logger)
		{
			level = setLevel;
			logger.setLevel(level);

			if (null != usrHandler)
				usrHandler.setLevel(level);
		}
	}

	/**
	 * Sets the log name; defaults to FCLog if no name is set. Returns false
	 * for a null or empty name.
	 * 
	 * @param logDirIn
	 */
	public boolean setLogDir(String logDirIn)
	{
		boolean result = true;

		synchronized (logger)
		{
			if (null == logDirIn || 0 == logDirIn.length())
				result = false;
			else
				logDir = new StringBuffer(logDirIn);
		}

		return result;
	}

	/**
	 * Needs the user handler built by createLogFiles; the file name is looked up under the lock,
	 * but the file itself is read outside it.
	 */
	public String[] tailLog(int lines) throws Exception
	{
		String absoluteDiskPath = EMPTY_PREFIX;

		synchronized (logger)
		{
			absoluteDiskPath = usrHandler.getCurrentFileName();
		}

		return FileUtils.tail(lines, new File(absoluteDiskPath));
	}

	/**
	 * For hooking additional handlers into main logger
	 */
	public void addHandler(Handler handlerToAdd)
	{
		synchronized (logger)
		{
			// Checking first keeps repeated calls from adding the same handler twice.
			if (!Arrays.asList(logger.getHandlers()).contains(handlerToAdd))
				logger.addHandler(handlerToAdd);
		}
	}

	public void removeHandler(Handler handlerToRemove)
	{
		synchronized (logger)
		{
			logger.removeHandler(handlerToRemove);
		}
	}

	public boolean initLogFiles()
	{
		return createLogFiles(false);
	}

	/**
	 * Returns true when the handler already exists or was added, and false only when creating it
	 * raises SecurityException. A failed UTF-8 setting is ignored and the default encoding stays.
	 */
	public boolean enableConsole()
	{
		boolean result = true;

		synchronized (logger)
		{
			boolean defaultsExternal = System.getProperties().containsKey(
					"java.util.logging.config.file");
			Logger.getLogger(FileLogger.class.getName()).info(
					"java.util.logging.config.file = "
							+ System.getProperties().getProperty(
									"java.util.logging.config.file"));

			// Without an external config, format the root logger's handlers
			if (!defaultsExternal)
			{
				Handler[] allConsoleHandlers;

				allConsoleHandlers = Logger.getLogger(EMPTY_PREFIX)
						.getHandlers();

				for (int i = 0; i < allConsoleHandlers.length; i++)
				{
					allConsoleHandlers[i].setFormatter(new LogFormatter(appName));
				}
			}
			// need to have only one
			if (consoleHandler != null)
				return true;

			try
			{
				consoleHandler = new ConsoleHandler();

				try
				{
					consoleHandler.setEncoding("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// ignore
				}
				catch (SecurityException e)
				{

				}

				consoleHandler.setFormatter(new LogFormatter(appName));

				logger.addHandler(consoleHandler);
			}
			catch (SecurityException secEx)
			{
				result = false;
			}
		}

		return result;
	}

	public void disableConsole()
	{
		synchronized (logger)
		{
			try
			{
				logger.removeHandler(consoleHandler);
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * True == disk files created ok, false == we must use other means
	 */
	public boolean createLogFiles(boolean addDevLog)
	{
		boolean result;

		synchronized (logger)
		{
			// Defaults fill in only unset values: the working directory and FCLog.
			if (null == baseDir)
				baseDir = new StringBuffer(
						System.getProperty("user.dir"));

			if (null == logDir)
				logDir = new StringBuffer(LOG_DIR_NAME);

			StringBuffer logPath = new StringBuffer(EMPTY_PREFIX);
			// Example: with baseDir "/opt/app", the default name and a '/' separator the prefix is
			// "/opt/app/FCLog", and "Usr.log" is appended with no separator, giving
			// "/opt/app/FCLogUsr.log".
			logPath.append(baseDir).append(FILE_SEPARATOR).append(logDir);

			// Creates the base directory tree if it does not exist yet
			(new File(baseDir.toString())).mkdirs();

			// Keeping the length lets the dev file name be cut off, so the user suffix can be
			// appended to the same prefix.
			int pathEndIndex = logPath.length();
			if (addDevLog)
			{
				logPath.append(DEV_LOG_NAME).append(LOG_EXTENSION);
				createDevHandler(logPath.toString(), Level.ALL, rotationTime);

				logPath.setLength(pathEndIndex);
				logPath.append(USR_LOG_NAME).append(LOG_EXTENSION);

				// Only the user handler's outcome is returned; a failed developer handler goes
				// unreported.
				result = createUsrHandler(logPath.toString(), level,
						rotationTime);
			}
			else
			{
				logPath.append(USR_LOG_NAME).append(LOG_EXTENSION);
				result = createUsrHandler(logPath.toString(), level,
						rotationTime);
			}
		}

		return result;
	}

	/**
	 * If RotatingLogger throws, the field keeps its previous handler and false is returned. On
	 * success the handler gets the given level and a LogFormatter without the app name.
	 */
	private boolean createUsrHandler(String absolutePath, Level userLogLevel,
			String rotationTime)
	{
		boolean result = true;

		synchronized (logger)
		{
			try
			{
				// will append to log after start
				usrHandler = new RotatingLogger(absolutePath, true,
						rotationTime, logger);

			}
			catch (SecurityException secEx)
			{
				result = false;
			}
			catch (IOException ioEx)
			{
				result = false;
			}

			if (result)
			{
				usrHandler.setLevel(userLogLevel);
				usrHandler.setFormatter(new LogFormatter());
			}
		}
		return result;
	}

	/**
	 * Works the same way as createUsrHandler, but fills the developer log field.
	 */
	private boolean createDevHandler(String absolutePath, Level devLogLevel,
			String rotationTime)
	{
		boolean result = true;

		synchronized (logger)
		{
			try
			{
				// will append to log after start
				devHandler = new RotatingLogger(absolutePath, true,
						rotationTime, logger);
			}
			catch (SecurityException secEx)
			{
				result = false;
			}
			catch (IOException ioEx)
			{
				result = false;
			}

			if (result)
			{
				devHandler.setLevel(devLogLevel);
				devHandler.setFormatter(new LogFormatter());
			}
		}
		return result;
	}

	public void logThrowable(Throwable produced)
	{
		// String.valueOf gives "null" for a null argument, so the message passed on is never
		// empty.
		logSevere(String.valueOf(produced), produced);
	}

	/**
	 * A null or empty description drops the record entirely, throwable included.
	 */
	public void logSevere(String errorDescription, Throwable produced)
	{
		synchronized (logger)
		{
			if (null != errorDescription && 0 != errorDescription.length())
				logger.log(Level.SEVERE, errorDescription, produced);
		}
	}

	public void logAt(String errorDescription, Throwable produced,
			Level severity)
	{
		synchronized (logger)
		{
			if (null != errorDescription && 0 != errorDescription.length())
				logger.log(severity, errorDescription, produced);
		}
	}

	public void logInfo(String message)
	{
		log(Level.INFO, message);
	}

	public void debug(String message)
	{
		log(Level.FINE, message);
	}

	/**
	 * Logs non-empty messages only.
	 */
	public void log(Level severity, String message)
	{
		synchronized (logger)
		{
			if (null != message && 0 != message.length())
				logger.log(severity, message);
		}
	}

	/**
	 * Gives an access point to the logger that doesn't require rethrowing.
	 */
	public void log(Level severity, String message, Throwable throwable)
	{
		synchronized (logger)
		{
			if (null != message && 0 != message.length())
			{
				if (null == throwable)
					logger.log(severity, message);
				else
					logger.log(severity, message, throwable);
			}
		}
	}

	/**
	 * substring(0) copies the buffer's current text into a String before logging.
	 */
	public void log(Level severity, StringBuffer message)
	{
		synchronized (logger)
		{
			if (null != message && 0 != message.length())
				logger.log(severity, message.substring(0));
		}
	}

	/**
	 * Closes the user and developer log handlers.
	 */
	public void flush()
	{
		synchronized (logger)
		{
			// Handlers stay assigned after closing; within an instance, only createLogFiles
			// replaces them.
			if (null != usrHandler)
				usrHandler.close();

			if (null != devHandler)
				devHandler.close();
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * StringBuffer does not override equals, so baseDir and logDir match only when both instances
	 * hold the same buffer object, as after the copy constructor. The other fields compare through
	 * their own equals.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FileLogger))
			return false;
		final FileLogger other = (FileLogger) obj;
		if (devHandler == null)
		{
			if (other.devHandler != null)
				return false;
		}
		else if (!devHandler.equals(other.devHandler))
			return false;
		if (logger == null)
		{
			if (other.logger != null)
				return false;
		}
		else if (!logger.equals(other.logger))
			return false;
		if (logDir == null)
		{
			if (other.logDir != null)
				return false;
		}
		else if (!logDir.equals(other.logDir))
			return false;
		if (level == null)
		{
			if (other.level != null)
				return false;
		}
		else if (!level.equals(other.level))
			return false;
		if (baseDir == null)
		{
			if (other.baseDir != null)
				return false;
		}
		else if (!baseDir.equals(other.baseDir))
			return false;
		if (rotationTime == null)
		{
			if (other.rotationTime != null)
				return false;
		}
		else if (!rotationTime.equals(other.rotationTime))
			return false;
		if (appName == null)
		{
			if (other.appName != null)
				return false;
		}
		else if (!appName.equals(other.appName))
			return false;
		if (usrHandler == null)
		{
			if (other.usrHandler != null)
				return false;
		}
		else if (!usrHandler.equals(other.usrHandler))
			return false;
		return true;
	}
}
