/*
 * Builds zip archives, optionally split into numbered volumes, and also extracts, lists, gzips and
 * gunzips files. The compress overloads fill in defaults and all end in one path: build a
 * ZipOptions, wrap the file list in an EntryIterator, delete any earlier archive, write the
 * volumes, then remove the written volumes if a stop was requested. The entry names of each
 * written volume go into a shared static cache, which listEntries reads before opening an archive.
 * A Stoppable listener is polled between chunks, entries and volumes to cancel work. System
 * properties choose a disk-backed list and the utility class used for reflective permission calls.
 */
package unlimited.core.util.archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

import unlimited.core.util.DiskBackedList;
import unlimited.core.util.FileUtils;
import unlimited.core.util.SystemHelper;
import unlimited.core.util.StringHelper;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.Stoppable;

public class ZipUtils {

	/**
	 * Defaults are full paths kept, no accent stripping and compression level 9.
	 */
	public static List<File> compress(File target, List<File> toZip) throws Exception {
		return compress(target, true, toZip, false, 9);
	}

	public static List<File> compress(File target, List<File> toZip, int compressionLevel) throws Exception {
		return compress(target, true, toZip, false, compressionLevel);
	}

	public static List<File> compress(File target, boolean keepPaths, List<File> toZip, int compressionLevel) throws Exception {
		return compress(target, keepPaths, toZip, false, compressionLevel);
	}

	public static List<File> compress(File target, boolean keepPaths, List<File> toZip, boolean sanitizeNames, int compressionLevel) throws Exception {
		return compress(target, keepPaths, "", toZip, sanitizeNames, compressionLevel);
	}

	public static List<File> compress(File target, boolean keepPaths, String prefix, List<File> toZip, boolean sanitizeNames, int compressionLevel) throws Exception {
		return compress(target, keepPaths, prefix, toZip, sanitizeNames, "/", compressionLevel);
	}

	public static List<File> compress(File target, boolean keepPaths, String prefix, List<File> toZip, boolean sanitizeNames, String separator, int compressionLevel) throws Exception {
		// No listener, and a Long.MAX_VALUE volume limit that no real volume length reaches.
		return compress(target, keepPaths, prefix, toZip, sanitizeNames, separator, compressionLevel, null, Long.MAX_VALUE);
	}

	public static List<File> compress(File target, boolean keepPaths, String prefix, List<File> toZip, boolean sanitizeNames, String separator, int compressionLevel, Stoppable listener, long volumeLimit) throws Exception {
		return compress(target, keepPaths, prefix, toZip, sanitizeNames, separator, compressionLevel, listener, volumeLimit, false);
	}

	/**
	 * Returns the source files that were added as entries, not the volumes; directories are
	 * skipped and left out of the list. The old archive, and in split mode its numbered siblings,
	 * is removed first so that stale volumes are not mixed in.
	 */
	public static List<File> compress(File target, boolean keepPaths, String prefix, List<File> toZip, boolean sanitizeNames, String separator, int compressionLevel, Stoppable listener, long volumeLimit, boolean split) throws Exception {
		ZipOptions options = new ZipOptions(target, keepPaths, prefix, sanitizeNames, separator, compressionLevel, listener, volumeLimit, split);
		ZipUtils zipper = new ZipUtils(options, new EntryIterator(toZip.listIterator()));
		zipper.deleteOldArchive();
		List<File> result = zipper.createVolumes();
		zipper.deleteVolumes();
		return result;
	}

	/**
	 * In split mode, once this many written volumes are pending, creation pauses until the oldest
	 * one no longer exists or 30 s pass.
	 */
	private static final int BATCH_THRESHOLD = 5;
	/**
	 * Maps an archive's absolute path to its entry names and is filled when a volume is written or
	 * listed; it is synchronized because it is static and shared by all callers.
	 */
	private static Map<String, List<String>> cache = Collections.synchronizedMap(new HashMap<String, List<String>>());

	/**
	 * True only when the system property is exactly "true"; it selects the class that the
	 * reflective permission calls load.
	 */
	static boolean useNativeFileUtils = (System.getProperty("unlimited.fc.direct.useFileUtilsNative") != null && System.getProperty("unlimited.fc.direct.useFileUtilsNative").equals("true"));

