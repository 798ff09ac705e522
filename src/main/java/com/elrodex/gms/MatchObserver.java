/*
 * Shows one match of the schedule at a time and lets the user move between matches, inspect or
 * mark teams, and edit match times. Every navigation path, whether buttons, long clicks, swipes or
 * double taps, changes g.game.viewingMatch and then calls fillMatchObserver, which redraws the
 * whole screen from the match list. A long click on a team opens a dialog whose buttons are
 * handled by onClickSelect. The time picker and delete dialogs edit the viewed match's times
 * array, then save the game and queue the match with postUpdate. The static act and g are assigned
 * in onCreate, and every listener depends on them.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.OnSwipeTouchListener;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display match schedule.
 *
 * Observer selects team
 * Marked team is highlighted
 * Ability to delete current match, add matches and edit matches.
 */
public class MatchObserver extends Activity {

    /**
     * Starts at 0, so the first back press is always more than 2000 ms later and only shows the
     * toast.
     */
    private long backPressedTime = 0;    // Time user pressed the back button

    /**
     * Holds the team dialog so onClickSelect can dismiss it. Every button in that dialog dismisses
     * it before its own action runs.
     */
    private AlertDialog alertDialog;
    /**
     * Static and assigned in onCreate. The listener fields below read act and g only when they
     * fire, which is after onCreate has run.
     */
    private static Activity act;
    private static G g;

    private TimePicker timePicker;
    /**
     * Makes an empty schedule open MatchAddChange only once per activity instance. Any later empty
     * redraw returns to PitMap instead.
     */
    private boolean firstTime = true;
    /**
     * Set on a team long click and read later by onClickSelect, after the dialog has been
     * dismissed.
     */
    private String teamNumClicked;      // Clicked team

