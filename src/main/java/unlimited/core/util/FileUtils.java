package unlimited.core.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import unlimited.core.util.directory.FileScanner;
import unlimited.core.util.directory.NullFileDetailsCache;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.Stoppable;

/**
 * Static helpers for local files: attributes, copies, digests, permissions and listings.
 */
public class FileUtils {

    /** Whether local listings resolve symbolic links. */
    public static boolean followSymlinks = false;

    private static final FileScanner detailsCache = new NullFileDetailsCache();

    /** Order of the unix permission bits, highest first, as in "rwxrwxrwx". */
    private static final PosixFilePermission[] PERMISSION_BITS = {
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE };

    /**
     * True if the item (a local File or a listing FileEntry) is a directory.
     */
    public static boolean isDirectory(Object item) {
        if (item instanceof File) {
            return ((File) item).isDirectory();
        }
        return item instanceof FileEntry && ((FileEntry) item).isDirectory();
    }

    public static long lastModified(File file) {
        return file.lastModified();
    }

    public static long lastModified(File file, boolean useCache) {
        return lastModified(file);
    }

    public static long length(File file) {
        return file.length();
    }

    public static long length(File file, boolean useCache) {
        return length(file);
    }

    /**
     * The direct children of a directory.
     */
    public static List<File> listFiles(File dir) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("Unable to list " + dir);
        }
        return new ArrayList<File>(Arrays.asList(children));
    }

    /**
     * Size of a file, or of everything under a directory.
     */
    public static long getFileSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * Number of hard links to the file, 1 where the file system does not tell.
     */
    public static int numLinks(File file, boolean followLinks) {
        try {
            LinkOption[] options = followLinks ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
            return ((Number) Files.getAttribute(file.toPath(), "unix:nlink", options)).intValue();
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Whether the native file library is loaded for listings; it is not part of this build.
     */
    public static boolean canUseFastIO() {
        return false;
    }

    /**
     * Lines in the form of "ls -l" for the entries of a directory.
     */
    public static List<String> getUnixStyleListing(File dir) throws IOException {
        List<String> lines = new ArrayList<String>();
        Calendar now = Calendar.getInstance();
        Calendar modified = Calendar.getInstance();
        for (File file : listFiles(dir)) {
            Path path = file.toPath();
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // file systems without unix attributes (Windows) give the owner as group and rights from the file's access
            PosixFileAttributeView posixView = Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            PosixFileAttributes posix = posixView == null ? null : posixView.readAttributes();
            String rights = (file.canRead() ? "r" : "-") + (file.canWrite() ? "w" : "-") + (attrs.isDirectory() ? "x" : "-");
            String owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).getName();
            char kind = attrs.isDirectory() ? 'd' : attrs.isSymbolicLink() ? 'l' : '-';
            modified.setTime(new Date(attrs.lastModifiedTime().toMillis()));
            String pattern = modified.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "MMM dd HH:mm" : "MMM dd  yyyy";
            String name = file.getName();
            if (attrs.isSymbolicLink()) {
                name += " -> " + Files.readSymbolicLink(path);
            }
            lines.add(kind + (posix == null ? rights + rights + rights : PosixFilePermissions.toString(posix.permissions())) + " " + numLinks(file, false) + " "
                    + owner + " " + (posix == null ? owner : posix.group().getName()) + " " + attrs.size() + " "
                    + new SimpleDateFormat(pattern, Locale.ENGLISH).format(modified.getTime()) + " " + name);
        }
        return lines;
    }

    public static FileScanner getFileDetailsCache() {
        return detailsCache;
    }

    public static boolean isRoot(File file) {
        return file.getParentFile() == null || Arrays.asList(File.listRoots()).contains(file);
    }

    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies a directory and everything under it.
     */
    public static void copyDirectory(File source, File target) throws IOException {
        target.mkdirs();
        for (File child : listFiles(source)) {
            File copy = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, copy);
            } else {
                copy(child, copy);
            }
        }
    }

    /**
     * Overwrites the last part of a file, as a fraction of its length, with random bytes.
     */
    public static void corruptFileTailPercentage(String path, double fraction) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        try {
            long length = file.length();
            long count = (long) (length * fraction);
            byte[] garbage = new byte[(int) Math.min(count, 8192)];
            Random random = new Random();
            file.seek(length - count);
            while (count > 0) {
                random.nextBytes(garbage);
                int n = (int) Math.min(count, garbage.length);
                file.write(garbage, 0, n);
                count -= n;
            }
        } finally {
            file.close();
        }
    }

    /**
     * The last lines of a text file.
     */
    public static String[] tail(int lines, File file) throws IOException {
        LinkedList<String> last = new LinkedList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            last.add(line);
            if (last.size() > lines) {
                last.removeFirst();
            }
        }
        return last.toArray(new String[last.size()]);
    }

    public static String hexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Hex MD5 of a file, or null if the stopper asks to stop before the end.
     */
    public static String getMD5(File file, Stoppable stopper, int bufferSize) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        bufferSize = bufferSize > 0 ? bufferSize : 65536;
        InputStream in = new BufferedInputStream(new FileInputStream(file), bufferSize);
        try {
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (stopper != null && (stopper.isStopRequested() || stopper.isAborted())) {
                    return null;
                }
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return hexString(digest.digest());
    }

    /**
     * Hex MD5 of the given number of bytes of a file from an offset.
     */
    public static String getRegionMD5(File file, long start, long length) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            byte[] buffer = new byte[65536];
            long left = length;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(left, buffer.length))) != -1) {
                digest.update(buffer, 0, read);
                left -= read;
            }
        } finally {
            in.close();
        }
        return hexString(digest.digest());
    }

    /**
     * Sets permissions given as octal digits ("755") or as letters ("rwxr-xr-x", "-rwxr-xr-x").
     */
    public static boolean setFilePermissions(File file, String permissions) {
        try {
            String perms = permissions.trim();
            if (perms.length() == 10) {
                perms = perms.substring(1);
            }
            if (perms.matches("[0-7]{3,4}")) {
                setFilePermissions(file, Integer.parseInt(perms, 8));
            } else {
                Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(perms));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the unix permission bits of a mode (as stored in zip entries).
     */
    public static void setFilePermissions(File file, int mode) throws IOException {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < PERMISSION_BITS.length; i++) {
            if ((mode & (0400 >> i)) != 0) {
                perms.add(PERMISSION_BITS[i]);
            }
        }
        Files.setPosixFilePermissions(file.toPath(), perms);
    }

    /**
     * The unix permission bits of a file.
     */
    public static int getFilePermissions(File file) throws IOException {
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(file.toPath());
        int mode = 0;
        for (int i = 0; i < PERMISSION_BITS.length; i++) {
            if (perms.contains(PERMISSION_BITS[i])) {
                mode |= 0400 >> i;
            }
        }
        return mode;
    }

    /**
     * Sets owner and group given as "owner", "owner:group" or "owner group"; false if not permitted.
     */
    public static boolean setFileOwnership(File file, String ownership) {
        try {
            String[] parts = ownership.trim().split("[:\\s]+");
            Path path = file.toPath();
            UserPrincipalLookupService lookup = path.getFileSystem().getUserPrincipalLookupService();
            Files.setOwner(path, lookup.lookupPrincipalByName(parts[0]));
            if (parts.length > 1) {
                GroupPrincipal group = lookup.lookupPrincipalByGroupName(parts[1]);
                Files.getFileAttributeView(path, PosixFileAttributeView.class).setGroup(group);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A path with the characters the local file system does not allow in names replaced by '_'.
     */
    public static String getFriendlyFilename(String path) {
        if (SystemHelper.isWindows()) {
            return path.replaceAll("[:*?\"<>|]", "_");
        }
        return path.replace('\0', '_');
    }

    /**
     * Drops what the details cache holds for a file.
     */
    public static void markDirty(File file) {
        markDirty(file, false);
    }

    public static void markDirty(File file, boolean withParent) {
        // the details cache in use keeps nothing, so there is nothing to drop
    }
}
