/*
 * Edits one match in a phase's schedule, either adding a new match or changing an existing one.
 * onCreate takes the phase, match index and mode from the shared game state and the launching
 * intent, or from the saved bundle after a restart. fillScreen then draws six alliance station
 * buttons and a grid of unassigned teams, and clicks move teams between the grid and the selected
 * station. The working state lives in the alliance array, start time, phase, match index and mode
 * fields. confirm checks the alliance and start time, inserts or updates the match, records the
 * phase and index in the game state, queues a post request unless in web login mode, and finishes.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class MatchAddChange extends Activity {
	/**
	 * Static, reassigned from the application context on every onCreate, so all instances share
	 * the latest one.
	 */
	private static G g;
	/**
	 * Static and reset on every onCreate; the listeners, dialogs and adapter use it as their
	 * context.
	 */
	private static Activity act;
	private Context mContext;
	
	private EditText itemPhase;
	private TextView itemSchedStart;
	private TimePicker timePicker;
	// Alliance team numbers in the order:
	// Station 0 (red-1) to Station 2 (red-3), Station 3 (blue-1) to Station 5 (blue-3)
	private String[] allianceTeamNums = new String[] { "", "", "", "", "", "" }; 
	/**
	 * Empty means no time is set yet, which keeps Confirm grey and shows "N/A"; otherwise it holds
	 * text in the form "hh:mm AM" or "hh:mm PM".
	 */
	private String startTime = "";
	private String phase;
	/**
	 * Zero-based index into matchList; in Add mode it is the position at which the new match will
	 * be inserted.
	 */
	private int viewingMatch;
	/**
	 * "Add" inserts a new match; any other value edits the match at viewingMatch in place.
	 */
	private String mode;
	/**
	 * Rebuilt by every fillScreen call from the full team list, minus the teams already placed at
	 * a station.
	 */
	private ArrayList<String> freeTeamNums;
	/**
	 * Holds the id of whichever view last went through onClick, station button or not, and stays
	 * -1 until the first such click.
	 */
	private int selectedButton = -1;
	/**
	 * Index i here matches index i of allianceTeamNums, so station buttons map to array slots by
	 * position.
	 */
	private final int[] buttons = new int[] { R.id.buttonRed0, R.id.buttonRed1, R.id.buttonRed2, R.id.buttonBlue0, 
			R.id.buttonBlue1, R.id.buttonBlue2 };
	/**
	 * The dialog from the latest long click, which onClickSelect dismisses before acting.
	 */
	private AlertDialog alertDialog;
	private String teamNumClicked;
	private G.MatchList matchList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_add_change);
		g = (G)this.getApplicationContext();
		act = this;

		System.out.println("MatchAddChange onCreate");
		if (savedInstanceState == null) {
			phase = g.game.currentPhase;
			viewingMatch = g.game.viewingMatch;
			// A missing extra defaults to Add mode.
			mode = getIntent().getStringExtra("com.elrodex.gms.extra.MODE");
			if (mode == null) mode = "Add";
			matchList = Utilities.getMatchList(phase);
			// A viewing index past the end is pulled back to the last match and forced into Add
			// mode. One is then added below, so the new match lands at the end. With 10 matches and
			// an index of 12, this gives 9, then 10, shown as "Match 11". An empty list gives -1,
			// then 0.
			if (viewingMatch >= matchList.size()) {
				viewingMatch = matchList.size() - 1;
				mode = "Add";
			}
			// Change mode starts from the existing match's first scheduled time and its six teams.
			if (!mode.equals("Add")) {
				G.Match match = matchList.get(viewingMatch);	
				startTime = match.times[0];
				for (int i = 0; i < allianceTeamNums.length; i++) 
					allianceTeamNums[i] = match.alliance.get(i).teamNum;
			} else viewingMatch += 1;
		} else { 
			mode = savedInstanceState.getString("mode");
			phase = savedInstanceState.getString("phase");
			// The match list is not saved in the bundle, so it is fetched again for the restored
			// phase.
			matchList = Utilities.getMatchList(phase);
			viewingMatch = savedInstanceState.getInt("viewingMatch");
			allianceTeamNums = savedInstanceState.getStringArray("allianceTeamNums");
			startTime = savedInstanceState.getString("startTime");
		}
		
		Utilities.ndefInitialize(act);
	}
	
	@Override
	protected void onStart() {
		super.onStart(); 
		System.out.println("MatchAddChange onStart");
		// Runs on every start, so the screen is redrawn when the user comes back from an activity
		// opened from the team dialog.
		fillScreen();
	}
    
    @Override
	public void onSaveInstanceState(Bundle bundle) {
		System.out.println("MatchObserver: onSaveInstanceState");
		super.onSaveInstanceState(bundle);
		// Reads the station button labels back into the array, so the bundle holds exactly what is
		// on screen.
		scrapeScreen();
    	bundle.putStringArray("allianceTeamNums", allianceTeamNums);
    	bundle.putString("phase", phase);
    	bundle.putInt("viewingMatch", viewingMatch);
    	bundle.putString("startTime", startTime);
    	bundle.putString("mode", mode);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuBar.onCreateOptionsMenu(act, menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		return MenuBar.onOptionsItemSelected(act, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	MenuBar.onActivityResult(act, requestCode, resultCode, data);
    }

	/**
	 * Rebuilds the whole screen from the fields; every handler that changes state calls it
	 * afterwards.
	 */
	private void fillScreen() {
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		TextView textEventName = (TextView)findViewById(R.id.textEventName);
		itemPhase = (EditText)findViewById(R.id.editPhase);
		TextView itemMatch = (TextView)findViewById(R.id.textMatch);
		itemSchedStart = (TextView)findViewById(R.id.textSchedStart);
		
		textTitle.setText(mode + " Match Schedule");
		textEventName.setText(g.eventInfo.eventName);
		itemPhase.setText(phase);
		itemMatch.setText("Match " + Integer.toString(viewingMatch + 1));
		String startTimeDisp = startTime.length() == 0 ? "N/A" : startTime;
		itemSchedStart.setText("Scheduled time: " + startTimeDisp);
		
		boolean enableConfirm = true;
		// Replay copies the match at viewingMatch - 1, so it is shown only in Add mode and only
		// when there is a previous index.
		int replayVisibility = mode.equals("Add") && viewingMatch != 0 ? View.VISIBLE : View.GONE;
		((Button)findViewById(R.id.buttonReplay)).setVisibility(replayVisibility);
		
		if (startTime.length() <= 0) enableConfirm = false;
		
		// Every team starts out free; the loop below removes each one that is already assigned to
		// a station.
		freeTeamNums = new ArrayList<String>();
		for (G.Team team : g.teamList) freeTeamNums.add(team.teamNum);
		
		for (int i = 0; i < allianceTeamNums.length; i++) {
			Button button = (Button)findViewById(buttons[i]);
			String teamNum = allianceTeamNums[i];
			// Stations 0 to 2 are red and 3 to 5 are blue; a team on the marked list gets the
			// bordered variant.
			int bkgrRes = i < 3 ? R.drawable.select_red_pad : R.drawable.select_blue_pad;
			
			if (teamNum.length() == 0) {
				button.setText("None");
				enableConfirm = false;
			} else {
				button.setText(teamNum);
				G.Team team = g.teamList.findTeam(teamNum);
				if (g.markedTeamList.contains(team)) bkgrRes = i < 3 ? R.drawable.select_red_border : R.drawable.select_blue_border;
				button.setOnLongClickListener(onLongClickButton);
				freeTeamNums.remove(teamNum);
			} 
			button.setBackgroundResource(bkgrRes);
		}
		
		// Numeric order puts "254" before "1114", where string order would not; a team number that
		// is not an integer makes parseInt throw.
		Collections.sort(freeTeamNums, new Comparator<String>() {
			@Override
			public int compare(String teamNum1, String teamNum2) {
				return Integer.parseInt(teamNum1) - Integer.parseInt(teamNum2);
			}
		});
		
		GridView gv = (GridView)findViewById(R.id.unassignedTeams);
		gv.setAdapter(new ButtonAdapter());
		
		// Confirm turns green only when a start time is set and none of the six stations is empty.
		if (enableConfirm) ((Button)findViewById(R.id.buttonConfirm)).setBackgroundResource(R.drawable.select_green);
	}
	
	/**
	 * Feeds freeTeamNums to the grid; both constructors set the activity's mContext, which getView
	 * uses to create new buttons.
	 */
	public class ButtonAdapter extends BaseAdapter {
		public ButtonAdapter() {
			System.out.println("MatchAddChange: create");
			mContext = act;
		}
		
		public ButtonAdapter(Context context) {
			System.out.println("MatchAddChange: create c");
			mContext = context;
		}
		
		@Override
		public int getCount() {
			System.out.println("MatchAddChange: getCount=" + freeTeamNums.size());
			return freeTeamNums.size();
		}
		
		@Override
		public Object getItem(int position) {
			System.out.println("MatchAddChange: getItem position=" + position);
			return freeTeamNums.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			System.out.println("MatchAddChange: getItemId position=" + position);
			return position;
		}
		
		@Override
		public View getView(int position, View teamButton, ViewGroup parent) {
			String teamNum = freeTeamNums.get(position);
			System.out.println("MatchAddChange: getView position=" + position + ", teamnum=" + teamNum + ", convertView " + teamButton);
			
			// A recycled view is reused as is; only new buttons get a generated id.
			if (teamButton == null) {
				teamButton = new Button(mContext);
				teamButton.setId(g.generateViewId());
			}

			((Button)teamButton).setText(teamNum);
			G.Team team = g.teamList.findTeam(teamNum);
			// Marked teams show orange and the rest show grey; a click assigns the team to the
			// selected station and a long click opens the team dialog.
			teamButton.setBackgroundResource(g.markedTeamList.contains(team) ? R.drawable.select_orange_pad : R.drawable.solid_grey_pad);
			teamButton.setOnClickListener(onClickButton);
			teamButton.setOnLongClickListener(onLongClickButton);
			
			return teamButton;
		}
	}
	
	/**
	 * Lists g.game.phases and uses the tapped index as the new phase.
	 */
	public void onClickPhase(View view) {
		// When a phase of the match is clicked, bring up a dialog to choose the phase
		AlertDialog.Builder phaseDPDialogBuilder = new AlertDialog.Builder(act); 
		phaseDPDialogBuilder.setTitle("Select match Phase");
		final DialogInterface.OnClickListener phaseOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				phase = g.game.phases[which];
				itemPhase.setText(phase);
				// The chosen phase's schedule, also when it is the current phase picked again
				matchList = Utilities.getMatchList(phase);
				// Only a phase other than the game's current phase reloads the alliance and
				// redraws the screen; mode and start time are kept unless the index is past the
				// end.
				if (!phase.equals(g.game.currentPhase)) {
					if (viewingMatch >= matchList.size()) {
						mode = "Add";
						// An index past the end switches to Add at the end of the list: with 8
						// matches this gives 8, shown as "Match 9", and every station is cleared.
						viewingMatch = matchList.size() - 1 + 1;
						for (int i = 0; i < allianceTeamNums.length; i++) allianceTeamNums[i] = "";
					} else {
						G.Match match = matchList.get(viewingMatch);			
						for (int i = 0; i < allianceTeamNums.length; i++) allianceTeamNums[i] = match.alliance.get(i).teamNum;
					}
					fillScreen();
				}
			}
		};
		phaseDPDialogBuilder.setItems(g.game.phases, phaseOnClick);
		phaseDPDialogBuilder.create();
		phaseDPDialogBuilder.show();
	}
	
	/**
	 * Handles the layout's buttons and records the id of any clicked one in selectedButton.
	 */
	public void onClick(View view) {
		selectedButton = view.getId();
		String stationName = null;
		switch (selectedButton) {
		case R.id.buttonStartTime:
			runTimePicker(); break;
		case R.id.buttonReplay:
			replayMatch(); break;
		case R.id.buttonConfirm:
			confirm(); break;
		case R.id.buttonRed0:
			stationName = "Red 1"; break;
		case R.id.buttonRed1:
			stationName = "Red 2"; break;
		case R.id.buttonRed2:
			stationName = "Red 3"; break;
		case R.id.buttonBlue0:
			stationName = "Blue 1"; break;
		case R.id.buttonBlue1:
			stationName = "Blue 2"; break;
		case R.id.buttonBlue2:
			stationName = "Blue 3"; break;
		}
		// Only station buttons update the selected-station label.
		if (stationName != null)
			((TextView)findViewById(R.id.textStation)).setText("Station " + stationName + " selected");
	}
	
	/**
	 * Copies the previous match's start time and teams into the match being added.
	 */
	private void replayMatch() {
		G.Match match = matchList.get(viewingMatch - 1);
		startTime = match.times[0];
		for (int i = 0; i < allianceTeamNums.length; i++) 
			allianceTeamNums[i] = match.alliance.get(i).teamNum;
		fillScreen();
	}
	
	private void runTimePicker() {
	    int hour, min;
	    if (startTime.length() == 0) {
	    	Calendar cal = Calendar.getInstance();
	    	hour = cal.get(Calendar.HOUR_OF_DAY);
	    	min = cal.get(Calendar.MINUTE);
	    } else {
	    	// A limit of 2 splits the time from its AM/PM marker; a time with no marker is read as
	    	// AM.
	    	String[] exArr = startTime.split(" ", 2);
	    	boolean isPm = (exArr.length > 1) && exArr[1].equalsIgnoreCase("PM");
	    	
	    	exArr = exArr[0].split(":");
	    	// Expects "hh:mm"; any other text makes parseInt throw.
	    	hour = Integer.parseInt(exArr[0]);
	    	min = Integer.parseInt(exArr[1]);
	    	// 12 PM is noon and 12 AM is midnight on a 24-hour clock
	    	if (isPm && hour < 12) hour += 12;
	    	else if (!isPm && hour == 12) hour = 0;
	    }
	    timePicker = new TimePicker(this);
	    timePicker.setIs24HourView(false);
	    timePicker.setCurrentHour(hour);
	    timePicker.setCurrentMinute(min);
	 
	    // Begin Building the Dialog Box.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 
	    builder.setTitle("Set Scheduled Time of Match");
	 
	    // Set the Buttons
	    builder.setNegativeButton("Cancel", dialogButtonListener);
	    builder.setNeutralButton("Now", dialogButtonListener);
	    builder.setPositiveButton("Set", dialogButtonListener);
	 
	    // Set the TimePicker View
	    builder.setView(timePicker).show();
	}
	 
	/**
	 * Serves all three dialog buttons and reads the picker's hour and minute whichever one is
	 * pressed; Cancel changes nothing and only redraws.
	 */
	private DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
		int hour;
		int min;
		 
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	hour = timePicker.getCurrentHour();
	    	min = timePicker.getCurrentMinute();
	    	
	    	System.out.println("onClick which=" + which + ", hour=" + hour + ", min=" + min);
	    	if (which == DialogInterface.BUTTON_POSITIVE) {
	    		String meridiem = hour >= 12 ? "PM" : "AM";
	    		// Converts from 24-hour time: 13 becomes "01 PM", 12 stays "12 PM", and 0 stays
	    		// "00 AM", which runTimePicker reads back as hour 0.
	    		if (hour > 12) hour -= 12;
	    		startTime = String.format(Locale.getDefault(), "%02d:%02d %s", hour, min, meridiem);
	    	}
	    	
	    	if (which == DialogInterface.BUTTON_NEUTRAL) {
	    		long unixtimestamp = System.currentTimeMillis();
	    		Date date = new Date(unixtimestamp);
	    		// An English AM/PM marker whatever the device's language: runTimePicker only
	    		// recognises "PM", so any other marker would be read back as AM.
	    		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
	    		startTime = sdf.format(date);
	    	}

	    	fillScreen();
	    }
	};
		
	/**
	 * Places the clicked free team at the selected station; the team it replaces goes back to the
	 * free list unless that station showed "None".
	 */
	private View.OnClickListener onClickButton = new View.OnClickListener() {
		public void onClick(View view) {
			if (selectedButton < 0) {
				Toast.makeText(act, "Select a station before clicking on a team", Toast.LENGTH_SHORT).show();
				return;
			}

			// The button label is the team number, and the selected station's label is the team
			// being replaced.
			String clickedTeam = (String) ((Button) view).getText();
			String selectedTeam = (String) ((Button) findViewById(selectedButton)).getText();
			
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] == selectedButton) allianceTeamNums[i] = clickedTeam;
			}

			freeTeamNums.remove(clickedTeam);
			if (!selectedTeam.equals("None")) freeTeamNums.add(selectedTeam);
			
			fillScreen();
		}
	};
	
	private View.OnLongClickListener onLongClickButton = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			teamNumClicked = (String)((Button)view).getText();
			// A label with no matching team, such as "None", consumes the long click without
			// opening a dialog.
			G.Team team = g.teamList.findTeam(teamNumClicked, false);
			if (team == null) return true;
			
			alertDialog = new AlertDialog.Builder(act).create();
			LayoutInflater inflater = act.getLayoutInflater();
			// Reuses a shared selection layout, so the inspection log and the four station buttons
			// are hidden here.
			View selectView = inflater.inflate(R.xml.dialog_select, null);
			
			Button selectTeamDetails = (Button)selectView.findViewById(R.id.selectTeamDetails);
			selectTeamDetails.setOnClickListener(onClickSelect);
			
			Button selectPersonalMark = (Button)selectView.findViewById(R.id.selectPersonalMark);
			selectPersonalMark.setOnClickListener(onClickSelect);
			// The mark button toggles, so its label reflects whether the team is already marked.
			if (g.markedTeamList.contains(team)) selectPersonalMark.setText("Unmark team");

			Button buttonInspection = (Button)selectView.findViewById(R.id.selectInspectTeam);
			buttonInspection.setText("View Team's Match Notes");
			buttonInspection.setOnClickListener(onClickSelect);
			
			Button buttonInspectionObserve = (Button)selectView.findViewById(R.id.selectInspectionState);
			buttonInspectionObserve.setText("Observe Team");
			buttonInspectionObserve.setOnClickListener(onClickSelect);
			
			Button buttonInspectionLog = (Button)selectView.findViewById(R.id.selectInspectionLog);
			buttonInspectionLog.setVisibility(View.GONE);
			
			int stationButtons[] = new int[] { R.id.selectStationA, R.id.selectStationB, R.id.selectStationC, R.id.selectStationD };
			for (int i = 0; i < stationButtons.length; i++) {
				Button selectStation = (Button)selectView.findViewById(stationButtons[i]);
				selectStation.setVisibility(View.GONE);
			}
			
			Button selectCancel = (Button)selectView.findViewById(R.id.selectCancel);
			selectCancel.setOnClickListener(onClickSelect);
			
			((TextView)selectView.findViewById(R.id.textMsg)).setText("Team " + team.teamNum + ": " + team.nickname);
			
			alertDialog.setView(selectView);
			alertDialog.show();
			return true;
		}
	};
	
	/**
	 * Each choice closes the dialog first, then either opens an activity for teamNumClicked or
	 * toggles the team's mark and redraws.
	 */
	private View.OnClickListener onClickSelect = new View.OnClickListener() {
		@Override
		public void onClick(View btn) {
			alertDialog.dismiss();
			switch (btn.getId()) {
			case R.id.selectCancel:
				break;
			case R.id.selectInspectTeam:
				Utilities.startActivity(act, MatchNotes.class, teamNumClicked);
				break;
			case R.id.selectTeamDetails:
				Utilities.startActivity(act, TeamPage.class, teamNumClicked);
				break;
			case R.id.selectInspectionState:
				Utilities.startActivity(act, MatchObserverEntry.class, teamNumClicked);
				break;
			case R.id.selectPersonalMark:
				G.Team team = g.teamList.findTeam(teamNumClicked);
				if (g.markedTeamList.contains(team)) g.markedTeamList.remove(team);
				else g.markedTeamList.add(team);
				fillScreen();
				break;
			}
		}
	};
	
	/**
	 * Maps the "None" label back to an empty string, the reverse of what fillScreen displays.
	 */
	private void scrapeScreen() {
		for (int i = 0; i < allianceTeamNums.length; i++) {
			String teamNum = (String) ((Button) findViewById(buttons[i])).getText();
			if (teamNum.equals("None")) teamNum = "";
			allianceTeamNums[i] = teamNum;
		}
	}
	
	/**
	 * Builds the one-based id from the index; an index at or past the end of the list needs no
	 * suffix.
	 */
	private String makeMatchId() {
		String matchId = Integer.toString(viewingMatch + 1);
		if (viewingMatch >= matchList.size()) return matchId;
		
		// Inserted matches get the first free suffix after the base match number
		for (int i = 1; ; i++) {
			String matchIdNew = matchId + "." + Integer.toString(i);
			if (matchList.findByMatchId(matchIdNew) == null)
				return matchIdNew;
		}
	}
	
	private void confirm() {
		G.Match newMatch;
		
		// The station labels are taken as the source of truth before validating.
		scrapeScreen();
		G.TeamList alliance = g.new TeamList();
		for (int i = 0; i < allianceTeamNums.length; i++) {
			// Each of the six stations must resolve to a known team; the first failure shows a
			// message and aborts.
			G.Team team = g.teamList.findTeam(allianceTeamNums[i], false);
			if (team == null) {
				Toast.makeText(act, "All teams in alliance must be selected", Toast.LENGTH_SHORT).show();
				return;
			}
			alliance.add(team);
		}
		
		if (startTime.length() == 0) {
			Toast.makeText(act, "Please specify a start time", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (mode.equals("Add")) {
			newMatch = g.new Match();
			newMatch.matchId = makeMatchId();
			newMatch.description = phase;
			newMatch.times = new String[] { startTime };
			newMatch.alliance = alliance;
			// A new match starts with seven single empty comment slots, an empty final score and
			// one zeroed qStation entry per alliance team.
			newMatch.comments = new String[][] { {""}, {""}, {""}, {""}, {""}, {""}, {""} };
			newMatch.finalScore = new String[] { "" };
			newMatch.qStation = new int[alliance.size()];
			// Inserts at viewingMatch into the results list stored for this phase.
			Utilities.insertMatchInList(viewingMatch, newMatch, g.game.results.get(phase));
		} else {
			// Change mode edits the existing match object in place, replacing its first time and
			// its alliance.
			newMatch = matchList.get(viewingMatch);
			newMatch.times[0] = startTime;
			newMatch.alliance = alliance;
		}
		
		// Records the phase and index so that other screens show the match that was just saved.
		g.game.currentPhase = phase;
		g.game.viewingMatch = viewingMatch;
		
		// Outside web login mode the change is posted over the network, placed ahead of any
		// requests already waiting in the queue.
		if (g.loginMode != G.loginUseWeb) {
			NetTask.NetRequest nr = new NetTask.NetRequest("postMatchResult", null, newMatch);
			nr.insert(0);  // Place this request at the head of the queue
		}
	    finish();
	}

}
