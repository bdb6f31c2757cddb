/*
 * Reads and writes a path's attribute data by running helper programs from a tool directory and
 * exchanging the data through process pipes. The read methods start a split tool and return its
 * standard output as a stream. The write methods start a join tool and copy a caller's stream into
 * its standard input. Each launch passes through checkProcessErrors, which turns early output on
 * the tool's error stream into an IOException. readAttributesToFile and writeAttributesFromPath
 * link those streams to files, so data can be saved and applied later.
 */
package unlimited.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides read/write access to linux extended attributes from java
 */
public class XattrTool {

    /**
     * This is a relative path, resolved against the working directory of the Java process.
     */
    static final String TOOL_DIR = "./lib/xbup";
    static final String SPLIT_TOOL = "split1_xattr";
    static final String JOIN_TOOL = "join1_xattr";
    static final String SPLIT_FILE_TOOL = "splitf_xattr";
    static final String JOIN_FILE_TOOL = "joinf_xattr";

    /**
     * Transfer permissions (not implemented, does nothing)
     *
     * @param aDst
     * @param aSrc
     */
    public static void copyAttributes2(String aDst, String aSrc) {
        copyAttributesWithFlags(aDst, aSrc, true, true, true, true, true);
    }

    public static void copyAttributesWithFlags(String aDst, String aSrc, boolean b0, boolean b1, boolean b2, boolean b3, boolean b4) {
        //TODO: implement
    }

    /**
     * Transfer permissions recursively (not implemented, does nothing)
     *
     * @param aDst
     * @param aSrc
     */
    public static void copyAttributes(String aDst, String aSrc) {
        copyAttributesRecursive(aDst, aSrc, true, true, true, true, true);

    }

    public static void copyAttributesRecursive(String aDst, String aSrc, boolean b0, boolean b1, boolean b2, boolean b3, boolean b4) {
        //TODO: implement
    }

