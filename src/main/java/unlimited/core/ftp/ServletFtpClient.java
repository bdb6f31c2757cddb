/*
 * Runs a remote FTP session through an HTTP servlet: each FTP-style operation becomes one GET or
 * POST to the servlet URL, with the command and its arguments as query parameters, and the
 * servlet's line-based reply is read back as UTF-8 text. The constructors fix the servlet URL,
 * install HTTPS defaults and probe the servlet version, which decides whether queries carry r2 and
 * whether they are hashed and encrypted before sending. login then stores the session id that
 * buildUrl and buildCommandUrl put into every later request, next to the working directory in
 * currentDir. Commands share lastCommand and lastResponse, and most treat a reply line starting
 * with "5" as failure by throwing LogException. Download and listing methods hand the open
 * response stream to the caller, while upload methods only build a URL, store it in lastUrl and
 * return null.
 */
package unlimited.core.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;

import unlimited.core.net.CookieHelper;
import unlimited.core.net.ssl.StrictHostnameVerifier;
import unlimited.core.net.ssl.SslUtil;
import unlimited.core.net.ssl.PlatformTrustManager;
import unlimited.core.util.BufferHasher;
import unlimited.core.util.Encryptor;
import unlimited.core.util.ExceptionUtil;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;

public class ServletFtpClient
{
  /**
   * When true, commands, URLs and reply lines are echoed to standard output.
   */
  boolean debug = false;

  /**
   * Base servlet URL; it always contains "?", because the constructors append one when it is
   * missing, so parameters can follow directly.
   */
  public String servletUrl = "";
  /**
   * Set by a login whose reply had no line starting with "5", cleared by quit; isConnected and
   * isLoggedIn both report it.
   */
  private boolean loggedIn = false;
  private String host;
  private int port;
  /**
   * Remote working directory sent as the d parameter of every request; set by login, changeDir and
   * printWorkingDir.
   */
  private String currentDir = "";
  /**
   * Reply text of the last command, rebuilt line by line by most commands; readResponse hands it
   * out and clears it.
   */
  private String lastResponse = "Connection established.\n";
  public String lastCommand;
  /**
   * Separator of remote paths; login switches it to a backslash when the reported directory
   * contains one, and printWorkingDir strips one trailing separator.
   */
  String pathSeparator = "/";

  /**
   * URL most recently built by buildUrl or by one of the upload methods; getUrl returns it.
   */
  private URL lastUrl = null;
  private URLConnection connection = null;
  private String user = "";
  private String password = "";
  /**
   * Sent as psv: "1" for passive mode, "0" otherwise.
   */
  private String passiveValue = "1";
  /**
   * Sent as b with each request; toggled by enableBinaryMode and disableBinaryMode.
   */
  private boolean binaryMode = true;
  /**
   * Session id taken from the SID line of the login reply and sent as sid; quit empties it.
   */
  private String sessionId = "";
  /**
   * Sent as gz, and also makes download and listing methods unwrap the response body with
   * GZIPInputStream.
   */
  boolean gzipEnabled = false;
  /**
   * Result of the last checkResumeSupport, sent as frs with every upload URL; true until tested.
   */
  boolean resumeSupported = true;
  String extraParams = "";
  private FileLogger logger = null;
  /**
   * Read timeout in milliseconds that configureConnection applies to each connection.
   */
  private int timeout = 30000;
  private String statusText = "";
  /**
   * Sent as the PS request header by configureConnection.
   */
  boolean psEnabled = false;
  /**
   * Hex digest of the first local host address, sent as the IP header; "unknown" when lookup or
   * hashing fails.
   */
  String localAddress = "";
  private boolean quiet = false;
  /**
   * When false, testResume reports no resume support without asking the servlet.
   */
  private boolean resumeAllowed = true;
  /**
   * When true, testResume reports resume support without asking the servlet.
   */
  private boolean resumeKnown = false;
  /**
   * When true, commands disconnect their HttpURLConnection once the reply has been read.
   */
  private boolean closeAfter;
  /**
   * True when checkVersion accepted the servlet; queries then carry r2 and the key that shifts
   * user, host and password gets a fixed prefix.
   */
  private boolean versionOk = false;
  /**
   * True when the given servlet URL already had a query; such URLs skip the r parameter, the user,
   * host and password parameters, and the constructor's checkVersion call.
   */
  private boolean queryMode = false;
  /**
   * True when the servlet reported version 3.0 or later; buildUrl and buildCommandUrl then hash
   * and encrypt the whole query.
   */
  private boolean secureVersion = false;

