/*
 * Answers questions about the host operating system and JVM from system properties, resolves
 * per-user special folders, runs external commands, and creates a security provider by reflection.
 * OS detection runs once and stores its result in static fields, and every isX() check reads that
 * cache through getOsType(). Windows folder lookups first run a `reg query` through
 * execCommandList and execCommandOutput, split the output on the REG_SZ marker and keep the last
 * piece. If that path does not exist on disk or the query throws, they fall back to fixed folder
 * names under user.home. Provider classes are loaded by name, so a class missing from the runtime
 * yields null instead of a link error.
 */
package unlimited.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.util.List;
import java.util.Vector;

/**
 * Various possibly useful functions related to the operating system.
 */
public class SystemHelper
{
   private static final String WINDOWS_OS = "Windows";

   /**
    * These two form the Windows open command used by openUrlInBrowser, and the two below form the
    * command used on every other OS.
    */
   private static final String RUNDLL_CMD = "rundll32";
   private static final String FILE_PROTOCOL_HANDLER = "url.dll,FileProtocolHandler";
   private static final String NETSCAPE_CMD = "netscape";
   private static final String OPEN_URL_ARGS = "-remote openURL";

   /**
    * Codes returned by getOsType. They are plain ints, so compare against these constants;
    * OS_UNKNOWN below marks the cache as not yet filled.
    */
   public static final int OS_WINDOWS = 0;
   public static final int OS_LINUX = 1;
   public static final int OS_SOLARIS = 2;
   public static final int OS_MAC = 3;
   public static final int OS_OTHER = 4;
   public static final int OS_AIX = 5;
   
   /**
    * Arguments accepted by getSpecialFolder; any other value makes it return the empty string.
    */
   public static final int LOCATION_DESKTOP = 0;
   public static final int LOCATION_APP_DATA = 1;
   public static final int LOCATION_SEPARATOR = 2;
   public static final int LOCATION_DOCUMENTS = 3;
   public static final int LOCATION_NETHOOD = 4;

   public static final int OS_UNKNOWN = -1;
   /**
    * Once queryPersonalRegistry stores a value here, later calls return it without running reg
    * again.
    */
   private static String cachedDocumentsPath = null;

   
   /**
    * Stays OS_UNKNOWN until detectOs first runs; osName is set at the same time and holds the
    * lowercased os.name.
    */
   private static int osTypeCache = OS_UNKNOWN;
   private static String osName;

   public static boolean isWindows()
   {
      return getOsType() == OS_WINDOWS;
   }

   public static boolean isLinux()
   {
      return getOsType() == OS_LINUX;
   }

   public static boolean isSolaris()
   {
      return getOsType() == OS_SOLARIS;
   }

   public static boolean isMac()
   {
      return getOsType() == OS_MAC;
   }

   public static boolean isAix()
   {
      return getOsType() == OS_AIX;
   }


   public static boolean isOtherOs()
   {
      return getOsType() == OS_OTHER;
   }

   /**
    * This compares the raw os.name, not the lowercased cached name, so the match is exact and
    * case-sensitive.
    */
   public static boolean isWindowsNT()
   {
      return isWindows() && System.getProperty("os.name").equals("Windows NT");
   }

   public static boolean isWindowsVista()
   {
      return isWindows() && System.getProperty("os.name").equals("Windows Vista");
   }

   public static boolean isWindows7()
   {
      return  isWindows() && System.getProperty("os.name").equals("Windows 7");
   }
   
   /**
    * Detection runs lazily on each call, so callers need no init step before using isWindows and
    * the other checks.
    */
   public static int getOsType()
   {
      detectOs();
      return osTypeCache;
   }

   public static String getOsName()
   {
      detectOs();
      return osName;
   }
   
