/*
 * An Android activity that shows observer comments and rubric statistics, either for the one team
 * named by the TEAM extra or, without it, for all matches of the event. onStart and the update
 * broadcast both call fillTeamComments and then fillStats; that order matters because
 * fillTeamComments creates the fresh mapViewToRubric that fillStats fills. Comments are gathered
 * from every match list in g.game.results and kept only when they carry the role's marker prefix.
 * Statistics come from Utilities.countLabel and countCounter, keyed by a role prefix plus the
 * rubric index. Tapping a statistics table opens TeamAttributes for that rubric.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 *  MatchNotes
 *  Observer comments and rubric statistics for one team, or for all matches.
 */
public class MatchNotes extends Activity {

	private G g;
  	private Activity act;
	/**
	 * Maps each statistics table to its rubric index as a string; replaced with a new map on every
	 * comment refresh.
	 */
	private Map<View, String> mapViewToRubric;
  	private TextView itemTitle, itemNickname, itemLocation, itemRookieYear;
  	private Button itemButtonTeamDetails;
	/**
	 * null selects the all-matches mode; it is set only when the TEAM extra is present.
	 */
	private G.Team team = null; 
  
  	@Override
  	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_observer_comments);
		
		g = (G) getApplicationContext();  
		act = this;
		if (savedInstanceState != null) {
			g.password = savedInstanceState.getString("password");
			g.loadPitGame(g.password);
			System.out.println("MatchNotes onCreate restored: " + g.teamList.size());
		}

		String teamNum = getIntent().getStringExtra("com.elrodex.gms.extra.TEAM");
		System.out.println("MatchNotes onCreate: teamNum " + teamNum);
		// Without the extra, team stays null and the header shows the event name instead of team
		// details.
		if (teamNum != null)
			team = g.teamList.findTeam(teamNum);
		
		itemTitle = (TextView) findViewById(R.id.textTitle);
		itemNickname = (TextView) findViewById(R.id.textNickname);
		itemLocation = (TextView) findViewById(R.id.textLocation);
		itemRookieYear = (TextView) findViewById(R.id.textRookieYear);
		itemButtonTeamDetails = (Button) findViewById(R.id.buttonTeamDetails);
	
		Utilities.ndefInitialize(this);
  	}

  	@Override
  	protected void onStart() {
  		super.onStart();
		// The first fill happens here, so each restart of the screen redraws from current data.
		registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
  		fillTeamComments();
  		fillStats();
  	}
  	@Override
  	protected void onStop() {
  		super.onStop();
  		unregisterReceiver(receiver);		
  	}
  
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		System.out.println("MatchNotes: onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);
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

	/*
	 *  Event handlers
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textTitle:
		case R.id.textNickname:
		case R.id.textLocation:
		case R.id.textRookieYear:
		case R.id.buttonTeamDetails:
			// In the all-matches mode fillTeamComments removes the title and nickname listeners
			// and hides the other three views, so these clicks are meant to come with a team set.
			Utilities.startActivity(act, TeamDetails.class, team.teamNum);
			break;
		}
	}
	private OnClickListener onClickListener = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	         // The rubric index is sent as a string extra; the TEAM extra is left out in the
	         // all-matches mode.
	         String iRubric = mapViewToRubric.get(v);
	         System.out.println("onClickListener: iRubric " + iRubric);
	         
	         Intent intent = new Intent(act, TeamAttributes.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	if (team != null)
	        		intent.putExtra("com.elrodex.gms.extra.TEAM", team.teamNum);
	        	intent.putExtra("com.elrodex.gms.extra.iRubric", iRubric);
	        	startActivity(intent);
	    }
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {  
	    	fillTeamComments();
	    	fillStats();
	    }
	};
	
	
	/**
	 * One parsed comment: the match time, the author id and the text after the first colon.
	 */
	private class Comment {
		String time;
		String userId;
		String comment;
	}

	private TextView textItemComment(String text, boolean bold) {
		TextView textView = new TextView(g);
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(16);
    	if (bold)
    		textView.setTypeface(null, Typeface.BOLD);
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
		textView.setPadding(0, 2, 6, 2);
		// Lets long comments wrap inside their column instead of running on one line.
		textView.setHorizontallyScrolling(false);
		return textView;
	}
	private TableRow makeRowComments(String text1, String text2, String text3, boolean bold) {
		TableRow row = new TableRow(g);
		row.addView(textItemComment(text1, bold));
		row.addView(textItemComment(text2, bold));
		row.addView(textItemComment(text3, bold));
		// The weight of 1 lets each row take the table's spare width.
		row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
		        TableRow.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}
	private void fillTeamComments() {
		if (team != null) {
			itemTitle.setText("Team: " + team.teamNum);
			itemNickname.setText(team.nickname);
			itemLocation.setText(team.location);
			itemRookieYear.setText("Started: " + team.rookieSeason);
			if (g.expertMode)
				itemButtonTeamDetails.setVisibility(View.GONE);
		}
		else {
			itemTitle.setText("Match Comments");
			itemNickname.setText(g.eventInfo.eventName);
			itemTitle.setOnClickListener(null);
			itemNickname.setOnClickListener(null);
			itemLocation.setVisibility(View.GONE);
			itemRookieYear.setVisibility(View.GONE);
			itemButtonTeamDetails.setVisibility(View.GONE);
		}

		mapViewToRubric = new HashMap<View, String>();
	
		TableLayout tableLayoutObserverComments = (TableLayout) findViewById(R.id.tableLayoutObserverComments);
		tableLayoutObserverComments.removeAllViews();
		// A bold header row comes first, then one row per comment, or a single "(Empty)" row when
		// none passed the filter.
		tableLayoutObserverComments.addView(makeRowComments("Time", "Name", "Comment", true));
		boolean flag = false;
		ArrayList<Comment> list = getTeamComments();
		for (Comment c: list) {
			tableLayoutObserverComments.addView(makeRowComments(c.time, c.userId, c.comment, false));
			flag = true;
		}
		if (flag == false)
			tableLayoutObserverComments.addView(makeRowComments("(Empty)", "", "", false));
	}
	
	private void addComments(ArrayList<Comment> list, String time, String comment) {
		// FTA users see comments marked "@", other users those marked "$". For "$ref: good
		// defense" the marker is dropped, "ref" becomes userId and "good defense" the text;
		// splitting into at most two parts keeps later colons in the text, and a comment with no
		// colon is skipped.
		String prefix = g.role.test(Role.FTA) ? "@" : "$";
		if (comment.startsWith(prefix)) {
			String parts[] = comment.substring(1).split(":", 2);
			if (parts.length > 1) {
				Comment c = new Comment();
				c.time = time;
				c.userId = parts[0];
				c.comment = parts[1].trim();
				list.add(c);
			}
		}
	}
	private ArrayList<Comment> getTeamComments() {
		
		ArrayList<Comment> list = new ArrayList<Comment>();
		for (G.MatchList matches: g.game.results.values()) {
			for (G.Match match: matches) {
				// The first time stamp of a match labels all its comments; a match with no times
				// gets an empty time.
				String time = match.times.length > 0 ? match.times[0] : "";
				if (team != null) {
					if (match.alliance.contains(team)) {
						// A team's comments sit in match.comments at the same index as the team in
						// the alliance; indexOf gives the first such slot.
						int iPos = match.alliance.indexOf(team);
						String comments[] = match.comments[iPos];
						for (String cmt: comments)
							addComments(list, time, cmt);								
					}
				}
				else {
					// Without a team, only the last comments array of each match is read.
					String comments[] = match.comments[match.comments.length-1];
					for (String cmt: comments)
						addComments(list, time, cmt);								
				}
			}
		}
		return list;
	}
	
	private TextView textItemStats(String text, boolean bold) {
		TextView textView = new TextView(g);
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(16);
    	if (bold)
    		textView.setTypeface(null, Typeface.BOLD);
		textView.setPadding(10, 0, 10, 0);
		return textView;
	}
	private TableRow makeRowStats(String[] rows, boolean bold) {
		TableRow row = new TableRow(g);
		for (String oneRow: rows) {
			TextView t = textItemStats(oneRow, bold);
			t.setGravity(Gravity.RIGHT);
			row.addView(t);
		}		
		return row;
	}	
	private void fillStats() {

		// Statistics are keyed by a prefix plus the rubric index: "#" for FTA users, "%" for
		// others, so rubric 4 becomes "%4" for a non-FTA user.
		String prefix = g.role.test(Role.FTA) ? "#" : "%";
		LinearLayout linearLayoutObserverStats = (LinearLayout) findViewById(R.id.linearLayoutObserverStats);
		linearLayoutObserverStats.removeAllViews();
		boolean flagMatch = false;
	
		for (int iRubric = 0; iRubric < g.matchRubrics.size(); iRubric++) {
			String iRubricString = Integer.toString(iRubric);
			String rubricName = prefix + iRubricString;
			// flagMatch latches on the first TITLE rubric whose text is "Match", ignoring case.
			// Rubrics before it are shown for a team, and that title and all later ones in the
			// all-matches mode.
			G.Rubric rubric = g.new Rubric(g.matchRubrics.get(iRubric));
			if (rubric.type == G.RubricType.TITLE && rubric.text.equalsIgnoreCase("Match"))
				flagMatch = true;
			
			if (   (team != null  && flagMatch == false) 
				|| (team == null  && flagMatch == true)) {
				// In expert mode, a rubric with options is hidden when countLabel with no option
				// returns 0 for this team, or for all teams in the all-matches mode.
				if (!g.expertMode || rubric.options == null || Utilities.countLabel(rubricName, null, team == null ? null : team.teamNum) != 0) {
					TextView textView = new TextView(g);
					if (rubric.type == G.RubricType.TITLE)
						textView.setTypeface(null, Typeface.BOLD);
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(20);
					textView.setText(rubric.text);
					textView.setPadding(10, 15, 0, 0);
					linearLayoutObserverStats.addView(textView);
			
					// Only OPTIONS and COUNTER rubrics get a table; other types show just their
					// heading.
					if (rubric.type == G.RubricType.OPTIONS || rubric.type == G.RubricType.COUNTER) {
						TableLayout tableLayout = new TableLayout(g);
						if (rubric.type == G.RubricType.OPTIONS) {
							// Columns are a row label, Total, then one per option. The same array
							// is reused for the header, team and "All" rows because each row is
							// copied into views before it is overwritten.
							String row[] = new String[rubric.options.length+2];

							row[0] = "";
							row[1] = "Total";
							for (int iOption = 0; iOption < rubric.options.length; iOption++)
								row[iOption+2] = rubric.options[iOption];
							tableLayout.addView(makeRowStats(row, false));  

							if (team != null) {
								row[0] = team.teamNum;
								// The Total column counts the label with no option given.
								row[1] = Integer.toString(Utilities.countLabel(rubricName, null, team.teamNum));
								for (int iOption = 0; iOption < rubric.options.length; iOption++)
									row[iOption+2] = Integer.toString(Utilities.countLabel(rubricName, rubric.options[iOption], team.teamNum));
								tableLayout.addView(makeRowStats(row, false));  
							}
						
							row[0] = "All";
							row[1] = Integer.toString(Utilities.countLabel(rubricName, null, null));
							for (int iOption = 0; iOption < rubric.options.length; iOption++)
								row[iOption+2] = Integer.toString(Utilities.countLabel(rubricName, rubric.options[iOption], null));
							tableLayout.addView(makeRowStats(row, false));  
						}
						if (rubric.type == G.RubricType.COUNTER) {
							String row[] = {"Total", "Count", "Average", "Min", "Max"};					
							// The headers move one column right to leave the first column for the
							// row label.
							String[] counterRow = new String[row.length+1];					
							counterRow[0] = "";
							for (int iCol = 0; iCol < row.length; iCol++)
								counterRow[iCol+1] = row[iCol];
							tableLayout.addView(makeRowStats(counterRow, false)); 		
						
							// the rubric's min/max/values serve as accumulators for countCounter:
							// swapping the limits and zeroing total/count resets them before each pass
							float minValueSave = rubric.minValue;
							float maxValueSave = rubric.maxValue;
						
							if (team != null) {
								// The same reset is needed again before the "All" pass, since the
								// team pass leaves its results in the rubric.
								rubric.minValue = maxValueSave;
								rubric.maxValue = minValueSave;
								rubric.values[0] = rubric.values[1] = 0;
								float total = Utilities.countCounter(rubricName, team.teamNum, rubric);
								counterRow[0] = team.teamNum;
								// values[0] fills the Total column, values[1] the Count column,
								// and the value countCounter returns fills the Average column.
								counterRow[1] = Utilities.toString(rubric.values[0]);
								counterRow[2] = Utilities.toString(rubric.values[1]);
								counterRow[3] = Utilities.toString(total); 
								counterRow[4] = Utilities.toString(rubric.minValue);
								counterRow[5] = Utilities.toString(rubric.maxValue);
								tableLayout.addView(makeRowStats(counterRow, false)); 		  			
							}
							rubric.minValue = maxValueSave;
							rubric.maxValue = minValueSave;
							rubric.values[0] = rubric.values[1] = 0;
							Float total = Utilities.countCounter(rubricName, null, rubric);
							counterRow[0] = "All";
							counterRow[1] = Utilities.toString(rubric.values[0]);
							counterRow[2] = Utilities.toString(rubric.values[1]);
							counterRow[3] = Utilities.toString(total); 
							counterRow[4] = Utilities.toString(rubric.minValue);
							counterRow[5] = Utilities.toString(rubric.maxValue);
							tableLayout.addView(makeRowStats(counterRow, false)); 
						}
						// A gray ruler 2 pixels high ends each table.
						View ruler = new View(act);
						ruler.setBackgroundColor(Color.GRAY);
						tableLayout.addView(ruler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
						linearLayoutObserverStats.addView(tableLayout);
						// Registering the table lets onClickListener open TeamAttributes with this
						// rubric's index.
						mapViewToRubric.put(tableLayout, iRubricString);
						tableLayout.setOnClickListener(onClickListener);					
					}
				}
			}
		}
	}

}
