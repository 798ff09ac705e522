/*
 * Stand-in for the GMS server, which cannot be had here. A small working replacement written from
 * the app's own calls (com.elrodex.utils.Client) and the text formats of G's read/write methods:
 * it loads an event from a data folder (stubs/data), keeps it in memory, checks Basic auth, answers
 * every get* from the current state, applies every post* and raises the version that the next
 * getUpdate reports, holds getUpdate up to `timeout` seconds, and serves the web data
 * (http://gms-data.example/GMSdata/<series>/...) zlib-deflated to clients that use it as their
 * HTTP proxy. Only JDK classes; binds to 127.0.0.1 only.
 *
 * Standalone: java stubs/server/GmsServer.java <port> <data folder> [keystore.p12]
 * Tests:      GmsServer s = new GmsServer(0, new File("stubs/data")).start(); s.getPort(); s.requests; s.stop();
 *
 * Key material in stubs/keys (store passwords "KEYSTORE_PASSWORD"), made with:
 *   keytool -genkeypair -alias gms -keyalg RSA -keysize 2048 -validity 7300 -dname CN=127.0.0.1 -ext SAN=IP:127.0.0.1
 *           -keystore server.p12 -storetype PKCS12 -storepass KEYSTORE_PASSWORD
 *   keytool -exportcert -alias gms -keystore server.p12 -storepass KEYSTORE_PASSWORD -rfc -file server.crt
 *   keytool -importcert -noprompt -alias 127.0.0.1 -file server.crt -storetype BKS -keystore 127.0.0.1.bks
 *           -storepass KEYSTORE_PASSWORD -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider
 *           -providerpath bcprov-jdk18on-1.86.jar      (the bcprov that robolectric 4.18.1 brings)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Construction reads the data folder into in-memory state, and start() must follow before any
 * request is served: handle() passes /GMSdata/ paths to web() and deflates the reply, while any
 * other path goes to rest(), which checks the credentials against the role query argument before
 * dispatching. A Fail becomes its own HTTP code, argument, number-format and index errors become
 * 400, and other exceptions become 500. Each post* changes state while holding this object's
 * monitor, and calls raise(), which stamps a version from next() (strictly increasing, never below
 * the current epoch second) and wakes getUpdate requests waiting in update(). The reply pdu()
 * builds lists only matches, inspections, messages and notes whose sid exceeds the client's sid,
 * and stop() clears running and notifies so that held requests return.
 */
public class GmsServer {
    public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";
    static final String[] PHASES = {"Practice", "Qualification", "Elimination"};
    // Indexes of G.Versions, in its order
    static final int EVENTLIST = 0, TEAMS = 1, MANUAL = 2, PITMAP = 3, USERS = 4, GROUPS = 5, AWARDS = 6,
            CHECKLIST = 7, MRUBRICS = 8, PITADMIN = 9, MATCHES = 10, INSPECTIONS = 11, RANKINGS = 12,
            MESSAGES = 13, NOTES = 14, ASSIGNMENTS = 15;
    // Indexes of the first lines of G.EventInfo
    static final int NAME = 0, SERIES = 1, CODE = 2, TIME = 8;

    /** Every request received, as "METHOD uri" (raw, as sent; absolute URI for proxy requests). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The last body received per function (e.g. "postMatchResult"), decoded as UTF-8. */
    public final Map<String, String> lastBody = new ConcurrentHashMap<>();

    private final int requestedPort;
    private final File keyStore;
    private HttpServer server;
    private ExecutorService pool;
    private boolean running;
    boolean verbose;

    // ---- event state, guarded by this ----
    private final String[] info = new String[10];
    private final int[] ver = new int[16];
    private int seq;
    private final Map<String, List<String>> teams = new LinkedHashMap<>();   // team record lines
    private final Map<String, List<String>> awards = new LinkedHashMap<>();  // award record lines
    private final Map<String, User> users = new LinkedHashMap<>();           // by lower-case id
    private final List<Group> groups = new ArrayList<>();
    private final List<String> pitAdmin = new ArrayList<>(), pitMap = new ArrayList<>(), events = new ArrayList<>();
    private final Map<String, List<String>> rubrics = new HashMap<>();
    private final Map<String, List<Match>> schedule = new LinkedHashMap<>();
    private final Map<String, String> rankings = new LinkedHashMap<>();
    private final List<Period> periods = new ArrayList<>();
    private final Map<String, Insp> inspections = new LinkedHashMap<>();
    private final List<String> queue = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, List<Note>> notes = new LinkedHashMap<>();
    private final Map<String, Nomination> nominations = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private byte[] gameManual;
    private String phase, target;
    private int timeOffset, currentPeriod;

