/*
 * Shows one team's inspection record (header, queue position, assigned inspector, inspection
 * state, recheck flag, robot configuration and, for the FRC series, robot and bumper weights) and
 * collects edits to it. Each dialog or radio handler stores its choice in a pending field that
 * stays null while nothing has changed, and colorConfirmButton turns Confirm green when any of
 * them is set. buttonConfirm validates the weights, applies the pending values locally in offline
 * mode, queues the network requests and finishes the activity. fillInspectionState rebuilds the
 * screen and its role-gated listeners on every resume. assignCodes is shared by the assignment and
 * queue dialogs, so it always holds the codes of the dialog built last.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Activity to manage inspection state for a team.
 *
 * Only allow editing if roles authorize.
 */

public class InspectionState extends Activity {

    /**
     * Application object cast to G; it holds the event data, user, role and queues that every
     * method reads and writes.
     */
    private G g;
    private Activity act;

    /**
     * Pending queue choice: "" means dequeue, and any other value is an insertion index in
     * decimal, applied after this inspection has been removed from the queue.
     */
    private String queue = null;
    /**
     * Pending assignment: null means no change, "" means deassign, and any other value is the user
     * ID to assign.
     */
    private String assign = null;
    /**
     * Pending values from here through inspectionCheck use null for unchanged; each handler sets
     * its field back to null when the choice equals the stored value.
     */
    private String extras = null;
    /**
     * Working copy of inspection.robotWeights in the order robot, red bumper, blue bumper; it is
     * non-null once a weight field or the confirm checkbox has been touched.
     */
    private String[] weights = null;
    private String currentPhase = null;
    private String currentState = null;
    private String inspectionState = null;
    private String inspectionCheck = null;
    /**
     * Parallel arrays: the dialog item index picks both the label and its code. The queue dialog
     * also overwrites assignCodes with its own codes.
     */
    private String[] assignTexts;
    private String[] assignCodes;

    /**
     * Index 0 is the robot weight, 1 the red bumper and 2 the blue bumper; checkBoxWeightId uses
     * the same order, so one index addresses both views.
     */
    private int[] textEditWeightId = { R.id.robotWeight, R.id.redBumper, R.id.blueBumper };
    private int[] checkBoxWeightId = { R.id.checkBoxConfirmWeights, R.id.checkBoxRedBumper,
            R.id.checkBoxBlueBumper };

