/*
 * Drives the imported C and D classes through files. createSignature reads a file and writes a
 * signature file, makeDeltas reads that signature file plus a newer file and writes a delta file,
 * and rebuildFile or patchFile combine an old file with a delta file. Every call installs C as a
 * security provider and builds its own D set up with a block size. The static blockSize serves
 * each overload that is given none. The Stoppable overloads do the work on a second thread while
 * the caller polls the monitor.
 */
package unlimited.core.util;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.A.A.C;
import org.A.A.D;

import unlimited.fc.client.transfer2.Stoppable;

/**
 * Simplified interface to rsync file sync that uses a single file and some
 * smartly named files to track signatures and deltas.
 */
public class Rsync {

    /**
     * These suffixes are appended by signatureFileName and deltaFileName after the path and the
     * MD5 text.
     */
    public static final String DELTA_EXTENSION = ".fcdeltas";
    public static final String SIGNATURE_EXTENSION = ".fcsigs";
    /**
     * Starts at 0 until set. Any overload given an explicit size stores it here, so it carries
     * over to later default-size calls.
     */
    private static int blockSize = 0;

    /**
     * Default block size for Rsync signature and delta files.
     *
     * @param aBlockSize
     */
    public static void setBlockSize(int aBlockSize) {
        blockSize = aBlockSize;
    }

    /**
     * Creates a signature file to speed up future delta calculations.
     *
     * @param aFile
     * @param aSignatureFile
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static void createSignature(File aFile, File aSignatureFile) throws NoSuchAlgorithmException, IOException {
        // addProvider makes no change when a provider with the same name is already installed, so
        // repeated calls do not add duplicate entries.
        Security.addProvider(new C());
        D rsync = new D();
        rsync.A(blockSize);
        FileOutputStream fos = new FileOutputStream(aSignatureFile);
        FileInputStream fis = new FileInputStream(aFile);
        // The old file's bytes flow in through fis, and the D instance's output lands in
        // aSignatureFile. The streams are closed only when this returns normally.
        rsync.A(fis, fos);
        fos.close();
        fis.close();
    }

    public static void createSignature(File aFile, File aSignatureFile, int aBlockSize) throws NoSuchAlgorithmException, IOException {
        // Stores aBlockSize in the shared field before delegating, so later default-size calls
        // reuse it.
        setBlockSize(aBlockSize);
        createSignature(aFile, aSignatureFile);
    }

    public static void createSignature(File aFile, File aSignatureFile, int aBlockSize, boolean compress) throws NoSuchAlgorithmException, IOException {
        // the compress flag is ignored
        createSignature(aFile, aSignatureFile, aBlockSize);
    }

    /**
     * Reads the block size used to create a signature file.
     *
     * @param aSignatureFile
     * @return
     * @throws IOException
     */
    public static int readSignatureBlockSize(File aSignatureFile) throws IOException {
        DataInputStream dis = new DataInputStream(new FileInputStream(aSignatureFile));
        // The first int must equal a fixed header value. Any other value is reported in hex.
        int fileMagic = dis.readInt();
        if (fileMagic != 0x72730136) {
            throw new IOException("Bad signature header: 0x" + Integer.toHexString(fileMagic));
        }
        // The second int of the header holds the block size.
        int blockSize = dis.readInt();
        dis.close();
        return blockSize;
    }

    /**
     * reads signatures from a signature file for use in computing deltas
     *
     * @param aSignatureFile
     * @return
     * @throws IOException
     */
    public static List readSignatures(File aSignatureFile) throws IOException {
        Security.addProvider(new C());
        D rsync = new D();
        // The static blockSize is used here, even when the caller passed a different size to
        // makeDeltas.
        rsync.A(blockSize);
        FileInputStream in = new FileInputStream(aSignatureFile);
        List signatures = rsync.A(in);
        in.close();
        return signatures;
    }