   /**
    * The substring tests run in a fixed order and the first match wins. For example, "Mac OS X"
    * lowercases to "mac os x", misses windows, linux, solaris and sunos, and becomes OS_MAC. The
    * cache is never reset, so a later change to os.name has no effect.
    */
   private static void detectOs()
   {
      if (osTypeCache == OS_UNKNOWN) {
         osName = System.getProperty("os.name").toLowerCase();
         if (osName.indexOf("windows") != -1) {
            osTypeCache = OS_WINDOWS;
         } else if (osName.indexOf("linux") != -1) {
            osTypeCache = OS_LINUX;
         } else if (osName.indexOf("solaris") != -1 || osName.indexOf("sunos") != -1) {
            osTypeCache = OS_SOLARIS;
         } else if (osName.indexOf("mac") != -1) {
            osTypeCache = OS_MAC;
         } else if (osName.indexOf("aix") != -1) {
            osTypeCache = OS_AIX;
         } else {
            osTypeCache = OS_OTHER;
         }
      }
   }
   
   /**
    * Get special folders, from the Windows registry where available.
    * @param location - one of the LOCATION_ constants
    * @return String containing special folder
    */
   public static String getSpecialFolder (int location)
   {
      // Stays empty when location matches none of the LOCATION_ constants.
      String specialFolderPath = "";
      
      if (location == LOCATION_DESKTOP) {
         // Both Windows branches call getDesktopDir, so NT and other Windows names resolve the
         // same way.
         if (isWindows() && isWindowsNT())
         {
             specialFolderPath = getDesktopDir();
         }
         else if (isWindows())
         {
             specialFolderPath = getDesktopDir();
         }
         else if(SystemHelper.isMac())
         {
             specialFolderPath = System.getProperty("user.home") + "/Desktop";
         }
         else
         {
            specialFolderPath = System.getProperty("user.home");
         }
      } else if (location == LOCATION_APP_DATA) {
         // Only an os.name of exactly "Windows NT" uses the profile root; other Windows names
         // reach the user.home branch.
         if (isWindowsNT()) {
            specialFolderPath = getProfileRoot();
         }
         else if(SystemHelper.isMac())
         {
            // Root or admin users get this system-wide path as is, and other users get the same
            // path under their home directory. On a Mac, isRootOrAdmin may run `id -u` to decide.
            specialFolderPath = "/Library/Application Support/FileCatalyst";
            if(!isRootOrAdmin())
               specialFolderPath = System.getProperty("user.home") + specialFolderPath;
         }
         else
            specialFolderPath = System.getProperty("user.home");
            
      } else if (location == LOCATION_SEPARATOR) {
         // Only Windows gets a backslash; every other OS gets a forward slash.
         if (isWindows())
            specialFolderPath = "\\";
         else
            specialFolderPath = "/";
         
      } else if (location == LOCATION_DOCUMENTS) {
         if (isWindows())
           specialFolderPath = getMyDocumentsDir();
         else if(SystemHelper.isMac())
           specialFolderPath = System.getProperty("user.home") + "/Documents";
         else
           specialFolderPath = System.getProperty("user.home");
      } else if (location == LOCATION_NETHOOD) {
            // No OS check is made here, and getNetHoodDir's fallback always builds a backslash
            // path under user.home.
            specialFolderPath = getNetHoodDir();
      }
      
      return specialFolderPath;
   }
   
   
   public static String getProfileRoot()
   {
      String sysUserDir = System.getProperty("user.dir");
      String sysUserName = System.getProperty("user.name");
      int idx = sysUserDir.lastIndexOf(sysUserName);
      return sysUserDir.substring(0, idx + sysUserName.length());
   }
   
   
   public static String getNetHoodDir()
   {
      String netHood = "";
      
      // The registry path is accepted only if it exists on disk. Any exception from the query is
      // swallowed, and control falls through to the fixed fallback.
      if (isWindowsXPOrLater()) {
         try {
            netHood = queryNetHoodRegistry();
            File fileNetHood = new File (netHood);
            if (fileNetHood.exists()) {
               return netHood;
            } 
         } catch (Exception e) {
            netHood = "";
         }
      }
      return getUserHome() + "\\NetHood";
   }
   
