/*
 * Robolectric tests of the match screens: browsing and timing the schedule, observing a match,
 * adding, editing and deleting matches, match notes and the announcer, plus one online round trip
 * through a local GmsServer. Most tests log in offline as demo through login(), which runs the
 * NetTask the login started and builds the home activity from the intent Login sent. Views are
 * driven by clicks followed by Host.idle. Results are read from view text, the G game results and
 * the requests NetTask saved. The NetTask request queue is static, so @Before empties it before
 * every test.
 */
package com.elrodex.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import server.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {

	/** Each test is a new start of the app: NetTask's queue is static, so the queue of the test before goes. */
	@Before
	public void emptyQueue() throws Exception {
		// Without this, savedNetRequestList would still hold requests from earlier tests, and a
		// contains check could pass on their text.
		Host.netRequestList().clear();
	}

	/** Logs in offline as demo with the role, runs the NetTask the login started, starts the home screen. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> login(String role) throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", role);
		Host.runNetTask();
		Intent home = shadowOf(login).getNextStartedActivity();
		// The home screen is built from the class named in Login's intent and gets that intent, so
		// it sees the same extras; the cast to Class<T> is unchecked and relies on the caller
		// naming the matching type.
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(home.getComponent().getClassName()), home).setup();
		// Idling drains the main looper, so work posted during setup is done before the caller
		// reads any view.
		Host.idle();
		return c;
	}

	/** Sets the time picker that the button opens and presses Set. */
	private static void setTime(Activity a, int button, int hour, int minute) {
		click(a, button);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the picker itself, and the hour is set in 24-hour form, so 21 and
		// 15 show as 09:15 PM.
		TimePicker tp = (TimePicker) shadowOf(d).getView();
		tp.setHour(hour);
		tp.setMinute(minute);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static List<String> sorted(String[] row) {
		List<String> l = new ArrayList<>(Arrays.asList(row));
		// Only the first empty string is removed, so a row with two empty slots still keeps one;
		// sorting makes the compare independent of entry order.
		l.remove("");
		Collections.sort(l);
		return l;
	}

	private static List<String> cells(TableRow row) {
		List<String> l = new ArrayList<>();
		// Every child of the row must be a TextView, or the cast fails.
		for (int i = 0; i < row.getChildCount(); i++) l.add(((TextView) row.getChildAt(i)).getText().toString());
		return l;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after each click lets the work a handler posts finish before the test reads the
		// views.
		Host.idle();
	}

	/** Fills MatchAddChange's six stations in turn, each with the first free team. */
	private static void fillStations(MatchAddChange add) {
		int[] stations = {R.id.buttonRed0, R.id.buttonRed1, R.id.buttonRed2, R.id.buttonBlue0, R.id.buttonBlue1, R.id.buttonBlue2};
		// Each station is selected first and then filled with the team at grid index 0; in
		// addAndEditMatch this gives the teams in the order posted, 1153 through 5016.
		for (int id : stations) {
			click(add, id);
			((GridView) add.findViewById(R.id.unassignedTeams)).getChildAt(0).performClick();
			Host.idle();
		}
	}

	/** Browsing the schedule: next, previous, current and both ends; setting the actual start time. */
	@Test
	public void browseMatches() throws Exception {
		// In the offline data match 4 is current, so the observer opens on it with Observe, and a
		// later match reads Review.
		MatchObserver mo = MatchTest.<MatchObserver>login("Match Observer").get();
		assertEquals("Viewing Match 4", text(mo, R.id.textViewingMatchInfo));
		assertEquals("Observe Match 4", text(mo, R.id.buttonStartMO));
		assertEquals("4231", text(mo, R.id.buttonRed0));
		click(mo, R.id.buttonNext);
		assertEquals("Review Match 5", text(mo, R.id.buttonStartMO));
		assertEquals("3459", text(mo, R.id.buttonRed0));
		click(mo, R.id.buttonCurrent);
		assertEquals("Observe Match 4", text(mo, R.id.buttonStartMO));
		// A long press on Next jumps to the last match, 8, where a plain Next only shows a toast.
		mo.findViewById(R.id.buttonNext).performLongClick();
		assertEquals("Viewing Match 8", text(mo, R.id.textViewingMatchInfo));
		click(mo, R.id.buttonNext);
		assertEquals("Viewing last match", ShadowToast.getTextOfLatestToast());
		// A long press on Previous jumps to match 1, and the plain Previous after it only shows a
		// toast and leaves match 1 in view.
		mo.findViewById(R.id.buttonPrevious).performLongClick();
		click(mo, R.id.buttonPrevious);
		assertEquals("Viewing first match", ShadowToast.getTextOfLatestToast());
		assertEquals("Viewing Match 1", text(mo, R.id.textViewingMatchInfo));
		setTime(mo, R.id.buttonTimeCompleted, 21, 15);   // actual start time
		assertEquals("Scheduled Start Time: 9:00 AM\nActual Start Time: 09:15 PM", text(mo, R.id.textSchedStart));
		// The saved request carries the match as Q1, then the scheduled and actual start times
		// joined by a semicolon.
		assertTrue(Host.savedNetRequestList().contains("\nQ1\n9:00 AM;09:15 PM\n"));
	}

	/** Observing a match: an answer, a counter and a comment land in the team's row and are posted. */
	@Test
	public void observeMatch() throws Exception {
		MatchObserver mo = MatchTest.<MatchObserver>login("Match Observer").get();
		click(mo, R.id.buttonStartMO);
		MatchObserverEntry moe = Host.follow(mo);
		ViewPager vp = moe.findViewById(R.id.viewpager);
		View page = vp.getChildAt(0);
		assertEquals("4231", text(page, R.id.buttonTeam));
		LinearLayout rubrics = page.findViewById(R.id.linearLayoutRubrics);
		((RadioGroup) rubrics.getChildAt(2)).getChildAt(1).performClick();   // left the zone: Yes
		LinearLayout counter = (LinearLayout) rubrics.getChildAt(4);          // game pieces scored
		// Child 2 of the counter row adds one and child 1 shows the count, so two taps give 2.
		counter.getChildAt(2).performClick();
		counter.getChildAt(2).performClick();
		assertEquals("2", ((TextView) counter.getChildAt(1)).getText().toString());
		((EditText) page.findViewById(R.id.editTextComments)).setText("Strong auton");
		// Back asks whether to use the current time as the completion time; Yes finishes the entry
		// screen and stores the result.
		moe.onBackPressed();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Use current time as match completion time?", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(moe.isFinishing());
		// Q4 is index 3 of the Qualification list, and comments[0] belongs to the first station's
		// team, the one page 0 showed.
		G.Match q4 = Host.g().game.results.get("Qualification").get(3);
		// Entries carry prefixes: $ and the user for a comment, % and the rubric number for an
		// answer.
		assertEquals(Arrays.asList("$demo: Strong auton", "%1:Yes", "%2:2"), sorted(q4.comments[0]));
		// The post pairs the scheduled 9:24 AM with times[1], the time taken when Yes was pressed.
		assertEquals(2, q4.times.length);
		String posted = Host.savedNetRequestList();
		assertTrue(posted, posted.startsWith("postMatchResult\n") && posted.contains("\nQ4\n9:24 AM;" + q4.times[1] + "\n")
				&& posted.contains("$demo: Strong auton"));
	}

	/** The match page alone writes the match row; a team outside the viewed match opens without a crash. */
	@Test
	public void observeMatchPageAndOutsideTeam() throws Exception {
		// FTA opens the same MatchObserver home screen, here with the schedule controls shown.
		ActivityController<MatchObserver> c = login("FTA");
		MatchObserver mo = c.get();
		// A long press on the start button opens a single page for the match itself rather than
		// pages for the teams.
		mo.findViewById(R.id.buttonStartMO).performLongClick();
		MatchObserverEntry moe = Host.follow(mo);
		ViewPager vp = moe.findViewById(R.id.viewpager);
		assertEquals(1, vp.getChildCount());
		View page = vp.getChildAt(0);
		assertEquals("Match: Q4", text(page, R.id.buttonTeam));
		LinearLayout rubrics = page.findViewById(R.id.linearLayoutRubrics);
		((RadioGroup) rubrics.getChildAt(2)).getChildAt(2).performClick();   // field system problem: Major
		moe.onBackPressed();
		// Declining the time question still stores the answer, in comments[6], the match row, with
		// a # prefix, while the first team's row stays empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		G.Match q4 = Host.g().game.results.get("Qualification").get(3);
		assertEquals(Arrays.asList("#6:Major"), sorted(q4.comments[6]));
		assertEquals(Arrays.asList(), sorted(q4.comments[0]));

		click(mo, R.id.buttonAddMatch);
		MatchAddChange add = Host.follow(mo);
		GridView free = add.findViewById(R.id.unassignedTeams);
		assertEquals("1153", ((Button) free.getChildAt(0)).getText().toString());   // not in Q4
		// A long press on a free team opens a menu whose inspection entry opens the observer entry
		// for that team, even though it is outside Q4; Back then just finishes it.
		free.getChildAt(0).performLongClick();
		AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
		select.findViewById(R.id.selectInspectionState).performClick();
		moe = Host.follow(add);
		page = ((ViewPager) moe.findViewById(R.id.viewpager)).getChildAt(0);
		assertEquals("1153", text(page, R.id.buttonTeam));
		moe.onBackPressed();
		assertTrue(moe.isFinishing());
	}

	/** Adding a match in another phase and editing it: six teams, start time, phase; posted and in the schedule. */
	@Test
	public void addAndEditMatch() throws Exception {
		ActivityController<MatchObserver> c = login("FTA");
		MatchObserver mo = c.get();
		// For FTA the schedule controls are visible.
		assertEquals(View.VISIBLE, mo.findViewById(R.id.layoutSchedule).getVisibility());
		click(mo, R.id.buttonAddMatch);
		MatchAddChange add = Host.follow(mo);
		assertEquals("Add Match Schedule", text(add, R.id.textTitle));
		// A new match takes the number after the current schedule's last one, 5.
		assertEquals("Match 5", text(add, R.id.textMatch));
		click(add, R.id.editPhase);
		// Item 2 of the phase list is Elimination; that phase has no matches yet, so the number
		// restarts at 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.idle();
		assertEquals("Elimination", text(add, R.id.editPhase));
		assertEquals("Match 1", text(add, R.id.textMatch));
		fillStations(add);
		// After the six picks the selected station is Blue 3, which got 5016.
		assertEquals("Station Blue 3 selected", text(add, R.id.textStation));
		assertEquals("5016", text(add, R.id.buttonBlue2));
		setTime(add, R.id.buttonStartTime, 14, 5);
		assertEquals("Scheduled time: 02:05 PM", text(add, R.id.textSchedStart));
		click(add, R.id.buttonConfirm);
		assertTrue(add.isFinishing());
		String posted = Host.savedNetRequestList();
		// The post lists the phase, the match number, the scheduled time and the six teams in
		// station order from Red 1 to Blue 3, so 3459 is Blue 1.
		assertTrue(posted, posted.startsWith("postMatchResult\n") && posted.contains("\nElimination\n1\n02:05 PM\n1153 2077 2840 3459 4231 5016\n"));
		// After a stop and restart the observer shows the new Elimination match 1.
		c.pause().stop().restart().resume();
		assertEquals("Viewing Match 1", text(mo, R.id.textViewingMatchInfo));
		assertTrue(text(mo, R.id.textCurrentMatchInfo).startsWith("Elimination phase"));
		assertEquals("3459", text(mo, R.id.buttonBlue0));

		click(mo, R.id.buttonEditMatch);
		MatchAddChange edit = Host.follow(mo);
		assertEquals("Edit Match Schedule", text(edit, R.id.textTitle));
		// With Red 1 selected, tapping the second free team puts 7712 in its place; the edit post
		// then carries 7712 and the new 09:30 AM time.
		click(edit, R.id.buttonRed0);
		((GridView) edit.findViewById(R.id.unassignedTeams)).getChildAt(1).performClick();   // 7712 for 1153
		Host.idle();
		setTime(edit, R.id.buttonStartTime, 9, 30);
		click(edit, R.id.buttonConfirm);
		posted = Host.savedNetRequestList();
		assertTrue(posted, posted.contains("\nElimination\n1\n09:30 AM\n7712 2077 2840 3459 4231 5016\n"));
		c.pause().stop().restart().resume();
		assertEquals("7712", text(mo, R.id.buttonRed0));
		assertEquals("Scheduled Start Time: 09:30 AM", text(mo, R.id.textSchedStart));
	}

	/** After another phase, the current one chosen again numbers the new match against its own
	 *  schedule (an inserted match, 1.1), not the other phase's empty one (1, the id of an online schedule's Q1). */
	@Test
	public void addMatchPhaseChangedBack() throws Exception {
		MatchObserver mo = MatchTest.<MatchObserver>login("FTA").get();
		click(mo, R.id.buttonAddMatch);
		MatchAddChange add = Host.follow(mo);
		for (int phase : new int[] {2, 1}) {   // Elimination, then Qualification again
			click(add, R.id.editPhase);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(phase);
			Host.idle();
		}
		// Item 1 of the phase list is Qualification, so after the detour through Elimination the
		// form is back on Qualification.
		assertEquals("Qualification", text(add, R.id.editPhase));
		fillStations(add);
		setTime(add, R.id.buttonStartTime, 8, 45);
		click(add, R.id.buttonConfirm);
		String posted = Host.savedNetRequestList();
		assertTrue(posted, posted.contains("\nQualification\n1.1\n08:45 AM\n"));
	}

	/** Deleting the viewed match posts it with its X mark; the schedule and the announcer skip it. */
	@Test
	public void deleteMatch() throws Exception {
		ActivityController<MatchObserver> c = login("FTA");
		MatchObserver mo = c.get();
		// Next moves to match 5, the one the confirmation names.
		click(mo, R.id.buttonNext);
		click(mo, R.id.buttonDeleteMatch);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete current match (5) from schedule?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		String posted = Host.savedNetRequestList();
		// The deleted match is posted with X right after its time and keeps its six teams.
		assertTrue(posted, posted.contains("\nQ5\n9:32 AMX\n3459 5016 1153 6390 2840 4231\n"));
		assertEquals("Viewing Match 5", text(mo, R.id.textViewingMatchInfo));
		// Match 5 stays in view but now shows what was Q6's teams, because the schedule skips the
		// deleted match.
		assertEquals("7712", text(mo, R.id.buttonRed0));   // Q6

		mo.onBackPressed();
		mo.onBackPressed();   // logout saves the state
		// A new login as announcer reads the saved state; Next from match 4 reaches 5, now led by
		// Q6's 7712.
		MatchAnnouncer ma = MatchTest.<MatchAnnouncer>login("Match Announcer").get();
		click(ma, R.id.buttonNext);
		assertEquals("Match 5", text(ma, R.id.textMatchNum));
		LinearLayout teams = ma.findViewById(R.id.linearLayoutAnnouncer);
		assertEquals("7712: Ctrl Alt Defeat", ((TextView) teams.getChildAt(0)).getText().toString());
	}

	/** After a four-team match the third station of each alliance shows again for a six-team match. */
	@Test
	public void fourTeamThenSixTeamMatch() throws Exception {
		// A state saved earlier on this device, whose first practice match had four teams.
		Scanner in = new Scanner(Host.g().getResources().openRawResource(R.raw.state), "UTF-8").useDelimiter("\\A");
		// The two replacements turn the first saved match into a four-team Practice match: the
		// lines under the phase change, and its team line, empty rows and row of zeros shrink from
		// six entries to four.
		String state = in.next().replace("\nQualification\n3\n5\n1\n1\n3\n", "\nPractice\n0\n5\n1\n1\n0\n")
				.replace("1153 2840 4231 2077 3459 5016\n\n\n\n\n\n\n\n21;30\n0;0;0;0;0;0\n", "1153 2840 4231 2077\n\n\n\n\n\n21;30\n0;0;0;0\n");
		File dir = new File(Host.g().homeDirName, "demo");
		dir.mkdirs();
		// The edited state goes into demo's folder before login, so the login reads it.
		Files.write(new File(dir, "state.txt").toPath(), state.getBytes("UTF-8"));
		MatchObserver mo = MatchTest.<MatchObserver>login("Match Observer").get();
		// With four teams, 4231 is the third team and lands on Blue 1, and Red 3 is hidden.
		assertEquals("4231", text(mo, R.id.buttonBlue0));
		assertEquals(View.GONE, mo.findViewById(R.id.buttonRed2).getVisibility());
		click(mo, R.id.buttonNext);
		assertEquals("1153", text(mo, R.id.buttonRed2));
		assertEquals(View.VISIBLE, mo.findViewById(R.id.buttonRed2).getVisibility());
		assertEquals(View.VISIBLE, mo.findViewById(R.id.buttonBlue2).getVisibility());
	}

	/** Match comments and statistics for a team and for the event; a statistics tap opens the comment analysis. */
	@Test
	public void matchNotes() throws Exception {
		MatchObserver mo = MatchTest.<MatchObserver>login("Match Observer").get();
		mo.findViewById(R.id.buttonBlue0).performLongClick();   // 2840
		// The inspect-team entry of the long-press menu opens MatchNotes for 2840.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selectInspectTeam).performClick();
		MatchNotes notes = Host.follow(mo);
		assertEquals("Team: 2840", text(notes, R.id.textTitle));
		assertEquals("Iron Owls", text(notes, R.id.textNickname));
		TableLayout comments = notes.findViewById(R.id.tableLayoutObserverComments);
		// The comment table has two children, and the comment is read from index 1.
		assertEquals(2, comments.getChildCount());
		assertEquals(Arrays.asList("9:00 AM", "erin", "Tipped over near the end"), cells((TableRow) comments.getChildAt(1)));
		LinearLayout stats = notes.findViewById(R.id.linearLayoutObserverStats);
		assertEquals("Robot left its starting zone in autonomous?", ((TextView) stats.getChildAt(1)).getText().toString());
		TableLayout table = (TableLayout) stats.getChildAt(2);
		// Each statistics row gives a total and then two counts that add up to it, 2 = 1 + 1 for
		// the team and 18 = 4 + 14 for all teams; tapping the table opens TeamAttributes with the
		// team and rubric 1.
		assertEquals(Arrays.asList("2840", "2", "1", "1"), cells((TableRow) table.getChildAt(1)));
		assertEquals(Arrays.asList("All", "18", "4", "14"), cells((TableRow) table.getChildAt(2)));
		table.performClick();
		Intent analysis = shadowOf(notes).getNextStartedActivity();
		assertEquals(TeamAttributes.class.getName(), analysis.getComponent().getClassName());
		assertEquals("2840", analysis.getStringExtra("com.elrodex.gms.extra.TEAM"));
		assertEquals("1", analysis.getStringExtra("com.elrodex.gms.extra.iRubric"));

		// The match-comments view has no team, so team details are hidden and the analysis intent
		// carries no TEAM extra, only rubric 7.
		click(mo, R.id.buttonViewMatchComments);
		notes = Host.follow(mo);
		assertEquals("Match Comments", text(notes, R.id.textTitle));
		assertEquals(View.GONE, notes.findViewById(R.id.buttonTeamDetails).getVisibility());
		comments = notes.findViewById(R.id.tableLayoutObserverComments);
		assertEquals(Arrays.asList("9:00 AM", "erin", "Clean match"), cells((TableRow) comments.getChildAt(1)));
		stats = notes.findViewById(R.id.linearLayoutObserverStats);
		assertEquals("Field fault or restart?", ((TextView) stats.getChildAt(1)).getText().toString());
		stats.getChildAt(2).performClick();
		analysis = shadowOf(notes).getNextStartedActivity();
		assertEquals(null, analysis.getStringExtra("com.elrodex.gms.extra.TEAM"));
		assertEquals("7", analysis.getStringExtra("com.elrodex.gms.extra.iRubric"));
	}

	/** The announcer's teams of the viewed match, navigation, and a team tap. */
	@Test
	public void announcer() throws Exception {
		MatchAnnouncer ma = MatchTest.<MatchAnnouncer>login("Match Announcer").get();
		assertEquals("Qualification", text(ma, R.id.textPhase));
		assertEquals("Match 4", text(ma, R.id.textMatchNum));
		View num = ma.findViewById(R.id.linearLayoutMatchNum);
		// The number pad is green for match 4 and turns red once Next moves to match 5.
		assertEquals(R.drawable.select_green_pad, shadowOf(num.getBackground()).getCreatedFromResId());
		LinearLayout teams = ma.findViewById(R.id.linearLayoutAnnouncer);
		assertEquals("4231: Pine Valley Pistons", ((TextView) teams.getChildAt(0)).getText().toString());
		assertEquals("Pine Valley, CA, USA", ((TextView) teams.getChildAt(1)).getText().toString());
		assertEquals("2840: Iron Owls", ((TextView) teams.getChildAt(10)).getText().toString());
		click(ma, R.id.buttonNext);
		assertEquals("Match 5", text(ma, R.id.textMatchNum));
		assertEquals(R.drawable.select_red_pad, shadowOf(num.getBackground()).getCreatedFromResId());
		assertEquals("3459: Cobalt Crew", ((TextView) teams.getChildAt(0)).getText().toString());
		// Tapping the number pad brings back match 4.
		click(ma, R.id.linearLayoutMatchNum);
		assertEquals("Match 4", text(ma, R.id.textMatchNum));
		// Tapping a line of the team list opens TeamPage for that team.
		teams.getChildAt(3).performClick();
		Intent page = shadowOf(ma).getNextStartedActivity();
		assertEquals(TeamPage.class.getName(), page.getComponent().getClassName());
		assertEquals("2077", page.getStringExtra("com.elrodex.gms.extra.TEAM"));
	}

	/** Online: a result posted by one observer reaches another observer's schedule through getUpdate. */
	@Test
	public void resultReachesAnotherObserver() throws Exception {
		// The server is stopped in finally, so a failing assertion does not leave it running.
		GmsServer server = Host.startServer();
		try {
			Login login = Host.startLogin();
			Host.loginOnline(login, server, "mo1", "mo1pw", "Match Observer");
			// The NetTask stays open while the first observer posts and is closed only after the
			// server has the comment.
			AutoCloseable netTask = Host.runNetTask();
			MatchObserver mo = Host.follow(login);
			assertEquals("Observe Match 3", text(mo, R.id.buttonStartMO));
			click(mo, R.id.buttonStartMO);
			MatchObserverEntry moe = Host.follow(mo);
			View page = ((ViewPager) moe.findViewById(R.id.viewpager)).getChildAt(0);
			assertEquals("1005", text(page, R.id.buttonTeam));
			((EditText) page.findViewById(R.id.editTextComments)).setText("Fast climber");
			moe.onBackPressed();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idle();
			String actual = Host.g().game.results.get("Qualification").get(2).times[1];
			// waitFor holds the test until the server's last postMatchResult body holds the
			// comment, because the post goes out off the test thread.
			Host.waitFor(() -> server.lastBody.getOrDefault("postMatchResult", "").contains("$mo1: Fast climber"));
			netTask.close();

			login = Host.startLogin();
			// A second user logs in as observer; the server's schedule has moved on to match 4
			// after match 3's result.
			Host.loginOnline(login, server, "judge3", "judge3pw", "Match Observer");
			MatchObserver other = Host.follow(login);
			assertEquals("Observe Match 4", text(other, R.id.buttonStartMO));   // the server moved on
			click(other, R.id.buttonPrevious);
			// Back on match 3, the second observer sees the actual time the first one stored,
			// taken from times[1] above.
			assertEquals("Scheduled Start Time: 09:20 AM\nActual Start Time: " + actual, text(other, R.id.textSchedStart));
			other.findViewById(R.id.buttonRed0).performLongClick();
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selectInspectTeam).performClick();
			MatchNotes notes = Host.follow(other);
			// The comment row shows the scheduled time, the user who posted and the text.
			assertEquals(Arrays.asList("09:20 AM", "mo1", "Fast climber"),
					cells((TableRow) ((TableLayout) notes.findViewById(R.id.tableLayoutObserverComments)).getChildAt(1)));
		} finally {
			server.stop();
		}
	}
}
