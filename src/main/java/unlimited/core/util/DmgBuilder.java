/*
 * Builds a macOS disk image from a list of files and also wraps extended-attribute handling for
 * Mac files. createDmg copies each file with ditto into a "dmgdir" folder under the target path.
 * On OS 10.3.0 or later it then makes the image with a single hdiutil call; on older systems it
 * formats and fills an HFS image step by step and then compresses it. The temp folder is removed
 * afterwards, and a Stoppable can cut the run short between steps. The attribute methods delegate
 * to one static AttributeManager, whose DefaultAttributeSetter builds xattr/xxd command lines and
 * runs a batch of them through a generated bash script.
 */
package unlimited.core.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import unlimited.core.util.attributes.AttributeEntry;
import unlimited.core.util.attributes.AttributeManager;
import unlimited.core.util.attributes.AttributeSetter;
import unlimited.fc.client.transfer2.Stoppable;

public class DmgBuilder {

    /**
     * Shared by all the static attribute methods below and by
     * DefaultAttributeSetter.applyAttributes, which asks it for an entry handler.
     */
    private static final AttributeManager attributes = new AttributeManager(new DefaultAttributeSetter());

    public static AttributeManager getAttributes() {
        return attributes;
    }

    /**
     * Passes a null stopper, so this overload never checks for cancellation.
     */
    public static File createDmg(List fileNames, String dmgName, String dmgPath, String srcPathPrefix) throws Exception {
    	return createDmg(fileNames, dmgName, dmgPath, srcPathPrefix, null);
    }

    /**
     * Each list element is turned into a path with toString, and its first srcPathPrefix.length()
     * characters are cut off to give the path inside the temp folder. For example,
     * "/src/docs/a.txt" with prefix "/src/" becomes "docs/a.txt". The prefix itself is not
     * checked. The returned File may not exist when the run was cancelled.
     */
    public static File createDmg(List fileNames, String dmgName, String dmgPath, String srcPathPrefix, Stoppable stopper) throws Exception {

        File dmg;
        boolean result = false;
        File tmpdir;
        File tmpdirFile;
        boolean res;

        // create the file
        dmg = new File(dmgPath, dmgName);

        // create temp directory
        tmpdir = new File(dmgPath, "dmgdir");
        // The result of mkdir is ignored, so an existing dmgdir is reused and anything already in
        // it ends up in the image.
        tmpdir.mkdir();

        for (int i = 0; i < fileNames.size(); i++) {
        	// Cancellation is checked before each copy; break skips the remaining files but still
        	// reaches the cleanup below.
        	if (stopper!=null && stopper.isStopRequested()) {
        		break;
        	}
            File file = new File(fileNames.get(i).toString());
            String name = fileNames.get(i).toString().substring(srcPathPrefix.length());
            tmpdirFile = new File(tmpdir, name);
            res = copyWithDitto(file, tmpdirFile);
            if (!res) {
                // copy failed
                System.out.println("Copy failed");
                throw new Exception("Error copying file to temporary DMG path");
            }
            System.out.println("Copy succeeded");
        }

    	// build the dmg
        result = false;
        // When cancelled, no image is built and result stays false.
        if (stopper==null || !stopper.isStopRequested()) {
	        if (isModernMacOs()) {
	        	result = createDmgFromFolder(dmg, tmpdir);
	        }
	        else {
	        	result = createHfsDmg(dmg, tmpdir);
	        }
        }

        // A false result counts as a failure only when not cancelled; a cancelled run falls
        // through to the normal temp-folder cleanup and returns the dmg path.
        if (!result && (stopper==null || !stopper.isStopRequested())) {
            // couldn't create the dmg
            System.out.println("Dmg failed");
            deleteRecursively(tmpdir);
            dmg.delete();
            throw new Exception("Error creating the DMG file.");
        }
        else {
        	if (stopper!=null && stopper.isStopRequested()) {
        		System.out.println("Dmg cancelled");
        	}
        	else {
        		System.out.println("Dmg succeeded");
        	}
        }

        // got through it
        if (!deleteRecursively(tmpdir)) {
            System.out.println("Deleteing temp dir failed");
        }
        else {
        	System.out.println("Deleteing temp dir succeeded");
        }

        return dmg;

    }

