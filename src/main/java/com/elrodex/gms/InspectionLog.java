/*
 * Shows one team's inspection history as a sortable two-table log. The team number comes from an
 * intent extra, and the header text is filled from the application-wide G object. On each resume
 * or received broadcast, displayAll rebuilds every row from the team's inspection log. Each LogRow
 * carries two TableRows: a zero-height one for the header table and a visible one for the main
 * table, so both tables share column widths. Header taps change sortCol and sortOrder, then
 * re-sort and re-add the already built rows through CompareLogRow.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InspectionLog extends Activity {
	private G g;
	private String teamNumStr;
	private Activity act;

	/**
	 * sortCol indexes headerText, with 0 as the time column. compare multiplies its result by
	 * sortOrder, so the starting -1 lists the newest entries first.
	 */
	private int sortCol = 0, sortOrder = -1;
	/**
	 * The sorted column's label carries a leading arrow character. onClickListenerSort adds and
	 * strips that first character and finds the tapped column by exact text, so the labels must
	 * stay distinct.
	 */
	private String[] headerText = new String[] { "\u25B2Time ", "Inspector", "Type", "Details" };

	private TextView itemTitle, itemNickname, itemLocation, itemRookieYear;
	private LogRowList logRowList;
	/**
	 * Maps each thumbnail ImageView to its note so noteClicked can find the file. buildLogRowList
	 * replaces the map on every rebuild, which drops views from earlier builds.
	 */
	private Map<ImageView, G.Note> mapImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspection_log);
		g = (G) getApplicationContext();
	    act = this;

	    Intent myIntent = getIntent();
		teamNumStr = myIntent.getStringExtra("com.elrodex.gms.extra.TEAM");
		System.out.println("InspectionLog onCreate: teamNumStr " + teamNumStr);
		
		// After the activity is recreated, g's data is reloaded with the saved password before
		// findTeam reads g.teamList.
		if(savedInstanceState != null) {
			g.password = savedInstanceState.getString("password");
			g.loadPitGame(g.password);	
			System.out.println("InspectionLog onCreate restored: " + g.teamList.size());
		}
		
		G.Team team = g.teamList.findTeam(teamNumStr);

		itemTitle = (TextView) findViewById(R.id.textTitle);
		itemNickname = (TextView) findViewById(R.id.textNickname);
		itemLocation = (TextView) findViewById(R.id.textLocation);
		itemRookieYear = (TextView) findViewById(R.id.textRookieYear);

		itemTitle.setText("Team: " + teamNumStr);
		itemNickname.setText(team.nickname);
		itemLocation.setText(team.location);
		itemRookieYear.setText("Started: " + team.rookieSeason);

		itemTitle.setOnLongClickListener(textItemLongClicked);
		itemNickname.setOnLongClickListener(textItemLongClicked);
		itemLocation.setOnLongClickListener(textItemLongClicked);
		itemRookieYear.setOnLongClickListener(textItemLongClicked);

		LinearLayout llButtons = (LinearLayout) findViewById(R.id.linearLayoutButtonsHdr);
		// Expert mode hides the header buttons, but clicks and long clicks on the title texts
		// still lead to the other team screens.
		llButtons.setVisibility(g.expertMode ? View.GONE : View.VISIBLE);

	    Utilities.ndefInitialize(act); // set up NFC
	}

	@Override
	protected void onStart() {
		System.out.println("InspectionLog: onStart");
		super.onStart();
		// One receiver is registered for two actions. The single unregisterReceiver in onStop
		// removes both, so updates only redraw while the activity is started.
		registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
		registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getFile"));
	}

	@Override
	protected void onStop() {
		System.out.println("InspectionLog: onStop");
		super.onStop();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("InspectionLog: onResume");
		// Rebuilds the whole table on every resume, so changes made on other screens appear when
		// returning here.
		displayAll();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		System.out.println("InspectionLog: onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);
		// The password is saved so that onCreate can call loadPitGame with it after recreation.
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
    
	/**
	 * The four team text views and the details button all open TeamDetails, the comments button
	 * opens MatchNotes, and other view ids are ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.textLocation:
		case R.id.textNickname:
		case R.id.textRookieYear:
		case R.id.textTitle:
		case R.id.buttonTeamDetails:
			Utilities.startActivity(act, TeamDetails.class, teamNumStr);
			break;
		case R.id.buttonComments:
			Utilities.startActivity(act, MatchNotes.class, teamNumStr);
			break;
		}
	}

	

	
	/*********************************************************************
	 * BroadcastReceiver
	 *********************************************************************/
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent myIntent) {
			// Either broadcast triggers a full rebuild and redisplay, which replaces all rows and
			// the thumbnail map.
			displayAll();
		}
	};

	
	
	/*********************************************************************
	 * View
	 *********************************************************************/
	TextView makeTextItem(String text, boolean isHeader) {
		TextView textItem = new TextView(g);
		textItem.setText(text);
		textItem.setTextColor(Color.BLACK);
		textItem.setTextSize(16);
		if (isHeader)
			textItem.setTypeface(null, Typeface.BOLD);
		textItem.setPadding(10, 2, 10, 2);
		return textItem;
	}

	/**
	 * Rows built with hidden get height 0: they keep column widths in step between the two tables
	 * without being seen. Only visible header cells get the sort listener.
	 */
	TableRow makeRow(String[] rowText, boolean isHeader, boolean hidden) {
		TableRow row = new TableRow(g);
		int h = hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
		for (int i = 0; i < rowText.length; i++) {
			TextView ti = makeTextItem(rowText[i], isHeader);
			row.addView(ti, ViewGroup.LayoutParams.WRAP_CONTENT, h);
			if(isHeader && !hidden) ti.setOnClickListener(onClickListenerSort);
		}
		return row;
	}

	/**
	 * Text notes and notes whose fileName is "Deleted" show only their text. Other notes get a
	 * vertical layout with the text above a clickable thumbnail. Video notes pass true to
	 * setThumbnail, Picture and Draw pass false, and any other type gets an ImageView with no
	 * thumbnail set.
	 */
	private View buildNoteItem(G.Note note, LogRow logRow) {
		View view;
		TextView textItem = makeTextItem(note.text, false);
		if(note.type.equals("Text") || note.fileName.equals("Deleted")) {
			view = textItem;
		} else {
			LinearLayout ll = new LinearLayout(g);
			ll.setOrientation(LinearLayout.VERTICAL);
			textItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,	LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.addView(textItem);

			ImageView imageView = new ImageView(g);
			imageView.setId(g.generateViewId());
			if(note.type.equals("Picture") || note.type.equals("Draw")) {
				Utilities.setThumbnail(note.fileName, imageView, false);
			} else if(note.type.equals("Video")) {
				Utilities.setThumbnail(note.fileName, imageView, true);
			}
			imageView.setOnClickListener(noteClicked);
			// addLogRowNote calls this method twice, so the hidden and the visible ImageView both
			// map to the same note.
			mapImage.put(imageView, note);
			
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,	LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.addView(imageView);
			view = ll;
		}
		return view;
	}
	
    View.OnClickListener noteClicked = new View.OnClickListener() {
    		public void onClick(View view) {
    			G.Note note = mapImage.get(view);
    			// If the file exists locally, .jpg and .png files open as images and .mp4 files as
    			// video, while other extensions do nothing. If it is missing, the user is told to
    			// wait and a getFile request for notes/<fileName> is queued.
    			if(note.file().exists()) {
    		        if(note.fileName.endsWith(".jpg") || note.fileName.endsWith(".png")) {
    		            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    		            intent.setDataAndType(Utilities.getUri(act, note.file()), "image/*");
    		            // The read-permission flag lets the viewing app open the URI returned by
    		            // getUri.
    		            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		            act.startActivity(intent);
    		        } else if(note.fileName.endsWith(".mp4")) {
    		            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    		            intent.setDataAndType(Utilities.getUri(act, note.file()), "video/mp4");
    		            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		            act.startActivity(intent);
    		        }
    			} else {
    				System.out.println("InspectionLog: requesting file " + note.fileName);
					Toast.makeText(act, "Requesting image file.  Please wait", Toast.LENGTH_LONG).show();
					new NetTask.NetRequest("getFile", "notes/" + note.fileName).insert(0);
    			}
    		}
    };
    
	/*********************************************************************
	 * Data
	 *********************************************************************/

	private LogRow newLogRow(G.InspectionLogEntry entry) {
		LogRow logRow = new LogRow();
		logRow.time = entry.time;
		logRow.userId = entry.userId;
		logRow.type = entry.changeType;
		// entry.time is in seconds; multiplying by the long 1000L keeps the millisecond value from
		// overflowing int. The format yields a weekday and 12-hour time, for example "Tue 02:05
		// PM".
		Date date = new Date(entry.time * 1000L);
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat("EEE hh:mm a", Locale.getDefault());
		logRow.dateStr = formatter.format(date);
		return logRow;
	}
	
	@SuppressWarnings("unchecked")
	private void buildLogRowList(G.Inspection inspection) {
		logRowList = new LogRowList();
		mapImage = new HashMap<>();
		// An empty log yields one placeholder row with a single cell. Its string fields are set to
		// "" so that CompareLogRow's compareTo calls never see null; its time stays 0.
		if (inspection.log.size() == 0) {
			LogRow logRow = new LogRow();
			logRow.details = "";
			logRow.type = "";
			logRow.userId = "";
			logRow.dateStr = "";
			String[] rowText = new String[] { "(No Log Data)" };
			logRow.trHdr = makeRow(rowText, false, true);
			logRow.trTable = makeRow(rowText, false, false);
			logRowList.add(logRow);
		} else {
			// Each known changeType builds its own details text. Entries of any other type add no
			// row, and neither do Note entries for a team without a note list.
			for (G.InspectionLogEntry entry : inspection.log) {
				LogRow logRow = newLogRow(entry);
				if (entry.changeType.equals("Weight")) {
					// A Weight entry's data is a String array with at least three values: robot,
					// red bumper and blue bumper.
					String data[] = (String[]) entry.changeData;
					logRow.details = String.format(Locale.getDefault(),"New weights are: Robot: %s, Red bumper: %s, Blue bumper: %s", data[0], data[1], data[2]);
					addLogRow(logRow);
				} else if (entry.changeType.equals("State")) {
					String data = (String) entry.changeData;
					if (data.length() == 0) 
						data = "Cleared";
					logRow.details = "State changed to " + data;
					addLogRow(logRow);
				} else if (entry.changeType.equals("Extras")) {
					String data = (String) entry.changeData;
					// Extras entries are listed under the type "Config", and an empty value reads
					// as "Reset".
					logRow.type = "Config";
					logRow.details = data.length() == 0 ? "Reset" : "Changed to " + data;
					addLogRow(logRow);
				} else if (entry.changeType.equals("Inspector")) {
					String data = (String) entry.changeData;
					if (data.length() == 0) 
						logRow.details = "Assignment ended";
					else 
						logRow.details = "RI " + data + " assigned";
					addLogRow(logRow);
				} else if (entry.changeType.equals("Queue")) {
					String data = (String) entry.changeData;
					if (data.length() == 0) 
						logRow.details = "Removed from inspection queue";
					else 
						logRow.details = "Added to inspection queue in position " + Utilities.externalRepresentation(data);
					addLogRow(logRow);
 				} else if (entry.changeType.equals("Note")) {
					String data = (String) entry.changeData;
					// Note data is comma-separated. Item 0 must parse as an int, items 1 and 2
					// feed the lookup, and item 4 is optional. For example, "120,Text,a,b" has
					// four items, so to is "".
					String items[] = data.split(",");
					G.NoteList noteList = g.noteListMap.find(inspection.team.teamNum);
					if(noteList != null) {
						int time = Integer.parseInt(items[0]);
						String to = items.length > 4 ? items[4] : "";
						G.Note note = noteList.find(time, items[1], items[2], to);
						if(note != null) {
							logRow.details = note.text;
							addLogRowNote(logRow, note);
						} else {
							logRow.details = "Type " + items[1] + " " + to;
							addLogRow(logRow);
						}
					}
				} else if (entry.changeType.equals("Checklist")) {
					// A Checklist entry maps checklist id strings to their checked values. Each id
					// becomes a rubric line followed by a "[Checked ==> value]" line, in the map's
					// key order, and trim removes the final newline.
					Map<String, String> data = (Map<String, String>) entry.changeData;
					logRow.details = "";
					for(String checkid : data.keySet()) {
						int cid = Integer.parseInt(checkid);
						logRow.details += String.format(Locale.getDefault(), "%s\n[Checked ==> %s]\n", g.inspectorRubrics.get(cid), data.get(checkid));
					}
					logRow.details = logRow.details.trim();
					addLogRow(logRow);
				}
			}
		}
	}

	private void addLogRow(LogRow logRow) {
		// The four cells follow the headerText order, so CompareLogRow's column numbers match what
		// is shown.
		String[] rowText = new String[] { logRow.dateStr, logRow.userId, logRow.type, logRow.details };
		logRow.trHdr = makeRow(rowText, false, true);
		logRow.trTable = makeRow(rowText, false, false);
		logRowList.add(logRow);
	}

	private void addLogRowNote(LogRow logRow, G.Note note) {
		// A View can have only one parent, so the note view is built separately for the hidden row
		// (height 0) and the visible row.
		String[] rowText = new String[] { logRow.dateStr, logRow.userId, logRow.type };
		logRow.trHdr = makeRow(rowText, false, true);
		View viewItem = buildNoteItem(note, logRow);
		logRow.trHdr.addView(viewItem, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		logRow.trTable = makeRow(rowText, false, false);
		viewItem = buildNoteItem(note, logRow);
		logRow.trTable.addView(viewItem, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		logRowList.add(logRow);
	}
	
	private void displayLogRowList() {
		// Sorting reorders the existing LogRows, so a header tap re-sorts without rebuilding them.
		// removeAllViews detaches the old rows first, which lets the same TableRows be added
		// again.
		Collections.sort(logRowList, new CompareLogRow());
	    TableLayout header = (TableLayout) findViewById(R.id.tableHdr);
	    TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
		header.removeAllViews();
		table.removeAllViews();
		// The header table shows the real header row over hidden data rows, and the main table
		// holds a hidden header row over visible data rows. This way each table's column widths
		// account for both the labels and the data.
		header.addView(makeRow(headerText, true, false));
		table.addView(makeRow(headerText, true, true));
		for (LogRow logRow : logRowList) {
			header.addView(logRow.trHdr);
			table.addView(logRow.trTable);
		}
	}

	class LogRowList extends ArrayList<LogRow> {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Holds the sort keys (time, userId, type, details) together with the paired hidden and
	 * visible rows for one log entry.
	 */
	class LogRow {
		String details, type, userId, dateStr;
		int time;
		TableRow trHdr = null, trTable = null;
	}

	private void displayAll() {
		// buildLogRowList must run before displayLogRowList, since it replaces logRowList and
		// mapImage with fresh rows.
		G.Inspection inspection = g.inspectionMap.find(teamNumStr);
		buildLogRowList(inspection);
		displayLogRowList();
	}

	/*********************************************************************
	 * Comparator
	 *********************************************************************/
	class CompareLogRow implements Comparator<LogRow> {
		@Override
		public int compare(LogRow l1, LogRow l2) {
			int r;
			switch (sortCol) {
			case 1:
				r = l1.userId.compareTo(l2.userId);
				break;
			case 2:
				r = l1.type.compareTo(l2.type);
				break;
			case 3:
				r = l1.details.compareTo(l2.details);
				break;
			default:
				// With times 100 and 200, r is -100; with sortOrder -1 this becomes 100, so the
				// entry at 200 sorts first.
				r = l1.time - l2.time;
				break;
			}
			// The text columns use String.compareTo, so they sort case-sensitively by character
			// code.
			return sortOrder * r;
		}
	}

	private View.OnClickListener onClickListenerSort = new View.OnClickListener() {
		public void onClick(View viewItem) {
			String text = (String) (((TextView) viewItem).getText());
			int newSortCol;
			for (newSortCol = 0; newSortCol < headerText.length; newSortCol++)
				if (headerText[newSortCol].equals(text))
					break;
			// Tapping the current column flips the order and swaps its leading arrow. Tapping
			// another column strips the arrow from the old label, then prefixes the new one. Time
			// starts descending and the other columns ascending; for example, tapping Inspector
			// from the default turns "▲Time " into "Time " and sets sortOrder to 1.
			if (sortCol == newSortCol) {
				sortOrder = -sortOrder;
				String c = sortOrder < 0 ? G.upArrow : G.downArrow;
				headerText[sortCol] = c + headerText[sortCol].substring(1);
			} else {
				headerText[sortCol] = headerText[sortCol].substring(1);
				sortCol = newSortCol;
				sortOrder = sortCol == 0 ? -1 : 1;
				String c = sortOrder < 0 ? G.upArrow : G.downArrow;
				headerText[sortCol] = c + headerText[sortCol];
			}
			System.out.println("onTouchListenerSort: col:" + newSortCol + "; sortOrder:" + sortOrder);
			// Only re-sorts and redisplays; the visible header row is rebuilt from headerText, so
			// the new arrow shows.
			displayLogRowList();
		}
	};

	View.OnLongClickListener textItemLongClicked = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// A long press on any of the four title texts opens MatchNotes, while a plain click on
			// them opens TeamDetails.
			Utilities.startActivity(act, MatchNotes.class, teamNumStr);
			return true;
		}
	};


}