   public static String getUserHome()
   {
      return System.getProperty("user.home");
   }
   
   
   /**
    * The value is parsed as the trimmed text after the last REG_SZ marker. execCommandOutput
    * reports failure as text rather than throwing, so callers check File.exists on the result
    * before using it.
    */
   public static String queryNetHoodRegistry()
   {
      Vector netHoodQuery = new Vector();
      netHoodQuery.addElement("reg");
      netHoodQuery.addElement("query");
      netHoodQuery.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
      netHoodQuery.addElement("/v");
      netHoodQuery.addElement("Nethood");
      Vector results = StringHelper.splitToVector(execCommandList (netHoodQuery), "REG_SZ", true);
      return results.elementAt(results.size() -1).toString().trim();
   }
   
   
   public static String getDesktopDir()
   {
       // Fallback folder names, tried in this order under user.home.
       String defaultNames[] = {"Desktop","Escritorio","Mon bureau","ï¿½rea de trabalho" };

       String desktop = "";
       
       // The registry result is tried first. If it is missing, the loop below returns the first
       // fallback folder that exists, or the empty string when none does.
       if (isWindowsXPOrLater()) {
          try {
             desktop = queryDesktopRegistry();
             File fileDesktop = new File (desktop);
             if (fileDesktop.exists()) {
                return desktop;
             } 
          } catch (Exception e) {
             desktop = "";
          }
       }
       
       
       for(int x=0;x<defaultNames.length;x++) {
         String dirLoc = getUserHome() + "\\" + defaultNames[x];
         File desktopDir = new File(dirLoc);
         if(desktopDir.exists()) {
            desktop = dirLoc;
            break;
         }
         
         
         
       }
       return desktop;
   }
   /**
    * Returns true only when the process exits with code 0. waitFor blocks until the process ends,
    * and the finally block closes its three streams whether or not exec succeeded.
    */
   public static boolean openAsDialog (String filename)
   {
      Process p = null;
      try {
         // The filename is appended to one command string, which Runtime.exec splits on whitespace
         // into arguments.
         p = Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL " +  filename);
         int exit = p.waitFor();
         if (exit == 0) return true;
         else return false;     
      } catch (Exception e) {
         return false;
      } finally {
         if (p != null)
         {
            try {p.getErrorStream().close();} catch (Exception e) {}
            try {p.getInputStream().close();} catch (Exception e) {}
            try {p.getOutputStream().close();} catch (Exception e) {}
         }
      }
   }
   /**
    * Display a file in the system browser.
    *
    * @param url the URL or file to open
    */
   private static boolean openUrlInBrowser(String url)
   {
      boolean windows = isWindows();
      String cmd = null;
      try {
         if (windows)
         {
            // cmd = 'rundll32 url.dll,FileProtocolHandler http://...'
            cmd = RUNDLL_CMD + " " + FILE_PROTOCOL_HANDLER + " " + url;
            // On Windows the process is not awaited, so a true result only means it was started.
            Process p = null;
            try
            {
               p = Runtime.getRuntime().exec(cmd);
            }
            finally
            {
               if (p != null)
               {
                  try {p.getErrorStream().close();} catch (Exception e){}
                  try {p.getInputStream().close();} catch (Exception e){}
                  try {p.getOutputStream().close();} catch (Exception e){}
               }
            }
            return true;
         }
         else
         {
            // First asks an already running browser to open the URL through the remote arguments.
            // The exit code of that process then decides whether a new browser instance must be
            // started.
            cmd = NETSCAPE_CMD + " " + OPEN_URL_ARGS + "(" + url + ")";
            Process p = null;
            Process p2 = null;
            try
            {
               p = Runtime.getRuntime().exec(cmd);
               // wait for exit code -- if it's 0, command worked,
               // otherwise we need to start the browser up.
               try {
                  int exitCode = p.waitFor();
                  if (exitCode != 0) {
                     // Command failed, start up the browser
                     // cmd = 'netscape http://...'
                     cmd = NETSCAPE_CMD + " " + url;
                     // The second process is started without waiting for it to finish.
                     p2 = Runtime.getRuntime().exec(cmd);
                  }
               } catch(InterruptedException x) {
                  System.err.println("Error bringing up browser, cmd='" +
                               cmd + "'");
                  System.err.println("Caught: " + x);
                  return false;
               }
            }
            finally
            {
               // The streams of both processes are closed here, including on the early false
               // return after an interrupt.
               if (p != null)
               {
                  try {p.getErrorStream().close();} catch (Exception e){}
                  try {p.getInputStream().close();} catch (Exception e){}
                  try {p.getOutputStream().close();} catch (Exception e){}
               }
               if (p2 != null)
               {
                  try {p2.getErrorStream().close();} catch (Exception e){}
                  try {p2.getInputStream().close();} catch (Exception e){}
                  try {p2.getOutputStream().close();} catch (Exception e){}
               }
            }
            return true;
         }
      } catch(IOException x) {
         // couldn't exec browser
         System.err.println("Could not invoke browser, command=" + cmd);
         System.err.println("Caught: " + x);
         return false;
      }
   }

