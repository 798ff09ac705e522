/*
 * An Android activity that shows the alliance slots of the match selected by g.game.viewingMatch
 * in the current phase, each as three stacked text rows. All match and position state lives in the
 * shared application object G, so moving between matches here also changes what other screens see.
 * onResume and an update broadcast both call fillAnnouncerMatch, which clears and rebuilds the
 * team views. Previous, next and match-number clicks change viewingMatch, and tapping a team row
 * opens its TeamPage through mapViewToTeam.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

/*
 *  MatchAnnouncer
 *  Shows the teams of the viewed match in the current phase.
 */
public class MatchAnnouncer extends Activity  {
	/**
	 * Application-wide state shared with the other activities; viewingMatch, currentMatch and
	 * viewingCurrentMatch are read and written here.
	 */
	private G g;
  	private Activity act;
  	/**
  	 * Time in milliseconds of the back press that last showed the logout prompt; 0 until the first
  	 * press.
  	 */
  	private long backPressedTime = 0;
	private TextView itemTitle, itemPhase, itemMatchNum;
	private LinearLayout itemLinearLayoutAnnouncer;
	private LinearLayout itemLinearLayoutMatchNum;
	/**
	 * Lets the single teamClicked listener find which team a generated view stands for; cleared on
	 * every rebuild together with the views.
	 */
	private Map <View, G.Team> mapViewToTeam = new HashMap <View, G.Team>();
	
  
  	@Override
  	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_announcer);
		act = this;
		g = (G) getApplicationContext();  
		
		// After the process was killed, the game is reloaded from the saved password before any
		// match data is read.
		if (savedInstanceState != null) {
			g.password = savedInstanceState.getString("password");
			g.loadPitGame(g.password);
			System.out.println("MatchAnnouncer onCreate restored: " + g.teamList.size());
		}
		
		G.MatchList matches = Utilities.getMatchList();
		// An index at or past the end, including any index when the list is empty, redirects to
		// PitMap and forwards the LOGIN extra; the return keeps the view fields below from being
		// set up.
		if (g.game.viewingMatch >= matches.size()) {
			Toast.makeText(act, "Match Schedules not available for this phase at server", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(act, PitMap.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (getIntent().getBooleanExtra("com.elrodex.gms.extra.LOGIN", false)) {
				intent.putExtra("com.elrodex.gms.extra.LOGIN", true);
			}
			startActivity(intent);
			finish();
			return;
		}
	
		itemTitle = (TextView) findViewById(R.id.textTitle);
		itemPhase = (TextView) findViewById(R.id.textPhase);
		itemMatchNum = (TextView) findViewById(R.id.textMatchNum);
		itemLinearLayoutAnnouncer = (LinearLayout) findViewById(R.id.linearLayoutAnnouncer);
		itemLinearLayoutMatchNum = (LinearLayout) findViewById(R.id.linearLayoutMatchNum);
	
		itemTitle.setText(g.eventInfo.eventName);
		itemTitle.setOnLongClickListener(onLongClickListener);
		Utilities.ndefInitialize(this);
  	}

  	@Override
  	protected void onStart() {
  		super.onStart();
  		// Registered in onStart and removed in onStop, so broadcasts only redraw while the screen
  		// is visible; the two calls must stay paired.
  		registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));		
  	}
  	@Override
  	protected void onStop() {
  		super.onStop();
  		System.out.println("MatchAnnouncer: onStop");
  		unregisterReceiver(receiver);		
  	}
	@Override
  	protected void onResume() {
		super.onResume();
		// Redraws on each resume so a viewingMatch changed on another screen is shown.
		fillAnnouncerMatch();
	}
  
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		System.out.println("MatchAnnouncer: onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);
		// The password is what onCreate needs to reload the game after a restart.
		savedInstanceState.putString("password", g.password);
		g.savePitGame();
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
	
	@Override
	public void onBackPressed() {
		System.out.println("onBackPressed");
		// Logout needs two presses within 2000 ms: presses at 10000 and 11500 ms differ by 1500,
		// so the second one saves and leaves, while a gap of 2500 only shows the prompt again.
		long now = System.currentTimeMillis();
	    if (now - backPressedTime > 2000)  {
	        backPressedTime = now;
	        Toast.makeText(this, "Press back again to logout", Toast.LENGTH_SHORT).show();
	    }
	    else {
			g.savePitGame();
		    super.onBackPressed();
	    }
	}

	/*
	 *  Event handlers
	 */
	public void onClick(View v) {
		// Keeps viewingMatch within 0..size-1, then recomputes viewingCurrentMatch, which picks
		// the green or red pad when fillAnnouncerMatch redraws.
		G.MatchList matches = Utilities.getMatchList();
		
		switch (v.getId()) {
		case R.id.buttonPrevious:
			if (g.game.viewingMatch > 0)
				g.game.viewingMatch--;
			else
				Toast.makeText(this, "Viewing first match", Toast.LENGTH_LONG).show();
			break;
			
		case R.id.buttonNext:
			if (g.game.viewingMatch < matches.size()-1)
				g.game.viewingMatch++;
			else
				Toast.makeText(this, "Viewing last match", Toast.LENGTH_LONG).show();
			break;
			
		// Tapping the match number jumps back to the current match.
		case R.id.linearLayoutMatchNum:
			g.game.viewingMatch = g.game.currentMatch;
			break;
		}
		g.game.viewingCurrentMatch = g.game.viewingMatch == g.game.currentMatch;
		fillAnnouncerMatch();
	}
	private OnClickListener teamClicked = new OnClickListener() {
	    @Override
	    public void onClick(View v ) {
	         G.Team team = mapViewToTeam.get(v);
	         if (team != null)
	        	 Utilities.startActivity(act, TeamPage.class, team.teamNum);
	    }
	};

	OnLongClickListener onLongClickListener = new OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no ordinary click follows it.
			Utilities.startActivity(act, PitMap.class, null);
	        return true;
	    }
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {  
	    	fillAnnouncerMatch();
	    }
	};
	private TextView makeTextItem(String text, int color, G.Team team) {
		TextView textView = new TextView(g);
		textView.setId(g.generateViewId());
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(22);
        // A color of 0 means a plain row with no background and normal weight; the full-name row
        // is always drawn this way.
        if (color != 0) {
        	textView.setTypeface(null, Typeface.BOLD);
        	textView.setBackgroundColor(color);
        }
		itemLinearLayoutAnnouncer.addView(textView);
		// Spacer rows pass no team, so they stay out of the map and unclickable.
		if (team != null) {
			mapViewToTeam.put(textView, team);
			textView.setOnClickListener(teamClicked);
		}
		return textView;
	}
	private void fillAnnouncerMatch() {
		System.out.println("fillAnnouncerMatch");
		G.MatchList matches = Utilities.getMatchList();
		
		// compile list of teams that played in previous matches
		G.TeamList oldPlayers = g.new TeamList();
		// Only in expert mode are full names hidden for teams already seen: in Elimination every
		// known team counts as seen, otherwise those in matches before the viewed one.
		if (g.expertMode) {
			if (g.game.currentPhase.equals("Elimination"))
				oldPlayers = g.teamList;
			else for (int iMatch = 0; iMatch < g.game.viewingMatch; iMatch++) {
				G.Match match = matches.get(iMatch);
				// Matches with an empty matchId add no teams to the seen list.
				if (match.matchId.length() > 0)
					for (G.Team team: match.alliance)
						if (!oldPlayers.contains(team))
							oldPlayers.add(team);
			}
		}
		itemPhase.setText(g.game.currentPhase);
		itemMatchNum.setText("Match " + Integer.toString(g.game.viewingMatch+1));
		if (matches.size() == 0)
			System.out.println("#### fillAnnouncerMatch: phase=" + g.game.currentPhase);
		G.Match match = matches.get(g.game.viewingMatch);
		// Views and map are cleared together so the map never keeps views that were removed.
		itemLinearLayoutAnnouncer.removeAllViews();
		mapViewToTeam.clear();
		
		if (g.game.viewingCurrentMatch)
			itemLinearLayoutMatchNum.setBackgroundResource(R.drawable.select_green_pad);
		else
			itemLinearLayoutMatchNum.setBackgroundResource(R.drawable.select_red_pad);

		for (int iPos = 0; iPos < match.alliance.size(); iPos++) {
			// Slots 0, 1 and 2 are drawn red and every later slot blue.
			int colorId = iPos < 3 ? R.color.red : R.color.blue;
			int color = ContextCompat.getColor(g, colorId);
			G.Team t = match.alliance.get(iPos);
			makeTextItem(t.teamNum + ": " + t.nickname, color, t);
			makeTextItem(t.location, color, t);
			makeTextItem(oldPlayers.contains(t) ? "" : t.fullName, 0, t);
			// A blank row after the third slot separates the two alliances.
			if (iPos == 2)
				makeTextItem("", 0, null);
		}
	}
}
