/*
 * Drives the app's judging screens through Robolectric on the offline demo event, with one online
 * case against a local GmsServer. Each test logs in through Login, follows the started activities
 * (SelectPeriod, PitMap, TeamAttributes, TeamPage, PitInterview, TeamDetails), clicks views and
 * checks both the widgets and the shared state in Host.g(). The helpers pick a period, tap a
 * booth, show an interview page and look up a team's interview in the selected period's first
 * assignment. Several checks match the queued network request text against regular expressions, so
 * the request field order matters.
 */
package com.elrodex.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.GmsServer;

/** On the demo event: judging periods, the judge's interview and team order, team pages. */
@RunWith(RobolectricTestRunner.class)
public class JudgingTest {

	/** Offline demo login; runs NetTask as Android would, then follows Login to the role's home. */
	private static <T extends android.app.Activity> T login(String role) throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", role);
		Host.runNetTask();
		// The returned activity is cast to whatever T the caller assigns it to, so a wrong
		// expected type fails with a ClassCastException at the call site.
		return Host.follow(login);
	}

	/** The judge taps period button 1-3 in SelectPeriod and gets the pit map. */
	private static PitMap period(int n) throws Exception {
		// The period list alternates a divider and a button, so period n's button is child 2n-1;
		// for n = 2 that is child 3.
		SelectPeriod sp = login("Judge");
		((LinearLayout) sp.findViewById(R.id.linearPeriods)).getChildAt(2 * n - 1).performClick();
		return Host.follow(sp);
	}

	/**
	 * Scans every child of the pit map and clicks the first Button whose text equals the team
	 * number; views of other types are skipped, and no match fails the test.
	 */
	private static TeamPage tapTeam(PitMap map, String team) throws Exception {
		ViewGroup booths = map.findViewById(R.id.pitmap);
		for (int i = 0; i < booths.getChildCount(); i++) {
			View v = booths.getChildAt(i);
			if (v instanceof Button && ((Button) v).getText().toString().equals(team)) {
				v.performClick();
				return Host.follow(map);
			}
		}
		throw new AssertionError("no booth " + team);
	}

	/**
	 * Compares backgrounds by the drawable resource they were inflated from, read through the
	 * Robolectric shadow, so tests can assert against R.drawable constants.
	 */
	private static int bg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Works for Buttons and EditTexts too, since both extend TextView; any other view throws
	 * ClassCastException.
	 */
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Shows page n of the interview and returns its rubric list. */
	private static LinearLayout page(PitInterview pi, int n) {
		ViewPager pager = pi.findViewById(R.id.viewpager);
		// Changing the page alone is not enough: the idle call below lets the pager lay out the
		// new page before its children are searched.
		pager.setCurrentItem(n);
		Host.idle();
		// The expected team is the n-th interview of the first assignment in the selected period,
		// so page n is found by its "Team: " title rather than by child index, because the pager
		// does not keep its pages in item order.
		String team = Host.g().game.periods.periods[Host.g().game.selectedPeriod].assignments.get(0).interviews.get(n).team.teamNum;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i), t = p.findViewById(R.id.textTitle);
			if (t != null && text(t).equals("Team: " + team))
				return p.findViewById(R.id.linearLayoutInterview);
		}
		throw new AssertionError("no page " + n);
	}

	private static G.Interview interview(String team) {
		G g = Host.g();
		// Resolves the team number to a team object first, then asks the selected period's first
		// assignment for that team's interview.
		return g.game.periods.periods[g.game.selectedPeriod].assignments.get(0).findInterview(g.teamList.findTeam(team));
	}

	/** The unlocked periods with their awards, group and teams; a tap opens the pit map, or the team list without one. */
	@Test
	public void selectPeriodListsPeriodsAndOpensMapOrTeamList() throws Exception {
		SelectPeriod sp = login("Judge");
		LinearLayout list = sp.findViewById(R.id.linearPeriods);
		assertEquals(6, list.getChildCount());   // a divider and a button for each of periods 1-3
		assertEquals("Period 2: Fri 11:00 AM\nInitial interview: Team Spirit\nRe-interview: Design\n"
				+ "Group name: Judge Team A\nTeams: 1153, 3459, 4231, 2077", text(list.getChildAt(3)));
		assertEquals("Period 3: Fri 1:30 PM\nRe-interview: Team Spirit\nGroup name: Judge Team A\nTeams: 3459, 6390",
				text(list.getChildAt(5)));
		assertEquals(R.drawable.select_green_pad, bg(list.getChildAt(3)));   // the current period
		// Period 1's button is drawn with the yellow pad, unlike the green one for the current
		// period.
		assertEquals(R.drawable.select_yellow_pad, bg(list.getChildAt(1)));

		list.getChildAt(5).performClick();
		// selectedPeriod is zero-based: period 3's button stores 2.
		assertEquals(2, Host.g().game.selectedPeriod);
		PitMap map = Host.follow(sp);
		assertFalse(map.isFinishing());

		Host.g().pitMapXYlist.clear();   // an event without a pit map
		list.getChildAt(1).performClick();
		assertEquals(0, Host.g().game.selectedPeriod);
		// Without pit map coordinates the same tap starts TeamAttributes instead of the pit map.
		assertEquals(TeamAttributes.class.getName(), shadowOf(sp).getNextStartedActivity().getComponent().getClassName());
	}

	/** One page per assigned team with its topics; rating, award details, Nominate and Completed. */
	@Test
	public void judgeInterviewRatesNominatesAndCompletes() throws Exception {
		TeamPage tp = tapTeam(period(2), "1153");
		tp.findViewById(R.id.buttonStart).performClick();
		PitInterview pi = Host.follow(tp);
		ViewPager pager = pi.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());   // 1153, 3459, 4231, 2077 and the manual

		LinearLayout form = page(pi, 3);   // 2077: re-interview for the Design Award of period 1
		assertEquals("Design Award", text(form.getChildAt(0)));
		// A re-interview topic's title is pink, while the initial interview's title below is the
		// green pad.
		assertEquals(R.drawable.select_pink, bg(form.getChildAt(0)));

		form = page(pi, 0);
		Button title = (Button) form.getChildAt(0);
		assertEquals("Team Spirit Award", text(title));
		assertEquals(R.drawable.select_green_pad, bg(title));
		assertEquals("Overall rating?", text(form.getChildAt(1)));
		assertEquals("Enthusiasm in the pits and stands?", text(form.getChildAt(3)));
		// The rating group sits at child 2, between the question labels at children 1 and 3; its
		// five buttons are ratings 1 to 5, so child 3 is rating 4.
		RadioGroup rating = (RadioGroup) form.getChildAt(2);
		assertEquals(5, rating.getChildCount());
		rating.getChildAt(3).performClick();   // "4"

		// Tapping the title opens a dialog whose buttons lead to award details or a nomination.
		title.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonAwardDetails).performClick();
		Host.idle();
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Judged: Team Spirit Award", text(details.findViewById(R.id.awardNameText)));
		assertEquals("Lakeside Boosters", text(details.findViewById(R.id.awardSponsorText)));
		assertEquals("Recognises a team whose energy and kindness lift the whole event.",
				text(details.findViewById(R.id.awardDescriptionText)));
		details.dismiss();

		title.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonNominate).performClick();
		Host.idle();
		AlertDialog nominate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nominate team for Team Spirit Award", text(nominate.findViewById(R.id.textAnnounce)));
		((EditText) nominate.findViewById(R.id.editTextReasons)).setText("Cheered every match\nLent a battery");
		nominate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The queued request holds the function name, the award, the team and both reason lines in
		// this order, so the regex breaks if fields are reordered.
		assertTrue(Host.savedNetRequestList().matches("(?s).*postNomination\n\n\\d+\n1\nTeam Spirit Award\n1153\n2\n"
				+ "Cheered every match\nLent a battery\nTrue\n.*"));
		// Once nominated, the title switches to the purple pad.
		assertEquals(R.drawable.select_purple_pad, bg(title));

		((View) form.getParent().getParent()).findViewById(R.id.buttonCompleted).performClick();
		// The rating 4 picked above is sent with two decimals as "Team Spirit Award:4.00", and the
		// interview state becomes "C".
		assertTrue(Host.savedNetRequestList().matches("(?s).*postJudgingCompleted\n1153\n\\d+\n&rating=Team Spirit Award:4.00\n.*"));
		assertEquals("C", interview("1153").state);
		assertTrue(pi.isFinishing());
	}

	/** A judge's counter steps by its own award rubric (=0 <10 >0), not the inspection checklist; Clear empties the topic. */
	@Test
	public void judgeCounterStepsByAwardRubric() throws Exception {
		TeamPage tp = tapTeam(period(2), "2077");
		// Resume opens the interview that is already under way, not a new one.
		tp.findViewById(R.id.buttonResume).performClick();
		PitInterview pi = Host.follow(tp);
		LinearLayout form = page(pi, 3);
		// The counter is the form's last row: child 1 shows the value and child 2 steps it up by
		// one.
		LinearLayout counter = (LinearLayout) form.getChildAt(form.getChildCount() - 1);
		assertEquals("0", text(counter.getChildAt(1)));
		for (int i = 0; i < 4; i++)
			counter.getChildAt(2).performClick();
		assertEquals("4", text(counter.getChildAt(1)));
		// Four clicks store "4" as a string under response key "5" of the first topic.
		assertEquals("4", interview("2077").topics.get(0).responses.get("5"));

		form.getChildAt(0).performClick();   // the title's Clear, confirmed, empties the topic and closes
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonClearResponses).performClick();
		Host.idle();
		// Clearing needs the confirmation's positive button; without it the responses stay.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(interview("2077").topics.get(0).responses.isEmpty());
		assertTrue(pi.isFinishing());
	}

	/** The judge's team list sorts, and the order shown becomes the assignment's interview order. */
	@Test
	public void judgeTeamListSortsAndKeepsAssignmentOrder() throws Exception {
		SelectPeriod sp = login("Judge");
		// Emptying the pit map list makes the period tap open the team list instead of the map.
		Host.g().pitMapXYlist.clear();
		((LinearLayout) sp.findViewById(R.id.linearPeriods)).getChildAt(3).performClick();
		TeamAttributes ta = Host.follow(sp);
		assertEquals("Rearrange Team Order", text(ta.findViewById(R.id.textViewTitle)));
		TableRow hdr = (TableRow) ((TableLayout) ta.findViewById(R.id.tableHdr)).getChildAt(0);
		// The arrow in the Team header shows the current sort direction; it flips to the other
		// arrow after the descending sort below.
		assertEquals("▼Team", text(hdr.getChildAt(0)));
		assertEquals("TSA", text(hdr.getChildAt(3)));
		assertEquals("DA", text(hdr.getChildAt(4)));
		TableLayout table = ta.findViewById(R.id.tableLayout);
		TableRow row = (TableRow) table.getChildAt(4);   // 3459: assigned, completed, rated 4
		assertEquals(" 3459", text(row.getChildAt(0)));
		assertEquals("Y", text(row.getChildAt(2)));
		assertEquals("4.00", text(row.getChildAt(3)));
		// The assigned and completed cells use green and light blue backgrounds.
		assertEquals(R.drawable.select_green, bg(row.getChildAt(1)));
		assertEquals(R.drawable.select_lightblue, bg(row.getChildAt(2)));

		hdr.getChildAt(0).performClick();   // team number, descending
		String shown = "";
		// The loop starts at row 1, so row 0 is not part of the collected order; each number is
		// trimmed because cells pad it with a leading space.
		for (int i = 1; i < table.getChildCount(); i++)
			shown += text(((TableRow) table.getChildAt(i)).getChildAt(0)).trim() + " ";
		// All eight event teams are listed, largest first; the string ends with a space from the
		// concatenation.
		assertEquals("7712 6390 5016 4231 3459 2840 2077 1153 ", shown);
		assertEquals("▲Team", text(hdr.getChildAt(0)));

		table.getChildAt(4).performClick();   // 4231 opens its team page
		assertEquals(TeamPage.class.getName(), shadowOf(ta).getNextStartedActivity().getComponent().getClassName());
		// Only the four assigned teams enter the assignment, in the order shown after the sort:
		// 4231, 3459, 2077, 1153.
		assertEquals("4231, 3459, 2077, 1153", Host.g().game.periods.periods[1].assignments.get(0).interviews.getTeamStr());
	}

	/** The team page for a judge: status, schedule, Start / Resume / Completed; a team of another judge. */
	@Test
	public void teamPageForJudge() throws Exception {
		PitMap map = period(2);
		TeamPage tp = tapTeam(map, "4231");
		assertEquals("Qualification phase, Match 4, Time Offset 5 minutes", text(tp.findViewById(R.id.textPeriodInfo)));
		assertEquals("Current Period 2, Selected Period 2\nInitial Interviews: Team Spirit\nReInterviews: Design\n"
				+ "Rank:5 1-1-0\n", text(tp.findViewById(R.id.textStatus)));
		TableLayout schedule = tp.findViewById(R.id.tableLayout);
		assertEquals(7, schedule.getChildCount());   // header, Q1, Q2, Q4, Q5, Q7, Q8
		TableRow q1 = (TableRow) schedule.getChildAt(1);
		assertEquals("Q1", text(q1.getChildAt(0)));
		assertEquals("9:00 AM", text(q1.getChildAt(1)));
		assertEquals("1153, 2077, 2840", text(q1.getChildAt(2)));
		assertEquals("3459, 4231, 5016", text(q1.getChildAt(3)));
		// 4231 is in the second alliance column of Q1, and the match number is drawn in blue.
		assertEquals(Color.BLUE, ((TextView) q1.getChildAt(0)).getCurrentTextColor());

		tp.findViewById(R.id.buttonStart).performClick();
		Intent start = shadowOf(tp).getNextStartedActivity();
		assertEquals(PitInterview.class.getName(), start.getComponent().getClassName());
		// The team and mode reach PitInterview as string extras.
		assertEquals("4231", start.getStringExtra("com.elrodex.gms.extra.TEAM"));
		assertEquals("Start", start.getStringExtra("com.elrodex.gms.extra.MODE"));
		tp.findViewById(R.id.buttonResume).performClick();
		assertEquals("Resume", shadowOf(tp).getNextStartedActivity().getStringExtra("com.elrodex.gms.extra.MODE"));
		tp.findViewById(R.id.buttonCompleted).performClick();
		// Completing from the team page without a rating sends "Team Spirit Award:0", with no
		// decimals, unlike the interview's "4.00".
		assertTrue(Host.savedNetRequestList().matches("(?s).*postJudgingCompleted\n4231\n\\d+\n&rating=Team Spirit Award:0\n.*"));
		assertEquals("C", interview("4231").state);
		assertTrue(tp.isFinishing());

		TeamPage other = tapTeam(map, "5016");
		// 5016 belongs to another judge's group, so Start and Completed are disabled and a toast
		// explains why.
		assertFalse(other.findViewById(R.id.buttonStart).isEnabled());
		assertFalse(other.findViewById(R.id.buttonCompleted).isEnabled());
		assertEquals("This team is not assigned to you in this period", ShadowToast.getTextOfLatestToast());
	}

	/** A judge with no assignment in the chosen period is told so by the team page, which closes. */
	@Test
	public void teamPageWithoutAssignment() throws Exception {
		SelectPeriod sp = login("Judge");
		Host.g().game.periods.periods[0].assignments.clear();   // an event where this judge has no group in period 1
		((LinearLayout) sp.findViewById(R.id.linearPeriods)).getChildAt(1).performClick();
		PitMap map = Host.follow(sp);
		TeamPage tp = tapTeam(map, "2077");
		// With no assignment, the team page shows the toast and finishes at once.
		assertEquals("Please logout and login again. Assignment not available.", ShadowToast.getTextOfLatestToast());
		assertTrue(tp.isFinishing());
		// the booth's long-press dialog offers no interview, and the team's notes open
		Host.viewWithText(map.findViewById(R.id.pitmap), "2077").performLongClick();
		// The long-press dialog hides its interview entry when there is no assignment.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.selectInspectTeam).getVisibility());
		// Building and setting up Notes directly is the check: it must start without throwing.
		Robolectric.buildActivity(Notes.class, new Intent(map, Notes.class).putExtra("com.elrodex.gms.extra.TEAM", "2077")).setup();
	}

	/** The team page for an inspector: inspection status, Inspect and State; alliance colours outside FRC. */
	@Test
	public void teamPageForInspector() throws Exception {
		// For an inspector, the login leads straight to the pit map, without period selection.
		PitMap map = login("Robot Inspector");
		TeamPage tp = tapTeam(map, "2840");
		assertEquals("SafetyChecked (Recheck), Not in queue, RI bob assigned, Config B Tall\n"
				+ "Robot weight: 121.0, Red bumper: 16.0, Blue bumper: 15.9\nRank:2 1-0-1\n", text(tp.findViewById(R.id.textStatus)));
		Button start = tp.findViewById(R.id.buttonStart);
		assertEquals("Inspect", text(start));
		start.performClick();
		assertEquals(PitInterview.class.getName(), shadowOf(tp).getNextStartedActivity().getComponent().getClassName());
		Button state = tp.findViewById(R.id.buttonCompleted);
		// The Completed button is reused for the State action and takes its label from the
		// StateStr string.
		assertEquals(tp.getString(R.string.StateStr), text(state));
		state.performClick();
		assertEquals(InspectionState.class.getName(), shadowOf(tp).getNextStartedActivity().getComponent().getClassName());

		TableRow q1 = (TableRow) ((TableLayout) tp.findViewById(R.id.tableLayout)).getChildAt(1);
		assertEquals(Color.RED, ((TextView) q1.getChildAt(0)).getCurrentTextColor());   // third of six in FRC
		Host.g().eventInfo.series = "FTC";   // two teams an alliance: the third is blue
		// The getUpdate broadcast makes the page rebuild its schedule with the new series.
		Host.g().sendBroadcast(new Intent("com.elrodex.gms.NOTIFICATION.getUpdate").putExtra("Function", "getUpdate"));
		Host.idle();
		q1 = (TableRow) ((TableLayout) tp.findViewById(R.id.tableLayout)).getChildAt(1);
		// With two teams per alliance, Q1's first column holds only 1153 and 2077, and the match
		// number turns blue.
		assertEquals("1153, 2077", text(q1.getChildAt(2)));
		assertEquals(Color.BLUE, ((TextView) q1.getChildAt(0)).getCurrentTextColor());
	}

	/** Team details show motto, sponsors and history once, also after coming back to them. */
	@Test
	public void teamDetailsShowHistoryOnce() throws Exception {
		TeamPage tp = tapTeam(period(2), "1153");
		tp.findViewById(R.id.buttonTeamDetails).performClick();
		// Robolectric records the started intent but does not launch it, so the activity is built
		// from that intent.
		ActivityController<TeamDetails> c = Robolectric.buildActivity(TeamDetails.class, shadowOf(tp).getNextStartedActivity()).setup();
		TeamDetails td = c.get();
		assertEquals("Motto: Measure twice, cut once", text(td.findViewById(R.id.textMotto)));
		assertEquals("Sponsors: Millbrook Machine Works / Millbrook High School", text(td.findViewById(R.id.textSponsors)));
		TableLayout awards = td.findViewById(R.id.tableLayoutAwards);
		assertEquals(3, awards.getChildCount());
		assertEquals("Design Award", text(((TableRow) awards.getChildAt(1)).getChildAt(2)));

		td.findViewById(R.id.buttonComments).performClick();
		assertEquals(MatchNotes.class.getName(), shadowOf(td).getNextStartedActivity().getComponent().getClassName());
		// Running the lifecycle again checks that resuming does not append the history rows a
		// second time.
		c.pause().stop().restart().resume();   // back from the comments
		assertEquals(3, awards.getChildCount());
	}

	/** Online: the stand-in receives the nomination with its reasons and the completed interview with its ratings. */
	@Test
	public void judgeOnlinePostsNominationAndCompletion() throws Exception {
		GmsServer s = Host.startServer();
		// Kept null until the net task starts, so the finally block only closes what was opened.
		AutoCloseable netTask = null;
		try {
			Login login = Host.startLogin();
			Host.loginOnline(login, s, "judge1", "judge1pw", "Judge");
			netTask = Host.runNetTask();
			SelectPeriod sp = Host.follow(login);
			((LinearLayout) sp.findViewById(R.id.linearPeriods)).getChildAt(1).performClick();
			TeamPage tp = tapTeam(Host.follow(sp), "1003");
			tp.findViewById(R.id.buttonStart).performClick();
			PitInterview pi = Host.follow(tp);
			// On this event, page 2 is team 1003's Design Award interview.
			LinearLayout form = page(pi, 2);
			assertEquals("Design Award", text(form.getChildAt(0)));
			((RadioGroup) form.getChildAt(2)).getChildAt(4).performClick();   // overall rating 5
			form.getChildAt(0).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.buttonNominate).performClick();
			Host.idle();
			AlertDialog nominate = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) nominate.findViewById(R.id.editTextReasons)).setText("Elegant swerve modules");
			// The nomination's reasons and the rating of 5 picked on the form are both sent to the
			// server.
			nominate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			((View) form.getParent().getParent()).findViewById(R.id.buttonCompleted).performClick();
			// requests queued by earlier tests go first and are refused by the stand-in
			Host.waitFor(() -> "0\nDesign Award\n1003\n1\nElegant swerve modules\nTrue\n".equals(s.lastBody.get("postNomination"))
					&& s.requests.toString().contains("team=1003"));
			String completed = "";
			// Keeps the last request to this path, since requests queued by earlier tests reach
			// the server first.
			for (String r : s.requests.toArray(new String[0])) if (r.contains("/postJudgingCompleted?")) completed = r;
			// The query is URL-encoded, so %20 and %3A are turned back into a space and a colon
			// before matching the rating.
			assertTrue(completed, completed.contains("team=1003") && completed.contains("period=0")
					&& completed.replace("%20", " ").replace("%3A", ":").contains("rating=Design Award:5.00"));
		} finally {
			// The net task is closed before the server stops, and each is released even when an
			// assertion fails.
			if (netTask != null) netTask.close();
			s.stop();
		}
	}
}
