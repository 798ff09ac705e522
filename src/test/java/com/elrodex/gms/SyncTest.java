package com.elrodex.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Before
	public void emptyNetQueue() throws Exception {
		Host.netRequestList().clear();  // a periodic getUpdate left by an earlier test's process
	}

	/** Online login over HTTP (Judge) and over HTTPS (Robot Inspector) fetches the event, saves it, opens the role's home. */
	@Test
	public void onlineLoginOverHttpAndHttpsOpensTheRolesHomeWithTheEvent() throws Exception {
		G g = Host.g();
		Login login = Host.startLogin();
		GmsServer s = Host.startServer();
		try {
			Host.loginOnline(login, s, "judge1", "judge1pw", "Judge");
			assertEquals("SelectPeriod", Host.follow(login).getClass().getSimpleName());
			assertTrue(s.requests.contains("GET /getAwards?role=Judge&version=4.2"));
			assertEquals("GMS Demo Regional", g.eventInfo.eventName);
			assertEquals(8, g.teamList.size());
			assertEquals(3, g.awardList.size());
			assertTrue(new File(g.homeDirName, "judge1/state.txt").length() > 0);
		} finally {
			s.stop();
		}

		File keys = new File(g.homeDirName, ".keys");
		keys.mkdirs();
		Files.copy(new File("stubs/keys/127.0.0.1.bks").toPath(), new File(keys, "127.0.0.1.bks").toPath());
		s = new GmsServer(0, new File("stubs/data"), new File("stubs/keys/server.p12")).start();
		try {
			((CheckBox) login.findViewById(R.id.checkBoxPeerUseSSL)).setChecked(true);
			Host.loginOnline(login, s, "ri1", "ri1pw", "Robot Inspector");
			assertEquals("PitMap", Host.follow(login).getClass().getSimpleName());
			assertTrue(s.requests.contains("GET /getFile?role=Robot%20Inspector&version=4.2&name=RIChecklist.txt"));
			assertTrue(g.inspectorRubrics.size() > 0);
			assertEquals(8, g.inspectionMap.size());
			assertTrue(new File(g.homeDirName, "ri1/state.txt").length() > 0);
		} finally {
			s.stop();
		}
	}

	/** A wrong password (401) marks the password field; with nothing listening the port field. */
	@Test
	public void onlineLoginErrorsMarkThePasswordOrPortField() throws Exception {
		Login login = Host.startLogin();
		GmsServer s = Host.startServer();
		try {
			Host.loginOnline(login, s, "ri1", "wrong", "Robot Inspector");
			assertEquals(401, Host.g().responseCode);
			assertEquals(login.getString(R.string.error_incorrect_password), ((EditText) login.findViewById(R.id.editPassword)).getError());
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			s.stop();
		}
		Host.loginOnline(login, s, "ri1", "ri1pw", "Robot Inspector");
		assertEquals(login.getString(R.string.error_bad_port), ((EditText) login.findViewById(R.id.editPeerPort)).getError());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** A post answered with an error and no body (a proxy's 503) fails with that code instead of throwing. */
	@Test
	public void postAnsweredWithAnEmptyErrorFails() throws Exception {
		GmsServer s = Host.startServer();
		Login login = Host.startLogin();
		Host.loginOnline(login, s, "ri1", "ri1pw", "Robot Inspector");
		s.stop();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", s.getPort()), 0);
		proxy.createContext("/", x -> { x.getRequestBody().readAllBytes(); x.sendResponseHeaders(503, -1); x.close(); });
		proxy.start();
		try {
			G g = Host.g();
			assertEquals(0, g.client.postInspectorResponses(g.teamList.findTeam("1001"), "{}"));
			assertEquals(503, g.responseCode);
		} finally {
			proxy.stop(0);
		}
	}

	/** NetTask started again while it has nothing to run (offline) lets each wake lock go. */
	@Test
	public void offlineNetTaskStartsLeaveNoWakeLockHeld() throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", "Robot Inspector");
		Intent service = shadowOf(Host.g()).getNextStartedService();
		NetTask task = Robolectric.buildIntentService(NetTask.class, service).create().get();
		task.onHandleIntent(service);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		task.onHandleIntent(service);
		task.onDestroy();
		assertFalse(first.isHeld());
	}

	/** Web login: SelectEvent lists the series' events, sorts by a column, the user picks and confirms one,
	 *  and the login loads it from the web data (FTC: the series chosen on the form is kept throughout). */
	@Test
	public void webLoginPicksAnEventAndLoadsItFromTheWebData() throws Exception {
		GmsServer s = new GmsServer(0, data(2, "FTC")).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(s.getPort()));
		try {
			Login login = Host.startLogin();
			Host.type(login, R.id.editUserName, "visitor");
			Host.type(login, R.id.editPassword, "anything");
			Host.chooseRole(login, "Match Observer");
			((RadioButton) login.findViewById(R.id.radioOnline)).setChecked(true);
			((RadioButton) login.findViewById(R.id.radioUseWeb)).setChecked(true);
			((RadioButton) login.findViewById(R.id.radioFTC)).setChecked(true);
			login.findViewById(R.id.buttonLogin).performClick();
			Intent selectIntent = shadowOf(login).peekNextStartedActivity();
			SelectEvent select = Host.follow(login);
			TableLayout body = (TableLayout) select.findViewById(R.id.tableBody);
			Host.waitFor(() -> body.getChildCount() == 4 || select.isFinishing());
			assertEquals("FTC Events", ((TextView) select.findViewById(R.id.textViewTitle)).getText().toString());
			assertEquals("GMS Demo Regional", cell(body, 1, 2));   // by date

			TableLayout hdr = (TableLayout) select.findViewById(R.id.tableHdr);
			((TableRow) hdr.getChildAt(0)).getChildAt(2).performClick();
			((TableRow) hdr.getChildAt(0)).getChildAt(2).performClick();   // again: descending
			assertEquals("\u25b2Event name", ((TextView) ((TableRow) hdr.getChildAt(0)).getChildAt(2)).getText().toString());
			assertEquals("Valley District Championship", cell(body, 1, 2));
			assertEquals("GMS Demo Regional", cell(body, 3, 2));
			body.getChildAt(3).performClick();
			assertEquals(R.drawable.select_green, shadowOf(body.getChildAt(3).getBackground()).getCreatedFromResId());
			assertEquals(R.drawable.select_green_pad, shadowOf(select.findViewById(R.id.buttonConfirm).getBackground()).getCreatedFromResId());
			select.findViewById(R.id.buttonConfirm).performClick();
			assertTrue(select.isFinishing());

			int toasts = ShadowToast.shownToastCount();
			shadowOf(login).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
			Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
			assertEquals("MatchObserver", Host.follow(login).getClass().getSimpleName());
			G g = Host.g();
			assertEquals("GMSDEMO", g.eventInfo.eventCode);
			assertEquals("FTC", g.eventInfo.series);
			assertEquals(8, g.teamList.size());
			assertTrue(s.requests.contains("GET http://gms-data.example/GMSdata/FTC/GMSDEMO/update"));
			for (String r : s.requests.toArray(new String[0])) assertTrue(r, r.startsWith("GET http://gms-data.example/GMSdata/FTC/"));
			// The saved state loads again: the shared update's period awards, which a match observer
			// does not fetch, are left out rather than written as nulls
			g.teamList.clear();
			assertTrue(g.loadPitGame(g.password));
			assertEquals(8, g.teamList.size());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			s.stop();
		}
	}

	/** NetTask sends a queued post, refresh sends getUpdate, another user's change comes back merged
	 *  (the getUpdate broadcast), and a post that fails is retried once the server is back. */
	@Test
	public void syncRoundSendsPostsRetriesAndMergesUpdates() throws Exception {
		G g = Host.g();
		GmsServer s = Host.startServer();
		int port = s.getPort();
		Login login = Host.startLogin();
		Host.loginOnline(login, s, "ri1", "ri1pw", "Robot Inspector");
		PitMap pitMap = Host.follow(login);
		assertEquals(NetTask.class.getName(), shadowOf(g).peekNextStartedService().getComponent().getClassName());
		AutoCloseable netTask = Host.runNetTask();
		assertNull(shadowOf(g).getNextStartedService());   // no NetUpdate: the auto-update bit is off
		try {
			// Queue team 1001: the post reaches the stand-in, the update shows the team in the queue
			setQueue(pitMap, "1001", 0);
			Host.waitFor(() -> updates() == 1);
			assertTrue(s.requests.contains("POST /postTeamState?role=Robot%20Inspector&version=4.2&team=1001&queue=0"));
			assertEquals("1", queueText(pitMap, "1001"));

			// Another inspector queues 1002 behind it; the menu's refresh brings it in
			Host.postFromOtherDevice(s, "ri2", "postTeamState?role=Robot%20Inspector&team=1002&queue=1", new byte[0]);
			shadowOf(pitMap).clickMenuItem(R.id.action_refresh);
			Host.waitFor(() -> updates() == 2);
			assertEquals("2", queueText(pitMap, "1002"));
			assertEquals("1", queueText(pitMap, "1001"));

			// With the server down the dequeue fails and the user is alerted; it is sent again once it is back
			s.stop();
			NotificationManager nm = (NotificationManager) g.getSystemService(Context.NOTIFICATION_SERVICE);
			setQueue(pitMap, "1001", 0);
			Host.waitFor(() -> shadowOf(nm).getNotification(G.errNetwork) != null);
			s = new GmsServer(port, new File("stubs/data")).start();
			GmsServer back = s;
			Host.waitFor(() -> back.requests.contains("POST /postTeamState?role=Robot%20Inspector&version=4.2&team=1001&queue="));
			Host.waitFor(() -> updates() == 3 && shadowOf(nm).getNotification(G.errNetwork) == null);
		} finally {
			netTask.close();
			s.stop();
		}
	}

	/** With the event's auto-update bit set, NetUpdate long-polls getUpdate and merges what another user changed. */
	@Test
	public void netUpdateLongPollsGetUpdateWhenAutoUpdateIsOn() throws Exception {
		G g = Host.g();
		GmsServer s = new GmsServer(0, data(10, "8")).start();
		Login login = Host.startLogin();
		Host.loginOnline(login, s, "ri1", "ri1pw", "Robot Inspector");
		assertTrue(g.eventInfo.autoUpdate());
		AutoCloseable netTask = Host.runNetTask();
		Intent service = shadowOf(g).getNextStartedService();
		assertEquals(NetUpdate.class.getName(), service.getComponent().getClassName());
		NetUpdate poller = Robolectric.buildIntentService(NetUpdate.class, service).create().get();
		Thread worker = new Thread(() -> poller.onHandleIntent(service));
		worker.start();
		try {
			Host.waitFor(() -> s.requests.toString().contains("&assignmentsSid=" + g.eventInfo.versions.assignments + "&timeout=10"));
			Host.postFromOtherDevice(s, "ri2", "postTeamState?role=Robot%20Inspector&team=1003&queue=0", new byte[0]);
			Host.waitFor(() -> updates() == 1);
			assertEquals("1003", g.inspectionQueue.get(0).team.teamNum);
		} finally {
			poller.onDestroy();
			netTask.close();
			s.stop();
			worker.join(5000);
		}
		assertFalse(worker.isAlive());
	}

	/** With a sync period chosen in Settings, getUpdate comes again each period and brings another
	 *  device's change to the screen untouched; Off stops it. The test's own period is 1 s. */
	@Test
	public void syncPeriodRepeatsGetUpdateUntilOff() throws Exception {
		G g = Host.g();
		GmsServer s = Host.startServer();
		Login login = Host.startLogin();
		Host.loginOnline(login, s, "ri1", "ri1pw", "Robot Inspector");
		PitMap pitMap = Host.follow(login);
		AutoCloseable netTask = Host.runNetTask();
		try {
			syncPeriod(pitMap, "1");
			Host.waitFor(() -> getUpdates(s) >= 2);
			Host.postFromOtherDevice(s, "ri2", "postTeamState?role=Robot%20Inspector&team=1002&queue=0", new byte[0]);
			Host.waitFor(() -> g.inspectionQueue.size() == 1);
			assertEquals("1", queueText(pitMap, "1002"));

			syncPeriod(pitMap, "0");
			Host.waitFor(() -> Host.netTaskIdle(() -> Host.netRequestList().isEmpty()));
			int sent = getUpdates(s);
			Thread.sleep(2000);
			assertEquals(sent, getUpdates(s));
		} finally {
			netTask.close();
			s.stop();
		}
	}

	/** Leaves Settings with the sync period saved as its list does; MenuBar reads it on return (request 55). */
	private static void syncPeriod(PitMap from, String seconds) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(from).edit().putString("syncPeriod", seconds).commit();
		shadowOf(from).clickMenuItem(R.id.action_settings);
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
		Host.idle();
	}

	private static int getUpdates(GmsServer s) {
		int n = 0;
		for (String r : s.requests.toArray(new String[0]))
			if (r.contains("/getUpdate?")) n++;
		return n;
	}

	/** A copy of stubs/data with one line of eventInfo.txt changed (2: series, 10: option bits). */
	private static File data(int line, String value) throws Exception {
		File dir = Files.createTempDirectory("gmsdata").toFile();
		for (File f : new File("stubs/data").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		File info = new File(dir, "eventInfo.txt");
		List<String> lines = new ArrayList<>(Files.readAllLines(info.toPath()));
		lines.set(line - 1, value);
		Files.write(info.toPath(), lines);
		return dir;
	}

	private static String cell(TableLayout body, int row, int col) {
		return ((TextView) ((TableRow) body.getChildAt(row)).getChildAt(col)).getText().toString();
	}

	private static int updates() {
		int n = 0;
		// a copy: NetTask's thread may broadcast while this counts
		for (Intent i : shadowOf(Host.g()).getBroadcastIntents().toArray(new Intent[0]))
			if (i != null && i.getAction().equals("com.elrodex.gms.NOTIFICATION.getUpdate")) n++;
		return n;
	}

	private static InspectionState inspection(PitMap from, String team) {
		Intent intent = new Intent(from, InspectionState.class).putExtra("com.elrodex.gms.extra.TEAM", team);
		return Robolectric.buildActivity(InspectionState.class, intent).setup().get();
	}

	/** The team's queue position as its inspection screen shows it. */
	private static String queueText(PitMap from, String team) {
		return ((Button) inspection(from, team).findViewById(R.id.buttonQueuePos)).getText().toString();
	}

	/** Picks an item of the team's queue dialog and confirms, as the inspector does. */
	private static void setQueue(PitMap from, String team, int item) {
		InspectionState screen = inspection(from, team);
		screen.findViewById(R.id.buttonQueuePos).performClick();
		Host.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		screen.findViewById(R.id.buttonConfirm).performClick();
		Host.idle();
	}
}
