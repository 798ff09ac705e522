/*
 * Runs a paged form where an observer records rubric answers and free-text comments for the match
 * being viewed, then merges them into that match's comment rows. onCreate reads the TEAM intent
 * extra to pick the pages: every alliance team plus one match page, only the match page, or a
 * single team page. onResume parses the stored rows into responsesArray and commentArray, then
 * builds the ViewPager, whose adapter creates each page's widgets from g.matchRubrics. Widget
 * listeners find their page through getPositionFromView and their rubric key through
 * radioMapArray, and record answers in responsesArray. On pause or back, savePageState reads the
 * live views, saveArrays merges new entries into match.comments, and postUpdate publishes the
 * match if anything was added.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatchObserverEntry extends Activity {
    
    /**
     * Application context cast to G; it holds the team list, rubrics, role, login mode and viewed
     * match used across this activity.
     */
    private G g;
    private Activity act;
    
    /**
     * 1 in portrait, g.teamsPerPage in landscape; getPageWidth returns its inverse, so a value of
     * 3 gives each page a third of the pager width.
     */
    private int pagesPerScreen;
    private int widthPixels;
    private int heigthPixels;
    /**
     * Index of the selected pager page; onPageChangeListener keeps it current and
     * onSaveInstanceState carries it across recreation.
     */
    private int currentPage;
    
    /**
     * Per-page comment text with one comment per line. fillArrays builds it from the stored rows
     * and savePageState refreshes it from the page's EditText.
     */
    private String[] commentArray;
    /**
     * Per-page vertical scroll offset of the form, written when a page is saved or destroyed and
     * reapplied when the page is built again.
     */
    private int[] scrollStateY;
    
    /**
     * Per-page map from a live RadioGroup or counter arrow to its rubric index string; arrows
     * carry a "<" or ">" prefix. It is rebuilt whenever a page is instantiated, because the views
     * are new.
     */
    private HashMap<View, String>[] radioMapArray;
    /**
     * Per-page map from rubric index string to the chosen option text, a counter value as text, or
     * "ERASED".
     */
    private HashMap<String, String>[] responsesArray;
    
    /**
     * numMatch is 1 when a match page is shown and 0 otherwise. Team pages take positions 0 to
     * numTeams-1, and the match page, when present, comes last.
     */
    private int numMatch;
    private int numTeams;
    private int numPages;
    /**
     * Row of match.comments last resolved by fillArrays. saveArrays uses it instead of the page
     * index when there is exactly one page.
     */
    private int matchPosition;
    /**
     * Live page roots by position, null before instantiation and after destroyItem;
     * getPositionFromView searches this array.
     */
    private View[] pageArray;
    private String teamNumStr;
    
    /**
     * Page whose team button was long-pressed; onClickSelect reads it after the dialog is
     * dismissed.
     */
    private int teamClickedPosition;
    /**
     * Team per page, null for the match page; instantiateItem uses the null to label the page with
     * the match id.
     */
    private G.Team[] teamArray;
    /**
     * The viewed match, fetched in fillArrays; saveArrays, postUpdate and the dialog listener
     * modify it in place.
     */
    private G.Match match;
    private AlertDialog alertDialog;
    private ViewPager viewPager;
    
    private boolean portraitMode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_observer_entry);

        g = (G) getApplicationContext();
        act = this;
        currentPage = 0;
        scrollStateY = null;
        
        // On recreation, restores the page and scroll state and reloads the game with the saved
        // password before the intent extra is read.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage");
            scrollStateY = savedInstanceState.getIntArray("scrollStateY");
            g.password = savedInstanceState.getString("password");
            g.loadPitGame(g.password);
            System.out.println("MatchObserverEntry onCreate restored: " + g.teamList.size());
        }
        
        teamNumStr = getIntent().getStringExtra("com.elrodex.gms.extra.TEAM");
        System.out.println("MatchObserverEntry onCreate: teamNumStr " + teamNumStr);
        // No extra means all alliance teams plus a match page. For example, 6 alliance teams give
        // numTeams 6, numMatch 1 and numPages 7.
        if (teamNumStr == null) {
            numTeams = Utilities.getMatchList().get(g.game.viewingMatch).alliance.size();
            numMatch = 1;
        } else
        if (teamNumStr.equals("Match")) {
            numTeams = 0;
            numMatch = 1;
        } else {
            numTeams = 1;
            numMatch = 0;
        }
        
        numPages = numTeams + numMatch;
        
        // Every per-page array is sized here, but its contents are filled only in onResume and the
        // adapter.
        radioMapArray = new HashMap[numPages];
        responsesArray = new HashMap[numPages];
        commentArray = new String[numPages];
        pageArray = new View[numPages];
        teamArray = new G.Team[numPages];
        // Restored offsets are kept when the bundle supplied them; otherwise every page starts at
        // the top.
        if (scrollStateY == null) {
            scrollStateY = new int[numPages];
        }
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        widthPixels = metrics.widthPixels;
        heigthPixels = metrics.heightPixels;
        portraitMode = (heigthPixels > widthPixels);
        // With landscape and teamsPerPage 3, three pages share the screen width. fillRubrics also
        // divides widthPixels by this count when laying out radio groups.
        pagesPerScreen = portraitMode? 1 : g.teamsPerPage;
        
        Utilities.ndefInitialize(act);
        System.out.println("MatchObserverEntry: onCreate: done");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the registration spans exactly the
        // visible period; onReceive only logs.
        registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
        // Game data is saved whenever the activity leaves the screen, after any merges done in
        // onPause.
        g.savePitGame();
    }
    
    @Override
    protected void onResume() {
        System.out.println("MatchObserverEntry: onResume");
        super.onResume();
        // fillArrays must run before the adapter is set, because instantiateItem reads match,
        // teamArray, commentArray and responsesArray. A fresh adapter on every resume rebuilds all
        // pages from the stored rows.
        fillArrays();
        
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new MOEntryPagerAdapter());
        // Reopens the page that was current before pause or recreation.
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(onPageChangeListener);
    }
    
    @Override
    protected void onPause() {
        System.out.println("MatchObserverEntry: onPause");
        super.onPause();
        // Live view contents are copied into the arrays first, since saveArrays reads only the
        // arrays.
        savePageState();
        if (saveArrays()) {
            postUpdate();
        }
    }
    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        System.out.println("MatchObserverEntry: onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        // Only the page index, scroll offsets and password are bundled; comments and answers
        // survive through the saved game instead.
        savedInstanceState.putInt("currentPage", currentPage); 
        savedInstanceState.putIntArray("scrollStateY", scrollStateY); 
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
        System.out.println("MatchObserverEntry: onBackPressed");
        // If nothing new was added, the activity finishes without posting.
        savePageState();
        if (saveArrays()) {
            G.Match match = Utilities.getMatchList().get(g.game.viewingMatch);
            // When the match has no completion time, the dialog asks whether to stamp one. Its
            // button listener posts and finishes, so the early return skips the finish below.
            // Cancelling only posts the update and leaves the activity open.
            if (match.times.length < 2 || "".equals(match.times[1])) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
                alertDialog.setTitle("Match completed?");
                alertDialog.setMessage("Use current time as match completion time?");
                alertDialog.setNegativeButton("No", onClickListener);
                alertDialog.setPositiveButton("OK", onClickListener);
                alertDialog.setOnCancelListener(onCancelListener);
                alertDialog.create();
                alertDialog.show();
                return;
            } else {
                postUpdate();
            }
        }
        finish();
    }
       
    // A PagerAdapter that generates the form 
    private class MOEntryPagerAdapter extends PagerAdapter {
        
        /**
         * Opens match notes with any existing instance brought forward. The match page, whose
         * position is at least numTeams, opens them without a team extra.
         */
        private View.OnClickListener onClickButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.buttonTeam) {
                    int pos = getPositionFromView(v);
                    Intent intent = new Intent(act, MatchNotes.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (pos < numTeams) {
                        intent.putExtra("com.elrodex.gms.extra.TEAM", teamArray[pos].teamNum);
                    }
                    startActivity(intent);
                }
            }
        };
        
        /**
         * Attached only to team buttons, so teamArray at the found position is a team. Reuses the
         * shared select dialog, hides the station and inspection buttons, relabels the inspect
         * button and labels the mark button by the current marked state.
         */
        private View.OnLongClickListener onLongClickButton = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                teamClickedPosition = getPositionFromView(v);
                G.Team team = teamArray[teamClickedPosition];
                alertDialog = new AlertDialog.Builder(act).create();
                LayoutInflater inflater = act.getLayoutInflater();
                View layout = inflater.inflate(R.xml.dialog_select, null);
                Button button;
                button = (Button) layout.findViewById(R.id.selectTeamDetails);
                button.setOnClickListener(onClickSelect);
                button = (Button) layout.findViewById(R.id.selectPersonalMark);
                button.setOnClickListener(onClickSelect);
                if (g.markedTeamList.contains(team)) {
                    button.setText("Unmark team");
                }
                button = (Button) layout.findViewById(R.id.selectInspectTeam);
                button.setText("View Match Notes");
                button.setOnClickListener(onClickSelect);
                button = (Button) layout.findViewById(R.id.selectInspectionState);
                button.setVisibility(View.GONE);
                button = (Button) layout.findViewById(R.id.selectInspectionLog);
                button.setVisibility(View.GONE);
                int[] idArray = { R.id.selectStationA,  R.id.selectStationB,  R.id.selectStationC,  R.id.selectStationD,};
                for (int i = 0; i < idArray.length; i++) {
                    button = (Button) layout.findViewById(idArray[i]);
                    button.setVisibility(View.GONE);
                }
                button = (Button) layout.findViewById(R.id.selectCancel);
                button.setOnClickListener(onClickSelect);
                TextView textView = (TextView) layout.findViewById(R.id.textMsg);
                textView.setText("Team " + team.teamNum + ": " + team.nickname);
                alertDialog.setView(layout);
                alertDialog.show();
                return true;
            }
        };
        
        /**
         * Dismisses the dialog, then acts on the pressed button's id. The cancel button matches no
         * branch, so it only dismisses.
         */
        private View.OnClickListener onClickSelect = new View.OnClickListener() {    
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                G.Team team = teamArray[teamClickedPosition];
                int id = v.getId();
                if (id == R.id.selectInspectTeam) {
                    Utilities.startActivity(act, MatchNotes.class, team.teamNum);
                } else
                if (id == R.id.selectPersonalMark) {
                    // Half the alliance splits red from blue. With 6 teams, indices 0 to 2 are red
                    // and 3 to 5 blue, and -1 means the team is not in this match.
                    int size = match.alliance.size() / 2;
                    int pos = match.alliance.indexOf(team);
                    int resId;
                    if (g.markedTeamList.contains(team)) {
                        g.markedTeamList.remove(team);
                        // The background is picked from the team's alliance index compared with half
                        // the alliance size, as in instantiateItem; a marked team outside it gets orange.
                        resId = pos < 0? 0 : pos < size? R.drawable.select_red_pad : R.drawable.select_blue_pad;
                    } else {
                        g.markedTeamList.add(team); 
                        // Marking switches to the bordered red or blue drawable, or to orange for
                        // a team outside the match.
                        resId = pos < 0? R.drawable.select_orange_pad : pos < size? R.drawable.select_red_border : R.drawable.select_blue_border;
                    }
                    View pageView = pageArray[teamClickedPosition];
                    Button button = (Button) pageView.findViewById(R.id.buttonTeam);
                    button.setBackgroundResource(resId);
                } else
                if (id == R.id.selectTeamDetails) {
                    Utilities.startActivity(act, TeamPage.class, team.teamNum);
                }
            }
        };
        
        /**
         * The null check covers the -1 id that RadioGroup reports when clearCheck runs in the
         * long-press handler. A real selection stores the option's text under the group's rubric
         * key.
         */
        private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {  
            @Override
            public void  onCheckedChanged(RadioGroup radioGroup, int resId) { 
                RadioButton button = (RadioButton) radioGroup.findViewById(resId);
                if (button != null && button.isChecked()) {
                    int pos = getPositionFromView(radioGroup);
                    String key = radioMapArray[pos].get(radioGroup);
                    String desc = (String) button.getText();
                    System.out.println("onCheckedChangeListener: Rubric button: " + key + ":" + desc +"; position=" + pos);
                    responsesArray[pos].put(key, desc);
                }
            }
        };
        
        /**
         * A long press on any radio button clears its whole group and records "ERASED", which
         * saveArrays then writes like any other answer.
         */
        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {  
            @Override
            public boolean onLongClick(View v) {
                RadioGroup radioGroup = (RadioGroup) v.getParent();
                radioGroup.clearCheck();
                int pos = getPositionFromView(radioGroup);
                String key = radioMapArray[pos].get(radioGroup);
                System.out.println("onLongClickListener: Rubric ERASED: " + key + "; position=" + pos);
                responsesArray[pos].put(key, "ERASED");
                return true;
            }
        };
        
        /**
         * The arrow's key holds the direction and the rubric index. For example, ">3" adds 1 to
         * rubric 3 and "<3" subtracts 1.
         */
        private View.OnClickListener onClickListenerArrow = new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                int incr;
                int pos = getPositionFromView(v);
                String key = radioMapArray[pos].get(v);
                if (key.charAt(0) == '>') {
                    incr = 1;
                } else {
                    incr = -1;
                }
                key = key.substring(1);
                int value;
                int numRubric = Integer.parseInt(key);
                G.Rubric rubric = g.new Rubric(g.matchRubrics.get(numRubric));
                String text = responsesArray[pos].get(key);
                // With no answer yet, counting starts from the rubric's first value. With
                // values[0] 0, min 0 and max 5, a right click shows 1, and a left click at 0 is
                // ignored because -1 is below the minimum.
                if (text == null) {
                    value = (int)rubric.values[0];
                } else {
                    value = Integer.parseInt(text);
                }
                value += incr;
                if (value < rubric.minValue || value > rubric.maxValue) {
                    return;
                }
                text = Integer.toString(value);
                responsesArray[pos].put(key, text);
                LinearLayout linearLayout = (LinearLayout) v.getParent();
                // Child 1 of the counter row is the value text between the two arrows, as built in
                // fillRubrics.
                TextView textView = (TextView) linearLayout.getChildAt(1);
                textView.setText(text);
            }
        };
        
        /**
         * When a comment box gains focus, its page becomes current. This matters when several
         * pages share the screen.
         */
        private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int pos = getPositionFromView(v);
                System.out.println("onFocusChangeListener: " + hasFocus + "; pos=" + pos + 
                        ", currentPage=" + currentPage);
                if (hasFocus) {
                    // Scroll current viewPage to view.
                    viewPager.setCurrentItem(pos);
                }
            }
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            System.out.println("instantiateItem: position=" + position + ", scroll=" + scrollStateY[position]);
            LayoutInflater layoutInflater = act.getLayoutInflater();
            // The root is stored in pageArray before fillRubrics runs, because fillRubrics and
            // getPositionFromView look pages up there.
            View linearLayoutFragment = layoutInflater.inflate(R.layout.fragment_match_observer_entry, container, false);
            pageArray[position]  = linearLayoutFragment;
            Button button = (Button) linearLayoutFragment.findViewById(R.id.buttonTeam);
            button.setOnClickListener(onClickButton);
            int resId = 0;
            G.Team team = teamArray[position];
            if (team != null) {
                // Background rules: alliance teams get red or blue, bordered when marked, and a
                // marked team outside the match gets orange. For example, index 1 of 4 marked
                // gives the red border.
                int pos = match.alliance.indexOf(team);
                if (pos >= 0) {
                    int size = match.alliance.size() / 2;
                    if (g.markedTeamList.contains(team)) {
                        resId = pos < size? R.drawable.select_red_border : R.drawable.select_blue_border;
                    } else {
                        resId = pos < size? R.drawable.select_red_pad : R.drawable.select_blue_pad;
                    }
                } else {
                    if (g.markedTeamList.contains(team)) {
                        resId = R.drawable.select_orange_pad;
                    } else {
                        resId = 0; // default background
                    }
                }
                button.setText(team.teamNum);
                button.setBackgroundResource(resId);
                button.setOnLongClickListener(onLongClickButton);
            } else {
                button.setText("Match: " + match.matchId);
            }
            EditText editText = (EditText) linearLayoutFragment.findViewById(R.id.editTextComments);
            editText.setText(commentArray[position]);
            editText.setOnFocusChangeListener(onFocusChangeListener);
            radioMapArray[position] = new HashMap<View, String>();
            fillRubrics(position, g.matchRubrics, responsesArray[position]);
            // The scroll is posted so it runs after the form has been laid out; before layout, the
            // ScrollView has no content height to scroll within.
            if (scrollStateY[position] != 0) {
                final ScrollView scrollView = (ScrollView) linearLayoutFragment.findViewById(R.id.scroll_form);
                final int y = scrollStateY[position];
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, y);
                    }
                });
            }
            container.addView(linearLayoutFragment);
            return linearLayoutFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Captures scroll and comment text before the view is dropped, so a page rebuilt later
            // keeps them.
            savePageState(position);
            container.removeView((View) object);
            pageArray[position] = null;
            System.out.println("destroyItem: position: " + position + ", scroll: " + scrollStateY[position]);
        }

        @Override
        public int getCount() {
            return numPages;
        }

        @Override
        public float getPageWidth(int position) {
            // For example, a pagesPerScreen of 2 makes each page half the pager width.
            return 1.0f/pagesPerScreen;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its root view, as returned by instantiateItem.
            return view == object;
        }
        
        /**
         * Each rubric's list index, as a string, is its key in responses and in the stored rows.
         * For example, rubrics [A, B, title "Match", C] put A and B on team pages and the title
         * and C on the match page.
         */
        private void fillRubrics(int position, G.Rubrics rubrics, Map<String, String> responses) {    
            View pageView = pageArray[position];
            boolean matchReached = false;
            for (int p = 0; p < rubrics.size(); p++) {
                String key = Integer.toString(p);
                G.Rubric rubric = g.new Rubric(rubrics.get(p));
                if (rubric.text.equalsIgnoreCase("Match") && rubric.type == G.RubricType.TITLE) {
                    matchReached = true;
                }
                // Team pages show the rubrics before the "Match" title, the match page those from it on
                if (position < numTeams && matchReached || 
                    position >= numTeams && !matchReached)   {
                    continue;
                }
                TextView textView = new TextView(g);
                textView.setText(rubric.text);
                textView.setTextColor(Color.BLACK);
                if (rubric.type == G.RubricType.TITLE) {
                    textView.setTextSize(20f);
                    textView.setTypeface(null, Typeface.BOLD);
                } else {
                    textView.setTextSize(16f);
                }
                LinearLayout layout = (LinearLayout) pageView.findViewById(R.id.linearLayoutRubrics);
                layout.addView(textView);
                String selection = null;
                if (responses != null) {
                    selection = responses.get(key);
                }
                // Options become a radio group whose button order follows rubric.options, with the
                // stored answer pre-checked by exact text match.
                if (rubric.type == G.RubricType.OPTIONS) {
                    RadioGroup radioGroup = new RadioGroup(g);
                    radioGroup.setId(g.generateViewId());
                    int width = 0;
                    for (String option : rubric.options) {
                        RadioButton radioButton = new RadioButton(g);
                        radioButton.setTextColor(Color.BLACK);
                        radioButton.setTextSize(16f);
                        radioButton.setText(option);
                        radioButton.setChecked(option.equals(selection));
                        radioButton.setId(g.generateViewId());
                        radioButton.setOnLongClickListener(onLongClickListener);
                        radioGroup.addView(radioButton);
                        // Rough width estimate: 18 px per character plus 60 per button. "Yes" and
                        // "No" give 114 + 96 = 210, which fits a 360 px share of a 1080 px screen,
                        // so the group runs horizontally.
                        width += option.length()*18 + 60;
                    }
                    if (width < widthPixels/pagesPerScreen ) {
                        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                    }
                    radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
                    radioMapArray[position].put(radioGroup, key);
                    layout.addView(radioGroup);
                } else
                if (rubric.type == G.RubricType.COUNTER) {
                    if (selection == null) {
                        selection = Integer.toString((int) rubric.values[0]);
                    }
                    LinearLayout counterLayout = new LinearLayout(g);
                    ImageView imageView = new ImageView(g);
                    imageView.setId(g.generateViewId());
                    imageView.setImageResource(R.drawable.left); 
                    imageView.setOnClickListener(onClickListenerArrow);
                    radioMapArray[position].put(imageView, "<" + key);
                    counterLayout.addView(imageView);
                    textView = new TextView(g);
                    textView.setText(selection);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(16f);
                    counterLayout.addView(textView);
                    imageView = new ImageView(g);
                    imageView.setId(g.generateViewId());
                    imageView.setImageResource(R.drawable.right); 
                    imageView.setOnClickListener(onClickListenerArrow);
                    radioMapArray[position].put(imageView, ">" + key);
                    counterLayout.addView(imageView);
                    layout.addView(counterLayout);
                }
            }
        }
    }
    
    /**
     * Pages never instantiated, or already destroyed, are skipped, leaving their last saved values
     * untouched.
     */
    private void savePageState(int position) {
        View pageView = pageArray[position];
        if (pageView != null) {
            ScrollView scrollView = (ScrollView) pageView.findViewById(R.id.scroll_form);
            if (scrollView != null) {
                scrollStateY[position] = scrollView.getScrollY(); 
            }
            EditText editText = (EditText) pageView.findViewById(R.id.editTextComments);
            commentArray[position] = editText.getText().toString().trim();
        }
    }
    
    private void savePageState() {
        for (int position = 0; position < pageArray.length; position++) {
            savePageState(position);
        }
    }
    
    /**
     * FTA roles read '@' comments and '#' answers; other roles read '$' and '%'. Entries with the
     * other role's prefixes are ignored.
     */
    private void fillArrays() {
        match = Utilities.getMatchList().get(g.game.viewingMatch);
        char commentChar = g.role.test(Role.FTA)? '@' : '$';
        char responseChar = g.role.test(Role.FTA)? '#' : '%';
        for (int pos = 0; pos < numPages; pos++) {
            G.Team team;
            if (pos < numTeams) {
                // A lone team page looks the team up by number, and its row is -1 when that team
                // is not in the viewed match.
                if (numTeams == 1) {
                    team = g.teamList.findTeam(teamNumStr);
                } else {
                    team = match.alliance.get(pos);
                }
                teamArray[pos] = team;
                matchPosition = -1;
                if (match != null) {
                    matchPosition = match.alliance.indexOf(team);
                }
                if (matchPosition < 0) {
                    Utilities.getMatchList("Practice");
                }
            } else {
                teamArray[pos] = null;
                // The match page uses the row after the last alliance index; with 6 teams that is
                // row 6.
                matchPosition = match.alliance.size();
            }
            // Each page reads its own row of match.comments: the team's alliance index, or the
            // last row for the match page.
            String[] matchArray = matchPosition < 0 ? new String[0] : match.comments[matchPosition];
            responsesArray[pos] = new HashMap<String, String>();
            commentArray[pos] = "";
            for (String comment : matchArray) {
                if (comment.length() > 0) {
                    // An answer entry such as "%3:Yes" splits at the first colon into key "3" and
                    // value "Yes". An entry with no colon is skipped.
                    if (comment.charAt(0) == responseChar) {
                        String[] responseArray = comment.substring(1).split(":", 2);
                        if (responseArray.length > 1) {
                            responsesArray[pos].put(responseArray[0], responseArray[1]);
                        }
                    } else
                    if (comment.charAt(0) == commentChar) {
                        // Stored comments usually carry the writer's name, so "$obs: fast" becomes
                        // the line "obs: fast".
                        commentArray[pos] += comment.substring(1) + "\n";
                    }
                }
            }
        }
    }
    
    /**
     * Merges each page's comments and answers into its stored row and returns true if any entry
     * was added. Existing entries are never removed.
     */
    private boolean saveArrays() {
        String commentStr = g.role.test(Role.FTA)? "@" : "$";
        String responseStr = g.role.test(Role.FTA)? "#" : "%";
        boolean nothingAdded = true;
        for (int pos = 0; pos < numPages; pos++) {
            // A single page, whether a team or the match, uses the row found by fillArrays rather
            // than position 0.
            int p = (numPages == 1)? matchPosition : pos;
            if (p < 0) continue;    // a team outside the viewed match has no comments row
            String[] array = match.comments[p];
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(array));
            String[] commentLines = commentArray[pos].split("\n");
            for (String comment : commentLines) {
                comment = comment.trim();
                if (comment.length() > 0) {
                    String paddedComment = commentStr + g.userName + ": " + comment; 
                    // A line is skipped if its prefixed form already exists, which covers lines
                    // read back from storage such as "obs: fast". Otherwise it is stored with the
                    // user's name; user "obs" and line "fast" give "$obs: fast".
                    if ((!list.contains(commentStr + comment)) && (!list.contains(paddedComment))){
                        list.add(paddedComment);
                        nothingAdded = false;
                    }
                }
            }
            
            HashMap<String, String> map = responsesArray[pos];
            for (String key : map.keySet()) {
                String desc = map.get(key);
                if (desc == null) {
                    continue;
                }
                // Answers are matched by the exact full string, so a changed answer adds a second
                // entry beside the old one.
                String savedKey = responseStr + key + ":" + desc;
                if (!list.contains(savedKey)) {
                    list.add(savedKey);
                    nothingAdded = false;
                }
            }
            // The comments row is replaced only once something has been added. nothingAdded is set
            // before the loop, so once any page adds an entry, every later page is written back
            // too.
            if (!nothingAdded) {
                String[] savedArray = new String[list.size()];
                savedArray = list.toArray(savedArray);
                match.comments[p] = savedArray;
            }
        }
        return !nothingAdded;
    }
    
    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            System.out.println("OnClickListener: " + which);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                G.Match match = Utilities.getMatchList().get(g.game.viewingMatch);
                // Keeps times[0] and makes room for a completion time when the array is shorter
                // than two slots.
                if (match.times.length < 2 || "".equals(match.times[1])) {
                    match.times = new String[] { match.times[0], null };
                }
                // The completion time is set 150000 ms, or 2.5 minutes, before now; pressing at
                // 3:07:30 PM stores "03:05 PM".
                long matchTime = System.currentTimeMillis() - 150000L;
                Date date = new Date(matchTime);
                // An English marker, the only one MatchObserver's time picker reads as afternoon.
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.US);
                String dateFormatted = formatter.format(date);
                match.times[1] = dateFormatted;
            }
            // Both dialog buttons post the update and finish, whichever was pressed.
            postUpdate();
            finish();
        }
    };
    
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            System.out.println("onCancelListener: ");
            postUpdate();
        }
    };
    
    /**
     * With web access, only the match's sid is stamped with the current Unix seconds. Otherwise,
     * unless the login mode is web, sid is cleared and a postMatchResult request is inserted at
     * position 0. With web login but no web access, nothing happens.
     */
    private void postUpdate() {
        if (g.isWebAccess()) {
            match.sid = (int)(System.currentTimeMillis()/1000);
        } else 
        if (g.loginMode != G.loginUseWeb) {
            match.sid = 0;
            NetTask.NetRequest request = new NetTask.NetRequest("postMatchResult", null, match);
            request.insert(0);
        }
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("MatchObserver BroadcastReceiver");
        }  
    };
    
    /**
     * Walks up the parent chain until a view matches a page root, so a radio button resolves
     * through its group and layouts to its page. It returns -1 for a view that is not inside a
     * live page.
     */
    private int getPositionFromView(View v) {
        while (v != null) {
            for (int p = 0; p < pageArray.length; p++) {
                if (pageArray[p] == v) {
                    System.out.println("getPositionFromView: position: " + p);
                    return p;
                }
            }
            v = (View) v.getParent();
        }
        return -1;
    }
    
    /**
     * Only records the newly selected page, which onSaveInstanceState later bundles and onResume
     * reopens.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int newPage) {
            System.out.println("onPageChangeListener: leaving page:" + currentPage + "; for page: " + newPage);
            currentPage = newPage;
        }
        
    };
    
}