   /**
    * Follows the same registry-first, fallback-second pattern as getDesktopDir, but with the
    * localized document folder names listed below.
    */
   public static String getMyDocumentsDir()
   {
       String defaultNames[] = {"My Documents","Mis Documentos",
       "Mis documentos", "Eigene Dateien", "Eigene dateien", "Mes Documents",
       "Mes documents", "Meus documentos", "Meus Documentos" }; //the default Names in most popular languages - english, spanish, french, german, portugese etc....
       
       String myDocuments = "";
       
       if (isWindowsXPOrLater()) {
          try {
             myDocuments = queryPersonalRegistry();
             File fileMyDocuments = new File (myDocuments);
             if (fileMyDocuments.exists()) {
                return myDocuments;
             } 
          } catch (Exception e) {
             myDocuments = "";
          }
       }
       
       
       for(int x=0;x<defaultNames.length;x++) {       
         String dirLoc = getUserHome() + "\\" + defaultNames[x];
         File myDocDir = new File(dirLoc);
         if(myDocDir.exists()) {
            myDocuments = dirLoc;
            break;
         }
      }
      return myDocuments;
   }
   
   /**
    * The cache is written only after a result has been parsed. If anything throws before that, the
    * cache stays null and the next call runs the query again.
    */
   public static String queryPersonalRegistry ()
   {
      String myDocs = "";
      
      if (cachedDocumentsPath == null) {
      
         Vector myDocsQuery = new Vector();
         myDocsQuery.addElement("reg");
         myDocsQuery.addElement("query");
         myDocsQuery.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
         myDocsQuery.addElement("/v");
         myDocsQuery.addElement("Personal");
         
         Vector results = StringHelper.splitToVector(execCommandList (myDocsQuery), "REG_SZ", true);
         myDocs = results.elementAt(results.size() -1).toString().trim();
         
         cachedDocumentsPath = myDocs;
      
      } else {
         myDocs = cachedDocumentsPath;
      }
      
      return myDocs;
   }
   
   public static boolean isWindows2000 ()
   {
      return isWindowsNT() && System.getProperty("os.version").equals("5.0");
   }

   public static boolean isWindowsNT4 ()
   {
      return isWindowsNT() && System.getProperty("os.version").equals("4.0");
   }

   /**
    * Compares os.version with "5.1" through Version, so any version ordered at or above it counts.
    * The check is false on every OS other than Windows.
    */
   public static boolean isWindowsXPOrLater ()
   {
      return isWindows() && new Version(System.getProperty("os.version")).compareTo(new Version("5.1")) >= 0;
   }


   public static String queryDesktopRegistry ()
   {
      Vector desktopQuery = new Vector();
      desktopQuery.addElement("reg");
      desktopQuery.addElement("query");
      desktopQuery.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
      desktopQuery.addElement("/v");
      desktopQuery.addElement("Desktop");
      Vector results = StringHelper.splitToVector(execCommandList (desktopQuery), "REG_SZ", true);
      return results.elementAt(results.size() -1).toString().trim();
   }


