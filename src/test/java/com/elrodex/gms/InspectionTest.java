/*
 * Drives the inspection and queue screens end to end under Robolectric, using Host to log in,
 * follow started activities and run NetTask on its own thread. Offline tests log in as demo with a
 * role and check colours, dialogs and the requests left in NetTask's static queue. They read that
 * queue by reflection, either as "function team" strings or through each request's data field.
 * Online tests start the local GmsServer, post from other users' devices and log in again as
 * another user to see what an update delivered. The queue is cleared before each test and before
 * each online login, and the NetTask thread and the server are stopped after each test.
 */
package com.elrodex.gms;

import static com.elrodex.gms.Host.viewWithText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.GmsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InspectionTest {

	/**
	 * Kept across homeOnline calls within one test, so several users log in to the same event
	 * data; stopped in stopServer.
	 */
	private GmsServer server;
	/**
	 * Closer for the NetTask thread of the latest online login. Closing it waits until the thread
	 * idles, then destroys the service and joins the thread.
	 */
	private AutoCloseable netTask;

	@Before
	public void emptyNetQueue() throws Exception {
		// The queue is static and outlives a test in the same JVM, so requests left over from an
		// earlier test would otherwise appear in posted().
		Host.netRequestList().clear();
	}

	@After
	public void stopServer() throws Exception {
		// Stops NetTask's thread before the server it talks to.
		if (netTask != null) netTask.close();
		if (server != null) server.stop();
	}

	/** Logs in online to the stand-in, runs NetTask on a thread of its own and returns the home screen. */
	private <T extends Activity> T homeOnline(String user, String role) throws Exception {
		// A second login in the same test first stops the previous user's NetTask, so only one
		// worker reads the shared queue.
		if (netTask != null) netTask.close();
		Host.netRequestList().clear();
		if (server == null) server = Host.startServer();
		Login login = Host.startLogin();
		Host.loginOnline(login, server, user, user + "pw", role);
		netTask = Host.runNetTask();
		T next = Host.follow(login);
		// Discards the activities the home screen started during setup, so later started() and
		// follow() calls see only what the test triggers.
		shadowOf(next).clearNextStartedActivities();
		return next;
	}

	/** Waits until NetTask has sent everything queued but the next periodic getUpdate. */
	private static void sent() throws Exception {
		// Idle here means no request in flight and only getUpdate entries left in the queue.
		// Waiting for an empty queue could block on the periodic getUpdate.
		Host.waitFor(() -> Host.netTaskIdle(() -> posted().stream().allMatch("getUpdate"::equals)));
	}

	/** "function team" of each queued request, front first. */
	private static List<String> posted() throws Exception {
		List<String> out = new ArrayList<>();
		for (Object r : Host.netRequestList().toArray()) {  // a copy: NetTask's thread may change the list
			G.Team t = (G.Team) field(r, "team");
			// For example, a postTeamState request for team 4231 gives "postTeamState 4231", and a
			// request without a team gives its bare function name.
			out.add(field(r, "function") + (t == null ? "" : " " + t.teamNum));
		}
		return out;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so the field must be declared on
		// the request class itself, not inherited from a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Logs in offline as demo with the role, runs NetTask as Android would and returns the home screen. */
	private static <T extends Activity> T home(String role) throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", role);
		// The offline login starts NetTask too; offline its run returns instead of waiting, so the
		// actions that follow leave their requests in the queue for posted().
		Host.runNetTask();
		T next = Host.follow(login);
		shadowOf(next).clearNextStartedActivities();
		return next;
	}

	private static String text(View root, String prefix) {
		return ((TextView) viewWithText(root, prefix)).getText().toString();
	}

	private static int bg(View v) {
		// Returns the drawable resource the background was created from, for comparison with
		// R.drawable ids.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static Intent started(Activity a, Class<?> cls, String team) {
		// Consumes the next started intent, so consecutive calls check consecutive starts; a null
		// team asserts that the intent has no team extra.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		assertEquals(team, i.getStringExtra("com.elrodex.gms.extra.TEAM"));
		return i;
	}

	/** A finger moving across the view by dx pixels (dx 0: a tap). */
	private static void touch(View v, float x, float y, float dx) {
		long t = SystemClock.uptimeMillis();
		// Sends a down, three moves and an up over 40 ms. With x 900 and dx -700, the moves land
		// at 725, 550 and 375 and the up at 200.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int s = 1; s <= 4; s++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * s, s < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx * s / 4, y, 0));
		// Advances the looper clock by 100 ms, so callbacks the view posted with a delay in that
		// window run before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Booths coloured for an inspector, tap, long-press dialog, swipe through matches, double-tap. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void pitMapForInspector() throws Exception {
		// Demo logged in as Robot Inspector lands on the pit map, with booth colours taken from
		// the event in stubs/data.
		PitMap map = home("Robot Inspector");
		View pit = map.findViewById(R.id.pitmap);
		assertEquals(R.drawable.select_lightblue, bg(viewWithText(pit, "3459")));  // assigned to demo
		assertEquals(R.drawable.select_green, bg(viewWithText(pit, "1153")));      // at the target state
		assertEquals(R.drawable.select_pink, bg(viewWithText(pit, "2840")));       // recheck
		assertEquals(R.drawable.select_red, bg(viewWithText(pit, "4231")));        // behind
		assertEquals("Target: QualsChecked, Queue: 4231, 5016, 7712", text(pit, "Target"));

		viewWithText(pit, "1153").performClick();
		started(map, TeamPage.class, "1153");

		viewWithText(pit, "2840").performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Team 2840: Iron Owls", ((TextView) d.findViewById(R.id.textMsg)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.selectStationA).getVisibility());
		d.findViewById(R.id.selectInspectTeam).performClick();
		started(map, PitInterview.class, "2840");

		// The first swipe shows match 4 as a viewed match rather than the current one, and the
		// second swipe moves on to match 5.
		touch(pit, 900, 20, -700);  // swipe left leaves the current match
		assertEquals("Viewing match 4, Touch Back to view current match 4", text(pit, "Viewing"));
		touch(pit, 900, 20, -700);
		assertEquals("Viewing match 5, Touch Back to view current match 4", text(pit, "Viewing"));
		assertEquals(R.drawable.select_red, bg(viewWithText(pit, "3459")));  // queuing for match 5
		// A rightward swipe steps back one match to 4, and viewing mode lasts until Back.
		touch(pit, 100, 20, 700);
		assertNotNull(viewWithText(pit, "Viewing match 4,"));
		map.onBackPressed();
		assertEquals("Target: QualsChecked, Queue: 4231, 5016, 7712", text(pit, "Target"));

		// Two taps in a row at the same point form the double tap that opens the team list, whose
		// intent carries no team extra.
		touch(pit, 900, 20, 0);
		touch(pit, 900, 20, 0);
		started(map, TeamAttributes.class, null);
	}

	private static ViewGroup cell(View row, String text) {
		// The cell is the parent of the matched text view, and it is the cell that carries the
		// coloured background.
		return (ViewGroup) viewWithText(row, text).getParent();
	}

	private static G.Match postedMatch(int k) throws Exception {
		// Reads the data of the k-th queued request, which is a G.Match for postMatchResult
		// requests.
		return (G.Match) field(Host.netRequestList().get(k), "data");
	}

	/** The queue manager's pit map: a station tap advances the team's station and posts the match. */
	@Test
	public void pitMapStationForQueueManager() throws Exception {
		QueueManager qm = home("Queue Manager");
		// The queue manager's home is the schedule, and the pit map is opened from a button on it.
		qm.findViewById(R.id.buttonPitMap).performClick();
		PitMap map = Host.follow(qm);
		View pit = map.findViewById(R.id.pitmap);
		assertEquals(R.drawable.select_red, bg(viewWithText(pit, "4231")));        // not QualsChecked
		assertEquals(R.drawable.select_yellow, bg(viewWithText(pit, "1153")));     // no station called yet
		assertEquals(R.drawable.select_green, bg(viewWithText(pit, "2077")));      // station called
		viewWithText(pit, "7712").performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, d.findViewById(R.id.selectInspectTeam).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.selectStationB).getVisibility());  // one station a team
		assertEquals(R.drawable.select_yellow_pad, bg(d.findViewById(R.id.selectStationA)));
		d.findViewById(R.id.selectStationA).performClick();
		// Exactly one request is queued: the station tap posts the whole match, with no separate
		// team state.
		assertEquals(Arrays.asList("postMatchResult"), posted());
		assertEquals("Q4", postedMatch(0).matchId);
		assertEquals(7, postedMatch(0).qStation[2]);  // state 2 -> 3, flag set
	}

	/** Schedule colours, a station advance and a start time, both posted. */
	@Test
	public void queueManager() throws Exception {
		QueueManager qm = home("Queue Manager");
		ViewGroup body = qm.findViewById(R.id.tableBody);
		// Match k sits at child 1 + 2 * (k - 1), so Q4 is child 7 and Q5 is child 9.
		ViewGroup q4 = (ViewGroup) body.getChildAt(1 + 2 * 3), q5 = (ViewGroup) body.getChildAt(1 + 2 * 4);
		assertEquals("Qualification Match: 4", ((TextView) qm.findViewById(R.id.textMatch)).getText().toString());
		assertEquals(R.drawable.select_green_pad, bg(q4));   // the current match
		assertEquals(R.drawable.select_yellow_pad, bg(q5));  // queuing
		assertEquals(R.drawable.solid_whitesmoke, bg(body.getChildAt(1)));
		View team = cell(q4, "2077");
		assertEquals(R.drawable.select_yellow_pad, bg(team));  // plays again within 4 matches
		assertEquals(R.drawable.select_red_pad, bg(cell(q4, "4231")));  // not QualsChecked

		team.performClick();  // advance station A of 2077 in Q4
		// The advanced station value is already in the queued match's qStation[1] right after the
		// click.
		assertEquals(6, postedMatch(0).qStation[1]);
		assertEquals(R.drawable.select_green_pad, bg(viewWithText(team, "A")));

		ViewGroup time = cell(q4, "9:24 AM");
		time.performLongClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the picker without changes posts the shown time, 9:24 AM, as the match's start
		// time.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Two posts, in click order: the station advance first, then the start time.
		assertEquals(Arrays.asList("postMatchResult", "postMatchResult"), posted());
		assertEquals("9:24 AM", postedMatch(0).times[1]);
		assertEquals("9:24 AM", ((TextView) time.getChildAt(1)).getText().toString());  // was n/a
	}

	/** The view after the rubric text that starts with the given words on an interview page. */
	private static View after(Activity a, String rubric) {
		// Searches the interview page's form for the rubric.
		return after((ViewGroup) a.findViewById(R.id.linearLayoutInterview), rubric);
	}

	/**
	 * Compares each direct child with the view viewWithText finds, so the rubric text view must
	 * itself be a direct child of the form; the child after it is returned.
	 */
	private static View after(ViewGroup form, String rubric) {
		for (int i = 0; i < form.getChildCount(); i++)
			if (form.getChildAt(i) == viewWithText(form, rubric)) return form.getChildAt(i + 1);
		throw new AssertionError("no rubric " + rubric);
	}

	private static String data(int k) throws Exception {
		// Reads the k-th queued request's body as a string.
		return (String) field(Host.netRequestList().get(k), "data");
	}

	/** Answer (posted, inspector assigned), erase, counter, N/A from the title dialog, Completed. */
	@Test
	public void inspection() throws Exception {
		PitMap map = home("Robot Inspector");
		// Team 4231 is behind in the stub data; choosing Inspect in its long-press dialog opens
		// its checklist.
		viewWithText(map.findViewById(R.id.pitmap), "4231").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectTeam).performClick();
		PitInterview pi = Host.follow(map);
		G.Inspection insp = Host.g().inspectionMap.find("4231");
		assertEquals("Team: 4231", ((TextView) pi.findViewById(R.id.textTitle)).getText().toString());

		ViewGroup bom = (ViewGroup) after(pi, "Printed bill");
		viewWithText(bom, "OK").performClick();
		// A single answer queues the responses and also a team state, because the answer makes
		// demo the assigned inspector.
		assertEquals(Arrays.asList("postInspectorResponses 4231", "postTeamState 4231"), posted());
		// The body is a count line (1), then question id and answer separated by a tab, with CRLF
		// after each line.
		assertEquals("1\r\n2\tOK\r\n", data(0));
		assertEquals("demo", insp.currentRI);
		// The queue is cleared so the next assertion sees only the request of the next action.
		Host.netRequestList().clear();

		viewWithText(bom, "OK").performLongClick();  // erase
		assertEquals(-1, ((android.widget.RadioGroup) bom).getCheckedRadioButtonId());
		assertEquals("1\r\n2\tERASED\r\n", data(0));
		// Erasing posts ERASED but removes the answer from the local map.
		assertNull(insp.inspectorResponses.get("2"));
		Host.netRequestList().clear();

		// The counter sits right after the Battery held row inside that row's parent, so the
		// search starts from that parent.
		ViewGroup counter = (ViewGroup) ((ViewGroup) after(pi, "Battery held")).getParent();
		counter = (ViewGroup) counter.getChildAt(counter.indexOfChild(after(pi, "Battery held")) + 1);  // the counter has no label
		// Child 2 raises the count shown in child 1: one press from 0 gives 1, posted as the
		// answer to question 13.
		counter.getChildAt(2).performClick();
		assertEquals("1", ((TextView) counter.getChildAt(1)).getText().toString());
		assertEquals(Arrays.asList("postInspectorResponses 4231"), posted());
		assertEquals("1\r\n13\t1\r\n", data(0));
		Host.netRequestList().clear();

		viewWithText(pi.findViewById(R.id.linearLayoutInterview), "Bumpers").performClick();
		// Set N/A on a section title answers every question of that section, here 6, 7 and 8, in
		// one post whose count line is 3.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSetNA).performClick();
		assertEquals("N/A", insp.inspectorResponses.get("6"));
		assertEquals("N/A", insp.inspectorResponses.get("8"));
		assertTrue(data(0).startsWith("3\r\n") && data(0).contains("7\tN/A"));
		Host.netRequestList().clear();

		// A tap on the rule text records the rule, and the pager's second page is the manual that
		// looks it up.
		touch(viewWithText(pi.findViewById(R.id.linearLayoutInterview), "Robot fits"), 1, 1, 0);
		((ViewPager) pi.findViewById(R.id.viewpager)).setCurrentItem(1);
		assertEquals("R102.", Host.g().searchText);  // the touched rule, looked up on the manual page

		pi.findViewById(R.id.buttonSign).performClick();
		// Sign opens Notes with the compliance statement as input, which NotesDraw loads from a
		// resource instead of a file.
		assertEquals("TeamComplianceStatement", started(pi, Notes.class, "4231").getStringExtra("input"));
		pi.findViewById(R.id.buttonCompleted).performClick();
		// This reads the next started intent after the Notes one, so the two starts are checked in
		// order.
		started(pi, InspectionState.class, "4231");
	}

	/** Clicks the item of the latest list dialog whose text starts with the words. */
	private static void pick(String item) {
		// Matches items by prefix, so the first item whose text starts with the words is clicked.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().startsWith(item)) {
				shadowOf(d).clickOnItem(i);
				Host.idle();
				return;
			}
		throw new AssertionError("no item " + item + " in " + Arrays.toString(items));
	}

	/** State, weights (one out of range refused), queue move, assignment and phase, confirmed offline. */
	@Test
	public void inspectionState() throws Exception {
		// A Lead Robot Inspector's home is the pit map, and openState builds InspectionState from
		// the pit map's started intent.
		InspectionState st = openState(home("Lead Robot Inspector"), "4231").get();
		G g = Host.g();
		G.Inspection insp = g.inspectionMap.find("4231");
		assertTrue(((RadioButton) st.findViewById(R.id.radioUnbagged)).isChecked());
		assertEquals("1", ((TextView) st.findViewById(R.id.buttonQueuePos)).getText().toString());

		// The Confirm button turns green once Weighed is chosen.
		st.findViewById(R.id.radioWeighed).performClick();
		assertEquals(R.drawable.select_green_pad, bg(st.findViewById(R.id.buttonConfirm)));
		Host.type(st, R.id.robotWeight, "200");
		touch(st.findViewById(R.id.robotWeight), 5, 5, 0);
		st.findViewById(R.id.buttonConfirm).performClick();
		// A weight of 200 is refused with a toast: the screen stays open and nothing is queued.
		assertEquals("Invalid weight: 200.0", ShadowToast.getTextOfLatestToast());
		assertFalse(st.isFinishing());
		assertEquals(Arrays.asList(), posted());

		Host.type(st, R.id.robotWeight, "110.5");
		Host.type(st, R.id.redBumper, "12");
		Host.type(st, R.id.blueBumper, "12.5");
		st.findViewById(R.id.buttonQueuePos).performClick();
		// Moves team 4231 from queue position 1 to last, after 7712. The post carries queue=3 and
		// the local queue index becomes 2.
		pick("Move to last after team 7712");
		st.findViewById(R.id.buttonAssignRI).performClick();
		pick("Assign bob");
		assertEquals("Assign bob (Bob Lindqvist)", ((TextView) st.findViewById(R.id.buttonAssignRI)).getText().toString());
		st.findViewById(R.id.currentPhaseChange).performClick();
		pick("Elimination");
		st.findViewById(R.id.buttonConfirm).performClick();

		// Confirm posts the team state and, because the phase changed, the current match too, in
		// that order.
		assertEquals(Arrays.asList("postTeamState 4231", "postCurrentMatch"), posted());
		// Weights go out as floats: the typed 12 becomes 12.0 and 110.5 stays as it is.
		assertEquals("&state=Weighed&weights=110.5 12.0 12.5&queue=3&assign=bob", data(0));
		assertEquals("Weighed", insp.inspectionState);  // offline: applied here
		assertEquals("bob", insp.currentRI);
		assertEquals("12.5", insp.robotWeights[2]);
		assertEquals(2, g.inspectionQueue.indexOf(insp));
		assertEquals("Elimination", g.game.currentPhase);
		assertTrue(st.isFinishing());
	}

	/** Opens the team's inspection state from the pit map's long-press dialog. */
	private static ActivityController<InspectionState> openState(PitMap map, String team) {
		viewWithText(map.findViewById(R.id.pitmap), team).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectionState).performClick();
		// The activity is built from the pit map's started intent rather than through Host.follow,
		// so the controller is kept for recreate.
		ActivityController<InspectionState> c = Robolectric.buildActivity(InspectionState.class, shadowOf(map).getNextStartedActivity()).setup();
		Host.idle();
		return c;
	}

	/** A state chosen after the device turned (the screen rebuilt from its saved state) is the team's. */
	@Test
	public void inspectionStateAfterRotation() throws Exception {
		ActivityController<InspectionState> c = openState(home("Lead Robot Inspector"), "4231");
		// recreate destroys the activity and rebuilds it from its saved instance state, as on
		// rotation.
		c.recreate();
		c.get().findViewById(R.id.radioWeighed).performClick();
		c.get().findViewById(R.id.buttonConfirm).performClick();
		assertEquals("Weighed", Host.g().inspectionMap.find("4231").inspectionState);
	}

	/** On a device whose language writes a decimal comma: weights are kept and posted with a point. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void inspectionStateWeightsOnDecimalCommaDevice() throws Exception {
		InspectionState st = openState(home("Lead Robot Inspector"), "4231").get();
		Host.type(st, R.id.robotWeight, "112");
		Host.type(st, R.id.redBumper, "12");
		Host.type(st, R.id.blueBumper, "12");
		touch(st.findViewById(R.id.robotWeight), 5, 5, 0);
		st.findViewById(R.id.buttonConfirm).performClick();
		// Under the German locale the weights still read 112.0, with a point. Only weights are
		// posted, because no state was chosen.
		assertEquals("&weights=112.0 12.0 12.0", data(0));
		assertEquals("112.0", Host.g().inspectionMap.find("4231").robotWeights[0]);
	}

	/** For the FTA: the event phase changes from a team's inspection state. */
	@Test
	public void inspectionStatePhaseForFta() throws Exception {
		MatchObserver mo = home("FTA");
		mo.findViewById(R.id.buttonViewTeamList).performClick();
		TeamAttributes list = Host.follow(mo);
		// The FTA reaches the long-press dialog from the team list rather than from the pit map.
		teamRow(list.findViewById(R.id.tableLayout), "4231").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectionState).performClick();
		InspectionState st = Host.follow(list);
		assertEquals(View.VISIBLE, st.findViewById(R.id.currentPhaseChange).getVisibility());
		st.findViewById(R.id.currentPhaseChange).performClick();
		pick("Elimination");
		st.findViewById(R.id.buttonConfirm).performClick();
		// Only the phase is posted; the team state is not.
		assertEquals(Arrays.asList("postCurrentMatch"), posted());
		assertEquals("Elimination", Host.g().game.currentPhase);
	}

	/** The texts of a table row's cells, joined by "|". */
	private static String row(View table, int r) {
		ViewGroup row = (ViewGroup) ((ViewGroup) table).getChildAt(r);
		String s = "";
		// A cell that is not a TextView holds one, and viewWithText with an empty prefix returns
		// the first TextView inside it.
		for (int c = 0; c < row.getChildCount(); c++)
			s += (c > 0 ? "|" : "") + ((TextView) (row.getChildAt(c) instanceof TextView ? row.getChildAt(c) : viewWithText(row.getChildAt(c), ""))).getText();
		return s;
	}

	/** The log lists newest first and sorts by a clicked column. */
	@Test
	public void inspectionLog() throws Exception {
		PitMap map = home("Robot Inspector");
		viewWithText(map.findViewById(R.id.pitmap), "2840").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectionLog).performClick();
		InspectionLog log = Host.follow(map);
		View hdr = log.findViewById(R.id.tableHdr), body = log.findViewById(R.id.tableLayout);
		// The arrow marks the sorted column; by default Time carries ▲, which lists the newest
		// entry first.
		assertEquals("\u25B2Time |Inspector|Type|Details", row(hdr, 0));
		// Seven children, with the data rows read from index 1.
		assertEquals(7, ((ViewGroup) body).getChildCount());
		assertTrue(row(body, 1).endsWith("|alice|State|State changed to SafetyChecked"));
		assertTrue(row(body, 2).endsWith("|alice|Config|Changed to B"));
		assertTrue(row(body, 5).endsWith("|bob|Weight|New weights are: Robot: 121.0, Red bumper: 16.0, Blue bumper: 15.9"));

		viewWithText(hdr, "Type").performClick();  // ascending by type
		assertEquals("Time |Inspector|\u25BCType|Details", row(hdr, 0));
		assertTrue(row(body, 1).contains("|bob|Checklist|"));
		assertTrue(row(body, 6).contains("|bob|Weight|"));
		// Clicking the sorted column again reverses its order.
		viewWithText(hdr, "\u25BCType").performClick();  // and back down
		assertTrue(row(body, 1).contains("|bob|Weight|"));
	}

	/** The visible row of a TeamAttributes table holding the team. */
	private static ViewGroup teamRow(View body, String team) {
		// Team cells begin with a space, so the prefix " 4231" matches the team cell rather than
		// other text that starts with the digits.
		return (ViewGroup) viewWithText(body, " " + team).getParent();
	}

	/** The inspector's team list, coloured and sorted by a column; the comment analysis of a counter. */
	@Test
	public void teamList() throws Exception {
		PitMap map = home("Robot Inspector");
		touch(map.findViewById(R.id.pitmap), 100, 20, 0);
		touch(map.findViewById(R.id.pitmap), 100, 20, 0);  // double tap
		TeamAttributes list = Host.follow(map);
		View hdr = list.findViewById(R.id.tableHdr), body = list.findViewById(R.id.tableLayout);
		assertEquals("Current Inspection State: QualsChecked", ((TextView) list.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("\u25BCTeam|Nickname|Rank|State|Queue|Assigned RI|Pending", row(hdr, 0));
		assertEquals(" 1153|Gear Grinders|  3|QualsChecked|\u007f|\u007f|  1", row(body, 1));
		assertEquals(R.drawable.select_green, bg(teamRow(body, "1153").getChildAt(3)));
		assertEquals(R.drawable.select_pink, bg(teamRow(body, "2840").getChildAt(3)));     // recheck
		assertEquals(R.drawable.select_red, bg(teamRow(body, "4231").getChildAt(3)));      // behind
		assertEquals(R.drawable.select_lightblue, bg(teamRow(body, "3459").getChildAt(5)));  // mine
		// Sorting by State puts Initial in the first data row and Weighed in the eighth.
		viewWithText(hdr, "State").performClick();
		assertEquals("Team|Nickname|Rank|\u25BCState|Queue|Assigned RI|Pending", row(hdr, 0));
		assertTrue(row(body, 1).contains("|Initial|") && row(body, 8).contains("|Weighed|"));
		viewWithText(hdr, "\u25BCState").performClick();
		assertTrue(row(body, 1).startsWith(" 3459|"));

		viewWithText(map.findViewById(R.id.pitmap), "2077").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectionLog).performClick();
		InspectionLog log = Host.follow(map);
		log.findViewById(R.id.buttonComments).performClick();
		MatchNotes notes = Host.follow(log);
		// A counter rubric on the match notes opens the per-team analysis in TeamAttributes.
		after((ViewGroup) notes.findViewById(R.id.linearLayoutObserverStats), "Game pieces").performClick();
		list = Host.follow(notes);
		assertEquals("Game pieces scored?", ((TextView) list.findViewById(R.id.textViewTitle)).getText().toString());
		body = list.findViewById(R.id.tableLayout);
		assertEquals("Team|Nickname|Total|Count|Average|Min|Max", row(body, 0));
		// A total of 21 over 3 values gives an average of 7, with 6 and 8 as the smallest and
		// largest values.
		assertEquals(" 1153|Gear Grinders|21|3|7|6|8", row(body, 1));
		assertEquals(" 2077|Voltage Vultures|19|2|9.5|9|10", row(body, 2));  // min and max of each team's own values
		assertEquals(" 2840|Iron Owls|9|2|4.5|3|6", row(body, 3));
	}

	/** A team checks its own robot: answers kept on the device, nothing posted. */
	@Test
	public void teamSelfCheck() throws Exception {
		MatchObserver mo = home("Team");
		mo.findViewById(R.id.buttonRed0).performClick();
		TeamPage tp = Host.follow(mo);
		tp.findViewById(R.id.buttonStart).performClick();
		PitInterview pi = Host.follow(tp);
		assertEquals("Team: 4231", ((TextView) pi.findViewById(R.id.textTitle)).getText().toString());
		// A team has no Completed button on its own checklist.
		assertEquals(View.GONE, pi.findViewById(R.id.buttonCompleted).getVisibility());
		viewWithText(after(pi, "Printed bill"), "OK").performClick();
		viewWithText(after(pi, "Robot fits"), "Fail").performClick();
		viewWithText(after(pi, "Robot fits"), "Fail").performLongClick();
		G.Inspection insp = Host.g().inspectionMap.find("4231");
		assertEquals("OK", insp.inspectorResponses.get("2"));
		assertEquals("ERASED", insp.inspectorResponses.get("4"));
		// A team's answers leave the assigned inspector empty and queue nothing.
		assertEquals("", insp.currentRI);
		assertEquals(Arrays.asList(), posted());

		tp.findViewById(R.id.buttonResume).performClick();  // Resume shows what is left to check
		pi = Host.follow(tp);
		// Resume lists only unanswered questions: answered ones drop out and erased ones come
		// back.
		assertNull(viewWithText(pi.findViewById(R.id.linearLayoutInterview), "Printed bill"));
		assertNotNull(viewWithText(pi.findViewById(R.id.linearLayoutInterview), "Robot weight"));
		assertNotNull(viewWithText(pi.findViewById(R.id.linearLayoutInterview), "Robot fits"));  // erased: unanswered again
		assertEquals(Arrays.asList(), posted());

		// Online the inspectors' answers are keyed by the event's checklist: the team sees each on its own question
		server = Host.startServer();
		// Team 1005's answer for question 8 is on the server before team1001 logs in, so the first
		// update already carries it.
		Host.postFromOtherDevice(server, "ri2", "postInspectorResponses?role=Robot%20Inspector&version=4.2&team=1005", "1\n8\tFail\n".getBytes());
		mo = homeOnline("team1001", "Team");
		mo.findViewById(R.id.buttonRed0).performClick();
		tp = Host.follow(mo);
		tp.findViewById(R.id.buttonStart).performClick();
		pi = Host.follow(tp);
		assertEquals("Team: 1005", ((TextView) pi.findViewById(R.id.textTitle)).getText().toString());
		// The Fail posted for question 8 shows on Battery secured.
		assertTrue(((RadioButton) viewWithText(after(pi, "Battery secured"), "Fail")).isChecked());
	}

	/** Online: what one inspector posts is what the next inspector's update shows; the log fetches a missing picture. */
	@Test
	public void inspectorsOnline() throws Exception {
		PitMap map = homeOnline("ri1", "Robot Inspector");
		byte[] picture = { 1, 2, 3 };  // a picture note on 1003, from another device
		Host.postFromOtherDevice(server, "ri2", "postFile?filename=notes/f1003.jpg&filesize=3&role=Robot%20Inspector&version=4.2", picture);
		// The note names f1003.jpg, which was uploaded from another device and is not on this one
		// until the log fetches it.
		postNote("1003", "Picture", "Bent frame rail", "f1003.jpg");
		viewWithText(map.findViewById(R.id.pitmap), "1001").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectTeam).performClick();
		PitInterview pi = Host.follow(map);
		// Marks the General, Safety and Electrical sections N/A from their title dialogs before
		// Completed.
		for (String title : new String[] { "General", "Safety", "Electrical" }) {
			viewWithText(pi.findViewById(R.id.linearLayoutInterview), title).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.buttonSetNA).performClick();
		}
		pi.findViewById(R.id.buttonCompleted).performClick();
		InspectionState st = Host.follow(pi);
		st.findViewById(R.id.radioWeighed).performClick();
		st.findViewById(R.id.buttonAssignRI).performClick();
		pick("Assign self");
		st.findViewById(R.id.buttonConfirm).performClick();
		// Waits until ri1's requests have reached the server before another user logs in.
		sent();

		// homeOnline stops ri1's NetTask and logs the lead in to the same server, whose update now
		// holds ri1's results.
		map = homeOnline("lri1", "Lead Robot Inspector");
		touch(map.findViewById(R.id.pitmap), 100, 20, 0);
		touch(map.findViewById(R.id.pitmap), 100, 20, 0);
		TeamAttributes list = Host.follow(map);
		View body = list.findViewById(R.id.tableLayout);
		// Pending reads 0 once ri1's posts are in, and the Pending cell is yellow.
		assertEquals(" 1001|Gear Grinders|  1|Weighed|\u007f|ri1|  0", row(body, 1));
		assertEquals(R.drawable.select_yellow, bg(teamRow(body, "1001").getChildAt(6)));  // nothing pending

		viewWithText(map.findViewById(R.id.pitmap), "1002").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectionLog).performClick();
		InspectionLog log = Host.follow(map);
		View hdr = log.findViewById(R.id.tableHdr);
		assertEquals("(No Log Data)", row(log.findViewById(R.id.tableLayout), 1));
		// Tapping the placeholder row leaves the header and its sort arrow as they were.
		viewWithText(log.findViewById(R.id.tableLayout), "(No Log Data)").performClick();
		assertEquals("\u25B2Time |Inspector|Type|Details", row(hdr, 0));

		viewWithText(map.findViewById(R.id.pitmap), "1003").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectionLog).performClick();
		log = Host.follow(map);
		View note = viewWithText(log.findViewById(R.id.tableLayout), "Bent frame rail");
		((ViewGroup) note.getParent()).getChildAt(1).performClick();  // its thumbnail
		// The thumbnail tap queues a request for the picture that is missing on this device.
		assertEquals("Requesting image file.  Please wait", ShadowToast.getTextOfLatestToast());
		sent();
		// The fetched file matches the uploaded bytes and lands in the notes folder of this
		// device's user directory.
		assertArrayEquals(picture, java.nio.file.Files.readAllBytes(new File(Host.g().userDirName, "notes/f1003.jpg").toPath()));

		postNote("1001", "Draw", "Compliance signature of team 1001", "c1001.png");  // signed on ri2's device
		MatchObserver mo = homeOnline("fta1", "FTA");
		mo.findViewById(R.id.buttonViewTeamList).performClick();
		list = Host.follow(mo);
		body = list.findViewById(R.id.tableLayout);
		// The FTA's list has no Pending column, so the row ends at the assigned inspector.
		assertEquals(" 1001|Gear Grinders|  1|Weighed|\u007f|ri1", row(body, 1));
		// The same Weighed state is coloured red in the FTA's view.
		assertEquals(R.drawable.select_red, bg(teamRow(body, "1001").getChildAt(3)));
	}

	private void postNote(String team, String type, String text, String file) throws Exception {
		// The body is a count of 1, then the note's fields one per line: a 0, the type, a fixed
		// number, the team, the author ri2, the role, the text and the file name.
		Host.postFromOtherDevice(server, "ri2", "postTeamNotes?role=Robot%20Inspector&version=4.2", ("1\n0\n" + type + "\n1797000000\n" + team
				+ "\nri2\nRobot Inspector\n" + text + "\n" + file + "\n").getBytes());
	}

	private static String matchLine(QueueManager qm) {
		return ((TextView) qm.findViewById(R.id.textMatch)).getText().toString();
	}

	/** Online: the schedule follows the event's phase; an elimination match deleted in expert mode. */
	@Test
	public void queueManagerOnline() throws Exception {
		QueueManager qm = homeOnline("qm1", "Queue Manager");
		shadowOf(qm).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(qm).getNextStartedActivity();
		// The preference is written directly and the Settings result is then delivered, as when
		// the user ticks Expert mode and returns.
		PreferenceManager.getDefaultSharedPreferences(qm).edit().putBoolean("expertMode", true).commit();
		shadowOf(qm).receiveResult(settings, Activity.RESULT_OK, null);  // back from Settings, Expert mode ticked
		ViewGroup body = qm.findViewById(R.id.tableBody);
		// An empty POST with a phase argument changes the event phase on the server, and the
		// refresh that follows pulls it in.
		Host.postFromOtherDevice(server, "fta1", "postCurrentMatch?phase=Practice&role=FTA&version=4.2", new byte[0]);
		shadowOf(qm).clickMenuItem(R.id.action_refresh);
		// The update runs on NetTask's thread, so the test polls until the header shows the new
		// phase.
		Host.waitFor(() -> matchLine(qm).startsWith("Practice"));
		assertEquals("1|08:30 AM|1001|1002|1003|1004|1005|1006|Practice", row(body, 1));
		Host.postFromOtherDevice(server, "fta1", "postCurrentMatch?phase=Elimination&role=FTA&version=4.2", new byte[0]);
		shadowOf(qm).clickMenuItem(R.id.action_refresh);
		Host.waitFor(() -> matchLine(qm).startsWith("Elimination"));
		assertEquals("1|01:00 PM|1001|1002|1003|1004|1005|1006|Elimination", row(body, 1));
		// The elimination rows run from 01:00 PM in 15-minute steps.
		assertEquals("2|01:15 PM|1007|1008|1003|1001|1002|1004|Elimination", row(body, 3));

		cell(body.getChildAt(3), "Elimination").performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Eliminations Match?", shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deleted row hides only after the next update, not on the click itself.
		Host.waitFor(() -> body.getChildAt(3).getVisibility() == View.GONE);  // after the update
		// lastBody keeps the last body per function, and the deleted match goes up with an X after
		// its time.
		assertTrue(server.lastBody.get("postMatchResult").contains("01:15 PMX"));
	}
}
