package unlimited.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import unlimited.core.util.archive.ZipUtils;
import unlimited.fc.DateFormats;

/**
 * <p>
 * A replacement for Java's java.util.logging.FileHandler, designed to be rotated on one-day intervals.
 * </p>
 * 
 * <p>
 * A <CODE>RotatingLogger</CODE> coordinates a <CODE>RotatingFileHandler</CODE> object with an arbitrary java.util.logging.Logger object.
 * This allows one logger to hand off messages to multiple handlers, perhaps having different formatting, log levels, etc 
 * </p>
 */
public class RotatingLogger {
	
	FileHandler handler = null;
	
	String timestamp = null;
	
	/**
	 * The first instant at which the next logged record switches to a new file.
	 */
	Date rotateAt = null;
	Date periodStart = null;
	Date previousPeriodStart = null;
	Date periodEnd = null;
	
	String baseFileName = null;
	boolean append = false;
	
	String currentFileName = "";

	Level level;
	Formatter formatter;
	
	Logger logger;
	
	/**
	 * Opens the first file at once. A file left over from the previous period, if present, is
	 * zipped then.
	 */
	public RotatingLogger(String baseFileName, boolean append, String timeStamp, Logger rotateLogger) throws IOException {
		logger = rotateLogger;
		
		timestamp = timeStamp;
		this.baseFileName = baseFileName;
		this.append = append;
		
		computeDates();
		open(false);
	}
	
	/**
	 * Checked only when a record is published, since no timer runs. With no records, the file
	 * stays open past rotateAt.
	 */
	public synchronized void rotateIfDue() throws IOException, SecurityException {
		Date now = Calendar.getInstance().getTime();
		
		if (now.after(rotateAt)) {
			computeDates();
			open(true);
		}
	}
	
	/**
	 * Opens a file for the new pattern without zipping the old one. Errors are only printed, but
	 * the dates have already been recomputed from the new pattern.
	 */
	public synchronized void changePattern(String timeStamp) {
		timestamp = timeStamp;
		computeDates();
		
		try {
			open(false);
		} catch (IOException e) {
			System.err.println("Error rotating logs");
			e.printStackTrace();
		} catch (SecurityException e) {
			System.err.println("Error rotating logs");
			e.printStackTrace();
		}
	}
	
	public FileHandler getHandler() {
		return handler;
	}
	
	public synchronized void close() {
		logger.removeHandler(handler);
		handler.close();
	}
	