   /**
    * Copies the list into a String[] so exec receives each element as its own argument, with no
    * whitespace splitting. Every element must be a String, or the cast throws ClassCastException.
    */
   public static String execCommandList (List command)
   {
      String[] s = new String[command.size()];
      for (int x = 0; x < command.size(); x++)
      {
         s[x] = (String)command.get(x);
      }
      return execCommandOutput (s);
   }
   
   /**
    * Reads standard output line by line until EOF and appends "\n" after each line; standard error
    * is not read. Any exception is returned as "Error: " plus its description instead of being
    * thrown. A command with no output returns "".
    */
   public static String execCommandOutput (String[] command)
   {
      String allMessages = "";
      Process p = null;
      try
      {
         p = Runtime.getRuntime().exec (command);
         InputStream i = p.getInputStream();
         BufferedReader b = new BufferedReader(new InputStreamReader(i));
         String line = "";
         while ((line = b.readLine()) != null)
         {
           allMessages += line + "\n";
         }
      } catch (Exception e) {
         return "Error: " + ExceptionUtil.describe(e);
      } finally {
         if (p != null) {
            try {p.getErrorStream().close();} catch (Exception e) {}
            try {p.getInputStream().close();} catch (Exception e) {}
            try {p.getOutputStream().close();} catch (Exception e) {}
         }
      }
      
      return allMessages;
   }
   
   /**
    * These JVM checks test substrings of java.vendor. Some of them lowercase the vendor string
    * first, so their matches ignore case, and the others are case-sensitive.
    */
   public static boolean isSunJvm ()
   {
      return System.getProperty("java.vendor").indexOf("Sun") != -1 ||
         System.getProperty("java.vendor").indexOf("Oracle") != -1;
   }
   
   public static boolean isIbmJvm ()
   {
      return isAix() 
            || System.getProperty("java.vendor").toLowerCase().indexOf("ibm") != -1;
   }

   public static boolean isGnuJvm ()
   {
      return System.getProperty("java.vendor").toLowerCase().indexOf("free software foundation") != -1;
   }
   
   public static boolean isAndroid()
   {
      return System.getProperty("java.vm.name", "none").
         toLowerCase().contains("dalvik");
   }
   
   /**
    * Direct FIPS mode is on only when the property is exactly "true". Vendor checks are tried in
    * order, with the Android check reached only if no vendor matches, and unmatched JVMs use the
    * same creator as the first branch. The result may be null, because each creator returns null
    * when it fails.
    */
   public static java.security.Provider getSecurityProvider ()
   {
      String jsseDirect = System.getProperty("unlimited.fc.direct_fips_mode");
      
      boolean direct_fips = jsseDirect != null && jsseDirect.equals("true");
      java.security.Provider provider = null;
      
      if (isSunJvm()) {
         provider = createSunProvider(direct_fips);
      } else if (isIbmJvm()) {
         provider = createIbmProvider();
      } else if (isGnuJvm()) {
         provider = createBouncyCastleProvider();
      } else if (isAndroid()) {
         provider = createBouncyCastleProvider();
      } else {
         provider = createSunProvider(direct_fips);
      }
      
      return provider;
   }
   
   public static Provider createSunProvider(boolean direct_fips)
   {
      Provider sunProv = null;
      try {
         Class sunProvClass = 
            Class.forName("com.sun.net.ssl.internal.ssl.Provider");

         Constructor ctor = null;
         
         // in direct FIPS mode the provider is built with the name of the crypto provider
         if (direct_fips) { 
            // In direct FIPS mode, the name from getProviderName goes to the constructor that
            // takes one String argument; otherwise the no-argument constructor is used.
            ctor = sunProvClass.getConstructor(new Class[] {String.class});
            sunProv = (Provider)ctor.newInstance(new Object[]{getProviderName()});
         } else {
            ctor = sunProvClass.getConstructor((Class[])null);
            sunProv = 
               (Provider) ctor.newInstance((Object[])null);
         }
         
      } catch (Throwable t) {
         // Catching Throwable also covers linkage errors such as a missing class, so a failure
         // prints the stack trace and returns null.
         t.printStackTrace();
      }
      return sunProv;
   }

