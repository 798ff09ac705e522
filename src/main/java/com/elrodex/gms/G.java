package com.elrodex.gms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.Client;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The inner classes are not static, so each object they create belongs to this G and reads its
 * fields directly, such as teamList in Team.readFlat or inspectionStates in
 * InspectionMap.initialize. Code that creates them needs a G instance, as Note.read does with
 * g.new Team().
 */
public class G extends Application {

    public static final int SETTINGS_REQUEST = 55;
    public static final int REQUEST_ENABLE_BT = 12;
    public static final int REQUEST_MAKE_DISCOVERABLE = 13;
    public static final int errNetwork=1001;

    public static final String upArrow = "\u25b2";
    public static final String downArrow = "\u25bc";

    /**
     * The login modes are distinct powers of two, but isWebAccess compares loginMode with ==
     * against loginUseWeb, so loginMode is treated as holding one mode rather than a combination
     * of bits.
     */
    public static final int loginOnline = 1;
    public static final int loginUseWeb = 2;
    public static final int loginOffline = 4;

    public static final String channelIdRunning = "GMSrunning";
    public static final String channelNameRunning = "GMS is running";
    public static final String channelIdAlert = "GMSalert";
    public static final String channelNameAlert = "GMS alert";

    public static final String defaultHost = "c.gms.example";
    public static final int defaultPort = 4433;

    public static final String NOTIFICATION = "com.example.gms.NOTIFICATION.";
    static public final String EXTRA_LOGIN = "com.example.gms.extra.LOGIN";
    static public final String EXTRA_TEAM = "com.example.gms.extra.TEAM";
    static public final String EXTRA_IRUBRIC = "com.example.gms.extra.iRubric";
    static public final String EXTRA_MATCH = "com.example.gms.extra.MATCH";
    static public final String EXTRA_MODE = "com.example.gms.extra.MODE";

    /**
     * Name of the private SharedPreferences store used by onCreate and savePreferences. It is a
     * preferences file, separate from the state.txt that savePitGame writes under userDirName.
     */
    public static final String configFile = "config.txt";
    /**
     * Persisted through savePreferences and also written as the second line of state.txt. When
     * that line is non-empty, loadPitGame rejects a file whose stored name differs.
     */
    public String userName = "";
    /**
     * Not kept in preferences. writePitGame stores it in state.txt, and savePitGame refuses to
     * save while it is empty, returning 1. Its first 16 characters form the AES key, so encrypted
     * saves and loads need at least 16 characters or substring throws.
     */
    public String password = "";
    public Role role = new Role(Role.RobotInspector);
    public String serverAddress = defaultHost;
    public int peerPort = defaultPort;
    public boolean peerUseSSL = false;
    /**
     * These three numbers are stored in preferences as strings and parsed back with
     * Integer.parseInt in readPreferences.
     */
    public int responseTimeout = 10;
    public int syncPeriod = 30;
    public int teamsPerPage = 1;
    /**
     * Starts true here, but readPreferences falls back to false when the key is absent and
     * resetPreferences sets false, so after onCreate it is true only if a stored value says so.
     */
    public boolean expertMode = true;
    public boolean playOnArrival = true;
    public boolean alertOnArrival = true;
    public boolean alertOnRecord = true;
    public boolean alertOnError = true;
    public boolean vibrateOnAlert = true;
    public boolean archiveData = true;
    public Client client = null;
    public NetStats netStats = new NetStats();
    public int responseCode;
    public String responseMsg = "";
    /**
     * Starts offline. readPreferences replaces it from the stored "loginMode" key, and loadPitGame
     * overwrites it again from the state file.
     */
    public int loginMode = loginOffline;
    public String searchText = "";
    public boolean searchTeam = false;
    public boolean searchNotes = false;
    public boolean searchComments = false;
    public boolean searchRubrics = false;
    public long lastSync = 0;
    public Activity activity = null;
    public NotificationManager notificationManager = null;
    public WebView gameManualView = null;
    public boolean gameManualDisplayed = false;
    public CheckBox itemSearchRubrics;
    public NfcAdapter nfcAdapter = null;

    public EventInfo eventInfo=new EventInfo();

    /**
     * Saved by writePitGame after the destination user and restored by loadPitGame; resetPitGame
     * sets it back to 0.
     */
    public int qStation = 0;
    /**
     * Both directory names are built once in onCreate. userDirName includes the userName read from
     * preferences at that moment, so changing userName later does not change the folder used by
     * savePitGame, loadPitGame, Note.file or messageFile.
     */
    public String homeDirName;
    public String userDirName;

    public String gameManualURL = "file:///android_asset/gameManual.htm";
    public String robotRulesMark = "#robot";
    public String gameManualMark = "";
    public TeamList teamList = new TeamList();
    public TeamList markedTeamList = new TeamList();
    public PitMapXYList pitMapXYlist = new PitMapXYList();
    public UserList userList = new UserList();
    public MsgGroupList msgGroupList = new MsgGroupList();
    public MessageList messageList = new MessageList();
    public MessageList msgPlayQueue = new MessageList();
    public MsgGroup destGroup = null;
    public User destUser = null;
    public PitAdminMsgList pitAdminMsgList = new PitAdminMsgList();
    public AwardList awardList = new AwardList();

    public Game game = new Game();
    public NoteListMap noteListMap = new NoteListMap();

    public Rankings rankings = new Rankings();
    public InspectionMap inspectionMap = new InspectionMap();
    public InspectionList inspectionQueue = new InspectionList();
    public ArrayList<String> assignedInspections = new ArrayList<>();
    /**
     * Ordered list of inspection states. getInspectionIndex returns a position in this array, and
     * InspectionMap.initialize and resetPitGame start from the first entry, "Initial".
     */
    public String[] inspectionStates = {"Initial","Unbagged","Weighed","SafetyChecked","QualsChecked","ElimsChecked","Eliminated"};
    public String[] inspectionChecks = {"Recheck","Reinspect",""};
    public String currentState = inspectionStates[0];
    public Rubrics inspectorRubrics = new Rubrics();
    public Rubrics matchRubrics = new Rubrics();
    /**
     * -1 is the value resetPitGame restores. The number is saved and loaded as a plain line just
     * before matchRubrics.
     */
    public int matchRubricsRole = -1;

    /**
     * Both lists are replaced with new lists on every getQueuing call, so code holding an earlier
     * reference keeps the old contents.
     */
    public TeamList queuing = new TeamList();
    public TeamList queuingSoon = new TeamList();

    /**
     * Set in onCreate and used by nested classes that need the application object, such as
     * Note.read building a Team and Topic writing g.userName into its rating and alerts lines.
     */
    public G g;
    private int viewId=0;
    /**
     * Time in milliseconds of the last archive. archive moves state.txt aside at most once per two
     * minutes based on this value; since it starts at 0, the first call after launch archives.
     */
    long lastSave=0;

    /**
     * Preferences are read before the directory names are built because userDirName appends the
     * stored userName. Reversing these steps would put the user folder under the initial empty
     * name.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        g = (G) getApplicationContext();        // keep a global copy of this Application
        // setDefaultValues fills the default shared preferences from pref_settings, and with
        // readAgain false it does so only the first time. The values read next come from the
        // separate configFile store.
        final SharedPreferences preferences = getSharedPreferences(configFile, Context.MODE_PRIVATE);
        PreferenceManager.setDefaultValues(this, R.xml.pref_settings, false);
        readPreferences(preferences);
        // Each user gets a separate folder under the package-named directory on external storage,
        // so the state.txt, notes and messages of different users are kept apart.
        homeDirName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+this.getPackageName();
        userDirName = homeDirName+"/"+userName;
        System.out.println("G.onCreate: userName="+userName+" userDirName="+userDirName);
    }

    /**
     * Keys and types must match savePreferences, because reading a key with the wrong getter
     * throws ClassCastException. The first nine fields fall back to their current values when a
     * key is absent, while the booleans from expertMode on fall back to fixed defaults.
     */
    public void readPreferences(SharedPreferences preferences) {
        userName = preferences.getString("userName",userName);
        // The role is stored only as its integer role.role and is rebuilt here with the Role
        // constructor.
        role = new Role(preferences.getInt("role",role.role));
        loginMode = preferences.getInt("loginMode",loginMode);
        serverAddress = preferences.getString("serverAddress",serverAddress);
        peerPort = preferences.getInt("peerPort",peerPort);
        peerUseSSL = preferences.getBoolean("peerUseSSL",peerUseSSL);
        // A stored "syncPeriod" of "45" gives syncPeriod 45. A non-numeric string throws
        // NumberFormatException out of readPreferences, and therefore out of onCreate.
        responseTimeout = Integer.parseInt(preferences.getString("responseTimeout", Integer.toString(responseTimeout)));
        syncPeriod = Integer.parseInt(preferences.getString("syncPeriod", Integer.toString(syncPeriod)));
        teamsPerPage = Integer.parseInt(preferences.getString("teamsPerPage", Integer.toString(teamsPerPage)));
        expertMode = preferences.getBoolean("expertMode",false);
        playOnArrival = preferences.getBoolean("playOnArrival",true);
        alertOnArrival = preferences.getBoolean("alertOnArrival",true);
        alertOnRecord = preferences.getBoolean("alertOnRecord",true);
        alertOnError = preferences.getBoolean("alertOnError",true);
        vibrateOnAlert = preferences.getBoolean("vibrateOnAlert",true);
        archiveData = preferences.getBoolean("archiveData",true);
    }