    /**
     * Record of the team named in the launching intent; all reads and local writes go through it.
     */
    private G.Inspection inspection;
    private TextView itemTargetPhase;
    private TextView itemTargetState;
    private Button itemQueue;
    private Button itemButtonAssign;
    private Button itemButtonConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_state);
        g = (G) getApplicationContext();
        act = this;

        // After the activity is recreated, the saved password is used to reload pit game data into
        // g before the team is looked up and the screen is filled.
        if (savedInstanceState != null) {
            g.password = savedInstanceState.getString("password");
            g.loadPitGame(g.password);
            System.out.println("InspectionState onCreate restored: " + g.teamList.size());
        }

        Intent intent = getIntent();
        String teamNum = intent.getStringExtra("com.elrodex.gms.extra.TEAM");
        inspection = g.inspectionMap.find(teamNum);
        System.out.println("InspectionState onCreate: teamNum " + inspection.team.teamNum);

        Utilities.ndefInitialize(act);
    }

    @Override
    protected void onResume() {
        // The screen is rebuilt on each resume, for example after returning from Notes or
        // TeamDetails, so the shown values reflect any update to g.
        super.onResume();
        fillInspectionState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        System.out.println("InspectionState: onSaveInstanceState");

        // The password lets onCreate reload the pit game after recreation. The game is saved here
        // because the process may be killed once the activity is in the background.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("password", g.password);
        g.savePitGame();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MenuBar.onCreateOptionsMenu(act, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem m) {
        return MenuBar.onOptionsItemSelected(act, m);
    }

    /**
     * Forward activity results to MenuBar
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MenuBar.onActivityResult(act, requestCode, resultCode, data);
    }

    /*********************************************************************
     * ON CLICK handler
     ********************************************************************/
    public void onClick(View v) {

        System.out.println("onClick");

        switch (v.getId()) {

        case R.id.buttonConfirm:
            buttonConfirm();
            break;

        case R.id.textTitle:
        case R.id.textNickname:
        case R.id.textLocation:
        case R.id.textRookieYear:
        case R.id.buttonTeamDetails:
            Utilities.startActivity(act, TeamDetails.class, inspection.team.teamNum);
            break;

        case R.id.buttonTeamNotes:
            Utilities.startActivity(act, Notes.class, inspection.team.teamNum);
            break;

        case R.id.buttonComments:
            Utilities.startActivity(act, MatchNotes.class, inspection.team.teamNum);
            break;

        case R.id.buttonLog:
            Utilities.startActivity(act, InspectionLog.class, inspection.team.teamNum);
            break;

        default:
            break;
        }
    }

    /**
     * Long press on a header item opens the team's match notes.
     */
    private View.OnLongClickListener textItemLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Utilities.startActivity(act, MatchNotes.class, inspection.team.teamNum);
            return true; // Indicate to Android that we swallowed this
        }
    };

    /**
     * Enable confirm button if anything has been modified
     */
    private void colorConfirmButton() {
        // Confirm keeps the default background unless at least one pending field is non-null.
        int resid = android.R.drawable.btn_default;

        if (currentPhase != null || currentState != null || inspectionState != null
                || inspectionCheck != null || extras != null || weights != null || queue != null
                || assign != null) {
            resid = R.drawable.select_green_pad;
        }
        itemButtonConfirm.setBackgroundResource(resid);
    }

    /**
     * The list of inspectors to which an inspection may be assigned depends upon whether the user
     * is an LRI or another RI. We recreate the current list whenever the user attempts to select an
     * option because the listed team counts of each RI may change.
     */
    private void fillAssignLists() {

        List<String> texts = new ArrayList<String>();
        List<String> codes = new ArrayList<String>();

        // This check is case-sensitive, while the loops below compare user IDs ignoring case.
        if (g.userName.equals(inspection.currentRI)) {
            texts.add("Deassign self");
            codes.add("");

            texts.add("Stay assigned");
            codes.add(null);
        } else {
            texts.add("No action");
            codes.add(null);

            // Removing another inspector is offered only when someone is assigned and the user is
            // an LRI or inspection manager.
            if (inspection.currentRI.length() > 0
                    && (g.role.test(Role.LeadRobotInspector | Role.InspectionManager))) {
                texts.add("Deassign " + inspection.currentRI);
                codes.add("");
            }

            texts.add("Assign self");
            codes.add(g.userName);
        }

        // Each label carries the inspector's current team count from inspectionMap, so the list
        // has to be rebuilt before each dialog.
        for (G.User user : g.userList.getUsersByRole(Role.LeadRobotInspector)) {
            if (!user.userID.equalsIgnoreCase(inspection.currentRI)
                    && !user.userID.equalsIgnoreCase(g.userName)) {
                String text = String.format(Locale.getDefault(),
                        "Escalate to LRI %s (%s), %d teams", user.userID, user.name,
                        g.inspectionMap.find(user).size());
                texts.add(text);
                codes.add(user.userID);
            }
        }

        // Assigning to plain robot inspectors is limited to LRIs and inspection managers.
        if (g.role.test(Role.LeadRobotInspector | Role.InspectionManager)) {
            for (G.User user : g.userList.getUsersByRole(Role.RobotInspector)) {
                if (!user.userID.equalsIgnoreCase(inspection.currentRI)) {
                    String text = String.format(Locale.getDefault(), "Assign %s (%s), %d teams",
                            user.userID, user.name, g.inspectionMap.find(user).size());
                    texts.add(text);
                    codes.add(user.userID);
                }
            }
        }

        assignTexts = texts.toArray(new String[texts.size()]);
        assignCodes = codes.toArray(new String[codes.size()]);
    }

    /**
     * Update the screen to reflect the data for the team which has been selected.
     */
    private void fillInspectionState() {

        G.Team team = inspection.team;

        TextView textTeamNum = (TextView) findViewById(R.id.textTitle);
        TextView textNickname = (TextView) findViewById(R.id.textNickname);
        TextView textLocation = (TextView) findViewById(R.id.textLocation);
        TextView textRookieYear = (TextView) findViewById(R.id.textRookieYear);

        // The views are looked up again on each call, and the item fields hold the latest
        // instances for the dialog listeners.
        itemTargetPhase = (TextView) findViewById(R.id.currentPhase);
        itemTargetState = (TextView) findViewById(R.id.currentState);
        itemQueue = (Button) findViewById(R.id.buttonQueuePos);
        TextView assignRI = (TextView) findViewById(R.id.textAssignRI);
        itemButtonAssign = (Button) findViewById(R.id.buttonAssignRI);
        Button phaseChange = (Button) findViewById(R.id.currentPhaseChange);
        Button stateChange = (Button) findViewById(R.id.currentStateChange);
        LinearLayout buttonsHdr = (LinearLayout) findViewById(R.id.linearLayoutButtonsHdr);
        itemButtonConfirm = (Button) findViewById(R.id.buttonConfirm);

        // Header item
        textTeamNum.setText("Team: " + inspection.team.teamNum);

        textNickname.setText(team.nickname);
        textLocation.setText(team.location);
        textRookieYear.setText("Started: " + team.rookieSeason);

        textTeamNum.setOnLongClickListener(textItemLongClicked);
        textNickname.setOnLongClickListener(textItemLongClicked);
        textLocation.setOnLongClickListener(textItemLongClicked);
        textRookieYear.setOnLongClickListener(textItemLongClicked);

        // Expert mode hides the row of navigation buttons; the header texts still open TeamDetails
        // and MatchNotes.
        buttonsHdr.setVisibility(g.expertMode ? View.GONE : View.VISIBLE);

        itemTargetPhase.setText("Event Phase: " + g.game.currentPhase);
        itemTargetState.setText("Target State: " + g.currentState);

        // Queue positions are shown 1-based, so index 0 displays "1".
        String queueString = g.inspectionQueue.contains(inspection) ? Integer
                .toString(g.inspectionQueue.indexOf(inspection) + 1) : "Not in queue";

        itemQueue.setText(queueString);

        assignRI.setText("Assigned RI: "
                + (inspection.currentRI.length() > 0 ? inspection.currentRI : "None"));

        // Set values for assigment requires role information
        fillAssignLists();
        // Resuming resets the pending assignment to the first option. Its code is null (No action)
        // unless the user is the current RI, in which case it is "" (Deassign self).
        String buttonText = assignTexts[0];
        assign = assignCodes[0];
        itemButtonAssign.setText(buttonText);

        colorConfirmButton();

        // Inspection State
        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroupState);
        // -1 means no radio matched, for example for a state such as "Eliminated", so nothing is
        // checked.
        int checkId = -1;

        if (inspection.inspectionState.equals("Initial")) {
            checkId = R.id.radioInitial;
        } else if (inspection.inspectionState.equals("Unbagged")) {
            checkId = R.id.radioUnbagged;
        } else if (inspection.inspectionState.equals("Weighed")) {
            checkId = R.id.radioWeighed;
        } else if (inspection.inspectionState.equals("SafetyChecked")) {
            checkId = R.id.radioSafetyChecked;
        } else if (inspection.inspectionState.equals("QualsChecked")) {
            checkId = R.id.radioQualsChecked;
        } else if (inspection.inspectionState.equals("ElimsChecked")) {
            checkId = R.id.radioElimsChecked;
        }

        // Setting the radio before the listener is attached on the first call keeps the initial
        // state from counting as an edit. On later resumes the handler compares with the stored
        // state and clears the pending value.
        if (checkId >= 0) {
            ((RadioButton) findViewById(checkId)).setChecked(true);
        }

        // Only inspection roles may change the inspection state
        if (g.role.test(Role.LeadRobotInspector | Role.RobotInspector | Role.InspectionManager)) {
            // Only inspection roles get the listener; everyone else sees the radios disabled.
            group.setOnCheckedChangeListener(onStateCheckedChangeListener);
        } else {
            // Disable user entry on these items
            for (int i = 0; i < group.getChildCount(); i++) {
                View b = group.getChildAt(i);
                b.setEnabled(false);
            }
        }

        // Inspection Check
        checkId = (inspection.inspectionCheck.equals("Recheck")) ? R.id.radioReCheck
                : (inspection.inspectionCheck.equals("Reinspect")) ? R.id.radioReInspect
                        : R.id.radioClear;
        ((RadioButton) findViewById(checkId)).setChecked(true);
        ((RadioButton) findViewById(R.id.radioReCheck)).setBackgroundColor(0xFFFFC0CB);
        ((RadioButton) findViewById(R.id.radioReInspect)).setBackgroundColor(0XFFFF0000);
        // The check group's listener also compares with inspection.inspectionCheck, so the initial
        // selection made above leaves inspectionCheck null.
        group = (RadioGroup) findViewById(R.id.radioGroupCheck);
        group.setOnCheckedChangeListener(onCheckCheckedChangeListener);

        // Robot Configuration if any
        RadioGroup configs = (RadioGroup) findViewById(R.id.radioRobotConfig);
        // Here the listener is attached before the initial radio is set, so that setChecked fires
        // it; the handler clears extras when the choice matches inspection.extras.
        configs.setOnCheckedChangeListener(onConfigChangeListener);

        // Any value other than "A" or "B" selects None.
        checkId = "A".equals(inspection.extras) ? R.id.radioConfigA
                : "B".equals(inspection.extras) ? R.id.radioConfigB : R.id.radioConfigNone;
        ((RadioButton) findViewById(checkId)).setChecked(true);

        // FIXME Someday set up real RobotWeight lists for new series
        if (g.eventInfo.series.equals("FRC")) {
            // Values above these limits are shown in red; they are display thresholds only, and
            // the limits used for validation are in buttonConfirm.
            float[] weightMax = { 125, 15, 15 };
            float[] w = new float[3];
            float redTotal, blueTotal, totalMax;

            // Totals are the robot weight plus each bumper weight
            w[0] = Float.parseFloat(inspection.robotWeights[0]);
            // Example: robot "110.0", red "12.0", blue "13.0" gives redTotal 122, blueTotal 123
            // and totalMax 123.
            redTotal = w[0] + Float.parseFloat(inspection.robotWeights[1]);
            blueTotal = w[0] + Float.parseFloat(inspection.robotWeights[2]);
            totalMax = Math.max(redTotal, blueTotal);

            for (int i = 0; i < 3; ++i) {
                EditText e = (EditText) findViewById(textEditWeightId[i]);
                CheckBox b = (CheckBox) findViewById(checkBoxWeightId[i]);
                String sval = inspection.robotWeights[i];

                // A stored "0" means no weight yet: the field stays empty and its checkbox is
                // disabled.
                if (sval.equals("0")) {
                    b.setEnabled(false);
                } else {
                    e.setText(sval);
                }

                if (Float.parseFloat(inspection.robotWeights[i]) > weightMax[i]) {
                    e.setTextColor(Color.RED);
                }

                // Touching a field marks the weights as pending; the checkboxes control whether a
                // bumper field holds a bumper weight or a robot-plus-bumper total.
                e.setOnTouchListener(weightTouched);
                b.setOnCheckedChangeListener(weightCheckBox);
            }
            ((TextView) findViewById(R.id.robotMax)).setText(String.format("Max Total %.1f",
                    totalMax));
            ((TextView) findViewById(R.id.redTotal)).setText(String.format("Total Red %.1f",
                    redTotal));
            ((TextView) findViewById(R.id.blueTotal)).setText(String.format("Total Blue %.1f",
                    blueTotal));
        } else {
            ((LinearLayout) findViewById(R.id.robotWeights)).setVisibility(View.GONE);
        }

        // Event managers
        if (g.role.test(Role.FTA)) {
            // The FTA can only view the weights, has no log button or target-state change, and may
            // change the event phase. Queue and assignment changes are wired only for the other
            // roles.
            for (int i = 0; i < 3; ++i) {
                EditText e = (EditText) findViewById(textEditWeightId[i]);
                e.setEnabled(false);
            }
            ((Button) findViewById(R.id.buttonLog)).setVisibility(View.GONE);
            stateChange.setVisibility(View.GONE);
            phaseChange.setOnClickListener(targetPhaseClicked);
        } else {
            itemQueue.setOnClickListener(queueClicked);
            itemButtonAssign.setOnClickListener(assignClicked);
        }

        // Event-wide phase and target-state changes are wired only for LRIs and inspection
        // managers, and the phase change also for the FTA above. For everyone else the change
        // buttons are hidden.
        if (g.role.test(Role.LeadRobotInspector | Role.InspectionManager)) {
            itemTargetPhase.setOnClickListener(targetPhaseClicked);
            phaseChange.setOnClickListener(targetPhaseClicked);
            itemTargetState.setOnClickListener(targetStateClicked);
            stateChange.setOnClickListener(targetStateClicked);
        } else {
            stateChange.setVisibility(View.GONE);
            if (!g.role.test(Role.FTA))
                phaseChange.setVisibility(View.GONE);
        }
    }

    /**
     * Change event phase: FTA, LRI and IM
     */
    private View.OnClickListener targetPhaseClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chosen index selects from g.game.phases, the same array shown in the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("Select Target Event Phase").setItems(g.game.phases,
                    targetPhaseListener);
            builder.create().show();
        }
    };

    DialogInterface.OnClickListener targetPhaseListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // currentPhase stays set even when it equals the current phase, in which case the
            // label is left as is; buttonConfirm posts any non-null currentPhase.
            currentPhase = g.game.phases[which];
            if (!currentPhase.equals(g.game.currentPhase)) {
                colorConfirmButton();
                String text = "Event Target Phase: " + currentPhase + " (Press Confirm)";
                itemTargetPhase.setText(text);
            }
        }
    };

    /**
     * Change event nominal state: LRI and IM
     */
    private View.OnClickListener targetStateClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The last entry of g.inspectionStates is not offered. Because the shortened list is a
            // prefix, the dialog index still selects the same entry in targetStateListener; for
            // example, with seven states only the first six are offered.
            String[] selections = g.inspectionStates;
            selections = Arrays.copyOfRange(selections, 0, selections.length - 1);

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("Select Target Inspection State for Event").setItems(selections,
                    targetStateListener);
            builder.create().show();
        }
    };

    DialogInterface.OnClickListener targetStateListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            currentState = g.inspectionStates[which];
            if (!currentState.equals(g.currentState)) {
                colorConfirmButton();
                String text = "Event Target State: " + currentState + " (Press Confirm)";
                itemTargetState.setText(text);
            }
        }
    };

    /**
     * Change queue position
     */
    private View.OnClickListener queueClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // curpos is -1 when the team is not queued. Codes are insertion indices used after
            // removing this team, and buttonConfirm clamps them to the queue size.
            int curpos = g.inspectionQueue.indexOf(inspection);
            int numitems = g.inspectionQueue.size();
            List<String> texts = new ArrayList<String>();
            List<String> codes = new ArrayList<String>();

            if (curpos < 0) {
                if (numitems == 0) {
                    texts.add("Enqueue");
                    codes.add("0");
                } else {
                    String last = g.inspectionQueue.get(numitems - 1).team.teamNum;
                    texts.add("Append after team " + last);
                    codes.add(Integer.toString(numitems));
                    // Example: not queued, queue [A,B,C]: Append after C (code 3), then insert
                    // before A, B, C (codes 0, 1, 2).
                    for (int i = 0; i < numitems; ++i) {
                        String where = g.inspectionQueue.get(i).team.teamNum;
                        texts.add("Insert at position " + (i + 1) + ", before team " + where);
                        codes.add(Integer.toString(i));
                    }
                }
            } else {

                // Dequeue allowed
                texts.add("Dequeue");
                codes.add("");

                // Move to last position
                if (curpos != numitems - 1) {
                    String last = g.inspectionQueue.get(numitems - 1).team.teamNum;
                    texts.add("Move to last after team " + last);
                    codes.add(Integer.toString(numitems));
                }

                // Find possible move locations
                for (int i = 0; i < numitems; ++i) {
                    if (i < curpos) {
                        String where = g.inspectionQueue.get(i).team.teamNum;
                        texts.add("Move to position " + (i + 1) + ", before team " + where);
                        codes.add(Integer.toString(i));
                    } else if (i > curpos && i < numitems - 1) {
                        String where = g.inspectionQueue.get(i + 1).team.teamNum;
                        texts.add("Move to position " + (i + 1) + ", before team " + where);
                        codes.add(Integer.toString(i));
                    }
                }
            }

            String[] selections = texts.toArray(new String[texts.size()]);
            // The queue codes go into assignCodes, replacing the assignment codes until
            // fillAssignLists runs again.
            assignCodes = codes.toArray(new String[codes.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("Queue position").setItems(selections, queueListener);
            builder.create().show();
        }
    };

    DialogInterface.OnClickListener queueListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // queueListener reads assignCodes, which queueClicked filled just before showing this
            // dialog.
            queue = assignCodes[which];

            // User selected, enable confirm button
            colorConfirmButton();

            String result;
            if (queue.length() == 0) {
                result = "Press Confirm to select\n" + "Dequeued";
            } else {
                result = "Press Confirm to select\n" + Utilities.externalRepresentation(queue);
            }

            itemQueue.setText(result);
        }
    };

    /**
     * Assign inspector
     */
    private View.OnClickListener assignClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Texts and codes are updated each time we display the dialog
            // because the listed team counts of each RI may have changed.

            fillAssignLists();
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("Inspector Assignment").setItems(assignTexts, assignListener);
            builder.create().show();
        }
    };

    DialogInterface.OnClickListener assignListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            // assignCodes was rebuilt in assignClicked, so which indexes the list shown in this
            // dialog.
            assign = assignCodes[which];

            String buttonText = assignTexts[which];
            // Everything from the first comma is dropped, removing the team count: "Assign ri3
            // (Name), 4 teams" becomes "Assign ri3 (Name)".
            int i = buttonText.indexOf(",");
            if (i > 0) {
                buttonText = buttonText.substring(0, i);
            }
            itemButtonAssign.setText(buttonText);
            colorConfirmButton();
        }
    };

    /**
     * Touching a weight field marks the weights as possibly modified.
     */
    private View.OnTouchListener weightTouched = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            // Each touch that ends copies the stored weights again; the edited text is read only
            // in buttonConfirm.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // weights is a copy of inspection.robotWeights, so buttonConfirm's writes to it
                // reach the inspection only when a confirm goes through.
                weights = inspection.robotWeights.clone();
                colorConfirmButton();
            }
            // Returning false lets the EditText still handle the touch, so it gets focus and the
            // keyboard.
            return false;
        }
    };

    /**
     * Handle check of one of the weight checkboxes
     */
    private CompoundButton.OnCheckedChangeListener weightCheckBox = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Box 0 confirms the weights; once checked it cannot be unchecked, and checking it
            // marks the weights as pending even without an edit.
            if (buttonView == (CheckBox) findViewById(checkBoxWeightId[0])) {
                if (isChecked) {
                    weights = inspection.robotWeights.clone();
                    colorConfirmButton();
                } else {
                    buttonView.setChecked(true);
                    Toast.makeText(act, "Cannot uncheck", Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Bumper checkbox selected
            int color = (buttonView == (CheckBox) findViewById(checkBoxWeightId[1])) ? 1 : 2;
            int other = 3 - color;
            boolean checkedOther = ((CheckBox) findViewById(checkBoxWeightId[other])).isChecked();

            // Only one bumper may be counted into the robot total, so a second check is undone.
            if (isChecked && checkedOther) {
                buttonView.setChecked(false);
                Toast.makeText(act, "Cannot include both bumpers", Toast.LENGTH_LONG).show();
                return;
            }

            EditText mBumperWeight = (EditText) findViewById(textEditWeightId[color]);
            String weightBumper = mBumperWeight.getText().toString().trim();
            // Example: robot 110.0 and red bumper 12.0 give weightSum "122.0". Checking red
            // replaces a field still showing "12.0" with "122.0"; unchecking restores "12.0" if
            // the field still shows the sum.
            float wb = Float.parseFloat(inspection.robotWeights[0]);
            float bw = Float.parseFloat(inspection.robotWeights[color]);
            String weightSum = String.format(Locale.US, "%.1f", wb + bw);

            if (isChecked) {
                if (weightBumper.equals(inspection.robotWeights[color])) {
                    mBumperWeight.setText(weightSum);
                }
            } else {
                if (weightBumper.equals(weightSum)) {
                    mBumperWeight.setText(inspection.robotWeights[color]);
                }
            }
        }
    };

    /**
     * Inspection state selection changed.
     */
    private RadioGroup.OnCheckedChangeListener onStateCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Any id not listed falls back to "Initial".
            switch (checkedId) {
            case R.id.radioInitial:
                inspectionState = "Initial";
                break;
            case R.id.radioUnbagged:
                inspectionState = "Unbagged";
                break;
            case R.id.radioWeighed:
                inspectionState = "Weighed";
                break;
            case R.id.radioSafetyChecked:
                inspectionState = "SafetyChecked";
                break;
            case R.id.radioQualsChecked:
                inspectionState = "QualsChecked";
                break;
            case R.id.radioElimsChecked:
                inspectionState = "ElimsChecked";
                break;
            default:
                inspectionState = "Initial";
                break;
            }

            // Selecting the stored state clears the pending value, so a round trip back to it is
            // not sent.
            if (inspectionState.equals(inspection.inspectionState)) {
                inspectionState = null;
            } else {
                colorConfirmButton();
            }

            // If Quals or Elims check is selected while checklist items are pending, alert user.
            if (("QualsChecked".equals(inspectionState) || "ElimsChecked".equals(inspectionState))
                    && Utilities.countPending(inspection) > 0) {
                Toast.makeText(act, "Warning: checklist is not complete", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Recheck/reinspect selection changed.
     */
    private RadioGroup.OnCheckedChangeListener onCheckCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // The Clear radio maps to "", the stored value meaning no flag.
            switch (checkedId) {
            case R.id.radioReCheck:
                inspectionCheck = "Recheck";
                break;
            case R.id.radioReInspect:
                inspectionCheck = "Reinspect";
                break;
            default:
                inspectionCheck = "";
            }

            if (inspectionCheck.equals(inspection.inspectionCheck)) {
                inspectionCheck = null;
            } else {
                colorConfirmButton();
            }
        }
    };

    /**
     * Robot configuration: A and B map to "A" and "B", and None maps to "".
     */
    private RadioGroup.OnCheckedChangeListener onConfigChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch (checkedId) {
            case R.id.radioConfigA:
                extras = "A";
                break;
            case R.id.radioConfigB:
                extras = "B";
                break;
            default:
                extras = "";
                break;
            }

            if (extras.equals(inspection.extras)) {
                extras = null;
            } else {
                colorConfirmButton();
            }
        }
    };

    /**********************************************************************
     * BUTTON Confirm. This bottom-line method validates and uploads any changes that have been made
     * to the team data, then finishes the activity.
     **********************************************************************/
    private void buttonConfirm() {

        // Accepted ranges for the robot (index 0) and each bumper (indexes 1 and 2); a failure
        // shows a toast and returns without applying anything.
        float[] weightMin = { 20, 3, 3 };
        float[] weightMax = { 140, 30, 30 };

        G.Team team = inspection.team;

        System.out.println("buttonConfirm: " + team.teamNum);

        // Validate any modified weights
        if (g.eventInfo.series.equals("FRC") && weights != null) {

            // weightError has a bit set for each bumper weight field left empty
            int weightError = 0;

            for (int i = 0; i < 3; ++i) {

                EditText editWeight = (EditText) findViewById(textEditWeightId[i]);
                String sVal = editWeight.getText().toString().trim();
                // Fields that are empty or equal to the copied stored value are not parsed. Others
                // are normalized, so "122" becomes "122.0" and any zero becomes "0".
                if (sVal.length() > 0 && !weights[i].equals(sVal)) {
                    float fVal = Float.parseFloat(sVal);
                    sVal = (fVal == 0) ? "0" : String.format(Locale.US, "%.1f", fVal);

                    // Update robot weight if bumper is checked off
                    int j = i;
                    // A checked bumper means the field holds robot plus bumper. The stored bumper
                    // weight is subtracted and the result is checked and stored as the robot
                    // weight: field "123.5" with red 12.0 gives weights[0] = "111.5".
                    if (i > 0 && ((CheckBox) findViewById(checkBoxWeightId[i])).isChecked()) {
                        float b = Float.parseFloat(inspection.robotWeights[i]);
                        fVal -= b;
                        j = 0;
                        sVal = String.format(Locale.US, "%.1f", fVal);
                    }

                    // Check for range
                    if ((fVal < weightMin[j] || fVal > weightMax[j])) {
                        editWeight.requestFocus();
                        Toast.makeText(this, "Invalid weight: " + sVal, Toast.LENGTH_LONG).show();
                        return;
                    }
                    weights[j] = sVal;
                }
                // An empty bumper field sets bit 1 << i: red alone gives 2, blue alone 4, both 6.
                if (i > 0 && sVal.length() == 0) {
                    weightError |= 1 << i;
                }
            }

            // Now check for missing values for non-zero weights
            if (weightError == 6 && !weights[0].equals("0")) {
                EditText editWeight = (EditText) findViewById(textEditWeightId[1]);
                editWeight.requestFocus();
                Toast.makeText(this, "Bumper weights not specified", Toast.LENGTH_LONG).show();
                return;
            }

            // A single missing bumper weight is filled from the other when that one is non-zero.
            if (weightError == 2 && !weights[2].equals("0")) {
                weights[1] = weights[2]; // Red empty, use blue weight
            }

            if (weightError == 4 && !weights[1].equals("0")) {
                weights[2] = weights[1]; // Blue empty, use red weight
            }
        }

        // All team-level changes share one postTeamState request; the event phase goes in its own
        // request below.
        if (currentState != null || inspectionState != null || inspectionCheck != null
                || extras != null || weights != null || queue != null || assign != null) {

            // Update local object
            if (g.loginMode == G.loginOffline) {
                if (currentState != null)
                    g.currentState = currentState;
                if (inspectionState != null)
                    inspection.inspectionState = inspectionState;
                if (inspectionCheck != null)
                    inspection.inspectionCheck = inspectionCheck;
                if (extras != null) {
                    inspection.extras = extras;
                }
                if (assign != null) {
                    inspection.currentRI = assign;
                }
                if (weights != null) {
                    inspection.robotWeights = weights;
                }
                if (queue != null) {
                    // The team is always removed first; "" leaves it out, and any index is clamped
                    // so that it cannot pass the end of the shortened queue.
                    g.inspectionQueue.remove(inspection);
                    if (queue.length() > 0) {
                        int pos = Integer.parseInt(queue);
                        pos = Math.min(pos, g.inspectionQueue.size());
                        g.inspectionQueue.add(pos, inspection);
                    }
                }
            }

            String pass = g.client.argsPostTeamState(currentState, inspectionState, inspectionCheck,
                    extras, weights, queue, assign);
            new NetTask.NetRequest("postTeamState", team, pass).insert(0);
        }

        // The phase change is stored in g.game and posted separately as postCurrentMatch.
        if (currentPhase != null) {
            g.game.currentPhase = currentPhase;
            new NetTask.NetRequest("postCurrentMatch", g.game.currentPhase).insert(0);
        }

        // Request a refresh of the state.
        Utilities.refreshUpdate(0);

        // If recheck/reinspect is set, bring up the note screen so the user can explain.
        // Otherwise suggest marking QualsChecked when no checklist items are pending.

        if (inspectionCheck != null) {
            Toast.makeText(this, "Please add an explanatory note", Toast.LENGTH_LONG).show();
            Utilities.startActivity(act, Notes.class, inspection.team.teamNum);
        } else {

            // If user did not change state, use current values for local test.
            if (inspectionState == null) {
                // With no state change, the pending-checklist test uses the team's own state.
                inspectionState = inspection.inspectionState;
            }

            // Exclude states that are already checked or eliminated
            if (!("QualsChecked".equals(inspectionState) || "ElimsChecked".equals(inspectionState)
                    || "Eliminated".equals(inspectionState))
                    && Utilities.countPending(inspection) == 0) {
                Toast.makeText(act, "Mark as QualsChecked", Toast.LENGTH_LONG).show();
            }
        }
        // Reached only after validation passes; each validation failure returns earlier and keeps
        // the screen open for correction.
        finish();
    }
}
