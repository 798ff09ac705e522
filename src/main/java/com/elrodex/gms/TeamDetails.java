/*
 * Shows one team's number, nickname, location, rookie season, motto, sponsors and award history,
 * taken from the shared team list for the team number passed in the launching intent. The views
 * are refilled on every start. Tapping or long-pressing the header texts, or tapping the comments
 * button, opens MatchNotes for the same team.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Utilities;

public class TeamDetails extends Activity {

	private Activity act;
	private G g;

	/**
	 * Serves as the lookup key for g.teamList and is passed on to MatchNotes.
	 */
	private String teamNumStr;

	private TableLayout itemAwards;
	private TextView itemTitle, itemNickname, itemLocation, itemRookieYear;
	private TextView itemMotto, itemSponsors;
	private Button itemButtonComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_details);
		
		g = (G) this.getApplicationContext();
		act = this;
		
		Intent intent = getIntent();
		teamNumStr = intent.getStringExtra("com.elrodex.gms.extra.TEAM");
		System.out.println("TeamDetails onCreate: teamNumStr " + teamNumStr);
		
		// After recreation, reloads the game data with the saved password so findTeam has teams to
		// search.
		if (savedInstanceState != null) {
			g.password = savedInstanceState.getString("password");
			g.loadPitGame(g.password);
			System.out.println("TeamDetails onCreate restored: " + g.teamList.size());
		}

		Utilities.ndefInitialize(act);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    	// Runs on each start, so returning from MatchNotes redisplays the current team list data.
    	fillTeamDetails();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        System.out.println("TeamDetails: onSaveInstanceState");
        super.onSaveInstanceState(savedState);
	    savedState.putString("password", g.password);
        g.savePitGame();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return(MenuBar.onCreateOptionsMenu(act, menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return(MenuBar.onOptionsItemSelected(act, item));
    }
 
   	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        MenuBar.onActivityResult(act, requestCode, resultCode, data);
	}

	public void onClick(View v) {
		// The comments button and the four header texts all open MatchNotes for this team.
		switch (v.getId()) {

		case R.id.buttonComments:
		case R.id.textTitle:
		case R.id.textNickname:
		case R.id.textLocation:
		case R.id.textRookieYear:
			Utilities.startActivity(act, MatchNotes.class, teamNumStr);
			break;
		}
	
	}

	private OnLongClickListener textItemLongClicked = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Utilities.startActivity(act, MatchNotes.class, teamNumStr);
            // Returning true consumes the long press, so no ordinary click fires after it.
            return(true);
        }
    };

	private TextView makeTextItem(String text, boolean isStatic) {
		// Cells are built with the application context g.
		TextView item = new TextView(g);
		item.setText(text);
		item.setTextColor(Color.BLACK);
		item.setTextSize(16);
		// isStatic marks the header row, which is drawn in bold.
		if (isStatic)
			item.setTypeface(null, Typeface.BOLD);
		item.setPadding(10, 1, 10, 1);
		return(item);
	}

	private TableRow makeRow(String year, String event, String awards, boolean isStatic) {
		TableRow row = new TableRow(g);
		row.addView(makeTextItem(year, isStatic));
		row.addView(makeTextItem(event, isStatic));
		row.addView(makeTextItem(awards, isStatic));
		return (row);
	}

	private void fillTeamDetails() {
		G.Team team = g.teamList.findTeam(teamNumStr);
				
		itemTitle = (TextView) findViewById(R.id.textTitle);
		itemNickname = (TextView) findViewById(R.id.textNickname);
		itemLocation = (TextView) findViewById(R.id.textLocation);
		itemRookieYear = (TextView) findViewById(R.id.textRookieYear);
		itemAwards = (TableLayout) findViewById(R.id.tableLayoutAwards);
		itemMotto = (TextView) findViewById(R.id.textMotto);
		itemSponsors = (TextView) findViewById(R.id.textSponsors);
		itemButtonComments = (Button) findViewById(R.id.buttonComments);

		itemTitle.setText("Team: " + teamNumStr);
		itemNickname.setText(team.nickname);
		itemLocation.setText(team.location);
		itemRookieYear.setText("Started: " + team.rookieSeason);
		itemTitle.setOnLongClickListener(textItemLongClicked);
		itemNickname.setOnLongClickListener(textItemLongClicked);
		itemLocation.setOnLongClickListener(textItemLongClicked);
		itemRookieYear.setOnLongClickListener(textItemLongClicked);
		// Expert mode hides the button, but the header texts still open the notes.
		itemButtonComments.setVisibility((g.expertMode) ? View.GONE : View.VISIBLE);

		// An empty or whitespace-only motto shows as "(No motto)".
		String msg = team.motto.trim();
		if (msg.length() == 0)
			msg = "(No motto)";
		itemMotto.setText("Motto: " + msg);
		
		itemSponsors.setText("Sponsors: " + team.fullName);

		fillAwards();
	}

	private void fillAwards() {
		// Clearing first is needed because each onStart calls this again; without it, the header
		// and history rows would be appended a second time.
		itemAwards.removeAllViews();
		TableRow row = makeRow("Season ", "Event", "Awards", true);
		itemAwards.addView(row);
		
		// Adds one row per history entry, in list order, below the bold header.
		for (G.TeamHistory h : g.teamList.findTeam(teamNumStr).history) {
			row = makeRow(Integer.toString(h.year), h.eventName, h.awards, false);
			itemAwards.addView(row);
		}
	}
	
}