    /**
     * Registered only between onStart and onStop, so update broadcasts redraw the screen only
     * while it is visible.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("MatchObserver BroadcastReceiver");
            fillMatchObserver();
        }
    };

    // Team list long click action
    private View.OnLongClickListener onLongClickButton = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {

            // The button text is the team number that fillMatchObserver wrote into it, so it can
            // be used directly as the lookup key.
            teamNumClicked = (String) ((Button) view).getText();

            // Find team in team list
            G.Team t = g.teamList.findTeam(teamNumClicked);

            alertDialog = new AlertDialog.Builder(act).create();

            View v = act.getLayoutInflater().inflate(R.xml.dialog_select, null);

            Button button = v.findViewById(R.id.selectTeamDetails);
            button.setOnClickListener(onClickSelect);

            button = v.findViewById(R.id.selectPersonalMark);
            button.setOnClickListener(onClickSelect);
            // The label reflects the toggle that onClickSelect performs for this same button.
            if ( g.markedTeamList.contains(t) )
                button.setText("Unmark team");

            button = v.findViewById(R.id.selectInspectTeam);
            button.setText("View Team's Match Notes");
            button.setOnClickListener(onClickSelect);

            button = v.findViewById(R.id.selectInspectionState);
            button.setText("Observe Team");
            button.setOnClickListener(onClickSelect);

            button = v.findViewById(R.id.selectInspectionLog);
            button.setVisibility(View.GONE);

            // Un-used buttons
            int[] stationButton = {R.id.selectStationA, R.id.selectStationB, R.id.selectStationC, R.id.selectStationD};
            // The dialog layout is shared with other screens. These station buttons and the log
            // button are hidden so only the actions handled here remain.
            for ( int buttonId : stationButton ) {
                button = v.findViewById(buttonId);
                button.setVisibility(View.GONE);
            }

            button = v.findViewById(R.id.selectCancel);
            button.setOnClickListener(onClickSelect);

            TextView textMsg = v.findViewById(R.id.textMsg);
            textMsg.setText("Team " + t.teamNum + ": " + t.nickname);

            alertDialog.setView(v);
            alertDialog.show();

            return true;
        }
    };

    // Select on click listener
    // Listen for a click on any button in selectDialog
        private View.OnClickListener onClickSelect = new View.OnClickListener() {
            // Cancel has no case below, so dismissing the dialog is its entire action.
            public void onClick(View v) {
                alertDialog.dismiss();

                switch (v.getId()) {

                    case R.id.selectInspectionState:
                        Utilities.startActivity(act, MatchObserverEntry.class, teamNumClicked);
                        break;

                    case R.id.selectInspectTeam:
                        Utilities.startActivity(act, MatchNotes.class, teamNumClicked);
                        break;

                    case R.id.selectTeamDetails:
                        Utilities.startActivity(act, TeamPage.class, teamNumClicked);
                        break;

                    case R.id.selectPersonalMark:
                        // Membership in markedTeamList decides whether to add or remove the team,
                        // so choosing this option twice restores the original state. The redraw
                        // then swaps the button between its pad and border drawables.
                        G.Team t = g.teamList.findTeam(teamNumClicked);
                        if (g.markedTeamList.contains(t))
                            g.markedTeamList.remove(t);
                        else
                            g.markedTeamList.add(t);

                        fillMatchObserver();

                        break;
                }
            }
        };

    // Match button long click actions

    // Long click jumps to last / first match, or starts observing the match
    private View.OnLongClickListener onLongClickMatch = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            G.MatchList matchList = Utilities.getMatchList();

            switch (v.getId()) {
                case R.id.buttonNext:
                    // Jumps to the last index. For example, with 40 matches viewingMatch becomes
                    // 39.
                    g.game.viewingMatch = matchList.size() - 1;
                    break;

                case R.id.buttonPrevious:
                    g.game.viewingMatch = 0;
                    break;

                case R.id.buttonStartMO:
                    // Returns early because a new activity starts, so the recompute and redraw
                    // below are skipped. This long click passes "Match" as the extra, while a
                    // plain click passes null.
                    Utilities.startActivity(act, MatchObserverEntry.class, "Match");
                    return true;

                default:
                    break;
            }

            // Recomputed after either jump so the Observe/Review label drawn by fillMatchObserver
            // stays correct.
            g.game.viewingCurrentMatch = (g.game.viewingMatch == g.game.currentMatch);

            fillMatchObserver();

            return true;
        }
    };

    // User confirms or cancels team time picker
    private DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {

            // Cancel (BUTTON_NEGATIVE) matches neither branch below, so nothing is changed or
            // saved.
            String timeStr;
            // The picker reports hours in 24-hour form, from 0 to 23.
            int hour = timePicker.getCurrentHour();
            int min = timePicker.getCurrentMinute();
            String amPmStr;

            System.out.println("onClick which=" + arg1 + ", hour=" + hour + ", min=" + min);

            // Get time entered by user from time picker
            if ( arg1 == DialogInterface.BUTTON_POSITIVE ) {

                // Converts to the 12-hour text form. For example, 13:05 becomes PM with hour 1,
                // giving "01:05 PM", and 12:30 keeps hour 12, giving "12:30 PM".
                if ( hour >= 12 )
                    amPmStr = "PM";
                else
                    amPmStr = "AM";

                if ( hour > 12 )        // 12 = 12PM, 1 = 1AM
                    hour -= 12;

                // Zero-padded fields produce the "hh:mm AM/PM" form that runTimePicker later
                // splits on the space and the colon.
                timeStr = String.format(Locale.getDefault(), "%02d:%02d %s", hour, min, amPmStr);

                setMatchTime(timeStr);
            }

            // Get system time when user requests with 'NOW' button
            if ( arg1 == DialogInterface.BUTTON_NEUTRAL ) {
                // The Now button ignores the picker values and uses the device clock instead.
                long nowMs = System.currentTimeMillis();
                // Create a DateFormatter object for displaying date in specified format.
                Date netDate = new Date(nowMs);
                // Gives the same "hh:mm AM/PM" shape as the Set path. The marker is English whatever
                // the device's language, since runTimePicker treats only "PM" as afternoon.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
                String timeString = sdf.format(netDate);

                setMatchTime(timeString);
            }
        }

    };

    // Action when observer swipes left/right on window
    // Action when observer double taps (returns to current match)
    private OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(act) {
        // Swiping left moves to the next match, swiping right moves to the previous one, and a
        // double tap returns to the current match.
        public void onSwipeLeft() {
            onClickAction(1);
        }

        public void onSwipeRight() {
            onClickAction(-1);
        }

        public void onDoubleTap() { onClickAction(0); }
    };

    // User confirms or cancels deleting the viewed match
    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {

            System.out.println("OnClickListener: " + arg1);

            // Only Confirm acts; Cancel only closes the dialog.
            if ( arg1 == DialogInterface.BUTTON_POSITIVE ) {

                // Add 'X' to match time to indicate deleting current match
                G.Match match = Utilities.getMatchList().get(g.game.viewingMatch);
                // The match stays in the list and is only marked. For example, a scheduled time of
                // "10:30 AM" becomes "10:30 AMX". The change is then saved, queued for the server,
                // and the other screens are refreshed.
                match.times[0] = match.times[0] + "X";

                g.savePitGame();
                postUpdate(match);

                // Refresh other displays
                Utilities.refreshUpdate(0);

                fillMatchObserver();
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_match_observer);

        // Assigned before any listener or redraw can read g or act.
        g = ((G) getApplicationContext());
        act = this;

        System.out.println("MatchObserver onCreate");

        // When the activity is recreated, the stored password is used to reload the game data
        // before onResume fills the views.
        if ( savedInstance != null ) {
            g.password = savedInstance.getString("password");
            g.loadPitGame(g.password);

            System.out.println("MatchObserver onCreate restored: " + g.teamList.size());
        }

        ScrollView sv = findViewById(R.id.scrollViewMO);
        // The swipe listener is attached to the scroll view so gestures work anywhere over the
        // scrolling content.
        sv.setOnTouchListener(onSwipeTouchListener);

        Utilities.ndefInitialize(act);
    }   // onCreate

    /**
     * Register for update broadcasts in onStart() and unregister in onStop().
     */
    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("MatchObserver onStart");
        IntentFilter filter = new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate");
        // Paired with unregisterReceiver in onStop, which must stay balanced with this call.
        registerReceiver(receiver, filter);
    }   // onStart

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }   // onStop

    @Override
    protected void onResume() {
        super.onResume();

        System.out.println("MatchObserver onResume. Expert " + g.expertMode);

        // Redraws on every resume, so changes made in the activities started from here appear when
        // the user returns.
        fillMatchObserver();
    }   // onResume

    @Override
    public void onSaveInstanceState(Bundle outState) {
        System.out.println("MatchObserver: onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated. The game is also saved here so
        // that reload has data to use.
        outState.putString("password", g.password);
        g.savePitGame();
    }   // onSaveInstanceState

    /**
     * Create the top menu bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MenuBar.onCreateOptionsMenu(act, menu);
    }   // onCreateOptionsMenu

    // Command to be executed when an option item is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuBar.onOptionsItemSelected(act, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for activities that MenuBar started are routed back to MenuBar.
        MenuBar.onActivityResult(act, requestCode, resultCode, data);
    }

    /**
     * Requires a second back press within two seconds to leave
     */
    @Override
    public void onBackPressed() {
        System.out.println("onBackPressed");

        long cTime = System.currentTimeMillis();
        // For example, a press at 10000 ms shows the toast. A second press at 11500 ms differs by
        // 1500, so the game is saved and the activity closes. A press at 12500 ms instead differs
        // by 2500, so the toast shows again and the timer resets.
        if ((cTime - backPressedTime) > 2000) {     // 2 secs
            backPressedTime = cTime;
            Toast.makeText(this, "Press back again to logout", Toast.LENGTH_SHORT).show();
        } else {
            // Saves before leaving so schedule edits are not lost.
            g.savePitGame();
            super.onBackPressed();
        }
    }   // onBackPressed

    // Fill display with match info
    private void fillMatchObserver() {

        G.MatchList matchList = Utilities.getMatchList();

        // With no matches there is nothing to index, so the method always returns inside this
        // block.
        if ( matchList.size() == 0 ) {
            Toast.makeText(act, "Match Schedules not available for this phase at server", Toast.LENGTH_LONG).show();

            // FTA or expert users are sent once to add the first match. Everyone else, and these
            // users on any later empty redraw, return to PitMap.
            if ( firstTime &&
                    (g.role.test(Role.FTA) || g.expertMode) ) {
                matchAddChange("Add");     // Add first match
                firstTime = false;

            } else {

                // Return to PitMap
                Intent intent = new Intent(act, PitMap.class);
                // CLEAR_TOP reuses an existing PitMap. The login extra is passed on only if this
                // activity received it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if ( getIntent().getBooleanExtra("com.elrodex.gms.extra.LOGIN", false) )
                    intent.putExtra("com.elrodex.gms.extra.LOGIN", true);
                startActivity(intent);
                // Finishing keeps the back button from returning to this empty screen.
                finish();
            }
            return;
        }

        // Keeps the index inside a list that may have shrunk. For example, viewing index 9 after
        // the list drops to 8 matches moves the view to index 7.
        if ( g.game.viewingMatch >= matchList.size() )
            g.game.viewingMatch = matchList.size() - 1;

        TextView textEventName = findViewById(R.id.textEventName);
        TextView textJudgingInfo = findViewById(R.id.textJudgingInfo);
        TextView textCurrentMatchInfo = findViewById(R.id.textCurrentMatchInfo);
        TextView textViewingMatchInfo = findViewById(R.id.textViewingMatchInfo);
        TextView textSchedStart = findViewById(R.id.textSchedStart);
        TextView textScore = findViewById(R.id.textScore);

        // The schedule editing layout is shown only to expert users or the FTA role.
        int vis = (!g.expertMode && !g.role.test(Role.FTA)) ? View.GONE : View.VISIBLE;
        LinearLayout ll = findViewById(R.id.layoutSchedule);

        ll.setVisibility(vis);
        textEventName.setText(g.eventInfo.eventName);

        // Periods are indexed by currentPeriod and shown 1-based, so index 0 displays as "Period
        // 1".
        if ( g.role.test(Role.MatchObserver) ) {
            G.Period pd = g.game.periods.periods[g.game.currentPeriod];
            String text = "Period " + Integer.toString(g.game.currentPeriod + 1);
            textJudgingInfo.setText(text + ", Time left: " + Integer.toString(pd.timeRemaining));
        } else
            textJudgingInfo.setVisibility(View.GONE);

        // Match numbers are shown 1-based, so currentMatch 0 displays as "Match: 1".
        String text = g.game.currentPhase + " phase, Match: "
                + Integer.toString(g.game.currentMatch + 1);
        text = text + ", Offset " + Integer.toString(g.game.timeOffset) + " mins";
        textCurrentMatchInfo.setText(text);

        text = "Viewing Match " + Integer.toString(g.game.viewingMatch + 1);
        textViewingMatchInfo.setText(text);

        // Display match time
        G.Match match = matchList.get(g.game.viewingMatch);
        text = "Scheduled Start Time: " + match.times[0];
        // The actual start time appears only once a second entry exists, which setMatchTime
        // creates.
        if ( match.times.length > 1 ) text = text + "\nActual Start Time: " + match.times[1];
        textSchedStart.setText(text);

        // Show scores
        if ( match.finalScore.length > 1 )
            text = "Score: Red " + match.finalScore[0] + ", Blue " + match.finalScore[1];
        else
            text = "No scores available";

        textScore.setText(text);

        Button button = findViewById(R.id.buttonViewMatchComments);
        button.setOnLongClickListener(onLongClickMatch);

        // Setup team buttons

        int redAlliance[] = {R.id.buttonRed0, R.id.buttonRed1, R.id.buttonRed2};
        int blueAlliance[] = {R.id.buttonBlue0, R.id.buttonBlue1, R.id.buttonBlue2};
        Button b;
        // The first half of the alliance list fills the red buttons and the second half fills the
        // blue ones. With 6 teams, indexes 0 to 2 go to red 0 to 2 and indexes 3 to 5 go to blue 0
        // to 2. With 4 teams, the split is two per side.
        for (int i = 0; i < match.alliance.size(); i ++ ) {
            G.Team t = match.alliance.get(i);

            if ( i < match.alliance.size() / 2 )
                b = findViewById(redAlliance[i]);
            else
                b = findViewById(blueAlliance[i - match.alliance.size() / 2]);

            b.setText(t.teamNum);
            int borderColor;
            // Marked teams get the border drawable and all others get the pad drawable. In both
            // cases the colour follows which half of the list the team is in.
            if ( g.markedTeamList.contains(t) )
                borderColor = i < match.alliance.size() / 2 ? R.drawable.select_red_border : R.drawable.select_blue_border;
            else
                borderColor = i < match.alliance.size() / 2 ? R.drawable.select_red_pad : R.drawable.select_blue_pad;
            b.setBackgroundResource(borderColor);
            b.setOnLongClickListener(onLongClickButton);
        }

        // With four teams, the third button of each alliance is hidden; with six it shows again.
        int thirdVis = match.alliance.size() < 6 ? View.GONE : View.VISIBLE;
        findViewById(redAlliance[2]).setVisibility(thirdVis);
        findViewById(blueAlliance[2]).setVisibility(thirdVis);

        // Update text on OBSERVE button
        button = findViewById(R.id.buttonStartMO);
        text = "Review Match ";
        // viewingCurrentMatch is kept up to date by onClickAction and onLongClickMatch.
        if ( g.game.viewingCurrentMatch )
            text = "Observe Match ";
        text = text + Integer.toString(g.game.viewingMatch + 1);
        button.setText(text);
        // The same listener objects are reattached on every redraw, so repeated redraws do not add
        // new listeners.
        button.setOnLongClickListener(onLongClickMatch);

        // Add listener to next and previous match buttons
        button = findViewById(R.id.buttonPrevious);
        button.setOnLongClickListener(onLongClickMatch);

        button = findViewById(R.id.buttonNext);
        button.setOnLongClickListener(onLongClickMatch);

    }   // fillMatchObserver

    /**
     * Add or change Match details
     * @param requestMode Add or Edit
     */
        private void matchAddChange(String requestMode) {

            // Run the MatchAddChange activity.
            Intent intent = new Intent(act, MatchAddChange.class);
            // MatchAddChange receives "Add" or "Edit" through the MODE extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.elrodex.gms.extra.MODE", requestMode);
            startActivity(intent);

        }   // matchAddChange

    /**
     * Show a time picker to set the actual start time of the viewed match.
     * Called by public void onClick(View view) when clicking buttonTimeCompleted
     * */
        private void runTimePicker() {

            String timeStr;
            // These defaults are used when the time string is empty, so the picker opens at hour
            // 12, minute 0.
            int hh = 12;
            int mm = 0;
            String amPmStr = "AM";

            G.MatchList matchList = Utilities.getMatchList();
            G.Match match = matchList.get(g.game.viewingMatch);

            // Prefers the actual start time if one is set and not empty, and otherwise falls back
            // to the scheduled time.
            if ( match.times.length < 2 || "".equals(match.times[1]) )
                timeStr = match.times[0];      // do not have actual time. Get scheduled time.
            else
                timeStr = match.times[1];

            // Parse String into hh:mm for time picker
            if ( timeStr.length() > 0 ) {
                // For example, "07:30 PM" splits into "07:30" and "PM". Only a "PM" marker, in any
                // letter case, changes amPmStr.
                String times[] = timeStr.split(" ", 2);
                if (times.length > 1 && times[1].equalsIgnoreCase("PM"))
                    amPmStr = "PM";

                times = times[0].split(":");
                hh = Integer.parseInt(times[0]);
                mm = Integer.parseInt(times[1]);
                // time picker follows 24 hour period
                if ( amPmStr.equals("PM") ) {
                    // Converts to the picker's 24-hour form. "07:30 PM" becomes 19:30, "12:15 PM"
                    // stays 12:15, and "12:15 AM" becomes 0:15.
                    if ( hh < 12 ) hh += 12;
                } else if ( hh == 12 )
                    hh = 0;
            }

            // Kept in a field so dialogButtonListener can read the chosen hour and minute when a
            // dialog button is pressed.
            timePicker = new TimePicker(this);
            timePicker.setIs24HourView(false);
            timePicker.setCurrentHour(hh);
            timePicker.setCurrentMinute(mm);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Start Time of Match");
            builder.setNegativeButton("Cancel", dialogButtonListener);
            builder.setNeutralButton("Now", dialogButtonListener);
            builder.setPositiveButton("Set", dialogButtonListener);

            builder.setView(timePicker).show();
        }   // runTimePicker

        private void setMatchTime(String timeString) {
            G.MatchList matchList = Utilities.getMatchList();
            G.Match match = matchList.get(g.game.viewingMatch);
            // Replaces an array that has no usable second slot with a two-entry copy. For example,
            // ["10:30 AM"] becomes ["10:30 AM", null] before the new time is stored.
            if ( match.times.length < 2 || "".equals(match.times[1]) )
                match.times = new String[]{match.times[0], null};
            match.times[1] = timeString;

            g.savePitGame();
            // The match is saved locally first and then queued for the server through postUpdate.
            postUpdate(match);   // send data to server

            // Display match time
            timeString = "Scheduled Start Time: " + match.times[0];
            timeString = timeString + "\nActual Start Time: " + match.times[1];
            TextView textSchedStart = findViewById(R.id.textSchedStart);
            textSchedStart.setText(timeString);
        }   // setMatchTime

    /**
     * Click handler for the buttons in this activity's layout.
     */
    public void onClick(View view) {

        // Each case dispatches on the id of the clicked view.
        switch (view.getId()) {

            case R.id.buttonStartMO:
                // Passes null as the extra, where the long-click path passes "Match".
                Utilities.startActivity(act, MatchObserverEntry.class, null);
                break;

            // team button click
            case R.id.buttonRed0:
            case R.id.buttonRed1:
            case R.id.buttonRed2:
            case R.id.buttonBlue0:
            case R.id.buttonBlue1:
            case R.id.buttonBlue2:
                // A short click opens the team page directly, while a long click opens the team
                // menu dialog.
                String teamNum = (String) (((Button) view).getText());
                Utilities.startActivity(act, TeamPage.class, teamNum);
                break;

            case R.id.buttonViewTeamList:
                Utilities.startActivity(act, TeamAttributes.class, null);
                break;

            case R.id.buttonEditMatch:
                matchAddChange("Edit");
                break;

            case R.id.buttonAddMatch:
                matchAddChange("Add");
                break;

            case R.id.buttonDeleteMatch:
                deleteCurrentMatch();
                break;

            case R.id.buttonViewMatchComments:
                Utilities.startActivity(act, MatchNotes.class, null);
                break;

            case R.id.buttonViewPitMap:
                Utilities.startActivity(act, PitMap.class, null);
                break;

            case R.id.buttonTimeCompleted:
                // Obtain start time entered by user
                runTimePicker();
                break;

            case R.id.buttonNext:
                onClickAction(1);
                break;

            case R.id.buttonPrevious:
                onClickAction(-1);
                break;

            case R.id.buttonCurrent:
                onClickAction(0);
                break;

        } // switch
    }   // onClick


    private void onClickAction(int direction) {
        if ( direction > 0 ) {
            G.MatchList matchList = Utilities.getMatchList();
            // Stops at the last index and shows a toast instead of moving past the end.
            if (g.game.viewingMatch < matchList.size() - 1) {
                g.game.viewingMatch++;
            } else
                Toast.makeText(act, "Viewing last match", Toast.LENGTH_LONG).show();
        } else if ( direction < 0 ) {
            // Stops at index 0 and shows a toast instead of moving before the start.
            if (g.game.viewingMatch > 0) {
                g.game.viewingMatch--;
            } else
                Toast.makeText(act, "Viewing first match", Toast.LENGTH_LONG).show();
        } else
            g.game.viewingMatch = g.game.currentMatch;

        // Recomputed on every move so the Observe/Review label matches the match now shown.
        g.game.viewingCurrentMatch = (g.game.viewingMatch == g.game.currentMatch);

        fillMatchObserver();
    } // onClickAction

    // Delete current match from schedule
    private void deleteCurrentMatch() {

        // Create alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

        // Configure alert dialog
        alertDialogBuilder
                .setTitle("Delete current match?")
                .setMessage("Delete current match (" + (g.game.viewingMatch + 1) + ") from schedule?")
                .setNegativeButton("Cancel", onClickListener)
                .setPositiveButton("Confirm", onClickListener);

        // Show alert dialog
        alertDialogBuilder.create();
        // Confirm is handled by onClickListener, which marks the viewed match rather than removing
        // it from the list.
        alertDialogBuilder.show();
    }   // deleteCurrentMatch

    /**
     * Builds a "postMatchResult" NetRequest carrying the match and calls insert(0) on it. This
     * happens only when loginMode differs from G.loginUseWeb; otherwise nothing is queued.
     */
    private void postUpdate(G.Match match) {

        // loginMode 2: no posting to the server
        if ( g.loginMode != G.loginUseWeb ) {

            new NetTask.NetRequest("postMatchResult", null, match).insert(0);
        }
    }   // postUpdate

}   // MatchObserver class