    public static List readSignatures(File aSignatureFile, boolean compress) throws IOException {
        // the compress flag is ignored
        return readSignatures(aSignatureFile);
    }

    public static List readSignatures(File aSignatureFile, int aBlockSize) throws IOException {
        setBlockSize(aBlockSize);
        return readSignatures(aSignatureFile);
    }

    public static List readSignatures(File aSignatureFile, int aBlockSize, boolean compress) throws IOException {
        if (compress) {
            return readSignatures(aSignatureFile, aBlockSize);
        }
        return null;
    }

    /**
     * Reads signatures from signature file and puts delta info in delta file
     * and removes signature file
     *
     * @param aNewFile
     * @param aSignatureFile
     * @param aDeltaFile
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static void makeDeltas(File aNewFile, File aSignatureFile, File aDeltaFile) throws IOException, NoSuchAlgorithmException {
        makeDeltas(aNewFile, aSignatureFile, aDeltaFile, blockSize, false);
    }

    public static void makeDeltas(File aNewFile, File aSignatureFile, File aDeltaFile, boolean compress) throws IOException, NoSuchAlgorithmException {
        makeDeltas(aNewFile, aSignatureFile, aDeltaFile, blockSize, compress);
    }

    public static void makeDeltas(File aNewFile, File aSignatureFile, File aDeltaFile, int aBlockSize) throws IOException, NoSuchAlgorithmException {
        makeDeltas(aNewFile, aSignatureFile, aDeltaFile, aBlockSize, false);
    }

    public static void makeDeltas(File aNewFile, File aSignatureFile, File aDeltaFile, int aBlockSize, boolean compress) throws IOException, NoSuchAlgorithmException {
        Security.addProvider(new C());
        D rsync = new D();
        rsync.A(aBlockSize);
        // Signatures are parsed by readSignatures with the shared static blockSize. aBlockSize
        // only configures the instance that writes the deltas.
        List signatures = readSignatures(aSignatureFile);
        // Any earlier delta file is removed first, so the output starts empty.
        if (aDeltaFile.exists()) {
            aDeltaFile.delete();
        }
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(aDeltaFile));
        if(compress)
        {
            // With compress set, the deltas are gzip-framed. This matches the GZIPInputStream that
            // rebuildFile uses when its compressed flag is set.
            GZIPOutputStream gzout = new GZIPOutputStream(new BufferedOutputStream(out));
            rsync.A(signatures, new FileInputStream(aNewFile), gzout);
            // Closing the gzip stream writes its trailer and closes the buffered streams beneath
            // it.
            gzout.close();
        }
        else
        {
            rsync.A(signatures, new FileInputStream(aNewFile), out);            
        }
        out.flush();
        out.close();
        // The signature file is removed only after the delta file has been written. An exception
        // earlier leaves it in place.
        aSignatureFile.delete();
    }
    
    public static void makeDeltas(File aNewFile, File aSignatureFile, File aDeltaFile, int aBlockSize, boolean compress, int level) throws IOException, NoSuchAlgorithmException {
        Security.addProvider(new C());
        D rsync = new D();
        rsync.A(aBlockSize);
        List signatures = readSignatures(aSignatureFile);
        FileOutputStream outFile = new FileOutputStream(aDeltaFile);
        if(compress)
        {
            // Writes raw zlib data from a Deflater at the given level (0 to 9, or -1 for the
            // default) through a 1024-byte buffer. patchFile with compressed set reads this
            // format; the gzip reader in rebuildFile does not.
            DeflaterOutputStream deflated = new DeflaterOutputStream(new BufferedOutputStream(outFile), new Deflater(level), 1024);
            rsync.A(signatures, new FileInputStream(aNewFile), deflated);
            // finish writes the remaining compressed bytes before close shuts the underlying file
            // stream.
            deflated.finish();
            deflated.close();
        }
        else
        {
            rsync.A(signatures, new FileInputStream(aNewFile), outFile);            
        }
        
        outFile.close();
        aSignatureFile.delete();
    }
    
    
    public static void makeDeltas(final File aNewFile, final File aSignatureFile, final File aDeltaFile,
                                  final int aBlockSize, final boolean compress, final int level, final int strategy)
            throws IOException, NoSuchAlgorithmException {
        Security.addProvider(new C());
        D rsync = new D();
        rsync.A(aBlockSize);
        List signatures = readSignatures(aSignatureFile);
        FileOutputStream outFile = new FileOutputStream(aDeltaFile);
        FileInputStream inFile = new FileInputStream(aNewFile);
        if(compress)
        {
            Deflater deflater = new Deflater(level);
            // strategy is a Deflater constant such as FILTERED or HUFFMAN_ONLY. It is set before
            // any data is compressed.
            deflater.setStrategy(strategy);
            DeflaterOutputStream deflated = new DeflaterOutputStream(new BufferedOutputStream(outFile), deflater, 1024);
            rsync.A(signatures, inFile, deflated);
            deflated.finish();
            deflated.close();
        }
        else
        {
            rsync.A(signatures, inFile, outFile);            
        }
        // Both files are closed here. Unlike the shorter overloads, this one leaves the signature
        // file on disk.
        inFile.close();
        outFile.close();
    }
    
    
    public static void makeDeltas(final File aNewFile, final File aSignatureFile, final File aDeltaFile,
                                  final int aBlockSize, final boolean compress, final int level, final int strategy,
                                  final Stoppable monitor) {
        // One D instance is shared by the worker thread and this caller, so the caller can call
        // its no-argument A() when a stop is requested.
        final D rsync = new D();
        Thread runThread = new Thread("Rsync.makeDeltas()") {
            @Override
            public void run(){

                // Failures inside the worker are only logged. The caller receives no exception and
                // no result.
                try {
                    Security.addProvider(new C());
                    rsync.A(aBlockSize);
                    List signatures = readSignatures(aSignatureFile);
                    FileOutputStream outFile = new FileOutputStream(aDeltaFile);
                    FileInputStream inFile = new FileInputStream(aNewFile);
                    if(compress)
                    {
                        Deflater deflater = new Deflater(level);
                        deflater.setStrategy(strategy);
                        DeflaterOutputStream deflated = new DeflaterOutputStream(new BufferedOutputStream(outFile), deflater, 1024);
                        rsync.A(signatures, inFile, deflated);
                        deflated.finish();
                        deflated.close();
                    }
                    else
                    {
                        rsync.A(signatures, inFile, outFile);            
                    }
                    inFile.close();
                    outFile.close();
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);

                } catch (IOException ex) {
                    Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);

                }
            }
        };
        runThread.start();
        // Polls every 100 ms until the worker ends or the monitor asks to stop. Interrupts are
        // swallowed and polling continues.
        while (runThread.isAlive() && !monitor.isStopRequested())
        {
            try {
                runThread.join(100);
            } catch (InterruptedException ex) {
            }
        }
        // On a stop, calls A() on the shared instance and waits at most another 100 ms, so the
        // method can return while the worker still runs.
        if (monitor.isStopRequested())
        {
            rsync.A();
            try {
                runThread.join(100);
            } catch (InterruptedException ex) {
            }
        }
    }
    
    /**
     * Rebuilds aOldFile and aDeltaFile to produce new file at original path.
     *
     * @param aOldFile
     * @param aDeltaFile
     * @throws IOException
     */
    public static String rebuildFile(File aOldFile, File aDeltaFile) throws IOException {
        // Goes to patchFile uncompressed with the shared blockSize. That path replaces aOldFile in
        // place and deletes the delta file.
        return patchFile(aOldFile, aDeltaFile, blockSize, false, 0);
    }

