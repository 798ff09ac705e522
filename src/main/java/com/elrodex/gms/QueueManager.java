/*
 * Shows the current phase's match schedule as a table with one row per match, and lets queue staff
 * act on it. displayMatches builds the rows from app.game.results. The broadcast receiver
 * refreshes them through updateMatches, and colorMatches recolors the table after every change.
 * Clicks find their row through mapViewToRow and store it in currentRit and currentColumn, which
 * the later dialog callbacks read. Edits to times, station states, deletions and marks are saved
 * with app.savePitGame, and match changes are posted through NetTask unless the app is in web
 * login mode.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QueueManager extends Activity {
	/**
	 * Set in onCreate; listeners and dialogs use activity as their context.
	 */
	private static G app;
	private static Activity activity;
	private LinearLayout itemHdr, itemBody;
	private TextView itemMatch, itemDelay;
	private Button itemButtonCurrent;
	private ScrollView itemScrollView;
	/**
	 * isFRC picks the column layout: FRC rows are Match, Time, six teams, Description; other
	 * series are Match, four teams, Description.
	 */
	private boolean isFRC, calledFromLogin;
	/**
	 * firstTeamCol is the cell index of the first team column (2 for FRC, 1 otherwise), so team
	 * index = column - firstTeamCol.
	 */
	private int scrollStateY, firstTeamCol;
	/**
	 * Time of the last unconfirmed back press, used by the double-press logout check.
	 */
	private long backPressedTime = 0;

	/**
	 * Links one table row to its match index; colItem holds the row's cells in column order, so a
	 * cell's index in it is the column number the click handlers use.
	 */
	private class RowInTable {
		int matchNum;
		TableRow rowItem;
		ArrayList<View> colItem = new ArrayList<View>();
	}

	/**
	 * Maps every cell view back to its row; it is rebuilt by displayMatches and is null before the
	 * first build.
	 */
	private Map<View, RowInTable> mapViewToRow = null;
	private ArrayList<RowInTable> rowList = new ArrayList<RowInTable>();
	/**
	 * Highest match sid seen so far; updateMatches only touches matches whose sid is greater than
	 * this.
	 */
	private int matchSid = 0;
	/**
	 * currentColumn and currentRit are set by the click listeners before any dialog opens, and the
	 * dialog buttons read them later.
	 */
	private int currentColumn;
	private RowInTable currentRit;
	private G.Team teamClicked;
	/**
	 * currentPhase and teamsPerPage record the values used for the last build; onResume and the
	 * receiver compare them with the app to decide on a rebuild.
	 */
	private String currentPhase = "";
	private int teamsPerPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_queue_manager);

		app = (G) getApplicationContext();
		activity = this;

		// The series decides both the column labels and where team columns start.
		isFRC = ("FRC".equals(app.eventInfo.series));
		firstTeamCol = (isFRC) ? 2 : 1;

		System.out.println("QueueManager onCreate");
		// On re-creation the password is restored first because loadPitGame needs it to reload the
		// saved game before the table is built.
		if (savedInstanceState != null) {
			// restore state
			scrollStateY = savedInstanceState.getInt("scrollStateY");
			app.password = savedInstanceState.getString("password");
			app.loadPitGame(app.password);
			System.out.println("QueueManager onCreate restored: scrollStateY:" + scrollStateY + "; Teams=" + app.teamList.size());
		}

		/* display the Pit match schedule. */
		itemHdr = (LinearLayout) findViewById(R.id.tableHdr);
		itemBody = (LinearLayout) findViewById(R.id.tableBody);
		itemScrollView = (ScrollView) findViewById(R.id.scroll_form);
		itemMatch = (TextView) findViewById(R.id.textMatch);
		itemDelay = (TextView) findViewById(R.id.textDelay);
		itemButtonCurrent = (Button) findViewById(R.id.buttonCurrent);

		// This login flag enables the double back press and keeps the PitMap button visible.
		calledFromLogin = getIntent().getBooleanExtra("com.elrodex.gms.extra.LOGIN", false);
		Utilities.ndefInitialize(activity);
	}

	/**
	 * Runs only while registered, between onStart and onStop.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("QueueManager BroadcastReceiver");
			// A rebuild happens here when the phase or the match count changed.
			// updateMatches still rebuilds on its own if the list grew.
			if (!app.game.currentPhase.equals(currentPhase) || app.game.results.get(app.game.currentPhase).size() != rowList.size()) {
				displayMatches();
			}
			updateMatches();
			colorMatches();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop means updates are only handled while
		// the activity is visible.
		IntentFilter filter = new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	/**
	 * Rebuilds the table if the phase, stations per team or match count changed, then recolors it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A rebuild is needed if the phase, the number of station columns per team cell or the
		// number of matches changed since the last build; otherwise recoloring is enough.
		G.MatchList matchList = app.game.results.get(app.game.currentPhase);
		if (!app.game.currentPhase.equals(currentPhase)
				|| teamsPerPage != app.teamsPerPage
				|| matchList.size() != rowList.size()) {
			displayMatches();
		}

		colorMatches();
	}

	/*
	 * Saves the scroll position and password so the state can be restored in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		System.out.println("QueueManager: onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);

		// The live scroll offset is captured here so onCreate can restore it after re-creation.
		scrollStateY = itemScrollView.getScrollY();
		savedInstanceState.putInt("scrollStateY", scrollStateY);
		savedInstanceState.putString("password", app.password);

		// The game is also saved so loadPitGame in onCreate finds the latest edits.
		app.savePitGame();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuBar.onCreateOptionsMenu(activity, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuBar.onOptionsItemSelected(activity, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MenuBar.onActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		System.out.println("onBackPressed");
		// When started from login, require a second back press to log out.
		if (calledFromLogin) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - backPressedTime) > 2000) {
				backPressedTime = currentTime;
				Toast.makeText(this, "Press back again to logout", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Saving before the activity closes keeps edits made on this screen.
		app.savePitGame();
		super.onBackPressed();
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonCurrent:
				/* set scroll position to the current match number. */
				app.game.viewingMatch = app.game.currentMatch;
				app.game.viewingCurrentMatch = true;
				colorMatches();
				setScrollPosition();
				break;

			case R.id.buttonPitMap:
				// start PitMap display if called from Login
				Utilities.startActivity(activity, PitMap.class, null);
				break;
		}
	}

	private TimePicker timePicker;
	private AlertDialog alertDialog;

	/*
	 * Run TimePicker Dialog
	 */
	private void runTimePicker() {
		// Picks the picker's start time: for FRC the actual time times[1] if set, else the
		// scheduled times[0]; for other series the current clock time.
		G.Match m = app.game.results.get(app.game.currentPhase).get(currentRit.matchNum);
		int hour;
		int min;
		String timeStr = "";
		if (isFRC) {
			timeStr = m.times[0];
			if (m.times.length > 1 && m.times[1].length() > 0) {
				timeStr = m.times[1];
			}
		}
		else {
			long unixTime = System.currentTimeMillis();
			Date date = new Date(unixTime);
			SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.getDefault());
			timeStr = sdf.format(date);
		}

		if (timeStr.length() > 0) {
			// Parses an "h:mm AM/PM" string into a 24-hour value. Example: "1:05 PM" gives 13:05
			// and "12:30 AM" gives 0:30. A string without a single colon ends the method without a
			// dialog.
			String[] stime = timeStr.split(" ", 2);
			// Anything other than a PM suffix, including no suffix, is treated as AM.
			boolean am = ((stime.length > 1 && stime[1].equalsIgnoreCase("PM"))) ? false : true;
			String[] values = stime[0].split(":");
			if (values.length != 2) {
				return;
			}
			hour = Integer.parseInt(values[0]);
			min = Integer.parseInt(values[1]);
			if (!am && hour < 12) {
				hour += 12;
			}
			else if (am && hour == 12) {
				hour = 0;
			}
		}
		else {
			// With no time text the picker starts at 12:00.
			hour = 12;
			min = 0;
		}

		// Kept in a field because dialogButtonListener reads the chosen time from it.
		timePicker = new TimePicker(this);
		timePicker.setIs24HourView(false);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Set Start Time of Match");
		b.setNegativeButton("Cancel", dialogButtonListener);
		b.setNeutralButton("Now", dialogButtonListener);
		b.setPositiveButton("Set", dialogButtonListener);
		b.setView(timePicker);
		b.show();
	}

	/**
	 * Set converts the picker's 24-hour value back to "h:mm AM/PM" (0 becomes 12 AM, 12 stays 12
	 * PM, 13:05 becomes "1:05 PM"); Now uses the clock; Cancel matches neither branch and changes
	 * nothing.
	 */
	private DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int hh = timePicker.getCurrentHour();
			int mm = timePicker.getCurrentMinute();
			System.out.println("onClick which=" + which + ", hour=" + hh + ", min=" + mm);
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String amPm = "AM";
				if (hh >= 12) {
					amPm = "PM";
					if (hh > 12) hh -= 12;
				}
				else if (hh == 0) {
					hh = 12;
				}
				String timeStr = String.format(Locale.getDefault(), "%d:%02d %s", hh, mm, amPm);
				setMatchTime(timeStr);
			}
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				long unixTime = System.currentTimeMillis();
				Date date = new Date(unixTime);
				SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.getDefault());
				String timeStr = sdf.format(date);
				setMatchTime(timeStr);
			}
		}
	};

	/**
	 * Stores an actual start time for the clicked match in times[1], shows it in the FRC time
	 * cell, then saves and posts the match.
	 */
	private void setMatchTime(String timeStr) {
		G.Match m = app.game.results.get(app.game.currentPhase).get(currentRit.matchNum);
		// A one-entry times array is grown to two entries, keeping the scheduled time, so times[1]
		// can be written.
		if (m.times.length < 2) {
			m.times = new String[] {m.times[0], null};
		}
		m.times[1] = timeStr;

		if (isFRC) {
			LinearLayout lin = (LinearLayout) currentRit.colItem.get(1);
			TextView txt = getLowerTextItem(lin);
			txt.setText(timeStr);
		}

		app.savePitGame();
		postMatchUpdate(m);
	}

	/**
	 * A long click on the match column (or the time column for FRC) opens the time picker. On the
	 * last column it offers deletion, only in expert mode during Elimination. On a team column it
	 * opens the team options dialog.
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			currentRit = mapViewToRow.get(view);
			currentColumn = currentRit.colItem.indexOf(view);
			System.out.println("onLongClickListener: index=" + currentColumn + ", match " + currentRit.matchNum);

			// indexOf gives -1 if the view is not one of the row's cells.
			if (currentColumn < 0) {
				return false;
			}

			/* column for match and time */
			if (currentColumn <= (isFRC ? 1 : 0)) {
				runTimePicker();
				return true;
			}

			/* column for match description */
			if (currentColumn == (currentRit.colItem.size() - 1)) {
				if (app.expertMode && app.game.currentPhase.equals("Elimination")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Delete Eliminations Match?");
					builder.setMessage("Has an alliance lost their first two matches?");
					builder.setIcon(R.drawable.warning);
					builder.setNegativeButton(android.R.string.no, null);
					builder.setPositiveButton(android.R.string.yes, dialogAccepted);
					builder.create();
					builder.show();
				}
				return true;
			}

			/* display menu to select to Team Station or Team Details. */
			G.Match m = app.game.results.get(app.game.currentPhase).get(currentRit.matchNum);
			teamClicked = getTeamFromMatch(m, currentColumn);

			// Stored in a field so onClickSelect and onClickFlagStation can dismiss it.
			alertDialog = new AlertDialog.Builder(activity).create();
			View dialogView = activity.getLayoutInflater().inflate(R.xml.dialog_select, null);

			Button button;
			button = (Button) dialogView.findViewById(R.id.selectTeamDetails);
			button.setOnClickListener(onClickSelect);

			button = (Button) dialogView.findViewById(R.id.selectPersonalMark);
			button.setOnClickListener(onClickSelect);
			// The mark button's label reflects whether the clicked team is already marked.
			if (app.markedTeamList.contains(teamClicked)) {
				button.setText("Unmark team");
			}

			// Inspection buttons are wired only for inspection roles; all other users get them
			// hidden.
			if (app.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager)) {
				button = (Button) dialogView.findViewById(R.id.selectInspectTeam);
				button.setOnClickListener(onClickSelect);

				button = (Button) dialogView.findViewById(R.id.selectInspectionState);
				button.setOnClickListener(onClickSelect);

				button = (Button) dialogView.findViewById(R.id.selectInspectionLog);
				button.setOnClickListener(onClickSelect);
			}
			else {
				button = (Button) dialogView.findViewById(R.id.selectInspectTeam);
				button.setVisibility(View.GONE);

				button = (Button) dialogView.findViewById(R.id.selectInspectionState);
				button.setVisibility(View.GONE);

				button = (Button) dialogView.findViewById(R.id.selectInspectionLog);
				button.setVisibility(View.GONE);
			}

			// Station buttons appear only for the QueueManager role, and their number follows
			// app.teamsPerPage; for example 2 shows A and B.
			if (app.role.test(Role.QueueManager)) {
				button = (Button) dialogView.findViewById(R.id.selectStationA);
				button.setOnClickListener(onClickFlagStation);

				button = (Button) dialogView.findViewById(R.id.selectStationB);
				if (app.teamsPerPage >= 2) {
					button.setOnClickListener(onClickFlagStation);
				}
				else {
					button.setVisibility(View.GONE);
				}

				button = (Button) dialogView.findViewById(R.id.selectStationC);
				if (app.teamsPerPage >= 3) {
					button.setOnClickListener(onClickFlagStation);
				}
				else {
					button.setVisibility(View.GONE);
				}

				button = (Button) dialogView.findViewById(R.id.selectStationD);
				if (app.teamsPerPage >= 4) {
					button.setOnClickListener(onClickFlagStation);
				}
				else {
					button.setVisibility(View.GONE);
				}
			}
			else {
				button = (Button) dialogView.findViewById(R.id.selectStationA);
				button.setVisibility(View.GONE);

				button = (Button) dialogView.findViewById(R.id.selectStationB);
				button.setVisibility(View.GONE);

				button = (Button) dialogView.findViewById(R.id.selectStationC);
				button.setVisibility(View.GONE);

				button = (Button) dialogView.findViewById(R.id.selectStationD);
				button.setVisibility(View.GONE);
			}

			button = (Button) dialogView.findViewById(R.id.selectCancel);
			button.setOnClickListener(onClickSelect);

			TextView txt = (TextView) dialogView.findViewById(R.id.textMsg);
			txt.setText("Team " + teamClicked.teamNum + ": " + teamClicked.nickname);

			// customize the design of the dialog box
			alertDialog.setView(dialogView);
			alertDialog.show();
			return true;
		}
	};

	/*
	 * Handles the team options dialog: team details, inspection pages,
	 * personal mark and cancel.
	 */
	private View.OnClickListener onClickSelect = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every button, including Cancel, first closes the dialog; Cancel does nothing else.
			alertDialog.dismiss();

			switch (v.getId()) {
				case R.id.selectTeamDetails:    /* display team details */
					Utilities.startActivity(activity, TeamPage.class, teamClicked.teamNum);
					break;

				case R.id.selectInspectionState:
					Utilities.startActivity(activity, InspectionState.class, teamClicked.teamNum);
					break;

				case R.id.selectInspectTeam:
					Utilities.startActivity(activity, PitInterview.class, teamClicked.teamNum);
					break;

				case R.id.selectInspectionLog:
					Utilities.startActivity(activity, InspectionLog.class, teamClicked.teamNum);
					break;

				case R.id.selectPersonalMark:
					// Marking toggles membership, and recoloring shows or removes the orange pad
					// for that team.
					if (app.markedTeamList.contains(teamClicked)) {
						app.markedTeamList.remove(teamClicked);
					}
					else {
						app.markedTeamList.add(teamClicked);
					}
					colorMatches();
					break;
			}
		}
	};

	/*
	 * Selects the queuing station A-D from the dialog, advances that station's
	 * state for the clicked team and notifies others via NetTask.
	 */
	private View.OnClickListener onClickFlagStation = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Picks the station from the button; any other id returns without changing state.
			alertDialog.dismiss();

			switch (v.getId()) {
				case R.id.selectStationA:
					app.qStation = 0;
					break;
				case R.id.selectStationB:
					app.qStation = 1;
					break;
				case R.id.selectStationC:
					app.qStation = 2;
					break;
				case R.id.selectStationD:
					app.qStation = 3;
					break;
				default:
					return;
			}

			advanceStationState(currentRit.matchNum, currentColumn);
			colorMatches();
			app.savePitGame();
		}
	};

	/**
	 * Only the positive button deletes.
	 */
	private DialogInterface.OnClickListener dialogAccepted = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int button) {
			if (button == DialogInterface.BUTTON_POSITIVE) {
				G.MatchList matchList = app.game.results.get(app.game.currentPhase);
				G.Match match = matchList.get(currentRit.matchNum);
				System.out.println("match deleted " + match.matchId);

				/* add 'X' at the end of match start time. */
				match.times[0] = match.times[0] + "X";
				app.savePitGame();

				/* update SMS Result table and send update to others. */
				postMatchUpdate(match);
				Utilities.refreshUpdate(0);
			}
			return;
		}
	};

	/*
	 * Advance the Station State for team specified by matchNum & column.
	 * Each station uses 4 bits: bits 0-3 for stationA, 4-7 for B, 8-11 for C and 12-15 for D.
	 */
	private void advanceStationState(int matchNum, int column) {
		G.MatchList matchList = app.game.results.get(app.game.currentPhase);
		ArrayList<Integer> queuedMatches = Utilities.getQueuingMatches(matchList, app.game.viewingMatch + 1, app.eventInfo.queuingLeadYellow);
		// Example: FRC column 2 is alliance index 0.
		int index = column - firstTeamCol;

		if (matchNum != app.game.viewingMatch) {
			if (!queuedMatches.contains(matchNum)) {
				return;
			}
		}

		G.Match match = matchList.get(matchNum);
		int stationStates = match.qStation[index];
		int shift = app.qStation * 4;

		int state = (stationStates >> shift) & 0x3;    // current state of this station
		state = ((state + 1) & 0x3) | 0x4;            // advance to next value and set the flag bit
		stationStates &= ~(0xF << shift);             // clear this station's bits
		stationStates |= state << shift;              // store the new state

		match.qStation[index] = stationStates;
		// The updated match is sent to others like any other match edit.
		postMatchUpdate(match);
	}

	private void postMatchUpdate(G.Match match) {
		// Nothing is sent in web mode (loginUseWeb).
		if (app.loginMode != G.loginUseWeb) {
			NetTask.NetRequest req = new NetTask.NetRequest("postMatchResult", match);
			req.insert(0);
		}
	}

	/* display the table matchTable with all matches mapped to the table row. */
	private void displayMatches() {
		// If viewingMatch lies past the list's end, which includes an empty schedule, the activity
		// opens PitMap, keeps the login flag and finishes instead of building.
		G.MatchList matchList = app.game.results.get(app.game.currentPhase);

		if (app.game.viewingMatch >= matchList.size()) {
			Toast.makeText(activity, "Match Schedules not available for this phase at server", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(activity, PitMap.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (getIntent().getBooleanExtra("com.elrodex.gms.extra.LOGIN", false)) {
				intent.putExtra("com.elrodex.gms.extra.LOGIN", true);
			}
			startActivity(intent);
			finish();
			return;
		}

		// Old rows, the row list and the view map are replaced, so cells from an earlier build no
		// longer resolve to rows.
		itemHdr.removeAllViews();
		itemBody.removeAllViews();
		rowList = new ArrayList<RowInTable>();
		mapViewToRow = new HashMap<>();

		/* add Header Row with Column Names. */
		String[] labels = {"Match", "Time", "Red 1", "Red 2", "Red 3", "Blue 1", "Blue 2", "Blue 3", "Description"};
		String[] labelsFTC = {"Match", "Red 1", "Red 2", "Blue 1", "Blue 2", "Description",};
		String[] columnNames = isFRC ? labels : labelsFTC;
		// The column labels depend on the series so they line up with the cells added per row
		// below.
		displayHdr(columnNames);

		// matchSid is recomputed as the highest sid in the list, and the phase and station count
		// used for this build are recorded.
		matchSid = 0;
		currentPhase = app.game.currentPhase;
		teamsPerPage = app.teamsPerPage;
		for (int i1 = 0; i1 < matchList.size(); i1++) {
			G.Match match = matchList.get(i1);
			if (matchSid < match.sid) {
				matchSid = match.sid;
			}

			TableRow row = new TableRow(app);
			row.setId(app.generateViewId());

			RowInTable rit = new RowInTable();

			// first column is the match number and Score
			addCell(makeTextCell(Integer.toString(i1 + 1), getScore(match)), row, rit);

			// second column is the Time
			if (isFRC) {
				addCell(makeTextCell(match.times[0], getActualTime(match)), row, rit);
			}

			// next columns are for teams
			for (G.Team team : match.alliance) {
				addCell(makeTeamCell(team.teamNum), row, rit);
			}

			// last column is the Description
			addCell(makeTextCell(match.description, null), row, rit);

			itemBody.addView(row);

			View line = new View(activity);
			line.setId(app.generateViewId());
			line.setBackgroundColor(Color.GRAY);
			itemBody.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));

			// rowList index equals match index because every match gets a row, deleted ones
			// included.
			rit.matchNum = i1;
			rit.rowItem = row;
			rowList.add(rit);

			// Deleted matches keep their row but hide it, so row and match indexes stay aligned.
			if (match.times[0].endsWith("X")) {
				row.setVisibility(View.GONE);
			}
		}

		// The PitMap button stays visible only when the screen was opened from login.
		setScrollPosition();

		if (!calledFromLogin) {
			Button button = (Button) findViewById(R.id.buttonPitMap);
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes score and actual time only for matches whose sid is greater than matchSid. A
	 * longer match list triggers a full rebuild instead. Example: with matchSid 40 and changed
	 * sids 41 and 43, both rows update and matchSid becomes 43.
	 */
	private void updateMatches() {
		G.MatchList matchList = app.game.results.get(app.game.currentPhase);
		if (matchList.size() > rowList.size()) {
			displayMatches();
			return;
		}

		// The new maximum is kept in a local and stored only after the loop, so every changed
		// match is compared against the old matchSid.
		int sid = matchSid;
		for (int i1 = 0; i1 < matchList.size(); i1++) {
			G.Match match = matchList.get(i1);
			if (matchSid >= match.sid) {
				continue;
			}

			if (sid < match.sid) {
				sid = match.sid;
			}

			RowInTable rit = rowList.get(i1);
			if (match.times[0].endsWith("X")) {
				rit.rowItem.setVisibility(View.GONE);
				continue;
			}

			// update the score
			String score = getScore(match);
			LinearLayout lin = (LinearLayout) rit.colItem.get(0);
			TextView txt = getLowerTextItem(lin);
			txt.setText(score);

			// update time if it's FRC
			if (isFRC) {
				String time = getActualTime(match);
				lin = (LinearLayout) rit.colItem.get(1);
				txt = getLowerTextItem(lin);
				txt.setText(time);
			}
		}
		matchSid = sid;
	}

	private void setScrollPosition() {
		// scroll after the layout has been done
		itemScrollView.post(new Runnable() {
			@Override
			public void run() {
				if (app.game.viewingMatch < rowList.size()) {
					RowInTable rit = rowList.get(app.game.viewingMatch);
					scrollStateY = rit.rowItem.getTop();
					System.out.println("setScrollPosition: scrollStateY=" + scrollStateY);
					itemScrollView.scrollTo(0, scrollStateY);
				}
			}
		});
	}

	/**
	 * Each cell is registered in the row, the row's column list and the view map, and gets both
	 * listeners.
	 */
	private void addCell(View cell, TableRow row, RowInTable rit) {
		row.addView(cell);
		rit.colItem.add(cell);
		mapViewToRow.put(cell, rit);
		cell.setOnClickListener(onClickListener);
		cell.setOnLongClickListener(onLongClickListener);
	}

	/**
	 * A short click on the match, time or description column makes that match the viewing match
	 * and clears viewingCurrentMatch. A click on a team column advances its station state for
	 * queue managers, or opens the team page for everyone else.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			currentRit = mapViewToRow.get(view);
			currentColumn = currentRit.colItem.indexOf(view);
			System.out.println("onClickListener: index=" + currentColumn + ", match " + currentRit.matchNum);

			if (currentColumn < 0) {
				return;
			}

			int minColumn = (isFRC ? 1 : 0);
			int maxColumn = currentRit.colItem.size() - 1;

			/* first columns are for match number, score and time; last is the description */
			if (currentColumn <= minColumn || currentColumn == maxColumn) {
				app.game.viewingMatch = currentRit.matchNum;
				app.game.viewingCurrentMatch = false;

				/* use longClick for time. */
			}
			else {
				/* click on team to get ready / advance the Station Navigation. */
				if (app.role.test(Role.QueueManager)) {
					advanceStationState(currentRit.matchNum, currentColumn);
					app.savePitGame();
				}
				else {  // team Click:
					G.Match m = app.game.results.get(app.game.currentPhase).get(currentRit.matchNum);
					G.Team t = getTeamFromMatch(m, currentColumn);
					Utilities.startActivity(activity, TeamPage.class, t.teamNum);
				}
			}

			colorMatches();
		}
	};

	/**
	 * Example: FRC column 3 maps to alliance index 1.
	 */
	private G.Team getTeamFromMatch(G.Match m, int column) {
		int index = column - firstTeamCol;
		return m.alliance.get(index);
	}

	/**
	 * Returns "red:blue" only when both scores are present and non-empty, otherwise a single
	 * space.
	 */
	private String getScore(G.Match m) {
		String score = " ";
		if (m.finalScore != null && m.finalScore.length == 2) {
			if (m.finalScore[0].length() > 0 && m.finalScore[1].length() > 0) {
				score = m.finalScore[0] + ":" + m.finalScore[1];
			}
		}
		return score;
	}

	/**
	 * Returns the actual start time when times has two entries and the second is non-empty, else "
	 * n/a ".
	 */
	private String getActualTime(G.Match m) {
		String time = " n/a ";
		if (m.times.length == 2 && m.times[1].length() > 0) {
			time = m.times[1];
		}
		return time;
	}

	/**
	 * Adds the visible header to itemHdr and a zero-height copy of the same row at the top of the
	 * body.
	 */
	void displayHdr(String[] columnNames) {
		TableRow row = makeRow(columnNames, false);
		itemHdr.addView(row);
		row = makeRow(columnNames, true);
		itemBody.addView(row);
	}

	private TableRow makeRow(String[] columnNames, boolean invisible) {
		TableRow row = new TableRow(this);
		row.setId(app.generateViewId());
		for (int i = 0; i < columnNames.length; i++) {
			TextView txt = makeTextItem(columnNames[i], true);
			txt.setGravity(Gravity.RIGHT);
			// The second setGravity call replaces the first, so END is what applies.
			txt.setGravity(Gravity.END);
			row.addView(txt, ViewGroup.LayoutParams.WRAP_CONTENT, (invisible ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return row;
	}

	/**
	 * The team number is on top; queue managers also get a row of station letters, one per
	 * app.teamsPerPage, which colorMatches colors by child index.
	 */
	private LinearLayout makeTeamCell(String teamNum) {
		LinearLayout lin = new LinearLayout(app);
		lin.setId(app.generateViewId());
		lin.setOrientation(LinearLayout.VERTICAL);

		TextView txt = makeTextItem(teamNum, false);
		lin.addView(txt);
		txt.setGravity(Gravity.RIGHT);
		txt.setGravity(Gravity.END);

		if (app.role.test(Role.QueueManager)) {
			LinearLayout stationHdr = new LinearLayout(app);
			stationHdr.setId(app.generateViewId());

			String[] station = {"A", "B", "C", "D",};
			for (int i = 0; i < app.teamsPerPage; i++) {
				txt = makeTextItem(station[i], false);
				stationHdr.addView(txt);
				txt.setGravity(Gravity.CENTER);
			}
			lin.addView(stationHdr);
			stationHdr.setGravity(Gravity.CENTER);
		}
		return lin;
	}

	/**
	 * A second line is added only when t is not null; getLowerTextItem reads that child, so only
	 * the score and time cells can be updated later.
	 */
	private LinearLayout makeTextCell(String m, String t) {
		LinearLayout lin = new LinearLayout(app);
		lin.setId(app.generateViewId());
		lin.setOrientation(LinearLayout.VERTICAL);

		TextView txt = makeTextItem(m, false);
		lin.addView(txt);
		txt.setGravity(Gravity.CENTER);

		if (t != null) {
			txt = makeTextItem(t, false);
			lin.addView(txt);
			txt.setGravity(Gravity.CENTER);
		}
		return lin;
	}

	private TextView makeTextItem(String title, boolean header) {
		TextView txt = new TextView(app);
		txt.setId(app.generateViewId());
		txt.setText(title);
		txt.setTextColor(Color.BLACK);
		txt.setTextSize(22);
		if (header) {
			txt.setTypeface(null, Typeface.BOLD);
		}
		txt.setPadding(10, 2, 10, 2);
		return txt;
	}

	/**
	 * Returns child 1 of the cell, which is the second text line.
	 */
	private TextView getLowerTextItem(LinearLayout lin) {
		return (TextView) lin.getChildAt(1);
	}

	/**
	 * Colors rows and team cells starting from the next match after viewingMatch and returns
	 * without changes if there is none. Team cells use an inspection assessment that depends on
	 * the phase.
	 */
	private void colorMatches() {
		String assessment = app.game.currentPhase.equals("Practice") ? "SafetyChecked" :
				app.game.currentPhase.equals("Qualification") ? "QualsChecked" :
						"ElimsChecked";
		int currentIndex = app.getInspectionIndex(assessment);

		/* start color scheme to the next queuing match. */
		G.MatchList matchList = app.game.results.get(app.game.currentPhase);
		int viewingMatch = Utilities.getNextMatchNumber(matchList, app.game.viewingMatch);
		if (viewingMatch < 0) {
			return;
		}
		// viewingMatch is moved forward here, so every other use of it sees the adjusted match.
		app.game.viewingMatch = viewingMatch;
		ArrayList<Integer> queuedMatches = Utilities.getQueuingMatches(matchList, app.game.viewingMatch + 1, app.eventInfo.queuingLeadYellow);

		for (int i = 0; i < matchList.size(); i++) {
			RowInTable rit = rowList.get(i);
			G.Match match = matchList.get(i);

			/* set background color for current match and queued matches. */
			int resId = (i == app.game.viewingMatch) ? R.drawable.select_green_pad
					: (queuedMatches.contains(i)) ? R.drawable.select_yellow_pad
					: R.drawable.solid_whitesmoke;
			rit.rowItem.setBackgroundResource(resId);

			/* set color of the team for the current and upcoming queuing matches. */
			int max = firstTeamCol + match.alliance.size();
			for (int n = firstTeamCol; n < max; n++) {
				G.Team team = getTeamFromMatch(match, n);
				LinearLayout lin = (LinearLayout) rit.colItem.get(n);

				resId = R.drawable.solid_whitesmoke;

				// Only the viewing and queued matches get team coloring; every other team cell is
				// reset to whitesmoke.
				if (i == app.game.viewingMatch || queuedMatches.contains(i)) {
					G.Inspection inspection = app.inspectionMap.find(team);
					if (inspection != null) {
						int index1 = app.getInspectionIndex(inspection.inspectionState);
						// Priority is: marked teams orange; reinspect or an inspection state
						// behind the phase's assessment red; then the next-match checks below.
						if (app.markedTeamList.contains(team)) {
							resId = R.drawable.select_orange_pad;
						}
						else if (inspection.inspectionCheck.equals("Reinspect") || index1 < currentIndex) {
							resId = R.drawable.select_red_pad;
						}
						else {  // pass inspection
							int qStations = match.qStation[n - firstTeamCol];
							// Masking with 0x3333 keeps each station's 2-bit state and drops the
							// 0x4 flag; for example 0x0006 becomes 0x0002, which is non-zero and
							// gives green.
							qStations &= 0x3333;
							int nexMatchNum = Utilities.nextMatchForTeam(team, i, matchList);

							// No later match outside Elimination gives purple. Otherwise a next
							// match fewer than 4 matches ahead gives yellow; for example match 10
							// with the next at 12 gives a difference of 2. In Elimination a
							// negative result also falls into this branch.
							if (nexMatchNum < 0 && !app.game.currentPhase.equals("Elimination")) {
								resId = R.drawable.select_purple_pad;
							}
							else if ((nexMatchNum - i) < 4) {
								resId = R.drawable.select_yellow_pad;
							}
							else if (qStations != 0) {
								resId = R.drawable.select_green_pad;
							}
						}
					}

					/* color the corresponding team station A-D. */
					if (lin.getChildCount() > 1) {
						LinearLayout stations = (LinearLayout) lin.getChildAt(1);
						int[] stationColor = {R.drawable.solid_whitesmoke, R.drawable.select_yellow_pad, R.drawable.select_green_pad, R.drawable.select_red_pad,};
						for (int k = 0; k < stations.getChildCount(); k++) {
							TextView logo = (TextView) stations.getChildAt(k);
							// Each station's 2-bit state picks its color: 0 whitesmoke, 1 yellow,
							// 2 green, 3 red.
							int stationState = (match.qStation[n - firstTeamCol] >> (k * 4)) & 0x3;
							logo.setBackgroundResource(stationColor[stationState]);
						}
					}
				}

				lin.setBackgroundResource(resId);
			}
		}

		/* set text view for Match: */
		itemMatch.setText(app.game.currentPhase + " Match: " + Integer.toString(app.game.currentMatch + 1));
		itemDelay.setText("Time Offset: " + Integer.toString(app.game.timeOffset) + " min");
		String label = "Current: " + Integer.toString(app.game.currentMatch + 1);
		itemButtonCurrent.setText(label);

		/* change button color to show whether the current match or a different one is selected. */
		int resId = app.game.viewingCurrentMatch ? R.drawable.select_green_pad : R.drawable.select_red_pad;
		itemButtonCurrent.setBackgroundResource(resId);
	}
}