    /**
     * commit writes synchronously before returning. Each key here is read back by readPreferences,
     * so renaming one means changing both methods.
     */
    public void savePreferences() {
        System.out.println("G.savePreferences");
        SharedPreferences preferences = getSharedPreferences(configFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userName", userName);
        editor.putInt("role",role.role);
        editor.putInt("loginMode",loginMode);
        editor.putString("serverAddress",serverAddress);
        editor.putInt("peerPort",peerPort);
        editor.putBoolean("peerUseSSL",peerUseSSL);
        // The three numeric settings go in as strings because readPreferences reads them with
        // getString; storing them with putInt would make that getString throw.
        editor.putString("responseTimeout",Integer.toString(responseTimeout));
        editor.putString("syncPeriod",Integer.toString(syncPeriod));
        editor.putString("teamsPerPage",Integer.toString(teamsPerPage));
        editor.putBoolean("expertMode",expertMode);
        editor.putBoolean("playOnArrival",playOnArrival);
        editor.putBoolean("alertOnArrival",alertOnArrival);
        editor.putBoolean("alertOnRecord",alertOnRecord);
        editor.putBoolean("alertOnError",alertOnError);
        editor.putBoolean("vibrateOnAlert",vibrateOnAlert);
        editor.putBoolean("archiveData",archiveData);
        editor.commit();
    }

    /**
     * Resets only the fields in memory; nothing reaches storage until savePreferences is called.
     * password and the event state are left untouched.
     */
    public void resetPreferences() {
        userName = "";
        role = new Role(Role.RobotInspector);
        loginMode = loginOffline;
        serverAddress = defaultHost;
        peerPort = defaultPort;
        peerUseSSL = false;
        responseTimeout=10;
        syncPeriod = 30;
        teamsPerPage = 1;
        expertMode = false;
        playOnArrival = true;
        alertOnArrival = true;
        alertOnRecord = true;
        alertOnError = true;
        vibrateOnAlert = true;
        archiveData = true;
    }

    /**
     * Nomination record: period number, award name, team number, an alert count followed by that
     * many alert lines, and a True/False line. Award and team are resolved through awardList and
     * teamList, so both must be loaded before reading.
     */
    public class NominatePDU {
        public int periodNum;
        public Award award;
        public Team team;
        public String[] alerts;
        public boolean nominated;

        /**
         * A nomination for period 1 with two alerts reads seven lines: "1", the award name, the
         * team number, "2", the two alert lines, and "True". write emits the same seven lines.
         */
        public NominatePDU read(BufferedReader in) throws IOException {
            periodNum = Integer.parseInt(in.readLine());
            award = new Award().readFlat(in);
            team = new Team().readFlat(in);
            int n = Integer.parseInt(in.readLine());
            alerts = new String[n];
            for (int i=0; i<n; ++i)
                alerts[i] = in.readLine();
            // Only the exact text "True" gives true. "true" or any other line reads as false,
            // which matches write's "True"/"False".
            nominated = in.readLine().equals("True");
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(periodNum)+"\n");
            award.writeFlat(out);
            team.writeFlat(out);
            out.write(Integer.toString(alerts.length)+"\n");
            for (String alert : alerts)
                out.write(alert +"\n");
            out.write(nominated?"True\n":"False\n");
        }

        /**
         * Compares award and team by reference. This works because readFlat returns the shared
         * instances from awardList and teamList. alerts are not part of the comparison.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (other instanceof NominatePDU) {
                NominatePDU otherNPDU = (NominatePDU) other;
                return  (this.periodNum==otherNPDU.periodNum) &&
                        (this.award==otherNPDU.award) &&
                        (this.team==otherNPDU.team) &&
                        (this.nominated==otherNPDU.nominated);
            } else
                return false;
        }

    }

    /**
     * Update payload that is only read here. It holds event info and game position first, then
     * matches, rankings, pit-form periods, inspection state and log, the inspection queue,
     * messages and notes, in exactly this order.
     */
    public class GetUpdatePDU {
        public int currentMatch;
        public int currentPeriod;
        public String currentPhase;
        public String currentState;
        public int timeOffset;
        public EventInfo eventInfo = new EventInfo();
        public MatchList matchList = new MatchList();
        public Rankings rankings = new Rankings();
        public PeriodList periods = new PeriodList();
        public InspectionMap inspectionMap = new InspectionMap();
        public InspectionList inspectionQueue = new InspectionList();
        public MessageList messageList = new MessageList();
        public NoteListMap noteListMap = new NoteListMap();

        public void read(BufferedReader in) throws IOException {
            eventInfo.read(in);
            currentPhase = in.readLine();
            currentMatch = Integer.parseInt(in.readLine());
            timeOffset = Integer.parseInt(in.readLine());
            currentPeriod = Integer.parseInt(in.readLine());
            matchList.read(in);
            rankings.read(in);
            // readPit takes each interview topic's award, nomination flag and rubrics only,
            // without ratings, alerts or responses.
            periods.readPit(in);
            currentState = in.readLine();
            inspectionMap.readLog(in);
            // readFlat resolves the queued teams through the application's inspectionMap (G.this),
            // not through the inspectionMap field of this payload read two lines above.
            inspectionQueue.readFlat(in);
            messageList.read(in);
            noteListMap.read(in);
        }
    }

    /**
     * One counter per data set, sixteen in all. read and write walk them in the same order, so a
     * new counter must go in at the same position in both.
     */
    public class Versions {
        public int eventList=0;
        public int teamList=0;
        public int gameManual=0;
        public int pitMapXYList=0;
        public int userList=0;
        public int msgGroupList=0;
        public int awardList=0;
        public int inspectorRubrics=0;
        public int matchRubrics=0;
        public int pitAdminMsgList=0;
        public int matchList=0;
        public int inspectionList=0;
        public int rankings=0;
        public int messageList=0;
        public int noteList=0;
        public int assignments=0;

        public void read(BufferedReader in) throws IOException {
            eventList=Integer.parseInt(in.readLine());
            teamList=Integer.parseInt(in.readLine());
            gameManual=Integer.parseInt(in.readLine());
            pitMapXYList=Integer.parseInt(in.readLine());
            userList=Integer.parseInt(in.readLine());
            msgGroupList=Integer.parseInt(in.readLine());
            awardList=Integer.parseInt(in.readLine());
            inspectorRubrics=Integer.parseInt(in.readLine());
            matchRubrics=Integer.parseInt(in.readLine());
            pitAdminMsgList=Integer.parseInt(in.readLine());
            matchList=Integer.parseInt(in.readLine());
            inspectionList=Integer.parseInt(in.readLine());
            rankings=Integer.parseInt(in.readLine());
            messageList=Integer.parseInt(in.readLine());
            noteList=Integer.parseInt(in.readLine());
            assignments=Integer.parseInt(in.readLine());
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(eventList)+"\n");
            out.write(Integer.toString(teamList)+"\n");
            out.write(Integer.toString(gameManual)+"\n");
            out.write(Integer.toString(pitMapXYList)+"\n");
            out.write(Integer.toString(userList)+"\n");
            out.write(Integer.toString(msgGroupList)+"\n");
            out.write(Integer.toString(awardList)+"\n");
            out.write(Integer.toString(inspectorRubrics)+"\n");
            out.write(Integer.toString(matchRubrics)+"\n");
            out.write(Integer.toString(pitAdminMsgList)+"\n");
            out.write(Integer.toString(matchList)+"\n");
            out.write(Integer.toString(inspectionList)+"\n");
            out.write(Integer.toString(rankings)+"\n");
            out.write(Integer.toString(messageList)+"\n");
            out.write(Integer.toString(noteList)+"\n");
            out.write(Integer.toString(assignments)+"\n");
        }
    }

    /**
     * Event settings. optionBits packs four feature flags as bits 1, 2, 4 and 8; a value of 6
     * turns on gzip and auto rating while closeHTTP and autoUpdate stay false.
     */
    public class EventInfo {
        public static final int CLOSEHTTP=1;
        public static final int GZIPENABLE=2;
        public static final int AUTORATING=4;
        public static final int AUTOUPDATE=8;

        public String eventName;
        public String series;
        public String eventCode;
        public int queuingLeadRed;
        public int queuingLeadYellow;
        public int groupThresholdRed;
        public int groupThresholdYellow;
        public int autoUpdateDelay;
        public float time;
        public int optionBits;
        /**
         * reset replaces this with a new Versions, zeroing all counters; copy leaves it alone.
         */
        public Versions versions;

        public EventInfo() {
            reset();
        }
        /**
         * Defaults restored on construction and by resetPitGame. loadPitGame saves series around
         * resetPitGame so that a new profile keeps the chosen series.
         */
        public EventInfo reset() {
            eventName = "";
            series = "FRC";
            eventCode = "";
            queuingLeadRed = 1;
            queuingLeadYellow = 3;
            groupThresholdRed = 8;
            groupThresholdYellow = 12;
            autoUpdateDelay = 30;
            time = 0;
            optionBits=0;
            versions = new Versions();
            return this;
        }

        public boolean closeHTTP() {
            return (optionBits&CLOSEHTTP)!=0;
        }

        public boolean gZipEnable() {
            return (optionBits&GZIPENABLE)!=0;
        }

        public boolean autoRating() {
            // True when the AUTORATING bit is set or when role.test(Role.Team) returns true, so
            // the role can turn auto rating on even when the event leaves it off.
            // Topic.calculateRating picks its formula from this.
            return ((optionBits&AUTORATING)!=0) || role.test(Role.Team);
        }

        public boolean autoUpdate() {
            return (optionBits&AUTOUPDATE)!=0;
        }

        /**
         * Reads ten lines, then the sixteen version lines. time is parsed as a float, so a line
         * such as "12.5" is accepted.
         */
        public EventInfo read(BufferedReader in) throws IOException {
            eventName = in.readLine();
            series = in.readLine();
            eventCode = in.readLine();
            queuingLeadRed = Integer.parseInt(in.readLine());
            queuingLeadYellow = Integer.parseInt(in.readLine());
            groupThresholdRed = Integer.parseInt(in.readLine());
            groupThresholdYellow = Integer.parseInt(in.readLine());
            autoUpdateDelay = Integer.parseInt(in.readLine());
            time = Float.parseFloat(in.readLine());
            optionBits = Integer.parseInt(in.readLine());
            versions.read(in);
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(eventName+"\n");
            out.write(series+"\n");
            out.write(eventCode+"\n");
            out.write(Integer.toString(queuingLeadRed)+"\n");
            out.write(Integer.toString(queuingLeadYellow)+"\n");
            out.write(Integer.toString(groupThresholdRed)+"\n");
            out.write(Integer.toString(groupThresholdYellow)+"\n");
            out.write(Integer.toString(autoUpdateDelay)+"\n");
            out.write(Float.toString(time)+"\n");
            out.write(Integer.toString(optionBits)+"\n");
            versions.write(out);
        }

        /**
         * Copies the ten settings fields but not versions, so the receiver keeps its own version
         * counters.
         */
        public void copy(EventInfo other) {
            eventName = other.eventName;
            series = other.series;
            eventCode = other.eventCode;
            queuingLeadRed = other.queuingLeadRed;
            queuingLeadYellow = other.queuingLeadYellow;
            groupThresholdRed = other.groupThresholdRed;
            groupThresholdYellow = other.groupThresholdYellow;
            autoUpdateDelay = other.autoUpdateDelay;
            time = other.time;
            optionBits = other.optionBits;
        }

    }

    /**
     * read appends without clearing, so reading into a non-empty list adds to its contents.
     */
    public class PitAdminMsgList extends ArrayList<PitAdminMsg> {

        public PitAdminMsgList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i = 0; i < n; ++i) {
                PitAdminMsg msg = new PitAdminMsg().read(in);
                this.add(msg);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (PitAdminMsg msg : this)
                msg.write(out);
        }

