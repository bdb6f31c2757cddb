/*
 * Compresses strings and byte arrays. The static compress and decompress turn a UTF-8 string into
 * Base64 deflate output at best compression and back, returning their input unchanged on encoding
 * or format errors. The instance methods encode and decode choose deflate or LzmaCompressor by
 * CompressionType and wrap the output bytes with size and timing statistics measured by the
 * instance's Stopwatch. decrypt URL-decodes a string and passes it to DesCipher with the given
 * key.
 */
package unlimited.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import unlimited.core.util.archive.CompressionStats;
import unlimited.fc.crypto.DesCipher;

public class StringCompressor {

    public static final String DEFAULT_STRATEGY_NAME = "Default";
    public static final String FILTERED_STRATEGY_NAME = "Filtered";
    public static final String HUFFMAN_STRATEGY_NAME = "Huffman";
    public static final int DEFAULT_STRATEGY = Deflater.DEFAULT_STRATEGY;
    public static final int FILTERED_STRATEGY = Deflater.FILTERED;
    public static final int HUFFMAN_STRATEGY = Deflater.HUFFMAN_ONLY;
    
    public static final int NO_LEVEL = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    
    /**
     * The three strategy arrays are parallel: one index gives a strategy's display name, its
     * Deflater constant and its code.
     */
    public static final String[] STRATEGY_NAMES = {DEFAULT_STRATEGY_NAME, FILTERED_STRATEGY_NAME, HUFFMAN_STRATEGY_NAME};
    public static final int[] STRATEGY_VALUES = {DEFAULT_STRATEGY, FILTERED_STRATEGY, HUFFMAN_STRATEGY};
    public static final int[] STRATEGY_CODES = {0,1,2};
    
    public static final String ZIP_DEFLATER_NAME = "Zip Deflater";
    public static final String LMZA_NAME = "LMZA";
    public static final int ZIPDEFLATE_CODE = 0;
    public static final int LMZA_CODE = 1;
    
    /**
     * Parallel with COMPRESSOR_CODES by index.
     */
    public static final String[] COMPRESSOR_NAMES = { ZIP_DEFLATER_NAME, LMZA_NAME };
    
    public static final int[] COMPRESSOR_CODES = { ZIPDEFLATE_CODE, LMZA_CODE };

    /**
     * Shared by encode and decode; each run restarts it and stopAndReset leaves it cleared.
     */
    private Stopwatch timer = new Stopwatch();
    
    /**
    * Compresses a string.
    * 
    * @param str The string
    * 
    * @return The compressed string, Base64 encoded
    */
    public static String compress(String str) {
        
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        
        // Encode String into bytes
        byte[] input = null;
        try {
            input = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            Logger.getLogger(StringCompressor.class.getName()).log(Level.SEVERE, null, ex);
            // On this failure the original text comes back, not Base64.
            return str;
        }

        // Compress the bytes
        deflater.setInput(input);
        deflater.finish();
        
        // The buffer starts at the input size and, when full, doubles plus 16 bytes: an empty
        // string gives a zero-length buffer that grows to 16 on the first pass.
        byte[] output = new byte[input.length];
        int compressedDataLength = 0;
        while (!deflater.finished()) {
            if (compressedDataLength == output.length) output = java.util.Arrays.copyOf(output, output.length * 2 + 16);
            // Each deflate call writes after the bytes already produced and may fill only part of
            // the free space.
            compressedDataLength += deflater.deflate(output, compressedDataLength, output.length - compressedDataLength);
        }
        // end() frees the Deflater's native memory; it cannot be used after this.
        deflater.end();

        // Only the bytes actually produced are Base64-encoded.
        byte[] realOut = new byte[compressedDataLength];
        System.arraycopy(output, 0, realOut, 0, compressedDataLength);
        
        //Base 64
        return new String(Base64.encodeToChars(realOut));
    }

    /**
    * Decompresses a compressed string
    * 
    * @param compressed The compressed string
    * 
    * @return The decompressed string
    */
    public static String decompress(String compressed) {

      String outputString = "";
      Inflater decompresser = new Inflater();
      
      //Base 64
      byte [] input = Base64.decodeToBytes(compressed);

      // Starts at 512 KiB. The loop repeats only while a pass fills the buffer exactly, doubling
      // it first, so 600,000 bytes of output need one grow to 1,048,576.
      byte[] result = new byte[524288];
      decompresser.setInput(input);
      int resultLength = 0;

      try {
        do {
          if (resultLength == result.length) result = java.util.Arrays.copyOf(result, result.length * 2);
          resultLength += decompresser.inflate(result, resultLength, result.length - resultLength);
        } while (resultLength == result.length);
      } catch (DataFormatException ex) {                    
          // Data that is not deflate output comes back unchanged, so the result does not show
          // whether decompression happened.
          return compressed;
      }

      decompresser.finished();
      decompresser.end();

      try {
            outputString = new String(result,0,resultLength,"UTF-8");
      } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
            Logger.getLogger(StringCompressor.class.getName()).log(Level.SEVERE, null, ex);
            return compressed;
        }

