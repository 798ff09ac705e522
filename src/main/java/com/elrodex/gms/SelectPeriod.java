/*
 * Lists the judging periods as buttons and opens the matching scouting screen for the one tapped.
 * Shared state lives in the application object G, which holds the password, the game and the pit
 * map points. The list is rebuilt on every resume and whenever an update broadcast arrives while
 * the screen is started. Tapping a button records the period index in the game before starting the
 * next screen. The password is saved with the instance state so the game can be reloaded when the
 * activity is recreated.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Utilities;

public class SelectPeriod extends Activity {
	private G g;
	private Activity act;
	private long backPressedTime = 0;  // for back button
	/**
	 * Indexed by period number; a slot is filled only when that period gets a button, and onClick
	 * matches the tapped view against these slots.
	 */
	private View [] periodButtons = new View[G.PeriodList.maxPeriods];

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_period);
		g = (G) getApplicationContext();
		act = this;

		// Non-null only on recreation; it reads the same "password" key that onSaveInstanceState
		// writes, then reloads the game under that password.
		if (savedInstanceState != null) {
			g.password = savedInstanceState.getString("password");
			g.loadPitGame(g.password);
			System.out.println("SelectPeriod onCreate restored: " + g.teamList.size());
		}
		Utilities.ndefInitialize(act);   // Initialize nfc; set callback on receiving a beam
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so the receiver only redraws while the
		// screen is started. Updates missed while stopped are covered because onResume redraws
		// anyway.
		registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
	}
	@Override
	protected void onStop() {
		super.onStop(); 
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		displayPeriods();
	}

	public void onSaveInstanceState(Bundle outState) {
		System.out.println("SelectPeriod: onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putString("password", g.password);
		// Persists the game alongside the saved password so the reload in onCreate finds current
		// data.
		g.savePitGame();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuBar.onCreateOptionsMenu(act, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) { // Called when menu item clicked
		return  MenuBar.onOptionsItemSelected(act, item);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MenuBar.onActivityResult(act, requestCode, resultCode, data);
	}


    // Override back button so that a simple press won't close the app.
    public void onBackPressed() {
        long t = System.currentTimeMillis();
        // Since backPressedTime starts at 0, the first press always shows the toast. Presses at 0
        // ms and 1500 ms exit; presses at 0 ms and 2500 ms only show the toast again and restart
        // the window.
        if (t - backPressedTime > 2000) {    // 2 secs
            backPressedTime = t;
            Toast.makeText(this, "Press back again to logout", Toast.LENGTH_SHORT).show();
        } else {    // double back pressed within 2 seconds - really want to close
        	g.savePitGame();
            super.onBackPressed();
        }
    }

	private View.OnClickListener onClickButton = new View.OnClickListener() {
		public void onClick(View v) {
			for (int i=0; i<G.PeriodList.maxPeriods; i++) {
				// Compares by object identity, so only buttons built by the latest displayPeriods
				// call can match the tapped view.
				if (periodButtons[i] == v) {
					g.game.selectedPeriod = i;

					// Start pit scouting activity or team attributes based on defined pit Xy points
					Class<?> cls = TeamAttributes.class;
					// PitMap is chosen when any pit XY points are defined; otherwise
					// TeamAttributes is opened.
					if (g.pitMapXYlist.size() > 0)
						cls = PitMap.class;
					Utilities.startActivity(act, cls, null);
					break;
				}
			}
		}};



	// 	Displays a button to go to each period's team attribute screen
	// Also, a bit of text for the Awards and Teams being interviewed
	private void displayPeriods() {
		LinearLayout linearPeriods = (LinearLayout) findViewById(R.id.linearPeriods);
		// Cleared first, because each resume and each broadcast calls this again and would
		// otherwise stack duplicate rows.
		linearPeriods.removeAllViews();
		
		int count=0;
		for (int i=0; i<G.PeriodList.maxPeriods; i++) {
			G.Period period = g.game.periods.periods[i];
			if (!period.locked) {    // Not needed probably since locked periods wouldn't have assignments?
				// A period is listed only if it has at least one initial interview or re-interview
				// award.
				if (period.awardInitialInterviews.size() + period.awardReinterviews.size() > 0) {
					String str = "Period " + Integer.toString(i+1) + ": " + period.periodName;
					if (period.awardInitialInterviews.size() > 0)
						str += "\nInitial interview: " + period.awardInitialInterviews.getAwardStr();
					if (period.awardReinterviews.size() > 0)
						str += "\nRe-interview: " + period.awardReinterviews.getAwardStr();

					// Display Judge group and Teams at this level
					String groupTeams = "None";
					if (period.assignments.size() > 0) {
						// Only the first assignment supplies the group name and teams. "None"
						// remains when there are no assignments or no interviews.
						G.Assignment asg = period.assignments.get(0);
						str += "\nGroup name: " + asg.judgeGroup;
						if (asg.interviews.size() > 0)
							groupTeams = asg.interviews.getTeamStr();
					}
					str += "\nTeams: " + groupTeams;

					// A 2-pixel gray strip acts as a divider above each period button.
					final View view = new View(act);
					view.setId(g.generateViewId());
					view.setBackgroundColor(Color.GRAY);
					linearPeriods.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));

					Button button = new Button(this);
					button.setId(g.generateViewId());
					button.setText(str);
					// Green marks the game's current period; every other period is yellow.
					button.setBackgroundResource(i==g.game.currentPeriod? R.drawable.select_green_pad: R.drawable.select_yellow_pad);
					button.setOnClickListener(onClickButton);
					linearPeriods.addView(button);
					button.setGravity(Gravity.LEFT);
					count++;
					periodButtons[i] = button;
				}
			}
		}
		// Shows a placeholder when no period qualified, so the list is never blank.
		if (count == 0) {
			TextView tv = new TextView(g);
			tv.setId(g.generateViewId());
			tv.setText("(No judging periods defined as yet)");
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(16);
			linearPeriods.addView(tv);
		}
	}


	/***********************************************************************************************************************************************************************/
	/** BroadcastReceiver */

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { 
			System.out.println("Selectperiod BroadcastReceiver");
			// Rebuilds the whole list from the current game data on each update broadcast.
			displayPeriods();
		}
	};  
}
