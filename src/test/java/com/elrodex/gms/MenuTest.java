package com.elrodex.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/** Logs in offline as demo with the role and returns the home screen the app opened. */
	private static Activity home(String role) throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", role);
		return Host.follow(login);
	}

	private static android.app.Dialog menu(Activity a, int item) {
		shadowOf(a).clickMenuItem(item);
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The about text names the version and user; on Login the icon's long press opens RestoreState. */
	@Test
	public void about() throws Exception {
		Activity pitMap = home("Robot Inspector");
		String text = ((TextView) menu(pitMap, R.id.action_about).findViewById(R.id.aboutText)).getText().toString();
		assertTrue(text, text.contains("Version: " + pitMap.getString(R.string.version)));
		assertTrue(text, text.contains("User: demo,  Robot Inspector, Offline"));

		Login login = Host.startLogin();
		menu(login, R.id.action_aboutLogin).findViewById(R.id.aboutIcon).performLongClick();
		assertEquals(RestoreState.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	private static String helpUrl(Activity a) {
		WebView web = (WebView) menu(a, R.id.action_help).findViewById(R.id.webview);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Help shows the page for the screen and role group, else GMS.html. */
	@Test
	public void help() throws Exception {
		Activity pitMap = home("Robot Inspector");
		assertEquals("file:///android_asset/helpfiles/PitMap-Inspectors.html", helpUrl(pitMap));
		shadowOf(pitMap).clickMenuItem(R.id.action_announce);
		assertEquals("file:///android_asset/helpfiles/GMS.html", helpUrl(Host.follow(pitMap)));
	}

	/** The manual opens at #robot for inspectors only; a search while it shows runs in the manual. */
	@Test
	public void manual() throws Exception {
		Activity observer = home("Match Observer");
		shadowOf(observer).clickMenuItem(R.id.action_manual);
		Manual manual = Host.follow(observer);
		assertEquals("file:///android_asset/gameManual.htm", shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl());

		Activity pitMap = home("Robot Inspector");
		shadowOf(pitMap).clickMenuItem(R.id.action_manual);
		manual = Host.follow(pitMap);
		assertEquals("file:///android_asset/gameManual.htm#robot", shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl());

		AlertDialog dialog = (AlertDialog) menu(manual, R.id.action_search);
		assertEquals("Search manual backwards", ((CheckBox) dialog.findViewById(R.id.checkBoxTeamInfo)).getText().toString());
		((EditText) dialog.findViewById(R.id.searchText)).setText("owls");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Search search = Host.follow(manual);
		assertTrue(search.isFinishing());
		assertEquals(0, ((TableLayout) search.findViewById(R.id.tableSearch)).getChildCount());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** Runs a search from the menu's dialog with the scopes ticked and returns the Search screen. */
	private static Search search(Activity a, String text, int... boxes) throws Exception {
		AlertDialog dialog = (AlertDialog) menu(a, R.id.action_search);
		((EditText) dialog.findViewById(R.id.searchText)).setText(text);
		for (int id : new int[] {R.id.checkBoxTeamInfo, R.id.checkBoxNotes, R.id.checkComments})
			((CheckBox) dialog.findViewById(id)).setChecked(false);
		for (int id : boxes)
			((CheckBox) dialog.findViewById(id)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		return Host.follow(a);
	}

	private static String rows(Search s) {
		TableLayout table = (TableLayout) s.findViewById(R.id.tableSearch);
		String out = "";
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++)
				out += ((TextView) row.getChildAt(c)).getText() + (c < 2 ? "|" : "\n");
		}
		return out;
	}

	/** Matches in teams, notes and comments; no match and empty text toast; a row opens its team. */
	@Test
	public void search() throws Exception {
		Activity pitMap = home("Robot Inspector");
		Search s = search(pitMap, "owls", R.id.checkBoxTeamInfo);
		assertEquals("2840|Nickname|Iron Owls\n", rows(s));
		((TableLayout) s.findViewById(R.id.tableSearch)).getChildAt(0).performClick();
		Intent team = shadowOf(s).getNextStartedActivity();
		assertEquals(TeamPage.class.getName(), team.getComponent().getClassName());
		assertEquals("2840", team.getStringExtra("com.elrodex.gms.extra.TEAM"));

		assertEquals("3459|Notes|Very tidy wiring, good cable...\n", rows(search(pitMap, "wiring", R.id.checkBoxNotes)));
		assertEquals("2840|Comments|$erin: Tipped over near the end\n", rows(search(pitMap, "tipped", R.id.checkComments)));

		assertTrue(search(pitMap, "zebra", R.id.checkBoxTeamInfo).isFinishing());
		assertEquals("No matches for search", ShadowToast.getTextOfLatestToast());
		assertTrue(search(pitMap, "  ").isFinishing());
		assertEquals("Please enter search text", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the preference's row in the settings list, as the user does. */
	private static void tap(SettingsMenu settings, String key) {
		android.widget.ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				list.performItemClick(null, i, i);
		Host.idle();
	}

	/** Opens Settings from the screen's menu, picks teams per page (and toggles expert mode), and returns. */
	private static void settings(Activity a, int teamsPerPageIndex, boolean toggleExpert) {
		shadowOf(a).clickMenuItem(R.id.action_settings);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(G.SETTINGS_REQUEST, started.requestCode);
		SettingsMenu settings = org.robolectric.Robolectric.buildActivity(SettingsMenu.class, started.intent).setup().get();
		tap(settings, "teamsPerPage");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(teamsPerPageIndex);
		Host.idle();
		if (toggleExpert) tap(settings, "expertMode");
		settings.finish();
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		Host.idle();
	}

	/** Settings changed in SettingsMenu apply to G and config.txt on return, also from the manual. */
	@Test
	public void settings() throws Exception {
		Activity pitMap = home("Robot Inspector");
		G g = Host.g();
		boolean expert = g.expertMode;
		settings(pitMap, 2, true);
		assertEquals(3, g.teamsPerPage);
		assertEquals(!expert, g.expertMode);
		android.content.SharedPreferences config = g.getSharedPreferences("config.txt", Context.MODE_PRIVATE);
		assertEquals("3", config.getString("teamsPerPage", null));
		assertEquals(!expert, config.getBoolean("expertMode", expert));

		shadowOf(pitMap).clickMenuItem(R.id.action_manual);
		settings(Host.follow(pitMap), 1, false);
		assertEquals(2, g.teamsPerPage);
		settings(search(pitMap, "owls", R.id.checkBoxTeamInfo), 0, false);
		assertEquals(1, g.teamsPerPage);
	}

	/** Up goes to each role's home screen. */
	@Test
	public void up() throws Exception {
		String[][] homes = {{"Judge", "SelectPeriod"}, {"Match Observer", "MatchObserver"}, {"Queue Manager", "QueueManager"},
				{"Match Announcer", "MatchAnnouncer"}, {"Inspection Manager", "PitMap"}};
		for (String[] h : homes) {
			Activity a = home(h[0]);
			shadowOf(a).clickMenuItem(R.id.action_announce);
			a = Host.follow(a);
			shadowOf(a).clickMenuItem(android.R.id.home);
			assertEquals(h[0], "com.elrodex.gms." + h[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Offline: Announcements shows the demo event's pit admin messages with the sender's name. */
	@Test
	public void pitAdminOffline() throws Exception {
		Activity pitMap = home("Robot Inspector");
		shadowOf(pitMap).clickMenuItem(R.id.action_announce);
		PitAdmin admin = Host.follow(pitMap);
		TableLayout table = (TableLayout) admin.findViewById(R.id.tablePitAdmin);
		assertEquals(2, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(0);
		assertEquals("Fri 08:05 AM", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("Pits open. Inspection starts at 8:30 in the inspection area.", ((TextView) row.getChildAt(2)).getText().toString());
		assertEquals("Dan Okafor", ((TextView) row.getChildAt(1)).getText().toString());
	}

	/** Offline: the stats code in Search opens StressTest with the statistics; tests only for inspectors and FTA. */
	@Test
	public void stressTestStats() throws Exception {
		Activity observer = home("Match Observer");
		search(observer, "*#*#stats#*#*");
		StressTest stress = Host.follow(observer);
		String stats = ((TextView) stress.findViewById(R.id.textViewStats)).getText().toString();
		assertTrue(stats, stats.startsWith("Total calls: 0;  Total failures: 0"));
		assertTrue(stress.findViewById(R.id.textViewStats).isShown());
		assertTrue(!stress.findViewById(R.id.buttonStart).isShown());
	}

	private GmsServer server;
	private AutoCloseable netTask;

	@After
	public void stopServer() throws Exception {
		if (netTask != null) netTask.close();
		if (server != null) server.stop();
		Host.netRequestList().clear();  // the next periodic getUpdate goes with this test's process
	}

	/** Starts the stand-in, logs in online as user (password user + "pw"), runs NetTask as Android would; returns the home screen. */
	private Activity online(String user, String role) throws Exception {
		server = Host.startServer();
		Login login = Host.startLogin();
		Host.loginOnline(login, server, user, user + "pw", role);
		netTask = Host.runNetTask();
		return Host.follow(login);
	}

	/** The functions the stand-in received from the n-th request on. */
	private List<String> calls(int from) {
		List<String> out = new ArrayList<>();
		synchronized (server.requests) {
			for (String r : server.requests.subList(from, server.requests.size()))
				out.add(r.replaceAll("^\\S+ /(\\w+).*$", "$1"));
		}
		return out;
	}

	/** Waits until the stand-in has had no request for a second (requests left queued by earlier tests are sent first). */
	private int quiet() throws Exception {
		int n;
		do {
			n = server.requests.size();
			Thread.sleep(1000);
			Host.idle();
		} while (n != server.requests.size());
		return n;
	}

	/** Refresh sends getUpdate to the server at once. */
	@Test
	public void refreshOnline() throws Exception {
		Activity pitMap = online("ri1", "Robot Inspector");
		int before = quiet();
		shadowOf(pitMap).clickMenuItem(R.id.action_refresh);
		long clicked = System.currentTimeMillis();
		Host.waitFor(() -> calls(before).contains("getUpdate"));
		assertTrue(System.currentTimeMillis() - clicked < 3000);
	}

	/** Online: after a sync, PitAdmin shows the stand-in's messages with the sender's name. */
	@Test
	public void pitAdminOnline() throws Exception {
		Activity pitMap = online("ri1", "Robot Inspector");
		shadowOf(pitMap).clickMenuItem(R.id.action_announce);
		PitAdmin admin = Host.follow(pitMap);
		TableLayout table = (TableLayout) admin.findViewById(R.id.tablePitAdmin);
		shadowOf(admin).clickMenuItem(R.id.action_refresh);
		Host.waitFor(() -> table.getChildCount() == 2);
		TableRow row = (TableRow) table.getChildAt(1);
		assertEquals("10:30 AM", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("Robot inspection closes at 4:00 PM today.", ((TextView) row.getChildAt(2)).getText().toString());
		assertEquals("Chris Chief", ((TextView) row.getChildAt(1)).getText().toString());
	}

	/** Online: Start sends the checked calls, in the order listed, to the server, cycle after cycle. */
	@Test
	public void stressTestOnline() throws Exception {
		Activity pitMap = online("ri1", "Robot Inspector");
		search(pitMap, "*#*#stats#*#*");
		StressTest stress = Host.follow(pitMap);
		for (int id : new int[] {R.id.checkBoxGetUpdate, R.id.checkBoxPostNotesFile, R.id.checkBoxGetNotesFile})
			((CheckBox) stress.findViewById(id)).setChecked(true);
		Host.type(stress, R.id.editTextFileSize, "1500");
		Host.type(stress, R.id.editTextCycleTime, "0");
		int before = quiet();
		stress.findViewById(R.id.buttonStart).performClick();
		List<String> sent = new ArrayList<>();   // the stress calls, without the fetches a getUpdate starts
		Host.waitFor(() -> {
			sent.clear();
			for (String c : calls(before)) if (c.matches("getUpdate|postFile|getFile|getEventTeams")) sent.add(c);
			return sent.size() >= 4;
		});
		stress.findViewById(R.id.buttonPause).performClick();
		assertEquals("[getUpdate, postFile, getFile, getUpdate]", sent.subList(0, 4).toString());
		String stats = ((TextView) stress.findViewById(R.id.textViewStats)).getText().toString();
		assertTrue(stats, stats.contains("Total cycles: 1"));
	}
}
