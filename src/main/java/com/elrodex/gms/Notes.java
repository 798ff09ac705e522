/*
 * Shows a swipeable set of note pages, one for each team and then a final web page for the game
 * manual, where the user can add, edit, share, delete and mark up text, drawing, picture and video
 * notes. onCreate builds the team list from the team in the intent, plus, for judges, the teams in
 * the first assignment of the selected period. ViewPagerAdapter inflates each page, and fillNotes
 * turns that team's notes from g.noteListMap into sorted table rows. Edits are captured by
 * scrapeView when focus leaves a note. The static changedNotes list collects the notes that
 * onPause queues as uploads. Media buttons create a timestamped file, and processOnActivityResult
 * turns the result into a note.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Notes extends Activity {

    /**
     * Application object cast to G; it holds the team list, note map, role, user name and login
     * mode that every method reads.
     */
    private G g;

    /**
     * Comes from the "input" extra. When it equals TeamComplianceStatement, page creation and
     * buttonDraw start the compliance signature flow. It is reset to "" when that flow ends or is
     * cancelled.
     */
    private String inputFileName;
    /**
     * Name of the file last made by createMediaFile. processOnActivityResult uses it to name the
     * new note or to delete the file on cancel, so it is kept in the saved state.
     */
    private String imageFileName;
    /**
     * Team that the next addNote or deleteNote acts on. Button clicks, long clicks, scrapeView and
     * the compliance flow set it before those calls.
     */
    private String noteTeamNum;
    private int timeStamp;
    /**
     * Team count plus one, because the last page holds the game manual.
     */
    private int numPages;
    private int currentPage = 0;
    /**
     * Index i is the team shown on page i; the manual page has no entry here.
     */
    private G.Team[] teamArray;
    /**
     * Inflated view of each page, or null while the pager has that page destroyed.
     */
    private View pageArray[];
    /**
     * Rows built from each team's notes, sorted in place by displayNoteRowList; there is one entry
     * per team page only.
     */
    private NoteRowList noteRowList[];
    /**
     * Vertical scroll per page, saved in destroyItem and onSaveInstanceState and reapplied in
     * instantiateItem.
     */
    private int[] scrollStateY;
    /**
     * Per team page, the index into headerText of the column used for sorting.
     */
    private int[] sortCol;
    /**
     * Per team page, 1 for ascending or -1 for descending; CompareNoteRow multiplies its result by
     * this.
     */
    private int[] sortOrder;
    /**
     * onClickListenerSort finds a column by matching the clicked heading, minus its arrow, against
     * these strings, so they must stay unique.
     */
    private String headerText[] = {"Day/Time\t", "Source"};
    private Activity act;
    /**
     * Option picked in the Manage Note dialog; dialogAccepted compares it against the option
     * labels and then clears it.
     */
    private CharSequence optionSelected = "";
    /**
     * Note whose editable text has focus; scrapeView copies its text back into the note and then
     * clears this field.
     */
    private G.Note noteInFocus = null;
    /**
     * Note being acted on by the dialog or by a mark-up. While it is set, processOnActivityResult
     * replaces this note rather than adding a fresh one.
     */
    private G.Note noteSelected = null;
    /**
     * Options shown in the dialog, indexed by the "which" value that optionChecked receives.
     */
    private CharSequence[] noteItems;
    private boolean confirmVisible = false;
    /**
     * Static, so changes survive the activity being recreated. onPause queues the notes in this
     * list and then replaces it with an empty one.
     */
    private static G.NoteList changedNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is the G instance that shares data across screens.
        g = (G) getApplicationContext();
        act = this;

        setContentView(R.layout.activity_notes);

        // After recreation the saved arrays and flags come back. loadPitGame with the saved
        // password reloads the data that g needs before the team lookup below.
        if (savedInstanceState != null) { // getting resumed
            currentPage = savedInstanceState.getInt("currentPage");
            scrollStateY = savedInstanceState.getIntArray("scrollStateY");
            sortCol = savedInstanceState.getIntArray("sortCol");
            sortOrder = savedInstanceState.getIntArray("sortOrder");
            confirmVisible = savedInstanceState.getBoolean("confirmVisible");
            imageFileName = savedInstanceState.getString("imageFileName");
            timeStamp = savedInstanceState.getInt("timeStamp");
            noteTeamNum = savedInstanceState.getString("noteTeamNum");
            g.password = savedInstanceState.getString("password");
            g.loadPitGame(g.password);
            setConfirmButtonVisibility(confirmVisible);
            System.out.println("Notes onCreate restored: "+g.teamList.size());
        }

        // A missing extra becomes "", so later equals checks never see null.
        inputFileName = getIntent().getStringExtra("input");
        if (inputFileName == null)
            inputFileName = "";

        String teamNumStr = getIntent().getStringExtra("com.elrodex.gms.extra.TEAM");
        // Team whose notes were asked for. It gets a page even when it is not in a judge's
        // assignment.
        G.Team team = g.teamList.findTeam(teamNumStr);
        System.out.println("Notes onCreate: teamNumStr " + teamNumStr + ", inputFileName=" + inputFileName);

        G.TeamList teamList = g.new TeamList();
        if (g.role.test(Role.Judge)) {
         /*
          * Start with the teams interviewed in the first assignment of the
          * selected period
          */
            G.AssignmentList assignments = g.game.periods.periods[g.game.selectedPeriod].assignments;
            // Only the first assignment counts; an empty assignment list adds no teams.
            G.Assignment assignment = (assignments.size() == 0)? null: assignments.get(0);
            if (assignment != null)
                for (G.Interview interview : assignment.interviews) {
                    teamList.add(interview.team);
                }
        }

        // The requested team goes to the front unless the judge's list already has it, so it
        // always has a page.
        if (!teamList.contains(team))
            teamList.add(0, team);

        int teams = teamList.size();

        // The order of this array fixes the page order.
        teamArray = teamList.toArray(new G.Team[teams]);

            /* One extra page for the game manual */
        numPages = teams + 1;
        pageArray = new View[numPages];
        // Only team pages get row lists; the manual page has none.
        noteRowList = new NoteRowList[teams];

        // First start: fresh change list, zeroed scroll positions, and sort column 0 (time) with
        // order -1, so the newest notes come first.
        if (savedInstanceState == null) {
            changedNotes = g.new NoteList();
                /* Set up scroll positions */
            scrollStateY = new int[numPages];
                /* Set up sort state */
            sortCol = new int[teams];
            sortOrder = new int[teams];
            Arrays.fill(sortOrder, -1);

            // Opens the pager on the requested team's page.
            currentPage = teamList.indexOf(team);
        }

        super.onCreate(savedInstanceState);

        ViewPager mPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter mPagerAdapter = new ViewPagerAdapter();
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(currentPage);
        // Keeps currentPage and the manual-displayed flag in step with swipes.
        mPager.addOnPageChangeListener(onPageChangeListener);

        Utilities.ndefInitialize(act);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both receivers are live only between onStart and onStop, so pages are refilled only
        // while this screen is started.
        registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
        registerReceiver(receiverFile, new IntentFilter("com.elrodex.gms.NOTIFICATION.getFile"));
        System.out.println("Notes: onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
        unregisterReceiver(receiverFile);
        // Clears the manual flag and saves the data held in g whenever the screen stops.
        g.gameManualDisplayed = false;
        g.savePitGame();
    }

    @Override
    public void onPause() {
        System.out.println("Notes: onPause");
        // Scraping first makes any text still being typed part of the note before uploads are
        // queued.
        scrapeView();

        /* Push the changed notes and their files upstream */
        if (g.loginMode != G.loginUseWeb && changedNotes.size() > 0) {
            for (G.Note note : changedNotes)
                if (note.fileName.length() > 0 && !note.fileName.equals(deleted)) {
                    new NetTask.NetRequest("postFile",
                            "notes/" + note.fileName).insert(0);
                }
            new NetTask.NetRequest("postTeamNotes", changedNotes).insert(0);
            // A fresh list, so the same notes are not queued again on the next pause.
            changedNotes = g.new NoteList();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        System.out.println("Notes: onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Captures the typed text and every live page's scroll before the arrays are written out.
        scrapeView();
        savePageScrollState();
        outState.putInt("currentPage", currentPage);
        outState.putIntArray("scrollStateY", scrollStateY);
        outState.putIntArray("sortCol", sortCol);
        outState.putIntArray("sortOrder", sortOrder);
        outState.putBoolean("confirmVisible", confirmVisible);
        outState.putString("imageFileName", imageFileName);
        outState.putInt("timeStamp", timeStamp);
        outState.putString("noteTeamNum", noteTeamNum);
        // Stored so that onCreate can call loadPitGame after the process is recreated.
        outState.putString("password", g.password);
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
    protected void onActivityResult(int req, int resCode, Intent intent) {
        super.onActivityResult(req, resCode, intent);
        // G.SETTINGS_REQUEST belongs to MenuBar. DRAW_REQUEST, CAMERA_REQUEST and VIDEO_REQUEST (1 to
        // 3) must stay distinct from it.
        if (req == G.SETTINGS_REQUEST)
            MenuBar.onActivityResult(act, req, resCode, intent);
        else
            processOnActivityResult(req, resCode, intent);
    }

    /**
     * Click handler for the buttons and text fields on each team page. The page, and so the team,
     * is found by walking up from the clicked view.
     */
    public void onClick(View v) {
        scrapeView();
        // A button starts a new note, which must not replace the note last chosen in the note
        // menu ("No" and a cancelled mark-up leave it set); the compliance Draw sets it again.
        noteSelected = null;
        int position = getPositionFromView(v);
        noteTeamNum = teamArray[position].teamNum;
        System.out.println("onClick button: team: " + noteTeamNum);
        switch (v.getId()) {
            case R.id.textTitle:
            case R.id.textLocation:
            case R.id.textNickname:
            case R.id.textRookieYear:
            case R.id.buttonTeamDetails:
                Utilities.startActivity(act, TeamDetails.class, noteTeamNum);
                break;
            case R.id.buttonComments:
                Utilities.startActivity(act, MatchNotes.class, noteTeamNum);
                break;
            case R.id.buttonConfirm:
                buttonConfirm();
                break;
            case R.id.buttonDraw:
                buttonDraw();
                break;
            case R.id.buttonText:
                buttonText();
                break;
            case R.id.buttonPicture:
                buttonPicture();
                break;
            case R.id.buttonVideo:
                buttonVideo();
                break;
        }
    }

    /**
     * The manual page scrolls its WebView and team pages scroll their form. A page the pager has
     * already destroyed is null and is skipped, because destroyItem saved its scroll.
     */
    private void savePageScrollState(int position) {
        View pv = pageArray[position];
        if (pv != null) {
            View wv = pv.findViewById(position >= teamArray.length ? R.id.webview : R.id.scroll_form);
            if (wv != null) {
                scrollStateY[position] = wv.getScrollY();
            }
        }
    }

    private void savePageScrollState() {
        for (int i = 0; i < pageArray.length; i++)
            savePageScrollState(i);
    }

    /**
     * Linear search over the team pages; returns -1 when no page shows the team.
     */
    private int getPositionByTeamNum(String teamNum) {
        int position = -1;
        for (int i = 0; i < numPages; i++) {
            if (teamArray[i].teamNum.equals(teamNum)) {
                position = i;
                break;
            }
        }
        return position;
    }

    private View getPageByTeamNum(String teamNum) {
        View page = null;
        int pos = getPositionByTeamNum(teamNum);
        if (pos >= 0)
            page = pageArray[pos];
        return page;
    }

    /**
     * Climbs parent views until it reaches a page root in pageArray. It returns -1 for a view that
     * is not inside any live page, such as a row removed from its table.
     */
    private int getPositionFromView(View v) {
        int pos = -1;
        outerfor:
        while (v != null) {
            for (int i = 0; i < pageArray.length; i++) {
                if (pageArray[i] == v) {
                    pos = i;
                    break outerfor;
                }
            }
            v = (View) v.getParent();
        }
        return pos;
    }

    private String getTeamNumByView(View v) {
        String teamNum = null;
        int pos = getPositionFromView(v);
        if (pos >= 0)
            teamNum = teamArray[pos].teamNum;
        return teamNum;
    }

    /**
     * Returns the note list for the team of the page holding the view, or whatever
     * g.noteListMap.find returns when there is none.
     */
    private G.NoteList getNoteListByView(View v) {
        String teamNum = getTeamNumByView(v);
        return (g.noteListMap.find(teamNum));
    }

    /**
     * Media files for notes live in a "notes" folder under the user's directory.
     */
    private File getNotesDir() {
        return (new File(g.userDirName, "notes"));
    }

    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            System.out.println("instantiateItem: position=" + position + ", scroll=" + scrollStateY[position]);
            View view = null;
            if (position >= teamArray.length) {
                view = getLayoutInflater().inflate(R.layout.fragment_webview, collection, false);
                pageArray[position] = view;
                WebView webview = (WebView) view.findViewById(R.id.webview);
                webview.setWebViewClient(new WebViewClient());
                WebSettings webSettings = webview.getSettings();
                webSettings.setBuiltInZoomControls(true);
                webSettings.setUseWideViewPort(true);
                // The Inspection role opens the manual at the robot rules mark, and other roles at
                // the game manual mark.
                String url = g.role.test(Role.Inspection) ? g.robotRulesMark : g.gameManualMark;
                webview.loadUrl(g.gameManualURL + url);
                // Kept in g so that other code can reach the live manual view.
                g.gameManualView = webview;
            } else {
                view = getLayoutInflater().inflate(R.layout.fragment_notes, collection, false);
                pageArray[position] = view;

                TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
                TextView textNickname = (TextView) view.findViewById(R.id.textNickname);
                TextView textLocation = (TextView) view.findViewById(R.id.textLocation);
                TextView textRookieYear = (TextView) view.findViewById(R.id.textRookieYear);
                LinearLayout linearLayoutSortHdr = (LinearLayout) view.findViewById(R.id.linearLayoutButtonsHdr);

                G.Team team = teamArray[position];
                textTitle.setText("Team: " + team.teamNum);
                textNickname.setText(team.nickname);
                textLocation.setText(team.location);
                textRookieYear.setText("Started: " + team.rookieSeason);

                textTitle.setOnLongClickListener(textItemLongClicked);
                textNickname.setOnLongClickListener(textItemLongClicked);
                textLocation.setOnLongClickListener(textItemLongClicked);
                textRookieYear.setOnLongClickListener(textItemLongClicked);

                // Expert mode hides the sort heading bar.
                linearLayoutSortHdr.setVisibility(g.expertMode ? View.GONE : View.VISIBLE);

                // pageArray[position] is set first, because displayNoteRowList finds its tables
                // through pageArray and skips pages that are still null.
                fillNotes(position);
                act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                /* Simulate a Draw button click for RI */
                if (inputFileName.equals(TeamComplianceStatement)) {
                    System.out.println("onCreateView: RI, simulating click " + TeamComplianceStatement);
                    noteTeamNum = team.teamNum;
                    optionSelected = "Mark up image";
                    Button buttonDraw = (Button) view.findViewById(R.id.buttonDraw);
                    buttonDraw.performClick();
                }
            }
            /* Restore scrolling position */
            if (scrollStateY[position] != 0) {
                final View scrollView = view.findViewById(position < teamArray.length ?
                        R.id.scroll_form : R.id.webview);
                final int scrollY = scrollStateY[position];
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }
            // Puts the action buttons back on the current page if Confirm was showing.
            setConfirmButtonVisibility(false);
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The scroll is saved before the view is dropped, and the null entry tells other
            // methods that the page is gone.
            savePageScrollState(position);
            collection.removeView((View) view);
            pageArray[position] = null;
            System.out.println("destroyItem: position: " + position + ", scroll: " + scrollStateY[position]);
        }

        @Override
        public int getCount() {
            return numPages;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public float getPageWidth(int position) {
            // Portrait shows one page at a time. Landscape shows up to g.teamsPerPage pages side
            // by side, capped by the page count; for example, 3 per page with 5 pages gives each
            // page a width of 1/3.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            /* See if we are in portrait vs landscape */
            boolean vert = dm.heightPixels > dm.widthPixels;
            /* if they are vert, they can see just one team at a time */
            return 1F / (vert ? 1 : Math.min(g.teamsPerPage, scrollStateY.length));
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            System.out.println("Notes: onPageChangeListener: leaving page:" + currentPage + "; for page: " + position);
            currentPage = position;
            // Tracks whether the manual, which is the last page, is on screen.
            g.gameManualDisplayed = position == numPages - 1; // last page is the game manual
        }
    };

    /**
     * Acts only on a change of state. It shows either Confirm or the action button table on the
     * current page, never both.
     */
    private void setConfirmButtonVisibility(boolean arg) {
        if (confirmVisible != arg) {
            confirmVisible = arg;

            // The buttons of the page shown, not those of the first page in the pager
            View page = pageArray[currentPage];
            View ConfirmButtons = page.findViewById(R.id.buttonConfirm);
            View ActionButtons = page.findViewById(R.id.tableLayoutButtonsAction);
            if (ConfirmButtons != null)
                ConfirmButtons.setVisibility(confirmVisible ? View.VISIBLE : View.GONE);
            if (ActionButtons != null)
                ActionButtons.setVisibility(confirmVisible ? View.GONE : View.VISIBLE);
            System.out.println("XXX setConfirmButtonVisibility now " + confirmVisible);
        }
    }

    private void buttonConfirm() {
        // Finishing triggers onPause, which uploads the queued changes.
        finish();
    }

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Scrapes on both gain and loss of focus, so the previous note's edit is stored before
            // noteInFocus moves to the newly focused note.
            G.Note note = getNoteListByView(v).find(v);
            System.out.println("Notes: onFocusChangeListener: " + hasFocus + "; view=" + v + ", found note=" + note
                    + ", noteInFocus=" + noteInFocus);
            scrapeView();
            if (hasFocus)
                noteInFocus = note;
        }
    };

    private View.OnLongClickListener textItemLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // A long press on the team heading fields opens that team's match notes.
            int position = getPositionFromView(view);
            String teamNum = teamArray[position].teamNum;
            Utilities.startActivity(act, MatchNotes.class, teamNum);
            return true;
        }
    };

    private void scrapeView() {
        if (noteInFocus != null) {
            // From the note, not its view: a page rebuild scrapes rows that have left their page.
            noteTeamNum = noteInFocus.team.teamNum;
            System.out.println("Notes scrapeView: team=" + noteTeamNum + ", noteInFocus: " + noteInFocus);
            // Tabs are stripped before comparing, so a change that only adds tabs does not count
            // as an edit.
            String newText = noteInFocus.itemText.getText().toString().replace("\t", "");
            if (!noteInFocus.text.equals(newText)) {
                System.out.println("Notes scrapeView: text changed: " + newText);
                // Notes not yet shared (sid 0) or already waiting in changedNotes are edited in
                // place. A shared note is replaced by a new note with the same type and file, and
                // the old one is marked deleted; both steps use noteTeamNum, which is set above.
                if (changedNotes.contains(noteInFocus) || noteInFocus.sid == 0) {
                    noteInFocus.text = newText;
                } else {
                /* It is a note that has been saved; delete it and add a new one */
                    G.Note note = noteInFocus;
                    // Cleared first: removing the row takes its focus, and the focus listener scrapes again
                    noteInFocus = null;
                    addNote(note.type, note.fileName, newText, false);
                    deleteNote(note);
                }
            }
            noteInFocus = null;
        }
    }

    /**
     * Pairs a note with its built table row so that sorting can reorder the existing rows without
     * rebuilding them.
     */
    private class NoteRow {
        G.Note note;
        TableRow trTable;
    }

    /**
     * Column 1 sorts by user id; any other column sorts by time. sortOrder 1 sorts ascending and
     * -1 descending. The sort state is read from the page being filled.
     */
    private class CompareNoteRow implements Comparator<NoteRow> {
        private int position;

        CompareNoteRow(int position) {
            this.position = position;
        }

        @Override
        public int compare(NoteRow noteRow, NoteRow noteRow1) {
            // Example: times 100 and 160 with order -1 give -60 × -1 = 60, so the later note sorts
            // first.
            int rc = 0;
            if (sortCol[position] != 1)
                rc = noteRow.note.time - noteRow1.note.time;
            else
                rc = noteRow.note.userId.compareTo(noteRow1.note.userId);
            return sortOrder[position] * rc;
        }
    }

    private class NoteRowList extends ArrayList<NoteRow> {
        private static final long serialVersionUID = 1L;

        /**
         * Matches by reference, not equals, so only the row built for this exact note object is
         * returned.
         */
        NoteRow find(G.Note srcNote) {
            NoteRow aNoteRow = null;

            for (NoteRow noteRow : this) {
                if (noteRow.note == srcNote) {
                    aNoteRow = noteRow;
                    break;
                }
            }
            return (aNoteRow);
        }
    }

    private View.OnClickListener onClickListenerSort = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The leading ▲ or ▼ is removed so the text matches headerText. Clicking the current
            // column flips its order; clicking a new column sorts it ascending (1).
            String str = (String) ((TextView) v).getText();
            String arrow = str.substring(0, 1);
            if (arrow.equals("▲") || arrow.equals("▼"))
                str = str.substring(1);
            for (int col = 0; col < headerText.length; col++) {
                if (headerText[col].equals(str)) {
                    int pos = getPositionFromView(v);
                    if (sortCol[pos] == col)
                        sortOrder[pos] = -sortOrder[pos];
                    else {
                        sortCol[pos] = col;
                        sortOrder[pos] = 1;
                    }
                    System.out.println("onTouchListenerSort: col:" + col + "; sortOrder:" + sortOrder);
                    // Re-sorts and redisplays the existing rows without rebuilding them from the
                    // note list.
                    displayNoteRowList(pos);
                    break;
                }
            }
        }
    };

    private TextView makeTextItem(String text, boolean isHeading, boolean editable) {
        TextView tv;
        // Editable items carry the focus listener, which lets scrapeView capture edits. They
        // accept multi-line text, and the Enter key has no action.
        if (editable) {
            tv = new EditText(g);
            tv.setFocusable(true);
            tv.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            tv.setOnFocusChangeListener(onFocusChangeListener);
            tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else
            tv = new TextView(g);
        tv.setId(g.generateViewId());
        tv.setText(text);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(16);
        if (isHeading)
            tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    /**
     * Builds a row for one note: on the left the date, type and icon or thumbnail; on the right
     * the author and the text. It links the note to its views.
     */
    private NoteRow makeNoteRow(final G.Note note) {
        boolean hasThumbnail = false;
        TableRow trTable = new TableRow(g);
        trTable.setId(g.generateViewId());

        final LinearLayout llLeft = new LinearLayout(g);
        llLeft.setId(g.generateViewId());
        llLeft.setOrientation(LinearLayout.VERTICAL);
        // note.time holds seconds, so it is multiplied by 1000 to get the milliseconds that Date
        // expects.
        Date date = new Date(note.time * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE hh:mm a", Locale.getDefault());
        String dt = sdf.format(date);
        llLeft.addView(makeTextItem(dt, false, false));
        TextView textView = makeTextItem(note.type, false, false);
        llLeft.addView(textView);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ImageView imgView = new ImageView(g);
        imgView.setId(g.generateViewId());
        if (note.type.equals("Text"))
            imgView.setImageResource(R.drawable.notes);
        else if (note.type.equals("Picture") || note.type.equals("Draw"))
            hasThumbnail = Utilities.setThumbnail(note.fileName, imgView, false);
        else if (note.type.equals("Video"))
            hasThumbnail = Utilities.setThumbnail(note.fileName, imgView, true);
        llLeft.addView(imgView);
        // Only a note whose thumbnail loaded can be tapped to open its file, but every note can be
        // long-pressed.
        if (hasThumbnail)
            llLeft.setOnClickListener(noteClicked);
        llLeft.setOnLongClickListener(noteLongClicked);
        llLeft.setPadding(0, 0, 40, 0);

        trTable.addView(llLeft);
        LinearLayout linearLayoutRow = new LinearLayout(g);
        linearLayoutRow.setId(g.generateViewId());
        linearLayoutRow.setOrientation(LinearLayout.VERTICAL);
        String s = note.userId;
        if (note.sid != 0) // shared
            s += " (Shared)";
        linearLayoutRow.addView(makeTextItem(s, false, false));
        // Only the signed-in user's own notes get an editable text field.
        boolean myNote = note.userId.equals(g.userName);
        TextView itemText = makeTextItem(note.text, false, myNote);
        linearLayoutRow.addView(itemText);
        trTable.addView(linearLayoutRow);
        trTable.setPadding(0, 10, 0, 10);

        // find(view), scrapeView, noteLongClicked and deleteNote all reach the note's views
        // through these references.
        note.itemText = itemText;
        note.itemRow = trTable;

        NoteRow noteRow = new NoteRow();
        noteRow.note = note;
        noteRow.trTable = trTable;

        /* Fetch the note's file if it has no local thumbnail yet */
        if (g.loginMode != G.loginUseWeb && note.fileName.length() > 0 && !note.fileName.equals(deleted)
                && !hasThumbnail) {
            String fileName = "notes/" + note.fileName;
            if (!NetTask.isQueued("getFile", null, fileName)) {
                System.out.println("notes: requesting file " + fileName);
                new NetTask.NetRequest("getFile", fileName).insert(0);
            }
        }

        return noteRow;
    }

    private View.OnLongClickListener noteLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The long-pressed view is the left column, whose parent is the row; the note is found
            // by comparing row references.
            final TableRow tv = (TableRow) v.getParent();
            noteTeamNum = getTeamNumByView(tv);
            G.NoteList noteList = getNoteListByView(tv);
            for (final G.Note note : noteList) {
                if (note.itemRow == tv) {
                    ArrayList<CharSequence> aNoteItemList = new ArrayList<>();
                    // Own notes can be deleted. Pictures and drawings can be marked up. Own notes
                    // outside the Inspection role can be shared, or unshared once their sid is
                    // set.
                    if (note.userId.equals(g.userName))
                        aNoteItemList.add("Delete Note");
                    if (note.type.equals("Picture") || note.type.equals("Draw"))
                        aNoteItemList.add("Mark up image");
                    if (!g.role.test(Role.Inspection) && note.userId.equals(g.userName)) {
                        if (note.sid == 0)
                            aNoteItemList.add("Share Note");
                        else
                            aNoteItemList.add("Unshare Note");
                    }
                    // Example: another user's text note gets no options, so a toast appears and no
                    // dialog.
                    if (aNoteItemList.size() == 0) {
                        Toast.makeText(act, "Cannot delete notes made by others",
                                Toast.LENGTH_LONG).show();
                    } else {
                        noteSelected = note;

                        noteItems = aNoteItemList.toArray(new CharSequence[aNoteItemList.size()]);

                        AlertDialog.Builder builder = new AlertDialog.Builder(act);
                        builder.setTitle("Manage Note");
                        builder.setIcon(R.drawable.notes);
                        builder.setSingleChoiceItems(noteItems,
                                -1, optionChecked);
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.setPositiveButton(android.R.string.yes, dialogAccepted);
                        builder.create();
                        builder.show();
                    }
                    break;
                }
            }
            return true;
        }
    };

    private View.OnClickListener noteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the note's picture, drawing or video in an outside viewer and grants it read
            // access to the file URI.
            TableRow tv = (TableRow) v.getParent();
            G.NoteList noteList = getNoteListByView(tv);
            G.Note note = noteList.find(tv);
            if (note != null) {
                if (note.type.equals("Picture") || note.type.equals("Draw")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Utilities.getUri(act, note.file()), "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    act.startActivity(intent);
                } else if (note.type.equals("Video")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Utilities.getUri(act, note.file()), "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    act.startActivity(intent);
                }
            }
        }
    };

    private DialogInterface.OnClickListener optionChecked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            System.out.println("optionChecked: " + which);
            optionSelected = noteItems[which];
        }
    };

    private DialogInterface.OnClickListener dialogAccepted = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Delete acts on noteTeamNum, which the long click set. Mark up leaves noteSelected
            // set so that the drawing result replaces this note.
            if (optionSelected.equals("Delete Note")) {
                deleteNote(noteSelected);
                noteSelected = null;
            }
            if (optionSelected.equals("Mark up image"))
                markUpImage();
            // Sharing only queues the note; onPause sends it.
            if (optionSelected.equals("Share Note")) {
                changedNotes.add(noteSelected);
                noteSelected = null;
            }
            if (optionSelected.equals("Unshare Note")) {
                // Unsharing queues a copy marked deleted and resets the local note's sid to 0, so
                // it reads as unshared again.
                G.Note unsharedNote = noteSelected.copy();
                unsharedNote.fileName = deleted;
                changedNotes.add(unsharedNote);
                noteSelected.sid = 0;
                noteSelected = null;
            }
            optionSelected = "";
        }
    };

    private void buildNoteRowList(int position) {
        // Starts from an empty list, so the rows match the current notes. Notes marked deleted are
        // skipped, and a team with no note list gets no rows.
        noteRowList[position] = new NoteRowList();
        String teamNum = teamArray[position].teamNum;
        G.NoteList noteList = g.noteListMap.find(teamNum);
        if (noteList == null)
            return;
        for (G.Note note : noteList) {
            if (!note.fileName.equals(deleted)) {
                NoteRow noteRow = makeNoteRow(note);
                noteRowList[position].add(noteRow);
            }
        }
    }

    /**
     * Reports true when the rows hold a note no longer in the team's list, or the list has a note
     * without a row. A team with no list reports false.
     */
    private boolean checkNoteRowList(int position) {
        boolean differences = false;
        String teamNum = teamArray[position].teamNum;
        G.NoteList noteList = g.noteListMap.find(teamNum);
        if (noteList == null)
            return false;
        if (noteRowList[position] != null) {
            for (NoteRow noteRow : noteRowList[position]) {
                G.Note note = noteRow.note;
                if (!noteList.contains(note))
                    differences = true;
            }
        }
        for (G.Note note : noteList) {
            if (noteRowList[position] != null && noteRowList[position].find(note) == null)
                differences = true;
        }
        return differences;
    }

    private void displayNoteRowList(int position) {
        System.out.println("displayNoteRowList: pos=" + position);
        // A page the pager has not created, or has destroyed, is skipped; it will be filled when
        // instantiated.
        View page = pageArray[position];
        if (page == null)
            return;
        TableLayout tableHdr = (TableLayout) page.findViewById(R.id.tableHdr);
        TableLayout tableBody = (TableLayout) page.findViewById(R.id.tableBody);
        // Both tables are cleared first, so the existing row views can be added again after
        // sorting.
        tableHdr.removeAllViews();
        tableBody.removeAllViews();

        TableRow trHdr = new TableRow(g);
        for (int column = 0; column < headerText.length; column++) {
            String str = headerText[column];
            // The sort column's heading gets ▲ when the order is negative and ▼ otherwise.
            if (column == sortCol[position])
                str = (sortOrder[position] < 0 ? "▲" : "▼") + str;
            TextView tv = makeTextItem(str, true, false);
            trHdr.addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setOnClickListener(onClickListenerSort);
        }
        tableHdr.addView(trHdr);

        boolean emptyNotes = true;
        Collections.sort(noteRowList[position], new CompareNoteRow(position));
        for (NoteRow anoteRow : noteRowList[position]) {
            emptyNotes = false;
            /* Add a row with a separator, then the row itself */
            View lineView = new View(act);
            lineView.setBackgroundColor(Color.GRAY);
            // Each note row is preceded by a 2-pixel gray separator line across the full width.
            tableBody.addView(lineView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            tableBody.addView(anoteRow.trTable);
        }
        // With no rows, a single "(No Notes)" placeholder row is shown instead.
        if (emptyNotes) {
            TableRow tr = new TableRow(g);
            tr.addView(makeTextItem("(No Notes)", false, false), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tr.addView(makeTextItem("", false, false), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tableBody.addView(tr);
        }
    }

    /**
     * Rebuilds the rows from the team's notes and then redraws the page.
     */
    private void fillNotes(int position) {
        buildNoteRowList(position);
        displayNoteRowList(position);
    }

    private void setFocus(final View v) {
        v.requestFocus();
        // The keyboard is shown 400 ms after the focus request rather than in the same step.
        v.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 400);
    }

    private void addNote(String type, String url, String text, boolean focus) {
        // The team's list is created the first time that team gets a note.
        G.NoteList noteList = g.noteListMap.get(noteTeamNum);
        if (noteList == null) {
            noteList = g.new NoteList();
            g.noteListMap.put(noteTeamNum, noteList);
        }
        G.Note note = g.new Note();
        // sid 0 marks a note that is not shared, and time is in whole seconds.
        note.sid = 0;
        note.type = type;
        note.time = (int) (System.currentTimeMillis() / 1000);
        note.team = g.teamList.findTeam(noteTeamNum);
        note.userId = g.userName;
        note.role = g.role.name;
        note.text = text;
        note.fileName = url;
        noteList.add(note);
        // Inspection notes are queued for upload at once; other roles queue a note only when they
        // share it.
        if (g.role.test(Role.Inspection))
            changedNotes.add(note);
        /* Focus on note being added */
        if (focus) {
            int pos = getPositionByTeamNum(noteTeamNum);
            fillNotes(pos);
            setFocus(note.itemText);
            setConfirmButtonVisibility(true);
        }
    }

    /**
     * Acts only on a note in noteTeamNum's list. The note is marked deleted so that builders and
     * upload loops skip its file, and its row is removed from that team's table.
     */
    private void deleteNote(G.Note note) {
        G.NoteList noteList = g.noteListMap.get(noteTeamNum);
        if (noteList != null && noteList.contains(note)) {
            noteList.remove(note);
            note.fileName = deleted;
            if (g.role.test(Role.Inspection) && !changedNotes.contains(note))
                changedNotes.add(note);
            TableLayout tableBody = (TableLayout) getPageByTeamNum(noteTeamNum).findViewById(R.id.tableBody);
            tableBody.removeView(note.itemRow);
        }
    }

    /**
     * Value written into fileName to mark a note deleted; it is checked against fileName
     * throughout.
     */
    private final String deleted = "Deleted";

    private static final String TeamComplianceStatement = "TeamComplianceStatement";

    /**
     * Opens NotesDraw with the existing image as input and a new PNG as output. noteSelected stays
     * set, so the result replaces this note.
     */
    private void markUpImage() {
        File sourceFile = noteSelected.file();
        File mediaFile = createMediaFile(".png");
        if (mediaFile == null)
            return;
        Intent intent = new Intent(act, NotesDraw.class);
        intent.putExtra("input", sourceFile.getAbsolutePath());
        intent.putExtra("output", mediaFile.getAbsolutePath());
        act.startActivityForResult(intent, DRAW_REQUEST);
        optionSelected = "";
    }

    /**
     * Indexed by request code: DRAW_REQUEST 1 gives "Draw", CAMERA_REQUEST 2 gives "Picture", and
     * VIDEO_REQUEST 3 gives "Video".
     */
    private final String noteType[] = {"Text", "Draw", "Picture", "Video"};

    private void buttonText() {
        addNote("Text", "", "", true);
    }

    private void buttonDraw() {
        System.out.println("onClick: Draw: input " + inputFileName);
        Intent intent = new Intent(this, NotesDraw.class);
        // In the compliance flow, an existing signature note is marked up again rather than drawn
        // anew. Otherwise NotesDraw receives the compliance input.
        if (inputFileName.equals(TeamComplianceStatement)) {
         /* Check if the Compliance signature already exists */
            G.Note note = Utilities.getComplianceSignatureNote(noteTeamNum);
            if (note != null) {
                noteSelected = note; // simulate a 'Markup Image' context menu on note
                markUpImage();
                return;
            }
            intent.putExtra("input", TeamComplianceStatement);
        }
        File mediaFile = createMediaFile(".png");
        if (mediaFile == null)
            return;
        intent.putExtra("output", mediaFile.getAbsolutePath());
        startActivityForResult(intent, DRAW_REQUEST);
    }

    private void buttonPicture() {
        // The camera writes into the new file through a shared URI.
        File mediaFile = createMediaFile(".jpg");
        if (mediaFile == null)
            return;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Utilities.getUri(act, mediaFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    private void buttonVideo() {
        File mediaFile = createMediaFile(".mp4");
        if (mediaFile == null)
            return;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Returns without starting anything when no app can record video. Recordings are limited
        // to 30 seconds.
        if (!isIntentAvailable(intent))
            return;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Utilities.getUri(act, mediaFile));
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, VIDEO_REQUEST);
    }

    private boolean isIntentAvailable(Intent intent) {
        PackageManager pm = g.getPackageManager();
        // Lists the activities that can handle the intent; an empty list means none can.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private final int DRAW_REQUEST = 1;
    private final int CAMERA_REQUEST = 2;
    private final int VIDEO_REQUEST = 3;

    /**
     * Makes the notes folder if needed, then creates a file named user.team.yyyy-MM-dd_HHmmss plus
     * the suffix. It records the name and time for processOnActivityResult, and returns null when
     * the folder or file cannot be made.
     */
    private File createMediaFile(String suffix) {
        File notesDir = getNotesDir();
        if (!notesDir.exists())
            if (!notesDir.mkdirs()) {
                System.out.println("Can't create directory " + notesDir);
                return null;
            }

        timeStamp = (int) (System.currentTimeMillis() / 1000);

    /* Build a file name based on timestamp */
        Date date = new Date(timeStamp * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault());
        String dt = sdf.format(date);
        // The name embeds noteTeamNum, so that field must be set before this call.
        imageFileName = g.userName + "." + noteTeamNum + "." + dt + suffix;
        File mediaFile = new File(notesDir, imageFileName);
        try {
            System.out.println("createMediaFile: " + mediaFile);
            mediaFile.createNewFile();
        } catch (Exception e) {
            System.out.println("createMediaFile Exception " + e);
            return null;
        }
        return mediaFile;
    }

    /**
     * A result that is not OK deletes the file. A result with noteSelected set replaces that note.
     * A compliance drawing asks for names first, and any other result adds a new note with empty
     * text.
     */
    protected void processOnActivityResult(int req, int resCode, Intent intent) {

        System.out.println("Notes: processOnActivityResult req=" + req + "; resCode=" + resCode + "; intent=" + intent);

        // Cancelling also ends any compliance flow by clearing inputFileName.
        if (resCode != Activity.RESULT_OK) {
            File notesDir = getNotesDir();
            File mediaFile = new File(notesDir, imageFileName);
            mediaFile.delete();
            Toast.makeText(act, "Notes operation cancelled", Toast.LENGTH_LONG).show();
            inputFileName = "";
        } else if (noteSelected != null) {
      /* Get all the relevant information saved first since we are replacing
       * the original Note
       */
            addNote(noteType[req], imageFileName, noteSelected.text, true);
            if (noteSelected.userId.equals(g.userName))
                deleteNote(noteSelected);
            noteSelected = null;
        } else {
            if (req == DRAW_REQUEST && inputFileName.equals(TeamComplianceStatement)) {

                // Replaces the launch intent with one that carries only the team, so a recreated
                // screen does not restart the compliance flow.
                intent = new Intent();
                intent.putExtra("com.elrodex.gms.extra.TEAM", noteTeamNum);
                setIntent(intent);
                inputFileName = "";
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                View view = act.getLayoutInflater().inflate(R.xml.dialog_getnames,
                        null);
                builder.setView(view);
                builder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The note text records the captain and mentor names typed into
                                // the dialog, one per line.
                                String text = "Compliance signature" + "\n" +
                                        "Team Captain: " +
                                        ((EditText) view.findViewById(R.id.teamLeaderName)).getText().toString() + "\n" +
                                        "Team Mentor: " +
                                        ((EditText) view.findViewById(R.id.leadMentorName)).getText().toString();
                                addNote("Draw", imageFileName, text, true);
                            }
                        });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File notesDir = getNotesDir();
                        File mediaFile = new File(notesDir, imageFileName);
                        mediaFile.delete();
                        Toast.makeText(act, "Compliance Signature cancelled", Toast.LENGTH_LONG).show();
                        inputFileName = "";
                    }
                });
                builder.create();
                builder.show();
                return;
            }
            addNote(noteType[req], imageFileName, "", true);
        }
    }

    class StateControlBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        /* See which teams' notes changed and refill only those teams */
            for (int i = 0; i < numPages; i++) {
                // Skips the manual page and refills only team pages whose notes no longer match
                // their rows.
                if (i < numPages - 1 && checkNoteRowList(i))
                    fillNotes(i);
            }
        }
    }

    private StateControlBroadcastReceiver receiver = new StateControlBroadcastReceiver() {
    };

    class StateControlBroadcastReceiverFile extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        /* Refill every team's notes when files come in */
            for (int i = 0; i < numPages; i++) {
                // Files have arrived, so every team page is refilled, and thumbnails can now load.
                if (i < numPages - 1)
                    fillNotes(i);
            }
        }
    }

    private StateControlBroadcastReceiverFile receiverFile = new StateControlBroadcastReceiverFile() {
    };
}