   /**
    * Returns null if the provider class cannot be loaded or created.
    */
   public static Provider createBouncyCastleProvider ()
   {
      Provider bcProv = null;
      try {
         Class bcProviderClass = 
            Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");

         Constructor ctor = null;
         
         ctor = bcProviderClass.getConstructor((Class[])null);
         bcProv = (Provider) ctor.newInstance((Object[])null);
         
      } catch (Throwable t) {
         t.printStackTrace();
      }
      return bcProv;
   }
   
   public static Provider createIbmProvider ()
   {
      Provider ibmProv = null;
      try {
         Class ibmProviderClass = 
            Class.forName("com.ibm.jsse.IBMJSSEProvider");

         Constructor ctor = null;
         
         ctor = ibmProviderClass.getConstructor((Class[])null);
         ibmProv = (Provider) ctor.newInstance((Object[])null);
         
      } catch (Throwable t) {
         t.printStackTrace();
      }
      return ibmProv;
      
   }
   
   /**
    * Picks the name with the same vendor order as getSecurityProvider. Unknown vendors get the
    * same name as the first branch, and the branch below yields the empty string.
    */
   public static String getProviderName ()
   {
      String provider = "";

      if (isSunJvm()) {
         provider = "SunPKCS11-NSS";
      } else if (isIbmJvm()) {
         provider = "IBMJCEFIPS";
      } else if (isGnuJvm()) {
         provider = "";
      } else {
         provider = "SunPKCS11-NSS"; // unknown vendor
      } 
      return provider;  
   }
   
   public static boolean supportsJava13()
   {
      return isJavaAbove13();
   }
   
   /**
    * Matches "1.4" anywhere in java.version, not only at the start.
    */
   public static boolean isJava14()
   {
      return getJavaVersion().indexOf("1.4") != -1;
   }
   
   public static boolean isJavaAbove13()
   {
      // Java versions are compared with String.compareTo, which is lexicographic. For example,
      // "1.6.0_20" compared with "1.3" is positive because '6' is greater than '3'. JVMs that
      // match none of the three vendor checks always return false.
      return (isSunJvm() || isAppleJvm() || isIbmJvm()) && getJavaVersion().compareTo("1.3") > 0;
   }
   
   public static boolean isJavaAbove14()
   {
      return (isSunJvm() || isAppleJvm() || isIbmJvm()) && getJavaVersion().compareTo("1.4") > 0;
   }

   public static boolean isJavaAbove15()
   {
      return (isSunJvm() || isAppleJvm() || isIbmJvm()) && getJavaVersion().compareTo("1.5") > 0;     
   }
   
   public static boolean isJavaAbove16()
   {
      return (isSunJvm() || isAppleJvm() || isIbmJvm()) && getJavaVersion().compareTo("1.6") > 0;
   }

   public static boolean isJavaAbove17()
   {
      return (isSunJvm() || isAppleJvm() || isIbmJvm()) && getJavaVersion().compareTo("1.7") > 0;
   }

   public static boolean isJavaAbove1610()
   {
      // For example, "1.6.0_20" gives true because at the first difference '2' is greater than
      // '1', while "1.6.0_10" itself compares equal and gives false.
      return (isSunJvm() || isAppleJvm() || isIbmJvm()) && getJavaVersion().compareTo("1.6.0_10") > 0;
   }

   public static String getJavaVersion()
   {
      return System.getProperty("java.version");
   }
   
   public static String getJavaVendor()
   {
      return System.getProperty("java.vendor");
   }

   public static boolean isMacNonOsX ()
   {
      // True for a Mac whose getOsDescription lacks "OS X".
      return !isMacOsX() && isMac();
   }
   
   public static boolean isMacOsX ()
   {
      return isMac() && getOsDescription().indexOf("OS X") != -1;
   }

