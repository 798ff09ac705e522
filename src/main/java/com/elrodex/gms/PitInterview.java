/*
 * Shows one scrollable form per team in a ViewPager, plus a final page that loads the game manual
 * in a WebView. In the judge role the team pages come from the interviews of the first assignment
 * of the selected period; in every other role there is a single page for the team named in the
 * launching intent. The adapter's fillRubrics builds each form from a rubric list and records, for
 * every radio group and counter arrow, a key of rubric index and award name in radioMapArray,
 * which the listeners use to write answers back to the judge's topic or the team's inspection.
 * Inspector edits also collect in changedResponses, which postCompleted serializes and queues for
 * upload. That map, the current page and the scroll offsets survive recreation through the
 * saved-instance bundle.
 */
package com.elrodex.gms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PitInterview extends Activity {
	private G g;
	private Activity act;
	/**
	 * Team shown on each form page; its length is also the index of the game manual page, which
	 * always comes last.
	 */
	private G.Team[] teamArray;
	/**
	 * Root view of each pager position, or null while the pager has not built it;
	 * getPositionFromView searches this array to find a view's page.
	 */
	private View[] pageArray;
	/**
	 * For each team page, maps every radio group to "index:awardName" and every counter arrow to
	 * the same key prefixed with '<' or '>'. Its length is the team count, so the manual page has
	 * no entry.
	 */
	private HashMap<View, String>[] radioMapArray;
	/**
	 * Number of pages sharing the screen width; getPageWidth and the radio layout width test both
	 * divide by it.
	 */
	private int pagesPerScreen;
	private int numPages;
	private int currentPage = 0;
	/**
	 * Vertical scroll offset for each page, written when a page is destroyed or state is saved,
	 * and applied again when the page is rebuilt.
	 */
	private int[] scrollStateY;
	/**
	 * Set by updateButtons while it checks buttons in code, so onCheckedChanged does not treat
	 * those checks as new answers.
	 */
	private boolean updatingButtons = false;  // If TRUE, must be updating buttons and ignore OnCheckedChange
	/**
	 * Last rubric text an inspector touched; reaching the manual page searches the manual for the
	 * rule named in it.
	 */
	private TextView ruleSwiped = null;
	/**
	 * "Resume" hides instructions and rubrics that already have an answer; any other mode,
	 * including the default "Interview", shows every rubric.
	 */
	private String interviewMode;
	private int widthPixels, heigthPixels;
	private boolean portraitMode;
	private AlertDialog titleAlertDialog;
	/**
	 * Title button whose menu dialog opened last; the dialog actions read its text as the award or
	 * section name, and its ancestors as the team page.
	 */
	private Button titleClicked;
	/**
	 * Inspector answers not yet queued for upload, keyed by rubric index; the value "ERASED"
	 * reports a removed answer.
	 */
	private Map<String, String> changedResponses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application object is the shared G state that holds roles, teams, the game,
		// inspections and the network client.
		g = (G) getApplicationContext();
		act = this;
		setContentView(R.layout.activity_pitinterview);
		
		// Restored state is read before the intent, so the saved page, scroll offsets and unsent
		// answers take priority over the defaults set below.
		if( savedInstanceState != null ) {
			currentPage = savedInstanceState.getInt("currentPage");
			scrollStateY = savedInstanceState.getIntArray("scrollStateY");
			// stringToResponses returns an empty map for a null string, so changedResponses is
			// never null after a restore.
			changedResponses = stringToResponses(savedInstanceState.getString("changedResponses"));
			g.password = savedInstanceState.getString("password");
			g.loadPitGame(g.password);
			System.out.println("PitInterview onCreate restored: " + changedResponses.size());
		}
		
		String teamNumStr;
		interviewMode = getIntent().getStringExtra("com.elrodex.gms.extra.MODE");
		if( interviewMode == null )
			interviewMode = "Interview";
		teamNumStr = getIntent().getStringExtra("com.elrodex.gms.extra.TEAM");
		G.Team team = g.teamList.findTeam(teamNumStr);
		System.out.println("PitInterview onCreate: teamNumStr " + teamNumStr);

		// A judge gets one page per interview in the selected period's first assignment; with no
		// assignment the activity shows a toast and closes.
		if( g.role.test(Role.Judge) ) {
			G.AssignmentList assignments = g.game.periods.periods[g.game.selectedPeriod].assignments;
			G.Assignment assignment = (assignments.size() == 0)? null: assignments.get(0);
			if( assignment == null ) {
				Toast.makeText(this, "Please logout and login again. Assignment not available.",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			numPages = assignment.interviews.size();
			teamArray = new G.Team[numPages];
			for( int p=0; p<numPages; p++ ) {
				G.Interview interview = assignment.interviews.get(p);
				teamArray[p] = interview.team;
			}
			
		} else {
			// Any role other than judge sees only the team named in the intent.
			numPages = 1;
			teamArray = new G.Team[numPages];
			teamArray[0] = team;
			
			// Inspection roles also refresh the shared data and start the download of the team's
			// compliance signature before the form is used.
			if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager | Role.FTA) ) {
				Utilities.refreshUpdate(0);

				// Request the compliance signature file if it is not yet downloaded
				preFetchSignature(team);
			}
		}
		
		// Allocated before the manual page is counted, so there is one response map per team page
		// only.
		radioMapArray = new HashMap[numPages];
		numPages += 1;  // added for the game manual page

		// Create arrays to reference page views
		pageArray = new View[numPages];
		
		// On a fresh start, open at the page whose team number equals the intent's team; if none
		// match, currentPage stays 0.
		if( savedInstanceState == null ) {
			// Create empty scroll state only when not restored
			scrollStateY = new int[numPages];
			changedResponses = new HashMap<String, String>();
			for( int t=0; t<teamArray.length; t++ ) {
				if( teamArray[t].teamNum.equals(teamNumStr) ) {
					currentPage = t;
				}
			}
		}
		
		// Calculate no of fragments to display per page
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		widthPixels = displaymetrics.widthPixels;
		heigthPixels = displaymetrics.heightPixels;
		// Portrait shows one page at a time. In landscape, with teamsPerPage 3 and two pages (one
		// team plus the manual), min gives 2, so each page takes half the width.
		portraitMode = heigthPixels>widthPixels;
		pagesPerScreen = portraitMode? 1 : Math.min(g.teamsPerPage, numPages);

		// Utilities.ndefInitialize sets up the activity through the shared Utilities helper.
		Utilities.ndefInitialize(act);

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		System.out.println("PitInterview: onStart");
		super.onStart();

		// Register receiverUpdate to receive update notifications.
		registerReceiver(receiverUpdate,
				new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
	}
	
	@Override
	protected void onStop() {
		System.out.println("PitInterview: onStop");
		super.onStop();

		// Unregister since the activity is about to be closed
		unregisterReceiver(receiverUpdate);
		// Leaving the activity clears the manual-visible flag and writes the pit game through
		// g.savePitGame.
		g.gameManualDisplayed = false;
		g.savePitGame();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new adapter is set on every resume, so all pages are rebuilt from the current
		// responses, and the pager opens at the page that was last selected.
		ViewPager viewPager = (ViewPager) this.findViewById(R.id.viewpager);
		viewPager.setAdapter(new ViewPagerAdapter());
		viewPager.setCurrentItem(currentPage);
		viewPager.addOnPageChangeListener(onPageChangeListener);
	}

	@Override
	protected void onPause() {
		System.out.println("PitInterview: onPause");

		// Inspectors flush unsent answers whenever the activity pauses, so edits do not wait for
		// the Completed button.
		if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector) ) {
			// Upload any pending responses
			postCompleted(teamArray[0].teamNum);
		}
	 	
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		System.out.println("PitInterview: onSaveInstanceState");

		super.onSaveInstanceState(savedInstanceState);
	 	
		// Convert changedResponses hash table to a string
		savePageScrollState();
		savedInstanceState.putInt("currentPage", currentPage);
		savedInstanceState.putIntArray("scrollStateY", scrollStateY);
		savedInstanceState.putString("changedResponses", responsesToString(changedResponses));
		savedInstanceState.putString("password", g.password);

		// Save pitGame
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		MenuBar.onActivityResult(act, requestCode, resultCode, intent);
	}

	/**
	 * Builds pages on demand: positions below teamArray.length are rubric forms, and the last
	 * position is the game manual.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			System.out.println("instantiateItem: position="+
					position+", scroll="+scrollStateY[position]);

			View view=null;
			// A team page: header fields, role-dependent buttons and the rubric form.
			if( position<teamArray.length ) {
				view = getLayoutInflater().inflate(R.layout.fragment_interview, container, false);
				pageArray[position] = view;
				
				String text;
				LinearLayout hdrLayout = (LinearLayout) view.findViewById(R.id.linearLayoutButtonsHdr);
				Button bt = (Button) view.findViewById(R.id.buttonCompleted);
				Button sign = (Button) view.findViewById(R.id.buttonSign);
				
				TextView title = (TextView) view.findViewById(R.id.textTitle);
				TextView nickname = (TextView) view.findViewById(R.id.textNickname);
				TextView location = (TextView) view.findViewById(R.id.textLocation);
				TextView rookie = (TextView) view.findViewById(R.id.textRookieYear);
				title.setOnLongClickListener(textItemLongClicked);
				nickname.setOnLongClickListener(textItemLongClicked);
				location.setOnLongClickListener(textItemLongClicked);
				rookie.setOnLongClickListener(textItemLongClicked);
				
				G.Team team = teamArray[position];
				text = "Team: "+team.teamNum;
				title.setText(text);
				text = team.nickname;
				nickname.setText(text);
				text = team.location;
				location.setText(text);
				text = "Started: "+team.rookieSeason;
				rookie.setText(text);
	
				// Expert mode hides the header button row.
				hdrLayout.setVisibility(g.expertMode?View.GONE:View.VISIBLE);
				// Team users cannot record a state; roles other than inspectors and judges see the
				// Completed button but cannot press it.
				if( g.role.test(Role.Team) )
					// Team have no access to record state
					bt.setVisibility(View.GONE);
				else if( !g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.Judge) )
					bt.setEnabled(false);
				
				if( !g.role.test(Role.RobotInspector | Role.LeadRobotInspector) )
					sign.setVisibility(View.GONE);
				
				radioMapArray[position] = new HashMap<View, String>();
				// For judges, each interview topic becomes its own block with keys 0 for the award
				// title, 1 for the rating line and 2 onward for the award's rubrics.
				// onClickListenerArrow relies on this offset of 2.
				if( g.role.test(Role.Judge) ) {
					G.Assignment assignment = g.game.periods.periods[g.game.selectedPeriod].assignments.get(0);

					G.Interview interview = assignment.findInterview(team);
					for( G.Topic topic: interview.topics ) {
						// With auto rating on, the line shows the rating calculated from the
						// topic; otherwise it prompts for a rating from 1 to 5.
						@SuppressWarnings("boxing") String title_txt = g.eventInfo.autoRating()?
								"Overall rating "+topic.calculateRating() : "Overall rating? 1, 2, 3, 4, 5";
						G.Rubrics rubrics = g.new Rubrics();
						rubrics.add("<<<"+topic.award.awardName+">>>");
						rubrics.add(title_txt);
						rubrics.addAll(topic.award.rubrics);

						// Show previous judges' alerts, if any
						if( topic.rubrics.size()>0 ) {
							rubrics.add("--- Previous Judge's Alerts ---");
							rubrics.addAll(topic.rubrics);
						}

						fillRubrics(position, rubrics, topic.responses, topic);
					}
				} else {
					bt.setText(getResources().getString(R.string.StateStr));
					G.Inspection inspection = g.inspectionMap.find(team);
					// Unsent answers are merged into the inspection first, so a page rebuilt after
					// a restore still shows choices made before the restore.
					inspection.inspectorResponses.putAll(changedResponses);
					fillRubrics(position, g.inspectorRubrics, inspection.inspectorResponses, null);
				}

			} else {
				view = getLayoutInflater().inflate(R.layout.fragment_webview, container, false);
				pageArray[position] = view;
				
				WebView webView = (WebView) view.findViewById(R.id.webview);
				// A plain WebViewClient keeps link navigation inside this view.
				webView.setWebViewClient(new WebViewClient());  // Do not launch Browser
				WebSettings settings = webView.getSettings();
				settings.setBuiltInZoomControls(true);
				settings.setUseWideViewPort(true);
				// Inspectors open the manual at the robot rules mark; all other roles open it at
				// the game manual mark.
				String mark = g.role.test(Role.RobotInspector | Role.LeadRobotInspector)? g.robotRulesMark :
					g.gameManualMark; 
				webView.loadUrl(g.gameManualURL+mark);
				// Kept in G so onPageSelected can run a text search on this view.
				g.gameManualView = webView;
			}
			
			// Restore scrollState
			if( scrollStateY[position]!=0 ) {
				final int pos = position;
				final View v = view;
				final int viewId = pos<teamArray.length? R.id.scroll_form : R.id.webview;
				final View scrollView = v.findViewById(viewId);
				final int scrollY = scrollStateY[pos];
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, scrollY);
					}
				});
			}
				
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The offset is saved before the view is removed and its slot cleared, because
			// savePageScrollState reads the view from pageArray.
			savePageScrollState(position);

			container.removeView((View) object);
			pageArray[position] = null;
			System.out.println("destroyItem: position: "+position+", scroll: "+scrollStateY[position]);
		}

		@Override
		public int getCount() {
			return numPages;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/** Displays how many teams in the view window */
		@Override
		public float getPageWidth(int position) {
			// With pagesPerScreen 2, each page reports a width of 0.5, so two pages fit on the
			// screen.
			return 1f / pagesPerScreen;
		}

		@SuppressLint("NewApi")
		private void fillRubrics(int teamIndex, G.Rubrics rubrics, Map<String, String> responses, G.Topic topic) {
			View pageView = pageArray[teamIndex];

			// Each rubric's position in this list, as a decimal string, is the key of its
			// response, so inserting, removing or reordering entries shifts every later key. In
			// Resume mode instructions are skipped; answered rubrics are also skipped, except for
			// inspectors, who still see every answer other than OK or N/A. A team's erased answer
			// ("ERASED") is no answer.
			for( int r=0; r<rubrics.size(); r++ ) {
				
				String index = Integer.toString(r);
				// Each raw rubric entry is parsed into a Rubric whose type, text, options and
				// values decide the widget built below.
				G.Rubric rubric = g.new Rubric(rubrics.get(r));

				// Use the award name if this rubric came from judging
				String awardName = topic == null? "" : topic.award.awardName;

				if( interviewMode.equals("Resume")  ) {
					if( rubric.type == G.RubricType.INSTRUCTION )
						continue;
					if( responses!=null && responses.containsKey(index) && !responses.get(index).equals("ERASED") ) {
						if( ! g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager) )
							continue;
						String response = responses.get(index);
						if( response.equals("OK") || response.equals("N/A") )
							continue;
					}
				}
				String value = responses==null? null : responses.get(index);

				LinearLayout linearLayoutInterview = (LinearLayout) pageView.findViewById(R.id.linearLayoutInterview);

				// Tapping a title opens the section menu; its background color reflects the
				// nomination state, see getRubricTitleColor.
				if( rubric.type==G.RubricType.TITLE ) {
					Button button = new Button(act);
					button.setId(g.generateViewId());
					button.setText(rubric.text);
					button.setBackgroundResource(getRubricTitleColor(topic));
					button.setOnClickListener(onTitleClicked);
					linearLayoutInterview.addView(button);
					button.setGravity(Gravity.LEFT);

				} else if( rubric.type== G.RubricType.INSTRUCTION ) {
					TextView textView = new TextView(g);
					textView.setText(rubric.text);
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(16);
					linearLayoutInterview.addView(textView);

				} else if( rubric.type== G.RubricType.OPTIONS ) {
					TextView textView = new TextView(g);
					textView.setText(rubric.text);
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(16);
					// Only inspection roles record touches on rule text, which feeds the rule
					// search on the manual page.
					if( g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager) )
						textView.setOnTouchListener(onTouchListener);
					linearLayoutInterview.addView(textView);
	
					RadioGroup radioGroup = new RadioGroup(g);
					int groupId = g.generateViewId();
					radioGroup.setId(groupId);
					int bLength = 0;
					for( String text : rubric.options ) {
						RadioButton radioButton = new RadioButton(g);
						radioButton.setTextColor(Color.BLACK);
						radioButton.setTextSize(16);
						radioButton.setText(text);
						// A button starts checked only if its text equals the stored answer, so
						// null, "ERASED" or an unknown value leaves the group empty.
						radioButton.setChecked(text.equals(value));
						int buttonId = g.generateViewId();
						radioButton.setId(buttonId);
						radioButton.setOnLongClickListener(onRadioLongClickListener);
						radioGroup.addView(radioButton);
						// Rough pixel width of the buttons: options "OK", "N/A" and "Fail" give 96
						// + 114 + 132 = 342.
						bLength += text.length()*18+60;
					}
					// If the buttons are short, make them horizontal
					if( bLength<(widthPixels/pagesPerScreen) ) {
						radioGroup.setOrientation(LinearLayout.HORIZONTAL);
					}
					// The listener is attached after the buttons are added with their initial
					// checks, so building the form does not record answers.
					radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
					radioMapArray[teamIndex].put(radioGroup, index+":"+awardName);
					linearLayoutInterview.addView(radioGroup);

				} else if( rubric.type==G.RubricType.COUNTER ) {
					// A counter with no answer shows its first configured value but stores nothing
					// until an arrow is pressed.
					if( value==null )
						value = Utilities.toString(Float.valueOf(rubric.values[0]));
					LinearLayout counterLayout = new LinearLayout(g);

					ImageView left = new ImageView(g);
					left.setId(g.generateViewId());
					left.setImageResource(R.drawable.left);
					left.setOnClickListener(onClickListenerArrow);
					radioMapArray[teamIndex].put(left, "<"+index+":"+awardName);
					counterLayout.addView(left);

					TextView textView = new TextView(g);
					textView.setText(value);
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(16);
					counterLayout.addView(textView);

					ImageView right = new ImageView(g);
					right.setId(g.generateViewId());
					right.setImageResource(R.drawable.right);
					right.setOnClickListener(onClickListenerArrow);
					radioMapArray[teamIndex].put(right, ">"+index+":"+awardName);
					counterLayout.addView(right);

					linearLayoutInterview.addView(counterLayout);
				}
			}
		}

		/**
		 * Returns the map the answers are written to: the topic matching the award in the judge's
		 * interview, or the team's inspection responses for every other role.
		 */
		private G.Responses getResponses(G.Team team, String awardName) {
			if( g.role.test(Role.Judge) ) {
				G.Assignment assignment = g.game.periods.periods[g.game.selectedPeriod].assignments.get(0);
				G.Interview interview = assignment.findInterview(team);
				return interview.topics.findTopicByAwardName(awardName).responses;
			}
			return g.inspectionMap.find(team).inspectorResponses;
		}
		
		private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ruleSwiped = (TextView) v;
				// Returning false lets the touch continue to normal click and scroll handling.
				return false;  // make sure onClick is called too
			}								
		};
		
		private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Checks made by updateButtons are skipped so a refresh does not echo server data
				// back as new answers.
				if( updatingButtons )
					return;
				RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
				// A cleared group reports no checked button, so clearing never records an answer;
				// erasing is done in onRadioLongClickListener.
				if( radioButton!=null && radioButton.isChecked() ) {
					int teamIndex = getPositionFromView(group);
					String str = radioMapArray[teamIndex].get(group);
					String[] strings = str.split(":");
					String index = strings[0];
					// A key without an award part, for example "7:", splits to a single element,
					// so the award name falls back to "".
					String awardName = strings.length>1? strings[1] : "";
					String text = (String) radioButton.getText();
					
					G.Team team = teamArray[teamIndex];
					if( g.role.test(Role.Judge) ) {
						G.Assignment assignment = g.game.periods.periods[g.game.selectedPeriod].assignments.get(0);
						G.Interview interview = assignment.findInterview(team);
						G.Topic topic = interview.topics.findTopicByAwardName(awardName);
						topic.responses.put(index, text);
						
					} else if( g.role.test(Role.Team)) {
						G.Inspection inspection = g.inspectionMap.find(team);
						inspection.inspectorResponses.put(index, text);
						long currentTimeSec = System.currentTimeMillis()/1000;
						inspection.sid = (int) currentTimeSec;
						
					} else {
						// Inspectors store the answer, add it to changedResponses and queue it
						// right away through postCompleted.
						G.Inspection inspection = g.inspectionMap.find(team);
						inspection.inspectorResponses.put(index, text);
						
						changedResponses.put(index, text);
						postCompleted(team.teamNum);
						
						// Outside web login, the first answer on an inspection that this user does
						// not hold, or that is still queued, claims it: it leaves the queue, takes
						// the user as current inspector, and a postTeamState request is inserted
						// at position 0 of the network queue.
						if( g.loginMode!=G.loginUseWeb && !g.role.test(Role.Team) ) {
							if( !inspection.currentRI.equals(g.userName) ||
									g.inspectionQueue.contains(inspection) ) {
								// Post state as an inspection in progress
								g.inspectionQueue.remove(inspection);
								inspection.currentRI = g.userName;
								String args = g.client.argsPostTeamState(null, null, null, null, null, "", g.userName);
								new NetTask.NetRequest("postTeamState", team, args).insert(0);
								Utilities.refreshUpdate(0);
							}
						}
					}
				}
			}								
		};
		
		private View.OnLongClickListener onRadioLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				RadioGroup group = (RadioGroup) v.getParent();
				// The check is cleared before the key is read; the resulting change event finds no
				// checked button and records nothing.
				group.clearCheck();
				int teamIndex = getPositionFromView(group);
				String value = radioMapArray[teamIndex].get(group);
				String[] strings = value.split(":");
				String index = strings[0];
				String awardName = strings.length>1? strings[1] : "";
				System.out.println("onRadioLongClickListener: Rubric ERASED: "+index+"; position="+teamIndex);

				G.Team team = teamArray[teamIndex];
				if( g.role.test(Role.Judge) ) {
					G.Assignment assignment = g.game.periods.periods[g.game.selectedPeriod].assignments.get(0);
					G.Interview interview = assignment.findInterview(team);
					G.Topic topic = interview.topics.findTopicByAwardName(awardName);
					// Judges simply drop the answer.
					topic.responses.remove(index);
					
				} else if( g.role.test(Role.Team) ) {
					G.Inspection inspection = g.inspectionMap.find(team);
					// Team users keep an "ERASED" marker in place of the answer, with a fresh sid
					// timestamp.
					inspection.inspectorResponses.put(index, "ERASED");
					long currentTimeSec = System.currentTimeMillis()/1000;
					inspection.sid = (int) currentTimeSec;
					
				} else {
					G.Inspection inspection = g.inspectionMap.find(team);
					// Inspectors drop the answer locally but report "ERASED" so the upload carries
					// the removal.
					inspection.inspectorResponses.remove(index);
					
					changedResponses.put(index, "ERASED");
					postCompleted(team.teamNum);
				}
				
				// Returning true consumes the long press, so no click follows it.
				return true;
			}								
		};
		
		@SuppressLint("DefaultLocale")
		private View.OnClickListener onClickListenerArrow = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int teamIndex = getPositionFromView(v);
				String value = radioMapArray[teamIndex].get(v);
				// The key's first character gives the step: '>' adds 1 and '<' subtracts 1; the
				// rest is the usual "index:awardName".
				int direction = value.charAt(0)=='>'? +1 : -1;
				String[] strings = value.substring(1).split(":");
				String index = strings[0];
				String awardName = strings.length>1? strings[1] : "";

				G.Team team = teamArray[teamIndex];
				G.Responses responses = getResponses(team, awardName);
				
				int valueInt = Integer.parseInt(index);
				// For judges the key counts the title and rating lines, so key 5 means award
				// rubric 3; inspection keys index the inspector rubrics directly.
				G.Rubric rubric = g.new Rubric(g.role.test(Role.Judge)? g.awardList.find(awardName).rubrics.get(valueInt-2) : g.inspectorRubrics.get(valueInt));
				int intValue;
				// Without a stored answer, stepping starts from the rubric's first value, matching
				// what fillRubrics displayed.
				String strValue = responses.get(index);
				if( strValue==null )
					intValue = (int) rubric.values[0];
				else
					intValue = Integer.parseInt(strValue);
				intValue += direction;
				float floatValue = intValue;
				// A step past the limits is dropped with nothing stored: with maxValue 5 and value
				// 5, '>' gives 6 and the click is ignored.
				if( floatValue<rubric.minValue || floatValue>rubric.maxValue )
					return;  // ignore this arrow click
				strValue = Integer.toString(intValue);
				responses.put(index, strValue);
				// Only inspection roles queue the change for upload; judges and team users keep it
				// local.
				if( !g.role.test(Role.Judge | Role.Team) ) {
					changedResponses.put(index, strValue);
					postCompleted(team.teamNum);
				}
				
				LinearLayout ll = (LinearLayout) v.getParent();
				// The counter layout holds the left arrow, the value text and the right arrow in
				// that order, so child 1 is the text.
				TextView counterText = (TextView) ll.getChildAt(1);
				counterText.setText(strValue);
			}
		};
		
		private View.OnClickListener onTitleClicked = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Titles open a menu only for judges and inspection roles; other roles get no
				// response.
				if( g.role.test(Role.Judge | Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager | Role.FTA) ) {
					titleClicked = (Button) view;
					titleAlertDialog = new AlertDialog.Builder(act).create();
					View editView = act.getLayoutInflater().inflate(R.xml.dialog_rubrictitle, null);
					Button detailsButton = (Button) editView.findViewById(R.id.buttonAwardDetails);
					Button nominateButton = (Button) editView.findViewById(R.id.buttonNominate);
					Button clearButton = (Button) editView.findViewById(R.id.buttonClearResponses);
					Button setNAButton = (Button) editView.findViewById(R.id.buttonSetNA);
					Button cancelButton = (Button) editView.findViewById(R.id.buttonCancel);
					// Judges can view award details, nominate or un-nominate, and clear answers;
					// inspection roles can clear or set N/A for the section.
					if( g.role.test(Role.Judge) ) {
						G.Topic topic = getSelectedTopic(null);
						// The nominate label shows the action that will be taken, given the
						// topic's current state.
						if( topic.nominated )
							nominateButton.setText("Un-nominate Team");
						detailsButton.setOnClickListener(onTitleButtonClicked);
						nominateButton.setOnClickListener(onTitleButtonClicked);
						clearButton.setOnClickListener(onTitleButtonClicked);
						setNAButton.setVisibility(View.GONE);
					} else {
						detailsButton.setVisibility(View.GONE);
						nominateButton.setVisibility(View.GONE);
						clearButton.setOnClickListener(onTitleButtonClicked);
						setNAButton.setOnClickListener(onTitleButtonClicked);
					}
					cancelButton.setOnClickListener(onTitleButtonClicked);
					titleAlertDialog.setView(editView);
					titleAlertDialog.show();
				}
			}
		};
		
		// Handle menu for Title
		private View.OnClickListener onTitleButtonClicked = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is closed for every button; Cancel needs nothing more, so it has no
				// case.
				titleAlertDialog.dismiss();
				switch( view.getId() ) {
				case R.id.buttonAwardDetails:
					displayAwardDetails();
					break;
				case R.id.buttonNominate:
					nominateTeamSelected();
					break;
				case R.id.buttonClearResponses:
					clearTopicResponses();
					break;
				case R.id.buttonSetNA:
					setRITopics("N/A");
					break;
				}
			}
		};
	}	// end of class ViewPagerAdapter
	
	// On reaching the game manual page, searches for the rule of the last touched rubric
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			
			System.out.println("onPageChangeListener: leaving page:"+currentPage+
					"; for page: "+position);
			// Reselecting the current page does nothing.
			if( currentPage==position )
				return;
			currentPage = position;
			
			// Last page displayed
			g.gameManualDisplayed = position==(numPages-1);
			if( g.gameManualDisplayed && ruleSwiped!=null ) {
				String rule = ruleSwiped.getText().toString();
				int ci = rule.lastIndexOf("<");
				// The '<' must not be the first character and must have at least three characters
				// after it.
				if( ci>0 && ci+3<rule.length() ) {
					// For text ending "<R12>", the letter after '<' gives "R", the digits add
					// "12", and the '>' stops the loop, so the search is "R12.".
					g.searchText = Character.toString(rule.charAt(ci+1));
					for( ci+=2; ; ci++ ) {
						char c = rule.charAt(ci);
						if( Character.isDigit(c)==false ) {
							break;
						}
						g.searchText += c;
					}
					g.searchText += ".";
					
					System.out.println("searchText <"+g.searchText+">");
					// The search runs asynchronously; findNext(true) then moves forward to the
					// next match.
					g.gameManualView.findAllAsync(g.searchText);
					System.out.println("onPageChangeListener: findAllAsync:"+g.searchText);
					g.gameManualView.findNext(true);
				}
			}
		}
	};

	// Refreshes the radio buttons when an update notification arrives
	private BroadcastReceiver receiverUpdate = new BroadcastReceiver() {      	
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("PitInterview: BroadcastReceiver: "+intent.getAction());
			// Judges ignore update broadcasts; the radio buttons of other roles are synced with
			// the refreshed inspection.
			if( !g.role.test(Role.Judge) )
				updateButtons();
		}			
	};

	// Button handlers
	public void onClick(View v) {
		String teamNum;
		Intent intent;
		int teamIndex = getPositionFromView(v);
		teamNum = teamArray[teamIndex].teamNum;

		System.out.println("onClick: team: "+teamNum);
		
		switch( v.getId() ) {
		case R.id.textTitle:
		case R.id.textNickname:
		case R.id.textLocation:
		case R.id.textRookieYear:
		case R.id.buttonTeamDetails:
			runActivity(TeamDetails.class,  teamNum, null);
			break;
		case R.id.buttonNotes:
			runActivity(Notes.class, teamNum, null);
			break;
		case R.id.buttonCompleted:
			// Completed flushes pending data first, then inspection roles open the inspection
			// state screen and judges mark the interview complete locally; the activity closes in
			// both cases.
			postCompleted(teamNum);
			if( g.role.test(Role.FTA | Role.InspectionManager | Role.LeadRobotInspector | Role.RobotInspector) )
				runActivity(InspectionState.class, teamNum, null);
			else if( g.role.test(Role.Judge) ) {
				G.Team team = g.teamList.findTeam(teamNum);
				G.Assignment assignement = g.game.periods.periods[g.game.selectedPeriod].assignments.get(0);
				G.Interview interview = assignement.findInterview(team);
				interview.state = G.Interview.stateComplete;
			}
			finish();
			break;
		case R.id.buttonComments:
			runActivity(MatchNotes.class, teamNum, null);
			break;
		case R.id.buttonSign:
			// Opens notes with input "TeamComplianceStatement" for the team to sign its compliance
			// statement.
			intent = new Intent(act, Notes.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("com.elrodex.gms.extra.TEAM", teamNum);
			intent.putExtra("input", "TeamComplianceStatement");
			act.startActivity(intent);
			break;
		}
	}
	
	/**
	 * A long press on a header text opens the match notes of that page's team.
	 */
	private View.OnLongClickListener textItemLongClicked = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			String teamNum;

			int teamIndex = getPositionFromView(v);
			teamNum = teamArray[teamIndex].teamNum;
			runActivity(MatchNotes.class, teamNum, null);
			
			return true;
		}								
	};
		
	/**
	 * Team pages scroll in scroll_form and the manual page scrolls in its WebView; pages not built
	 * yet keep their previous offset.
	 */
	private void savePageScrollState(int pageId) {
		int scrollId;
		View view = pageArray[pageId];

		if( view!=null ) {
			scrollId = pageId>=teamArray.length? R.id.webview : R.id.scroll_form;
			final View scrollView = view.findViewById(scrollId);
			if( scrollView!=null ) {
				scrollStateY[pageId] = scrollView.getScrollY();
			}
		}
	}
	
	private void savePageScrollState() {
		for( int pageId=0; pageId<pageArray.length; pageId++ ) {
			savePageScrollState(pageId);
		}
	}
	
	/**
	 * Judges always queue postJudgingCompleted for the interview; other roles queue answers only
	 * when some are pending.
	 */
	private void postCompleted(String teamNum) {
		G.Team team = g.teamList.findTeam(teamNum);
		if( g.role.test(Role.Judge) ) {
			G.Assignment assignment = g.game.periods.periods[g.game.selectedPeriod].assignments.get(0);
			G.Interview interview = assignment.findInterview(team);
			String args = g.client.argsPostJudgingCompleted(interview);
			(new NetTask.NetRequest("postJudgingCompleted", team, args)).insert(0);
			
		} else {
			// Post only if there are changed responses
			if( changedResponses.size()>0 ) {
				String str = responsesToString(changedResponses);
				// The pending map is replaced before the request is queued, so answers given
				// afterwards go in a later upload instead of being sent twice.
				changedResponses = new HashMap<String, String>();
				System.out.println("PitInterview: postCompleted: "+team.teamNum+" <"+str+">");
				(new NetTask.NetRequest("postInspectorResponses", team, str)).insert(0);
			}
		}
	}

	/**
	 * Picks the title background: purple for a nominated topic, pink when the award's initial
	 * interview belongs to a different period, otherwise green. Non-judge roles always get green
	 * and never read the topic, which is null for them.
	 */
	private int getRubricTitleColor(G.Topic topic) {
		if( g.role.test(Role.Judge) ) {
			if( topic.nominated )
				return R.drawable.select_purple_pad;
			int selectedPeriod = g.game.findInitialInterview(topic.award);
			if( selectedPeriod>=0 && selectedPeriod!=g.game.selectedPeriod ) {
				G.Assignment assignment = g.game.periods.periods[selectedPeriod].assignments.get(0);
				return R.drawable.select_pink;
			}
		}
		return R.drawable.select_green_pad;
	}

	private void displayAwardDetails() {
		// The clicked title's text is used as the award name; if no award matches, no dialog
		// appears.
		String awardName = (String) titleClicked.getText();
		G.Award award = g.awardList.find(awardName);
		
		if( award!=null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			// Inflate the award details dialog layout
			View dialogView = act.getLayoutInflater().inflate(R.xml.dialog_award, null);
			TextView textView = (TextView) dialogView.findViewById(R.id.awardNameText);
			textView.setText(award.awardType+": "+awardName);
			// An empty sponsor hides both the sponsor label and its value.
			if( award.sponsor.length()==0 ) {
				textView = (TextView) dialogView.findViewById(R.id.awardSponsor);
				textView.setVisibility(View.GONE);
				textView = (TextView) dialogView.findViewById(R.id.awardSponsorText);
				textView.setVisibility(View.GONE);
			} else {
				textView = (TextView) dialogView.findViewById(R.id.awardSponsorText);
				textView.setText(award.sponsor);
			}
			textView = (TextView) dialogView.findViewById(R.id.awardDescriptionText);
			textView.setText(award.description);
			builder.setView(dialogView);
			builder.setNegativeButton("Dismiss", null);
			builder.create();
			builder.show();
		}
	}
	
	private void nominateTeamSelected() {
		// getSelectedTopic also fills the period, award and team of the request.
		final G.NominatePDU pdu = g.new NominatePDU();
		final G.Topic topic = getSelectedTopic(pdu);

		// Show the dialog to enter alerts and re-nominate, toggling the state 
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		// Inflate the nomination dialog layout
		final View dialogView = act.getLayoutInflater().inflate(R.xml.dialog_nominate, null);
		String awardName = (String) titleClicked.getText();
		String header = topic.nominated? "Un-nominate" : "Nominate";
		header += " team for "+awardName;
		TextView textView = (TextView) dialogView.findViewById(R.id.textAnnounce);
		textView.setText(header);
		// Existing alerts are shown one per line for editing.
		String reasons = TextUtils.join("\n", topic.alerts);
		EditText editText = (EditText) dialogView.findViewById(R.id.editTextReasons);
		editText.setText(reasons);
		builder.setView(dialogView);
		builder.setNegativeButton("Dismiss", null);
		builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText editText = (EditText) dialogView.findViewById(R.id.editTextReasons);
				String reasons = editText.getText().toString();
				// Confirming stores the edited lines as alerts, toggles the nomination, copies
				// both into the request, queues it and recolors the title.
				topic.alerts = reasons.split("\n");
				topic.nominated = !topic.nominated;
				pdu.nominated = topic.nominated;
				pdu.alerts = topic.alerts;
				(new NetTask.NetRequest("postNomination", pdu)).insert(0);
				titleClicked.setBackgroundResource(getRubricTitleColor(topic)); 
			}										
		});
		builder.create();
		builder.show();
	}
	
	private void clearTopicResponses() {
		if( g.role.test(Role.Judge) ) {
			// Judges confirm first, then every answer of the topic is removed and the activity
			// closes; inspection roles erase the section through setRITopics.
			final G.Topic topic = getSelectedTopic(null);
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Confirm Erase")
			.setMessage("Are you sure you want to clear all button selections?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					topic.responses.clear();
					finish();
				}
			})
			.setNegativeButton("No", null)
			.show();
		} else {
			setRITopics("CLEAR");
		}
	}
	
	// Clear, or set to N/A where supported, the responses of all rubrics under the selected title
	private void setRITopics(String setOrClear) {
		// Locate the team's inspection
		String awardName = (String) titleClicked.getText();
		int teamIndex = getPositionFromView(titleClicked);
		G.Team team = teamArray[teamIndex];
		G.Inspection inspection = g.inspectionMap.find(team);
		
		// Locate rubrics for this topic
		int index = 0;
		// Finds the matching title and starts just after it; if no title matches, the scan starts
		// at rubric 0 and stops at the first title.
		for( int i=0; i<g.inspectorRubrics.size(); i++ ) {
			G.Rubric rubric = g.new Rubric(g.inspectorRubrics.get(i));
			if( rubric.type==G.RubricType.TITLE && rubric.text.equals(awardName)) {
				index = i+1;
				break;
			}
		}
		int changed = 0;
		// With titles at 0 and 4, clicking the first title covers rubrics 1 to 3.
		for( ; index<g.inspectorRubrics.size(); index++ ) {
			G.Rubric rubric = g.new Rubric(g.inspectorRubrics.get(index));
			if( rubric.type==G.RubricType.TITLE )
				break;
			String indexStr = Integer.toString(index);
			String value = inspection.inspectorResponses.get(indexStr);
			// CLEAR removes only existing answers and reports each as "ERASED".
			if( setOrClear.equals("CLEAR") ) {
				if( value!=null ) {
					inspection.inspectorResponses.remove(indexStr);
					changedResponses.put(indexStr, "ERASED");
					changed += 1;
				}
			} else {
				// N/A skips answers already N/A and only sets rubrics whose options include "N/A".
				if( value!=null && value.equals("N/A") )
					continue;
				if( rubric.options!=null && Arrays.asList(rubric.options).contains("N/A") ) {
					inspection.inspectorResponses.put(indexStr, "N/A");
					changedResponses.put(indexStr, "N/A");
					changed += 1;
				}
			}
		}
		
		if( changed>0 ) {
			postCompleted(team.teamNum);
		}
	}
	
	/**
	 * Finds the judge's topic for the clicked title on its page; when a request is given, also
	 * fills its period, award and team.
	 */
	private G.Topic getSelectedTopic(G.NominatePDU pdu) {
		String awardName = (String) titleClicked.getText();
		G.Award award = g.awardList.find(awardName);
		int teamIndex = getPositionFromView(titleClicked);
		G.Team team = teamArray[teamIndex];
		G.Assignment assignment = g.game.periods.periods[g.game.selectedPeriod].assignments.get(0);
		G.Interview interview = assignment.interviews.findInterviewByTeam(team, false);
		G.Topic topic = interview.topics.findTopicByAwardName(award.awardName);
		if( pdu!=null ) {
			pdu.periodNum = g.game.selectedPeriod;
			pdu.award = award;
			pdu.team = team;
		}
		
		return topic;
	}
	
	// Only RI
	private void updateButtons() {
		// Inspection screens have a single team page, so only page 0 is synced.
		G.Team team = teamArray[0];
		G.Inspection inspection = g.inspectionMap.find(team);

		if( inspection==null || radioMapArray==null || radioMapArray[0]==null )
			return;
		
		// Unsent local answers are laid over the refreshed responses so they are not overwritten
		// on screen.
		inspection.inspectorResponses.putAll(changedResponses);
		updatingButtons = true;
		for( Map.Entry<View, String> entry : radioMapArray[0].entrySet() ) {
			View view = entry.getKey();
			if( view instanceof RadioGroup ) {
				RadioGroup radioGroup = (RadioGroup) view;
				String str = entry.getValue();
				String[] strings = str.split(":");
				String index = strings[0];
				String value = inspection.inspectorResponses.get(index);
				// Stays -1 when no option matches the stored answer; check(-1) then clears the
				// group.
				int selectId = -1;
				for( int vi=0; vi<radioGroup.getChildCount(); vi++ ) {
					RadioButton radioButton = (RadioButton) radioGroup.getChildAt(vi);
					String txt = (String) radioButton.getText();
					if( txt.equals(value) )
						selectId = radioButton.getId();
				}
				
				// Only groups whose selection differs are changed.
				if( radioGroup.getCheckedRadioButtonId()!=selectId )
					radioGroup.check(selectId);
			}
		}
		updatingButtons = false;
	}
	
	/**
	 * Writes the entry count on the first line, then one key, tab, value line per entry, each
	 * ending in CRLF: {"3"="OK"} gives "1\r\n3\tOK\r\n".
	 */
	private String responsesToString(Map<String, String> map) {
		String str = Integer.toString(map.size())+"\r\n"; 
		for( Map.Entry<String, String> entry : map.entrySet() ) {
			str += entry.getKey()+"\t"+entry.getValue()+"\r\n";  
		}
		return str;
	}
	
	private Map<String, String> stringToResponses(String str) {
		Map<String, String> map = new HashMap<String, String>(); 
		if( str!=null ) {
			String[] lines = str.split("\r\n");
			for( String line : lines ) {
				String[] vars = line.split("\t");
				// The count line has a single field and is skipped, as is any line that does not
				// split into exactly two fields.
				if( vars.length==2 ) {
					map.put(vars[0], vars[1]);
				}
			}
		}

		return map;
	}

	/**
	 * Opens cls above existing instances with CLEAR_TOP, passing the team and input extras only
	 * when they are non-null.
	 */
	private void runActivity(Class<?> cls, String arg1, String arg2) {
		Intent intent = new Intent(act, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if( arg1!=null )
			intent.putExtra("com.elrodex.gms.extra.TEAM", arg1);
		if( arg2!=null )
			intent.putExtra("input", arg2);
		act.startActivity(intent);
	}
	
	private void preFetchSignature(G.Team team) {
		G.Note complianceSignatureNote = Utilities.getComplianceSignatureNote(team.teamNum);
		// The download is requested only when a signature note exists, its file is missing, and no
		// getFile request for it is already queued.
		if( complianceSignatureNote!=null ) {
			if( !complianceSignatureNote.file().exists() ) {
				// Must exist in the queue, if already being downloaded
				String fileName = "notes/"+complianceSignatureNote.fileName;
				if( !NetTask.isQueued("getFile", null,  fileName) ) {
					// Not already queued, request the file
					System.out.println("pitInterview: requesting signature file "+fileName);
					(new NetTask.NetRequest("getFile", fileName)).insert(0);
				}
			}
		}
	}
	
	private int getPositionFromView(View v) {
		// Walks from the view up through its parents, comparing each with every page root; returns
		// -1 for a view outside all pages.
		for( ; v!=null; v=(View) v.getParent() ) {
			for( int position=0; position<pageArray.length; position++ ) {
				if( pageArray[position]==v )
					return position;
			}
		}
		return -1;
	}
}