        /**
         * Calls the PitAdminMsg.equals(PitAdminMsg) overload directly. List.contains would not use
         * that overload, because it does not override Object.equals.
         */
        public boolean find(PitAdminMsg msg) {
            for (PitAdminMsg m : this)
                if (m.equals(msg))
                    return true;
            return false;
        }
    }

    /**
     * Admin message stored as three lines: time, user ID and text. The two View fields hold its
     * row widgets and are not serialized.
     */
    public class PitAdminMsg {
        View itemTime;
        View itemText;

        String time;
        String userId;
        String text;

        /**
         * User IDs compare ignoring case, while time and text must match exactly. A null field on
         * the argument throws NullPointerException.
         */
        public boolean equals(PitAdminMsg msg) {
            return msg.time.equals(time) && msg.userId.equalsIgnoreCase(userId) && msg.text.equals(text);
        }

        public PitAdminMsg read(BufferedReader in) throws IOException {
            time = in.readLine();
            userId = in.readLine();
            text = in.readLine();
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
                out.write(time+"\n");
                out.write(userId+"\n");
                out.write(text+"\n");
        }
    }

    /**
     * Plain counters with no behaviour of their own. writePitGame does not save them, so they
     * restart at zero with each process.
     */
    public class NetStats {
        public int totalCalls = 0;
        public int totalErrors = 0;
        public int totalOut = 0;
        public int totalIn = 0;
        public int totalWait = 0;
        public int totalTime = 0;
        public int maxTime = 0;
        public long maxTimeTOD = 0;
    }

    /**
     * Map of response key to value, stored as a count line followed by "key<TAB>value" lines.
     */
    public class Responses extends HashMap<String,String> {
        private static final long serialVersionUID = 1L;    // avoid annoying warning

        /**
         * Clears the map first, so it holds only what this block contains.
         */
        public Responses read(BufferedReader in) throws IOException {
            this.clear();
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                String line = in.readLine();
                // With limit 2, any further tabs stay inside the value. A line with no tab leaves
                // s with one element, and s[1] throws ArrayIndexOutOfBoundsException.
                String[] s = line.split("\t", 2);
                this.put(s[0], s[1]);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            // HashMap order is not defined, so lines may be written in a different order from how
            // they were read; read does not depend on their order.
            for (String k : this.keySet()) {
                String v = this.get(k);
                out.write(k+"\t"+v+"\n");
            }
        }
    }

    public enum RubricType { TITLE, INSTRUCTION, OPTIONS, COUNTER }

    /**
     * Parsed form of one rubric line: plain text, a "<<<title>>>", or a question followed by an
     * option spec after the split on '?'.
     */
    public class Rubric {
        public String text;
        public String[] options;
        public float[] values;
        public RubricType type;
        public float maxValue;
        public float minValue;

        /**
         * The part after the split decides the type. No second part gives TITLE or INSTRUCTION; a
         * second part whose first word is "$COUNTER" gives COUNTER; anything else gives OPTIONS,
         * with one value per comma-separated option.
         */
        public Rubric(String text) {
            String[] s = Utilities.rsplit(text.trim(), '?'); // in case the rubric text contains a '?'
            this.text = s[0].trim();
            if (s.length == 1) {
                // A title such as "<<<Safety>>>" loses its first three characters and every '>',
                // giving "Safety". A '>' inside the title is removed too.
                if (this.text.startsWith("<<<")) {
                    this.text = this.text.substring(3).replaceAll(">", "");
                    this.type = RubricType.TITLE;
                } else {
                    this.type = RubricType.INSTRUCTION;
                }
            } else {
                // The question mark removed by the split is put back, so the stored text still
                // ends as a question.
                this.text += "?";
                String optsStr = s[1].trim();
                // An empty spec becomes "No, Yes". With no explicit values this gives No = 1 and
                // Yes = 2.
                if (optsStr.length() == 0)
                    optsStr = "No, Yes";
                String[] ss = optsStr.split(" ", 2); // Counter rubric should be "Title $COUNTER options..."
                if (!"$COUNTER".equalsIgnoreCase(ss[0].trim())) {
                    this.type = RubricType.OPTIONS;
                    // options and values are filled in for OPTIONS only. For the other types
                    // options stays null, so getValueByOption returns 0.
                    this.options = optsStr.split(",");
                    this.values = new float[this.options.length];
                    for (int i=0; i<this.options.length; ++i) {
                        s = this.options[i].split(":");
                        this.options[i] = s[0].trim();
                        // An option without ":value" gets its 1-based position, so "Low, Mid:5,
                        // High" gives values 1, 5 and 3. Float.parseFloat ignores surrounding
                        // spaces, so "Mid: 5" also reads as 5.
                        this.values[i] = s.length==2 ? Float.parseFloat(s[1]) : i+1;
                    }
                    // minValue and maxValue span all option values; for "Low, Mid:5, High" they
                    // are 1 and 5, and calculateRating uses them to scale the average.
                    this.maxValue = this.values[0];
                    this.minValue = this.values[0];
                    for (int i=0; i<this.options.length; ++i) {
                        if (this.maxValue < this.values[i])
                            this.maxValue = this.values[i];
                        if (this.minValue > this.values[i])
                            this.minValue = this.values[i];
                    }
                } else {
                    // Counter defaults are values[0] = 0, values[1] = 1, max 5 and min 0. Each
                    // following token sets one of them by its first character: '=' sets values[0],
                    // '*' sets values[1], '<' sets maxValue and '>' sets minValue. "$COUNTER =2,
                    // *0.5 <10" gives values 2 and 0.5, max 10 and min 0.
                    try {
                        this.type = RubricType.COUNTER;
                        this.values = new float[2];
                        this.values[0] = 0;
                        this.values[1] = 1;
                        this.maxValue = 5;
                        this.minValue = 0;
                        // Commas become spaces, and the empty tokens left by repeated spaces are
                        // skipped by the length check below.
                        for (String ll : ss[1].replaceAll(",", " ").split(" ")) {
                            if (ll.length() > 0) {
                                char opt = ll.charAt(0);
                                float val = Float.parseFloat(ll.substring(1));
                                switch (opt) {
                                    case '=':
                                        this.values[0] = val;
                                        break;
                                    case '*':
                                        this.values[1] = val;
                                        break;
                                    case '<':
                                        this.maxValue = val;
                                        break;
                                    case '>':
                                        this.minValue = val;
                                        break;
                                    default:
                                        // An unknown prefix lands in the catch. So do a bad number
                                        // and a spec with nothing after "$COUNTER", where ss has
                                        // no second element. Tokens handled before the failure
                                        // keep their values, and the rest keep the defaults.
                                        throw new IllegalArgumentException();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Reports the bad rubric without throwing, so construction still returns a
                        // COUNTER rubric. Toast must be shown from a thread that has a Looper.
                        Toast.makeText(G.this, "Invalid Rubric: " + optsStr, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Exact, case-sensitive match on the option text. "Yes" against No = 1, Yes = 2 gives 2,
         * while an unknown option or a rubric without options gives 0.
         */
        public float getValueByOption(String option) {
            if (this.options != null) {
                for (int i = 0; i < this.options.length; ++i) {
                    if (this.options[i].equals(option))
                        return this.values[i];
                }
            }
            return 0;
        }
    }

    /**
     * Raw rubric lines kept as strings; Rubric objects are parsed from them when needed, as
     * calculateRating does.
     */
    public class Rubrics extends ArrayList<String> {
        private static final long serialVersionUID = 1L;    // avoid annoying warning

        public Rubrics read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                String line = in.readLine();
                // Stops early at end of stream, so a count larger than the remaining lines yields
                // a shorter list instead of an exception.
                if (line == null) break;
                this.add(line);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (String ll : this)
                out.write(ll+"\n");
        }
    }

    /**
     * Inspection of one team: sid, team number, state, check, current inspector ID, extras, the
     * weights line and a Responses block. readLog and writeLog add the change log after them.
     */
    public class Inspection {
        public int sid;
        public Team team;
        public String inspectionState;
        public String inspectionCheck = "";
        public String currentRI = "";
        public String extras = "";
        public String[] robotWeights = {"0", "0", "0"};
        public Responses inspectorResponses = new Responses();
        public InspectionLog log = new InspectionLog();

        /**
         * The team is resolved through teamList, so an unknown team number leaves team null;
         * InspectionMap.readLog drops such entries.
         */
        public Inspection read(BufferedReader in) throws IOException {
            sid = Integer.parseInt(in.readLine());
            team = new Team().readFlat(in);
            inspectionState = in.readLine();
            inspectionCheck = in.readLine();
            currentRI = in.readLine();
            extras = in.readLine();
            // Weights are one space-separated line, so "12.5 3 0" gives three strings. An empty
            // line gives a single empty string, and write rejoins the strings with spaces.
            robotWeights = in.readLine().split(" ");
            inspectorResponses.read(in);
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(sid) + "\n");
            team.writeFlat(out);
            out.write(inspectionState + "\n");
            out.write(inspectionCheck + "\n");
            out.write(currentRI + "\n");
            out.write(extras + "\n");
            out.write(TextUtils.join(" ", robotWeights) + "\n");
            inspectorResponses.write(out);
        }

        public Inspection readLog(BufferedReader in) throws IOException {
            read(in);
            log.read(in);
            return this;
        }

        public void writeLog(BufferedWriter out) throws IOException {
            write(out);
            log.write(out);
        }
    }

    /**
     * Stored as a count followed by that many entries. Entries of type Checklist span several
     * lines.
     */
    public class InspectionLog extends ArrayList<InspectionLogEntry> {
        private static final long serialVersionUID = 1L;    // avoid annoying warning

        public InspectionLog read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            while (n-- > 0) {
                InspectionLogEntry ll = new InspectionLogEntry();
                ll.read(in);
                this.add(ll);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(this.size() + "\n");
            for (InspectionLogEntry ll : this)
                ll.write(out);
        }
    }

    /*
     Log entry line: time \t userId \t changeType \t data
       "Weight"                                       w1 w2 w3
       "State", "Extras", "Inspector", "Queue", "Note" single value
       "Checklist"                                    followed by a Responses block
      */
    public class InspectionLogEntry {
        /**
         * read keeps only the part before the first '.', so a time of "123.75" becomes 123. write
         * stores the integer, so the fraction is lost on a round trip.
         */
        public int time;
        public String userId;
        public String changeType;
        /**
         * Holds a String[] of weights for Weight, a String for the single-value types, and a
         * Responses for Checklist. It stays null for any other type.
         */
        public Object changeData;

        public InspectionLogEntry read(BufferedReader in) throws IOException {
            // split without a limit drops trailing empty fields, so "t<TAB>u<TAB>State<TAB>"
            // yields three parts. That is why the single-value types test s.length and fall back
            // to "". A Weight line needs its fourth field.
            String[] s = in.readLine().split("\t");
            // The '.' is escaped because split takes a regular expression, where a bare '.'
            // matches any character.
            String[] ss = s[0].split("\\.");
            time = Integer.parseInt(ss[0]);
            userId = s[1];
            changeType = s[2];
            if (changeType.equals("Weight")) {
                changeData = s[3].split(" ");   // weights
            } else if (changeType.equals("State")
                    || changeType.equals("Extras")
                    || changeType.equals("Inspector")
                    || changeType.equals("Queue")
                    || changeType.equals("Note")) {
                changeData = s.length>3 ? s[3] : "";
            } else if (changeType.equals("Checklist")) {
                // The Responses block follows on the next lines and must be consumed here, so the
                // stream stays in step for the next entry.
                changeData = new Responses().read(in);   // responses
            } else
                System.out.println("InspectionLogEntry:read, unknown type: "+changeType);
        return this;
        }

        /**
         * Mirrors read with one tab-separated line. The Checklist line ends in a tab, which read's
         * split drops, and its Responses block is written after it.
         */
        public void write(BufferedWriter out)  throws IOException {
            String ll = Integer.toString(time) +"\t"+ userId +"\t"+ changeType + "\t";
            if (changeType.equals("Weight")) {
                out.write(ll+ TextUtils.join(" ",(String[])changeData)+"\n");
            } else if (changeType.equals("State")
                    || changeType.equals("Extras")
                    || changeType.equals("Inspector")
                    || changeType.equals("Queue")
                    || changeType.equals("Note")) {
                out.write(ll+((String)changeData)+"\n");
            } else if (changeType.equals("Checklist")) {
                out.write(ll+"\n");
                ((Responses)changeData).write(out);
            } else
                System.out.println("InspectionLogEntry:write, unknown type: "+changeType);
        }
    }

    /**
     * Inspections keyed by team number. inspectionQueue holds references to the same Inspection
     * objects, so replacing an entry here leaves the queue pointing at the old object.
     */
    public class InspectionMap extends HashMap<String, Inspection> {
        private static final long serialVersionUID = 1L;    // avoid annoying warning

        /**
         * Adds a fresh inspection in the first state for each team in teamList, replacing any
         * entry with the same team number. It does not remove entries for teams no longer listed.
         */
        public void initialize() {
            for (Team team : G.this.teamList) {
                Inspection inspection = new Inspection();
                inspection.sid = 0;
                inspection.team = team;
                inspection.inspectionState = inspectionStates[0];
                put(team.teamNum, inspection);
            }
        }

        /**
         * Each inspection is read in full to keep the stream aligned, but those whose team number
         * is not in teamList are dropped.
         */
        public InspectionMap readLog(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                Inspection ii = new Inspection().readLog(in);
                if (ii.team != null) {
                    this.put(ii.team.teamNum, ii);
                }
            }
            return this;
        }

        /**
         * Writes in HashMap order; readLog rebuilds the map by key, so the order does not matter.
         */
        public void writeLog(BufferedWriter out) throws IOException {
            int n = this.size();
            out.write(Integer.toString(n)+"\n");
            for (String key : this.keySet()) {
                Inspection ii = this.get(key);
                ii.writeLog(out);
            }
        }

        /**
         * Returns null for a team with no inspection, logging the team number and map size for
         * debugging.
         */
        public Inspection find(Team team) {
            Inspection inspection = this.get(team.teamNum);
            if (inspection == null)
                Log.d("findInspection", "Can't find inspection for team " + team.teamNum + " map size: " + this.size());
            return inspection;
        }

        public Inspection find(String teamNum) {
            Inspection inspection = this.get(teamNum);
            if (inspection == null)
                Log.d("findInspectionByTeamNum", "Can't find inspection for team " + teamNum + " map size: " + this.size());
            return inspection;
        }

        /**
         * Collects the inspections whose currentRI equals the user's ID, ignoring case. The order
         * follows the map and is not sorted.
         */
        public InspectionList find(User ri) {
            InspectionList inspectionList = new InspectionList();
            for (Inspection inspection : this.values()) {
                if (ri.userID.equalsIgnoreCase(inspection.currentRI))
                    inspectionList.add(inspection);
            }
            return inspectionList;
        }
    }

    /**
     * Stores only team numbers on disk. readFlat turns them back into the Inspection objects of
     * the application's inspectionMap, so that map must be loaded first, as loadPitGame does.
     */
    public class InspectionList extends ArrayList<Inspection> {
        private static final long serialVersionUID = 1L;    // avoid annoying warning

        public InspectionList readFlat(BufferedReader in) throws NumberFormatException, IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                Team team = new Team().readFlat(in);
                // A team present in teamList but missing from inspectionMap adds a null element to
                // the list.
                Inspection inspection = G.this.inspectionMap.find(team);
                this.add(inspection);
            }
            return this;
        }

        public void writeFlat(BufferedWriter out) throws IOException {
            int n = this.size();
            out.write(Integer.toString(n)+"\n");
            for (int i=0; i<n; ++i) {
                Inspection inspection = this.get(i);
                inspection.team.writeFlat(out);
            }
        }
    }

    /**
     * Maps team number to a rank line whose first space-separated word is the rank, such as "3
     * 10-2-0".
     */
    public class Rankings extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;    // avoid annoying warning

        public Rankings read(BufferedReader in) throws IOException {
            this.clear();
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                String line = in.readLine();
                // Only the first two tab-separated fields are kept. A line with no tab makes s[1]
                // throw.
                String[] s = line.trim().split("\t");
                this.put(s[0],s[1]);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (String teamId : this.keySet()) {
                String ll = this.get(teamId);
                out.write(teamId+"\t"+ll+"\n");
            }
        }

        /**
         * "3 10-2-0" gives 3, and a team without a line gives -1. A non-numeric first word throws
         * NumberFormatException.
         */
        public int getRank(String teamNum) {
            String ll = this.get(teamNum);
            if (ll != null) {
                String[] s = ll.split(" ",2);
                return Integer.parseInt(s[0]);
            } else
                return -1;
        }
    }

    /**
     * Notes per team number; on disk each entry is a team number followed by that team's NoteList.
     */
    public class NoteListMap extends HashMap<String, NoteList> {
        private static final long serialVersionUID = 1L;

        /**
         * Appends to the existing map. Each noted team must be in teamList, since the key is taken
         * from the teamNum of the resolved team.
         */
        public NoteListMap read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                Team team = new Team().readFlat(in);
                NoteList noteList = new NoteList().read(in);
                put(team.teamNum, noteList);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(this.size()+"\n");
            for (String teamId : this.keySet()) {
                // Each key must name a team in teamList, since writeFlat is called on the team
                // found here.
                Team team = teamList.findTeam(teamId);
                NoteList noteList = this.get(teamId);
                team.writeFlat(out);
                noteList.write(out);
            }
        }

        public NoteList find(String teamNum) {
            return this.get(teamNum);
        }

        public NoteList find(Team team) {
            return this.get(team.teamNum);
        }

    }

    /**
     * List of one team's notes; merge inserts new notes at the front.
     */
    public class NoteList extends ArrayList<Note> {
        public NoteList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Note().read(in));
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(this.size()+"\n");
            for (Note note : this)
                note.write(out);
        }

        public void merge(NoteList sourceNoteList) {
            // Notes marked "Deleted" are removed locally (if they have a sid), new notes are added,
            // and for notes already present only the sid is updated.
            for (int i=sourceNoteList.size()-1; i>=0; --i) {
                Note sNote = sourceNoteList.get(i);
                // Matching ignores fileName, so a source note whose fileName is "Deleted" still
                // finds the local copy it refers to. With local [C] and new source notes [A, B], i
                // = 1 inserts B at 0, giving [B, C], and i = 0 inserts A, giving [A, B, C].
                Note note = findPartial(sNote);
                if (sNote.fileName.equals("Deleted")) {
                    if (note != null && note.sid != 0)
                        remove(note);
                } else if (note == null) {
                    // iterating backwards and inserting at 0 keeps the source order
                    add(0, sNote);
                } else {
                    // update sid; in case it has changed
                    note.sid = sNote.sid;
                }
            }
        }

        /**
         * Full match on time, type, role, fileName and text, with userId compared ignoring case.
         */
        public Note find(Note sNote) {
            for (Note note : this) {
                if (sNote.time == note.time
                        && sNote.type.equals(note.type)
                        && sNote.userId.equalsIgnoreCase(note.userId)
                        && sNote.role.equals(note.role)
                        && sNote.fileName.equals(note.fileName)
                        && sNote.text.equals(note.text))
                    return note;
            }
            return null;
        }

        /**
         * Same as find(Note) but without fileName, which lets merge pair a note with its "Deleted"
         * marker.
         */
        public Note findPartial(Note sNote) {
            for (Note note : this) {
                if (sNote.time == note.time
                        && sNote.type.equals(note.type)
                        && sNote.userId.equalsIgnoreCase(note.userId)
                        && sNote.role.equals(note.role)
                        && sNote.text.equals(note.text))
                    return note;
            }
            return null;
        }

        /**
         * Matches by time, type, user and file name, ignoring role and text.
         */
        public Note find(int time, String type, String userId, String fileName) {
            for (Note note : this) {
                if (time == note.time
                        && type.equals(note.type)
                        && userId.equalsIgnoreCase(note.userId)
                        && fileName.equals(note.fileName))
                    return note;
            }
            return null;
        }

        /**
         * Matches by widget identity, against either the note's text view or its row.
         */
        public Note find(View view) {
            for (Note note : this)
                if (note.itemText == view || note.itemRow == view)
                    return note;
            return null;
        }
    }

    /**
     * A single note. Its text, type and file name are serialized; the two widget fields are not.
     */
    public class Note {
        public int sid;
        public String type;
        public int time;
        public Team team;
        public String userId;
        public String role;
        public String text = "";
        public String fileName = "";
        TextView itemText;
        LinearLayout itemRow;

        public Note read(BufferedReader in) throws IOException {
            sid = Integer.parseInt(in.readLine());
            type = in.readLine();
            time = Integer.parseInt(in.readLine());
            // g.new Team() creates the Team through the application instance. readFlat ignores
            // that object and returns the shared Team from teamList, or null if the number is
            // unknown.
            team = g.new Team().readFlat(in);
            userId = in.readLine();
            role = in.readLine();
            // Notes are stored one text line each: newlines are written as tabs and turned back
            // here, so a tab typed in the text comes back as a newline.
            text = in.readLine().replace("\t","\n");
            fileName = in.readLine();
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            // Long.toString widens the int fields, and read parses them back with
            // Integer.parseInt, which accepts that text for any int value.
            out.write(Long.toString(sid)+"\n");
            out.write(type +"\n");
            out.write(Long.toString(time)+"\n");
            team.writeFlat(out);
            out.write(userId +"\n");
            out.write(role +"\n");
            out.write(text.replace("\n","\t")+"\n");
            out.write(fileName +"\n");
        }

        /**
         * Shallow copy: team is shared with the original, and the widget fields are left null.
         */
        public Note copy() {
            Note note2 =new Note();
            note2.sid =this.sid;
            note2.type =this.type;
            note2.time =this.time;
            note2.team =this.team;
            note2.userId =this.userId;
            note2.role =this.role;
            note2.text =this.text;
            note2.fileName =this.fileName;
            return note2;
        }

        /**
         * An overload, not an override of Object.equals, so collections do not use it. team is
         * compared by reference and userId ignoring case, while sid and fileName are ignored.
         */
        public boolean equals(Note note2) {
            return  note2.type.equals(this.type) &&
                    note2.time==this.time &&
                    note2.team==this.team &&
                    note2.userId.equalsIgnoreCase(this.userId) &&
                    note2.role.equals(this.role) &&
                    note2.text.equals(this.text);
        }

        /**
         * Creates the notes folder under userDirName if it is missing, then returns the path for
         * fileName; the file itself is not created.
         */
        public File file() {
            File f = new File(userDirName,"notes");
            if (! f.exists()) f.mkdirs();
            return new File(f,fileName);
        }
    }

    /**
     * Game progress: phase, match and period positions, the six periods, match results per phase,
     * and deleted topics.
     */
    public class Game {
        public final String[] phases = { "Practice", "Qualification", "Elimination" };
        public final static String practice = "Practice";
        public final static String qualification = "Qualification";
        public final static String elimination = "Elimination";
        /**
         * Used as the key into results by getQueuing, so it must be one of the three phase names.
         */
        public String currentPhase = practice;
        public int currentMatch;
        public int currentPeriod;
        public int selectedPeriod;
        public int viewingMatch;
        public boolean viewingCurrentMatch;
        public int timeOffset;
        public PeriodList periods = new PeriodList();
        /**
         * The constructor fills the three phase keys, so write and getQueuing can look them up
         * directly.
         */
        public Map<String,MatchList> results = new HashMap<>();
        /**
         * Topics keyed by sid string; read adds to this map without clearing it.
         */
        public Map<String,Topic> deletedTopics = new HashMap<>();

        public Game() {
            results.put("Practice",new MatchList());
            results.put("Qualification",new MatchList());
            results.put("Elimination",new MatchList());
        }

        /**
         * The three match lists are always read, to stay aligned in the stream, but they are
         * stored only when settingGame is true; otherwise results keeps its current lists.
         */
        public Game read(BufferedReader in, boolean settingGame) throws IOException {
            currentPhase = in.readLine();
            currentMatch = Integer.parseInt(in.readLine());
            timeOffset = Integer.parseInt(in.readLine());
            currentPeriod = Integer.parseInt(in.readLine());
            selectedPeriod = Integer.parseInt(in.readLine());
            viewingMatch = Integer.parseInt(in.readLine());
            viewingCurrentMatch = in.readLine().equals("True");
            periods.read(in);
            MatchList practice = new MatchList().read(in);
            MatchList qualification = new MatchList().read(in);
            MatchList elimination = new MatchList().read(in);
            if (settingGame) {
                results.put("Practice",practice);
                results.put("Qualification",qualification);
                results.put("Elimination",elimination);
            }
            // Each deleted topic takes a sid line followed by the full Topic form.
            int n = Integer.parseInt(in.readLine());
            while (n-- > 0) {
                String sid = in.readLine();
                Topic topic = new Topic().read(in);
                this.deletedTopics.put(sid, topic);
            }
            return this;
        }

        /**
         * Writes the lines read expects, in the same order.
         */
        public void write(BufferedWriter out) {
            try {
                out.write(currentPhase + "\n");
                out.write(Integer.toString(currentMatch) + "\n");
                out.write(Integer.toString(timeOffset) + "\n");
                out.write(Integer.toString(currentPeriod) + "\n");
                out.write(Integer.toString(selectedPeriod) + "\n");
                out.write(Integer.toString(viewingMatch) + "\n");
                out.write(viewingCurrentMatch?"True\n":"False\n");
                periods.write(out);
                results.get("Practice").write(out);
                results.get("Qualification").write(out);
                results.get("Elimination").write(out);
                out.write(Integer.toString(deletedTopics.size()) +"\n");
                for (Map.Entry<String,Topic> entry : deletedTopics.entrySet()) {
                    out.write(entry.getKey()+"\n");
                    entry.getValue().write(out);
                }
            } catch (IOException e) {
                Log.d("writeGame","exception "+e);
                e.printStackTrace();
                throw new RuntimeException(e);  // writePitGame stops instead of writing on
            }
        }

        /**
         * Scans all six periods and returns the first whose initial interviews contain the award,
         * or -1. contains uses Award's inherited equals, so this is a reference match, satisfied
         * by the shared objects readFlat returns.
         */
        public int findInitialInterview(Award award) {
            for (int i=0; i<PeriodList.maxPeriods; ++i)
                if (periods.periods[i].awardInitialInterviews.contains(award))
                    return i;
            return -1;
        }

        public int findReInterview(Award award) {
            for (int i=0; i<PeriodList.maxPeriods; ++i)
                if (periods.periods[i].awardReinterviews.contains(award))
                    return i;
            return -1;
        }
    }

    /**
     * Matches in list order; getQueuing indexes into it by position.
     */
    public class MatchList extends ArrayList<Match> {
        public MatchList read(BufferedReader in) throws NumberFormatException, IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                Match match = new Match().read(in);
                this.add(match);    // need not check uniqueness since this is a read
            }
            return this;
        }

        /**
         * Merges by matchId. Unknown matches are appended at the end. Known ones take description,
         * times, alliance, score and stations from the update, merge their comments, and keep the
         * larger sid, so a local sid 5 against an incoming 3 stays 5.
         */
        public void update(MatchList match2List) {
            for (Match match2 : match2List) {
                Match match = findByMatchId(match2.matchId);
                if (match == null)
                    this.add(match2);
                else {
                    match.description = match2.description;
                    if (match.sid < match2.sid) match.sid = match2.sid;
                    match.times = match2.times;
                    match.alliance = match2.alliance;
                    // mergeComments walks the incoming rows by index, so the incoming comments
                    // array must not have more rows than this match's.
                    match.mergeComments(match2.comments);
                    match.finalScore = match2.finalScore;
                    match.qStation = match2.qStation;
                }
            }
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Match match : this)
                match.write(out);
        }

        public Match findByMatchId(String matchId) {
            for (Match match : this)
                if (match.matchId.equals(matchId))
                    return match;
            return null;
        }
}

    /**
     * A scheduled match with its alliance teams, per-team comment rows, score fields and per-team
     * station numbers.
     */
    public class Match {
        static final int qNone=0;
        static final int qGreen=1;
        static final int qYellow=2;
        static final int qRed=3;
        static final int qSet=4;

        int sid;
        String description;
        public String matchId;
        public TeamList alliance;
        public String[] times;
        public String[][] comments;
        String[] finalScore;
        public int[] qStation;

        /**
         * The number of alliance teams read decides how many comment rows and station entries
         * follow, so alliance must be read before them.
         */
        public Match read(BufferedReader in) throws NumberFormatException, IOException {
            sid = Integer.parseInt(in.readLine());
            description = in.readLine();
            matchId = in.readLine();
            // The -1 limit keeps trailing empty fields, so "10:00;;" gives three entries and the
            // field count survives a round trip.
            times = in.readLine().split(";",-1);
            alliance = new TeamList().readFlat(in);
            int n = alliance.size();
            // One comment row per alliance team plus one extra row at index n. Each row is a
            // tab-separated line.
            comments = new String[n+1][];
            for (int i=0; i<comments.length; ++i)
                comments[i] = in.readLine().split("\t");
            // Split without a limit, so trailing empty score fields are dropped.
            finalScore = in.readLine().split(";");
            // Blank fields mean station 0, so "1;;2" gives 1, 0 and 2. Without a limit, split
            // drops trailing blanks, so the line must have a non-blank field at or after the last
            // team's position.
            String[] ss = in.readLine().split(";");
            qStation = new int[n];
            for (int i=0; i<n; ++i) {
                if (ss[i].length() == 0)
                    qStation[i] = 0;
                else
                    qStation[i] = Integer.parseInt(ss[i]);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(sid)+"\n");
            out.write(description+"\n");
            out.write(matchId +"\n");
            out.write(TextUtils.join(";",times)+"\n");
            alliance.writeFlat(out);
            for (int i=0; i<comments.length; ++i)
                out.write(TextUtils.join("\t",comments[i])+"\n");
            out.write(TextUtils.join(";", finalScore)+"\n");
            out.write(Utilities.join(";", qStation)+"\n");
        }

        /**
         * Merges row by row. Comments starting with "$" or "@" are appended when absent, and
         * "key:value" comments replace the first local comment starting with "key:". Other
         * comments without a colon are not taken over. Local ["speed:3", "$x"] with incoming
         * ["speed:4"] becomes ["$x", "speed:4"].
         */
        public void mergeComments(String[][] commentsIn) {
            for (int i=0; i<commentsIn.length; ++i) {
                ArrayList<String> commentsLocal = new ArrayList<>(Arrays.asList(comments[i]));
                for (String c : commentsIn[i]) {
                    // Empty strings, such as the single "" from splitting an empty line, are
                    // skipped, and so are comments already present.
                    if (c.length() > 0 && ! commentsLocal.contains(c)) {
                        if (c.startsWith("$") || c.startsWith("@")) {
                            commentsLocal.add(c);
                        } else {
                                    /* Replace an existing comment that has the same "key:" prefix. */
                            String[] s = c.split(":", 2);
                            if (s.length == 2) {
                                s[0] += ":";
                                for (int j = 0; j < commentsLocal.size(); ++j) {
                                    if (commentsLocal.get(j).startsWith(s[0])) {
                                        commentsLocal.remove(j);
                                        break;
                                    }
                                }
                                commentsLocal.add(c);
                            }
                        }
                    }
                }
                this.comments[i] = commentsLocal.toArray(new String[0]);
            }
        }
    }

    /**
     * Always six periods. read replaces only the first n and leaves the rest as they were, while
     * write always writes all six. A count above six throws ArrayIndexOutOfBoundsException.
     */
    public class PeriodList {
        public final static int maxPeriods = 6;
        public Period[] periods;

        public PeriodList() {
            periods = new Period[maxPeriods];
            for (int i=0; i<maxPeriods; ++i)
                periods[i] = new Period();
        }

        public PeriodList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                periods[i] = new Period().read(in);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(periods.length)+"\n");
            for (int i=0; i<periods.length; ++i)
                periods[i].write(out);
        }

        /**
         * Same layout as read, but each period uses the shorter pit form of its interviews.
         */
        public PeriodList readPit(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                periods[i] = new Period().readPit(in);
            }
            return this;
        }
    }

    /**
     * One judging period: name, locked flag, awards for initial interviews and re-interviews,
     * judge assignments and remaining time.
     */
    public class Period {
        public String periodName = null;
        public boolean locked = true;
        public AwardList awardInitialInterviews = new AwardList();
        public AwardList awardReinterviews = new AwardList();
        public AssignmentList assignments = new AssignmentList();
        public int timeRemaining = 0;

        public void write(BufferedWriter out) throws IOException {
            out.write(periodName+"\n");
            out.write(locked?"True\n":"False\n");
            awardInitialInterviews.writeFlat(out);
            awardReinterviews.writeFlat(out);
            assignments.write(out);
            out.write(Integer.toString(timeRemaining)+"\n");
        }

        /**
         * Award lines are resolved through awardList, so unknown award names drop out of the
         * lists.
         */
        public Period read(BufferedReader in) throws IOException {
            periodName = in.readLine();
            locked = in.readLine().equals("True");
            awardInitialInterviews = new AwardList().readFlat(in);
            awardReinterviews = new AwardList().readFlat(in);
            assignments.read(in);
            timeRemaining = Integer.parseInt(in.readLine());
            return this;
        }

        /**
         * Differs from read only in assignments, whose topics carry award, nomination and rubrics
         * but no rating, alerts or responses.
         */
        public Period readPit(BufferedReader in) throws IOException {
            periodName = in.readLine();
            locked = in.readLine().equals("True");
            awardInitialInterviews = new AwardList().readFlat(in);
            awardReinterviews = new AwardList().readFlat(in);
            assignments.readPit(in);
            timeRemaining = Integer.parseInt(in.readLine());
            return this;
        }

        /**
         * Builds up to two lines. With initial interviews for "Design Award" and "Safety Award"
         * and no re-interviews, it gives "Initial Interviews: Design, Safety".
         */
        public String getAwardStr() {
            String s = "";
            if (awardInitialInterviews.size()>0)
                s = "Initial Interviews: "+awardInitialInterviews.getAwardStr();
            if (awardReinterviews.size()>0) {
                if (s.length()>0)
                    s += "\n";
                s += "ReInterviews: "+awardReinterviews.getAwardStr();
            }
            return s;
        }

    }

    /**
     * Judge assignments of one period; read and readPit append to the list.
     */
    public class AssignmentList extends ArrayList<Assignment> {
        public AssignmentList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Assignment().read(in));
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Assignment assignment: this)
                assignment.write(out);
        }

        public AssignmentList readPit(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Assignment().readPit(in));
            return this;
        }
    }

    /**
     * One judge group's interviews within a period.
     */
    public class Assignment {
        public String judgeGroup;
        public InterviewList interviews = new InterviewList();

        public Assignment read(BufferedReader in) throws IOException {
            judgeGroup = in.readLine();
            interviews = new InterviewList().read(in);
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(judgeGroup+"\n");
            interviews.write(out);
        }

        public Assignment readPit(BufferedReader in) throws IOException {
            judgeGroup = in.readLine();
            interviews = new InterviewList().readPit(in);
            return this;
        }

        /**
         * Matches by Team reference, relying on interviews holding the shared teamList objects.
         */
        public Interview findInterview(Team team) {
            for (Interview interview : interviews)
                if (interview.team == team)
                    return interview;
            return null;
        }
    }

    public class InterviewList extends ArrayList<Interview> {

        public InterviewList read(BufferedReader in) throws NumberFormatException, IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Interview().read(in));
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Interview interview : this)
                interview.write(out);
        }

        public InterviewList readPit(BufferedReader in) throws NumberFormatException, IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Interview().readPit(in));
            return this;
        }

        /**
         * Matches by reference. fatal only decides whether a miss is logged; null is returned
         * either way.
         */
        public Interview findInterviewByTeam(Team team, boolean fatal) {
            for (Interview interview : this)
                if (interview.team == team)
                    return interview;
            if (fatal) System.out.println("findInterviewByTeam: interview not found for team: "+team.teamNum);
            return null;
        }

        /**
         * Team numbers joined by ", ", for example "100, 200"; an empty list gives "".
         */
        public String getTeamStr() {
            String s = "";
            for (Interview i : this) {
                if (s.length()>0) s += ", ";
                s += i.team.teamNum;
            }
            return s;
        }
    }

    /**
     * state holds one of the three single-letter codes and starts as incomplete.
     */
    public class Interview {
        static final String stateIncomplete = "i";
        static final String stateComplete = "C";
        static final String stateRescheduled = "R";
        public Team team = null;
        public String state = stateIncomplete;
        public TopicList topics = new TopicList();

        public Interview read(BufferedReader in) throws NumberFormatException, IOException {
            team = new Team().readFlat(in);
            state = in.readLine();
            topics = new TopicList().read(in);
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            team.writeFlat(out);
            out.write(state+"\n");
            topics.write(out);
        }

        public Interview readPit(BufferedReader in) throws NumberFormatException, IOException {
            team = new Team().readFlat(in);
            state = in.readLine();
            topics = new TopicList().readPit(in);
            return this;
        }

    }

    public class TopicList extends ArrayList<Topic> {
        public TopicList read(BufferedReader in) throws NumberFormatException, IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Topic().read(in));
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Topic topic : this)
                topic.write(out);
        }

        public TopicList readPit(BufferedReader in) throws NumberFormatException, IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Topic().readPit(in));
            return this;
        }

        /**
         * Exact match on the award name. topic.award is dereferenced, so it must not be null.
         */
        public Topic findTopicByAwardName(String awardName) {
            for (Topic topic : this)
                if (topic.award.awardName.equals(awardName))
                    return topic;
            return null;
        }

        /**
         * Returns the first nominated topic. A null awardType accepts any award; otherwise the
         * award must be the same object.
         */
        public Topic findNominated(Award awardType) {
            for (Topic topic : this) {
                if (topic.nominated && (awardType == null || awardType == topic.award))
                    return topic;
            }
            return null;
        }

        public String getAwardStr() {
            String s = "";
            for (Topic t: this) {
                if (s.length()>0)
                    s += ", ";
                s += t.award.awardName.replace(" Award","");
            }
            return s;
        }
    }

    /**
     * A judge's topic for one award: award name, True/False nomination, rubrics, a rating line, an
     * alerts line and a Responses block.
     */
    public class Topic {
        public Award award;
        public boolean nominated = false;
        public Rubrics rubrics = new Rubrics();
        public int rating = 0;
        public String[] alerts = new String[0];
        public Responses responses = new Responses();

        public Topic read(BufferedReader in) throws NumberFormatException, IOException {
            award = new Award().readFlat(in);
            nominated = in.readLine().equals("True");
            rubrics.read(in);
            // The rating and alerts lines use a dictionary-like text form keyed by user name,
            // which the helpers below parse and build.
            parseRating(in.readLine());
            parseAlerts(in.readLine());
            responses.read(in);
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            award.writeFlat(out);
            out.write(nominated?"True\n":"False\n");
            rubrics.write(out);
            out.write(ratingToString());
            out.write(alertsToString());
            responses.write(out);
        }

        /**
         * Reads only the first three parts, so rating, alerts and responses keep their defaults.
         */
        public Topic readPit(BufferedReader in) throws NumberFormatException, IOException {
            award = new Award().readFlat(in);
            nominated = in.readLine().equals("True");
            rubrics.read(in);
            return this;
        }

        /**
         * "{'u': 3}" splits on ": " into "{'u'" and "3}", and removing "}" leaves 3. A line
         * without ": " makes index 1 throw.
         */
        private void parseRating(String ll) {
            this.rating = Integer.parseInt(ll.split(": ")[1].replace("}","").trim());
        }

        /**
         * Writes the current g.userName as the key, whichever user the rating was read under, for
         * example "{'u': 3}".
         */
        private String ratingToString() {
            return "{'" + g.userName + "': " + Integer.toString(this.rating) + "}\n";
        }

        /**
         * "{'u': ['a', 'b']}" gives s[1] = "['a', 'b']}". Cutting its first character and last two
         * leaves "'a', 'b'", which splits into two items; with the quotes removed they are a and
         * b. "{}", or an alert containing ": ", yields a part count other than 2 and an empty
         * array.
         */
        private void parseAlerts(String ll) {
            String[] s = ll.split(": ");
            if (s.length != 2) {
                this.alerts = new String[0];
                return;
            }
            s = s[1].substring(1,s[1].length()-2).split(", ");
            for (int i=0; i<s.length; ++i)
                s[i] = s[i].replace("'","");
            this.alerts = s;
        }
        /**
         * An empty array writes "{}", which parseAlerts reads back as empty.
         */
        private String alertsToString() {
            if (this.alerts.length == 0)
                return "{}\n";
            String s = "['" + TextUtils.join("', '", this.alerts) + "']";
            return "{'" + g.userName + "': " + s + "}\n";
        }

        /**
         * With auto rating, the option values of the answered rubrics are averaged, and the
         * average is scaled from the smallest to the largest possible value onto 1 to 5; otherwise
         * the rating is the integer stored under response key "1". Take two rubrics with spec
         * "No:1, Maybe:2, Yes:3" answered Yes and Maybe: average 2.5, min 1, max 3, so (2.5 - 1) /
         * 2 * 4 + 1 = 4 and the result is "4.00".
         */
        public String calculateRating() {
            float score;
            if (eventInfo.autoRating()) {
                int n = 0;
                float sum = 0, minVal = Float.MAX_VALUE, maxVal = -Float.MAX_VALUE;
                for (int i=0; i<award.rubrics.size(); ++i) {
                    String sid = Integer.toString(i+2);      // rubric numbering starts with 2!
                    // Unanswered rubrics are skipped, so they neither count in the average nor
                    // widen the min/max range.
                    String op = this.responses.get(sid);
                    if (op != null) {
                        ++n;
                        Rubric aRubric = new Rubric(award.rubrics.get(i));
                        sum += aRubric.getValueByOption(op);
                        if (minVal > aRubric.minValue) minVal = aRubric.minValue;
                        if (maxVal < aRubric.maxValue) maxVal = aRubric.maxValue;
                    }
                }
                score = 0;
                if (n > 0) {
                    float avg = sum / n;
                    float range = maxVal - minVal;
                    // When the smallest minimum equals the largest maximum the range is zero, and
                    // the score is 1 instead of a division by zero.
                    if (range > 1E-4f)
                        score = (avg - minVal) / range * 4 + 1;
                    else
                        score = 1;
                }
            } else {
                // A non-integer manual response throws NumberFormatException.
                String op = this.responses.get("1");
                if (op != null)
                    score = Integer.parseInt(op);
                else
                    score = 0;
            }
            // Zero becomes "0". Other scores get two decimals in the default locale, so the
            // separator can be a comma, as in "4,00".
            return score==0.0 ? "0" : String.format(Locale.getDefault(), "%.2f", score);
        }
    }

    /**
     * Master list of awards, read in full form; the flat forms store only names and resolve them
     * here.
     */
    public class AwardList extends ArrayList<Award> {
        public AwardList read(BufferedReader in) throws NumberFormatException, IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Award().read(in));
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Award award : this)
                award.write(out);
        }

        public AwardList readFlat(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                Award award = new Award().readFlat(in);
                if (award != null) this.add(award);     // awards the user did not fetch
            }
            return this;
        }

        public void writeFlat(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Award award : this)
                award.writeFlat(out);
        }

        /**
         * Exact name match. A miss is logged and returns null, which flat readers treat as an
         * unknown award.
         */
        public Award find(String awardName) {
            for (Award award : this) {
                if (award.awardName.equals(awardName))
                    return award;
            }
            System.out.println("findAward: award not found: "+awardName);
            return null;
        }

        public String getAwardStr() {
            String s = "";
            for (Award a: this) {
                if (s.length()>0)
                    s += ", ";
                s += a.awardName.replace(" Award","");
            }
            return s;
        }
    }

    /**
     * Award definition with its rubrics. Award.readFlat returns the matching object from
     * awardList, so shared awards compare by reference elsewhere.
     */
    public class Award {
        public String awardName = "";
        public String awardType = "";
        public String abbreviation = "";
        public String sponsor = "";
        public String description = "";
        public Rubrics rubrics = new Rubrics();

        public Award read(BufferedReader in) throws NumberFormatException, IOException {
            awardName = in.readLine();
            awardType = in.readLine();
            abbreviation = in.readLine();
            sponsor = in.readLine();
            description = in.readLine();
            rubrics.read(in);
            return this;
        }

        /**
         * Ignores this new object and returns the award with the read name from awardList, or null
         * if there is none.
         */
        public Award readFlat(BufferedReader in) throws NumberFormatException, IOException {
            return awardList.find(in.readLine());
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(awardName+"\n");
            out.write(awardType+"\n");
            out.write(abbreviation+"\n");
            out.write(sponsor+"\n");
            out.write(description+"\n");
            rubrics.write(out);
        }

        public void writeFlat(BufferedWriter out) throws IOException {
            out.write(awardName +"\n");
        }

    }

    /**
     * read is the plain form; readPit and writePit add a flags line after each message, and
     * writePitGame and loadPitGame use that pit form.
     */
    public class MessageList extends ArrayList<Message> {
        public MessageList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Message().read(in));
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Message message : this) {
                message.write(out);
            }
        }

        public MessageList readPit(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Message().readPit(in));
            return this;
        }

        public void writePit(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Message message : this)
                message.writePit(out);
        }

        /**
         * A miss logs and returns null. filename is compared with equals, so a null filename
         * argument throws.
         */
        public Message findByFilename(String filename) {
            for (Message message : this) {
                if (filename.equals(message.filename))
                    return message;
            }
            System.out.println("findMessageByFilename: can't find message with filename: "+filename);
            return null;
        }

        public Message findBySid(int sid) {
            for (Message message : this) {
                if (sid == message.sid)
                    return message;
            }
            System.out.println("findBySid: can't find message with sid: "+sid);
            return null;
        }
    }

    /**
     * One text or audio message with sender, destination group and user, and a file on disk named
     * by filename.
     */
    public class Message {
        public static final String textMsg = "text";
        public static final String audioMsg = "audio";

        /**
         * Bits of flags: 1 marks heard and 2 marks a reply request. Both can be set at once,
         * giving 3.
         */
        public static final int heard = 0x01;
        public static final int requestReply = 0x02;

        public int sid;
        public String type;
        public User sender;
        public MsgGroup destGroup;
        public User destUser;
        public String text = "";
        public int duration;
        public int flags = 0;
        public int filesize;
        public String filename;

        /**
         * Compares content and the identities of sender and destinations. sid and flags are
         * excluded, so the same message with a different sid still counts as equal.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            if (other instanceof Message) {
                Message otherMsg = (Message) other;
                return  (this.type.equals(otherMsg.type)) &&
                        (this.sender == otherMsg.sender) &&
                        (this.destGroup == otherMsg.destGroup) &&
                        (this.destUser == otherMsg.destUser) &&
                        (this.duration == otherMsg.duration) &&
                        (this.filesize == otherMsg.filesize) &&
                        (this.filename.equals(otherMsg.filename)) &&
                        (this.text.equals(otherMsg.text)) ;
            } else
                return false;
        }

        public Message read(BufferedReader in) throws IOException {
            sid = Integer.parseInt(in.readLine());
            type = in.readLine();
            // Sender and destination user resolve through userList without logging and are null if
            // unknown; the destination group resolves through msgGroupList.
            sender = new User().readFlat(in);
            destGroup = new MsgGroup().readFlat(in);
            // write stores a missing destination user as "(noUser)", which this lookup turns back
            // into null unless a user has that ID.
            destUser = new User().readFlat(in);
            duration = Integer.parseInt(in.readLine());
            filesize = Integer.parseInt(in.readLine());
            filename = in.readLine();
            // The text is one line on disk: newlines are stored as tabs and restored here.
            text = in.readLine().replace('\t','\n');
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(sid)+"\n");
            out.write(type +"\n");
            sender.writeFlat(out);
            destGroup.writeFlat(out);
            if (destUser == null)
                out.write("(noUser)\n");
            else
                destUser.writeFlat(out);
            out.write(Integer.toString(duration)+"\n");
            out.write(Integer.toString(filesize)+"\n");
            out.write(filename +"\n");
            out.write(text.replace('\n','\t')+"\n");
        }

        public Message readPit(BufferedReader in) throws IOException {
            this.read(in);
            flags = Integer.parseInt(in.readLine());
            return this;
        }

        public void writePit(BufferedWriter out) throws IOException {
            this.write(out);
            out.write(Integer.toString(flags)+"\n");
        }

        /**
         * messageFile creates the messages folder if it is missing, before the check.
         */
        public boolean fileExists() {
            File file = new File(messageFile(filename));
            return file.exists();
        }

    }

    /**
     * List of message groups; the full form also reads member users and member groups by name.
     */
    public class MsgGroupList extends ArrayList<MsgGroup> {
        public MsgGroupList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i = 0; i < n; ++i) {
                MsgGroup g = new MsgGroup().read(in);
                // Reuses a group object already in msgGroupList with the same name, so references
                // to it stay valid. Its restricted flag, duration and members are replaced, but
                // its existing enabled flag is kept.
                MsgGroup gg = msgGroupList.find(g.name);
                if (gg != null) {
                    gg.restricted = g.restricted;
                    gg.duration = g.duration;
                    gg.userMembers = g.userMembers;
                    gg.groupMembers = g.groupMembers;
                    this.add(gg);
                } else
                    this.add(g);
            }
            return this;
        }

        /**
         * Groups not found by name are skipped. A group is found only if it is already in
         * msgGroupList, so in the full list a group must come before any group that names it as a
         * member.
         */
        public MsgGroupList readFlat(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i = 0; i < n; ++i) {
                MsgGroup group = new MsgGroup().readFlat(in);
                if (group != null) this.add(group);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (MsgGroup ug : this)
                ug.write(out);
        }

        public void writeFlat(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (MsgGroup ug : this)
                ug.writeFlat(out);
        }

        /**
         * Null entries are skipped. A miss is logged and returns null.
         */
        public MsgGroup find(String name) {
            for (MsgGroup group : this) {
                if (group != null && group.name.equals(name))
                    return group;
            }
            System.out.println("findUserGroup: couldn't find group "+name);
            return null;
        }
    }

    /**
     * Membership tree: users sit directly in userMembers and subgroups in groupMembers. The
     * membership checks recurse through subgroups without a visited set, so the group graph must
     * not contain cycles.
     */
    public class MsgGroup {
        public String name;
        public boolean enabled;
        public boolean restricted;
        public int duration;
        UserList userMembers;
        MsgGroupList groupMembers;
        /**
         * Not serialized.
         */
        boolean expand=false;

        public MsgGroup read(BufferedReader in) throws IOException {
            name=in.readLine();
            enabled=in.readLine().equals("True");
            restricted=in.readLine().equals("True");
            duration=Integer.parseInt(in.readLine());
            userMembers=new UserList().readFlat(in);
            groupMembers=new MsgGroupList().readFlat(in);
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(name+"\n");
            out.write(enabled?"True\n":"False\n");
            out.write(restricted?"True\n":"False\n");
            out.write(Integer.toString(duration)+"\n");
            userMembers.writeFlat(out);
            groupMembers.writeFlat(out);
        }

        public MsgGroup readFlat(BufferedReader in) throws IOException {
            String groupName = in.readLine();
            return msgGroupList.find(groupName);
        }

        public MsgGroup readFlat(InputStream in) throws IOException {
            String groupName = readLine(in);
            return msgGroupList.find(groupName);
        }

        public void writeFlat(BufferedWriter out) throws IOException {
            out.write(name +"\n");
        }

        /**
         * Searches the user members here, then recursively in each subgroup.
         */
        private boolean hasMember(User user) {
            if (userMembers.contains(user))
                return true;
            else
                for (MsgGroup ug : groupMembers)
                    if (ug.hasMember(user))
                        return true;
            return false;
        }

        private boolean hasMember(MsgGroup grp) {
            if (groupMembers.contains(grp))
                return true;
            else
                for (MsgGroup ug : groupMembers)
                    if (ug.hasMember(grp))
                        return true;
            return false;
        }

        /**
         * A disabled group is listenable by no one; otherwise a direct or nested member may
         * listen.
         */
        public boolean isListenableBy(User user) {
            if (! enabled) return false;
            return this.hasMember(user);
        }

        /**
         * Direct members may always post. Members of subgroups may post only when this group is
         * not restricted, and each subgroup applies its own restricted flag further down.
         */
        private boolean isPostableAncestor(User user) {
            if (userMembers.contains(user))
                return true;
            if (! restricted)
                for (MsgGroup ug : groupMembers)
                    if (ug.isPostableAncestor(user))
                        return true;
            return false;
        }

        /**
         * Suppose group A lists B as a subgroup and user U directly, and B is restricted and does
         * not list U. B.isPostableAncestor(U) is false, but the loop finds that A contains B and
         * that U can post to A, so U may post to B.
         */
        public boolean isPostableBy(User user) {
            if (! enabled) return false;
            if (this.isPostableAncestor(user)) return true;
            // also allowed if the user may post to another group that contains this group
            for (MsgGroup ug : msgGroupList)
                if (ug != this && ug.hasMember(this) && ug.isPostableAncestor(user))
                    return true;
            return false;
        }
    }

    /**
     * The full form reads users with ID, roles and name. An existing User in userList with the
     * same ID (ignoring case) is reused and given the new name and roles, so references held
     * elsewhere stay valid.
     */
    public class UserList extends ArrayList<User> {
        public UserList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                User u = new User().read(in);
                User uu = userList.findByUserId(u.userID,false);
                if (uu != null) {
                    uu.name = u.name;
                    uu.roles = u.roles;
                    this.add(uu);
                } else
                    this.add(u);
            }
            return this;
        }

        public UserList readFlat(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                User u = new User().readFlat(in);
                if (u != null) this.add(u);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (User user : this)
                user.write(out);
        }

        public void writeFlat(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (User user : this)
                user.writeFlat(out);
        }

        /**
         * Case-insensitive ID match; fatal only controls the log message.
         */
        public User findByUserId(String userId, boolean fatal) {
            for (User user : this)
                if (user.userID.equalsIgnoreCase(userId))
                    return user;
            if (fatal) System.out.println("findByUserId: couldn't find userId "+userId);
            return null;
        }

        public User findByUserId(String userId) {
            return findByUserId(userId,true);
        }

        /**
         * Roles are tab-separated names. A user is added once for each entry that equals the
         * Role's name, so a repeated role adds the user twice.
         */
        public UserList getUsersByRole(int role) {
            UserList users = new UserList();
            Role r = new Role(role);
            for (User user : this)
                for (String s : user.roles.split("\t"))
                    if (s.equals(r.name))
                        users.add(user);
            return users;
        }
    }

    /**
     * User with an ID, tab-separated role names and a display name. read takes them in the order
     * ID, roles, name.
     */
    public class User {
        public String userID;
        String name;
        String roles;

        public User read(BufferedReader in) throws IOException {
            userID=in.readLine();
            roles=in.readLine();
            name=in.readLine();
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(userID+"\n");
            out.write(roles+"\n");
            out.write(name+"\n");
        }

        /**
         * Returns the shared User from userList with this ID, or null without logging.
         */
        public User readFlat(BufferedReader in) throws IOException {
            String userID = in.readLine();
            return userList.findByUserId(userID,false);
        }

        /**
         * Byte-stream variant using readLine(InputStream); unlike the reader variant, it logs a
         * miss.
         */
        public User readFlat(InputStream in) throws IOException {
            String userID = readLine(in);
            return userList.findByUserId(userID);
        }

        public void writeFlat(BufferedWriter out) throws IOException {
            out.write(userID+"\n");
        }
    }

    /**
     * Rectangle of one pit map cell with an optional label.
     */
    public class PitMapXY {
        int x;
        int y;
        int width;
        int height;
        String label;
    }

    /**
     * One tab-separated line per cell: x, y, width, height and an optional label.
     */
    public class PitMapXYList extends ArrayList<PitMapXY> {
        public PitMapXYList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                String[] s = in.readLine().split("\t");
                PitMapXY pmxy = new PitMapXY();
                pmxy.x = Integer.parseInt(s[0]);
                pmxy.y = Integer.parseInt(s[1]);
                pmxy.width = Integer.parseInt(s[2]);
                pmxy.height = Integer.parseInt(s[3]);
                // An empty label is written as a trailing tab, which split drops, so it reads back
                // as "".
                pmxy.label = s.length>4 ? s[4] : "";
                add(pmxy);
            }
            System.out.println("PitMapXYList:read: "+size());
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(size())+"\n");
            for (PitMapXY pmxy : this) {
                out.write(pmxy.x+"\t"+pmxy.y+"\t"+pmxy.width+"\t"+pmxy.height+"\t"+pmxy.label+"\n");
            }
        }
    }

    public class TeamHistory {
        int year;
        String eventName;
        String awards;
    }

    /**
     * History entries of a team: year, event name and awards, three lines each.
     */
    public class TeamHistoryList extends ArrayList<TeamHistory> {
        public TeamHistoryList read(BufferedReader in) throws IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i) {
                TeamHistory teamHistory = new TeamHistory();
                teamHistory.year = Integer.parseInt(in.readLine());
                teamHistory.eventName = in.readLine();
                teamHistory.awards = in.readLine();
                this.add(teamHistory);
            }
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (TeamHistory teamHistory : this) {
                out.write(Integer.toString(teamHistory.year)+"\n");
                out.write(teamHistory.eventName+"\n");
                out.write(teamHistory.awards+"\n");
            }
        }
    }

    /**
     * Ordered team list. The master teamList uses the full form; other lists use the flat form,
     * which stores team numbers only.
     */
    public class TeamList extends ArrayList<Team> {
        public TeamList read(BufferedReader in) throws NumberFormatException, IOException {
            int n = Integer.parseInt(in.readLine());
            for (int i=0; i<n; ++i)
                this.add(new Team().read(in));
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(Integer.toString(this.size())+"\n");
            for (Team team : this) {
                team.write(out);
            }
        }

        /**
         * One space-separated line of team numbers. Empty tokens from extra spaces are skipped,
         * and unknown numbers are dropped after findTeam logs them.
         */
        public TeamList readFlat(BufferedReader in) throws IOException {
            String teamNumList = in.readLine();
            for (String teamNum : teamNumList.split(" ")) {
                if (teamNum.length()>0) {
                    Team team = teamList.findTeam(teamNum);
                    if (team!=null) this.add(team);
                }
            }
            return this;
        }

        /**
         * Two teams give "100 200". An empty list writes an empty line, which readFlat reads back
         * as no teams.
         */
        public void writeFlat(BufferedWriter out) throws IOException {
            String s = "";
            for (Team team : this) {
                s += team.teamNum+" ";
            }
            out.write(s.trim()+"\n");
        }

        /**
         * fatal only controls whether a miss is logged; null is returned either way.
         */
        public Team findTeam(String teamNum, boolean fatal) {
            for (Team team : this) {
                if (team.teamNum.equals(teamNum))
                    return team;
            }
            if (fatal) System.out.println("findTeam: team not found: "+teamNum);
            return null;
    }

        public Team findTeam(String teamNum) {
            return findTeam(teamNum,true);
        }
    }

    /**
     * Team details plus history; teams sort by numeric team number.
     */
    public class Team implements Comparable<Team> {
        public String rookieSeason;
        public String location;
        public String fullName;
        public String nickname;
        public String teamNum;
        public String motto;
        public String teamWebsiteURL;
        public TeamHistoryList history;

        @Override
        public int compareTo(Team other) {
            // Team numbers must parse as integers, or sorting throws NumberFormatException.
            return Integer.parseInt(teamNum) - Integer.parseInt(other.teamNum);
        }

        public Team read(BufferedReader in) throws NumberFormatException, IOException {
            teamNum=in.readLine();
            nickname=in.readLine();
            fullName=in.readLine();
            location=in.readLine();
            rookieSeason=in.readLine();
            motto=in.readLine();
            teamWebsiteURL=in.readLine();
            history=new TeamHistoryList().read(in);
            return this;
        }

        public void write(BufferedWriter out) throws IOException {
            out.write(teamNum+"\n");
            out.write(nickname+"\n");
            out.write(fullName+"\n");
            out.write(location+"\n");
            out.write(rookieSeason+"\n");
            out.write(motto+"\n");
            out.write(teamWebsiteURL+"\n");
            history.write(out);
        }

        /**
         * Ignores this new object and returns the shared Team from teamList, or null after
         * logging.
         */
        public Team readFlat(BufferedReader in) throws NumberFormatException, IOException {
            String teamNum = in.readLine();
            return teamList.findTeam(teamNum);
        }

        public void writeFlat(BufferedWriter out) throws IOException {
            out.write(teamNum+"\n");
        }

    }

    /*-------------------------------------------------------------------------*/

    public int getInspectionIndex(String state) {
        // "Weighed" gives 2. An unknown state is logged and gives -1.
        for (int i=0; i<inspectionStates.length; ++i)
            if (state.equals(inspectionStates[i]))
                return i;
        Log.d("getInspectionIndex", "Invalid currentState "+state);
        return -1;
    }

    /**
     * nextMatch is a zero-based index into the current phase's match list. With nextMatch 4,
     * queuingLeadRed 1 and queuingLeadYellow 3, the teams of match 4 go into queuing and those of
     * matches 5, 6 and 7 into queuingSoon; indices at or past the end are skipped.
     */
    public void getQueuing(int nextMatch) {
        queuing = new TeamList();
        queuingSoon = new TeamList();

        // currentPhase must be a key of results; otherwise matchList is null and size() throws.
        MatchList matchList = game.results.get(game.currentPhase);
        int matchCount = matchList.size();
        for (int qRed=0; qRed<eventInfo.queuingLeadRed; ++qRed) {
            int i = nextMatch+qRed;
            if (i < matchCount) {
                Match match = matchList.get(i);
                queuing.addAll(match.alliance);
            }
        }
        for (int qYellow=0; qYellow<eventInfo.queuingLeadYellow; ++qYellow) {
            int i = nextMatch+qYellow+eventInfo.queuingLeadRed;
            if (i < matchCount) {
                Match match = matchList.get(i);
                queuingSoon.addAll(match.alliance);
            }
        }
    }

    /*-------------------------------------------------------------------------*/

    public int generateViewId() {
        // Ids start at 101 and increase by one per call, so none is 100 or less.
        if (viewId<100) viewId = 100;
        return ++viewId;
    }

    /*-------------------------------------------------------------------------*/

    public void archive(File userDirPath) {
        // Throttled to one move per two minutes (2*60*1000 ms). The archive name is weekday and
        // time, such as "Mon 03:15 PM" in an English locale, so the same name recurs a week later.
        long now = System.currentTimeMillis();
        if (now - lastSave > 2*60*1000) {
            lastSave = now;
            Date date = new Date(now);
            SimpleDateFormat fmt = new SimpleDateFormat("EEE hh:mm a", Locale.getDefault());
            String nowStr = fmt.format(date);
            File f = new File(userDirPath, "archive");
            if (! f.exists())
                f.mkdirs();
            File source = new File(userDirPath,"state.txt");
            File target = new File(f,nowStr);
            // On success state.txt is gone from userDirPath until savePitGame renames the temp
            // file into its place.
            source.renameTo(target);        // can't rename across file systems
            System.out.println("archive: state.txt renamed to "+nowStr);
        }
    }

    /**
     * Returns 0 on success, 1 when password is empty, 2 when the user folder cannot be created,
     * and 3 when writing, cipher setup or the final rename fails. On 3 the temp file is deleted,
     * and state.txt keeps its previous content unless archive has already moved it aside.
     */
    @SuppressLint("TrulyRandom")
    public int savePitGame() {
        if (password.length() == 0) {
            System.out.println("----* * * PASSWORD WAS ERASED * * *----");
            return 1;
        }

        File userDirPath = new File(userDirName);
        if (! userDirPath.exists()) {
            if (! userDirPath.mkdirs()) {
                System.out.println("Unable to save. Check WRITE petmissions");
                return 2;
            }
        }

        File file = new File(userDirPath, "state.txt");
        File temp = new File(userDirPath, "state.txt.tmp");    // a failed write leaves state.txt as it was
        try {
            BufferedWriter out = null;
            if (! temp.exists())
                temp.createNewFile();
            FileOutputStream fos = new FileOutputStream(temp);
            // The same condition decides in loadPitGame whether to decrypt, so a save and a later
            // load must see the same userName and role.
            if (userName.equalsIgnoreCase("demo") || (! role.test(Role.Judge+Role.MatchObserver))) {
                OutputStreamWriter osr = new OutputStreamWriter(fos);
                out = new BufferedWriter(osr);
            } else {
                // The same 16 password bytes serve as both AES key and IV. loadPitGame builds its
                // cipher the same way, so any change must be made on both sides.
                byte[] keyBytes = getKeyBytes(password);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
                CipherOutputStream cis = new CipherOutputStream(fos, cipher);
                OutputStreamWriter osr = new OutputStreamWriter(cis,"UTF-8");
                out = new BufferedWriter(osr);
            }
            // writePitGame throws RuntimeException on failure, and the catch below turns that into
            // return code 3.
            writePitGame(out);
            out.flush();
            // Forces the file's written bytes to storage before the rename makes them the current
            // state.
            fos.getFD().sync();
            out.close();
            // Archiving runs before the rename, so it moves the previous state.txt aside and the
            // new file then takes its name.
            if (archiveData) {
                archive(userDirPath);
            }
            // renameTo reports failure only by returning false, so the failure is turned into an
            // exception to reach the cleanup below.
            if (! temp.renameTo(file))
                throw new IOException("state.txt not replaced");
            System.out.println("savePitGame done " + userName + " Event: " + eventInfo.eventName);
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
            return 3;
        }
        return 0;
    }

    /**
     * Uses the first 16 characters, which give 16 key bytes when they are ASCII. A shorter
     * password makes substring throw, and both callers catch that.
     */
    private byte[] getKeyBytes(String password) throws UnsupportedEncodingException {
        return password.substring(0,16).getBytes("UTF-8");
    }

    /**
     * A blank line means no user, matching the empty line that writeFlatUser writes for null.
     */
    private User readFlatUser(BufferedReader in) throws IOException {
        String s = in.readLine();
        if (s.trim().length() == 0)
            return null;
        else
            return userList.findByUserId(s);
    }

    private void writeFlatUser(User user, BufferedWriter out) throws IOException {
        if (user == null)
            out.write("\n");
        else
            out.write(user.userID +"\n");
    }

    /**
     * Uses the same blank-line convention for the destination group.
     */
    private MsgGroup readFlatUserGroup(BufferedReader in) throws IOException {
        String s = in.readLine();
        if (s.trim().length() == 0)
            return null;
        else
            return msgGroupList.find(s);
    }

    private void writeFlatUserGroup(MsgGroup usergroup, BufferedWriter out) throws IOException {
        if (usergroup == null)
            out.write("\n");
        else
            out.write(usergroup.name +"\n");
    }

    /**
     * Creates the messages folder under userDirName when it is missing and returns the absolute
     * path for the file name.
     */
    public String messageFile(String filename) {
        File f = new File(userDirName,"messages");
        if (! f.exists()) f.mkdirs();
        return new File(f,filename).getAbsolutePath();
    }

    // Reads one line, dropping '\r'; returns null at end of stream when nothing was read.
    public String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder(256);
        while (true) {
            int c = in.read();
            if (c < 0) {
                if (sb.length() == 0)
                    return null;
                break;
            }
            // Each byte becomes one char, so only single-byte characters come through unchanged.
            // Both "\r\n" and "\n" end a line.
            if (c == '\r')
                continue;
            if (c == '\n')
                break;
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Each line here must be read back by loadPitGame in the same order, so inserting a field
     * needs the matching read at the same position. The user name, password and role lines after
     * the version are what loadPitGame checks before reading the rest.
     */
    public void writePitGame(BufferedWriter out) {
        try {
            out.write(getString(R.string.version)+"\n");    // write first in case saved user is incompatible.
            out.write(userName+"\n");
            out.write(password+"\n");
            role.write(out);
            out.write(Integer.toString(loginMode)+"\n");
            eventInfo.write(out);
            teamList.write(out);
            markedTeamList.writeFlat(out);
            out.write(gameManualURL+"\n");
            userList.write(out);
            msgGroupList.write(out);
            awardList.write(out);
            pitAdminMsgList.write(out);
            pitMapXYlist.write(out);
            rankings.write(out);
            out.write(currentState+"\n");
            inspectionMap.writeLog(out);
            inspectionQueue.writeFlat(out);
            inspectorRubrics.write(out);
            out.write(Integer.toString(matchRubricsRole) +"\n");
            matchRubrics.write(out);
            game.write(out);
            noteListMap.write(out);
            messageList.writePit(out);
            writeFlatUserGroup(destGroup, out);
            writeFlatUser(destUser,out);
            out.write(Integer.toString(qStation)+"\n");
            // Pending network requests go last, and loadPitGame reads them last.
            NetTask.saveNetRequestList((G)getApplicationContext(),out);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);      // so savePitGame reports the failed write
        }
    }

    /**
     * Returns true after a full load. Returns false without resetting when the stored user or
     * password does not match, and after a reset when the role does not match. With no saved file,
     * a version mismatch or a read error, it resets the state and returns isWebAccess(). The
     * password parameter hides the field, so both the key and the header check use the value
     * passed in.
     */
    public boolean loadPitGame(String password) {
        boolean isWebAccess = isWebAccess();
        File file = null;
        try {
            file = new File(userDirName, "state.txt");
            InputStreamReader isr;
            if (! file.exists()) {
                // The demo user without a saved file starts from the bundled raw state resource,
                // read as plain UTF-8 text.
                if (userName.equalsIgnoreCase("demo")) {
                    InputStream in = getResources().openRawResource(R.raw.state);
                    isr = new InputStreamReader(in, "UTF-8");
                } else {
                    String series = eventInfo.series;
                    resetPitGame();
                    eventInfo.series = series;
                    return isWebAccess;      // new profile
                }
            } else if (userName.equalsIgnoreCase("demo") || !role.test(Role.Judge + Role.MatchObserver)) {
                isr = new FileReader(file);
            } else {
                byte[] keyBytes = getKeyBytes(password);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
                FileInputStream fis = new FileInputStream(file);
                CipherInputStream cis = new CipherInputStream(fis, cipher);
                isr = new InputStreamReader(cis, "UTF-8");
            }
            BufferedReader in = new BufferedReader(isr);
            String ll = in.readLine();
            if (! getString(R.string.version).equals(ll)) {
                in.close();
                resetPitGame();
                return isWebAccess;
            }
            ll = in.readLine();
            // An empty stored user name accepts any current name; a different non-empty one
            // rejects the file without resetting.
            if (ll.length() > 0 && ! userName.equals(ll)) {
                in.close();
                return false;
            }
            ll = in.readLine();
            // The same empty-means-any rule applies to the password line.
            if (ll.length() > 0 && ! password.equals(ll)) {
                in.close();
                return false;
            }
            ll = in.readLine();
            // A role mismatch resets the state before returning false; the demo user skips this
            // check.
            if (ll.length() > 0 && ! ll.equals(role.name) && ! userName.equalsIgnoreCase("demo")) {
                in.close();
                resetPitGame();
                return false;
            }
            // From here the order follows writePitGame. teamList, userList, msgGroupList and
            // awardList come before the parts whose flat forms look teams, users, groups and
            // awards up in them.
            loginMode = Integer.parseInt(in.readLine());
            eventInfo.read(in);
            teamList = new TeamList().read(in);
            markedTeamList = new TeamList().readFlat(in);
            gameManualURL = in.readLine();
            // read runs before the assignment, so UserList.read looks IDs up in the previous
            // userList and reuses its User objects.
            userList = new UserList().read(in);
            // Assigned before read, so group lookups during reading search this new list as it
            // fills and find only groups already read from this file.
            msgGroupList = new MsgGroupList();
            msgGroupList.read(in);
            awardList = new AwardList().read(in);
            pitAdminMsgList = new PitAdminMsgList().read(in);
            pitMapXYlist = new PitMapXYList().read(in);
            rankings = new Rankings().read(in);
            currentState = in.readLine();
            inspectionMap = new InspectionMap().readLog(in);
            // Read after inspectionMap because InspectionList.readFlat looks inspections up in it.
            inspectionQueue = new InspectionList().readFlat(in);
            inspectorRubrics = new Rubrics().read(in);
            matchRubricsRole = Integer.parseInt(in.readLine());
            matchRubrics = new Rubrics().read(in);
            // true stores the match results read from the file.
            game = new Game().read(in, true);
            noteListMap = new NoteListMap().read(in);
            messageList = new MessageList().readPit(in);
            destGroup = readFlatUserGroup(in);
            destUser = readFlatUser(in);
            this.qStation = Integer.parseInt(in.readLine());
            NetTask.loadNetRequestList(g,in);
            in.close();
            System.out.println("loadPitGame done " + userName + " Event:" + eventInfo.eventName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any read error lands here. The demo user's saved file is deleted so that the next
            // load starts from the bundled resource, and the state is reset in every case.
            Toast.makeText(this, "Delete incompatible GMS folder", Toast.LENGTH_LONG).show();
            if (userName.equalsIgnoreCase("demo"))
                file.delete();
            resetPitGame();
        }
        return isWebAccess;
    }

    /**
     * Clears the event data but keeps userName, password, role, loginMode and the preferences.
     * eventInfo.reset sets series back to "FRC", which loadPitGame restores for a new profile.
     */
    public void resetPitGame() {
        eventInfo.reset();
        teamList = new TeamList();
        markedTeamList = new TeamList();
        gameManualURL = "file:///android_asset/gameManual.htm";
        pitMapXYlist = new PitMapXYList();
        userList = new UserList();
        msgGroupList = new MsgGroupList();
        awardList = new AwardList();
        messageList = new MessageList();
        destGroup = null;
        destUser = null;
        pitAdminMsgList = new PitAdminMsgList();
        game = new Game();
        noteListMap = new NoteListMap();
        inspectionMap = new InspectionMap();
        inspectionQueue = new InspectionList();
        rankings = new Rankings();
        currentState = inspectionStates[0];
        inspectorRubrics = new Rubrics();
        qStation = 0;
        matchRubrics = new Rubrics();
        matchRubricsRole = -1;
    }

    /**
     * True only for loginUseWeb.
     */
    public boolean isWebAccess() {
        return (loginMode == loginUseWeb);
    }
}