    static final class User { String id, roles, name, password; }
    static final class Group { String name; boolean enabled, restricted; int duration; List<String> users = new ArrayList<>(), subs = new ArrayList<>(); }
    static final class Match { int sid; String desc, id; String[] times, score; List<String> teams; List<List<String>> comments; int[] qs; }
    static final class Insp { int sid; String team, state = "Initial", check = "", ri = "", extras = ""; String[] w = {"0", "0", "0"};
        Map<String, String> resp = new LinkedHashMap<>(); List<String> log = new ArrayList<>(); }
    static final class Msg { int sid, duration, filesize; String type, sender, group, to, filename, text; }
    static final class Note { int sid, time; String type, team, user, role, text, file; }
    static final class Period { String name; boolean locked; List<String> initial, re; Map<String, List<Interview>> asg = new LinkedHashMap<>(); int time; }
    static final class Interview { String team, state; List<String> awards = new ArrayList<>(); Map<String, String> ratings = new LinkedHashMap<>(); }
    static final class Nomination { boolean on; Map<Integer, List<String>> alerts = new TreeMap<>(); }

    /** An error reply: HTTP code and first body line (Client shows it; "auth:" sends the app to Login). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** Line reader over a text body, in the style of G's read methods. */
    static final class In {
        final String[] l; int i;
        In(String text) { l = text.replace("\r", "").split("\n", -1); }
        String s() { if (i >= l.length) throw new IllegalArgumentException("body too short at line " + i); return l[i++]; }
        int n() { return Integer.parseInt(s().trim()); }
        List<String> take(int k) { List<String> r = new ArrayList<>(); while (k-- > 0) r.add(s()); return r; }
    }

    /** Text writer in the style of G's write methods. */
    static final class Out {
        final StringBuilder b = new StringBuilder();
        Out ln(Object o) { b.append(o).append('\n'); return this; }
        Out all(List<String> ls) { for (String s : ls) ln(s); return this; }
        Out count(List<String> ls) { return ln(ls.size()).all(ls); }
        byte[] bytes() { return b.toString().getBytes(StandardCharsets.UTF_8); }
    }

    public GmsServer(int port, File dataDir) throws IOException { this(port, dataDir, null); }

    /** HTTPS when keyStore (PKCS12, password KEYSTORE_PASSWORD) is given, e.g. stubs/keys/server.p12. */
    public GmsServer(int port, File dataDir, File keyStore) throws IOException {
        this.requestedPort = port;
        this.keyStore = keyStore;
        load(dataDir);
    }

