/*
 * Searches the app's shared data in G for the words in g.searchText and lists each match as a
 * tappable table row. When the game manual is showing, it instead runs a find inside that WebView
 * and closes at once. Otherwise parseSearchText turns the text into terms and their senses,
 * doSearch walks the team, note, comment and rubric data picked by G's flags and passes each
 * string to searchString, and fillSearchList builds the rows. The static prevSearchText and
 * prevWebView carry the last manual search from one Search instance to the next, so repeating a
 * search steps to the next hit.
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
import android.webkit.WebView;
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
import java.util.Locale;
import java.util.Map;

public class Search extends Activity
{
		private G g;
		private Activity act;
		
		/**
		 * One recorded hit: the object a row opens (a G.Team, a G.Match or an Integer period
		 * index), the field label shown, and the snippet of text around each found term.
		 */
		private class SearchResult
		{
			Object matched;
			String field;
			String context;
		}		
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_search);
				g = (G) getApplicationContext();
				act = this;
				System.out.println("Search onCreate");
				if (savedInstanceState != null)
				{
						// loadPitGame is given the password, so it has to be restored first.
						g.password = savedInstanceState.getString("password"); // G will be re-created by Android
						g.loadPitGame(g.password);
						System.out.println("Search onCreate restored: " +  g.teamList.size());
				}

				System.out.println("Search: searchText='" + g.searchText + "'" +
													 ", prevSearchText='" + prevSearchText + "'" + 
													 ", gameManualDisplayed=" + g.gameManualDisplayed +
													 ", searchTeam=" + g.searchTeam);

				if (g.gameManualDisplayed && g.searchText.length() > 0) // search within the displayed game manual
				{
					// The same text on the same view steps through the hits already found, forward
					// when searchTeam is false and backward when it is true; any new text or view
					// starts a fresh find.
					if (g.searchText.equals(prevSearchText) && prevWebView == g.gameManualView)
						g.gameManualView.findNext(!g.searchTeam);
					else
					{
						// The listener is set before findAll so the zero-match toast can fire for
						// this find.
						g.gameManualView.setFindListener(findListener);
						g.gameManualView.findAll(g.searchText);
						prevSearchText = g.searchText;
						prevWebView = g.gameManualView;
					}
					finish(); // for game rules, we don't need to display match list
					return;
				}

				parseSearchText();

				if (searchTerms.length == 0)
				{
						Toast.makeText(this, "Please enter search text", Toast.LENGTH_LONG).show();
						finish();
						return;
				}
				// Only an exact match on the first term opens StressTest; searchText is cleared
				// first so the command is not kept as the search text.
				if (searchTerms[0].equals("*#*#stats#*#*"))
				{
						g.searchText = "";
						Utilities.startActivity(act, StressTest.class, null);
						finish();
						return;
				}
		 
				// doSearch throws once the result limit in searchString is passed; its message is
				// shown and the screen closes without a list.
				try
				{
						doSearch();
				}
				catch (Exception e)
				{
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
						finish();
						return;
				}

				if (searchResults.size() == 0)
				{
					Toast.makeText(this, "No matches for search", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				fillSearchList();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			System.out.println("Search: onSaveInstanceState");
			super.onSaveInstanceState(outState);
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
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		MenuBar.onActivityResult(act, requestCode, resultCode, data);
		}
		
		private WebView.FindListener findListener = new WebView.FindListener() {
			@Override
			public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
				 // Waits until counting is done so the toast appears only for a find with no hits.
				 if (isDoneCounting && numberOfMatches == 0)
					 Toast.makeText(act, "Search text not found", Toast.LENGTH_LONG).show();
			}
		};

		/**
		 * Static, so the values outlive this Activity, which finishes right after each manual
		 * search.
		 */
		private static String prevSearchText = "";
		private static WebView prevWebView = null;

		private String[] searchTerms;
		/**
		 * Parallel to searchTerms: true means the term must appear, false means it must be absent.
		 */
		private boolean[] searchTermsSense;
		private ArrayList<SearchResult> searchResults;
		private Map<View, Object> mapViewToObject = new HashMap<View, Object>();
		
		/**
		 * Lowercases with the default locale and splits on single spaces; "Robot  -arm" gives
		 * "robot", "", "-arm", the empty piece is dropped, and the result is terms "robot" and
		 * "arm" with senses true and false.
		 */
		private void parseSearchText()
		{
				String[] searchArr = g.searchText.toLowerCase(Locale.getDefault()).split(" ");
				ArrayList<String> tmpSearchTerms = new ArrayList<String>(Arrays.asList(searchArr));
				// Removing from the highest index down means each removal shifts only later items,
				// so index i still points to the same piece in both lists.
				for (int i = searchArr.length-1; i >= 0; i--) // reverse due to deletion subtlety
					if (searchArr[i].trim().length() == 0) // multiple spaces produces empty strings
							tmpSearchTerms.remove(i);
				searchTerms = tmpSearchTerms.toArray(new String[tmpSearchTerms.size()]);
				searchTermsSense = new boolean[tmpSearchTerms.size()];
				
				for (int i = 0; i < tmpSearchTerms.size(); i++)
					if (searchTerms[i].startsWith("-"))
					{
						searchTermsSense[i] = false;
						searchTerms[i] = searchTerms[i].substring(1);
					}
					else
						searchTermsSense[i] = true;
		}

		private void doSearch() throws Exception
		{
				searchResults = new ArrayList<SearchResult>();

				// Team fields are searched when searchTeam is set, and also when no other source
				// is picked, so a plain search covers teams.
				if (g.searchTeam || !(g.searchNotes || g.searchComments || g.searchRubrics)) // search team (whether or not explicitly specified)
					for (G.Team t: g.teamList)
					{
						searchString(t.teamNum, "Team Number", t);
						searchString(t.nickname, "Nickname", t);
						searchString(t.fullName, "Sponsors", t);
						searchString(t.location, "Location", t);
						searchString(t.motto, "Motto", t);
						
						for (G.TeamHistory th: t.history)
						{
								searchString(th.eventName, "Event", t);
								searchString(th.awards, "Awards", t);
						}
					}

				if (g.searchNotes) // search notes
					for (String k: g.noteListMap.keySet())
					{
							G.NoteList nl = g.noteListMap.get(k);
							if (nl != null)
							{
									// Each note list is keyed by a string that is looked up as a
									// team, and matches open that team.
									G.Team t = g.teamList.findTeam(k);
									for (G.Note n: nl)
											searchString(n.text, "Notes", t);
							}
					}

				if (g.searchComments) // search match comments
				{
						// Only comments that begin with the role's prefix are searched: "@" for
						// the FTA role and "$" for others.
						String prefix = (g.role.test(Role.FTA)) ? "@" : "$";
						for (String k: g.game.results.keySet())
						{
								for (G.Match m: g.game.results.get(k))
										for (int a = 0; a < m.comments.length; a++)
											for (String t: m.comments[a])
													if (t.startsWith(prefix))
														searchString(t, "Comments", (a < m.alliance.size()) ? m.alliance.get(a) : m);
						}
				}

				if (g.searchRubrics)
					for (int p = 0; p < 5; p++)
					{
						G.AssignmentList al = g.game.periods.periods[p].assignments;
						if (al.size() > 0)
							for (G.Topic tp: al.get(0).interviews.get(0).topics)
								for (String r: tp.award.rubrics)
										searchString(r, "Rubrics", p);
					}
		}
		
		/**
		 * Records o only when every term matches its sense. For each found term it adds a snippet
		 * of up to 20 characters on each side, trimmed to word edges and marked with "..." where
		 * cut.
		 */
		private void searchString(String str, String field, Object o) throws Exception
		{
			String s = str.toLowerCase(Locale.getDefault());
			int offset = 20;

			String context = "";
			for (int t = 0; t < searchTerms.length; t++) // all terms must succeed
			{
				String term = searchTerms[t];
				int pos1 = s.indexOf(term);
				// Found and required sense differ, so the string fails: "-arm" against "the arm"
				// finds "arm" and returns here.
				if (pos1 >= 0 != searchTermsSense[t])
					return; // all terms must satisfy sense of test
				
				// Absent terms with false sense pass but add no snippet.
				if (pos1 >= 0)
				{
						String pre = "";
						// With the term at 30, the snippet starts at 10 and "..." is prefixed; a
						// space between 10 and 30 moves the start just past it, past a run of
						// spaces too, so a cut-off word is dropped.
						int pos0 = pos1 - offset;
						if (pos0 < 0)
							pos0 = 0;
						else
						{
								pre = "...";
								int pos = str.indexOf(' ', pos0);
								while (pos >= 0 && pos < pos1)
								{
										pos0 = pos + 1;
										if (str.charAt(pos0) != ' ')
											break;
										pos = pos0;
								}
						}

						String post = "";
						int len = term.length();
						// With a 4-letter term at 30 and a 60-character string, the cut is at 54
						// with "..."; the last space at or before 54 but after the term moves the
						// cut back to it, then to the first space of that run.
						int pos2 = pos1 + len + offset;
						if (pos2 > str.length()) // i.e. the end of the string
							pos2 = str.length();
						else
						{
								post = "...";
								int pos = str.lastIndexOf(' ', pos2);
								if (pos >= pos1+len)
										pos2 = pos;
								while (pos >= pos1+len)
								{
										pos2 = pos;
										pos = pos2 - 1;
										if (str.charAt(pos) != ' ')
											break;
								}
						}
						context += ((context.length() > 0) ? ", " : "") + pre + str.substring(pos0, pos2) + post;
				}
			}
		 		
			// Checked before adding, so 201 results can be stored and the next match throws.
			if (searchResults.size() > 200) // should be more than enough
				throw new Exception("Too many matches for search");
				
			SearchResult sr = new SearchResult();
			sr.matched = o;
			sr.field = field;
			sr.context = context;
			searchResults.add(sr);
		}
		
		TextView makeTextItem(String s, boolean bold)
		{
			TextView tv = new TextView(g);
			tv.setId(g.generateViewId());
			tv.setText(s);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(16);
			if (bold) tv.setTypeface(null, Typeface.BOLD);
			tv.setPadding(10, 10, 10, 10);
			return tv;
		}
		
		TableRow makeRow(String a, String b, String c, boolean bold)
		{
			TableRow tr = new TableRow(g);
			tr.setId(g.generateViewId());
			tr.addView(makeTextItem(a, bold));
			tr.addView(makeTextItem(b, bold));
			tr.addView(makeTextItem(c, bold));
			return tr;
		}

		/**
		 * Opens the page for the row's object: the team page with its number, match notes, or the
		 * pit map for the period; an Integer period index is the only other kind doSearch records.
		 */
		View.OnClickListener rowClicked = new View.OnClickListener()
		{
				public void onClick(View v)
				{
				Object o = mapViewToObject.get(v);
				if (o instanceof G.Team)
				{
						G.Team t = (G.Team) o;
						Intent intent = new Intent(act, TeamPage.class);
						intent.putExtra("com.elrodex.gms.extra.TEAM", t.teamNum);
						startActivity(intent);
				}
				else if (o instanceof G.Match)
					Utilities.startActivity(act, MatchNotes.class, null);
				else
				{
					g.game.selectedPeriod = (Integer) o;
					Utilities.startActivity(act, PitMap.class, null);
				}
				}
		};

	void fillSearchList()
	{
		TableLayout tlSearch = (TableLayout) findViewById(R.id.tableSearch); 
		for (SearchResult sr: searchResults)
		{
				String s;
				if (sr.matched instanceof G.Team)
						s = ((G.Team) sr.matched).teamNum;
				else if (sr.matched instanceof G.Match)
						s = "Match " + ((G.Match) sr.matched).matchId;
				else
						s = "Period " + Integer.toString(((Integer) sr.matched) / 2 + 1);
			
				TableRow tr = makeRow(s, sr.field, sr.context, false);
				tr.setOnClickListener(rowClicked);
				tlSearch.addView(tr);
				// The row is mapped to its object so rowClicked can find it from the clicked view.
				mapViewToObject.put(tr, sr.matched);
		}
	}

}
