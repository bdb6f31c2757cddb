/*
 * Stand-in for the FileCatalyst HTTP servlet ("ftpservlet") that unlimited.core.ftp.ServletFtpClient talks to.
 * It serves a root folder of this machine to one user: the requests ServletFtpClient sends (c=SERVLETVERSION,
 * LOGIN, QUOTE with the FTP commands FtpClient sends, PWD, CHDIR, CDUP, NOOP, MKDIR, RMDIR, DELE, RENAME, SITE,
 * ALLO, LIST, NLST, GET/GETRESUME, PUT/APPE, TESTRESUME, QUIT), secure-mode queries (qk/q) included, over http,
 * or https when given a keystore.
 *
 *   java -cp 'target/classes:target/lib/*' unlimited.stubs.FtpServletStandIn port root user password [keystore storepass]
 */
package unlimited.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import unlimited.core.util.BufferHasher;
import unlimited.core.util.Encryptor;
import unlimited.core.util.FileUtils;

public class FtpServletStandIn {

    /** At least "3.0": the client then encrypts its queries (qk/q). */
    static final String VERSION = "3.0";
    static final String SYSTEM = "UNIX Type: L8 FileCatalyst Server v" + VERSION + " (servlet stand-in)";

    private final Path root;
    private final String user;
    private final String password;
    /** session id -> current folder, "/" being the root folder */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** session id -> status of its last FXP */
    private final Map<String, String> fxpStatus = new ConcurrentHashMap<String, String>();

    public FtpServletStandIn(File root, String user, String password) throws IOException {
        this.root = root.getCanonicalFile().toPath();
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 6) {
            System.err.println("usage: FtpServletStandIn port root user password [keystore storepass]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3],
                args.length == 6 ? args[4] : null, args.length == 6 ? args[5] : null);
        System.out.println((server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:"
                + server.getAddress().getPort() + "/servlet/ftpservlet serving " + args[1]);
    }

    /**
     * Starts a stand-in on 127.0.0.1 (port 0 = any free port, read it from getAddress()); https when a keystore
     * is given. Stop it with stop(0).
     */
    public static HttpServer start(int port, File root, String user, String password, String keystore, String storePass)
            throws Exception {
        final FtpServletStandIn servlet = new FtpServletStandIn(root, user, password);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(address, 50);
        } else {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storePass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storePass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", exchange -> {
            try {
                servlet.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ftpservlet");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        if (q.containsKey("qk") && q.containsKey("q")) {
            // secure mode: q = encrypt("md5=<md5 of the rest>&<rest>") keyed by qk
            String plain;
            try {
                plain = Encryptor.forPassPhrase(q.get("qk")).decrypt(q.get("q"));
            } catch (IllegalArgumentException e) {
                plain = "";
            }
            int amp = plain.indexOf('&');
            String rest = plain.substring(amp + 1);
            if (amp < 4 || !plain.startsWith("md5=") || !plain.substring(4, amp).equalsIgnoreCase(BufferHasher.md5Hex(rest.getBytes(StandardCharsets.UTF_8)))) {
                reply(ex, 400, "501 Bad query.");
                return;
            }
            q = parse(rest);
        }
        String c = q.getOrDefault("c", "");
        String sid = q.getOrDefault("sid", "");
        String cwd = sessions.get(sid);
        if (c.equals("SERVLETVERSION")) {
            reply(ex, 200, VERSION);
        } else if (c.equals("LOGIN")) {
            login(ex, q);
        } else if (c.equals("QUIT")) {
            sessions.remove(sid);
            reply(ex, 200, "221 Goodbye.");
        } else if (c.equals("QUOTE") && q.getOrDefault("qc", "").trim().equalsIgnoreCase("SYST")) {
            reply(ex, 200, "215 " + SYSTEM);
        } else if (c.equals("QUOTE") && q.getOrDefault("qc", "").trim().equalsIgnoreCase("FXP") && cwd != null) {
            // the status of the session's last FXP: finished cancelled failed "message" bytes size kbps files elapsedMillis
            reply(ex, 200, fxpStatus.containsKey(sid) ? "200 " + fxpStatus.get(sid) : "550 No server to server copy.");
        } else if (cwd == null) {
            fail(ex, c, "530 Not logged in.");
        } else {
            try {
                command(ex, c, q, sid, cwd);
            } catch (IOException | RuntimeException e) {
                fail(ex, c, "550 " + (e instanceof NoSuchFileException ? "No such file or folder." : e.getMessage()));
            }
        }
    }

    /** an error as each kind of request reports it: a reply line, an HTTP status for data, "error" for uploads */
    private static void fail(HttpExchange ex, String c, String msg) throws IOException {
        if (c.equals("PUT") || c.equals("APPE")) {
            reply(ex, 200, "error " + msg);
        } else {
            reply(ex, isData(c) ? 404 : 200, msg);
        }
    }

    private static boolean isData(String c) {
        return c.equals("GET") || c.equals("GETRESUME") || c.equals("LIST") || c.equals("NLST");
    }

    /** u, h, p come shifted by the time key (ServletFtpClient.shiftChars): shift ours the same way and compare. */
    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = q.containsKey("r2") ? "8339" + q.get("r2") : q.getOrDefault("r", "");
        if (!shift(user, key).equals(q.get("u")) || !shift(password, key).equals(q.get("p"))) {
            reply(ex, 200, "530 Login incorrect.");
            return;
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, "/");
        reply(ex, 200, "220 FileCatalyst Server v" + VERSION + " (servlet stand-in) ready.", "230 User " + user + " logged in.",
                "PWD", "257 \"/\" is current directory.", "SID " + sid);
    }