      return outputString;
    }

    public static enum CompressionType {
        ZIPDEFLATE,LMZA
    };
    
    /**
    *   Compresses an array of bytes with the given compression type.
    *
    *   @param   input The bytes to compress
    *   @param   buffer Output buffer for deflate; replaced when null or too small
    *   @return  The compression statistics and the output bytes.
    *
    *   @see #decode(java.lang.String,byte[],int,CompressionType)
    */    
    public unlimited.core.util.archive.CompressionResult encode (String id, byte[] input, byte[] buffer, CompressionType compressionType, int level, int strategy) {

        unlimited.core.util.archive.CompressionResult result = null;
        // LzmaCompressor handles the whole job here; level, strategy and buffer only matter for
        // deflate.
        if (compressionType == CompressionType.LMZA) {
            unlimited.core.util.archive.LzmaCompressor compressor = new unlimited.core.util.archive.LzmaCompressor();
            result = compressor.compress(id, input);                
        }  else {
            Deflater deflater = new Deflater(level);
            // The buffer must hold at least 110% of the input: 1000 input bytes need 1100, and a
            // supplied buffer smaller than that is replaced.
            int buffersize = (int)(input.length * 1.1);
            if(buffer == null || buffer.length < buffersize) {
                buffer = new byte[buffersize];
            }
            deflater.setStrategy(strategy);
            deflater.setInput(input);
            deflater.finish();

            int compressedDataLength = 0;
            long elapsed = 1;
            timer.start();
            while (!deflater.finished()) {
                if (compressedDataLength == buffer.length) buffer = java.util.Arrays.copyOf(buffer, buffer.length * 2 + 16);
                compressedDataLength += deflater.deflate(buffer, compressedDataLength, buffer.length - compressedDataLength);
            }
            elapsed = timer.stopAndReset();
            // The whole buffer goes into the result, so the stats' compressed length, not the
            // array length, marks where the output ends.
            result = new unlimited.core.util.archive.CompressionResult(new CompressionStats(id, input.length, compressedDataLength, elapsed), buffer);
        }
        return result;
    }

    /**
    *   Decompresses bytes produced by one of the compression types.
    *
    *   @param   input The compressed bytes
    *   @param   inflatedSize Size of the output buffer
    *   @return  The decompression statistics and the output bytes.
    *
    *   @see #encode(java.lang.String,byte[],byte[],CompressionType,int,int)
    */    
    public unlimited.core.util.archive.CompressionResult decode (String id, byte [] input, int inflatedSize, CompressionType type) throws DataFormatException {
       unlimited.core.util.archive.CompressionResult result = null;
        Inflater inflater;

       if (type == CompressionType.LMZA) {
            unlimited.core.util.archive.LzmaCompressor decompressor = new unlimited.core.util.archive.LzmaCompressor();
            result = decompressor.decompress(id, input, inflatedSize);
       } else {
            inflater = new Inflater();

            long elapsed = 1;
            // The array is exactly inflatedSize long and inflate runs once, so at most
            // inflatedSize bytes come back; inflatedSize must be the original length.
            byte [] output = new byte[inflatedSize];
            try {
                timer.start();
                inflater.setInput(input,0,input.length);
                inflater.inflate(output);
                elapsed = timer.stopAndReset();
                inflater.end();
            } finally {
                // Clears the timer even when inflate throws DataFormatException.
                timer.stopAndReset();
            }
            // Stats take the inflated size first and the compressed length second, the same order
            // encode uses for original and compressed sizes.
            result = new unlimited.core.util.archive.CompressionResult(new CompressionStats(id, inflatedSize, input.length, elapsed), output);
       }
       return result;
    }
    
    /**
     * A null or empty input or key is rejected before any decoding, and a URL-decoding failure is
     * rethrown as SecurityException with the cause described.
     */
    public static String decrypt(String input, String desKey) throws SecurityException {
        if(input == null || input.equals("")) {
            throw new SecurityException("params can't be empty or null");
        }
        
        if(desKey == null || desKey.equals("")) {
            throw new SecurityException("desKey can't be empty or null");
        }
        
        String urlDecoded;
        try {
            urlDecoded = URLDecoder.decode(input,"UTF-8");
        } catch(Exception ex) {
            throw new SecurityException("can'r url decode " + ExceptionUtil.describe(ex));
        }
        
        DesCipher c = new DesCipher(desKey);
        return c.decrypt(urlDecoded);
    }
    
    /**
     * Round-trips a sample string through compress and decompress and prints the Base64 text and
     * the restored string.
     */
    public static void demo(String[] args) throws Exception {
      String mystr = "THis is a string that we want to compress sfd" +
                      "gggggggggggggggggggggggggggggggggggggggggg" +
                      "gggggggggggggggggggggggggggggggggggggggggg" +
                      "gggggggggggggggggggaggggggggggggggggggggggg" +
                      "gggggggggggggggggggggggggggggggggggggggggggg" +
                      "ggggggggggggg" +
                      "dsdfgsdfgsdfgsdfg s " +
                      "gf ssffgsdf                                " +
                      "        dfgsdfgsdfgsfgsfgsfgs\n" +
                      "\n" +
                      "fdgsdfgsdgfsdfgsdfg " +
                      "dfgsdfgksjdgf" +
                      "l" +
                      "sdfg s";

      String compressed = StringCompressor.compress(mystr);
      String decompressed = "";

      System.out.println(compressed);
      decompressed = StringCompressor.decompress(compressed);
      System.out.println(decompressed);
    }

}