	static final int BUFFER_SIZE = 4096;
	protected ZipOptions options;
	/**
	 * Holds a snapshot (path, size, modification time) of each finished volume; split mode uses it
	 * as a queue of pending volumes, and deleteVolumes uses it to recognize untouched output.
	 */
	private ArrayList<FileEntry> writtenFiles = new ArrayList<FileEntry>();
	private ListIterator<ArchiveEntry> entries;

	protected ZipUtils(ZipOptions options, ListIterator<ArchiveEntry> entries) {
		super();
		this.options = options;
		this.entries = entries;
	}

	/**
	 * Writes entries into successive volumes until the iterator is empty or the listener cancels.
	 * Each outer pass opens one volume, and the inner loop adds entries while that volume is under
	 * the limit. An entry that would push a non-empty volume over the limit is stepped back with
	 * previous(), so it starts the next volume.
	 */
	protected List<File> createVolumes() throws IOException, InterruptedException, Exception, FileNotFoundException, ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		File file = options.file;
		// Disk-backed lists are used only when this property is exactly "true".
		boolean diskBacked = (System.getProperty("unlimited.fc.direct.disk_backed") != null && System.getProperty("unlimited.fc.direct.disk_backed").equals("true"));
		List<File> files = newFileList(diskBacked);
		List<String> entryNames = null;
		boolean firstFile = true;
		int part = 0;
		for (ListIterator<ArchiveEntry> i = getEntries(); hasNextEntry(i); /*increment performed by inner loop*/) {
			long wait = 0;
			// In split mode with five volumes pending, this blocks until the oldest is gone or 30
			// s elapse; the wait counter restarts at zero for each volume.
			while (shouldWait())
				wait = waitForFile(wait);
			if (part != 0) {
				// Volumes after the first are named by nextVolumeName, so target a.zip is followed
				// by a.zip.1 and then a.zip.2; firstFile is reset so that the first entry of each
				// volume gets the comment.
				file = new File(nextVolumeName(file.getAbsolutePath()));
				firstFile = true;
			}
			// A leftover file with this volume's name must be removed before writing; if it cannot
			// be deleted, the whole run fails.
			if (file.exists() && !file.delete())
				throw new Exception("An existing zip file " + file + " is in the way and can not be deleted.  Perhaps another zip process running?");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(bos);
			// Each volume gets a fresh name list, which becomes that volume's cache entry.
			entryNames = newList(diskBacked);
			zipOutputStream.setLevel(options.compressionLevel);
			// The size check reads the volume's on-disk length, which grows as the buffered and
			// deflate streams flush.
			while (hasRoomForVolume(file, i)) {
				ArchiveEntry entry = i.next();
				// Example with a 100-byte limit: a volume at 60 bytes rejects a 50-byte file (110
				// > 100), which goes back to the iterator. An empty volume accepts any file, so an
				// oversized file still gets a volume of its own.
				if (exceedsVolumeSize(file, entry.getFile())) {
					i.previous();
					break;
				}
				// Directories produce no entry; only files are written and reported.
				if (!entry.isDirectory()) {
					files.add(entry.getFile());
					String fileName = entry.getPath();
					ZipArchiveEntry ze = addEntry(entryNames, entry.getFile(), fileName);
					// Only the first file entry of each volume carries the fixed archive comment.
					if (firstFile) {
						ze.setComment("FileCatalyst archive");
						firstFile = false;
					}
					writeEntry(zipOutputStream, entry.getFile(), ze);
				}
			}
			// Any value above zero makes the next pass open a numbered volume.
			part++;
			try {
				zipOutputStream.finish();
				zipOutputStream.close();
			} catch (Exception e) {
				// Closing the underlying stream on failure releases the file handle before the
				// error propagates.
				bos.close();
				throw e;
			}
			bos.close();
			// Names and the size/time snapshot are recorded only after the archive is closed, so
			// length and lastModified describe the finished volume.
			cache.put(file.getAbsolutePath(), entryNames);
			FileEntry volume = new FileEntry(file.getAbsolutePath(), file.length(), file.lastModified(), FileEntry.KIND_FILE);
			writtenFiles.add(volume);
		}