    static String shift(String s, String r) {
        if (r.equals("")) {
            return s;
        }
        char[] a = r.toCharArray();
        char[] b = s.toCharArray();
        for (int i = 0; i < b.length; i++) {
            int t = b[i] + a[i % a.length];
            while (t <= 32 || t > 126 || t == 34 || t == 39) {
                if (t <= 32) {
                    t = 126 - Math.abs(32 - t);
                } else if (t > 126) {
                    t = t - 94;
                } else {
                    t = t + a[i % a.length];
                }
            }
            b[i] = (char) t;
        }
        return new String(b);
    }

    private void command(HttpExchange ex, String c, Map<String, String> q, String sid, String cwd) throws IOException {
        boolean gz = "true".equals(q.get("gz"));
        switch (c) {
            case "PWD":
                reply(ex, 200, "257 \"" + cwd + "\" is current directory.");
                break;
            case "CHDIR":
            case "CDUP":
                String dir = virtual(cwd, c.equals("CDUP") ? ".." : q.getOrDefault("nd", ""));
                if (!Files.isDirectory(real(dir))) {
                    throw new IOException(dir + ": not a folder");
                }
                sessions.put(sid, dir);
                reply(ex, 200, "250 Folder changed to " + dir + ".");
                break;
            case "NOOP":
                reply(ex, 200, "200 NOOP ok.");
                break;
            case "MKDIR":
                String made = virtual(cwd, q.getOrDefault("nd", ""));
                Files.createDirectories(real(made));
                reply(ex, 200, "257 \"" + made + "\" created.");
                break;
            case "RMDIR":
                Path folder = real(virtual(cwd, q.getOrDefault("nd", "")));
                if (!Files.isDirectory(folder)) {
                    throw new IOException(q.get("nd") + ": not a folder");
                }
                Files.delete(folder);
                reply(ex, 200, "250 RMD ok.");
                break;
            case "DELE":
                Path file = real(virtual(cwd, q.getOrDefault("f", "")));
                if (Files.isDirectory(file)) {
                    throw new IOException(q.get("f") + ": is a folder");
                }
                Files.delete(file);
                reply(ex, 200, "250 DELE ok.");
                break;
            case "RENAME":
                Files.move(real(virtual(cwd, q.getOrDefault("of", ""))), real(virtual(cwd, q.getOrDefault("nf", ""))));
                reply(ex, 200, "250 Rename successful.");
                break;
            case "SITE":
                String[] site = q.getOrDefault("st", "").trim().split("\\s+", 3);
                if (site.length == 3 && site[0].equalsIgnoreCase("CHMOD")) {
                    Files.setPosixFilePermissions(real(virtual(cwd, site[2])),
                            PosixFilePermissions.fromString(permissions(Integer.parseInt(site[1], 8))));
                    reply(ex, 200, "200 SITE CHMOD ok.");
                } else {
                    reply(ex, 200, "502 SITE " + site[0] + " not implemented.");
                }
                break;
            case "ALLO":
                long wanted = Long.parseLong(q.getOrDefault("o", "0"));
                reply(ex, 200, Files.getFileStore(real(cwd)).getUsableSpace() >= wanted ? "200 ALLO ok." : "552 Not enough space.");
                break;
            case "TESTRESUME":
                reply(ex, 200, "true");
                break;
            case "QUOTE":
                reply(ex, 200, quote(q.getOrDefault("qc", "").trim(), cwd));
                break;
            case "LIST":
            case "NLST":
                List<String> lines = c.equals("LIST") ? list(cwd, q.getOrDefault("la", "")) : names(cwd, q.getOrDefault("la", ""));
                StringBuilder text = new StringBuilder();
                for (String line : lines) {
                    text.append(line).append("\r\n");
                }
                stream(ex, gz, new java.io.ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));
                break;
            case "GET":
            case "GETRESUME":
                Path source = real(virtual(cwd, q.getOrDefault("f", "")));
                try (InputStream in = Files.newInputStream(source)) {
                    in.skip(Long.parseLong(q.getOrDefault("o", "0")));
                    stream(ex, gz, in);
                }
                break;
            case "PUT":
            case "APPE":
                Path target = real(virtual(cwd, q.getOrDefault("f", "")));
                long n;
                try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        c.equals("PUT") ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND)) {
                    n = ex.getRequestBody().transferTo(out);
                }
                reply(ex, 200, "226 " + n + " bytes stored.");
                break;
            case "FXP": // copies f of this session to fxpfile of session fxpsid
                String destination = sessions.get(q.getOrDefault("fxpsid", ""));
                if (destination == null) {
                    throw new IOException("No session " + q.get("fxpsid") + ".");
                }
                long start = System.currentTimeMillis();
                Path copied = Files.copy(real(virtual(cwd, q.getOrDefault("f", ""))), real(virtual(destination, q.getOrDefault("fxpfile", ""))),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                long size = Files.size(copied);
                long elapsed = System.currentTimeMillis() - start;
                fxpStatus.put(sid, "true false false \"\" " + size + " " + size + " " + (elapsed > 0 ? size * 8 / elapsed : 0) + " 1 " + elapsed);
                reply(ex, 200, "226 " + size + " bytes copied.");
                break;
            default:
                reply(ex, 200, "502 " + c + " not implemented.");
        }
    }

    /** The FTP commands FtpClient sends through QUOTE. */
    private String quote(String cmd, String cwd) throws IOException {
        String verb = cmd.split("\\s+", 2)[0].toUpperCase(Locale.ENGLISH);
        String rest = cmd.substring(verb.length()).trim();
        List<String> args = args(rest);
        String name = rest.startsWith("\"") ? args.get(0) : rest;
        SimpleDateFormat mdtm = new SimpleDateFormat("yyyyMMddHHmmss"); // local time, as FtpClient writes and reads it
        switch (verb) {
            case "SETUP": // SETUP <version> <mode> true <tos> "<bind>": the settings taken, as ints; [7] = 0: no compression
                return "200 " + number(args, 1) + " 1 " + number(args, 3) + " 0 0 0 0";
            case "NOOP":
                return "200 NOOP ok.";
            case "SIZE":
                Path sized = real(virtual(cwd, name));
                if (!Files.isRegularFile(sized)) {
                    return "550 " + name + ": not a plain file.";
                }
                return "213 " + Files.size(sized);
            case "MDTM": // MDTM "f" [yyyyMMddHHmmss] or MDTM f
                File dated = real(virtual(cwd, name)).toFile();
                if (!dated.exists()) {
                    return "550 " + name + ": no such file.";
                }
                if (rest.startsWith("\"") && args.size() > 1 && args.get(1).matches("\\d{14}")) {
                    dated.setLastModified(mdtm.parse(args.get(1), new java.text.ParsePosition(0)).getTime());
                }
                return "213 " + mdtm.format(new Date(dated.lastModified()));
            case "MD5": // MD5 "f" [start length]
                Path hashed = real(virtual(cwd, args.get(0)));
                long start = args.size() > 2 ? Long.parseLong(args.get(1)) : 0;
                long length = args.size() > 2 ? Long.parseLong(args.get(2)) : Files.size(hashed);
                return "213 " + md5Hex(hashed, start, length);
            case "MKFILE":
                Path created = real(virtual(cwd, name));
                if (!Files.exists(created)) {
                    Files.createFile(created);
                }
                return "200 " + name + " created.";
            default:
                return "502 " + verb + " not implemented.";
        }
    }

    private static List<String> args(String s) {
        List<String> args = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == ' ') {
                i++;
            } else if (s.charAt(i) == '"') {
                int end = s.indexOf('"', i + 1);
                end = end < 0 ? s.length() : end;
                args.add(s.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = s.indexOf(' ', i);
                end = end < 0 ? s.length() : end;
                args.add(s.substring(i, end));
                i = end;
            }
        }
        return args;
    }

    private static int number(List<String> args, int i) {
        try {
            return Integer.parseInt(args.get(i));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** ls -l lines of a folder (time for the last six months, else year), as ListingParser reads them */
    private List<String> list(String cwd, String la) throws IOException {
        List<String> lines = new ArrayList<String>();
        SimpleDateFormat recent = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
        SimpleDateFormat old = new SimpleDateFormat("MMM dd  yyyy", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        String dir = la.trim().replaceFirst("^(-\\S*\\s*)+", ""); // LIST la="[options] [folder]"
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(real(virtual(cwd, dir)))) {
            for (Path p : entries) {
                File f = p.toFile();
                String perms = PosixFilePermissions.toString(Files.getPosixFilePermissions(p));
                long time = f.lastModified();
                String date = (time <= now && now - time < 183L * 24 * 3600 * 1000 ? recent : old).format(new Date(time));
                lines.add(String.format("%s%s %3d %-8s %-8s %12d %s %s", f.isDirectory() ? "d" : "-", perms, 1, user, user,
                        f.isDirectory() ? 4096 : f.length(), date, f.getName()));
            }
        }
        return lines;
    }

    /** NLST la="[options] [folder]": names, or with -cache "path|mtimeMillis|size" of the files */
    private List<String> names(String cwd, String la) throws IOException {
        boolean cache = false;
        String dir = "";
        for (String arg : la.trim().split("\\s+")) {
            if (arg.startsWith("-")) {
                cache |= arg.equals("-cache");
            } else {
                dir = (dir + " " + arg).trim();
            }
        }
        List<String> lines = new ArrayList<String>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(real(virtual(cwd, dir)))) {
            for (Path p : entries) {
                String path = dir.equals("") ? p.getFileName().toString() : dir + "/" + p.getFileName();
                if (!cache) {
                    lines.add(path);
                } else if (Files.isRegularFile(p)) {
                    lines.add(path + "|" + p.toFile().lastModified() + "|" + Files.size(p));
                }
            }
        }
        return lines;
    }

    private static String permissions(int mode) {
        StringBuilder s = new StringBuilder();
        for (int i = 8; i >= 0; i--) {
            s.append((mode & (1 << i)) == 0 ? '-' : "rwx".charAt((8 - i) % 3));
        }
        return s.toString();
    }

    /** the client's path (relative to the current folder or absolute) as an absolute path under "/" */
    static String virtual(String cwd, String path) {
        return Paths.get(cwd).resolve(path).normalize().toString();
    }

    private Path real(String virtual) {
        return root.resolve(virtual.substring(1));
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String param : query.split("&")) {
                int i = param.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(param.substring(0, i), "UTF-8"), URLDecoder.decode(param.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String... lines) throws IOException {
        byte[] body = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** a body of unknown length, gzipped when the client asked for gz=true */
    private static void stream(HttpExchange ex, boolean gz, InputStream in) throws IOException {
        ex.sendResponseHeaders(200, 0);
        OutputStream out = gz ? new GZIPOutputStream(ex.getResponseBody()) : ex.getResponseBody();
        in.transferTo(out);
        out.close();
    }

    private static String md5Hex(Path file, long start, long length) throws IOException {
        try {
            return FileUtils.getRegionMD5(file.toFile(), start, length);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