    public static String rebuildFile(File aOldFile, File aDeltaFile, int aBlockSize) throws IOException {
        return rebuildFile(aOldFile, aDeltaFile, aBlockSize, false, false, null);
    }

    /**
     * Patches the new file over the existing one using the default block size.
     *
     * @param aOldFile
     * @param aDeltaFile
     * @param compressed
     * @return
     * @throws IOException
     */
    public static String rebuildFile(File aOldFile, File aDeltaFile, boolean compressed) throws IOException {
        // compressed here means gzip, matching deltas from the five-argument makeDeltas.
        return rebuildFile(aOldFile, aDeltaFile, blockSize, compressed, false, null);
    }

    public static String rebuildFile(final File aOldFile, final File aDeltaFile, final int aBlockSize,
                                     final boolean compressed, final boolean separateOutput,
                                     final Stoppable monitor) throws IOException {
        Security.addProvider(new C());
        final File aNewFile;
        // With separateOutput, picks the first free numbered sibling. For example, if
        // splitExtension yields "report" and ".txt" and report_0.txt exists, the output is
        // report_1.txt.
        if (separateOutput) {
            String[] parts = StringHelper.splitExtension(aOldFile.getName());
            String parentDirectory = aOldFile.getParent();
            int i = 0;
            while (new File(parentDirectory, parts[0] + "_" + i + parts[1]).exists()) {
                i++;
            }
            aNewFile = new File(parentDirectory, parts[0] + "_" + i + parts[1]);
        } else {
            // Otherwise the result is built beside the delta file with a ".new" suffix and later
            // renamed over aOldFile.
            aNewFile = new File(aDeltaFile.getAbsolutePath() + ".new");
        }
        final D rsync = new D();
        // A one-element array lets the worker thread hand its IOException back to the calling
        // thread, which rethrows it.
        final IOException[] failure = new IOException[1];
        Thread runThread = new Thread("Rsync.rebuildFile()") {
            @Override
            public void run() {
                InputStream deltaIn = null;
                try {
                    rsync.A(aBlockSize);
                    if(compressed)
                    {
                        deltaIn = new GZIPInputStream(new FileInputStream(aDeltaFile));
                    }
                    else
                    {
                        deltaIn = new FileInputStream(aDeltaFile);
                    }
                    rsync.A(aOldFile, deltaIn, aNewFile);
                    boolean paused = false;
                    // A stop seen after the rebuild step finishes discards the new file and leaves
                    // aOldFile as it was.
                    if (monitor != null && monitor.isStopRequested()) {
                        paused = true;
                    }

                    // In-place mode deletes the old file first and then renames the new one onto
                    // its path.
                    if (!separateOutput && !paused) {
                        aOldFile.delete();
                        aNewFile.renameTo(aOldFile);
                    }
                    if (paused) {
                        aNewFile.delete();
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
                    failure[0] = ex;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
                    failure[0] = ex;
                } finally {
                                if (deltaIn != null) {
                                    try {
                                        deltaIn.close();
                                    } catch (IOException ioe2) {
                                    }
                                }
                            }
                // The delta file is deleted only when no IOException was recorded, so a failed
                // rebuild can be retried with the same deltas.
                if (failure[0] == null) {
                    aDeltaFile.delete();
                }
            }
        };
        runThread.start();

        // With a monitor, the caller polls every 100 ms. Without one, it blocks until the worker
        // has finished.
        if (monitor != null) {
            while (runThread.isAlive() && !monitor.isStopRequested()) {
                try {
                    runThread.join(100);
                } catch (InterruptedException ex) {
                }
            }
            // After a stop, A() is called on the shared instance and the caller waits at most 100
            // ms more. failure[0] may therefore still be empty when it is checked below.
            if (monitor.isStopRequested()) {
                rsync.A();
                try {
                    runThread.join(100);
                } catch (InterruptedException ex) {
                    Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else {
            try {
                runThread.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(Rsync.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        // Returns the numbered sibling's path in separate-output mode, and aOldFile's path
        // otherwise.
        if (separateOutput) {
            return aNewFile.getAbsolutePath();
        }
        return aOldFile.getAbsolutePath();
    }

    public static String patchFile(File aOldFile, File aDeltaFile, int aBlockSize, boolean compressed, int strategy) throws IOException {
        Security.addProvider(new C());
        File aNewFile = new File(aDeltaFile.getAbsolutePath() + ".new");
        D rsync = new D();
        rsync.A(aBlockSize);
        InputStream deltaIn;
        if(compressed)
        {
            // Reads raw zlib data, the format the level-taking makeDeltas overloads write when
            // compress is set.
            deltaIn = new InflaterInputStream(new FileInputStream(aDeltaFile), new Inflater(), 1024);
        }
        else
        {
            deltaIn = new FileInputStream(aDeltaFile);
             
        }
        // The delta stream is closed even if the rebuild throws. In that case the delta file and
        // the old file are left as they were.
        try {
            rsync.A(aOldFile, deltaIn, aNewFile);
        } finally {
            deltaIn.close();
        }
        // Only reached on success: the delta and old files are deleted, then the rebuilt file
        // takes the old file's name.
        aDeltaFile.delete();
        aOldFile.delete();
        aNewFile.renameTo(aOldFile);
        return aOldFile.getAbsolutePath();
    }

    /**
     * File name for signature files.
     *
     * @param aFilePath
     * @param aFileMD5
     * @return
     */
    public static String signatureFileName(String aFilePath, String aFileMD5) {
        // Example: path "a.bin" and MD5 text "x1" give "a.bin_x1.fcsigs".
        return aFilePath + "_" + aFileMD5 + SIGNATURE_EXTENSION;
    }

    /**
     * File name for delta files.
     *
     * @param aFilePath
     * @param aFileMD5
     * @return
     */
    public static String deltaFileName(String aFilePath, String aFileMD5) {
        // Example: path "a.bin" and MD5 text "x1" give "a.bin_x1.fcdeltas".
        return aFilePath + "_" + aFileMD5 + DELTA_EXTENSION;
    }

    /** Times corrupting a file, creating signatures, creating deltas and applying them. **/
    public static void runSelfTest(String[] args) throws Exception {
        // Deltas are written and applied with the same flag, so both steps use gzip or neither
        // does.
        boolean compressed = false;
        File originalFile = new File("C:/temp2/zero.txt");
        File corruptedFile = new File("c:/temp/"+originalFile.getName());
        File twoPassDownloadSignatureFile = new File("c:/temp/"+originalFile.getName()+".sig");
        File twoPassDownloadDeltaFile = new File("c:/temp/"+originalFile.getName()+".deltas");
        long start = System.currentTimeMillis();
        System.out.print("Corrupting file... ");

        FileUtils.corruptFileTailPercentage(originalFile.getAbsolutePath(), .5);
        // Elapsed time is integer-divided, so a 1999 ms phase prints as 1 second.
        System.out.println("done.  Took " + ((System.currentTimeMillis() - start) / 1000) + " seconds");
        start = System.currentTimeMillis();
        System.out.print("Creating signatures... ");
        // Signatures come from the copy being repaired and deltas from the other copy. rebuildFile
        // then rewrites corruptedFile in place.
        Rsync.createSignature(corruptedFile, twoPassDownloadSignatureFile);
        System.out.println("done.  Took " + ((System.currentTimeMillis() - start) / 1000) + " seconds");
        start = System.currentTimeMillis();
        System.out.print("Creating deltas... ");
        Rsync.makeDeltas(originalFile, twoPassDownloadSignatureFile, twoPassDownloadDeltaFile, compressed);
        System.out.println("done.  Took " + ((System.currentTimeMillis() - start) / 1000) + " seconds");
        start = System.currentTimeMillis();
        System.out.print("Applying deltas... ");
        Rsync.rebuildFile(corruptedFile, twoPassDownloadDeltaFile, compressed);
        System.out.println("done.  Took " + ((System.currentTimeMillis() - start) / 1000) + " seconds");

    }
}