	/*
	 * Delegators for FileHandler methods not otherwise accessible through a Logger 
	 */
	public void setLevel(Level level) {
		// Remembered so that open() reapplies it to every handler created by a rotation.
		this.level = level;
		handler.setLevel(level);
	}
	
	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		handler.setFormatter(formatter);
	}
		
	/**
	 * Only the hour and minute of the pattern are used. If it is 06:30 and now is 10:00, the
	 * period is today 06:30 to tomorrow 06:30, and the previous period starts yesterday 06:30. If
	 * now is 05:00, everything shifts back one day. Adding to DAY_OF_YEAR relies on the lenient
	 * Calendar to carry across month and year ends.
	 */
	private void computeDates() {
		String timePatternRaw = timestamp;
		Date timePattern = null;
		
		try {
			// The older pattern is tried first, and the newer one only if parsing fails.
			timePattern = (Date) DateFormats.Formats.OLD_FILE_DATE_TIME.parseObject(timePatternRaw);				
		} catch (Exception e) {
			try {
				timePattern = (Date) DateFormats.Formats.FILE_DATE_TIME.parseObject(timePatternRaw);
					
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
		
		Calendar configDateFormat = Calendar.getInstance();
		configDateFormat.setTime(timePattern);		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, configDateFormat.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, configDateFormat.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, 0);
		
		Date dateFix = c.getTime();
		
		// see if this will be the log start, end or rotation time, the use those to generate the log file name
		if (dateFix.after(Calendar.getInstance().getTime())) {
			// today is log end time
			rotateAt = dateFix;
			
			// set c's day ahead one to get the end time
			c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
			periodEnd = c.getTime();
			
			c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 2);
			periodStart = c.getTime();
			
			c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 1);
			previousPeriodStart = c.getTime();
			
		} else {
			// today is the log start time
			periodStart = c.getTime();			
			c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
			rotateAt = c.getTime();

			c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) + 1);
			periodEnd = c.getTime();
			
			c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 3);
			previousPeriodStart = c.getTime();
		}
		
	}

	private void open(boolean zipPrevious) throws SecurityException, IOException {		
		SimpleDateFormat formatTime = new SimpleDateFormat("ddMMyy-HHmm");
		SimpleDateFormat formatDay = new SimpleDateFormat("ddMMyy");
		
		String timespan = "";	
		String oldTimespan = "";
		String prevFileName = currentFileName;
		
		Calendar d = Calendar.getInstance();
		d.setTime(rotateAt);
		// A midnight rotation names the file by day only (ddMMyy). Any other time yields
		// ddMMyy-HHmm_ddMMyy-HHmm, from period start to rotation.
		if (d.get(Calendar.HOUR_OF_DAY) == 0 && d.get(Calendar.MINUTE) == 0) {
			// use formatDay (no time part)
			timespan = formatDay.format(periodStart);
		} else {
			// use formatTime (no seconds part)
			timespan = formatTime.format(periodStart) + "_" + formatTime.format(rotateAt);
		}
		
		// use timespan to create the currentFileName
		currentFileName = StringHelper.replaceAllOccurrences(baseFileName,"%d", timespan);
		
		FileHandler previous = handler;
		if (previous != null && currentFileName.equals(prevFileName)) {
			// the same file is opened again, so its lock is released first
			previous.close();
		}
		try {
			handler = new RotatingFileHandler(currentFileName, append,this);
		} catch (IOException e) {
			// the handler in use stays with the logger and keeps its file
			currentFileName = prevFileName;
			throw e;
		}
		
		// The old handler is removed only after its replacement exists, so the logger always has a
		// handler. Zipping happens only on a timed rotation, never on a pattern change.
		if (previous != null) {
			logger.removeHandler(previous);
			previous.close();
			
			if (zipPrevious) {
				// zip old logs
				zipLogs(prevFileName);
			}			
		} else {
			// First open in this process: the file of the period before this one, left by an
			// earlier run, is zipped.
			d = Calendar.getInstance();
			d.setTime(rotateAt);
			if (d.get(Calendar.HOUR_OF_DAY) == 0 && d.get(Calendar.MINUTE) == 0) {
				// use formatDay (no time part)
				oldTimespan = formatDay.format(previousPeriodStart);
			} else {
				// use formatTime (no seconds part)
				oldTimespan = formatTime.format(previousPeriodStart) + "_" + formatTime.format(periodStart);
			}
			
			String oldFileName = StringHelper.replaceAllOccurrences(baseFileName,"%d", oldTimespan);
			
			if (new File(oldFileName).exists()) {
				// zip logs that were running when this session started up
				zipLogs(oldFileName);
			}						
		}
		
		// If this fails, the handler keeps its default encoding.
		try { handler.setEncoding("UTF-8"); } 
		catch (UnsupportedEncodingException e) { }
		catch (SecurityException e) { }
		
		if (level != null) { handler.setLevel(level); }
		if (formatter != null) { handler.setFormatter(formatter); }
				
		logger.addHandler(handler);
	}
	
	/**
	 * Returns without zipping for an empty name or the file now being written.
	 */
	private void zipLogs(String previousFileName) {
		// find all files that should be zipped and what to call the zipfile
		// then spin off a thread to handle the zipping, so that we don't delay anything
		if (previousFileName == null || previousFileName.equals("") || previousFileName.equals(currentFileName)) {
			return;
		}
		
		// find all files that start with this filename, like myfile.log, myfile.log.1, myfile.log.2, etc,
		// skipping ".zip" archives
		File baseFile = new File(previousFileName);
		if (!baseFile.exists()) { return; }
		
		final Vector<File> toZip = new Vector<File>();
		toZip.add(baseFile);
		
		File parentFolder = baseFile.getAbsoluteFile().getParentFile();
		File[] allFiles = parentFolder.listFiles();
		if (allFiles != null && allFiles.length > 0) {
			for (int i = 0; i < allFiles.length; i++) {
				
				// Prefix match picks up numbered siblings such as name.1. Existing .zip files are
				// excluded so one archive is not packed into the next.
				if (allFiles[i].getName().startsWith(baseFile.getName()) && !allFiles[i].getName().endsWith(".zip")) {
					if (!allFiles[i].getName().equals(baseFile.getName())) {
						toZip.add(allFiles[i]);
					}
				}
			}
		}
		
		Thread t = null;
		final File zipFile = new File(previousFileName + ".zip");
		// Compression runs off the logging thread. Files are deleted only if compress returns
		// normally, so on failure they stay on disk.
		t = new Thread("RotatingLogFileHandler.zipLogs()") {
			public void run() {
				try {
					ZipUtils.compress(zipFile, false, toZip, 9);						
					
					// delete the files after zipping them
					if (toZip != null && toZip.size() > 0) {
						for (int i = 0; i < toZip.size(); i++) {
							toZip.get(i).delete();
						}
					}
				} catch (Exception e) {
					System.err.println("File " + zipFile + " causing exception:");
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	public String getCurrentFileName() {
		return currentFileName;
	}
	
	/**
	 * Checks for rotation before writing each record.
	 */
	class RotatingFileHandler extends FileHandler {
		RotatingLogger owner;
		
		public RotatingFileHandler(String fileName, boolean append, RotatingLogger owningLogger) throws IOException {
			super(fileName, append);
			
			owner = owningLogger;
		}
		
		/**
		 * rotateIfDue locks the owner, so rotation and the choice of target handler do not
		 * interleave with another rotation.
		 */
		public void publish(LogRecord record) {
			try {
				owner.rotateIfDue();
			} catch (IOException e) {
				System.err.println("Error rotating logs");
				e.printStackTrace();
			} catch (SecurityException e) {
				System.err.println("Error rotating logs");
				e.printStackTrace();
			}
			if (owner.getHandler() == this) {
				super.publish(record);
			} else {
				// this handler was closed by the rotation: the record goes to the new file
				owner.getHandler().publish(record);
			}
		}
	}
}