    public synchronized GmsServer start() throws IOException {
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort);
        if (keyStore != null) {
            try (InputStream is = new FileInputStream(keyStore)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(is, KEYSTORE_PASSWORD.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                HttpsServer s = HttpsServer.create(addr, 50);
                s.setHttpsConfigurator(new HttpsConfigurator(ctx));
                server = s;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("key store " + keyStore + ": " + e, e);
            }
        } else {
            server = HttpServer.create(addr, 50);
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "GmsServer"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", x -> { try { handle(x); } finally { x.close(); } });
        running = true;
        server.start();
        return this;
    }

    public void stop() {
        synchronized (this) { running = false; notifyAll(); }
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/GmsServer.java <port> <data folder> [keystore.p12]");
            System.exit(2);
        }
        GmsServer s = new GmsServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? new File(args[2]) : null);
        s.verbose = true;
        s.start();
        System.out.println("GMS stand-in for event " + s.info[CODE] + " (" + s.info[SERIES] + ") on "
                + (args.length > 2 ? "https" : "http") + "://127.0.0.1:" + s.getPort() + "/");
    }

    // ------------------------------------------------------------------ loading

    private In in(File dir, String name) throws IOException {
        return new In(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    private synchronized void load(File d) throws IOException {
        seq = (int) (System.currentTimeMillis() / 1000) - 1;
        In in = in(d, "eventInfo.txt");
        for (int i = 0; i < 10; i++) info[i] = in.s();
        for (int i = 0; i < 16; i++) ver[i] = in.n();
        in = in(d, "teams.txt");
        for (int n = in.n(); n > 0; n--) {
            List<String> r = in.take(7);
            int h = in.n();
            r.add(Integer.toString(h));
            r.addAll(in.take(3 * h));
            teams.put(r.get(0), r);
        }
        in = in(d, "awards.txt");
        for (int n = in.n(); n > 0; n--) {
            List<String> r = in.take(5);
            int k = in.n();
            r.add(Integer.toString(k));
            r.addAll(in.take(k));
            awards.put(r.get(0), r);
        }
        in = in(d, "users.txt");
        for (int n = in.n(); n > 0; n--) {
            User u = new User();
            u.id = in.s(); u.roles = in.s(); u.name = in.s();
            users.put(u.id.toLowerCase(), u);
        }
        for (String l : in(d, "passwords.txt").l) {
            String[] s = l.split("\t", 2);
            if (s.length == 2 && users.containsKey(s[0].toLowerCase())) users.get(s[0].toLowerCase()).password = s[1];
        }
        in = in(d, "msgGroups.txt");
        for (int n = in.n(); n > 0; n--) {
            Group g = new Group();
            g.name = in.s(); g.enabled = in.s().equals("True"); g.restricted = in.s().equals("True"); g.duration = in.n();
            g.users = in.take(in.n());
            g.subs = in.take(in.n());
            groups.add(g);
        }
        in = in(d, "pitAdminMsgs.txt");
        pitAdmin.addAll(in.take(3 * in.n()));
        in = in(d, "uiPitMap.xy");
        pitMap.addAll(in.take(in.n()));
        for (String name : new String[] {"RIChecklist.txt", "moRubrics.txt", "ftaRubrics.txt"}) {
            in = in(d, name);
            rubrics.put(name, in.take(in.n()));
        }
        in = in(d, "events.txt");
        int ne = in.n();
        events.add(Integer.toString(ne));
        events.addAll(in.take(10 * ne));
        in = in(d, "game.txt");
        phase = in.s(); timeOffset = in.n(); currentPeriod = in.n(); target = in.s();
        in = in(d, "schedule.txt");
        for (String p : PHASES) {
            List<Match> l = new ArrayList<>();
            for (int n = in.n(); n > 0; n--) {
                Match m = readMatch(in);
                m.sid = next();
                l.add(m);
            }
            schedule.put(p, l);
        }
        in = in(d, "rankings.txt");
        for (int n = in.n(); n > 0; n--) {
            String[] s = in.s().split("\t", 2);
            rankings.put(s[0], s[1]);
        }
        in = in(d, "periods.txt");
        for (int n = in.n(); n > 0; n--) {
            Period p = new Period();
            p.name = in.s(); p.locked = in.s().equals("True");
            p.initial = in.take(in.n());
            p.re = in.take(in.n());
            for (int a = in.n(); a > 0; a--) {
                String grp = in.s();
                List<Interview> ivs = new ArrayList<>();
                for (int k = in.n(); k > 0; k--) {
                    Interview iv = new Interview();
                    iv.team = in.s(); iv.state = in.s();
                    for (int t = in.n(); t > 0; t--) {
                        iv.awards.add(in.s());
                        in.s();              // nominated: kept by the server's nominations
                        in.take(in.n());     // alerts: likewise
                    }
                    ivs.add(iv);
                }
                p.asg.put(grp, ivs);
            }
            p.time = in.n();
            periods.add(p);
        }
        gameManual = Files.readAllBytes(new File(d, "gameManual.zip").toPath());
        for (String t : teams.keySet()) {
            Insp i = new Insp();
            i.team = t;
            i.sid = next();
            inspections.put(t, i);
        }
        for (int v = MATCHES; v <= ASSIGNMENTS; v++) ver[v] = seq;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        byte[] out;
        try {
            URI uri = x.getRequestURI();
            byte[] body = x.getRequestBody().readAllBytes();
            String line = x.getRequestMethod() + " " + uri;
            requests.add(line);
            if (verbose) System.out.println(line);
            String path = uri.getPath();
            if (path.startsWith("/GMSdata/")) out = deflate(web(path.substring("/GMSdata/".length())));
            else out = rest(x, path.substring(1), query(uri.getRawQuery()), body);
        } catch (Fail f) {
            code = f.code;
            out = (f.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            code = 400;
            out = ("bad request: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            out = ("server error: " + e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        if (verbose && code != 200) System.out.println("  -> " + code + " " + new String(out, StandardCharsets.UTF_8).trim());
        x.getResponseHeaders().set("Content-Type", code == 200 ? "application/octet-stream" : "text/plain; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream os = x.getResponseBody()) { os.write(out); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.put(unescape(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : unescape(kv.substring(e + 1)));
        }
        return m;
    }

    /** Percent-decoding only: Client escapes nothing but spaces, so a '+' is a plus. */
    static String unescape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) {
                b.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else b.write(in[i]);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(b)) { d.write(data); }
        return b.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static String sha1(String password) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    /** Basic userName:Base64(SHA-1(password)), and the role asked for must be one the user holds. */
    private synchronized User auth(HttpExchange x, String role) throws Exception {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) throw new Fail(401, "auth: credentials required");
        String up;
        try {
            up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail(401, "auth: malformed credentials");
        }
        int c = up.indexOf(':');
        String name = c < 0 ? up : up.substring(0, c);
        User u = users.get(name.toLowerCase());
        if (u == null) throw new Fail(404, "auth: unknown user " + name);
        if (c < 0 || u.password == null || !sha1(u.password).equals(up.substring(c + 1)))
            throw new Fail(401, "auth: incorrect password for " + name);
        if (role == null || !Arrays.asList(u.roles.split("\t")).contains(role))
            throw new Fail(403, "auth: user " + name + " does not hold the role " + role);
        return u;
    }

    private int next() {
        seq = Math.max(seq + 1, (int) (System.currentTimeMillis() / 1000));
        return seq;
    }

    private int raise(int version) {
        ver[version] = next();
        notifyAll();    // wakes held getUpdate requests
        return ver[version];
    }

    private byte[] rest(HttpExchange x, String fn, Map<String, String> q, byte[] body) throws Exception {
        lastBody.put(fn, new String(body, StandardCharsets.UTF_8));
        String role = q.get("role");
        User u = auth(x, role);
        if (fn.equals("getUpdate")) return update(u, role, q);
        synchronized (this) {
            Out o = new Out();
            switch (fn) {
                case "getEventInfo": return eventInfo(o).bytes();
                case "getEventList": return eventList(o).bytes();
                case "getEventTeams": return teamList(o).bytes();
                case "getAwards": return awardList(o).bytes();
                case "getPitAdminMsgs": return pitAdminList(o).bytes();
                case "getUserGroups": return userGroups(o).bytes();
                case "getFile": return file(need(q, "name"));
                case "getSeriesFile": return seriesFile(need(q, "name"));
                case "postInspectorResponses": postInspectorResponses(u, q, body); break;
                case "postTeamState": postTeamState(u, q); break;
                case "postCurrentMatch": postCurrentMatch(q); break;
                case "postMatchResult": postMatchResult(body); break;
                case "postJudgingCompleted": postJudgingCompleted(u, q); break;
                case "postNomination": postNomination(u, body); break;
                case "postTeamNotes": postTeamNotes(u, body); break;
                case "postFile": postFile(q, body); break;
                case "postMessage": postMessage(u, body); break;
                default: throw new Fail(404, "unknown function " + fn);
            }
            return "OK\n".getBytes(StandardCharsets.UTF_8);
        }
    }

    static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("missing argument " + key);
        return v;
    }

    /** Web data, as Client.webRequest maps it: <series>/{events.txt,msgGroupList,eventInfo,<file>},
     *  <series>/<eventCode>/{eventInfo,teamList,awards,pitAdminMsgList,update,<file>}. */
    private synchronized byte[] web(String p) throws Exception {
        String[] s = p.split("/", 3);
        if (s.length < 2 || !s[0].equals(info[SERIES])) throw new Fail(404, "No URL: /GMSdata/" + p);
        Out o = new Out();
        if (s.length == 2) {
            switch (s[1]) {
                case "events.txt": return eventList(o).bytes();
                case "msgGroupList": return userGroups(o).bytes();
                case "eventInfo": return eventInfo(o).bytes();
                default: return seriesFile(s[1]);
            }
        }
        if (!s[1].equals(info[CODE])) throw new Fail(404, "No URL: /GMSdata/" + p);
        switch (s[2]) {
            case "eventInfo": return eventInfo(o).bytes();
            case "teamList": return teamList(o).bytes();
            case "awards": return awardList(o).bytes();
            case "pitAdminMsgList": return pitAdminList(o).bytes();
            case "update": return pdu(o, null, null, new long[6]).bytes();
            default: return file(s[2]);
        }
    }

    // ------------------------------------------------------------------ get*

    private Out eventInfo(Out o) {
        for (int i = 0; i < 10; i++) o.ln(i == TIME ? Float.toString(System.currentTimeMillis() / 1000f) : info[i]);
        for (int v : ver) o.ln(v);
        return o;
    }

    private Out eventList(Out o) { return o.ln(ver[EVENTLIST]).ln(info[SERIES] + " events").all(events); }

    private Out teamList(Out o) {
        o.ln(ver[TEAMS]).ln(teams.size());
        for (List<String> t : teams.values()) o.all(t);
        return o;
    }

    private Out awardList(Out o) {
        o.ln(ver[AWARDS]).ln(awards.size());
        for (List<String> a : awards.values()) o.all(a);
        return o;
    }

    private Out pitAdminList(Out o) { return o.ln(ver[PITADMIN]).ln(pitAdmin.size() / 3).all(pitAdmin); }

    /** version, UserList, version, MsgGroupList (sub-groups before the groups holding them). */
    private Out userGroups(Out o) {
        o.ln(ver[USERS]).ln(users.size());
        for (User u : users.values()) o.ln(u.id).ln(u.roles).ln(u.name);
        o.ln(ver[GROUPS]).ln(groups.size());
        List<Group> done = new ArrayList<>();
        for (Group g : groups) writeGroup(o, g, done);
        return o;
    }

    private void writeGroup(Out o, Group g, List<Group> done) {
        if (done.contains(g)) return;
        done.add(g);
        for (String s : g.subs) if (group(s) != null) writeGroup(o, group(s), done);
        o.ln(g.name).ln(g.enabled ? "True" : "False").ln(g.restricted ? "True" : "False").ln(g.duration).count(g.users).count(g.subs);
    }

    private Group group(String name) {
        for (Group g : groups) if (g.name.equals(name)) return g;
        return null;
    }

    private boolean member(Group g, String userId, int depth) {
        if (g == null || depth > 20) return false;
        for (String s : g.users) if (s.equalsIgnoreCase(userId)) return true;
        for (String s : g.subs) if (member(group(s), userId, depth + 1)) return true;
        return false;
    }

    /** getFile: the pit map and rubrics with their version first, else "name, byte length, bytes" of a posted file. */
    private byte[] file(String name) {
        Out o = new Out();
        if (name.equals("uiPitMap.xy")) return o.ln(ver[PITMAP]).ln(name).ln(pitMap.size()).all(pitMap).bytes();
        if (name.equals("RIChecklist.txt")) return o.ln(ver[CHECKLIST]).count(rubrics.get(name)).bytes();
        if (rubrics.containsKey(name)) return o.ln(ver[MRUBRICS]).count(rubrics.get(name)).bytes();
        byte[] f = files.get(name);
        if (f == null) throw new Fail(404, "getFile: no file " + name);
        return concat(o.ln(name).ln(f.length).bytes(), f);
    }

    private byte[] seriesFile(String name) {
        if (!name.equals("gameManual.zip")) throw new Fail(404, "getSeriesFile: no file " + name);
        return concat(new Out().ln(ver[MANUAL]).ln(name).bytes(), gameManual);
    }

    /** getUpdate: held up to timeout seconds (less one, to answer inside the app's read timeout) while nothing changed. */
    private byte[] update(User u, String role, Map<String, String> q) throws InterruptedException {
        String[] keys = {"matchSid", "inspectionSid", "messageSid", "noteListSid", "rankingsSid", "assignmentsSid"};
        long[] sids = new long[6];
        for (int i = 0; i < 6; i++) sids[i] = Long.parseLong(q.getOrDefault(keys[i], "-1").trim());
        int timeout = Integer.parseInt(q.getOrDefault("timeout", "0").trim());
        long end = System.currentTimeMillis() + Math.max(0, timeout * 1000L - 1000);
        synchronized (this) {
            while (running && !changed(sids)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                wait(left);
            }
            return pdu(new Out(), u, role, sids).bytes();
        }
    }

    private boolean changed(long[] sids) {
        int[] v = {ver[MATCHES], ver[INSPECTIONS], ver[MESSAGES], ver[NOTES], ver[RANKINGS], ver[ASSIGNMENTS]};
        for (int i = 0; i < 6; i++) if (v[i] != sids[i]) return true;
        return false;
    }

    /** G.GetUpdatePDU; u == null for the web data (everything, no messages, no assignment). */
    private Out pdu(Out o, User u, String role, long[] sids) {
        if (u == null) Arrays.fill(sids, -1);
        eventInfo(o).ln(phase).ln(currentMatch()).ln(timeOffset).ln(currentPeriod);
        List<Match> ms = new ArrayList<>();
        for (Match m : schedule.get(phase)) if (m.sid > sids[0]) ms.add(m);
        o.ln(ms.size());
        for (Match m : ms) writeMatch(o, m);
        if (ver[RANKINGS] != sids[4]) {
            o.ln(rankings.size());
            rankings.forEach((t, r) -> o.ln(t + "\t" + r));
        } else o.ln(0);
        writePeriods(o, u, u == null || "Judge".equals(role));
        o.ln(target);
        List<Insp> is = new ArrayList<>();
        for (Insp i : inspections.values()) if (i.sid > sids[1]) is.add(i);
        o.ln(is.size());
        for (Insp i : is) {
            o.ln(i.sid).ln(i.team).ln(i.state).ln(i.check).ln(i.ri).ln(i.extras).ln(String.join(" ", i.w)).ln(i.resp.size());
            i.resp.forEach((k, v) -> o.ln(k + "\t" + v));
            o.ln(i.log.size()).all(i.log);
        }
        o.count(queue);
        List<Msg> mm = new ArrayList<>();
        if (u != null) for (Msg m : messages) if (m.sid > sids[2] && hears(u, m)) mm.add(m);
        o.ln(mm.size());
        for (Msg m : mm) o.ln(m.sid).ln(m.type).ln(m.sender).ln(m.group).ln(m.to).ln(m.duration).ln(m.filesize).ln(m.filename).ln(m.text);
        Map<String, List<Note>> nn = new LinkedHashMap<>();
        notes.forEach((t, l) -> { for (Note n : l) if (n.sid > sids[3]) nn.computeIfAbsent(t, k -> new ArrayList<>()).add(n); });
        o.ln(nn.size());
        nn.forEach((t, l) -> {
            o.ln(t).ln(l.size());
            for (Note n : l) o.ln(n.sid).ln(n.type).ln(n.time).ln(n.team).ln(n.user).ln(n.role).ln(n.text).ln(n.file);
        });
        return o;
    }

    /** The user hears its own messages, those sent to it, and those of groups it belongs to. */
    private boolean hears(User u, Msg m) {
        if (m.sender.equalsIgnoreCase(u.id)) return true;
        if (!m.to.equals("(noUser)") && !m.to.isEmpty()) return m.to.equalsIgnoreCase(u.id);
        Group g = group(m.group);
        return g != null && g.enabled && member(g, u.id, 0);
    }

    private int currentMatch() {
        List<Match> l = schedule.get(phase);
        for (int i = 0; i < l.size(); i++) {
            String[] t = l.get(i).times;
            if (t[0].endsWith("X")) continue;
            if (t.length < 2 || t[1].isEmpty() || t[1].equals("null")) return i;
        }
        return Math.max(0, l.size() - 1);
    }

    /** The judge group of u in a period: an assignment whose group name is a message group holding u. */
    private String groupOf(User u, Period p) {
        if (u == null) return null;
        for (String g : p.asg.keySet()) if (member(group(g), u.id, 0)) return g;
        return null;
    }

    /** All periods in PeriodList.readPit format, with only the user's own assignment. */
    private void writePeriods(Out o, User u, boolean withAwards) {
        o.ln(periods.size());
        for (int p = 0; p < periods.size(); p++) {
            Period pd = periods.get(p);
            o.ln(pd.name).ln(pd.locked ? "True" : "False");
            o.count(withAwards ? pd.initial : List.of()).count(withAwards ? pd.re : List.of());
            String grp = withAwards ? groupOf(u, pd) : null;
            if (grp == null) o.ln(0);
            else {
                List<Interview> ivs = pd.asg.get(grp);
                o.ln(1).ln(grp).ln(ivs.size());
                for (Interview iv : ivs) {
                    o.ln(iv.team).ln(iv.state).ln(iv.awards.size());
                    for (String a : iv.awards) {
                        Nomination nm = nominations.get(a + "\t" + iv.team);
                        List<String> prev = new ArrayList<>();   // alerts given in the other periods
                        if (nm != null) for (Map.Entry<Integer, List<String>> e : nm.alerts.entrySet())
                            if (e.getKey() != p) prev.addAll(e.getValue());
                        o.ln(a).ln(nm != null && nm.on ? "True" : "False").count(prev);
                    }
                }
            }
            o.ln(pd.time);
        }
    }

    // ------------------------------------------------------------------ matches

    static Match readMatch(In in) {
        Match m = new Match();
        m.sid = in.n(); m.desc = in.s(); m.id = in.s();
        m.times = in.s().split(";", -1);
        m.teams = new ArrayList<>();
        for (String t : in.s().trim().split(" +")) if (!t.isEmpty()) m.teams.add(t);
        int n = m.teams.size();
        m.comments = new ArrayList<>();
        for (int i = 0; i <= n; i++) m.comments.add(comments(in.s().split("\t")));
        m.score = in.s().split(";", -1);
        String[] q = in.s().split(";", -1);
        m.qs = new int[n];
        for (int i = 0; i < n && i < q.length; i++) m.qs[i] = q[i].trim().matches("-?\\d+") ? Integer.parseInt(q[i].trim()) : 0;
        return m;
    }

    static List<String> comments(String[] c) {
        List<String> l = new ArrayList<>();
        for (String s : c) if (!s.isEmpty()) l.add(s);
        return l;
    }

    static void writeMatch(Out o, Match m) {
        o.ln(m.sid).ln(m.desc).ln(m.id).ln(String.join(";", m.times)).ln(String.join(" ", m.teams));
        for (List<String> c : m.comments) o.ln(String.join("\t", c));
        o.ln(String.join(";", m.score));
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < m.qs.length; i++) q.append(i > 0 ? ";" : "").append(m.qs[i]);
        o.ln(q);
    }

    /** As G.Match.mergeComments: "$"/"@" comments are added, "key:value" ones replace the same key. */
    static void mergeComments(Match m, List<List<String>> in) {
        while (m.comments.size() < in.size()) m.comments.add(new ArrayList<>());
        for (int i = 0; i < in.size(); i++) {
            List<String> local = m.comments.get(i);
            for (String c : in.get(i)) {
                if (c.isEmpty() || local.contains(c)) continue;
                if (c.startsWith("$") || c.startsWith("@")) local.add(c);
                else {
                    String[] s = c.split(":", 2);
                    if (s.length == 2) {
                        for (int j = 0; j < local.size(); j++) if (local.get(j).startsWith(s[0] + ":")) { local.remove(j); break; }
                        local.add(c);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ post*

    private Insp insp(String team) {
        Insp i = inspections.get(team);
        if (i == null) throw new Fail(404, "unknown team " + team);
        return i;
    }

    private static void log(Insp i, String user, String type, String data) {
        i.log.add((System.currentTimeMillis() / 1000) + "\t" + user + "\t" + type + "\t" + data);
    }

    private void postInspectorResponses(User u, Map<String, String> q, byte[] body) {
        Insp i = insp(need(q, "team"));
        In in = new In(new String(body, StandardCharsets.UTF_8));
        Map<String, String> r = new LinkedHashMap<>();
        for (int n = in.n(); n > 0; n--) {
            String[] kv = in.s().split("\t", 2);
            if (kv.length != 2) throw new IllegalArgumentException("response line without a tab");
            r.put(kv[0], kv[1]);
        }
        i.resp.putAll(r);
        StringBuilder b = new StringBuilder().append(r.size());
        r.forEach((k, v) -> b.append('\n').append(k).append('\t').append(v));
        log(i, u.id, "Checklist", "\n" + b);
        i.sid = raise(INSPECTIONS);
    }

    /** Args as Client.argsPostTeamState: currentState, state, check, extras, weights, queue, assign. */
    private void postTeamState(User u, Map<String, String> q) {
        Insp i = insp(need(q, "team"));
        String v;
        if ((v = q.get("currentState")) != null) target = v;
        if ((v = q.get("state")) != null) { i.state = v; log(i, u.id, "State", v); }
        if ((v = q.get("check")) != null) { i.check = v; log(i, u.id, "State", v); }
        if ((v = q.get("extras")) != null) { i.extras = v; log(i, u.id, "Extras", v); }
        if ((v = q.get("weights")) != null) {
            String[] w = v.trim().split(" +");
            i.w = Arrays.copyOf(w, Math.max(3, w.length));
            for (int k = 0; k < i.w.length; k++) if (i.w[k] == null || i.w[k].isEmpty()) i.w[k] = "0";
            log(i, u.id, "Weight", String.join(" ", i.w));
        }
        if ((v = q.get("queue")) != null) {
            queue.remove(i.team);
            String pos = "";
            if (!v.trim().isEmpty()) {
                int p = Math.max(0, Math.min(Integer.parseInt(v.trim()), queue.size()));
                queue.add(p, i.team);
                pos = Integer.toString(p);
            }
            log(i, u.id, "Queue", pos);
        }
        if ((v = q.get("assign")) != null) { i.ri = v; log(i, u.id, "Inspector", v); }
        i.sid = raise(INSPECTIONS);
    }

    private void postCurrentMatch(Map<String, String> q) {
        String p = need(q, "phase");
        if (!schedule.containsKey(p)) throw new Fail(404, "unknown phase " + p);
        int v = raise(MATCHES);
        if (!p.equals(phase)) {       // the new phase's matches go to every client once more
            phase = p;
            for (Match m : schedule.get(p)) m.sid = v;
        }
    }

    private void postMatchResult(byte[] body) {
        Match in = readMatch(new In(new String(body, StandardCharsets.UTF_8)));
        String p = phase;
        for (String ph : PHASES) if (in.desc.regionMatches(true, 0, ph, 0, ph.length())) p = ph;
        List<Match> l = schedule.get(p);
        Match m = null;
        for (Match x : l) if (x.id.equals(in.id)) m = x;
        if (m == null) {          // placed as MatchAddChange places it: id "N.k" goes after N-1 listed matches
            m = in;
            int dot = in.id.indexOf('.'), k = l.size(), i = 0;
            if (dot > 0 && in.id.substring(0, dot).matches("\\d+")) k = Integer.parseInt(in.id.substring(0, dot)) - 1;
            while (i < l.size() && k > 0) if (!l.get(i++).times[0].endsWith("X")) k--;
            l.add(Math.min(i, l.size()), m);
        } else {
            m.desc = in.desc; m.times = in.times; m.teams = in.teams; m.score = in.score; m.qs = in.qs;
            mergeComments(m, in.comments);
            while (m.comments.size() > m.teams.size() + 1) m.comments.remove(m.comments.size() - 1);
        }
        m.sid = raise(MATCHES);
        if (p.equals("Qualification") && in.score.length == 2 && in.score[0].trim().matches("\\d+") && in.score[1].trim().matches("\\d+"))
            rank();
    }

    /** Rankings from the scored qualification matches: 2 points a win, 1 a tie, then total score. */
    private void rank() {
        Map<String, int[]> st = new LinkedHashMap<>();   // wins, losses, ties, points
        for (String t : teams.keySet()) st.put(t, new int[4]);
        for (Match m : schedule.get("Qualification")) {
            if (m.times[0].endsWith("X") || m.score.length != 2 || !m.score[0].trim().matches("\\d+") || !m.score[1].trim().matches("\\d+")) continue;
            int red = Integer.parseInt(m.score[0].trim()), blue = Integer.parseInt(m.score[1].trim()), half = m.teams.size() / 2;
            for (int i = 0; i < m.teams.size(); i++) {
                int[] s = st.get(m.teams.get(i));
                if (s == null) continue;
                int mine = i < half ? red : blue, theirs = i < half ? blue : red;
                s[mine > theirs ? 0 : mine < theirs ? 1 : 2]++;
                s[3] += mine;
            }
        }
        List<String> order = new ArrayList<>(st.keySet());
        order.sort((a, b) -> {
            int[] x = st.get(a), y = st.get(b);
            int c = Integer.compare(2 * y[0] + y[2], 2 * x[0] + x[2]);
            if (c == 0) c = Integer.compare(y[3], x[3]);
            return c != 0 ? c : a.compareTo(b);
        });
        rankings.clear();
        for (int i = 0; i < order.size(); i++) {
            int[] s = st.get(order.get(i));
            rankings.put(order.get(i), (i + 1) + " (" + s[0] + "-" + s[1] + "-" + s[2] + ")");
        }
        raise(RANKINGS);
    }

    private Interview interview(User u, int period, String team) {
        if (period < 0 || period >= periods.size()) throw new Fail(404, "no period " + period);
        String grp = groupOf(u, periods.get(period));
        if (grp != null) for (Interview iv : periods.get(period).asg.get(grp)) if (iv.team.equals(team)) return iv;
        throw new Fail(404, "no interview of team " + team + " in period " + period + " for " + u.id);
    }

    /** &team=&period=&rating=Award:rating,... (Client.argsPostJudgingCompleted). */
    private void postJudgingCompleted(User u, Map<String, String> q) {
        Interview iv = interview(u, Integer.parseInt(need(q, "period").trim()), need(q, "team"));
        iv.state = "C";
        String r = q.get("rating");
        if (r != null) for (String s : r.split(",")) {
            int c = s.lastIndexOf(':');
            if (c > 0) iv.ratings.put(s.substring(0, c), u.id + ": " + s.substring(c + 1));
        }
        raise(ASSIGNMENTS);
    }

    /** G.NominatePDU: period, award, team, alert count, alerts, True/False. */
    private void postNomination(User u, byte[] body) {
        In in = new In(new String(body, StandardCharsets.UTF_8));
        int p = in.n();
        String award = in.s(), team = in.s();
        if (!awards.containsKey(award)) throw new Fail(404, "unknown award " + award);
        if (!teams.containsKey(team)) throw new Fail(404, "unknown team " + team);
        List<String> alerts = new ArrayList<>();
        for (String a : in.take(in.n())) if (!a.trim().isEmpty()) alerts.add("Period " + (p + 1) + ", " + u.id + ": " + a.trim());
        Nomination nm = nominations.computeIfAbsent(award + "\t" + team, k -> new Nomination());
        nm.on = in.s().equals("True");
        nm.alerts.put(p, alerts);
        raise(ASSIGNMENTS);
    }

    /** G.NoteList: new notes get a sid, known ones (same time, type, user, role, text) are updated,
     *  "Deleted" ones are removed and kept as a deletion so that other clients drop them too. */
    private void postTeamNotes(User u, byte[] body) {
        In in = new In(new String(body, StandardCharsets.UTF_8));
        for (int k = in.n(); k > 0; k--) {
            Note n = new Note();
            n.sid = in.n(); n.type = in.s(); n.time = in.n(); n.team = in.s(); n.user = in.s(); n.role = in.s(); n.text = in.s(); n.file = in.s();
            if (!teams.containsKey(n.team)) throw new Fail(404, "unknown team " + n.team);
            List<Note> l = notes.computeIfAbsent(n.team, t -> new ArrayList<>());
            Note old = null;
            for (Note x : l) if (!x.file.equals("Deleted") && x.time == n.time && x.type.equals(n.type)
                    && x.user.equalsIgnoreCase(n.user) && x.role.equals(n.role) && x.text.equals(n.text)) old = x;
            if (n.file.equals("Deleted")) {
                if (old != null) { old.file = "Deleted"; old.sid = raise(NOTES); }
            } else if (old != null) {
                old.file = n.file;
                old.sid = raise(NOTES);
            } else {
                n.sid = raise(NOTES);
                l.add(n);
                Insp i = inspections.get(n.team);
                log(i, n.user, "Note", n.time + "," + n.type + "," + n.user + "," + n.role + "," + n.file);
                i.sid = raise(INSPECTIONS);
            }
        }
    }

    static String safeName(String name) {
        if (name.isEmpty() || name.startsWith("/") || name.contains("..") || name.contains("\\"))
            throw new Fail(400, "bad file name " + name);
        return name;
    }

    private void postFile(Map<String, String> q, byte[] body) {
        String name = safeName(need(q, "filename"));
        String size = q.get("filesize");
        if (size != null && Integer.parseInt(size.trim()) != body.length)
            throw new IllegalArgumentException("filesize " + size + " but " + body.length + " bytes");
        files.put(name, body);
        raise(name.startsWith("messages/") ? MESSAGES : NOTES);
    }

    /** G.Message text (nine lines), then for "audio" the filesize bytes of the recording. */
    private void postMessage(User u, byte[] body) {
        String[] f = new String[9];
        int pos = 0;
        for (int i = 0; i < 9; i++) {
            int e = pos;
            while (e < body.length && body[e] != '\n') e++;
            if (e >= body.length) throw new IllegalArgumentException("message body too short");
            f[i] = new String(body, pos, e - pos, StandardCharsets.UTF_8).replace("\r", "");
            pos = e + 1;
        }
        Msg m = new Msg();
        m.type = f[1]; m.sender = u.id; m.group = f[3]; m.to = f[4].isEmpty() ? "(noUser)" : f[4];
        m.duration = Integer.parseInt(f[5].trim()); m.filesize = Integer.parseInt(f[6].trim()); m.filename = f[7]; m.text = f[8];
        if (group(m.group) == null) throw new Fail(404, "unknown group " + m.group);
        if (!m.to.equals("(noUser)") && !users.containsKey(m.to.toLowerCase())) throw new Fail(404, "unknown user " + m.to);
        if (m.type.equals("audio")) {
            if (body.length - pos < m.filesize) throw new IllegalArgumentException("audio shorter than filesize " + m.filesize);
            files.put("messages/" + safeName(m.filename), Arrays.copyOfRange(body, pos, pos + m.filesize));
        }
        m.sid = raise(MESSAGES);
        messages.add(m);
    }
}
