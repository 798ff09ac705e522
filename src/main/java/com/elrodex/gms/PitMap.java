/*
 * Draws a scaled pit layout in which each team's pit is a tappable button, then colors those
 * buttons by the user's role: inspection progress, judge interview state, queuing status or
 * queue-station state. onCreate reloads state if needed and sends the user to TeamAttributes when
 * no layout exists. onResume rebuilds the grid with displayPitMap, then refreshes status and
 * colors with updatePitMap; each broadcast refreshes them the same way. buttonMap, filled by
 * displayPitMap, links each button to its team number for all click and coloring code. Swipes
 * change the viewed match, and a long press opens a role-dependent dialog whose team is kept in
 * teamNumClicked.
 */
package com.elrodex.gms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.OnSwipeTouchListener;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class PitMap extends Activity {
    /**
     * Application-wide state holding teams, schedule, role and login data; taken from the
     * application context in onCreate.
     */
    private G g;
    private Activity act;

    /**
     * Set by displayPitMap; when false the map is drawn turned, so getParams exchanges x with y
     * and width with height.
     */
    private boolean portraitMode;
    /**
     * Screen pixels per map unit, computed in displayPitMap and applied by getParams to every view
     * it places.
     */
    private float scale;

    private RelativeLayout itemPitMap; // Layout with button grid for pitMap
    private TextView itemStatus; // status message
    /**
     * Rebuilt on each displayPitMap, and only team buttons are keys, so the coloring loops never
     * touch plain boxes or text views.
     */
    private Map<Button, String> buttonMap; // maps the button to team number
    /**
     * Taken once in onCreate for the current phase; checkHorizontalSwipe bounds swipes by its
     * size.
     */
    private G.MatchList matchList; // Match schedule for the current phase

    // Callbacks
    private String teamNumClicked;
    /**
     * Dialog opened by the last long press; teamNumClicked holds its team, and onClickSelect and
     * onClickFlagStation both dismiss it before acting.
     */
    private AlertDialog alertDialog;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pit_map);
        act = this;
        // The cast needs the application object to be a G instance, or a ClassCastException is
        // thrown here.
        g = (G) getApplicationContext();
        System.out.println("PitMap: onCreate");

        // Restore state
        if (savedInstanceState != null) {
            // onSaveInstanceState to cover when Android kills the app and
            // restores
            g.password = savedInstanceState.getString("password");
            // After the process was killed, the password saved in onSaveInstanceState reloads the
            // pit game so the team list is filled before the map is built.
            g.loadPitGame(g.password);
            System.out.println("PitMap onCreate restored teams: " + g.teamList.size());
        }

        // An empty layout list means there is no map: the login extra is passed on to
        // TeamAttributes, and the return skips the setup below, which relies on the layout list.
        if (g.pitMapXYlist.size() == 0) {
            Toast.makeText(act, "PitMap not available", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(act, TeamAttributes.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getBooleanExtra("com.elrodex.gms.extra.LOGIN", false))
                intent.putExtra("com.elrodex.gms.extra.LOGIN", true);
            startActivity(intent);
            finish();
            return;
        }

        matchList = g.game.results.get(g.game.currentPhase);
        buttonMap = new HashMap<>();
        itemPitMap = (RelativeLayout) findViewById(R.id.pitmap);
        // Swipes and double taps on the map background are routed to onSwipeTouchListener.
        itemPitMap.setOnTouchListener(onSwipeTouchListener);

        Utilities.ndefInitialize(act);

        System.out.println("PitMap: onCreate: Done");
    }

    @Override
    protected void onStart() {
        System.out.println("PitMap: onStart " + getIntent());
        super.onStart();
        // Both actions go to one receiver, which tells them apart by the "Function" extra;
        // registering here and unregistering in onStop limits updates to while the activity is
        // visible.
        registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
        registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getPitMapXY"));
    }

    // When the PitMap activity is no longer visible
    @Override
    protected void onStop() {
        System.out.println("PitMap: onStop!");
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        System.out.println("PitMap: onResume " + intent);
        // The layout is rebuilt before updatePitMap because updatePitMap writes into itemStatus
        // and colors buttonMap, both created by displayPitMap.
        displayPitMap();
        updatePitMap();
    }

    // Called by Android sometime just before it kills the app
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        System.out.println("PitMap: onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        // Only the password goes into the bundle; the game itself is written through g.savePitGame
        // so onCreate can reload it.
        savedInstanceState.putString("password", g.password);
        g.savePitGame();
    }

    // ***** Menu Bar *****
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MenuBar.onCreateOptionsMenu(act, menu);
    }

    // Handle selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuBar.onOptionsItemSelected(act, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        MenuBar.onActivityResult(act, requestCode, resultCode, intent);
    }

    // GMS Receivers
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getStringExtra("Function");
            // Only a getPitMapXY broadcast rebuilds the grid from the new layout; every broadcast
            // refreshes the status line and colors.
            if (str.equals("getPitMapXY"))
                displayPitMap();
            updatePitMap();
        }
    };

    /**
     * Time of the back press that showed the logout toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long backPressedTime = 0;

    @Override
    public void onBackPressed() {
        System.out.println("onBackPressed");
        boolean calledFromLogin = getIntent().getBooleanExtra("com.elrodex.gms.extra.LOGIN", false);

        // While browsing another match, back only returns to the current match; the activity is
        // left only from the current-match view.
        if (!g.game.viewingCurrentMatch) {
            g.game.viewingCurrentMatch = true;
            g.game.viewingMatch = g.game.currentMatch;
            updatePitMap();
        } else if (calledFromLogin) {
            // Confirm by double pressing back before logging out
            long t = System.currentTimeMillis();
            // Opened from login, a second press within 2000 ms is needed to log out. The game is saved
            // before leaving.
            if (t - backPressedTime > 2000) {
                backPressedTime = t;
                Toast.makeText(this, "Press back again to logout", Toast.LENGTH_SHORT).show();
            } else {
                g.savePitGame();
                super.onBackPressed();
            }
        } else {
            // Not opened from login, so a single press saves and leaves.
            g.savePitGame();
            super.onBackPressed();
        }
    }

    private void displayPitMap() {
        itemPitMap.removeAllViews();
        buttonMap.clear();

        // The first layout entry is not a pit; it gives the whole map's width and height in map
        // units, and the loop below skips it.
        G.PitMapXY displayParms = g.pitMapXYlist.get(0);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        portraitMode = height > width;

        // Example in portrait with a 1080x1920 screen and a 480x680 map: xScale 2.25, yScale
        // 1920/704 ≈ 2.73, so the smaller 2.25 is used and the width limits the fit.
        float xScale = (float) width / displayParms.width;
        float yScale = (float) height / (displayParms.height+24);
        // In landscape the map's height plus 24 is fitted to the screen width and its width to the
        // screen height; a 1920x1080 screen with a 480x680 map gives min(2.73, 2.25) = 2.25.
        if (portraitMode) {
            scale = Math.min(xScale, yScale);
        } else {
            // Map is rotated in landscape
            scale = Math.min((float) width / (displayParms.height + 24), (float) height / displayParms.width);
        }

        System.out.println("PitMap: displayPitMap: width " + width + " height " + height + " Scale= "
                + scale);

        // A copy of all teams; each team placed on the map is removed, leaving only teams without
        // a pit to report below.
        List<G.Team> teamList = new ArrayList<G.Team>(g.teamList);
        G.PitMapXY pitMapXY = g.new PitMapXY();

        // The title and status line sit at fixed map coordinates; one PitMapXY is reused because
        // addTextView reads its fields only during the call.
        pitMapXY.label = g.eventInfo.eventName;
        pitMapXY.x = 0;
        pitMapXY.y = 10;
        pitMapXY.width = 480;
        pitMapXY.height = 35;
        addTextView(pitMapXY, 18, true);

        pitMapXY.label = "";
        pitMapXY.x = 10;
        pitMapXY.y = 655;
        pitMapXY.width = 460;
        pitMapXY.height = 25;
        // Kept so updatePitMap can write the status text into this view.
        itemStatus = addTextView(pitMapXY, 16, false);

        for (G.PitMapXY pitMapButton : g.pitMapXYlist) {
            if (pitMapButton == displayParms)
                continue; // Skip width and height of pitMap
            // Entries labelled Logout or Title, or containing Status, get no box, since the title
            // and status are drawn above from fixed positions.
            if (pitMapButton.label.equals("Logout"))
                continue;
            if (pitMapButton.label.contains("Status"))
                continue;
            if (pitMapButton.label.equals("Title"))
                continue;

            // Look if team name is selected
            G.Team team = g.teamList.findTeam(pitMapButton.label);
            if (team != null) {
                Button button = addButton(pitMapButton);
                buttonMap.put(button, team.teamNum);
                teamList.remove(team);
            } else {
                // Boxes have no listeners and stay out of buttonMap, so they keep their white or
                // brown background through every recoloring.
                Button box = addBox(pitMapButton);
                if (pitMapButton.label.equals("Practice Area"))
                    box.setBackgroundResource(R.drawable.solid_brown);
            }
        }

        // Teams without a pit are listed in one toast, each number preceded by a space, such as "
        // 123 456".
        if (teamList.size() > 0) {
            String missingTeams = "";
            for (G.Team team : teamList) {
                missingTeams += " " + team.teamNum;
            }
            Toast.makeText(act, "PitMap does not have teams:" + missingTeams, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private RelativeLayout.LayoutParams getParams(G.PitMapXY pitMapButton) {
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel: 40 units
        // at scale 2.73 gives 109.2 + 0.5, so 109.
        int width = (int) (pitMapButton.width * scale + 0.5);
        int height = (int) (pitMapButton.height * scale + 0.5);
        int x = (int) (pitMapButton.x * scale + 0.5);
        int y = (int) (pitMapButton.y * scale + 0.5);

        RelativeLayout.LayoutParams layoutParams = null;
        if (portraitMode) {
            layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
        } else {
            // Landscape exchanges the axes: map x becomes the top margin and map y the left
            // margin, with width and height swapped to match.
            layoutParams = new RelativeLayout.LayoutParams(height, width);
            layoutParams.leftMargin = y;
            layoutParams.topMargin = x;
        }
        return layoutParams;
    }

    private TextView addTextView(G.PitMapXY pitMapButton, int fontSize, boolean centered) {
        RelativeLayout.LayoutParams layoutParams = getParams(pitMapButton);

        TextView textView = new TextView(this);
        textView.setText(pitMapButton.label);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Used for the title, which is centered horizontally and sits at the bottom of its area.
        if (centered)
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        textView.setPadding(0, 0, 0, 0);
        // Text is kept to one line and cut with an ellipsis at the end when it does not fit.
        textView.setSingleLine(true);
        textView.setHorizontallyScrolling(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        itemPitMap.addView(textView, layoutParams);
        return textView;
    }

    /**
     * A non-team area: a white button with no listeners, returned so the caller can change its
     * background.
     */
    public Button addBox(G.PitMapXY pitMapButton) {
        RelativeLayout.LayoutParams layoutParams = getParams(pitMapButton);

        Button button = new Button(this);
        button.setText(pitMapButton.label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setBackgroundResource(R.drawable.select_white);
        button.setPadding(0, 0, 0, 0);
        itemPitMap.addView(button, layoutParams);
        return button;
    }

    private Button addButton(G.PitMapXY pitMapButton) {
        RelativeLayout.LayoutParams layoutParams = getParams(pitMapButton);

        Button button = new Button(this);
        button.setText(pitMapButton.label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setBackgroundResource(R.drawable.select_yellow);
        button.setPadding(0, 0, 0, 0);
        // A short tap opens the team page, and a long press opens the action dialog; both look up
        // the team through buttonMap.
        button.setOnClickListener(onClickListener);
        button.setOnLongClickListener(onLongClickListener);
        itemPitMap.addView(button, layoutParams);
        return button;
    }

    public OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(act) {
        @Override
        public void onDoubleTap() {
            Utilities.startActivity(act, TeamAttributes.class, null);
        }

        @Override
        public void onSwipeRight() {
            // A right swipe steps back one match and a left swipe steps forward. The first swipe
            // away from the current match only clears viewingCurrentMatch and shows viewingMatch
            // unchanged; later swipes move it by one.
            if (checkHorizontalSwipe(-1)) {
                if (g.game.viewingCurrentMatch)
                    g.game.viewingCurrentMatch = false;
                else
                    g.game.viewingMatch--;
                updatePitMap();
            }
        }

        @Override
        public void onSwipeLeft() {
            if (checkHorizontalSwipe(1)) {
                if (g.game.viewingCurrentMatch)
                    g.game.viewingCurrentMatch = false;
                else
                    g.game.viewingMatch++;
                updatePitMap();
            }
        }

        @Override
        public void onSwipeVertical() {
            Utilities.startActivity(act, TeamAttributes.class, null);
        }

        // Refuses with a toast when there is no schedule or when viewingMatch is already at an
        // end. Example: with 10 matches and viewingMatch 9, a left swipe is refused as the last
        // match.
        boolean checkHorizontalSwipe(int deltaMatch) {
            if (matchList.size() == 0) {
                Toast.makeText(act, "Match schedule not available", Toast.LENGTH_SHORT).show();
                return false;
            } else if (g.game.viewingMatch == 0 && deltaMatch < 0) {
                Toast.makeText(act, "Viewing first match", Toast.LENGTH_SHORT).show();
                return false;
            } else if (g.game.viewingMatch >= matchList.size() - 1 && deltaMatch > 0) {
                Toast.makeText(act, "Viewing last match", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A local variable, so a short tap leaves the field used by the long-press dialog
            // unchanged.
            String teamNumClicked = buttonMap.get(v);
            Utilities.startActivity(act, TeamPage.class, teamNumClicked);
        }
    };

    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v == itemPitMap) {
                System.out.println("onLongClickListener: pitMap");
                return true;
            }
            // Stored in the field so the dialog's buttons, handled later, know which team they act
            // on.
            teamNumClicked = buttonMap.get(v);
            G.Team team = g.teamList.findTeam(teamNumClicked);

            alertDialog = new AlertDialog.Builder(act).create();
            LayoutInflater inflater = act.getLayoutInflater();
            View view = inflater.inflate(R.xml.dialog_select, null);
            Button button = (Button) view.findViewById(R.id.selectTeamDetails);
            button.setOnClickListener(onClickSelect);
            Button personalMark = (Button) view.findViewById(R.id.selectPersonalMark);
            personalMark.setOnClickListener(onClickSelect);
            // The mark button's text follows the current mark state; onClickSelect toggles the
            // mark either way.
            if (g.markedTeamList.contains(team))
                personalMark.setText("Unmark team");
            button = (Button) view.findViewById(R.id.selectInspectTeam);
            // Inspectors get the inspect action. A judge gets it only for teams that
            // checkTeamAssignment accepts, relabelled Interview Team, and it still opens
            // PitInterview. Anyone else sees no button.
            if (g.role.test(Role.RobotInspector | Role.LeadRobotInspector)) {
                button.setOnClickListener(onClickSelect);
            } else if (g.role.test(Role.Judge) && Utilities.checkTeamAssignment(teamNumClicked)) {
                button.setOnClickListener(onClickSelect);
                button.setText("Interview Team");
            } else {
                button.setVisibility(Button.GONE);
            }
            button = (Button) view.findViewById(R.id.selectInspectionState);
            if (g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager
                    | Role.FTA))
                button.setOnClickListener(onClickSelect);
            else
                button.setVisibility(Button.GONE);
            button = (Button) view.findViewById(R.id.selectInspectionLog);
            if (g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager))
                button.setOnClickListener(onClickSelect);
            else
                button.setVisibility(Button.GONE);
            Button butA = (Button) view.findViewById(R.id.selectStationA);
            Button butB = (Button) view.findViewById(R.id.selectStationB);
            Button butC = (Button) view.findViewById(R.id.selectStationC);
            Button butD = (Button) view.findViewById(R.id.selectStationD);
            Button[] queuingButtons = { butA, butB, butC, butD };
            // Queue managers get one station button per team slot, up to g.teamsPerPage of the
            // four. Each button is colored by its 4-bit field: for 0x0065, A reads 5&3 = 1 (green
            // pad) and B reads 6&3 = 2 (yellow pad). A team in no window match gives -1, so every
            // field reads 3 (red pad).
            if (g.role.test(Role.QueueManager)) {
                int stationState = getStationStateByTeam(team);
                int[] queueStation = { R.drawable.solid_whitesmoke, R.drawable.select_green_pad,
                        R.drawable.select_yellow_pad, R.drawable.select_red_pad };
                for (int i=0; i<4; i++) {
                    if (i<g.teamsPerPage) {
                        queuingButtons[i].setOnClickListener(onClickFlagStation);
                        queuingButtons[i].setBackgroundResource(queueStation[(stationState >> (i*4)) & 0x03]);
                    }
                    else {
                        queuingButtons[i].setVisibility(Button.GONE);
                    }
                }
            } else {
                for (Button queuingButton : queuingButtons)
                    queuingButton.setVisibility(Button.GONE);
            }
            button = (Button) view.findViewById(R.id.selectCancel);
            button.setOnClickListener(onClickSelect);
            TextView textMsg = (TextView) view.findViewById(R.id.textMsg);
            textMsg.setText("Team " + team.teamNum + ": " + team.nickname);
            alertDialog.setView(view);
            alertDialog.show();
            return true; // found an item
        }
    };

    View.OnClickListener onClickFlagStation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog closes first; the four station ids set g.qStation to 0-3, and any other
            // id returns without changing anything.
            alertDialog.dismiss();
            switch (v.getId()) {
                case R.id.selectStationA:
                    g.qStation = 0;
                    break;
                case R.id.selectStationB:
                    g.qStation = 1;
                    break;
                case R.id.selectStationC:
                    g.qStation = 2;
                    break;
                case R.id.selectStationD:
                    g.qStation = 3;
                    break;
                default:
                    return;
            }
            // The state is changed, then the map is recolored and the game saved so the new
            // station state is shown and kept.
            advanceStationState();
            // Redraw the pit map to reflect changes
            colorPitMap();
            g.savePitGame();
        }
    };

    /**
     * Searches from currentMatch through currentMatch plus queuingLeadYellow for the first match
     * that includes the team, and changes only that match. getStationStateByTeam reads from
     * viewingMatch instead.
     */
    void advanceStationState() {
        G.Team team = g.teamList.findTeam(teamNumClicked);
        if (team == null)
            return;

        // Find the team's next upcoming match and cycle its state at the selected station
        G.MatchList matches = g .game.results .get(g.game.currentPhase);
        int i = g.game.currentMatch;
        while (i < matches.size() && i <= g.game.currentMatch + g.eventInfo.queuingLeadYellow) {
            G.Match match = matches.get(i);
            int idx = match.alliance.indexOf(team);
            if (idx < 0) {
                i++;
                continue;
            }
            // Each team slot packs 4 bits per station at station*4: the low two bits cycle 0 to 3,
            // and bit 2 is set once changed. Example: station 1, state 0x31, field 3 becomes
            // (3+1)&3|4 = 4, so the result is 0x41.
            int stationState = match.qStation[idx];
            int shift = g.qStation*4;
            int state = stationState >> shift & 0x03;
            state = (state + 1) & 0x03 | 0x04;
            stationState &= ~(0x0f << shift);
            stationState |= state << shift;
            match.qStation[idx] = stationState;
            // The loop stops after the first matching match, so a team in several window matches
            // is updated only in the earliest.
            postMatchUpdate(match);
            break;
        }

    }

    /**
     * In web mode (loginUseWeb) the change stays local and no request is sent.
     */
    private void postMatchUpdate(G.Match match) {
        if (g.loginMode == G.loginUseWeb)
            return;
        // The request is built from the whole match object, carrying every slot's station states,
        // not only the changed one.
        new NetTask.NetRequest("postMatchResult", match).insert(0);
    }

    /**
     * Lists queued team numbers in queue order, such as "12, 34", or "Empty" when the queue has
     * none.
     */
    private String inspectionQueue() {
        String s = "";
        for (G.Inspection inspection : g.inspectionQueue) {
            G.Team t = inspection.team;
            if (s.length() > 0) s += ", ";
            s += t.teamNum;
        }
        if (s.length() == 0)
            s = "Empty";

        return s;
    }

    /**
     * Scans from viewingMatch through viewingMatch plus queuingLeadYellow, clamped to the last
     * match. It returns the first packed state found for the team, else -1. With 20 matches,
     * viewingMatch 18 and a lead of 3, k is 21, clamped to 19; an empty list makes k -1, so the
     * loop is skipped.
     */
    int getStationStateByTeam(G.Team team) {
        G.MatchList matches = g.game.results.get(g.game.currentPhase);
        int k = g.game.viewingMatch + g.eventInfo.queuingLeadYellow;
        if (k > matches.size()-1)
            k = matches.size()-1;
        for (int i = g.game.viewingMatch; i <= k; i++) {
            G.Match m = matches.get(i);
            int idx = m.alliance.indexOf(team);
            if (idx >= 0)
                return m.qStation[idx];
        }
        return -1;
    }

    private void updatePitMap() {

        System.out.println("updatePitMap: currentMatch:" + g.game.currentMatch + ", viewingMatch:"
                + g.game.viewingMatch);

        String statusText;
        // In the current-match view the text depends on role: judge roles first, then inspectors,
        // then everyone else. When browsing, it shows both the viewed and the current match. Match
        // and period numbers are shown 1-based.
        if (g.game.viewingCurrentMatch) {
            if (g.role.test(Role.Judge | Role.JudgeAdvisor | Role.JudgeAssistant | Role.MatchObserver)) {
                // Time left is taken from the selected period and shown only in online login mode.
                G.Period period = g.game.periods.periods[g.game.selectedPeriod];
                statusText = "Current Period " + Integer.toString(g.game.currentPeriod + 1);
                if (g.game.selectedPeriod != g.game.currentPeriod)
                    statusText += ", Selected Period "
                            + Integer.toString(g.game.selectedPeriod + 1);
                if (g.loginMode == G.loginOnline)
                    statusText += ", Time left: " + Integer.toString(period.timeRemaining);
            } else if (g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager)) {
                statusText = "Target: " + g.currentState;
                statusText += ", Queue: " + inspectionQueue();
            } else {
                statusText = g.game.currentPhase + " Match " + Integer.toString(g.game.currentMatch + 1);
            }
        } else {
            statusText = "Viewing match " + Integer.toString(g.game.viewingMatch + 1);
            statusText += ", Touch Back to view current match "
                    + Integer.toString(g.game.currentMatch + 1);
        }
        itemStatus.setText(statusText);

        colorPitMap(); // Set the background color in these conditions
    }

    private void colorPitMap() {
        // The queue-manager view is used whether or not the current match is shown. Judge and
        // inspector colors apply only in the current-match view; every other case uses
        // match-schedule colors.
        if (g.role.test(Role.QueueManager))
            colorQueueManagerPitMap();
        else if (g.game.viewingCurrentMatch)
            if (g.role.test( Role.Judge | Role.JudgeAdvisor | Role.JudgeAssistant | Role.MatchObserver)) {
                colorJudgePitMap();
            } else if (g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager | Role.FTA)) {
                colorRIPitMap();
            } else {
                colorMatchSchedule();
            }
        else
            colorMatchSchedule();
    }

    private void colorRIPitMap() {
        // Inspection states are compared as indexes against the target g.currentState. Checked in
        // order: marked is orange, yours is light blue, Recheck is pink, Reinspect or Eliminated
        // are red or purple, at or past target green, one below yellow, else red. With a target
        // index of 5, indexes 5+, 4 and 3 give green, yellow and red.
        int currentState = g.getInspectionIndex(g.currentState);
        for (Map.Entry<Button, String> entry : buttonMap.entrySet()) {
            Button button = entry.getKey();
            String teamNum = entry.getValue();

            // Find the team number
            G.Inspection inspection = g.inspectionMap.find(teamNum);
            // A team with no inspection record keeps the background it already had.
            if (inspection != null) {
                int inspectionState = g.getInspectionIndex(inspection.inspectionState);
                int color = R.drawable.select_red;
                if (g.markedTeamList.contains(inspection.team)) {
                    color = R.drawable.select_orange; // orange
                } else if (inspection.currentRI.equals(g.userName)) {
                    color = R.drawable.select_lightblue; // light blue
                } else if (inspection.inspectionCheck.equals("Recheck")) {
                    color = R.drawable.select_pink; // pink
                } else if (inspection.inspectionCheck.equals("Reinspect")) {
                    color = R.drawable.select_red; // red
                } else if (inspection.inspectionState.equals("Eliminated")) {
                    color = R.drawable.select_purple; // purple
                } else if (inspectionState >= currentState) {
                    color = R.drawable.select_green; // green
                } else if (inspectionState >= currentState - 1) {
                    color = R.drawable.select_yellow; // yellow
                } else {
                    color = R.drawable.select_red; // red
                }

                button.setBackgroundResource(color);
            }
        }
    }

    private void colorJudgePitMap() {
        // Called with the viewed match before the loop reads g.queuing and g.queuingSoon.
        g.getQueuing(g.game.viewingMatch);
        G.Assignment assignment = null;
        // Only the Judge role uses the selected period's first assignment; other judge roles, or
        // an empty list, fall through to the queuing colors.
        if (g.role.test(Role.Judge)) {
            G.AssignmentList assignments = g.game.periods.periods[g.game.selectedPeriod].assignments;
            if (assignments.size() == 0)
                assignment = null;
            else
                assignment = assignments.get(0);
        }

        for (Map.Entry<Button, String> entry : buttonMap.entrySet()) {
            Button button = entry.getKey();
            String teamNum = entry.getValue();
            G.Team team = g.teamList.findTeam(teamNum);
            int color = R.drawable.select_grey;
            if (g.markedTeamList.contains(team)) {
                color = R.drawable.select_orange;
            } else if (assignment != null) {
                // Within an assignment, a team without an interview stays grey. Otherwise: any
                // nomination is purple, complete green, rescheduled brown, then queuing red,
                // queuing soon yellow, else light blue.
                if (team != null) {
                    G.Interview interview = assignment.findInterview(team);
                    if (interview != null) {
                        String state = interview.state;
                        if (interview.topics.findNominated(null) != null) {
                            color = R.drawable.select_purple;
                        } else if (state.equals(G.Interview.stateComplete)) {
                            color = R.drawable.select_green;
                        } else if (state.equals(G.Interview.stateRescheduled)) {
                            color = R.drawable.select_brown;
                        } else if (g.queuing.contains(team)) {
                            color = R.drawable.select_red;
                        } else if (g.queuingSoon.contains(team)) {
                            color = R.drawable.select_yellow;
                        } else {
                            color = R.drawable.select_lightblue;
                        }
                    }
                }
            } else if (g.queuing.contains(team)) {
                color = R.drawable.select_red;
            } else if (g.queuingSoon.contains(team)) {
                color = R.drawable.select_yellow;
            }

            button.setBackgroundResource(color);
        }
    }

    private void colorQueueManagerPitMap() {

        // The required check depends on phase: Practice needs SafetyChecked, Qualification
        // QualsChecked, and any other phase ElimsChecked, so the initial value is always replaced.
        String checkState = "QualsChecked";
        if (g.game.currentPhase.equals("Practice"))
            checkState = "SafetyChecked";
        else if (g.game.currentPhase.equals("Qualification"))
            checkState = "QualsChecked";
        else
            checkState = "ElimsChecked";
        int currentState = g.getInspectionIndex(checkState);

        for (Map.Entry<Button, String> entry : buttonMap.entrySet()) {
            Button button = entry.getKey();
            String teamNum = entry.getValue();

            // Find the team number
            G.Inspection inspection = g.inspectionMap.find(teamNum);
            // A team without an inspection record keeps its previous background.
            if (inspection == null) continue;
            int color = R.drawable.solid_whitesmoke;
            G.Team team = inspection.team;
            if (g.markedTeamList.contains(team)) {
                color = R.drawable.select_orange;
            } else {
                int stationState = getStationStateByTeam(team);
                // A team outside the queuing window (-1) stays whitesmoke. Otherwise Reinspect or
                // a check below the required one is red, and Eliminated purple. A passing team is
                // yellow when its whole station state is 0, or green once any station field is
                // set.
                if (stationState >= 0) {
                    int inspectionState = g.getInspectionIndex(inspection.inspectionState);
                    if (inspection.inspectionCheck.equals("Reinspect")) {
                        color = R.drawable.select_red; // red
                    } else if (inspection.inspectionState.equals("Eliminated")) {
                        color = R.drawable.select_purple; // purple
                    } else if (inspectionState < currentState) {
                        color = R.drawable.select_red; // red
                    } else {
                        if (stationState==0)
                            color = R.drawable.select_yellow;
                        else
                            color = R.drawable.select_green; // green
                    }
                }
            }
            button.setBackgroundResource(color);
        }
    }

    private void colorMatchSchedule() {
        // Whitesmoke by default; marked teams are orange, queuing teams red and teams queuing soon
        // yellow, all for the viewed match.
        g.getQueuing(g.game.viewingMatch);
        for (Map.Entry<Button, String> entry : buttonMap.entrySet()) {
            Button button = entry.getKey();
            String teamNum = entry.getValue();

            // Find the team number
            int color = R.drawable.solid_whitesmoke;
            G.Team team = g.teamList.findTeam(teamNum);
            if (g.markedTeamList.contains(team)) {
                color = R.drawable.select_orange;
            } else if (g.queuing.contains(team)) {
                color = R.drawable.select_red;
            } else if (g.queuingSoon.contains(team)) {
                color = R.drawable.select_yellow;
            }
            button.setBackgroundResource(color);
        }
    }

    View.OnClickListener onClickSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every action uses teamNumClicked from the long press; selectCancel has no case, so
            // it only closes the dialog.
            alertDialog.dismiss();
            switch (v.getId()) {
                case R.id.selectTeamDetails:
                    Utilities.startActivity(act, TeamPage.class, teamNumClicked);
                    break;
                case R.id.selectInspectTeam: // onClickSelect
                    Utilities.startActivity(act, PitInterview.class, teamNumClicked);
                    break;
                case R.id.selectInspectionState: // onClickSelect
                    Utilities.startActivity(act, InspectionState.class, teamNumClicked);
                    break;
                case R.id.selectInspectionLog: // onClickSelect
                    Utilities.startActivity(act, InspectionLog.class, teamNumClicked);
                    break;
                case R.id.selectPersonalMark: // onClickSelect
                    // The mark toggles on the same team object that the coloring methods look for,
                    // and the map is recolored at once.
                    G.Team team = g.teamList.findTeam(teamNumClicked);
                    if (g.markedTeamList.contains(team))
                        g.markedTeamList.remove(team);
                    else
                        g.markedTeamList.add(team);
                    colorPitMap();
                    break;
            }
        }
    };

}
