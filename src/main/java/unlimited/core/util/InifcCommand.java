package unlimited.core.util;

import java.util.HashMap;

/**
 * Class for building and interpretting INIFC protocol command strings.
 */
public abstract class InifcCommand
{
   /** The Set of all possible INIFC protocol parameters. */
   public enum InifcParam
   {
      /**
       * Declaration order is the wire order: joinValues emits values in values() order and
       * describeCommand pairs the i-th value with the i-th constant, so inserting or reordering
       * constants changes both.
       */
      SENDER_THREADS("#senderThreads"),
      BLOCKSIZE("#blockSizeBytes"),
      PACKETSIZE("packetSize"),
      FILESIZE("fileSize"),
      DATAPORTS("dataPort(s)"),
      CONGESTION_CONTROL("congestionControl (true=1)"),
      FILE_ID("fileID"),
      MODE("Mode (ftp=1,HTTP=3,UDP=4)"),
      COMP("compression (true=1)"),
      COMP_LEVEL("compression level (0,1-10)"),
      COMP_STRAT("comp strategy (always 0)"),
      MD5_OTF("MD5 on-the-fly (true=1)"),
      CONGST_AGRESS("congst aggression (1-10)"),
      SENDER_SOCK("#sender sockets"),
      CONGST_STRAT("congst strat (RTT=0,Loss=1)"),
      REC_SOCK("#receive sockets"),
      COMP_MODE("compress mode(zip=0,LMZA=1)"),
      VERIFY_MODE("verify mode(after=0,on_the_fly=1,concurrent=2)");

      /**
       * The label only appears in describeCommand output; the command string carries values alone.
       */
      private final String label;
      private InifcParam (String txt)
      {
         label = txt;
      }
      @Override
      public String toString()
      {
         return label;
      }
   }

   /**
    * Convenience class for creating INIFC command strings. First, put
    * the values into the internal HashMap;  then, call
    * {@link #toCommandString()} to create the command string.
    */
   public static class InifcBuilder
   {
      /**
       * Holds one value per parameter; putting the same key again replaces the earlier value.
       */
      HashMap<InifcParam, String> params = new HashMap<InifcParam, String>();

      public void reset()
      {
         params.clear();
      }

      public String toCommandString()
      {
         // With nothing put, this yields "INIFC " with a trailing space.
         return "INIFC " + joinValues();
      }

      /**
       * Joins contents of params nodes, in parameter order, separated by spaces.
       * @return params joined by spaces
       */
      private String joinValues ()
      {
         // n counts values written so far, so a space goes after every value but the last; three
         // set parameters give "a b c".
         final int size = params.size();
         InifcParam[] keys = InifcParam.values();
         StringBuilder buff = new StringBuilder();
         for (int i=0, n=0; i < keys.length; i++) {
            if (!params.containsKey(keys[i])) {
               continue;
            }
            buff.append(params.get(keys[i]));
            if (++n < size) {
               buff.append(" ");
            }
         }
         return buff.toString();
      }

      public InifcBuilder putInt (InifcParam key, int value)
      {
         params.put(key, Integer.toString(value));
         return this;
      }

      public InifcBuilder putLong (InifcParam key, long value)
      {
         params.put(key, Long.toString(value));
         return this;
      }

      public InifcBuilder putDouble (InifcParam key, double value)
      {
         params.put(key, Double.toString(value));
         return this;
      }

      public InifcBuilder putBoolean (InifcParam key, boolean value)
      {
         // Booleans are sent as 1 or 0, matching the "(true=1)" labels.
         params.put(key, value ? "1" : "0");
         return this;
      }

      public InifcBuilder putString (InifcParam key, String value)
      {
         params.put(key, value);
         return this;
      }
   }

   /**
    * Converts an INIFC command into a human-readable string describing
    * the values of its parameters.
    * An INIFC command string is "INIFC" followed by the parameter values,
    * separated by spaces.
    * The parameters it contains are described in {@link InifcParam}.
    *
    * @param commandValues Command values, separated by spaces.
    * @return A description of the command.
    */
   public static String describeCommand (String[] commandValues)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("INIFC command: ");

      InifcParam[] keys = InifcParam.values();
      // Index 0 is read as SENDER_THREADS, so the "INIFC" token must already be stripped; values
      // beyond the last constant are still listed, tagged by index.
      for (int i=0; i < commandValues.length; i++) {
         if (i < keys.length) {
            sb.append(", ").append(keys[i]).append("=").append(commandValues[i]);
         } else {
            sb.append(", ").append("unknown INITFC parameter#").
               append(i).append("=").append(commandValues[i]);
         }
      }
      return sb.toString();
   }


}