	private static boolean isModernMacOs() {
		// Compares the running OS version with 10.3.0 using Version; equal or greater takes the
		// single-command path in createDmg.
		return new Version(System.getProperty("os.version")).compareTo(new Version("10.3.0"))>=0;
	}

	/**
	 * Runs "du -s" on the folder and parses the first whitespace-separated token of its first
	 * output line as a long. Any failure returns 0, including no output, where readLine gives null
	 * and the tokenizer throws inside the try. createHfsDmg then raises that 0 to its minimum
	 * size.
	 */
	private static long diskUsage(File tmpdir) {
        long result = 0;
        Process p = null;
        InputStream is = null;

        // build the command vector
        Vector command = new Vector();
        command.add("/usr/bin/du");
        command.add("-s");
        command.add(tmpdir.getAbsolutePath());
        String[] cmd = new String[command.size()];
        for (int i = 0; i < command.size(); i++) {
            cmd[i] = (String) command.get(i);
        }

        try {
            p = Runtime.getRuntime().exec(cmd);
            is = p.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            line = br.readLine();

            StringTokenizer st = new StringTokenizer(line);
            line = st.nextToken();
            result = Long.parseLong(line);
        }
        catch (Exception e) {
            System.out.println("Error getting size");
            result = 0;
        }
        finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                }
                catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                }
                catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                }
                catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Creates an empty image of the estimated size and attaches it without mounting. It formats
     * the partition as HFS named after the image's base name, ejects it and attaches it again
     * mounted. It then copies the folder into /Volumes/<name>, ejects the image, converts it to
     * compressed UDZO (zlib level 9) and moves the result over the original file. It returns false
     * at the first failure of create, attach, format, the first eject or the copy. Only the final
     * mv decides success after that.
     */
    private static boolean createHfsDmg(File dmg, File tmpdir) {
        boolean result = false;
        // size the disk image from the folder's disk usage
        long sectors = diskUsage(tmpdir);
        // add an estimate of the overhead for hfs and padding
        sectors = (int) (sectors * 1.1);
        sectors = sectors + 1024;
        // minimum image size
        if (sectors < 9216) {
            sectors = 9216;
        }

        Vector command = new Vector();
        command.add("hdiutil");
        command.add("create");
        command.add(dmg.getAbsolutePath());
        command.add("-ov");
        command.add("-sectors");
        command.add("" + sectors);
        result = runCommand(command);
        if (!result) {
            System.out.println("Error creating the empty DMG");
            return result;
        }
        else {
            System.out.println("Created the empty DMG");
        }

        // now attach it without mounting
        Vector command1 = new Vector();
        command1.add("hdid");
        command1.add("-nomount");
        command1.add(dmg.getAbsolutePath());
        String res = runCommandOutput(command1);
        // An empty string means hdid printed nothing or could not be run, so the build stops.
        if (res.equals("")) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(res);
        // Takes the file name up to its last dot, so "Backup.dmg" gives volume name "Backup". The
        // name must contain a dot, otherwise substring(0, -1) throws.
        String drive = dmg.getName().substring(0, dmg.getName().lastIndexOf("."));
        // The first output token is the device node that is later ejected; tokens two to four are
        // skipped and the fifth is the node that is formatted.
        String dev_node = st.nextToken();
        st.nextToken();
        st.nextToken();
        st.nextToken();
        String part_node = st.nextToken();

        Vector command2 = new Vector();
        command2.add("/sbin/newfs_hfs");
        command2.add("-v");
        // The volume name set here must match the "/Volumes/" + drive path used for the copy after
        // remounting.
        command2.add(drive);
        command2.add(part_node);
        result = runCommand(command2);
        if (!result) {
            System.out.println("Error creating HFS partition");
            return result;
        }

        // unmount it
        Vector command4 = new Vector();
        command4.add("hdiutil");
        command4.add("eject");
        command4.add(dev_node);
        result = runCommand(command4);
        if (!result) {
            System.out.println("Error creating HFS partition");
            return result;
        }

        // now remount the newfs dmg
        Vector command5 = new Vector();
        // Without -nomount the volume is mounted; only the device node is taken from this output,
        // and the other tokens are read past and dropped.
        command5.add("hdid");
        command5.add(dmg.getAbsolutePath());
        res = runCommandOutput(command5);
        if (res.equals("")) {
            return false;
        }
        st = new StringTokenizer(res);
        drive = dmg.getName().substring(0, dmg.getName().lastIndexOf("."));
        dev_node = st.nextToken();
        st.nextToken();
        st.nextToken();
        st.nextToken();
        st.nextToken();

        // now copy in the temp directory
        File mountPoint = new File("/Volumes/" + drive);
        // ditto copies the contents of tmpdir into the volume root rather than creating a dmgdir
        // folder there.
        result = copyWithDitto(tmpdir, mountPoint);
        if (!result) {
            System.out.println("Error copying");
            // unmount dmg
            Vector command7 = new Vector();
            command7.add("hdiutil");
            command7.add("eject");
            command7.add(dev_node);
            result = runCommand(command7);
            // don't care about results
            return false; // copy failed
        }

        // if all ok... unmount dmg
        Vector command8 = new Vector();
        command8.add("hdiutil");
        command8.add("eject");
        command8.add(dev_node);
        // This eject result is not checked; it is overwritten by the convert step.
        result = runCommand(command8);

        // now convert the dmg with the zlib compression level on
        File tmpDmgFile = new File(dmg.getParentFile(), "compressed.dmg");

        Vector command9 = new Vector();
        command9.add("hdiutil");
        command9.add("convert");
        command9.add(dmg.getAbsolutePath());
        command9.add("-format");
        command9.add("UDZO");
        command9.add("-imagekey");
        command9.add("zlib-level=9");
        command9.add("-o");
        command9.add(tmpDmgFile.getAbsolutePath());
        // The conversion result is not checked either; a failed convert shows up only as a failed
        // mv below.
        result = runCommand(command9);

        // delete the old dmg
        String dmgpath = dmg.getAbsolutePath();

        // A failed delete is only logged; mv then replaces the old file.
        if (!dmg.delete()) {
            System.out.println("Couldn't delete old dmg");
        }

        // rename the tmp dmg back to dmg.dmg
        Vector command10 = new Vector();
        // The exit code of this move decides the method's return value.
        command10.add("mv");
        command10.add(tmpDmgFile.getAbsolutePath());
        command10.add(dmgpath);
        result = runCommand(command10);

        if (!result) {
            System.out.println("Couldn't rename tmp dmg back to real dmg");
            return false;
        }
        else {
        	return true;
        }
    }

	/**
	 * hdiutil builds the image directly from the folder's contents, and -ov overwrites an existing
	 * file. Returns true only on exit code 0.
	 */
	private static boolean createDmgFromFolder(File dmg, File tmpdir) {
        Vector command = new Vector();
        command.add("hdiutil");
        command.add("create");
        command.add("-ov");
        command.add("-srcfolder");
        command.add(tmpdir.getAbsolutePath());
        command.add(dmg.getAbsolutePath());
        return runCommand(command);
    }

    /**
     * Copies the Vector into a String array, so every element must be a String or the cast throws.
     * It runs the array directly with exec, with no shell, so quotes and redirections are passed
     * literally. It waits for the process and returns true only on exit code 0. An IOException or
     * an interrupt gives false.
     */
    private static boolean runCommand(Vector command) {
        boolean result = false;
        String[] cmd = new String[command.size()];
        for (int i = 0; i < command.size(); i++) {
            cmd[i] = (String) command.get(i);
        }

        Process p = null;

        try {
            p = Runtime.getRuntime().exec(cmd);
            // now wait for it to finish
            try {
                int exitValue = p.waitFor();
                if (exitValue == 0) {
                    // ok
                    result = true;
                }
                else {
                    // couldn't create
                    result = false;
                }
            }
            catch (InterruptedException ie) {
                result = false;
            }
        }
        catch (IOException e1) {
            result = false;
            e1.printStackTrace();
        }
        finally {
            // Each stream is closed in its own try so a failure on one still lets the others
            // close.
            if (p != null) {
                try {
                    p.getErrorStream().close();
                }
                catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                }
                catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                }
                catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Collects all stdout lines, each followed by "\n", until end of stream. The exit code is
     * never checked. On an exception, whatever was read so far is returned, so "" means no output
     * or a failure to start.
     */
    private static String runCommandOutput(Vector command) {
        String result = "";
        String[] cmd = new String[command.size()];
        for (int i = 0; i < command.size(); i++) {
            cmd[i] = (String) command.get(i);
        }

        Process p = null;
        InputStream is;

        try {
            p = Runtime.getRuntime().exec(cmd);
            is = p.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = br.readLine()) != null) {
                line = line + "\n";
                result += line;
            }
        }
        catch (Exception e) {
            System.out.println("Error");
            // error doing this
        }
        finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                }
                catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                }
                catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                }
                catch (Exception e) {
                }
            }
        }

        return result;
    }


    // run command and output all lines to vector
    /**
     * run a command and return its output, one element per line; errors are swallowed
     * @param command
     * @return
     */
    public static Vector<String> runCommandLines(Vector command) {
        // Reads all of stdout, then all of stderr joined with spaces. A nonzero exit throws an
        // exception built from the stderr text, which the catch below discards, so callers always
        // get the stdout lines gathered so far. If the process cannot start, the result is an
        // empty vector.
        Vector result = new Vector();
        String errResult="";
        String[] cmd = new String[command.size()];
        for (int i = 0; i < command.size(); i++) {
            cmd[i] = (String) command.get(i);
        }

        Process p = null;
        InputStream is;
        InputStream errorStream;

        try {
            p = Runtime.getRuntime().exec(cmd);
            is = p.getInputStream();
            errorStream = p.getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            BufferedReader brErr = new BufferedReader(new InputStreamReader(errorStream));

            String line = "";
            while ((line = br.readLine()) != null) {
                result.add(line);
            }
            while ((line = brErr.readLine()) != null) {
            	errResult = errResult + line + " ";
            }

            // check for error while running command
            if (p.exitValue()!=0) {
            	// error code returned
            	throw(new Exception(errResult));
            }
        }
        catch (Exception e) {
            // error doing this
        }
        finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                }
                catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                }
                catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                }
                catch (Exception e) {
                }
            }
        }

        return result;
    }

	/**
	 * ditto with -rsrcFork keeps resource forks. When the source is a directory, its contents are
	 * copied into the destination, which is how createHfsDmg fills the mounted volume. Returns
	 * runCommand's exit-code result.
	 */
	private static boolean copyWithDitto(File file, File outFile) {
        // now copy the file with ditto
        Vector command = new Vector();
        command.add("ditto");
        command.add("-rsrcFork");
        command.add(file.getAbsolutePath());
        command.add(outFile.getAbsolutePath());
        return runCommand(command);
    }

    /**
     * Deletes depth-first and keeps going after a failed child delete. It returns false if any
     * delete failed, including on a path that does not exist.
     */
    private static boolean deleteRecursively(File f) {
        boolean result = true;

        if (f.isDirectory()) {
            String[] files = f.list();
            for (int i = 0; i < files.length; i++) {
                if (!deleteRecursively(new File(f, files[i]))) {
                    result = false;
                }
            }
            if (!f.delete()) {
                result = false;
            }
        }
        else {
            result = f.delete();
        }

        return result;
    }

    /**
     * true if file has attributes
     * @param file
     * @return
     */
    public static boolean hasAttributes(File file) {
    	return attributes.hasAttributes(file);
    }

    /**
     * get extended attribute names from mac file
     * @param file
     * @return
     */
    public static List getAttributeNames(File file) {
    	return attributes.getAttributeNames(file);
    }

    /**
     * get extended attribute from mac file
     * @param file
     * @param attribute
     * @return
     */
    public static String getAttribute(File file, String attribute) {
    	return attributes.getAttribute(file, attribute);
    }

    /**
     * set extended attribute on mac file
     * @param file
     * @param attribute
     * @param hex
     */
    public static void setAttribute(File file, String attribute, String hex) {
    	attributes.setAttribute(file, attribute, hex);
    }

    /**
     * copy with resource fork and keep attributes
     * @param sourceFile
     * @param outFile
     */
	public static void copyFile(File sourceFile, File outFile) throws IOException {
		attributes.copyFile(sourceFile, outFile);
	}

    /**
     * copy file with extended attributes
     * @param sourceFile
     * @param destFile
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void copyFileWithMetadata(File sourceFile, File destFile)
			throws FileNotFoundException, IOException {
    	attributes.copyFileWithMetadata(sourceFile, destFile);
	}

    /**
     * clear all extended attributes from file
     * @param destFile
     */
	public static void clearAttributes(File destFile) {
		attributes.clearAttributes(destFile);
	}
	
    /**
     * Does nothing off macOS. Otherwise it builds a 1×1 dialog off screen and starts a one-shot 50
     * ms Swing timer that disposes it. setVisible(true) on the modal dialog that
     * JOptionPane.createDialog returns blocks the caller until that dispose, while pending events
     * keep being processed.
     */
    public static void showWaitDialog(final JDialog owner) {
    	if (!SystemHelper.isMac()) {
    		return;
    	}
    	final JOptionPane optionPane = new JOptionPane();
    	final JDialog dialog = optionPane.createDialog(owner, "Please Wait");
    	dialog.setSize(1, 1);
    	dialog.setLocation(-200, -200);
    	Timer timer = new Timer(50, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				dialog.dispose();
			}
    	});
    	timer.setRepeats(false);
    	timer.start();
    	dialog.setVisible(true);
    }

    /**
     * Builds the command vectors the AttributeManager runs, using xattr for listing, reading and
     * deleting. Writes store the hex value in a numbered file, and the resulting shell text is
     * meant to run inside the generated bash script.
     */
    public static class DefaultAttributeSetter implements AttributeSetter {

    	public static final String scriptName = "extendedFileAttributeSetter.sh";

    	// numbers the value files of a batch, so each write reads its own value
    	private int valueCount = 0;
    	
        /**
         * xattr given only a path lists the attribute names of that file.
         */
        @Override
        public Vector<String> buildListCommand(String path) {
            Vector command = new Vector();
            command.add("xattr");
            command.add(path);
            return command;
        }

	    /**
	     * Writes the hex text to a value file in the working directory and returns tokens
	     * containing quotes, backquotes and ">". These only work once runViaScript joins them into
	     * a bash line. For the resource fork, xxd -r -p turns plain hex back into bytes and writes
	     * them to the file's ..namedfork/rsrc. Other attributes get the hex through xattr -wx,
	     * with the value read from the file by cat.
	     */
	    @Override
	    public Vector<String> buildWriteCommand(String attribute, String hex, String path) {
	    	Vector command = new Vector();
		    String scriptPath = scriptPathOf(attribute);
	    	try {
	    		PrintWriter writer = new PrintWriter(new FileOutputStream(scriptPath, false));
	    		writer.print(hex);
	    		writer.flush();
	    		writer.close();
	    	}
	    	catch (FileNotFoundException e) {
	    		// A failed write is only printed; the command is still returned and refers to the
	    		// value file.
	    		e.printStackTrace();
	    	}
	    	
	        if (attribute.equals("com.apple.ResourceFork")) {
	        	command.add("xxd");
	        	command.add("-r");
	        	command.add("-p");
	        	command.add(quoted(scriptPath));
	        	command.add(">");
	        	command.add(quoted(path + "/..namedfork/rsrc"));
	        }
	        else {
	        	command.add("xattr");
	        	command.add("-wx");
	        	command.add(quoted(attribute));
	        	// Backquoted cat inside double quotes substitutes the file's hex text as a single
	        	// argument.
	        	command.add("\"`cat " + quoted(scriptPath) + "`\"");
	        	command.add(quoted(path));
	        }
	        return command;
	    }

	    /**
	     * Example: "com.apple.FinderInfo" with valueCount 0 gives "com.apple.FinderInfo.0.value",
	     * and the counter becomes 1. Since applyAttributes resets the counter per batch, each
	     * write in a batch gets its own file.
	     */
	    private String scriptPathOf(String attribute) {
			return attribute + "." + (valueCount++) + ".value";
		}

	    // single quotes keep the shell from expanding anything in a script argument
	    private static String quoted(String argument) {
			// Each embedded single quote closes the quoting, adds an escaped quote and reopens it.
			// For example, it's becomes 'it'\''s'.
			return "'" + argument.replace("'", "'\\''") + "'";
		}

		/**
		 * -px prints the value as a hex dump, which parseAttributeOutput turns into decimal text.
		 */
		@Override
		public Vector<String> buildReadCommand(String path, String attribute) {
            Vector command = new Vector();
            command.add("xattr");
            command.add("-px");
            command.add(attribute);
            command.add(path);
            return command;
        }

        /**
         * Only builds the delete command; nothing is run here.
         */
        @Override
        public Vector<String> clearAttribute(String attribute, String filePath) {
            Vector command = new Vector();
            command.add("xattr");
            command.add("-d");
            command.add(attribute);
            command.add(filePath);
            return command;
        }

		@Override
		public Vector<String> runCommandLines(Vector<String> command) {
			// Returns null rather than an empty vector for no command, so callers must handle
			// null.
			if (command==null || command.isEmpty()) {
				return null;
			}
			return DmgBuilder.runCommandLines(command);
		}

		@Override
		public void parseOutput(Vector<String> list, Properties properties) {
			parseAttributeOutput(list, properties);
		}

		/**
		 * Runs the whole batch through one bash script; only if creating or writing the script
		 * throws IOException does it run each job separately in a thread pool.
		 */
		@Override
		public Vector<String> runCommands(Vector<Vector<String>> jobs) {
			Vector<String> result = null;
			try {
				result = runViaScript(jobs);
			}
			catch (IOException e) {
				result = runAllParallel(jobs);
			}
			return result;
		}

		/**
		 * Uses a pool of 10 threads, each running one job and appending its output lines to a
		 * shared Vector, so lines follow completion order. Vector's methods are synchronized, so
		 * each addAll runs as one call. The ten-day awaitTermination keeps the method waiting
		 * until every job ends.
		 */
		protected Vector<String> runAllParallel(final Vector<Vector<String>> jobs) {
	    	final Vector<String> results = new Vector<String>();
			ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(10);
	    	for (final Vector<String> job : jobs) {
	    		pool.execute(new Runnable() {
	  				@Override
	  				public void run() {
	  					results.addAll(runCommandLines(job));
	  				}
	    		});
	    	}
	    	try {
				pool.shutdown();
				pool.awaitTermination(10, TimeUnit.DAYS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	return results;
		}

		/**
		 * Overwrites the script with a bash shebang plus one line per job and runs it as "./" +
		 * name. It therefore depends on the script being in the current working directory, where
		 * createScriptFile puts it. All commands' stdout comes back as one list of lines.
		 */
		protected Vector<String> runViaScript(final Vector<Vector<String>> jobs) throws IOException {
	    	File scriptFile = createScriptFile();
	    	PrintWriter scriptWriter = openScriptWriter(scriptFile);
	    	for (Vector<String> job : jobs) {
	    		scriptWriter.println(joinArguments(job));
	    	}
	    	scriptWriter.flush();
	    	scriptWriter.close();
	    	Vector<String> scriptCommand = new Vector<String>();
	    	scriptCommand.add("./" + scriptFile.getName());
	    	return runCommandLines(scriptCommand);
		}

		/**
		 * Joins with single spaces and leaves a trailing space, which bash ignores.
		 */
		private String joinArguments(Vector<String> job) {
    		String jobString = "";
    		for (String argument : job) {
    			jobString = jobString + argument + " ";
    		}
			return jobString;
		}

		private PrintWriter openScriptWriter(File scriptFile) throws IOException {
	    	PrintWriter scriptWriter = new PrintWriter(new FileOutputStream(scriptFile, false));
	    	scriptWriter.println("#!/bin/bash");
			return scriptWriter;
		}

		/**
		 * Uses a relative name, so the file lives in the working directory. The results of the
		 * permission calls are ignored.
		 */
		protected File createScriptFile() throws IOException {
			File scriptFile = new File(scriptName);
			if (!scriptFile.exists()) {
				scriptFile.createNewFile();
			}
			scriptFile.setExecutable(true);
			scriptFile.setWritable(true);
			scriptFile.setReadable(true);
			return scriptFile;
		}

		@Override
		public void applyAttributes(HashMap<String, AttributeEntry> updateAttributes) {
	        Vector<Vector<String>> jobs = new Vector<Vector<String>>();
	        // Resetting the counter makes value file names start at 0 for each batch, so files
	        // from an earlier batch are overwritten.
	        valueCount = 0;
	        for (String path : updateAttributes.keySet()) {
	            AttributeEntry entry = updateAttributes.get(path);
	            // attributes here is DmgBuilder's static AttributeManager, since this method has
	            // no parameter of that name.
	            AttributeEntry handler = attributes.entryHandler(entry);
	            Vector<Vector<String>> subJobs = handler.buildWriteCommands(entry.getAttributes());
	            boolean result = subJobs.size() > 0;
	            // The handler is told whether the entry produced any write commands; only entries
	            // that did add jobs to the batch.
	            handler.markChanged(result);
	            if (result) {
	                jobs.addAll(subJobs);
	            }
	        }
	        runCommands(jobs);
	    }

	    /**
	     * Here the parameter attributes shadows the outer field. Lines ending in ":" start a new
	     * key, and the value built so far is stored, trimmed, under the previous key. Other lines
	     * are hex: whitespace and leading zeros are removed, the result is parsed base 16 and
	     * appended as decimal text. Example: "00 1F" becomes "1F", then 31, so "31" is appended,
	     * and several lines concatenate their numbers.
	     */
	    public static void parseAttributeOutput(Vector<String> list, Properties attributes) {
	        // parse the list of attributes returned from xattr
	        String line;
	        String key = null;
	        StringBuilder value = new StringBuilder();

	        // The lap timings feed only the diagnostic print at the end.
	        Stopwatch watch = new Stopwatch();
	        watch.start();
	        long write = 0;
	        long trim = 0;
	        long append = 0;
	        for (String item : list) {
	                line = stripHeader(item);
	                trim += watch.lap();
	                if (line.isEmpty()) {
	                	continue;
	                }
	                if (line.endsWith(":")) { // key as in "blah:"
	                    if (key != null) {
	                        attributes.setProperty(key, value.toString().trim());
	                        value = new StringBuilder();
	                    }
	                    key = line.substring(0, line.length() - 1);
	                    write += watch.lap();
	                }
	                else { // not a key line, so it holds hex bytes of the value
		                // decode hex bytes to a decimal number string
		                watch.lap();
		                // The lookahead keeps a single zero when the line is all zeros, so "0000"
		                // becomes "0".
		                line = line.replaceAll("\\s", "").replaceFirst("^0+(?!$)", "");
		                // A line that is not valid hex throws NumberFormatException, which is not
		                // caught here.
		                BigInteger number = new BigInteger(line, 16);
		                value.append(number.toString());
		                append += watch.lap();
	                }
	        }
	        // The final key is stored only if it has value text, and unlike the earlier keys
	        // without trimming.
	        if (value.length() > 0) {
	            attributes.setProperty(key, value.toString());
	        }
	        
	        System.out.println("trim: " + trim + " write: " + write + " append: " + append);
	    }

	    /**
	     * Blank lines and key lines pass through trimmed. Any other line loses its first 7 and
	     * last 20 characters, so it needs at least 27 characters or substring throws.
	     */
	    private static String stripHeader(String item) {
	    	String result = "";
	    	item = item.trim();
	        if (isKeyLine(item) || item.isEmpty()) {
	        	result = item;
	        }
	        else {
				result = item.substring(7, item.length()-20).trim();
	        }
	        return result;
		}

		public static boolean isKeyLine(String item) {
	        // A line that counts as a hex dump line is never a key, even when it ends with ":".
	        return !item.isEmpty() && !isHexDumpLine(item) && item.endsWith(":");
	    }
	    
	    private static boolean isHexDumpLine(String item) {
			// Splits on single spaces, so runs of spaces add empty tokens to the count.
			return item.split(" ").length >= 22;
		}
	}
}