  /**
   * The order of steps matters: HTTPS defaults are installed first because both version probes
   * open connections, and queryMode must be known before choosing between detectSecureVersion and
   * checkVersion.
   */
  public ServletFtpClient(String host, int port, String servletUrl, FileLogger logger)
  {
    // Replaces the JVM-wide default hostname verifier and SSL socket factory, so every
    // HttpsURLConnection opened later in the process is affected, not only this client's; if the
    // context cannot be built the error is logged and the old factory stays.
    if (servletUrl.startsWith("https"))
    {
      HttpsURLConnection.setDefaultHostnameVerifier(new StrictHostnameVerifier());
      try
      {
        HttpsURLConnection.setDefaultSSLSocketFactory(
                SslUtil.getSocketFactory(
                SslUtil.createContext(null, new TrustManager[]
                {
                  new PlatformTrustManager()
                }, null)));

      }
      catch (KeyManagementException ex)
      {
        Logger.getLogger(ServletFtpClient.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

    this.logger = logger;
    // A URL without "?" gets one appended; a URL that already has one keeps its query, switches to
    // query mode and is probed through detectSecureVersion instead of checkVersion.
    if (servletUrl.indexOf("?") < 0)
    {
      this.servletUrl = servletUrl + "?";
    }
    else
    {
      this.servletUrl = servletUrl;
      queryMode = true;
      detectSecureVersion();
    }
    this.host = host;
    this.port = port;
    try
    {
      // Resolves the local host name, takes the first of its addresses and replaces the textual
      // address with the hex digest of its bytes; any exception falls back to "unknown".
      String hostname = java.net.InetAddress.getLocalHost().getHostName();
      InetAddress[] addrs = java.net.InetAddress.getAllByName(hostname);
      localAddress = addrs[0].getHostAddress();
      BufferHasher bufferHasher = new BufferHasher();
      byte[] hashValue = new byte[16];
      localAddress = BufferHasher.toHex(bufferHasher.digest(ByteBuffer.wrap(localAddress.getBytes())));
    }
    catch (Exception e)
    {
      localAddress = "unknown";
      e.printStackTrace();
    }
    // Only outside query mode; an IOException is logged and leaves versionOk false, so later
    // queries omit r2.
    try
    {
      // outside query mode, check the servlet version first
      if (!queryMode)
      {
        versionOk = checkVersion();
      }
    }
    catch (IOException ex)
    {
      if (logger != null)
      {
        logger.logInfo("SERVLETVERSION");
        logger.logInfo(ExceptionUtil.describe(ex));
      }
      versionOk = false;
    }
  }

  /**
   * Same setup as the other constructor, but no port is given, so port keeps its default 0 and
   * every request sends prt=0.
   */
  public ServletFtpClient(String host, String servletUrl, FileLogger logger)
  {
    if (servletUrl.startsWith("https"))
    {
      HttpsURLConnection.setDefaultHostnameVerifier(new StrictHostnameVerifier());
      try
      {
        HttpsURLConnection.setDefaultSSLSocketFactory(
                SslUtil.getSocketFactory(
                SslUtil.createContext(null, new TrustManager[]
                {
                  new PlatformTrustManager()
                }, null)));

      }
      catch (KeyManagementException ex)
      {
        Logger.getLogger(ServletFtpClient.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

    this.logger = logger;
    if (servletUrl.indexOf("?") < 0)
    {
      this.servletUrl = servletUrl + "?";
    }
    else
    {
      this.servletUrl = servletUrl;
      queryMode = true;
      detectSecureVersion();
    }
    this.host = host;
    try
    {
      String hostname = java.net.InetAddress.getLocalHost().getHostName();
      InetAddress[] addrs = java.net.InetAddress.getAllByName(hostname);
      localAddress = addrs[0].getHostAddress();
      BufferHasher bufferHasher = new BufferHasher();
      byte[] hashValue = new byte[16];
      localAddress = BufferHasher.toHex(bufferHasher.digest(ByteBuffer.wrap(localAddress.getBytes())));
    }
    catch (Exception e)
    {
      localAddress = "unknown";
      e.printStackTrace();
    }
    try
    {
      // outside query mode, check the servlet version first
      if (!queryMode)
      {
        versionOk = checkVersion();
      }
    }
    catch (IOException ex)
    {
      if (logger != null)
      {
        logger.logInfo("SERVLETVERSION");
        logger.logInfo(ExceptionUtil.describe(ex));
      }
      versionOk = false;
    }
  }

  /**
   * Requests c=SERVLETVERSION on the bare servlet URL, with no session or credentials, and keeps
   * the whole reply in lastResponse. It returns true when ProtocolVersion accepts the reply as at
   * least 2.8, and then also sets secureVersion for 3.0 or later; a failing connection propagates
   * as IOException to the constructor.
   */
  private boolean checkVersion() throws IOException
  {
    String url = servletUrl + "c=SERVLETVERSION";
    if (debug)
    {
      System.out.println("SERVLETVERSION");
    }
    URL workURL = new URL(url);
    BufferedReader server = null;
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      lastResponse += line + "\n";
    }
    resp = lastResponse;
    // The reply is fully read at this point; disconnect asks HttpURLConnection to drop the
    // underlying connection rather than keep it for reuse, and the cast assumes an http or https
    // URL.
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }

    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    //checking if our version is supported
    if (new ProtocolVersion(resp, 1).isAtLeast2_8())
    {
      if (new ProtocolVersion(resp, 1).isAtLeast3_0())
      {
        secureVersion = true;
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Used in query mode: rebuilds the servlet URL keeping only a sessionID parameter, or sessionid
   * when that is blank, asks for SERVLETVERSION and sets secureVersion for 3.0 or later. Every
   * exception is caught and logged, which leaves secureVersion false; versionOk is never changed
   * here.
   */
  private void detectSecureVersion()
  {
    try
    {
      String tmp = servletUrl;
      String queryString = null;
      String loggedUser = null;
      if (tmp.contains("?"))
      {
        //try to check if there is more after "?"
        if (tmp.indexOf("?") < tmp.length() - 1)
        {
          String q = extractQuery(tmp);
          Map<String, String> parameters = parseQuery(q);
          tmp = tmp.substring(0, tmp.indexOf("?") + 1);
          String key = "";
          if (parameters != null)
          {
            key = "sessionID";
            loggedUser = parameters.get(key);
            // A missing or blank mixed-case value falls back to the lower-case key; if that is
            // blank too, queryString stays null and the probe carries no session parameter.
            if (loggedUser == null || loggedUser.trim().equals(""))
            {
              key = "sessionid";
              loggedUser = parameters.get(key);
            }
            if (loggedUser != null && !loggedUser.trim().equals(""))
            {
              queryString = key + "=" + loggedUser;
            }
          }
        }
      }
      else
      {
        tmp += "?";
      }
      if (queryString != null)
      {
        tmp += queryString + "&";
      }
      String url = tmp + "c=SERVLETVERSION";

      if (debug)
      {
        System.out.println("SERVLETVERSION");
      }
      URL workURL = new URL(url);
      BufferedReader server = null;
      URLConnection urlConn = workURL.openConnection();
      configureConnection(urlConn);
      server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
      String resp = "";
      lastResponse = "";
      String line = null;
      while ((line = server.readLine()) != null)
      {
        if (debug)
        {
          System.out.println(line);
        }
        lastResponse += line + "\n";
      }
      resp = lastResponse;
      if (isCloseAfter())
      {
        ((HttpURLConnection) urlConn).disconnect();
      }

      if (logger != null)
      {
        logger.log(Level.INFO, lastCommand);
        logger.log(Level.INFO, lastResponse);
      }

      // version 3.0 and later gets encrypted queries
      if (new ProtocolVersion(resp, 1).isAtLeast3_0())
      {
        secureVersion = true;
      }
    }
    catch (Exception e)
    {
      if (logger != null)
      {
        logger.logInfo("Error found in checkForServletSecuredVersionSupport");
        logger.logInfo(ExceptionUtil.describe(e));
      }
    }
  }

  @Override
  public String toString()
  {
    return "HTTP";
  }

  /**
   * Prepares a connection before it is opened: PS and IP headers, cookies from CookieHelper, input
   * enabled, caching off and the read timeout. It must run before getInputStream or
   * getOutputStream, because URLConnection rejects request properties once connected; only the
   * read timeout is set, the connect timeout keeps the URLConnection default.
   */
  public void configureConnection(URLConnection urlConn) throws IOException
  {
    urlConn.setRequestProperty("PS", psEnabled + "");
    urlConn.setRequestProperty("IP", localAddress + "");
    if (debug)
    {
      System.out.println("OP: Setting cookie");
    }
    // attach stored cookies to the request
    CookieHelper.getInstance().addCookies(urlConn);

    if (debug)
    {
      System.out.println("OP: Cookies set " + urlConn.getRequestProperty("Cookie"));
    }
    urlConn.setDoInput(true);
    urlConn.setAllowUserInteraction(false);
    urlConn.setUseCaches(false);
    urlConn.setReadTimeout(timeout);
  }

  public URL getUrl()
  {
    return lastUrl;
  }

  public void setQuiet(boolean quiet)
  {
    this.quiet = quiet;
  }

  public boolean isQuiet()
  {
    return quiet;
  }

  /**
   * Only changes the psv value sent with later requests; nothing is sent now, though lastCommand
   * is overwritten.
   */
  public void setPassiveMode(boolean enabled)
  {
    if (enabled)
    {
      passiveValue = "1";
      lastCommand = "PASSIVE";
    }
    else
    {
      passiveValue = "0";
      lastCommand = "PORT";
    }
  }

  public boolean isConnected()
  {
    return loggedIn;
  }

  public int getDefaultMode() throws IOException
  {
    return 0;
  }

  public void setEncoding(String encoding)
  {
  }

  public boolean isLoggedIn()
  {
    return loggedIn;
  }

  public String getLastCommand()
  {
    return lastCommand;
  }

  /**
   * Returns the accumulated reply and resets it, so a second call returns an empty string until
   * another command runs.
   */
  public String readResponse()
  {
    String resp = lastResponse;
    lastResponse = "";
    return resp;
  }

  public int getMaxThreads()
  {
    return 1;
  }

  public String getLastResponse()
  {
    return lastResponse;
  }

  /**
   * Sends c=QUIT and logs the reply without checking it for a "5" code; sessionId and loggedIn are
   * cleared whatever the servlet answered, but stay set if the request itself throws.
   */
  public void quit() throws IOException
  {
    if (quiet)
    {
    }
    lastCommand = "QUIT";
    String url = buildCommandUrl("&c=QUIT");

    String resp = "";
    if (debug)
    {
      System.out.println(lastCommand);
    }
    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    resp = "";
    lastResponse = "";
    String line = null;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      lastResponse += line + "\n";
    }
    resp = lastResponse;
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    sessionId = "";
    loggedIn = false;
  }

  /**
   * Asks the servlet to copy origPath in this session to destPath in the session named by
   * destSessionId; triangle selects c=TRIANGLE instead of c=FXP.
   */
  public void fxpTransfer(String destSessionId, String origPath, String destPath, boolean triangle) throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "FXP";
    String url = "";
    if (!triangle)
    {
      url = url + "&fxpsid=" + destSessionId + "&f=" + java.net.URLEncoder.encode(origPath) + "&fxpfile=" + java.net.URLEncoder.encode(destPath) + "&c=FXP";
    }
    else
    {
      url = url + "&fxpsid=" + destSessionId + "&f=" + java.net.URLEncoder.encode(origPath) + "&fxpfile=" + java.net.URLEncoder.encode(destPath) + "&c=TRIANGLE";
    }
    if (debug)
    {
      System.out.println(lastCommand);
    }
    URL workURL = new URL(buildCommandUrl(url));
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = true;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      // Each line overwrites replyOk, so only the last line decides: "200 ok" then "550 failed"
      // throws, while "550 failed" then "226 done" passes; an empty reply passes because replyOk
      // starts true.
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    server.close();
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  public void disconnect() throws IOException
  {
    quit();
  }

  public void setHost(String h) throws IOException, UnknownHostException
  {
  }

  public void connect(String host, int port) throws IOException, UnknownHostException
  {
  }

  /**
   * Stores the credentials first, because outside query mode buildUrl encodes user, host and
   * password into the LOGIN request. Reply lines starting "220" become the status text, a "PWD"
   * line takes the next line as the quoted working directory, a "SID" line supplies the session
   * id, and any line starting "5" aborts with LogException before loggedIn is set.
   */
  public void login(String login, String password) throws IOException, LogException
  {
    if (quiet)
    {
    }

    setUser(login);
    setPassword(password);

    URL url = buildUrl("LOGIN", "", "", "");
    if (debug)
    {
      System.out.println(url.toString());
    }
    URLConnection urlConn = url.openConnection();
    // Besides the default installed by the constructor, an https login connection gets its own
    // socket factory built the same way.
    if (url.getProtocol().equals("https"))
    {
      try
      {
        ((HttpsURLConnection) urlConn).setSSLSocketFactory(SslUtil.getSocketFactory(SslUtil.createContext(null, new TrustManager[]
                {
                  new PlatformTrustManager()
                }, null)));
      }
      catch (KeyManagementException ex)
      {
        Logger.getLogger(ServletFtpClient.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    configureConnection(urlConn);
    BufferedReader server = null;
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));

    String input = "";
    lastResponse = "";

    boolean getPwd = true;
    boolean getSid = true;
    while ((input = server.readLine()) != null)
    {
      lastResponse += input + "\n";
      if (input.startsWith("220"))
      {
        setStatus(input);
      }
      else if (input.indexOf("PWD") == 0)
      {
        // The following line must hold a quoted path, otherwise substring throws: "257 \"/home/u\"
        // is current" gives currentDir "/home/u" and separator "/", while "257 \"C:\data\"" gives
        // "C:\data" and separator "\".
        currentDir = server.readLine();
        lastResponse += currentDir + "\n";
        currentDir = currentDir.substring(currentDir.indexOf("\"") + 1, currentDir.lastIndexOf("\""));
        pathSeparator = currentDir.indexOf("\\") != -1 ? "\\" : "/";
        getPwd = false;
      }
      else if (input.indexOf("SID") == 0)
      {
        // Skips "SID" and the character after it: "SID abc123" yields "abc123".
        sessionId = input.substring(input.indexOf("SID") + 4, input.length());
        getSid = false;
      }
      else if (input.startsWith("5"))
      {
        throw new LogException("Can't login: " + input);
      }
    }

    // Reached even when no SID line arrived, in which case sessionId keeps its previous value.
    loggedIn = true;
    lastCommand = "LOGIN\n";

    int j = 0;
    String field = "";
    // Walks the response header fields by index until getHeaderField returns null; the values are
    // only printed in debug mode.
    while ((field = urlConn.getHeaderField(j++)) != null)
    {
      if (debug)
      {
        System.out.println(field);
      }
    }
    if (debug)
    {
      System.out.println("closing server");
    }
    server.close();
    if (debug)
    {
      System.out.println("server closed");
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
  }

  public void loginUser(String login) throws IOException, LogException
  {
    login(login, "");
  }

  /**
   * Until this runs, resumeSupported stays true and every upload URL sends frs=true, so callers
   * that need the servlet's real answer must call it before uploading.
   */
  public void checkResumeSupport() throws IOException
  {
    if (debug)
    {
      System.out.print("Testing if resume supported... ");
    }
    resumeSupported = testResume();
    if (debug)
    {
      System.out.println(resumeSupported);
    }

  }

  /**
   * Opens a GET for file and returns the body; the caller owns the stream and must close it. No
   * reply line is read, so lastResponse gets a fixed 150 text. The reader decodes with the
   * platform default charset, unlike command replies, which are read as UTF-8.
   */
  public BufferedReader retrieveAscii(String file) throws IOException
  {
    if (quiet)
    {
    }
    String url = buildCommandUrl("&c=GET&f=" + java.net.URLEncoder.encode(file, "UTF-8"));
    if (debug)
    {
      System.out.println("GETASCII");
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    DataInputStream is = null;
    // GZIPInputStream reads the gzip header in its constructor, so a body without one fails here
    // with an IOException before any reader is returned.
    if (gzipEnabled)
    {
      is = new DataInputStream(new GZIPInputStream(urlConn.getInputStream()));
    }
    else
    {
      is = new DataInputStream(urlConn.getInputStream());
    }

    lastCommand = "GET " + file;
    lastResponse = "150 Opening data connection.\n";
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    return new BufferedReader(new InputStreamReader(is));
  }

  /**
   * Same GET request as retrieveAscii with the parameters in another order, but the body is
   * returned as raw bytes for the caller to read and close.
   */
  public BufferedInputStream retrieveBinary(String file) throws IOException
  {
    if (quiet)
    {
    }
    String url = buildCommandUrl("&f=" + java.net.URLEncoder.encode(file, "UTF-8") + "&c=GET");
    if (debug)
    {
      System.out.println("GETBINARY");
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    DataInputStream is = null;
    if (gzipEnabled)
    {
      is = new DataInputStream(new GZIPInputStream(urlConn.getInputStream()));
    }
    else
    {
      is = new DataInputStream(urlConn.getInputStream());
    }

    lastCommand = "GET " + file;
    lastResponse = "150 Opening data connection.\n";
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    return new BufferedInputStream(is);
  }

  /**
   * Asks for the file from byte offset startPos through c=GETRESUME&o=startPos; for example
   * startPos 1048576 continues after the first 1 MiB already on disk.
   */
  public BufferedInputStream retrieveResume(String file, long startPos) throws IOException
  {
    if (quiet)
    {
    }
    String url = buildCommandUrl("&f=" + java.net.URLEncoder.encode(file, "UTF-8") + "&c=GETRESUME&o=" + startPos);
    if (debug)
    {
      System.out.println("GETRESUME");
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    DataInputStream is = null;
    if (gzipEnabled)
    {
      is = new DataInputStream(new GZIPInputStream(urlConn.getInputStream()));
    }
    else
    {
      is = new DataInputStream(urlConn.getInputStream());
    }

    lastCommand = "GETRESUME " + file;
    lastResponse = "150 Opening data connection.\n";
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    return new BufferedInputStream(is);
  }

  /**
   * Builds the same GETRESUME request as retrieveResume from startPos; in debug mode the full URL
   * is printed instead of the command name.
   */
  public BufferedInputStream retrieveSegment(String file, long startPos, long amount) throws IOException
  {
    if (quiet)
    {
    }
    String url = buildCommandUrl("&f=" + java.net.URLEncoder.encode(file, "UTF-8") + "&c=GETRESUME&o=" + startPos);
    if (debug)
    {
      System.out.println(url);
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    DataInputStream is = null;
    if (gzipEnabled)
    {
      is = new DataInputStream(new GZIPInputStream(urlConn.getInputStream()));
    }
    else
    {
      is = new DataInputStream(urlConn.getInputStream());
    }

    lastCommand = "GETRESUME " + file;
    lastResponse = "150 Opening data connection.\n";
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    return new BufferedInputStream(is);
  }

  public BufferedWriter openAsciiWriter(String file) throws IOException
  {

    return null;
  }

  /**
   * Any line starting with "5" fails the command, because replyOk starts true and is never set
   * back; reply lines are appended to lastResponse, which is not cleared first.
   */
  public void moveFiles() throws IOException, LogException
  {
    if (quiet)
    {
    }
    String url = buildCommandUrl("&c=MOVE");
    if (debug)
    {
      System.out.println("MOVE");
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader is = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String input = "";
    lastCommand = "MOVE ";
    boolean replyOk = true;
    while ((input = is.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(input);
      }
      if (input.startsWith("5"))
      {
        replyOk = false;
      }
      lastResponse += input + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, "Moving files to server...");
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * With inDirectory only the part after the last "/" is sent as f, for example "/a/b/c.txt"
   * becomes "c.txt", while d still carries currentDir. replyOk starts false, so an empty reply
   * also throws, and only the last line decides.
   */
  public void deleteFile(String file, boolean inDirectory) throws IOException, LogException
  {
    if (quiet)
    {
    }
    if (debug)
    {
      System.out.println("DELE " + file);
    }
    URL workURL = buildUrl("DELE", "", inDirectory ? file.substring(file.lastIndexOf("/") + 1, file.length()) : file, "");
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader server = null;
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    lastCommand = "DELE " + file;
    String line = null;
    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * Any reply line starting with "5" fails it; the reply is not logged.
   */
  public void deleteLocal() throws IOException, LogException
  {
    if (quiet)
    {
    }
    String url = buildCommandUrl("&c=DELETELOCAL");
    if (debug)
    {
      System.out.println("DELETELOCAL");
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader is = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String input = "";
    lastCommand = "DELETELOCAL ";
    boolean replyOk = true;
    while ((input = is.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(input);
      }
      if (input.startsWith("5"))
      {
        replyOk = false;
      }
      lastResponse += input + "\n";
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * Same pattern as deleteLocal with c=SAVELOCAL.
   */
  public void saveLocal() throws IOException, LogException
  {
    if (quiet)
    {
    }
    String url = buildCommandUrl("&c=SAVELOCAL");
    if (debug)
    {
      System.out.println("SAVELOCAL");
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader is = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String input = "";
    lastCommand = "SAVELOCAL ";
    boolean replyOk = true;
    while ((input = is.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(input);
      }
      if (input.startsWith("5"))
      {
        replyOk = false;
      }
      lastResponse += input + "\n";
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  public boolean isResumeSupported()
  {
    return resumeSupported;
  }

  /**
   * Resolution order: resumeAllowed false gives false, resumeKnown gives true without a request,
   * otherwise only the first reply line is read and must equal "true" after trimming. An empty
   * body makes readLine return null, the trim call throw, and the catch turn that into "", which
   * means false.
   */
  private boolean testResume() throws IOException
  {
    if (quiet)
    {
    }
    if (!resumeAllowed)
    {
      return false;
    }
    if (resumeKnown)
    {
      return true;
    }

    String url = buildCommandUrl("&c=TESTRESUME");
    if (debug)
    {
      System.out.println("TESTRESUME");
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader server = null;
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String servletResume = "";
    try
    {
      servletResume = server.readLine().trim();
    }
    catch (Exception ex)
    {
      servletResume = "";
    }
    finally
    {
      server.close();
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (servletResume.equals("true"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Stores the c=CONC URL in lastUrl and logs a fixed 150 reply; no connection is opened and null
   * is returned, so the URL is reached through getUrl.
   */
  public BufferedOutputStream storeConcurrent(String path, int streamId) throws IOException
  {
    lastCommand = "CONC " + path;
    lastResponse = "150 Opening data connection.\n";
    String url = buildCommandUrl("&frs=" + resumeSupported + "&f=" + java.net.URLEncoder.encode(path, "UTF-8") + "&c=CONC");
    lastUrl = new URL(url);
    if (debug)
    {
      System.out.println(lastCommand);
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    return null;
  }

  /**
   * Like storeConcurrent with c=PUT; because c is the last parameter here, toAppendUrl can turn
   * this URL into an append request.
   */
  public BufferedOutputStream storeFile(String path) throws IOException
  {
    lastCommand = "STOR " + path;
    lastResponse = "150 Opening data connection.\n";
    String url = buildCommandUrl("&frs=" + resumeSupported + "&f=" + java.net.URLEncoder.encode(path, "UTF-8") + "&c=PUT");
    lastUrl = new URL(url);
    if (debug)
    {
      System.out.println(lastCommand);
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    return null;
  }

  /**
   * so and ss carry startPos and amount and follow c=PUTSEGMENT; lastCommand records both numbers,
   * e.g. "STOS /f.bin 0 4096".
   */
  public BufferedOutputStream storeSegment(String path, long startPos, long amount) throws IOException
  {
    lastCommand = "STOS " + path + " " + startPos + " " + amount;
    lastResponse = "150 Opening data connection.\n";
    String url = buildCommandUrl("&frs=" + resumeSupported + "&f=" + java.net.URLEncoder.encode(path, "UTF-8") + "&c=PUTSEGMENT" + "&so=" + startPos + "&ss=" + amount);
    lastUrl = new URL(url);
    if (debug)
    {
      System.out.println(lastCommand);
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    return null;
  }

  public BufferedWriter openAsciiUpload(String file) throws IOException
  {

    return null;
  }

  /**
   * Like storeFile but with c=APPE, built directly instead of through toAppendUrl.
   */
  public BufferedOutputStream appendFile(String path) throws IOException
  {
    lastCommand = "APPE " + path;
    lastResponse = "150 Opening data connection.\n";
    String url = buildCommandUrl("&frs=" + resumeSupported + "&f=" + java.net.URLEncoder.encode(path, "UTF-8") + "&c=APPE");
    lastUrl = new URL(url);
    if (debug)
    {
      System.out.println(lastCommand);
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    return null;
  }

  /**
   * Sends an empty la value.
   */
  public BufferedInputStream listNames() throws IOException
  {
    return listNamesIn("");
  }

  /**
   * The one-argument URLEncoder.encode uses the platform default encoding, unlike the UTF-8 used
   * elsewhere; lastCommand is not updated, only the NLST text is logged. The caller owns and
   * closes the returned stream.
   */
  public BufferedInputStream listNamesIn(String dir) throws IOException
  {
    if (quiet)
    {
    }
    String url = buildCommandUrl("&la=" + java.net.URLEncoder.encode(dir) + "&c=" + "NLST");
    if (debug)
    {
      System.out.println("NLST " + dir);
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    DataInputStream is = null;
    if (gzipEnabled)
    {
      is = new DataInputStream(new GZIPInputStream(urlConn.getInputStream()));
    }
    else
    {
      is = new DataInputStream(urlConn.getInputStream());
    }

    String cmd = "NLST " + dir;
    lastResponse = "150 Opening ASCII data connection for file list.\n";
    if (logger != null)
    {
      logger.log(Level.INFO, cmd);
      logger.log(Level.INFO, lastResponse);
    }

    return new BufferedInputStream(is);
  }

  public BufferedInputStream listFiles() throws IOException
  {
    return listFilesIn("");
  }

  /**
   * Same request shape as listNamesIn with c=LIST; lastCommand is set to "LIST" without the
   * directory.
   */
  public BufferedInputStream listFilesIn(String dir) throws IOException
  {
    if (quiet)
    {
    }

    String url = buildCommandUrl("&la=" + java.net.URLEncoder.encode(dir) + "&c=LIST");
    if (debug)
    {
      System.out.println("LIST");
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    DataInputStream is = null;
    if (gzipEnabled)
    {
      is = new DataInputStream(new GZIPInputStream(urlConn.getInputStream()));
    }
    else
    {
      is = new DataInputStream(urlConn.getInputStream());
    }

    lastCommand = "LIST";
    lastResponse = "150 Opening ASCII data connection for file list.\n";
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    return new BufferedInputStream(is);
  }

  /**
   * currentDir is replaced only after the reply passes, so a failed change keeps the old directory
   * in d; the new value is stored exactly as passed, relative or not.
   */
  public void changeDir(String dir) throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "CWD " + dir;

    String url = buildCommandUrl("&c=CHDIR&nd=" + URLEncoder.encode(dir, "UTF-8"));
    if (debug)
    {
      System.out.println(lastCommand);
    }
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader server = null;
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;
    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
    currentDir = dir;
  }

  /**
   * Sends both names URL-encoded as of and nf in one request; lastCommand records the RNFR and
   * RNTO pair on two lines.
   */
  public void rename(String src, String dest) throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "RNFR " + src + "\n" + "RNTO " + dest;
    String oldName = java.net.URLEncoder.encode(src, "UTF-8");
    String newName = java.net.URLEncoder.encode(dest, "UTF-8");
    String url = buildCommandUrl("&c=RENAME&of=" + oldName + "&nf=" + newName);
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader server = null;
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * The SITE argument travels URL-encoded in st; only the last reply line decides success.
   */
  public void sendSite(String site) throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "SITE " + site;
    String url = buildCommandUrl("&c=SITE&st=" + URLEncoder.encode(site, "UTF-8"));
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader server = null;
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * The byte count travels as o; an empty reply throws because replyOk starts false.
   */
  public void allocate(long bytes) throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "ALLO " + bytes;
    String url = buildCommandUrl("&c=ALLO&o=" + bytes);
    URL workURL = new URL(url);
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader server = null;
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * Returns true only when the mode changed; nothing is sent, the new value reaches the servlet as
   * b with the next request.
   */
  public boolean enableBinaryMode() throws IOException
  {
    if (binaryMode == false)
    {
      binaryMode = true;
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean disableBinaryMode() throws IOException
  {
    if (binaryMode == true)
    {
      binaryMode = false;
      return true;
    }
    else
    {
      return false;
    }
  }

  public void reset() throws IOException
  {
  }

  /**
   * Uses servletUrl directly, so the request carries no sid or credentials, and
   * configureConnection is not called, so no PS or IP header, cookies or read timeout are applied.
   * Returns the whole reply text.
   */
  public String getCertInfo() throws IOException
  {
    if (quiet)
    {
    }
    String url = servletUrl + "c=CERTINFO";

    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    while ((line = server.readLine()) != null)
    {
      lastResponse += line + "\n";
    }
    resp = lastResponse;
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }

    return resp;
  }

  /**
   * Takes the text between the first and last double quote of the whole reply and drops one
   * trailing separator: "257 \"/pub/\"" gives "/pub", and "257 \"/\"" gives an empty string. A
   * reply without quotes makes substring throw.
   */
  public void printWorkingDir() throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "PWD";
    String resp = "";
    String url = buildCommandUrl("&c=PWD");

    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
    resp = lastResponse.substring(lastResponse.indexOf("\"") + 1, lastResponse.lastIndexOf("\""));
    if (resp.endsWith(pathSeparator))
    {
      resp = resp.substring(0, resp.length() - 1);
    }
    currentDir = resp;
  }

  /**
   * Sends c=NOOP; only the last reply line decides success and an empty reply throws.
   */
  public void noop() throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "NOOP";
    String url = buildCommandUrl("&c=NOOP");

    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    resp = lastResponse;
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * Sends the raw command URL-encoded in qc; logging is skipped for commands containing "FSEVT",
   * though lastCommand and lastResponse are still updated.
   */
  public void quote(String ftpCmd) throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = ftpCmd;
    String url = buildCommandUrl("&c=QUOTE&qc=" + java.net.URLEncoder.encode(ftpCmd, "UTF-8"));

    if (debug)
    {
      System.out.println("QUOTE:" + lastCommand);
    }
    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null && lastCommand.indexOf("FSEVT") == -1)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * currentDir is not changed here, so d keeps the old directory until changeDir or
   * printWorkingDir updates it.
   */
  public void changeToParentDir() throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "CDUP";
    String url = buildCommandUrl("&c=CDUP");

    if (debug)
    {
      System.out.println(lastCommand);
    }
    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   *
   * @param zipCompression valor da compression em inteiro
   * @param zipLimit limit of split in bytes
   * @throws LogException
   */
  public void zipFiles(String fileName, String files, int zipCompression, long zipLimit) throws IOException, LogException
  {
    // zfc, zfn and zfl carry compression, archive name and split limit in the URL, while the file
    // list goes in the POST body as zipFiles.
    if (quiet)
    {
    }
    lastCommand = "ZIP";

    String params = "&zfc=" + zipCompression;
    params = params + "&zfn=" + fileName;
    params = params + "&zfl=" + zipLimit;
    String url = buildCommandUrl(params
            + "&c=ZIP");

    if (debug)
    {
      System.out.println(lastCommand);
    }
    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    // setDoOutput must precede getOutputStream; writing a body makes HttpURLConnection send a
    // POST, and the body is closed before getInputStream sends the request and reads the reply.
    urlConn.setDoInput(true);
    urlConn.setDoOutput(true);
    urlConn.setUseCaches(false);
    urlConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
    // DataOutputStream.writeBytes writes only the low byte of each char.
    wr.writeBytes("zipFiles=" + files.trim());
    wr.flush();
    wr.close();

    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * ea and es carry the address and file count in the URL, and the file name goes in the POST body
   * as en; lastCommand records all three.
   */
  public void sendEmail(String emailAddress, int numOfFiles, String file) throws IOException, LogException
  {
    lastCommand = "SNDEML " + emailAddress + " " + numOfFiles + " " + file;
    String params = "&ea=" + emailAddress;
    params = params + "&es=" + numOfFiles;
    String url = buildCommandUrl(params + "&c=SNDEML");

    if (debug)
    {
      System.out.println(lastCommand);
    }
    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    urlConn.setDoInput(true);
    urlConn.setDoOutput(true);
    urlConn.setUseCaches(false);
    urlConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
    wr.writeBytes("en=" + file.trim());
    wr.flush();
    wr.close();

    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }
    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * Unlike the other commands it throws at the first line starting with "5" and reads no further,
   * and the logged reply text is only the final value of line.
   */
  public void makeDir(String dir) throws IOException, LogException
  {
    if (quiet)
    {
    }
    lastCommand = "MKDIR " + dir;
    String url = buildCommandUrl("&nd=" + java.net.URLEncoder.encode(dir, "UTF-8") + "&c=MKDIR");

    if (debug)
    {
      System.out.println(lastCommand);
    }
    URL workURL = new URL(url);
    BufferedReader server = null;

    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    String line = null;
    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
        throw new LogException(lastCommand);
      }
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, line);
    }
  }

  /**
   * Built through buildUrl with RMDIR, so dir goes in nd with empty f and st; only the last reply
   * line decides success.
   */
  public void removeDir(String dir) throws IOException, LogException
  {
    if (quiet)
    {
    }
    if (debug)
    {
      System.out.println("RMD " + dir);
    }
    URL workURL = buildUrl("RMDIR", dir, "", "");
    URLConnection urlConn = workURL.openConnection();
    configureConnection(urlConn);
    BufferedReader server = null;
    server = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    String resp = "";
    lastResponse = "";
    lastCommand = "RMD " + dir;
    String line = null;

    boolean replyOk = false;
    while ((line = server.readLine()) != null)
    {
      if (debug)
      {
        System.out.println(line);
      }
      if (line.startsWith("5"))
      {
        replyOk = false;
      }
      else
      {
        replyOk = true;
      }
      lastResponse += line + "\n";
    }
    if (logger != null)
    {
      logger.log(Level.INFO, lastCommand);
      logger.log(Level.INFO, lastResponse);
    }

    if (isCloseAfter())
    {
      ((HttpURLConnection) urlConn).disconnect();
    }
    if (replyOk == false)
    {
      throw new LogException(lastCommand);
    }
  }

  /**
   * Extracts a query from an URI
   */
  private String extractQuery(String uri)
  {
    if (uri != null && uri.contains("?"))
    {
      String uri2 = uri.trim();
      if (uri2.indexOf("?") >= uri2.length() - 1)
      {
        return "";
      }
      else
      {
        return uri2.substring(uri2.indexOf("?") + 1);
      }
    }
    else
    {
      return "";
    }
  }

  private String stripQuery(String uri)
  {
    if (uri == null)
    {
      return null;
    }
    if (!uri.contains("?"))
    {
      return uri;
    }
    else
    {
      String uri2 = uri.trim();
      if (uri2.indexOf("?") >= uri2.length() - 1)
      {
        return uri2;
      }
      else
      {
        return uri2.substring(0, uri2.indexOf("?") + 1);
      }
    }
  }

  public URL buildUrl(String command, String dir, String fileName, String startPos) throws MalformedURLException, UnsupportedEncodingException
  {
    String tmp = stripQuery(servletUrl);
    String query = extractQuery(servletUrl);
    // The millisecond timestamp is the r value, the r2 value, the shift key for credentials and
    // the encryption passphrase, so two calls give different URLs for the same command.
    String r = new java.util.Date().getTime() + "";

    String baseToEnc = r;

    if (!queryMode)
    {
      query = query + "r=" + r + "&";
    }

    String url = query + "sid=" + sessionId + "&gz=" + gzipEnabled + "&b=" + binaryMode;
    // r2 carries the plain timestamp while the shift key becomes the timestamp with a fixed
    // prefix.
    if (versionOk)
    {
      url = url + "&r2=" + baseToEnc;
      r = "8339" + r;
    }
    if (!queryMode)
    {
      // Each credential is shifted with key r by shiftChars and then URL-encoded.
      url = url + "&u=" + URLEncoder.encode(shiftChars(user, r), "UTF-8") + "&h=" + URLEncoder.encode(shiftChars(host, r), "UTF-8") + "&p=" + URLEncoder.encode(shiftChars(password, r), "UTF-8");
    }
    url = url + "&psv=" + passiveValue + "&prt=" + port + "&d=" + URLEncoder.encode(
            currentDir, "UTF-8") + "&nd=" + URLEncoder.encode(dir, "UTF-8") + "&f=" + URLEncoder.encode(fileName, "UTF-8") + "&st=" + URLEncoder.encode(startPos, "UTF-8") + "&c=" + command;
    // The MD5 hex of the plain query is prepended as md5, then the whole query is encrypted with
    // the timestamp as passphrase, so only qk and q are sent.
    if (secureVersion)
    {
      String md5 = BufferHasher.md5Hex(url.getBytes("UTF-8"));
      url = "md5=" + md5 + "&" + url;
      url = "qk=" + baseToEnc + "&q=" + Encryptor.forPassPhrase(baseToEnc).encrypt(url);
    }
    //tmp includes the '?' (ex: http:/here/ftpproxy?)
    lastUrl = new URL(tmp + url);
    return lastUrl;
  }

  /**
   * Same query layout as buildUrl up to d, after which the caller's fragment is appended as-is, so
   * it must start with "&"; null adds nothing. Unlike buildUrl it returns a String and leaves
   * lastUrl unchanged.
   */
  public String buildCommandUrl(String cmd) throws MalformedURLException, UnsupportedEncodingException
  {
    String tmp = stripQuery(servletUrl);
    String query = extractQuery(servletUrl);
    String r = new java.util.Date().getTime() + "";

    String baseToEnc = r;

    if (!queryMode)
    {
      query = query + "r=" + r + "&";
    }

    String url = query + "sid=" + sessionId + "&gz=" + gzipEnabled + "&b=" + binaryMode;
    if (versionOk)
    {
      url = url + "&r2=" + baseToEnc;
      r = "8339" + r;
    }
    if (!queryMode)
    {
      url = url + "&u=" + URLEncoder.encode(shiftChars(user, r), "UTF-8") + "&h=" + URLEncoder.encode(shiftChars(host, r), "UTF-8") + "&p=" + URLEncoder.encode(shiftChars(password, r), "UTF-8");
    }
    url = url + "&psv=" + passiveValue + "&prt=" + port + "&d=" + URLEncoder.encode(
            currentDir, "UTF-8");
    if (cmd != null)
    {
      url += cmd;
    }

    //asked for secure servlet?
    if (secureVersion)
    {
      String md5 = BufferHasher.md5Hex(url.getBytes("UTF-8"));
      url = "md5=" + md5 + "&" + url;
      url = "qk=" + baseToEnc + "&q=" + Encryptor.forPassPhrase(baseToEnc).encrypt(url);
    }

    //tmp includes the '?' (ex: http:/here/ftpproxy?)
    return tmp + url;
  }

  /**
   * Builds an unencrypted GET URL by hand in the layout buildCommandUrl uses outside query mode
   * without versionOk, prints it and opens it.
   */
  public static void main(String args[]) throws Exception
  {
    String temp = "http://www.transfer.example/uftps/ftpservlet?";
    String r = "" + new Date().getTime();
    String urlTest = temp
            + "r=" + r + "&sid=SESSION_ID_PLACEHOLDER&gz=false&b=true&u="
            + URLEncoder.encode(shiftChars("testuser", r), "UTF-8")
            + "&h=" + URLEncoder.encode(shiftChars("www.transfer.example", r), "UTF-8") + "&p=" + URLEncoder.encode(shiftChars("PASSWORD_PLACEHOLDER", r), "UTF-8")
            + "&psv=1&prt=21&d=" + URLEncoder.encode("", "UTF-8");
    urlTest += "c=GET&f=" + URLEncoder.encode("/filesdfgsdfg.wav", "UTF-8");

    System.out.println("\noriginal: " + urlTest);
    URL url = new URL(urlTest);
    System.out.println("\nURL object: " + url.toExternalForm());

    URLConnection urlConn = url.openConnection();
    // Opening the input stream sends the request; the reader itself is discarded.
    new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
    System.out.println("\nURL object: " + urlConn.getURL());
  }

  /**
   * Parse a query into a map of key/values
   *
   * @throws UnsupportedEncodingException should never really occurr
   */
  public static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException
  {
    // Splits on "&", drops pieces without "=" and URL-decodes key and value; a later duplicate
    // replaces the earlier value, so "a=1&b&a=2" gives {a=2}. A null query gives an empty map.
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (query != null)
    {
      String[] params = query.split("&");
      for (String param : params)
      {
        int ind = param.indexOf("=");
        if (ind != -1)
        {
          map.put(java.net.URLDecoder.decode(param.substring(0, ind), "UTF-8"), java.net.URLDecoder.decode(param.substring(ind + 1), "UTF-8"));
        }
      }
    }
    return map;
  }

  /**
   * Turns an upload URL into an append by replacing everything after the last "=" with APPE:
   * "...&f=x.bin&c=PUT" becomes "...&f=x.bin&c=APPE". For an encrypted URL q is decrypted with qk,
   * changed the same way, given a fresh md5 and encrypted again with the same qk. Null gives null.
   */
  public static URL toAppendUrl(URL url) throws MalformedURLException, UnsupportedEncodingException
  {
    if (url == null)
    {
      return null;
    }
    Map<String, String> params = parseQuery(url.getQuery());
    String retval = url.toString();

    if (params.containsKey("qk") && params.containsKey("q"))
    {
      retval = Encryptor.forPassPhrase(params.get("qk")).decrypt(params.get("q"));

      // Drops the leading md5 parameter before the command is replaced, since that hash is
      // recomputed over the changed query.
      retval = retval.substring(retval.indexOf("&") + 1);
      retval = retval.substring(0, retval.lastIndexOf("=") + 1) + "APPE";
      retval = "md5=" + BufferHasher.md5Hex(retval.getBytes("UTF-8")) + "&" + retval;
      retval = "qk=" + params.get("qk") + "&q=" + Encryptor.forPassPhrase(params.get("qk")).encrypt(retval);
      retval = url.toString().substring(0, url.toString().indexOf("?") + 1) + retval;
    }
    else
    {
      retval = url.toString().substring(0, url.toString().lastIndexOf("=") + 1) + "APPE";
    }

    return new URL(retval);
  }

  public void setRetries(int retries)
  {
  }

  /**
   *
   * @param timeout Value in miliseconds to be used as timeout
   */
  public void setTimeout(int timeout)
  {
    // Applies to connections configured after the call; connections already open keep their
    // timeout.
    this.timeout = timeout;
  }

  public void setTransferType(int transferType)
  {
    //not used
  }

  /**
   * Progress is not tracked here, so this and the next two getters always return -1.
   */
  public int getRemaining()
  {
    return -1;
  }

  public int getProgress()
  {
    return -1;
  }

  public int getSize()
  {
    return -1;
  }

  /**
   * Adds to each character of s the key character at the same index modulo the key length, then
   * folds the sum into printable ASCII 33 to 126 excluding the double and single quote.
   */
  private static String shiftChars(String s, String r)
  {
    // An empty key returns s unchanged, which also avoids a modulo by zero.
    if (r.equals(""))
    {
      return s;
    }
    char[] a = r.toCharArray();
    char[] b = s.toCharArray();
    for (int i = 0; i < b.length; i++)
    {
      int t = b[i] + a[i % a.length];
      // Sums up to 32 wrap to the top of the range (32 gives 126), sums above 126 drop by 94 ('z'
      // 122 plus '9' 57 is 179, giving 85 'U'), and a quote adds the key character again: 'G' 71
      // plus '9' 57 is 128, then 34, then 91 '['.
      while (t <= 32 || t > 126 || t == 34 || t == 39)
      {
        if (t <= 32)
        {
          t = 126 - Math.abs(32 - t);
        }
        else if (t > 126)
        {
          t = t - 94;
        }
        else
        {
          t = t + a[i % a.length];
        }
      }
      b[i] = (char) t;
    }
    return new String(b);
  }

  public boolean isPsEnabled()
  {
    return psEnabled;
  }

  public void setPsEnabled(boolean psEnabled)
  {
    this.psEnabled = psEnabled;
  }

  public boolean isCompressed()
  {
    return gzipEnabled;
  }

  public void setCompressed(boolean gzipEnabled)
  {
    this.gzipEnabled = gzipEnabled;
  }

  public void setResumeAllowed(boolean resumeAllowed)
  {
    this.resumeAllowed = resumeAllowed;
  }

  public boolean isResumeAllowed()
  {
    return resumeAllowed;
  }

  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

  /**
   * When true, commands disconnect their HttpURLConnection after reading the reply.
   */
  public void setCloseAfter(boolean closeAfter)
  {
    this.closeAfter = closeAfter;
  }

  public boolean isCloseAfter()
  {
    return closeAfter;
  }

  public String getSessionId()
  {
    return sessionId;
  }

  /**
   * Every URL built afterwards carries this value as sid, whether or not login ran.
   */
  public void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
  }

  public boolean isResumeKnown()
  {
    return resumeKnown;
  }

  /**
   * True makes testResume report support without sending TESTRESUME.
   */
  public void setResumeKnown(boolean resumeKnown)
  {
    this.resumeKnown = resumeKnown;
  }

  public String getStatus()
  {
    return statusText;
  }

  /**
   * login sets this from reply lines starting with "220".
   */
  public void setStatus(String statusText)
  {
    this.statusText = statusText;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getHost()
  {
    return host;
  }
}
