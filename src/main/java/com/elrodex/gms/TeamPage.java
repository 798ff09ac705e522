/*
 * Shows one team's page: header details, a status summary that depends on the user's role, and the
 * team's match schedule for the current phase, with buttons that open other screens. onCreate
 * reads the team number from the launching intent and, after recreation, reloads state from the
 * saved password. onStart registers a broadcast receiver, builds the static part once with
 * displayTeamPage, then fills the changing part with updateTeamPage; the receiver calls
 * updateTeamPage again on each broadcast until onStop unregisters it. displayTeamPage must run
 * first because it stores the views that updateTeamPage and fillTeamSchedule write to.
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
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

public class TeamPage extends Activity {
    private G g;
    private Activity act;

    /**
     * Key for every lookup on this page (team list, rankings, assignment check), and the extra
     * passed to each screen started from here.
     */
    private String teamNum;

    /**
     * These three views are looked up in displayTeamPage, so they stay null until onStart has run
     * it.
     */
    private TableLayout itemTable;
    private TextView itemPeriodInfo;
    private TextView itemStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_page);

        g = (G) this.getApplicationContext();
        act = this;

        // Retrieve data from intent
        Intent intent = getIntent();
        // The same extra key is used when starting PitInterview in buttonStartResume.
        teamNum = intent.getStringExtra("com.elrodex.gms.extra.TEAM");
        System.out.println("TeamPage onCreate: teamNum " + teamNum);

        // Restore state if the activity was recreated
        if (savedInstanceState != null) {
            // The password is written to the bundle in onSaveInstanceState; here it is read back
            // and passed to loadPitGame before onStart redraws the page from g's lists.
            g.password = savedInstanceState.getString("password");
            g.loadPitGame(g.password);
            System.out.println("TeamPage onCreate restored: " + g.teamList.size());
        }

        // Handle NFC
        Utilities.ndefInitialize(act);
    }

    /**
     * Long-pressing any of the four header text views opens MatchNotes, as the Comments button
     * does, while a plain click on them goes to TeamDetails through onClick.
     */
    private OnLongClickListener textItemLongClicked = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Utilities.startActivity(act, MatchNotes.class, teamNum);
            return true;
        }
    };

    /**
     * Refreshes only the status, period info and schedule; header text and button states keep what
     * displayTeamPage set in onStart.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTeamPage();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so updates arrive only while the activity is
        // started.
        registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
        displayTeamPage();
        updateTeamPage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        System.out.println("TeamPage: onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        // Saved so onCreate can reload state with it if the activity is recreated; savePitGame
        // also runs at this point.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        MenuBar.onActivityResult(act, requestCode, resultCode, intent);
    }

    /**
     * Dispatches by view id; the four header text views share the TeamDetails action with its
     * button, and any other id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonTeamDetails:
            case R.id.textTitle:
            case R.id.textNickname:
            case R.id.textLocation:
            case R.id.textRookieYear:
                Utilities.startActivity(act, TeamDetails.class, teamNum);
                break;

            case R.id.buttonStart:
                buttonStartResume("Start");
                break;

            case R.id.buttonResume:
                buttonStartResume("Resume");
                break;

            case R.id.buttonCompleted:
                buttonCompleted();
                break;

            case R.id.buttonComments:
                Utilities.startActivity(act, MatchNotes.class, teamNum);
                break;

            case R.id.buttonNotes:
                Utilities.startActivity(act, Notes.class, teamNum);
                break;
        }
    }

    private void buttonStartResume(String startResume) {
        Intent i = new Intent(act, PitInterview.class);
        // With CLEAR_TOP, a PitInterview already in the task is brought forward and the activities
        // above it are closed instead of stacking a second one; the MODE extra tells it "Start" or
        // "Resume".
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("com.elrodex.gms.extra.TEAM", teamNum);
        i.putExtra("com.elrodex.gms.extra.MODE", startResume);
        startActivity(i);
    }

    private void buttonCompleted() {
        // Judges mark the interview complete, send the completion request and close the page;
        // every other role opens InspectionState for the team instead.
        if (g.role.test(Role.Judge)) {
            G.Team team = g.teamList.findTeam(teamNum);
            G.Period period = g.game.periods.periods[g.game.selectedPeriod];
            // Only the first assignment of the selected period is consulted, as in displayTeamPage
            // and updateTeamPage.
            G.Assignment assignment = period.assignments.get(0);
            G.Interview interview = assignment.findInterview(team);
            // The state is changed on the interview object held by g before the request arguments
            // are built and the page finishes.
            interview.state = G.Interview.stateComplete;
            String args = g.client.argsPostJudgingCompleted(interview);
            new NetTask.NetRequest("postJudgingCompleted", team, args).insert(0);
            finish();

        } else {
            Utilities.startActivity(act, InspectionState.class, teamNum);
        }
    }

    /**
     * Sets the parts that do not change on broadcast: header text, long-click handlers, and which
     * action buttons are shown, labelled or enabled for the role.
     */
    private void displayTeamPage() {
        G.Team team = g.teamList.findTeam(teamNum);

        // Views
        TextView itemTitle = (TextView)findViewById(R.id.textTitle);
        TextView itemNickname = (TextView)findViewById(R.id.textNickname);
        TextView itemLocation = (TextView)findViewById(R.id.textLocation);
        TextView itemRookieYear = (TextView)findViewById(R.id.textRookieYear);
        itemPeriodInfo = (TextView)findViewById(R.id.textPeriodInfo);
        itemStatus = (TextView)findViewById(R.id.textStatus);
        itemTable = (TableLayout)findViewById(R.id.tableLayout);
        Button completed = (Button)findViewById(R.id.buttonCompleted);
        Button start = (Button)findViewById(R.id.buttonStart);
        Button resume = (Button)findViewById(R.id.buttonResume);
        LinearLayout buttonsHdr = (LinearLayout)findViewById(R.id.linearLayoutButtonsHdr);

        itemTitle.setText("Team: " + teamNum);
        itemNickname.setText(team.nickname);
        itemLocation.setText(team.location);
        itemRookieYear.setText("Started: " + team.rookieSeason);

        itemTitle.setOnLongClickListener(textItemLongClicked);
        itemNickname.setOnLongClickListener(textItemLongClicked);
        itemLocation.setOnLongClickListener(textItemLongClicked);
        itemRookieYear.setOnLongClickListener(textItemLongClicked);

        // Expert mode hides the whole button header regardless of the role branches below.
        buttonsHdr.setVisibility(g.expertMode? View.GONE: View.VISIBLE);

        // Branches are tested in order and only the first that matches applies, so a user holding
        // roles from two branches gets the earlier one.
        if (g.role.test(Role.Judge)) {
            G.Period period = g.game.periods.periods[g.game.selectedPeriod];
            G.Assignment assignment = (period.assignments.size() == 0)? null: period.assignments.get(0);
            // With no assignment the page finishes; the return stops the rest of the setup from
            // running on a closing activity.
            if (assignment == null) {
                Toast.makeText(this, "Please logout and login again. Assignment not available.", Toast.LENGTH_LONG).show();
                finish();
                return;
           }
            // The buttons stay visible but disabled, and the toast says why.
            if (!Utilities.checkTeamAssignment(teamNum)) {
                start.setEnabled(false);
                resume.setEnabled(false);
                completed.setEnabled(false);
                Toast.makeText(act, "This team is not assigned to you in this period", Toast.LENGTH_SHORT).show();
            }

        } else if (g.role.test(Role.RobotInspector | Role.LeadRobotInspector)) {
            completed.setText(getResources().getString(R.string.StateStr));
            start.setText("Inspect");

        } else if (g.role.test(Role.InspectionManager | Role.FTA)) {
            completed.setText(getResources().getString(R.string.StateStr));
            start.setVisibility(View.GONE);
            resume.setVisibility(View.GONE);

        } else if (g.role.test(Role.Team)) {
            completed.setVisibility(View.GONE);

        } else {
            completed.setVisibility(View.GONE);
            start.setVisibility(View.GONE);
            resume.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the status text for the role, appends standings, sets the period line, then redraws
     * the schedule; runs in onStart and on each broadcast.
     */
    private void updateTeamPage() {
        String status = "";
        G.Team team = g.teamList.findTeam(teamNum);
        if (g.role.test(Role.Judge | Role.JudgeAdvisor | Role.JudgeAssistant | Role.MatchObserver)) {
            G.Period period = g.game.periods.periods[g.game.selectedPeriod];
            G.AssignmentList assignments = period.assignments;
            G.Assignment assignment = (assignments.size() == 0)? null: assignments.get(0);
            G.Interview interview = (assignment == null)? null: assignment.findInterview(team);

            // Periods are held zero-based and shown one-based: currentPeriod 0 displays "Current
            // Period 1".
            status = "Current Period " + Integer.toString(g.game.currentPeriod + 1);
            status += ", Selected Period " + Integer.toString(g.game.selectedPeriod + 1);
            // Time left is shown only for an online login.
            if (g.loginMode == G.loginOnline) {
                status += ", Time left: " + Integer.toString(period.timeRemaining);
            }
            // The award line is added only when the team has an interview in the first assignment.
            if (interview != null) {
                status += "\n" + period.getAwardStr();
            }

        } else if (g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager |
                Role.QueueManager | Role.MatchAnnouncer | Role.FTA | Role.Team)) {
            // When no inspection exists for the team, status stays empty and only the standings
            // follow.
            G.Inspection inspection = g.inspectionMap.find(team);
            if (inspection != null) {
                status = "" + inspection.inspectionState;
                if (inspection.inspectionCheck.length() > 0) {
                    status += " (" + inspection.inspectionCheck + ")";
                }
                if (g.inspectionQueue.contains(inspection)) {
                    // Queue position is one-based: indexOf 0 shows "Queue position 1".
                    status += ", Queue position " + (g.inspectionQueue.indexOf(inspection) + 1);
                } else {
                    status += ", Not in queue";
                }
                if (inspection.currentRI.length() == 0) {
                    status += ", No RI assigned";
                } else {
                    status += ", RI " + inspection.currentRI + " assigned";
                }
                if (inspection.extras.length() > 0) {
                    // Only the values "A" and "B" add text; any other non-empty value adds
                    // nothing.
                    if ("A".equals(inspection.extras)) {
                        status += ", Config A Short";
                    }
                    if ("B".equals(inspection.extras)) {
                        status += ", Config B Tall";
                    }
                }
                // Weights appear only for the FRC series and for the listed staff roles, so
                // Role.Team users reach this branch but never see them.
                if (g.eventInfo.series.equals("FRC") && g.role.test(Role.RobotInspector | Role.LeadRobotInspector |
                        Role.InspectionManager | Role.QueueManager | Role.MatchAnnouncer | Role.FTA)) {
                    status += String.format("\nRobot weight: %s, Red bumper: %s, Blue bumper: %s",
                            inspection.robotWeights[0], inspection.robotWeights[1], inspection.robotWeights[2]);
                }
            }
        }

        // Always appended; getStandings returns "" or a line ending in a newline, so a role
        // matching neither branch gets "\n" plus the rank, if any.
        status = status + "\n" + getStandings();

        String periodInfo = g.game.currentPhase + " phase";
        // Match is shown one-based, like the periods.
        periodInfo = periodInfo + ", Match " + Integer.toString(g.game.currentMatch + 1);
        periodInfo = periodInfo + ", Time Offset " + Integer.toString(g.game.timeOffset) + " minutes";

        itemPeriodInfo.setText(periodInfo);
        itemStatus.setText(status);

        fillTeamSchedule(team);
    }

    /**
     * The table is cleared first so repeated updates replace the rows instead of adding more.
     */
    private void fillTeamSchedule(G.Team team) {
        itemTable.removeAllViews();

        displayHdr(new String[]{
            "Match",
            "Time",
            "Red Alliance",
            "Blue Alliance",
        });

        boolean hasMatch = false;
        // Matches with an empty id are skipped and never shown.
        for (G.Match match: g.game.results.get(g.game.currentPhase)) {
            if (match.matchId.length() == 0) {
                continue;
            }

            // The alliance list is flat, red teams first and then blue, so the team's index gives
            // its side.
            int n = match.alliance.indexOf(team);
            if (n < 0) {
                continue;
            }
            // FRC alliances have three teams, so index 0-2 is red and 3-5 blue; otherwise two, so
            // index 2 is already blue. The match id and time take the team's colour.
            int color = (n < (g.eventInfo.series.equals("FRC")? 3: 2))? Color.RED: Color.BLUE;
            TableRow row = new TableRow(g);
            row.addView(makeTextItem(match.matchId, color, false));
            row.addView(makeTextItem(match.times[0], color, false));
            row.addView(makeTextItem(getAlliance(match.alliance, true), Color.RED, false));
            row.addView(makeTextItem(getAlliance(match.alliance, false), Color.BLUE, false));
            itemTable.addView(row);

            hasMatch = true;
        }

        // One placeholder row with four cells keeps the table shape matching the header.
        if (hasMatch == false) {
            TableRow row = new TableRow(g);
            row.addView(makeTextItem("Not available", Color.BLACK, false));
            row.addView(makeTextItem("", Color.BLACK, false));
            row.addView(makeTextItem("", Color.BLACK, false));
            row.addView(makeTextItem("", Color.BLACK, false));
            itemTable.addView(row);
        }
    }

    void displayHdr(String[] hdr) {
        TableRow hdrRow = makeRow(hdr, false);
        itemTable.addView(hdrRow);
    }

    /**
     * Every cell is bold, black and right-aligned; with hidden set the row gets zero height, and
     * displayHdr passes false.
     */
    TableRow makeRow(String[] cell, boolean hidden) {
        TableRow row = new TableRow(this);
        for (int i = 0; i < cell.length; i++) {
            TextView item = makeTextItem(cell[i], Color.BLACK, true);
            item.setGravity(Gravity.RIGHT);
            int width = LayoutParams.WRAP_CONTENT;
            // Hidden cells get a height of 0; others wrap their content.
            int height = hidden? 0: LayoutParams.WRAP_CONTENT;
            row.addView(item, width, height);
        }
        return row;
    }

    /**
     * Joins one alliance's team numbers. With FRC, n is 3: red is subList(0, 3) and blue
     * subList(3, 6), so [1,2,3,4,5,6] gives "1, 2, 3" for red. The list needs at least 2n entries
     * or subList throws IndexOutOfBoundsException.
     */
    private String getAlliance(G.TeamList alliance, boolean red) {
        String str = "";

        int n = g.eventInfo.series.equals("FRC")? 3: 2;
        java.util.List<G.Team> tl = red? alliance.subList(0, n): alliance.subList(n, 2 * n);
        for (G.Team team: tl) {
            if (str.length() > 0)
                str += ", ";

            str += team.teamNum;
        }
        return str;
    }

    private TextView makeTextItem(String text, int textColor, boolean makeBold) {
        TextView item = new TextView(g);
        // Each cell gets a new id from g rather than sharing one.
        item.setId(g.generateViewId());
        item.setText(text);
        item.setTextColor(textColor);
        item.setTextSize(16);
        if (makeBold) {
            item.setTypeface(null, Typeface.BOLD);
        }
        item.setPadding(10, 2, 10, 2);
        item.setGravity(Gravity.RIGHT);
        return item;
    }

    /**
     * Rankings are keyed by the team-number string; a missing entry yields "", otherwise "Rank:"
     * plus the value and a newline.
     */
    private String getStandings() {
        String standing = g.rankings.get(teamNum);
        return standing == null? "": "Rank:" + standing + "\n";
    }
}