		return files;
	}

	private ListIterator<ArchiveEntry> getEntries() {
		return entries;
	}

	/**
	 * Streams the file into the archive entry in 2048-byte chunks and stops early when cancelled,
	 * which leaves that entry truncated. The entry is opened and closed only after the input
	 * stream opens, so a failed open adds no entry.
	 */
	private void writeEntry(ZipArchiveOutputStream zipOutputStream, File file, ZipArchiveEntry ze) throws Exception {
		BufferedInputStream bif = null;
		try {
			// On Mac, a missing file whose name contains "Icon" is retried with each '?' replaced
			// by a carriage return, the same mapping that unzip applies when writing such names.
			if (file.getName().indexOf("Icon") != -1 && SystemHelper.isMac() && !file.exists()) {
				file = new File(file.getAbsolutePath().replace("?", "\r"));
			}
			bif = new BufferedInputStream(new FileInputStream(file));
			zipOutputStream.putArchiveEntry(ze);
			int len = 0;

			byte[] buffer = new byte[2048];
			while ((len = bif.read(buffer)) != -1 && !isCancelled())
				zipOutputStream.write(buffer, 0, len);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bif != null) {
				bif.close();
				if (zipOutputStream != null)
					zipOutputStream.closeArchiveEntry();
			}
		}
	}

	private void setPermissions(File file, ZipArchiveEntry entry) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		int permissions = getPermissions(file);
		if (permissions != -1)
			entry.setUnixMode(permissions);
	}

	/**
	 * Returns -1 on Windows, which setPermissions treats as "no Unix mode". Elsewhere the
	 * getFilePermissions result is parsed from its string form, so a non-numeric result throws
	 * NumberFormatException.
	 */
	private int getPermissions(File file) throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		int permissions = -1;
		if (!SystemHelper.isWindows()) {
			// the file utility class is picked by name and invoked reflectively
			Class utilClass = useNativeFileUtils ? Class.forName("unlimited.core.util.FileUtilsNative") : Class.forName("unlimited.core.util.FileUtils");
			Method method = utilClass.getMethod("getFilePermissions", File.class);
			Object[] args = { file };
			permissions = Integer.parseInt(method.invoke(null, args).toString());
		}
		return permissions;
	}

	/**
	 * Only a non-empty volume can be exceeded, so the first entry of a freshly created volume is
	 * always accepted.
	 */
	private boolean exceedsVolumeSize(File zipFile, File entry) {
		return zipFile.length() > 0 && (entry.length() + zipFile.length() > options.volumeLimit);
	}

	private boolean hasRoomForVolume(File zipFile, ListIterator<ArchiveEntry> i) {
		return i.hasNext() && fitsVolume(zipFile) && !isCancelled();
	}

	private boolean fitsVolume(File zipFile) {
		return zipFile.length() < options.volumeLimit;
	}

	/**
	 * Polls the oldest pending volume every 500 ms while it exists and less than 30,000 ms have
	 * accrued. Once it is gone or the limit is reached, it is dropped from the queue, which brings
	 * the count below the threshold. Returns the accumulated wait for the caller's next call.
	 */
	private long waitForFile(long wait) throws InterruptedException {
		if (new File(writtenFiles.get(0).getPath()).exists() && wait < 30000) {
			Thread.sleep(500);
			wait += 500;
		} else {
			writtenFiles.remove(0);
		}
		return wait;
	}

	private boolean shouldWait() {
		return isBatchFull() && !isCancelled();
	}

	/**
	 * Batching applies only in split mode.
	 */
	private boolean isBatchFull() {
		return options.split && BATCH_THRESHOLD <= writtenFiles.size();
	}

	private boolean hasNextEntry(ListIterator<ArchiveEntry> i) {
		return i.hasNext() && !isCancelled();
	}

	/**
	 * Either a stop request or an abort cancels creation; a null listener never cancels.
	 */
	private boolean isCancelled() {
		return (options.listener != null && (options.listener.isStopRequested() || options.listener.isAborted()));
	}

	/**
	 * Runs only on a stop request, not on an abort. A volume is deleted only if its size and
	 * modification time still match the snapshot taken when it closed, so files changed since then
	 * are kept; volumes already dropped from the split queue are not considered.
	 */
	protected final void deleteVolumes() {
		if (options.listener != null && options.listener.isStopRequested()) {
			for (FileEntry fileEntry : writtenFiles) {
				File file = new File(fileEntry.getPath());
				if (file.exists() && file.lastModified() == fileEntry.getModified() && file.length() == fileEntry.getSize())
					file.delete();
			}
		}
	}

	/**
	 * Split output also removes numbered volumes such as a.zip.1 left over from a previous run.
	 */
	protected void deleteOldArchive() {
		if (options.split) {
			deleteWithSiblings(options.file);
		} else {
			options.file.delete();
		}
	}

	/**
	 * Returns a DiskBackedList when the disk-backed property is on, otherwise an in-memory
	 * ArrayList.
	 */
	private static List<String> newList(boolean diskBacked) throws IOException {
		List<String> list;
		if (diskBacked)
			list = new DiskBackedList<String>();
		else
			list = new ArrayList<String>();
		return list;
	}

	private static List<File> newFileList(boolean diskBacked) throws IOException {
		List<File> list;
		if (diskBacked)
			list = new DiskBackedList<File>();
		else
			list = new ArrayList<File>();
		return list;
	}

	/**
	 * The name is derived from the absolute path, using the platform file separator as the source
	 * separator. It is recorded for the cache before the entry gets the file's modification time
	 * and Unix mode.
	 */
	private ZipArchiveEntry addEntry(List<String> entryNames, File file, String entryName) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		entryName = toEntryName(options.keepPaths, options.prefix, System.getProperty("file.separator"), options.sanitizeNames, options.separator, entryName);
		entryNames.add(entryName);
		ZipArchiveEntry ze = new ZipArchiveEntry(entryName);
		ze.setTime(FileUtils.lastModified(file));
		setPermissions(file, ze);
		return ze;
	}

	/**
	 * Turns a platform path into an archive name. Without keepPaths, only the text after the last
	 * separator remains. With backslashes, an empty or backslash prefix drops the first two
	 * characters, so C:\data\a.txt becomes data/a.txt; otherwise a matching prefix is stripped.
	 * With forward slashes, a matching non-empty prefix is stripped, so prefix /home/u turns
	 * /home/u/x/a.txt into x/a.txt.
	 */
	protected static String toEntryName(boolean keepPaths, String prefix, String separator, boolean sanitizeNames, String entrySeparator, String entryName) {
		if (!keepPaths) {
			entryName = entryName.substring(entryName.lastIndexOf(separator) + 1, entryName.length());
		} else if (separator.compareTo("\\") == 0) { // windows
			if (prefix.equals("") || prefix.equals("\\")) {
				entryName = entryName.substring(2, entryName.length());
			} else if (entryName.startsWith(prefix)) {
				entryName = entryName.substring(prefix.length(), entryName.length());
			}
			entryName = entryName.replace(separator.charAt(0), '/');
		} else if ((separator.compareTo("/") == 0)) // mac or *nix
		{
			if (!prefix.equals("") && entryName.startsWith(prefix)) {
				entryName = entryName.substring(prefix.length(), entryName.length());
			}
		}
		// One leading slash is removed so that names are relative.
		if (entryName.startsWith("/"))
			entryName = entryName.substring(1, entryName.length());
		// Accents are stripped from the last path component only; directory names stay as they
		// are.
		if (sanitizeNames) {
			String fileName = entryName.substring(entryName.lastIndexOf("/") + 1);
			String dirPart = entryName.substring(0, entryName.lastIndexOf("/") + 1);
			entryName = dirPart + StringHelper.stripAccents(fileName);
		}
		// The output separator is applied last, so each name uses only backslashes or only forward
		// slashes.
		if (entrySeparator.equals("\\"))
			entryName = entryName.replace('/', '\\');
		else
			entryName = entryName.replace('\\', '/');
		return entryName;
	}

	/**
	 * Deletes the file and every file in the same directory whose path starts with its path plus a
	 * dot (a.zip.1, a.zip.2, and also a.zip.bak). Failures are printed rather than thrown.
	 */
	public static void deleteWithSiblings(File fileToDelete) {
		try {
			fileToDelete.delete();
			File[] siblings = fileToDelete.getParentFile().listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getAbsolutePath().startsWith(fileToDelete.getAbsolutePath() + ".");
				}
			});
			for (int i = 0; i < siblings.length; i++) {
				siblings[i].delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A cached list is returned as is; for volumes written here, that is the computed entry names.
	 * Otherwise the names are read from the archive and cached under its absolute path. The
	 * returned list is the shared cached instance.
	 */
	public static List<String> listEntries(File file) throws Exception {
		if (cache.containsKey(file.getAbsolutePath())) {
			return cache.get(file.getAbsolutePath());
		}
		List<String> entryNames = new ArrayList<String>();

		ZipFile zipFile = new ZipFile(file);
		Enumeration<ZipArchiveEntry> en = zipFile.getEntries();
		while (en.hasMoreElements()) {
			String entryName = en.nextElement().getName();
			entryNames.add(entryName);
		}
		zipFile.close();
		cache.put(file.getAbsolutePath(), entryNames);
		return entryNames;
	}

	public static void clearCache() {
		cache.clear();
	}

	public static List<File> unzip(File zipName, String outputDir) throws Exception {
		return unzip(zipName, outputDir, null, false);
	}

	/**
	 * Extracts every file entry under outputDir and returns the created files. Directory entries,
	 * and .DS_Store files on Mac, are skipped, and extraction stops before the next entry once a
	 * stop is requested. An entry whose canonical target falls outside outputDir, or equals it,
	 * aborts with an IOException. With fixPermissions on a non-Windows system, a non-zero stored
	 * Unix mode is applied through the reflectively chosen utility class.
	 */
	public static List<File> unzip(File zipName, String outputDir, Stoppable listener, boolean fixPermissions) throws Exception {
		String separator = System.getProperty("file.separator");
		boolean diskBacked = (System.getProperty("unlimited.fc.direct.disk_backed") != null && System.getProperty("unlimited.fc.direct.disk_backed").equals("true"));
		List<File> files = newFileList(diskBacked);
		ZipFile zipFile = new ZipFile(zipName);
		Enumeration<ZipArchiveEntry> en = zipFile.getEntries();
		try {
			while (en.hasMoreElements() && (listener == null || !listener.isStopRequested())) {
				ZipArchiveEntry zipEntry = zipFile.getEntry(en.nextElement().getName());
				// This is checked per entry because trailing separators are trimmed from outputDir
				// further down, after each extracted file.
				if (!outputDir.endsWith(separator))
					outputDir += separator;
				if (zipEntry.isDirectory() || (SystemHelper.isMac() && zipEntry.getName().endsWith(".DS_Store"))) {
				} else {
					String name = zipEntry.getName();
					// Entry names are turned into platform paths so that the separator searches
					// below find the directory part.
					if (separator.compareTo("\\") == 0) {
						name = name.replace('/', separator.charAt(0));
					}
					if (separator.compareTo("/") == 0) {
						name = name.replace('\\', separator.charAt(0));

					}
					File baseDir = new File(outputDir).getCanonicalFile();
					File entryTarget = new File(outputDir + name).getCanonicalFile();
					// Canonical paths resolve ".." and links, so an entry such as ../x is rejected
					// before anything is created.
					if (!entryTarget.toPath().startsWith(baseDir.toPath()) || entryTarget.equals(baseDir)) {
						throw new IOException("Zip entry " + zipEntry.getName() + " is outside of the output directory " + outputDir);
					}
					String dirName = outputDir;
					if (name.lastIndexOf(separator) != -1) {
						dirName += name.substring(0, name.lastIndexOf(separator));
					}
					(new File(dirName)).mkdirs();
					// remove trailing slashes on output dir
					while (outputDir.endsWith(separator)) {
						outputDir = outputDir.substring(0, outputDir.length() - 1);
					}
					// remove leading slashes on the entry name
					while (name.startsWith(separator)) {
						name = name.substring(1, name.length());
					}
					// Reverses the writeEntry mapping: for a name ending in "Icon?", each '?'
					// becomes a carriage return.
					if (SystemHelper.isMac() && name.endsWith("Icon?")) {
						name = name.replace("?", "\r");
					}

					File newFile = new File(outputDir + separator + name);
					BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(newFile));
					InputStream zipStream = zipFile.getInputStream(zipEntry);

					int len = 0;

					byte[] buffer = new byte[2048];
					while ((len = zipStream.read(buffer)) != -1)
						fileOut.write(buffer, 0, len);

					fileOut.close();
					zipStream.close();
					// The stored entry time is copied onto the file after its stream is closed.
					newFile.setLastModified(zipEntry.getTime());
					if (fixPermissions && 0 != zipEntry.getUnixMode() && !SystemHelper.isWindows()) {
						Class utilClass = useNativeFileUtils ? Class.forName("unlimited.core.util.FileUtilsNative") : Class.forName("unlimited.core.util.FileUtils");
						Method method = utilClass.getMethod("setFilePermissions", new Class[] { File.class, Integer.TYPE });
						Object[] parms = new Object[] { newFile, new Integer(zipEntry.getUnixMode()) };
						method.invoke(null, parms);
					}
					files.add(newFile);
				}
			}
		} finally {
			zipFile.close();
		}
		return files;
	}

	/**
	 * Compresses source into dest + ".gzip", then deletes source and renames the compressed file
	 * to the source path, so source ends up holding gzip data and dest only names the temporary
	 * file. Example: gzipFile("a.log", "tmp/a") writes tmp/a.gzip, which then replaces a.log.
	 */
	public static void gzipFile(String source, String dest) throws IOException {
		FileInputStream in = new FileInputStream(source);
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(dest + ".gzip"));
		byte[] data = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(data)) != -1) {
			out.write(data, 0, read);
		}
		in.close();
		out.finish();
		out.close();

		File newFile = new File(source);
		newFile.delete();
		File gzipFile = new File(dest + ".gzip");
		gzipFile.renameTo(newFile);
	}

	/**
	 * Follows the same temp-and-replace pattern: the decompressed bytes go to dest + ".gzip" and
	 * then take the source path, so source ends up holding the uncompressed data.
	 */
	public static void gunzipFile(String source, String dest) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(source));
		String tempName = dest + ".gzip";
		OutputStream out = new FileOutputStream(tempName);
		byte[] data = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(data)) > 0) {
			out.write(data, 0, read);
		}
		in.close();
		out.close();

		File origFile = new File(source);
		origFile.delete();
		File gzipFile = new File(tempName);
		gzipFile.renameTo(origFile);
	}

	/**
	 * Writes every regular file below dir into a java.util.zip archive, recursing into
	 * subdirectories. Entry names are the files' absolute paths, and directories get no entries of
	 * their own, so empty ones are not recorded.
	 */
	public static void zipDirectory(String zipfile, String dir) throws IllegalArgumentException, IOException {
		File d = new File(dir);
		if (!FileUtils.isDirectory(d))
			throw new IllegalArgumentException("dir (" + dir + ") is not a directory.");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile));
		addDirectory(d, out);
		out.close();
	}

	private static void addDirectory(File dir, ZipOutputStream out) throws IOException {
		File[] files = dir.listFiles();
		byte[] tmpBuf = new byte[1024];

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				addDirectory(files[i], out);
			} else {
				FileInputStream in = new FileInputStream(files[i].getAbsolutePath());
				ZipEntry zipEntry = new ZipEntry(files[i].getAbsolutePath());
				out.putNextEntry(zipEntry);
				int len;
				while ((len = in.read(tmpBuf)) > 0) {
					out.write(tmpBuf, 0, len);
				}
				out.closeEntry();
				in.close();
			}
		}
	}

	/**
	 * A numeric extension is incremented (a.zip.1 becomes a.zip.2); any other extension counts as
	 * volume 0, so ".1" is appended instead (a.zip becomes a.zip.1).
	 */
	public static String nextVolumeName(String fileName) {
		int volume = 0;
		String name = fileName;
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
		try {
			volume = Integer.parseInt(ext);
		} catch (Exception e) {

		}
		volume++;
		if (volume > 1) {
			name = fileName.substring(0, fileName.lastIndexOf("."));
		}
		return name + "." + volume;
	}

	/**
	 * Manual run that unzips one fixed volume (suffix .3) into a fixed directory with permissions
	 * restored, printing start and end times.
	 */
	public static void main(String[] args) throws Exception {
		String output = "/opt/example/server/data/user";
		String file = "/opt/tmp/test.zip";

		for (int i = 3; i < 4; i++) {
			System.out.println(new Date() + " - start unzip");
			unzip(new File(file + "." + i), output, null, true);
			System.out.println(new Date() + " - done");
		}

	}

	/**
	 * Settings for one compress call, read by the ZipUtils instance throughout volume creation.
	 */
	protected static class ZipOptions {
		public File file;
		public boolean keepPaths;
		public String prefix;
		public boolean sanitizeNames;
		public String separator;
		public int compressionLevel;
		public Stoppable listener;
		public long volumeLimit;
		public boolean split;

		public ZipOptions(File file, boolean keepPaths, String prefix, boolean sanitizeNames, String separator, int compressionLevel, Stoppable listener, long volumeLimit, boolean split) {
			this.file = file;
			this.keepPaths = keepPaths;
			this.prefix = prefix;
			this.sanitizeNames = sanitizeNames;
			this.separator = separator;
			this.compressionLevel = compressionLevel;
			this.listener = listener;
			this.volumeLimit = volumeLimit;
			this.split = split;
		}
	}
}