   public static boolean isAppleJvm ()
   {
      return System.getProperty("java.vendor").indexOf("Apple") != -1;
   }

   public static String getMrjVersion ()
   {
      return System.getProperty("mrj.version");
   }


   public static String getOsDescription ()
   {
      return System.getProperty("os.name") + " " +
         System.getProperty("os.version") + " " +
         System.getProperty("os.arch");
   }

   public static long getUsedMemory ()
   {
      // Returns the heap currently allocated minus its free part. maxMemory can exceed totalMemory
      // because the heap may still grow.
      return getTotalMemory() - Runtime.getRuntime().freeMemory();
   }

   public static long getMaxMemory()
   {
      return Runtime.getRuntime().maxMemory();
   }

   public static long getTotalMemory()
   {
      return Runtime.getRuntime().totalMemory();
   }
   
   /**
    * Return whether current user is the Windows Administrator account or is in the Administrators group.
    * @return boolean
    */
   public static boolean isWindowsAdmin()
   {
      // Returns true at once when the user name is exactly "Administrator". Otherwise it loads
      // NTSystem by reflection, reads its group IDs and looks for the one compared below.
      boolean admin = false;
      
      if(isWindows())
      {
         if(System.getProperty( "user.name" ).equals("Administrator")) return true;
         try
         {
            Class ntsystem = Class.forName( "com.sun.security.auth.module.NTSystem" );
            
            java.lang.reflect.Method m = 
               ntsystem.getMethod("getGroupIDs",(Class[])null);
            String[] ids = (String[])m.invoke(ntsystem.getConstructor().newInstance( (Object[])null ),(Object[])null);
            for( String id : ids )
            {
               if( id.equals("S-1-5-32-544") ) //check for "Administrators" group id
                  admin = true;
            }
            // Each listed reflection exception is printed and leads to false. Other exceptions are
            // not caught and pass to the caller.
            return admin;            
         }
         catch (SecurityException e)
         {
            e.printStackTrace();
         } 
         catch (IllegalArgumentException e)
         {
            e.printStackTrace();
         }
         catch ( ClassNotFoundException e )
         {
            e.printStackTrace();
         }
         catch ( NoSuchMethodException e )
         {
            e.printStackTrace();
         }
         catch ( IllegalAccessException e )
         {
            e.printStackTrace();
         }
         catch ( InvocationTargetException e )
         {
            e.printStackTrace();
         }
         catch ( InstantiationException e )
         {
            e.printStackTrace();
         }
      }
      
      return admin;
   }
   
   
   /**
    * Get a full path pointing to the java executable, using
    * forward slashes as separators.
    * @return String
    */
   public static String getJavaExecutablePath ()
   {
      // Joins java.home with bin and java using backslashes, then turns every backslash into a
      // forward slash, including any inside java.home. No file extension is added.
      return (System.getProperty("java.home") 
            + "\\" + "bin" + "\\" 
            + "java").replace("\\","/");
   }
   
   public static void registerBouncyCastle()
   {
      // Adds the provider only if none named "BC" is registered yet, so repeated calls do not
      // register it twice.
      if (java.security.Security.getProvider("BC") == null)
         java.security.Security.addProvider (SystemHelper.createBouncyCastleProvider());      
   }
   
   /**
    * Is the current user root? (on Windows, is administrator?)
    * @return true or false
    */
   public static boolean isRootOrAdmin()
   {
      // Windows relies on the admin check alone. Elsewhere a user named "root" returns true at
      // once, Mac and Linux then ask `id -u`, and any other OS gets false.
      if (isWindows())
         return isWindowsAdmin();
      
      if (!isWindows() 
         && System.getProperty("user.name").equals("root"))
         return true;
      
      // trim removes the newline that execCommandOutput adds, so an output of "0\n" equals "0" and
      // means uid 0.
      if (isMac() || isLinux())
         // the command output ends with a line break
         return execCommandOutput(new String []{"id", "-u"}).trim().equals("0");
      
      return false;
   }
}
