/*
 * Lets the user pick the event to manage. If an event is already set, a dialog asks whether to
 * keep it or change it. Changing runs GetEventListTask, which fills eventList off the UI thread;
 * displayAll then draws a header row and event rows sorted by sortCol and sortOrder. Tapping a
 * header re-sorts, and tapping a row sets selectedEvent and recolors the rows. Confirm resets G's
 * game data when a different event is picked, and the back path returns RESULT_OK only if an event
 * name is set.
 */
package com.elrodex.gms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SelectEvent extends Activity
{
		private G g;
		private Activity act;
		
		class Event
		{
			String eventName   = "";
			String eventType   = "";
			String dates       = "";
			String venue       = "";
			String location    = "";
			String address     = "";
			String matchResultURL = "";
			String standingsURL = "";
			String awardsURL = "";
			String teams       = "";

			/**
			 * Reads one record as ten lines in this fixed order; at end of stream readLine returns
			 * null, so a short record leaves null fields.
			 */
			Event read(BufferedReader in) throws IOException
			{
				eventName   = in.readLine();
				eventType   = in.readLine();
				dates       = in.readLine();
				venue       = in.readLine();
				location    = in.readLine();
				address     = in.readLine();
				matchResultURL = in.readLine();
				standingsURL = in.readLine();
				awardsURL = in.readLine();
				teams       = in.readLine();
				return this;
			}

			String getEventCode()
			{
				String code = "";
				// Uses the sixth "/"-separated piece of the results URL when there is one, else
				// the name without spaces, hyphens, commas, periods and slashes, so "A-B, C."
				// gives "ABC".
				String[] splits = matchResultURL.split("/");
				if (splits.length > 5)
					code = splits[5];
				else
					code = eventName.replace(" ", "").replace("-","").replace(",","").replace(".","").replace("/","");
				return code;
			}

			String getType()
			{
				String type = "";
				// The first known phrase contained in eventType wins, so "X District Event" shows
				// as "District Event"; other types show in full.
				String[] knownTypes = { "District Event", "District Championship" };
				for (String s : knownTypes)
					if (eventType.contains(s))
					{
							type = s;
							break;
					}
				if (type.length() == 0)
					type = eventType;
				return type;
			}

			String startDateStr()
			{
				String str = "";
				// Only a five-part date is rearranged as part 1 (trimmed), part 0, part 4, so
				// "12-Mar-14-Mar-2015" becomes "Mar-12-2015", which startDate parses; other text
				// is returned as is.
				String[] splits = dates.split("-");
				if (splits.length == 5)
					str = splits[1].trim() + "-" + splits[0] + "-" + splits[4];
				else
					str = dates;
				return str;
			}

			Date startDate() throws ParseException
			{
				SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyy", Locale.getDefault());
				return sdf.parse(startDateStr());
			}
		}
		
		public class EventList extends ArrayList<Event>
		{
	    public EventList read(BufferedReader in) throws IOException
	    {
				// The first line gives the record count; a non-numeric line makes parseInt throw
				// NumberFormatException.
				int n = Integer.parseInt(in.readLine());
				for (int i = 0; i < n; i++)
					add(new Event().read(in));
				return this;
	    }
		}

		class CompareEvent implements Comparator<Event>
		{
				@Override
				public int compare(Event e1, Event e2)
				{
					int cmp = 0;
					try
					{
						switch (sortCol)
						{
						// sortOrder flips each comparison for descending order; a date that fails
						// to parse, or a column outside 0 to 3, compares as equal.
						case 0: return sortOrder * e1.startDate().compareTo(e2.startDate());
						case 1: return sortOrder * e1.eventType.compareTo(e2.eventType);
						case 2: return sortOrder * e1.eventName.compareTo(e2.eventName);
						case 3: return sortOrder * e1.location.compareTo(e2.location);
						}
					}
					catch (ParseException e) { }
					return cmp;
				}
		}

		private TableLayout itemHdr;
		private TableLayout itemBody;
		/**
		 * Index into headerText and the CompareEvent cases.
		 */
		private int sortCol = 0;
		private int sortOrder = +1; /* +1:ascending, -1:descending */
	  EventList eventList = new EventList();
		Event selectedEvent = null;
		private String[] headerText = new String [] { "Date", "Type", "Event name", "Location" };

		private DialogInterface.OnClickListener dialogEvent =
					new DialogInterface.OnClickListener()
					{
							public void onClick(DialogInterface dialog, int option)
							{
							// "Change" refetches the list; "Yes" keeps the current event and
							// leaves.
							if (option == DialogInterface.BUTTON_NEGATIVE) // Change event
								new GetEventListTask().execute();
							else
							 	SelectEvent.this.onBackPressed();
							}
					};
		private DialogInterface.OnCancelListener dialogCancel =
					new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) { SelectEvent.this.onBackPressed(); }
					};

	private View.OnClickListener onClickListenerSort = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The sort column's label starts with an arrow glyph, which is stripped so it matches
			// headerText.
			String s = (String) ((TextView) v).getText();
			String sign = s.substring(0, 1);
			if (sign.equals("\u25b2") || sign.equals("\u25bc"))
				s = s.substring(1);
			for (int hdi = 0; hdi < headerText.length; hdi++)
				if (headerText[hdi].equals(s))
				{
					// Tapping the current sort column reverses it; a new column starts ascending.
					if (sortCol == hdi)
						sortOrder = -sortOrder;
					else
					{
						sortCol = hdi;
						sortOrder = 1;
					}
					System.out.println("onTouchListenerSort: col:" + hdi + "; sortOrder:" + sortOrder);
					displayAll();
				}
		}
	};

	private Map<View, Event> mapViewToEvent;

	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			selectedEvent = mapViewToEvent.get(v);
			System.out.println("SelectEventListTask: onClickListener: Event:" + selectedEvent.eventName);
			colorRows();
			// The confirm button turns green once a row is picked.
			Button btn = (Button) findViewById(R.id.buttonConfirm);
			btn.setBackgroundResource(R.drawable.select_green_pad);
		}
	};

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);
				g = (G) getApplicationContext();
				act = this;
				setContentView(R.layout.activity_select_event);
				if (savedInstanceState != null)
				{
						sortCol   = savedInstanceState.getInt("sortCol");
						sortOrder = savedInstanceState.getInt("sortOrder");
						g.password = savedInstanceState.getString("password"); // G will be re-created by Android
						g.loadPitGame(g.password);
						System.out.println("SelectEvent onCreate restored: " +  g.teamList.size());
				}

			// With no event set there is nothing to keep, so the list is fetched without asking.
			if (g.eventInfo.eventName.length() == 0) // if event undefined, just proceed
				new GetEventListTask().execute();
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("Select Event");
				builder.setMessage("Current event is: " + g.eventInfo.eventName + "\n" +
													 "Manage the same event?");
				builder.setIcon(R.drawable.droid);
				builder.setNegativeButton("Change", dialogEvent);
				builder.setPositiveButton("Yes", dialogEvent);
				builder.setOnCancelListener(dialogCancel);
				builder.create();
				builder.show();
			}
		}

		@Override
		public void onBackPressed()
		{
				// The result reports whether any event is set, not whether this visit changed it.
				setResult((g.eventInfo.eventName.length() > 0) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
				try { super.onBackPressed(); } catch (Exception e) { }
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			System.out.println("SelectEvent: onSaveInstanceState");
			outState.putInt("sortCol", sortCol);
			outState.putInt("sortOrder", sortOrder);
			super.onSaveInstanceState(outState);
			// Saving the game here lets onCreate reload it with the saved password after the
			// process is recreated.
			outState.putString("password", g.password);
			g.savePitGame();
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
		return MenuBar.onCreateOptionsMenu(act, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
		return MenuBar.onOptionsItemSelected(act, item);
		}

		@Override
		protected void onActivityResult(int requestCode, int responseCode, Intent data)
		{
		super.onActivityResult(requestCode, responseCode, data);
		MenuBar.onActivityResult(act, requestCode, responseCode, data);
		}

	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonConfirm)
		{
			// Confirm needs a picked row unless an event is already set.
			if (selectedEvent == null && g.eventInfo.eventName.length() == 0)
			{
				Toast.makeText(this, "Please select an event", Toast.LENGTH_LONG).show();
				return;
			}
			if (selectedEvent != null && !selectedEvent.eventName.equals(g.eventInfo.eventName))
			{
				// resetPitGame clears game data, so the series is saved first and put back;
				// picking the current event keeps its data.
				String series = g.eventInfo.series;
				g.resetPitGame();
				g.eventInfo.series = series;
				g.eventInfo.eventName = selectedEvent.eventName;
				g.eventInfo.eventCode = selectedEvent.getEventCode();
			}
			onBackPressed();
		}
	}

	private TextView makeTextItem(String s, boolean bold)
	{
		TextView tv = new TextView(g);
		tv.setText(s);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(18);
		if (bold) tv.setTypeface(null, Typeface.BOLD);
		tv.setPadding(10, 2, 10, 2);
		return tv;
	}

	@TargetApi(11)
	private TableRow makeRow(ArrayList<String> col, boolean header, boolean weight)
	{
		TableRow tr = new TableRow(g);
		int wh = TableLayout.LayoutParams.WRAP_CONTENT;
		if (weight)
			wh = 0;
		for (int i=0;i<col.size();i++)
		{
			TextView tv = makeTextItem(col.get(i), header);
			tr.addView(tv, TableLayout.LayoutParams.WRAP_CONTENT, wh);
			if (header && !weight)
				tv.setOnClickListener(onClickListenerSort);
		}
		if (!header && !weight)
			tr.setOnClickListener(onClickListener);
		return tr;
	}

	private void displayHdr(ArrayList<String> col)
	{
		// The zero-height copy in the body table keeps its columns at least as wide as the
		// separate header table's labels.
		itemHdr.addView(makeRow(col, true, false));
		itemBody.addView(makeRow(col, true, true));
	}

	private void displayRow(ArrayList<String> col, Event event)
	{
		TableRow tr = makeRow(col, false, false);
		itemBody.addView(tr);
		mapViewToEvent.put(tr, event);
	}

	void displayReset()
	{
		itemHdr.removeAllViews();
		itemBody.removeAllViews();
		// A new map drops rows removed from the tables, so colorRows and taps see only current
		// rows.
		mapViewToEvent = new HashMap<View, Event>();
	}

	void displayAll()
	{
		String series = g.eventInfo.series + " Events";
		TextView tv = (TextView) findViewById(R.id.textViewTitle);
		tv.setText(series);

		String currentSelection = (g.eventInfo.eventName.length() > 0) ? "Current selection: " + g.eventInfo.eventName : "No event selected";
		tv = (TextView) findViewById(R.id.textCurrentSelection);
		tv.setText(currentSelection);

		itemHdr = (TableLayout) findViewById(R.id.tableHdr);
		itemBody = (TableLayout) findViewById(R.id.tableBody);
		displayReset();
		ArrayList<String> hdrLabel = new ArrayList<String>();
		for (int i=0; i<headerText.length; i++)
		{
			String s = headerText[i];
			// Only the sort column gets an arrow, chosen by the sign of sortOrder.
			if (i == sortCol)
				s = ((sortOrder < 0) ? "\u25b2" : "\u25bc") + s;
			hdrLabel.add(s);
		}
		displayHdr(hdrLabel);

		// Sorts eventList in place, so the order persists until the next sort.
		Collections.sort(eventList, new CompareEvent());
		for (Event e : eventList)
		{
			ArrayList<String> column = new ArrayList<String>();
			column.add(e.startDateStr());
			column.add(e.getType());
			column.add(e.eventName);
			column.add(e.location);
			displayRow(column, e);
		}
		colorRows();
	}

	void colorRows()
	{
		for (Map.Entry<View, Event> entry : mapViewToEvent.entrySet())
		{
			View view = entry.getKey();
			Event event = entry.getValue();
			int rsrcId = R.drawable.solid_white;
			// The current event's light blue wins over the green of a picked row; the picked row
			// is matched by identity.
			if (event.eventName.equals(g.eventInfo.eventName))
				rsrcId = R.drawable.select_lightblue;
			else if (event == selectedEvent)
				rsrcId = R.drawable.select_green;
			view.setBackgroundResource(rsrcId);
		}
	}

		// Async task to fetch the event list
		class GetEventListTask extends AsyncTask<Void, Void, Boolean>
		{
				// Can't do UI things here
			protected Boolean doInBackground(Void... v)
			{
				System.out.println("SelectEvent: GetEventListTask starting");
				// A new list is passed to the client, and a nonzero return means success.
				eventList = new EventList();
				return g.client.getEventList(eventList) != 0;
			}

				// Runs on the UI thread
				protected void onPostExecute(Boolean retCode)
				{
						if (retCode)
							displayAll();
						else
						{
								Toast.makeText(act, "Can't get Event list", Toast.LENGTH_LONG).show();
								// On failure the screen closes, reporting RESULT_OK only if an
								// event was already set.
								SelectEvent.this.onBackPressed();
						}
				}
		}

}
