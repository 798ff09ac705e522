/*
 * Shows a sortable table of teams whose columns depend on the user's role (judge, inspector, team
 * or other) or, when a rubric index arrives in the intent, per-team tallies of one comment rubric.
 * Each display method clears the tables, builds a header with displayHdr and rows with displayRow,
 * then calls sortRowList to reapply the saved sort column and direction. The visible header sits
 * in itemHdr and the data rows in itemTable, and each table also holds zero-height copies of the
 * other's rows so both size their columns from the same cells. The table is rebuilt on every
 * onStart and on each getUpdate broadcast. Tapping a row opens the team page, and a long press
 * opens a dialog of actions that depend on the role.
 */
package com.elrodex.gms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TeamAttributes extends Activity {
	/**
	 * Static, so every instance shares the application object and activity set by the most recent
	 * onCreate; listeners and MenuBar calls go through act.
	 */
	private static G g;
	private static Activity act;
	
	/**
	 * One table row: its view, the cell texts that sorting compares, the cell views, and for
	 * judges the interview the row stands for. The header row has a null interview and team.
	 */
	class RowInTable {
		TableRow rowItem;
		String[] colText;
		View[] colItem;
		G.Interview interview;
		G.Team team;
	}
	
	private RowInTable header;
	private ArrayList<RowInTable> rowList;
	/**
	 * Maps each row view to its row so click handlers, which only receive the tapped view, can
	 * find the team.
	 */
	private Map<View,RowInTable> mapViewToRow;
	
	private TextView itemTextViewTitle;
	private TableLayout itemHdr;
	private TableLayout itemTable;
	/**
	 * Row whose long press opened the dialog; onClickSelect acts on it after the dialog closes.
	 */
	private RowInTable ritClicked;
	private String iRubric;
	private AlertDialog alertDialog;

	/**
	 * Time of the last back press that showed the logout warning; starting at 0 makes the first
	 * press always warn.
	 */
	private long backPressedTime = 0;

	@Override
	protected void onCreate(Bundle arg) {
		super.onCreate(arg);
		setContentView(R.layout.activity_team_attributes);
		g = (G) getApplicationContext();
		act = TeamAttributes.this;

		// A non-null bundle means the activity is being recreated, so the sort state and password
		// saved in onSaveInstanceState are restored and the game data is reloaded with that
		// password before any table is built.
		if( arg != null ) {
			sortCol = arg.getInt("sortCol");
			sortOrder = arg.getInt("sortOrder");
			g.password = arg.getString("password");
			g.loadPitGame(g.password);
			System.out.println( "TeamAttributes onCreate restored: " + g.teamList.size() );
		}
		System.out.println("TeamAttributes onCreate");
		
		itemTextViewTitle = (TextView) findViewById(R.id.textViewTitle);
		itemHdr = (TableLayout) findViewById(R.id.tableHdr);
		itemTable = (TableLayout) findViewById(R.id.tableLayout);
		
		Intent intent = getIntent();
		// A non-null rubric index switches displayAllRoles to the comment analysis table for every
		// role.
		iRubric = intent.getStringExtra("com.elrodex.gms.extra.iRubric");

		Utilities.ndefInitialize(act);
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("TeamAttributes: onStart.");
		
		IntentFilter intentFilter = new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate");
		// Registered here and unregistered in onStop, so broadcasts only rebuild the table while
		// the activity is visible.
		registerReceiver(receiver, intentFilter);
		displayAllRoles();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}
	
	@Override 
	public void onSaveInstanceState(Bundle arg) {
		System.out.println( "TeamAttributes: onSaveInstanceState" );
		
		arg.putInt( "sortCol", sortCol );
		arg.putInt( "sortOrder", sortOrder );
		
		super.onSaveInstanceState(arg);
		// Written after the super call but into the same bundle, so onCreate still finds it on
		// recreation.
		arg.putString( "password", g.password );

		g.savePitGame();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuBar.onCreateOptionsMenu( act, menu );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuBar.onOptionsItemSelected( act, item );
	}
	
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		MenuBar.onActivityResult( act, req, res, data );
	}
	
	@Override
	public void onBackPressed() {
		System.out.println("onBackPressed");
	    boolean calledFromLogin=getIntent().getBooleanExtra("com.elrodex.gms.extra.LOGIN", false);
	    // From the login screen a second press within two seconds is needed: a press at 10000 ms
	    // with the stored time 0 only warns, and a press at 11500 ms (1500 apart) leaves.
	    if( calledFromLogin ) {
			long ti = System.currentTimeMillis();
			if( ti-backPressedTime>2000 ) {
				backPressedTime = ti;
				Toast.makeText(this, "Press back again to logout", Toast.LENGTH_SHORT).show(); 
				return;
			}
	    }
	    // Saves the judge's current row order as the interview order before the screen closes.
	    updateAssignment();
		g.savePitGame();
	    super.onBackPressed();
	}

	private int sortCol=0;
	/**
	 * 1 sorts ascending and -1 descending; the value multiplies each comparison result in
	 * sortRowList.
	 */
	private int sortOrder=1;  // Ascending.
	/**
	 * A single character with code 127, which compares above digits, letters and spaces, so
	 * missing values sort after all others when ascending.
	 */
	private final String delStr = new String(new byte[] {127});

	private void sortRowList() {
		// A negative column turns sorting off and leaves rows and header labels as built.
		if( sortCol<0 )
			return;
		
		int n = rowList.size();
		RowInTable ril[] = rowList.toArray(new RowInTable[n]);
		
		// Selection sort that starts at 1 because rowList index 0 is the header; itemTable holds
		// the hidden header copy at child 0, so rowList index i is also itemTable child i. Each
		// pass finds the smallest (or largest, when sortOrder is -1) remaining key
		// case-insensitively and swaps it into place.
		for( int i=1; i<n-1; i++ ) {
			String keyMin = ril[i].colText[sortCol];
			int kp = 0;
			for( int j=i+1; j<n; j++ ) {
				String v = ril[j].colText[sortCol];
				if( keyMin.compareToIgnoreCase(v)*sortOrder>0 ) {
					keyMin=v;
					kp=j;
				}
			}
			// kp stays 0 when ril[i] already holds the extreme key, so no views move.
			if( kp!=0 ) {
				// Swap key entries i & kp.
				RowInTable ritKey = ril[i];  // Allow for views to be moved.
				RowInTable ritKp = ril[kp];
				ril[i] = ritKp;
				ril[kp] = ritKey;

				// Both views are removed before re-adding, and the lower index is inserted first
				// so the second insertion lands at the right child. With rows 1 to 4 and i=1,
				// kp=3: after removal the table is h,r2,r4; adding r3 at 1 gives h,r3,r2,r4;
				// adding r1 at 3 gives h,r3,r2,r1,r4.
				itemTable.removeView(ritKey.rowItem);
				itemTable.removeView(ritKp.rowItem);
				if( i<kp ) {
					itemTable.addView(ritKp.rowItem, i);
					itemTable.addView(ritKey.rowItem, kp);
				} else {
					itemTable.addView(ritKey.rowItem, kp);
					itemTable.addView(ritKp.rowItem, i);
				}
			}
		}
		rowList = new ArrayList<RowInTable>( Arrays.asList(ril) );

		// Strips any arrow left from an earlier sort from each header label, then prefixes the
		// sorted column with the down arrow for ascending or the up arrow for descending.
		for( int i=0; i<header.colItem.length; i++ ) {
			TextView t = (TextView)header.colItem[i];
			String txt = t.getText().toString();
			
			String c = txt.substring(0, 1);
			if( c.equals(G.upArrow) || c.equals(G.downArrow) )
				txt = txt.substring(1);
			if( i==sortCol ) txt = (	sortOrder<0 ? G.upArrow : G.downArrow ) + txt;
			t.setText(txt);
		}
	}

	private void displayAllRoles() {
		// Runs before any table is built; displayRow later reads g.queuing and g.queuingSoon to
		// color the team number cells.
		g.getQueuing(g.game.viewingMatch);

		// In expert mode a long press on the title opens the match add/change screen.
		if(g.expertMode)
			itemTextViewTitle.setOnLongClickListener(onLongClickListenerTitle);
		
		// The first matching branch wins, so a user holding both Judge and an inspector role gets
		// the judge table, and a rubric index overrides every role.
		if( iRubric != null )
			displayCommentAnalysis();
		else if( g.role.test(Role.Judge) )
			displayJudge();
		else if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager | Role.FTA | Role.QueueManager) )
			displayInspector();
		else if( g.role.test(Role.Team) )
			displayTeam();
		else
			displayOtherRoles();
	}
	
	private void displayCommentAnalysis() {
		displayReset();
		
		// The tag is "#" for the FTA and "%" for everyone else, followed by the rubric index, and
		// it selects which comments Utilities counts.
		String commentTag = g.role.test(Role.FTA ) ? "#" : "%" ;
		commentTag += iRubric;

		G.Assignment a = null;
		// Judges take the first assignment of the selected period so rows carry their interviews
		// and the sorted order can be saved back by updateAssignment.
		if( g.role.test(Role.Judge ) ) {
			G.Period period = g.game.periods.periods[g.game.selectedPeriod];
			if( period.assignments.size()>0 )
				a = period.assignments.get(0);
		}

		int ir = Integer.parseInt(iRubric);
		G.Rubric r = g.new Rubric(g.matchRubrics.get(ir));
		itemTextViewTitle.setText(r.text);

		ArrayList<String> hdrList = new ArrayList<String>();
		hdrList.add("Team");
		hdrList.add("Nickname");

		// Option rubrics get one column per option, each holding the number of the team's comments
		// labelled with that option.
		if( r.type == G.RubricType.OPTIONS ) {
			hdrList.addAll( Arrays.asList(r.options) );
	
			displayHdr( hdrList );
	
			for( G.Team t : g.teamList ) {
				hdrList = new ArrayList<String>();
				hdrList.add(makePaddedTeamNum(t.teamNum));
				hdrList.add(t.nickname);
				for( String option : r.options ) {
					int count = Utilities.countLabel( commentTag, option, t.teamNum );
					hdrList.add( Integer.toString(count) );
				}
				G.Interview i = a==null ? null : a.findInterview(t);
				displayRow( hdrList, i );
			}
		}
		
		if( r.type == G.RubricType.COUNTER ) {
			hdrList.addAll( Arrays.asList(new String[] { "Total", "Count", "Average", "Min", "Max" }) );
	
			displayHdr( hdrList );
			// The rubric's configured bounds are saved because the loop overwrites r.minValue and
			// r.maxValue for each team.
			float minValueSave = r.minValue, maxValueSave = r.maxValue;
	
			for( G.Team t : g.teamList ) {
				hdrList = new ArrayList<String>();
				hdrList.add(makePaddedTeamNum(t.teamNum));
				hdrList.add(t.nickname);
				
				// Each team starts with the bounds swapped (min set to the configured maximum, max
				// to the configured minimum) and both values zeroed, so nothing carries over from
				// the previous team before countCounter fills them. Its return value is shown
				// under Average, values[0] under Total and values[1] under Count.
				r.minValue = maxValueSave;
				r.maxValue = minValueSave;
				r.values[1] = r.values[0] = 0;
				
				float c = Utilities.countCounter( commentTag, t.teamNum, r );
				hdrList.add( Utilities.toString(r.values[0]) );
				hdrList.add( Utilities.toString(r.values[1]) );
				hdrList.add( Utilities.toString(c) );
				hdrList.add( Utilities.toString(r.minValue) );
				hdrList.add( Utilities.toString(r.maxValue) );

				G.Interview i = a==null ? null : a.findInterview(t);
				displayRow( hdrList, i );
			}
		}
		
		sortRowList();
	}
	
	private void displayJudge() {
		displayReset();
		if( g.eventInfo.eventName.length() == 0 ) {
			itemTextViewTitle.setText("No event selected");
			return;
		}
		
		G.AssignmentList al = g.game.periods.periods[g.game.selectedPeriod].assignments;
		// Without a first assignment there is nothing to rearrange, so the screen shows a message
		// and closes.
		if( al.size()==0 || al.get(0)==null ) {
			Toast.makeText( this, "Assignment not available.", Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
			
		itemTextViewTitle.setText("Rearrange Team Order");
		ArrayList<String> hdrList = new ArrayList<String>();
		hdrList.add( "Team" );
		hdrList.add( "Nickname" );
		hdrList.add( "Assign" );

		G.Assignment a = al.get(0);
		// One column per distinct award found in the interviews' topics, labelled by its
		// abbreviation, or by the award name's initials when the abbreviation is blank.
		G.AwardList awardList = makeAwardList( a.interviews );
		for( G.Award z : awardList ) {
			String cell = z.abbreviation.trim();
			if( cell.equals("") )
				cell = awardAbbreviation( z.awardName );
			hdrList.add(cell);
		}

		displayHdr( hdrList );
		
		for( G.Team t : g.teamList ) {
			ArrayList<String> row = new ArrayList<String>();
			row.add(makePaddedTeamNum(t.teamNum));
			row.add( t.nickname );

			G.Interview i = a.findInterview(t);
			// A team with no interview gets blank cells for Assign and for every award column,
			// hence size()+1 blanks.
			if( i==null ) {
				for( int j=0; j<awardList.size()+1; j++ ) {
					row.add("");
				}
			} else {
				row.add("Y");
				for( G.Award z : awardList ) {
					String cell = "";
					// The first topic tied to this award supplies the cell; a rating that parses
					// to zero is shown blank.
					for( G.Topic e : i.topics ) {
						if( e.award == z ) {
							cell = e.calculateRating();
							if( Float.parseFloat(cell)==0 )
								cell="";
							break;
						}
					}
					row.add( cell );
				}
			}
			displayRow( row, i );
		}
		
		sortRowList();
	}

	private void displayInspector() {
		displayReset();
		if( g.eventInfo.eventName.length() == 0 ) {
			itemTextViewTitle.setText("No event selected");
			return;
		}

		itemTextViewTitle.setText("Current Inspection State: " + g.currentState);

		ArrayList<String> hdrList = new ArrayList<String>();
		hdrList.add( "Team" );
		hdrList.add( "Nickname" );
		hdrList.add( "Rank" );
		hdrList.add( "State" );
		hdrList.add( "Queue" );
		hdrList.add( "Assigned RI" );
		if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager ) )
			hdrList.add( "Pending" );

		displayHdr( hdrList );
		
		// Rows come from the inspection map rather than the team list, so only teams with an
		// inspection record appear. Queue position is shown one-based, and a team not in the queue
		// (indexOf -1) gets the sort-last character.
		for( G.Inspection i : g.inspectionMap.values() ) {
			int rank = g.rankings.getRank(i.team.teamNum);
			int queue = g.inspectionQueue.indexOf(i);
			ArrayList<String> row = new ArrayList<String>();
			row.add(makePaddedTeamNum(i.team.teamNum));
			row.add( i.team.nickname );
			row.add( getPaddedInt(rank,0) );
			row.add( i.inspectionState );
			row.add( getPaddedInt(queue,1) );
			row.add( getPaddedStr(i.currentRI) );
			// This condition must match the one that added the Pending header, so each row has as
			// many cells as the header; displayRow checks for a seventh cell before coloring it.
			if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager ) ) {
				int n = Utilities.countPending(i);
				row.add( getPaddedInt(n,0) );
			}
			displayRow( row, null );
		}
		sortRowList();
	}
	
	private void displayTeam() {
		displayReset();
		if( g.eventInfo.eventName.length() == 0 ) {
			itemTextViewTitle.setText("No event selected");
			return;
		}

		itemTextViewTitle.setText(g.eventInfo.eventName);

		ArrayList<String> hdrList = new ArrayList<String>();
		hdrList.add( "Team" );
		hdrList.add( "Nickname" );

		// Rubrics for which rubricHeader returns null get no column.
		for( String e : g.inspectorRubrics ) {
			String h = rubricHeader(e.trim());
			if(h!=null)
				hdrList.add(h);
		}

		displayHdr( hdrList );
		
		for( G.Inspection i : g.inspectionMap.values() ) {
			ArrayList<String> row = new ArrayList<String>();
			row.add(makePaddedTeamNum(i.team.teamNum));
			row.add( i.team.nickname );
			
			// Skips the same rubrics as the header loop so cells stay under their headers;
			// responses are keyed by the rubric's position in the full list, not by its column.
			for( int rr=0; rr<g.inspectorRubrics.size(); rr++ ) {
				String r = Integer.toString(rr);
				String txt = rubricHeader(g.inspectorRubrics.get(rr).trim());
				if(txt==null)
					continue;
				String val = i.inspectorResponses.get(r);
				if( val == null )
					val = "";
				row.add(val);
			}
			displayRow( row, null );
		}
		sortRowList();
	}
	
	private void displayOtherRoles() {
		displayReset();

		if( g.eventInfo.eventName.length() == 0 ) {
			itemTextViewTitle.setText("No event selected");
			return;
		}

		itemTextViewTitle.setText(g.eventInfo.eventName);

		ArrayList<String> hdrList = new ArrayList<String>();
		hdrList.add( "Team" );
		hdrList.add( "Nickname" );
		hdrList.add( "Rank" );
		hdrList.add( "Location" );
		hdrList.add( "Year" );

		displayHdr( hdrList );
		
		for( G.Team t : g.teamList ) {
			int rank = g.rankings.getRank(t.teamNum);
			ArrayList<String> row = new ArrayList<String>();
			row.add(makePaddedTeamNum(t.teamNum));
			row.add( t.nickname );
			row.add( getPaddedInt(rank,0) );
			row.add( t.location );
			row.add( t.rookieSeason );
			displayRow( row, null );
		}
		sortRowList();
	}

	/**
	 * Right-aligns a number in three characters so string sorting matches numeric order: rank 7
	 * with gap 0 gives "  7", and queue index 0 with gap 1 gives "  1". A negative input gives the
	 * sort-last character, and only the last three characters are kept, so 1234 yields "234".
	 */
	private String getPaddedInt( int n, int gap ) {
		String stg=delStr;
		if( n>=0 ) {
			String s = "   "+Integer.toString(n+gap);
			stg = s.substring(s.length()-3);
		}
		return stg;
	}
	
	/**
	 * An empty string becomes the sort-last character so unassigned entries sort after named ones
	 * when ascending.
	 */
	private String getPaddedStr( String s ) {
		s = s.equals("") ? delStr : s;
		return s;
	}

	/**
	 * Picks the State cell background. Recheck, Reinspect and Eliminated take priority; otherwise
	 * a team at or beyond the event's current state is green, one state behind is yellow, and
	 * further behind is red. With the current index 4, a team at 4 is green, at 3 yellow, at 2
	 * red. Teams with no inspection are grey.
	 */
	private int getInspectionColor( G.Team t ) {
		int qcurrState=g.getInspectionIndex(g.currentState);
		
		G.Inspection i = g.inspectionMap.find(t);
		if( i==null )
			return R.drawable.select_grey;
		
		int qstate=g.getInspectionIndex(i.inspectionState);
		
		if( i.inspectionCheck.equals("Recheck") )
			return R.drawable.select_pink;
		else if( i.inspectionCheck.equals("Reinspect") )
			return R.drawable.select_red;
		else if( i.inspectionState.equals("Eliminated") )
			return R.drawable.select_purple;
		
		if( qstate>=qcurrState )
			return R.drawable.select_green;
		else if(qstate>=qcurrState-1)
			return R.drawable.select_yellow;
		else
			return R.drawable.select_red;
	}

	private void displayReset() {
		itemHdr.removeAllViews();
		itemTable.removeAllViews();
		// New map and list every rebuild, so handlers never see rows from an earlier table.
		mapViewToRow = new HashMap<>();
		rowList = new ArrayList<RowInTable>();
	}

	private OnClickListener onClickListenerSort = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped cell's position among the header cells is the column; tapping the sorted
			// column again flips the direction, and a new column starts ascending.
			int col = Arrays.asList(header.colItem).indexOf(v);
			if( sortCol == col )
				sortOrder = -sortOrder;
			else {
				sortCol=col;
				sortOrder=1;
			}
			System.out.println( "onTouchListenerSort: col:" + col + "; sortOrder:" + sortOrder );
			sortRowList();
		}
	};

	@TargetApi(11)
	private void displayHdr( ArrayList<String> arrayList ) {
		// The header goes into rowList first, which is why sortRowList skips index 0, and its
		// zero-height copy becomes itemTable child 0 so the two stay aligned.
		header = makeRow( arrayList, true, false );
		header.interview = null; 
		header.team = null;
		for( View v : header.colItem ) {
			v.setOnClickListener(onClickListenerSort);
		}

		mapViewToRow.put(header.rowItem, header);
		rowList.add(header);
		itemHdr.addView(header.rowItem);

		RowInTable rh = makeRow( arrayList, true, true );
		itemTable.addView(rh.rowItem);
	}

	@TargetApi(11)
	private void displayRow( ArrayList<String> arrayList, G.Interview i ) {
		RowInTable r = makeRow( arrayList, false, false );
		r.interview = i;
		// The team number cell is padded, so it is trimmed before the team is looked up.
		r.team = g.teamList.findTeam(r.colText[0].trim());

		mapViewToRow.put(r.rowItem, r);
		rowList.add(r);
		
		// Teams the user has personally marked get an orange nickname cell.
		if( g.markedTeamList.contains(r.team) )
			r.colItem[1].setBackgroundResource(R.drawable.select_orange);
		
		if( iRubric==null ) {
			// Team number cells are red for teams in g.queuing, otherwise yellow for teams in
			// g.queuingSoon.
			if( g.queuing.contains(r.team) )
				r.colItem[0].setBackgroundResource(R.drawable.select_red);
			else if( g.queuingSoon.contains(r.team) )
				r.colItem[0].setBackgroundResource(R.drawable.select_yellow);
			
			// Columns 3, 5 and 6 are State, Assigned RI and Pending in the layout built by
			// displayInspector. The FTA has no Pending column.
			if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager | Role.FTA ) ) {
				int color = getInspectionColor(r.team);
				r.colItem[3].setBackgroundResource(color);
				
				G.Inspection insp = g.inspectionMap.find(r.team);
				if( insp.currentRI.equals(g.userName) )
					r.colItem[5].setBackgroundResource(R.drawable.select_lightblue);

				if( r.colItem.length>6 && Utilities.getComplianceSignatureNote(r.team.teamNum)!=null )
					r.colItem[6].setBackgroundResource(R.drawable.select_green);
				else if( r.colItem.length>6 && Utilities.countPending(insp)==0 )
					r.colItem[6].setBackgroundResource(R.drawable.select_yellow);
			}
			
			// In the judge table a completed interview turns the nickname green, and the Assign
			// cell is light blue for every team that has an interview.
			if( g.role.test(Role.Judge) ) {
				if( i != null ) {
					if( i.state.equals(G.Interview.stateComplete) )
						r.colItem[1].setBackgroundResource(R.drawable.select_green);
					r.colItem[2].setBackgroundResource(R.drawable.select_lightblue);
				}
			}
		}
		
		itemTable.addView(r.rowItem);

		// The zero-height copy in itemHdr makes the header measure this row's cell widths too.
		RowInTable rh = makeRow( arrayList, false, true );
		itemHdr.addView(rh.rowItem);
	}
		
	private TextView makeTextItem( String text, boolean bold ) {
		TextView item = new TextView(g);
		item.setText(text);
		item.setTextColor(Color.BLACK);
		item.setTextSize(20);
		if( bold )
			item.setTypeface(null, Typeface.BOLD);
		item.setPadding( 10, 2, 10, 2 );
		return item;
	}
	
    /**
     * Saves the judge's order before leaving, then opens the team page for the tapped row.
     */
    OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			RowInTable rit = mapViewToRow.get(v);
			System.out.println( "onClickListener: Team:" + rit.team.teamNum );
			updateAssignment();
			Utilities.startActivity(act, TeamPage.class, rit.team.teamNum);
		}
    };

    OnLongClickListener onLongClickListener = new OnLongClickListener() {
		@SuppressLint("InflateParams") @Override
		public boolean onLongClick(View v) {
			ritClicked = mapViewToRow.get(v);
			System.out.println("GestureListener: onLongPress : Team:" + ritClicked.team.teamNum );

			alertDialog = new AlertDialog.Builder(act).create();
			LayoutInflater inflater = act.getLayoutInflater();
			// The dialog content comes from a layout resource; buttons not available to the role
			// are hidden with GONE so they take no space.
			View d = inflater.inflate(R.xml.dialog_select, null);

			Button teamDetails = (Button) d.findViewById(R.id.selectTeamDetails);
			teamDetails.setOnClickListener(onClickSelect);

			Button personalMark = (Button) d.findViewById(R.id.selectPersonalMark);
			personalMark.setOnClickListener(onClickSelect);
			
			if( g.markedTeamList.contains(ritClicked.team) )
				personalMark.setText("Unmark team");
			
			Button inspectTeam = (Button) d.findViewById(R.id.selectInspectTeam);
			if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector) ) {
				inspectTeam.setOnClickListener(onClickSelect);
			} else if( g.role.test(Role.Judge) ) {
				if( Utilities.checkTeamAssignment(ritClicked.team.teamNum) ) {
					inspectTeam.setOnClickListener(onClickSelect);
					inspectTeam.setText("Interview Team");
				} else {
					inspectTeam.setVisibility(View.GONE);
				}
			} else {
				inspectTeam.setVisibility(View.GONE);
			}

			Button inspectionState = (Button) d.findViewById(R.id.selectInspectionState);
			if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager | Role.FTA ) )
				inspectionState.setOnClickListener(onClickSelect);
			else
				inspectionState.setVisibility(View.GONE);

			Button inspectionLog = (Button) d.findViewById(R.id.selectInspectionLog);
			if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager) )
				inspectionLog.setOnClickListener(onClickSelect);
			else
				inspectionLog.setVisibility(View.GONE);

			int []list = {R.id.selectStationA, R.id.selectStationB, R.id.selectStationC, R.id.selectStationD};
			// Queue managers see one button per station, up to g.teamsPerPage of the four. Each
			// station's background comes from its own 4-bit field of the station state, masked to
			// two bits: for 0x0120, station A reads 0 (whitesmoke), B reads 2 (yellow) and C reads
			// 1 (green).
			if( g.role.test(Role.QueueManager) ) {
				int stationState = getStationStateByTeam(ritClicked.team);
				int []color = {
						R.drawable.solid_whitesmoke,
						R.drawable.select_green_pad,
						R.drawable.select_yellow_pad,
						R.drawable.select_red_pad
						};
				for( int i=0; i<4; i++ ) {
					Button b = (Button)d.findViewById(list[i]);
					if( i<g.teamsPerPage ) {
						b.setOnClickListener(onClickFlagStation);
						b.setBackgroundResource(color[(stationState>>(i*4))&3]);
					} else {
						b.setVisibility(View.GONE);
					}
				}
			} else {
				for( int i=0; i<4; i++ ) {
					Button b = (Button)d.findViewById(list[i]);
					b.setVisibility(View.GONE);
				}
			}
						
			Button selectCancel = (Button) d.findViewById(R.id.selectCancel);
			selectCancel.setOnClickListener(onClickSelect);
			
			TextView selectText = (TextView) d.findViewById(R.id.textMsg);
			selectText.setText("Team " + ritClicked.team.teamNum + ": " + ritClicked.team.nickname);

			alertDialog.setView(d);
			alertDialog.show();

			return true;
		}
    };

	/**
	 * Returns 0 for every team, so each station button gets the first background in the long-press
	 * dialog.
	 */
	private int getStationStateByTeam(G.Team t) {
		int stationState = 0;  // assume not queued.
		return stationState;
	}

    OnLongClickListener onLongClickListenerTitle = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Utilities.startActivity(act, MatchAddChange.class, "");
			return true;
		}
    };

    OnClickListener onClickSelect = new OnClickListener() {
  		@Override
		public void onClick(View v) {
			// The dialog closes for every button; Cancel matches no case below, so closing is all
			// it does.
			alertDialog.dismiss();
			
	    	switch (v.getId()) {
			case R.id.selectTeamDetails:
	   		   	Utilities.startActivity(act, TeamPage.class, ritClicked.team.teamNum);
				break;
			case R.id.selectPersonalMark:
				// Toggles the personal mark and repaints the nickname cell at once, without
				// rebuilding the table.
				G.Team team = g.teamList.findTeam(ritClicked.team.teamNum);
				if( g.markedTeamList.contains(team) )
					g.markedTeamList.remove(team);
				else
					g.markedTeamList.add(team);
				int color = g.markedTeamList.contains(team) ? R.drawable.select_orange : R.color.whiteSmoke;
				ritClicked.colItem[1].setBackgroundResource(color);
				break;
	   		case R.id.selectInspectTeam:
	    	   	Utilities.startActivity(act, PitInterview.class, ritClicked.team.teamNum);
	    	   	break;
	   		case R.id.selectInspectionLog:
	    	   	Utilities.startActivity(act, InspectionLog.class, ritClicked.team.teamNum);
	    	   	break;
	   		case R.id.selectInspectionState:
	    	   	Utilities.startActivity(act, InspectionState.class, ritClicked.team.teamNum);
	    	   	break;
	    	}
		}
    };
    
    private OnClickListener onClickFlagStation = new OnClickListener() {
		@Override
		public void onClick(View v) {
			alertDialog.dismiss();
			// Only the four station buttons set a station and save; any other id returns without
			// saving.
			switch( v.getId() ) {
			case R.id.selectStationA:
				g.qStation=0;
				break;
			case R.id.selectStationB:
				g.qStation=1;
				break;
			case R.id.selectStationC:
				g.qStation=2;
				break;
			case R.id.selectStationD:
				g.qStation=3;
				break;
			default:
				return;
			}
			g.savePitGame();
		}
    };
	
	/**
	 * Rebuilds the judge's interview list in the order the rows are currently shown, so sorting
	 * the table is how the interview order is rearranged. Rows without an interview are left out.
	 * A period without an assignment has no order to keep.
	 */
	private void updateAssignment() {
		if( g.role.test(Role.Judge) && g.game.periods.periods[g.game.selectedPeriod].assignments.size()>0 ) {
			G.InterviewList interviewList = g.new InterviewList();
			for( RowInTable ril : rowList ) {
				if( ril.interview != null )
					interviewList.add(ril.interview);
			}
			g.game.periods.periods[g.game.selectedPeriod].assignments.get(0).interviews = interviewList;
			g.savePitGame();
		}
	}
	
	private String rubricHeader( String text ) {
		// Returns null, meaning no column, for text starting with "<<<" and for text that rsplit
		// on '?' leaves as a single piece.
		if( text.length() > 3 && text.substring(0, 3).equals("<<<") )
			return null;

		String[] commentText = Utilities.rsplit(text, '?');
		if( commentText.length == 1 )
			return null;

		// When the part before the '?' holds a '|', the text before the first '|' is the header:
		// "A|B|C" gives "A".
		commentText = commentText[0].split("\\|",2);
		if( commentText.length > 1 )
			return commentText[0];

		// Otherwise text shorter than 12 characters is used whole, and longer text is reduced to
		// its first word.
		if( text.length() < 12 )
			return text;

		return commentText[0].split(" ")[0];
	}

	/**
	 * Builds initials from words that begin with a letter: "Excellence in Engineering Award" gives
	 * "EiEA", words starting with a digit add nothing, and the empty pieces left by repeated
	 * spaces are skipped.
	 */
	private String awardAbbreviation( String awardName ) {
		String abbrev="";
		
		String[] words = awardName.split(" ");
		for( String e : words ) {
			if( e.isEmpty() )
				continue;
			char c = e.charAt(0);
			if( Character.isLetter(c) )
				abbrev += c;
		}
		return abbrev;
	}

	/**
	 * Collects each distinct award in the order first met across all interviews; topics without an
	 * award are logged and skipped.
	 */
	private G.AwardList makeAwardList( G.InterviewList interviewList ) {
		G.AwardList awardList = g.new AwardList();
		for( G.Interview interview : interviewList ) {
			for( G.Topic e : interview.topics ) {
				if( e.award == null ) {
					System.out.println("makeAwardList: topic.award == null");
					continue;
				}
				if( awardList.contains(e.award) )
					continue;
				awardList.add(e.award);
			}
		}
		return awardList;
	}

	@TargetApi(11)
	private RowInTable makeRow( ArrayList<String> arrayList, boolean bold, boolean hidden ) {
		RowInTable r = new RowInTable();

		r.colText = arrayList.toArray( new String[arrayList.size()] );
		r.colItem = new View[arrayList.size()];
		r.rowItem = new TableRow(g);

		for( int i=0; i<arrayList.size(); i++ ) {
			r.colItem[i] = makeTextItem( r.colText[i], bold );
			// Hidden rows are zero height and get no listeners, so they only serve to size columns
			// and never react to taps.
			int height=hidden ? 0 : LayoutParams.WRAP_CONTENT;
			r.rowItem.addView(r.colItem[i], LayoutParams.WRAP_CONTENT, height);
		}
		if(!hidden) {
			r.rowItem.setOnClickListener(onClickListener);
			r.rowItem.setOnLongClickListener(onLongClickListener);
		}
		
		return r;
	}

    /**
     * Right-aligns the team number in five characters so string sorting matches numeric order:
     * "254" becomes "  254" and "1234" becomes " 1234". displayRow trims the padding off again to
     * find the team.
     */
    private String makePaddedTeamNum(String teamNum) {
    	teamNum = "\t    "+teamNum;
    	return teamNum.substring(teamNum.length()-5);
    }

    /**
     * Rebuilds the whole table for the current role whenever the getUpdate broadcast arrives.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("TeamAttributes BroadcastReceiver");
            displayAllRoles();
        }
    };

}