    public static InputStream readAttributes(String path, boolean usePosix1, boolean useMacHFS, boolean useLinuxExt2, boolean useSamba, boolean verbose) throws IOException {
        // Always five arguments: the tool, three option slots filled from usePosix1, verbose and
        // useSamba, and the target's absolute path.
        String[] execArgs = {TOOL_DIR + "/" + SPLIT_TOOL,
            (usePosix1 ? "--acl" : ""),
            (verbose ? "--mtime" : ""),
            (useSamba ? "--perms" : ""),
            (new File(path)).getAbsolutePath()};
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(execArgs);
            // Fails fast if the tool wrote to its error stream during its first moments.
            checkProcessErrors(p);
            // The caller owns the returned stream and must close it. The finally block has already
            // closed the tool's stdin and stderr by the time the caller gets it.
            return p.getInputStream();
        } catch (IOException ex) {
            // On failure the stdout pipe is closed as well, so none of the process's pipes stay
            // open when the exception propagates.
            if (p != null) {
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
            }
            throw ex;
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static InputStream readAttributesFile(String aFile, boolean usePosix1, boolean useMacHFS, boolean useLinuxExt2, boolean useSamba, boolean verbose) throws IOException {
        // Same launch as readAttributes, but with the per-file split tool.
        String[] execArgs = {TOOL_DIR + "/" + SPLIT_FILE_TOOL,
            (usePosix1 ? "--acl" : ""),
            (verbose ? "--mtime" : ""),
            (useSamba ? "--perms" : ""),
            (new File(aFile)).getAbsolutePath()};
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(execArgs);
            checkProcessErrors(p);
            return p.getInputStream();
        } catch (IOException ex) {
            if (p != null) {
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
            }
            throw ex;
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void writeAttributes(String aFile, InputStream aStream, boolean usePosix1, boolean useMacHFS, boolean useLinuxExt2, boolean useSamba, boolean verbose) throws FileNotFoundException, IOException {
        // The join tool always receives --owner and --group here, unlike the three-argument
        // overload.
        String[] execArgs = {TOOL_DIR + "/" + JOIN_TOOL,
            (usePosix1 ? "--acl" : ""),
            "--owner",
            "--group",
            (new File(aFile)).getAbsolutePath()};
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(execArgs);
            // Errors are checked before any data is sent, so a tool that fails at startup receives
            // no input.
            checkProcessErrors(p);
            OutputStream pstream = p.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(pstream);
            BufferedInputStream bis = new BufferedInputStream(aStream);
            int c;
            byte[] bs = new byte[256];
            // Copies the caller's stream in 256-byte chunks. Closing the tool's stdin afterwards
            // marks the end of input.
            while ((c = bis.read(bs)) != -1) {
                bos.write(bs, 0, c);
            }
            // aStream is closed only when the copy completes. If copying throws, the caller's
            // stream stays open.
            aStream.close();
            bos.flush();
            bos.close();
            pstream.close();
        } finally {
            if (p != null) {
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void writeAttributes(String aFile, InputStream aStream, boolean usePosix1) throws FileNotFoundException, IOException {
        List args = new ArrayList();
        args.add(TOOL_DIR + "/" + JOIN_FILE_TOOL);
        if (usePosix1) {
            args.add("--acl");
        }
        // Ownership and group options are added only when SystemHelper.isRootOrAdmin() returns
        // true.
        if (SystemHelper.isRootOrAdmin()) {
            args.add("--owner");
            args.add("--group");
        }
        args.add((new File(aFile)).getAbsolutePath());
        Process p = null;
        try {
            // The argument array is built from the list, so options that are switched off are left
            // out entirely.
            p = Runtime.getRuntime().exec((String[])args.toArray(new String[args.size()]));
            checkProcessErrors(p);
            OutputStream pstream = p.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(pstream);
            BufferedInputStream bis = new BufferedInputStream(aStream);
            int c;
            byte[] bs = new byte[256];
            while ((c = bis.read(bs)) != -1) {
                bos.write(bs, 0, c);
            }
            aStream.close();
            bos.flush();
            bos.close();
            pstream.close();
        } finally {
            if (p != null) {
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void checkProcessErrors(Process p) throws IOException {
        try {
            // Waits up to 50 ms on the process object as a short pause, giving the tool time to
            // report a startup error. An interrupted wait is logged and the check continues.
            synchronized (p) {
                p.wait(50);
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(XattrTool.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Only bytes already buffered count, so errors the tool writes after the pause are not
        // caught here.
        if (p.getErrorStream().available() > 0) {
            String errMsg = "";
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String s = null;
            // Reads until the tool closes its error stream, so this blocks until the tool exits or
            // closes it.
            while ((s = stdError.readLine()) != null) {
                errMsg += s + "\n";
            }
            throw new IOException(errMsg);
        }
    }

    public static void writeAttributesFromPath(String aFile, String aSrcFile, boolean usePosix1, boolean useMacHFS, boolean useLinuxExt2, boolean useSamba, boolean verbose) throws FileNotFoundException, IOException {
        // The FileInputStream opened here is closed by writeAttributes after a successful copy.
        writeAttributes(aFile, new FileInputStream(aSrcFile), usePosix1, useMacHFS, useLinuxExt2, useSamba, verbose);
    }

    public static File readAttributesToFile(String aFile, String aDestPath, boolean usePosix1, boolean useMacHFS, boolean useLinuxExt2, boolean useSamba, boolean verbose) throws FileNotFoundException, IOException {
        InputStream is = readAttributes(aFile, usePosix1, useMacHFS, useLinuxExt2, useSamba, verbose);
        File destFile = new File(aDestPath);
        // An existing destination is deleted before the stream is opened, so the file is recreated
        // rather than reused.
        if (destFile.exists()) {
            destFile.delete();
        }
        OutputStream os = new FileOutputStream(destFile);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        BufferedInputStream bis = new BufferedInputStream(is);
        int c;
        byte[] bs = new byte[256];
        // Copies the tool's output in 256-byte chunks until the tool closes its stdout.
        while ((c = bis.read(bs)) != -1) {
            bos.write(bs, 0, c);
        }
        is.close();
        bos.flush();
        bos.close();
        os.close();
        return destFile;
    }

    public static void runSelfTest(String[] args) throws FileNotFoundException, IOException {
        String testdir = "/Users/tester/Desktop/testperms";
        FileUtils.copyDirectory(new File(testdir), new File(testdir + ".copy3"));
        // Reads the original directory's data with the per-file split tool and applies it to the
        // new copy with the per-file join tool, with the ACL option on.
        XattrTool.writeAttributes(testdir + ".copy3", XattrTool.readAttributesFile(testdir, true, true, true, true, true), true);
    }
}
