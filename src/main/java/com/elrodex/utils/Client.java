/*
 * Sends requests to an event server over HTTP or HTTPS, or, in web access mode, reads
 * zlib-compressed static files from a fixed web root. Each public get method opens a reader
 * through getInputStream and parses a leading version number into g.eventInfo.versions. It hands
 * the rest to a list's read method, then drains and closes through disconnect. Post methods call
 * restRequest, write any body to the connection, then read the status with restGetResponseCode.
 * Results come back as 1 or 0, with details in g.responseCode and g.responseMsg, while g.netStats
 * collects call, byte, error and timing counts. The single connection field and timing fields are
 * shared by every call on one instance.
 */
package com.elrodex.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.elrodex.gms.G;
import com.elrodex.gms.R;
import com.elrodex.gms.SelectEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class Client {
    private G g;
    /**
     * Seconds, copied from g once at construction; restRequest multiplies it by 1000 for both the
     * connect and read timeouts, so 10 gives 10000 ms each.
     */
    public int responseTimeout;
    /**
     * startTime is set when a request starts, responseTime when its status arrives and endTime in
     * updateNetStats; wait time is responseTime minus startTime.
     */
    private long startTime, responseTime, endTime;

    /**
     * The one REST connection in flight, set by restRequest and then used by restGetResponseCode,
     * getOutputStream, restDisconnect and the post methods.
     */
    private HttpURLConnection con = null;
    /**
     * Built on the first HTTPS request and reused for every later one on this instance, so a key
     * store changed afterwards is not reloaded.
     */
    private SSLSocketFactory sslSocketFactory = null;

    public Client (G g) {
        this.g = g;
        this.responseTimeout = g.responseTimeout;
    }

    private int restRequest (String transaction, String args, int length) {
        String versionCode = g.getString(R.string.version);
        String role = g.role.name;
        String protocol = g.peerUseSSL ? "HTTPS" : "HTTP";
        String urlStr = protocol + "://" + g.serverAddress + ":" + String.valueOf(g.peerPort) + "/";
        urlStr += transaction + "?role=" + role + "&version=" + versionCode + args;
        // Counted before the attempt, so failed connects are included in totalCalls.
        g.netStats.totalCalls++;
        startTime = System.currentTimeMillis();
        // Cleared so values from an earlier call are not reported; the default message names the
        // transaction.
        g.responseCode = 0;
        g.responseMsg = transaction + " issue";

        try {
            String userpassword = g.userName + ":" + g.password;
            // Only spaces are escaped, to "%20"; every other character of the URL is passed
            // through unchanged.
            con = (HttpURLConnection) new URL(urlStr.replace(" ", "%20")).openConnection();
            if (g.peerUseSSL) {
                // Any exception while building the factory, such as a missing key store, lands in
                // the catch below and becomes a response code there.
                if (sslSocketFactory == null) setupSSLSocketfactory();
                HttpsURLConnection sslcon = (HttpsURLConnection) con;
                sslcon.setSSLSocketFactory(sslSocketFactory);
                sslcon.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }
            if (g.eventInfo.closeHTTP()) con.setRequestProperty("Connection", "close");
            else con.setRequestProperty("Connection", "keep-alive");
            con.setRequestProperty("Content-Length", Integer.toString(length));
            con.setRequestProperty("Content-Type", "application/octet-stream");
            // Without gzip enabled, the server is asked for an uncompressed body by accepting only
            // identity encoding.
            if (!g.eventInfo.gZipEnable()) con.setRequestProperty("Accept-Encoding", "identity");
            // Basic authentication over "user:password"; NO_WRAP keeps the Base64 text on one line
            // so the header is not broken.
            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userpassword.getBytes(), Base64.NO_WRAP));
            con.setConnectTimeout(responseTimeout * 1000);
            con.setReadTimeout(responseTimeout * 1000);
            // The method is chosen by name prefix: any transaction starting with "get" is a GET
            // without a body, all others are POST with output enabled, which getOutputStream
            // depends on.
            if (transaction.startsWith("get")) {
                con.setDoOutput(false);
                con.setRequestMethod("GET");
            } else {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
            }

            Log.d("transact", urlStr);

            // Only opens the link; POST bodies are written after this, and the status is read
            // later in restGetResponseCode.
            con.connect();
            // Adds the declared length, not a count of bytes actually written.
            g.netStats.totalOut += length;
            return 1;
        } catch (Exception e) {
            Log.e("transact exception", urlStr + "  http exception " + e);
            e.printStackTrace();
            if (con != null) con.disconnect();
            restSetResponseCode(e);
            return 0;
        }
    }

    /**
     * Loads a BKS trust store for g.serverAddress, first from homeDir/.keys/<server>.bks,
     * otherwise from a raw resource chosen by exact address match, and throws when neither
     * applies. The TLS context then trusts the certificates in that store.
     */
    private void setupSSLSocketfactory() throws Exception {
        File keyFilePath = new File(g.homeDirName, ".keys");
        File keyFile = new File(keyFilePath, g.serverAddress + ".bks");
        InputStream is = null;
        // A path that exists but is a directory also falls back to the resources.
        if (!keyFile.exists() || !keyFile.isFile()) {
            System.out.println("Reading from resource.  File does not exist " + keyFile);
            int id = 0;
            if (g.serverAddress.equals("10.10.111.10")) {
                id = R.raw.c10_10_111_10;
            } else if (g.serverAddress.equals("10.10.111.11")) {
                id = R.raw.c10_10_111_11;
            } else if (g.serverAddress.equals("10.10.111.12")) {
                id = R.raw.c10_10_111_12;
            } else if (g.serverAddress.equals("c.gms-server.example")) {
                id = R.raw.c_elrodex_com;
            } else {
                throw new Exception("No certificate file or resource");
            }
            is = g.getResources().openRawResource(id);
        } else {
            is = new FileInputStream(keyFile);
        }

        KeyStore ks = KeyStore.getInstance("BKS");
        ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
        is.close();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; the null random source
        // selects the default.
        sslContext.init(null, tmf.getTrustManagers(), null);
        sslSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Turns an exception's message text into a numeric code: 401 for authentication challenge
     * messages, 1001 to 1006 and 1010 for connection problems, and 1000 for anything else. The
     * first matching substring wins; a message such as "failed to connect ...: Connection refused"
     * contains both texts but becomes 1001, because that test comes first.
     */
    private void restSetResponseCode(Exception e) {
        g.responseMsg = e.getMessage();
        // getMessage may return null; the fallback text keeps the indexOf tests below from
        // throwing.
        if (g.responseMsg == null) g.responseMsg = "Unknown. Connection failure?";

        if (g.responseMsg.indexOf("authentication challenge is null") >= 0) g.responseCode = 401;
        else if (g.responseMsg.indexOf("No authentication challenges") >= 0) g.responseCode = 401;

        else if (g.responseMsg.indexOf("Connection refused") >= 0) g.responseCode = 1001;
        else if (g.responseMsg.indexOf("failed to connect") >= 0) g.responseCode = 1002;
        else if (g.responseMsg.indexOf("SSL handshake aborted") >= 0) g.responseCode = 1003;
        else if (g.responseMsg.indexOf("unknown protocol") >= 0) g.responseCode = 1003;
        else if (g.responseMsg.indexOf("Connection reset by peer") >= 0) g.responseCode = 1004;
        else if (g.responseMsg.indexOf("was not verified") >= 0) g.responseCode = 1005;
        else if (g.responseMsg.indexOf("Trust anchor for certification") >= 0) g.responseCode = 1005;
        else if (g.responseMsg.indexOf("unreachable") >= 0) g.responseCode = 1006;
        else if (g.responseMsg.indexOf("imeout") >= 0) g.responseCode = 1010;

        else g.responseCode = 1000;
        System.out.println("restSetResponseCode: Response code=" + g.responseCode + "; " + g.responseMsg );
    }

    /**
     * Reads the HTTP status into g.responseCode. On 200 it records bytes and lastSync and returns
     * with con still open so the caller can read the body. On any other status it stores the first
     * line of the error body, or the status message when there is no body, disconnects and throws
     * an IOException carrying that message. An IOException from getResponseCode counts as an
     * error, is mapped by restSetResponseCode and is rethrown.
     */
    private void restGetResponseCode() throws IOException {
        BufferedReader errReader;

        try {
            g.responseCode = con.getResponseCode();
            responseTime = System.currentTimeMillis();
            if (g.responseCode == HttpURLConnection.HTTP_OK) {
                // getContentLength is -1 when the length is unknown; only positive values are
                // added.
                if (con.getContentLength() > 0) g.netStats.totalIn += con.getContentLength();
                g.lastSync = responseTime;
                return;
            }
            InputStream errStream = con.getErrorStream();     // null when the answer has no body
            if (errStream == null) g.responseMsg = con.getResponseMessage();
            else {
                errReader = new BufferedReader(new InputStreamReader(errStream));
                // Only the first line of the error body is kept as the message.
                g.responseMsg = errReader.readLine();
            }
            Log.d("restGetResponseCode","Error: Response code=" + g.responseCode + "; " + g.responseMsg );
            // The status is not 200 here, so restDisconnect skips updating the timing statistics.
            restDisconnect();
        } catch (IOException e) {
            g.netStats.totalErrors++;
            restSetResponseCode(e);
            restDisconnect();
            throw e;
        }

        // Reached only after a non-200 status; the 200 case returns inside the try block.
        throw new IOException(g.responseMsg);
    }

    private void restDisconnect() {
        // Timing is recorded only for the last request that returned 200.
        if (g.responseCode == HttpURLConnection.HTTP_OK) updateNetStats();
        if (con != null) con.disconnect();
    }

    // Maps a transaction to a static file URL for web access mode
    private String webRequest(String transaction, String args) {
        // Builds a URL from two roots, urlroot for the series and urlroot2 for the current event
        // inside it. getFile and getSeriesFile take the text after the first "=" in args, so
        // "&name=uiPitMap.xy" becomes urlroot2 plus "uiPitMap.xy". A transaction not listed leaves
        // url null.
        g.netStats.totalCalls++;

        String urlroot = "http://gms-data.example/GMSdata/" + g.eventInfo.series + "/";
        String urlroot2 = urlroot + g.eventInfo.eventCode + "/";
        String url = null;

        if ("getEventInfo".equals(transaction)) {
            // A non-empty code selects the series-level eventInfo file; an empty one selects the
            // current event's.
            url = args.length() > 0 ? urlroot : urlroot2;
            url += "eventInfo";
        } else if ("getEventList".equals(transaction)) {
            url = urlroot + "events.txt";
        } else if ("getEventTeams".equals(transaction)) {
            url = urlroot2 + "teamList";
        } else if ("getAwards".equals(transaction)) {
            url = urlroot2 + "awards";
        } else if ("getPitAdminMsgs".equals(transaction)) {
            url = urlroot2 + "pitAdminMsgList";
        } else if ("getUserGroups".equals(transaction)) {
            url = urlroot + "msgGroupList";
        } else if ("getUpdate".equals(transaction)) {
            url = urlroot2 + "update";
        } else if ("getFile".equals(transaction)) {
            url = urlroot2 + args.split("=")[1];
        } else if ("getSeriesFile".equals(transaction)) {
            url = urlroot + args.split("=")[1];
        }
        return url;
    }

    /**
     * Returns the body stream for a transaction. In REST mode it returns null when the connection
     * failed, or throws when the status is not 200. In web mode it returns null for a transaction
     * webRequest does not know, and otherwise opens the URL and wraps it in an InflaterInputStream
     * so the file is decompressed as it is read. contentLength is used only in REST mode.
     */
    private InputStream getInputStream(String transaction, String args, int contentLength) throws IOException {
        if (!g.isWebAccess()) {
            if (restRequest(transaction, args, contentLength) == 0) return null;
            restGetResponseCode();
            return con.getInputStream();
        }

        // restRequest is not used on this path, so the start time for statistics is set here.
        startTime = System.currentTimeMillis();
        String url = webRequest(transaction, args);
        try {
            System.out.println("getInputStream: url=" + url);
            if (url == null) return null;
            InputStream is = new URL(url).openStream();
            // lastSync is the time the request started, stored only once the stream has opened.
            g.lastSync = startTime;
            return new InflaterInputStream(is);
        } catch (IOException e) {
            Log.e("GMS", "getInputStream Exception", e);
            g.netStats.totalErrors++;
            g.responseMsg = "No URL: " + url;
            // Failures to open a web file are reported as 400 with the URL that was tried.
            g.responseCode = 400;
            throw e;
        }
    }

    private BufferedReader getBufferedReader(String transaction, String args, int contentLength) throws IOException {
        InputStream is = getInputStream(transaction, args, contentLength);
        // The body is decoded as UTF-8. A null stream makes the InputStreamReader constructor
        // throw NullPointerException, which the callers' catch blocks turn into a 0 result.
        return new BufferedReader(new InputStreamReader(is, "UTF8"));
    }

    /**
     * Valid only after restRequest has opened a POST connection; a failure is mapped to a response
     * code and then rethrown.
     */
    private OutputStream getOutputStream() throws IOException {
        try {
            return con.getOutputStream();
        } catch (IOException e) {
            restSetResponseCode(e);
            throw e;
        }
    }

    // Drains whatever is left of the stream before closing it
    private void disconnect(InputStream is) {
        try {
            while (true) {
                long skip = is.skip(1024);
                if (skip != 1024) break;
            }
            is.close();
        } catch (IOException e) {
        }
        // In web mode there is no connection to close, so only the statistics are updated.
        if (g.isWebAccess()) updateNetStats();
        else restDisconnect();
    }

    /**
     * Same draining as the stream version, counted in characters, followed by the mode-dependent
     * disconnect.
     */
    private void disconnect(BufferedReader reader) {
        try {
            while (true) {
                long skip = reader.skip(1024);
                if (skip != 1024) break;
            }
            reader.close();
        } catch (IOException e) {
        }
        disconnect();
    }

    /**
     * Does nothing in web mode; in REST mode it closes con. Every catch block in the public
     * methods calls it.
     */
    public void disconnect() {
        if (!g.isWebAccess()) restDisconnect();
    }

    /**
     * Adds this request's elapsed milliseconds to totalTime and keeps the longest one in maxTime
     * with its time of day in maxTimeTOD. For example, a start at 1000 and an end at 1350 adds
     * 350. The wait from the start to the status arrival is added to totalWait.
     */
    private void updateNetStats() {
        endTime = System.currentTimeMillis();
        int time = (int) (endTime - startTime);
        if (time > g.netStats.maxTime) {
            g.netStats.maxTime = time;
            g.netStats.maxTimeTOD = endTime;
        }
        g.netStats.totalTime += time;
        g.netStats.totalWait += (int) (responseTime - startTime);
    }

    /**
     * The reply's first line is the event list version and the second line is skipped; the rest
     * goes to eventList.read. Any exception, including a version line that is not a number, gives
     * 0 after disconnecting.
     */
    public int getEventList(SelectEvent.EventList eventList) {
        try {
            BufferedReader reader = getBufferedReader("getEventList", "", 0);

            System.out.println("Client.getEventList");

            g.eventInfo.versions.eventList = Integer.parseInt(reader.readLine());
            reader.readLine();

            eventList.read(reader);
            System.out.println("getEventList: " + eventList.size());
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getEventList", e);
            return 0;
        }
    }

    /**
     * code is passed directly as the request args, so in REST mode it must be empty or start with
     * "&"; in web mode any non-empty value picks the series-level file.
     */
    public int getEventInfo(G.EventInfo eventInfo, String code) {
        try {
            BufferedReader reader = getBufferedReader("getEventInfo", code, 0);
            eventInfo.read(reader);
            System.out.println("getEventInfo: " + eventInfo.eventName);
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS", "getEventInfo", e);
            return 0;
        }
    }

    public int getEventTeams() {
        try {
            BufferedReader reader = getBufferedReader("getEventTeams", "", 0);
            // The one version number from the reply is stored as both the team list and the event
            // list version.
            g.eventInfo.versions.teamList = g.eventInfo.versions.eventList = Integer.parseInt(reader.readLine());
            g.teamList = g.new TeamList().read(reader);
            System.out.println("getEventTeams: " + g.teamList.size());
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getEventTeams", e);
            return 0;
        }
    }

    public int getAwards() {
        try {
            BufferedReader reader = getBufferedReader("getAwards", "", 0);
            g.eventInfo.versions.awardList = Integer.parseInt(reader.readLine());
            g.awardList = g.new AwardList().read(reader);
            System.out.println("getAwards: " + g.awardList.size());
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getAwards",e);
            return 0;
        }
    }

    public int getPitAdminMsgList() {
        try {
            BufferedReader reader = getBufferedReader("getPitAdminMsgs", "", 0);
            g.eventInfo.versions.pitAdminMsgList = Integer.parseInt(reader.readLine());
            g.pitAdminMsgList = g.new PitAdminMsgList().read(reader);
            System.out.println("getPitAdminMsgList: " + g.pitAdminMsgList.size());
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getPitAdminMsgList",e);
            return 0;
        }
    }

    /**
     * One reply carries two sections: the user list version and its users, then the group list
     * version and its groups. The user list read has to stop at the end of its section so that the
     * next readLine sees the group version.
     */
    public int getUserGroups() {
        try {
            BufferedReader reader = getBufferedReader("getUserGroups", "", 0);
            g.eventInfo.versions.userList = Integer.parseInt(reader.readLine());
            g.userList = g.new UserList().read(reader);

            g.eventInfo.versions.msgGroupList = Integer.parseInt(reader.readLine());
            g.msgGroupList = g.new MsgGroupList();
            g.msgGroupList.read(reader);

            System.out.println("getUserGroups: Users " + g.userList.size() + ", Groups " + g.msgGroupList.size());
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getUserGroups", e);
            return 0;
        }
    }

    /**
     * Sends the six stored version counters as Sid parameters, followed by timeArgs, which must be
     * empty or start with "&". The body is parsed only when a password is set; otherwise it is
     * drained unread.
     */
    public int getUpdate(G.GetUpdatePDU updates, String timeArgs) {
        try {
            BufferedReader reader = getBufferedReader("getUpdate",
                    "&matchSid=" + Long.toString(g.eventInfo.versions.matchList) +
                            "&inspectionSid=" + Long.toString(g.eventInfo.versions.inspectionList) +
                            "&messageSid=" + Long.toString(g.eventInfo.versions.messageList) +
                            "&noteListSid=" + Long.toString(g.eventInfo.versions.noteList) +
                            "&rankingsSid=" + Long.toString(g.eventInfo.versions.rankings) +
                            "&assignmentsSid=" + Long.toString(g.eventInfo.versions.assignments) +
                            timeArgs,0);
            if (g.password.length() > 0) updates.read(reader);
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getUpdate", e);
            return 0;
        }
    }

    public int getPitMapXY() {
        try {
            // Fetched through the generic file transaction; the file holds a version line and a
            // skipped line before the entries.
            BufferedReader reader = getBufferedReader("getFile", "&name=uiPitMap.xy", 0);

            g.eventInfo.versions.pitMapXYList = Integer.parseInt(reader.readLine());
            reader.readLine();
            g.pitMapXYlist = g.new PitMapXYList().read(reader);
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getPitMapXY",e);
            return 0;
        }
    }

    public int getChecklist() {
        try {
            BufferedReader reader = getBufferedReader("getFile","&name=RIChecklist.txt",0);

            g.eventInfo.versions.inspectorRubrics = Integer.parseInt(reader.readLine());
            g.inspectorRubrics = g.new Rubrics().read(reader);
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getChecklist",e);
            return 0;
        }
    }

    public int getMatchObserverRubrics () {
        try {
            // The FTA role loads the FTA rubric file and any other role loads the match observer
            // file; matchRubricsRole records which role's set was loaded.
            BufferedReader reader = getBufferedReader("getFile","&name=" +
                    (g.role.test(Role.FTA) ? "ftaRubrics.txt" : "moRubrics.txt"),0);

            g.eventInfo.versions.matchRubrics = Integer.parseInt(reader.readLine());
            g.matchRubrics = g.new Rubrics().read(reader);
            g.matchRubricsRole = g.role.role;
            disconnect(reader);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getMatchObserverRubrics",e);
            return 0;
        }
    }

    /**
     * Refuses names that resolve outside the user directory, so "../x" throws and gives 0. The
     * reply holds one ignored header line and then a byte count; exactly that many bytes are
     * copied to the local path.
     */
    public int getFile(String filename) {
        try {
            String localPath = g.userDirName + "/" + filename;
            if (!isInUserDir(localPath)) throw new IOException("Invalid file name: " + filename);

            InputStream is = getInputStream("getFile","&name=" + filename, 0);

            if (is != null) {
                g.readLine(is);
                int length = Integer.parseInt(g.readLine(is));
                Utilities.copyStreamToFile(localPath, is, length);
            }

            // When the stream is null, disconnect(is) throws on skip, and the catch below returns
            // 0.
            disconnect(is);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getFile",e);
            return 0;
        }
    }

    public int getMsgFile(String filename) {
        // Messages are stored under a "messages" folder in the user directory and pass the same
        // directory check as other files.
        return getFile("messages/" + filename);
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The trailing separator stops a
     * sibling such as "/data/user2" from matching a base of "/data/user".
     */
    private boolean isInUserDir(String path) throws IOException {
        String base = new File(g.userDirName + "/").getCanonicalPath();
        if (!base.endsWith(File.separator)) base += File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    public int getGameManual() {
        try {
            InputStream is = getInputStream("getSeriesFile","&name=gameManual.zip", 0);

            if (is != null) {
                int version = Integer.parseInt(g.readLine(is));
                g.readLine(is);
                String filename = Utilities.unzipManual(g.homeDirName,is);
                g.eventInfo.versions.gameManual = version;
                g.gameManualURL = "file:///" + g.homeDirName + "/" + filename;
                System.out.println("getGameManual: version " + g.eventInfo.versions.gameManual);
            }

            disconnect(is);
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","getGameManual",e);
            return 0;
        }
    }

    /**
     * Writes the responses text as the POST body, closes the stream, then reads the status.
     * Reading the status sends the request, so the body must be fully written before that call.
     */
    public int postInspectorResponses (G.Team team, String responses) {
        try {
            if (restRequest("postInspectorResponses","&team=" + team.teamNum, responses.length()) == 0) return 0;
            OutputStream os = getOutputStream();
            os.write(responses.getBytes());
            os.close();

            restGetResponseCode();

            // The reply body is drained and closed, which also records statistics for the 200
            // status.
            disconnect(con.getInputStream());
            return 1;
        } catch (IOException e) {
            disconnect();
            Log.e("GMS","postInspectorResponses",e);
            return 0;
        }
    }

    /**
     * POST without a body: the team, the game's selected period and the rating args all go in the
     * query string.
     */
    public int postJudgingCompleted (G.Team team, String args) {
        try {
            if (restRequest("postJudgingCompleted","&team=" + team.teamNum +
                    "&period=" + Integer.toString(g.game.selectedPeriod) +
                    args, 0) == 0) return 0;
            restGetResponseCode();

            disconnect(con.getInputStream());
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","postJudgingCompleted", e);
            return 0;
        }
    }

    /**
     * Joins each topic as awardName:rating with commas and drops the trailing comma; two topics
     * give "&rating=A:3,B:5", and no topics give an empty string.
     */
    public String argsPostJudgingCompleted(G.Interview interview) {
        String rating = "";
        for (G.Topic topic : interview.topics)
            rating += topic.award.awardName + ":" + topic.calculateRating() + ",";
        return rating.length() > 0 ? "&rating=" + rating.substring(0, rating.length() - 1) : rating;
    }

    /**
     * Serializes the nominations into memory first so the byte length is known for Content-Length
     * before the connection opens.
     */
    public int postNomination (G.NominatePDU nominators) {
        try {
            StringWriter sw = new StringWriter();
            BufferedWriter writer = new BufferedWriter(sw);
            nominators.write(writer);
            writer.flush();

            byte[] data = sw.toString().getBytes();

            if (restRequest("postNomination","", data.length) == 0) return 0;
            OutputStream os = getOutputStream();
            os.write(data);
            os.close();

            restGetResponseCode();

            disconnect(con.getInputStream());
            return 1;
        } catch (IOException e) {
            disconnect();
            Log.e("GMS","postNomination", e);
            return 0;
        }
    }

    public int postTeamState (G.Team team, String args) {
        try {
            // args normally comes from argsPostTeamState.
            if (restRequest("postTeamState","&team=" + team.teamNum + args, 0) == 0) return 0;
            restGetResponseCode();

            disconnect(con.getInputStream());
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","postTeamState", e);
            return 0;
        }
    }

    /**
     * Appends "&key=value" for each non-null argument in a fixed order; weights are joined by
     * spaces, so {"1","2"} gives "&weights=1 2", which restRequest sends as "1%202". With all
     * arguments null the result is empty.
     */
    public String argsPostTeamState(String currentState, String state, String check, String extras, String[] weight, String queue, String assign) {
        return (currentState != null ? "&currentState=" + currentState : "") +
                (state != null ? "&state=" + state : "") +
                        (check != null ? "&check=" + check : "") +
                        (extras != null ? "&extras=" + extras : "") +
                        (weight != null ? "&weights=" + TextUtils.join(" ", weight) : "") +
                        (queue != null ? "&queue=" + queue : "") +
                        (assign != null ? "&assign=" + assign : "")
                ;
    }

    public int postCurrentMatch (String phase) {
        try {
            // A body-less POST that reports the current match phase in the query string.
            if (restRequest("postCurrentMatch","&phase=" + phase, 0) == 0) return 0;
            restGetResponseCode();

            disconnect(con.getInputStream());
            return 1;
        } catch (Exception e) {
            disconnect();
            Log.e("GMS","postCurrentMatch", e);
            return 0;
        }
    }

    /**
     * Serializes the match in memory, declares its byte length, writes it, then reads the status
     * and drains the reply.
     */
    public int postMatchResult (G.Match match) {
        try {
            StringWriter matchSW = new StringWriter();
            BufferedWriter matchWriter = new BufferedWriter(matchSW);
            match.write(matchWriter);
            matchWriter.flush();
            byte[] matchData = matchSW.toString().getBytes();

            if (restRequest("postMatchResult","", matchData.length) == 0) return 0;
            OutputStream os = getOutputStream();
            os.write(matchData);

            os.close();
            restGetResponseCode();

            disconnect(con.getInputStream());
            return 1;
        } catch (IOException e) {
            disconnect();
            Log.e("GMS","postMatchResult", e);
            return 0;
        }
    }

    /**
     * Same pattern as postMatchResult, applied to the serialized note list.
     */
    public int postTeamNotes (G.NoteList noteList) {
        try {
            StringWriter noteSW = new StringWriter();
            BufferedWriter noteWriter = new BufferedWriter(noteSW);
            noteList.write(noteWriter);
            noteWriter.flush();
            byte[] noteData = noteSW.toString().getBytes();

            if (restRequest("postTeamNotes","", noteData.length) == 0) return 0;
            OutputStream os = getOutputStream();
            os.write(noteData);

            os.close();
            restGetResponseCode();

            disconnect(con.getInputStream());
            return 1;
        } catch (IOException e) {
            disconnect();
            Log.e("GMS","postTeamNotes", e);
            return 0;
        }
    }

    /**
     * Reads a file relative to the user directory and sends its size both as the filesize
     * parameter and as Content-Length. It is then streamed in 1024-byte chunks until read returns
     * -1.
     */
    public int postFile(String filename) {
        try {
            File file = new File(g.userDirName, filename);
            int contentLength = (int) file.length();
            if (restRequest("postFile", "&filename=" + filename + "&filesize=" + contentLength, contentLength) == 0)
                return 0;

            OutputStream os = getOutputStream();

            FileInputStream messageFS = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = 0;
            try {
                while ((length = messageFS.read(buffer)) > 0)
                    os.write(buffer, 0, length);
            } finally {
                // The file is closed even when writing to the connection fails.
                messageFS.close();
            }

            os.close();
            restGetResponseCode();

            disconnect(con.getInputStream());
            return 1;
        } catch (IOException e) {
            disconnect();
            Log.e("GMS","postFile", e);
            return 0;
        }
    }

    /**
     * The declared length is the serialized message bytes plus message.filesize. For an audio
     * message the audio file's bytes follow the header in the same body; for any other type only
     * the header is written.
     */
    public int postMessage(G.Message message) {
        try {
            StringWriter messageSW = new StringWriter();
            BufferedWriter messageWriter = new BufferedWriter(messageSW);
            message.write(messageWriter);
            messageWriter.flush();
            byte[] messageData = messageSW.toString().getBytes();

            if (restRequest("postMessage", "", messageData.length + message.filesize) == 0)
                return 0;
            OutputStream os = getOutputStream();
            os.write(messageData);

            if (message.type.equals("audio")) {
                File audioFile = new File(g.messageFile(message.filename));
                FileInputStream audioFS = new FileInputStream(audioFile);
                byte[] buffer = new byte[1024];
                int length = 0;
                try {
                    while ((length = audioFS.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                } finally {
                    audioFS.close();
                }
            }
            os.close();
            restGetResponseCode();

            disconnect(con.getInputStream());
            return 1;
        } catch (IOException e) {
            disconnect();
            Log.e("GMS","postMessage", e);
            return 0;
        }
    }
}
