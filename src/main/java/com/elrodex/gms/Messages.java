/*
 * Shows the messages held in the shared application object G as a list with the newest first. From
 * this screen the user can record an audio message or type a text message to the chosen channel
 * and user, play audio messages, and pick a message's channel or sender as the new reply target.
 * Two broadcast receivers are registered in onStart and unregistered in onStop; they refresh the
 * list and the recording button. The destination, the message list and the sync time live in G and
 * are shared with other screens. The selected message is kept in a static field and is restored by
 * its filename after the activity is recreated.
 */
package com.elrodex.gms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Utilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The activity's buttons call onClick, which is public so the layout can reach it. Rows in the
 * list react to taps and long presses through the listener fields declared below.
 */
public class Messages extends Activity {

    /**
     * The application context cast to G. It holds the password, the message, user and team lists,
     * the current destination and the last sync time.
     */
    private G g;
    private Activity act;
    /**
     * Mirrors what the audio button shows; setRecordingButton is the only method that changes it.
     */
    private boolean recording = false;
    /**
     * The message count when the adapter was last built. fillMessageTable compares it with
     * g.messageList.size() and builds a new adapter only when the two differ, so at startup an
     * empty list gets no adapter.
     */
    private int msgCount = 0;
    /**
     * Maps each row view built by getView to its message. colorMessage, selectMessage and the
     * click listeners use it to find a row's message. fillMessageTable replaces it whenever it
     * builds a new adapter.
     */
    private Map<View,G.Message> mapViewToMessage;

    /**
     * Static, so the selection outlives a single activity instance. It is also saved as a filename
     * in onSaveInstanceState and looked up again in onCreate.
     */
    private static G.Message selectedMessage;
    private View selectedView = null;
    /**
     * The reply-to user worked out on a long press. It is copied into g.destUser only when the
     * user presses the neutral "User" button.
     */
    private G.User destUser;

    /**
     * Fires on the getUpdate notification and rebuilds the list if the message count changed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fillMessageTable();
        }
    };

    // Receives changes of the recording state
    private BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value "on" puts the button into the recording state; any other value returns it
            // to idle.
            String data = intent.getStringExtra("Data");
            setRecordingButton(data.equals("on"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        g = (G) getApplicationContext();
        act = this;

        // Runs after the activity was recreated. The game state is reloaded with the saved
        // password before the selected message is searched for by filename in g.messageList.
        if (savedInstanceState != null) {
            g.password = savedInstanceState.getString("password");
            g.loadPitGame(g.password);
            String selFilename = savedInstanceState.getString("selectedMessageFilename");
            selectedMessage = g.messageList.findByFilename(selFilename);
            System.out.println("Message: onCreate restored: "+g.teamList.size());
        }

        // The audio button starts idle and the text button starts visible.
        setRecordingButton(false);
        Utilities.ndefInitialize(act);
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("Messages: onStart");

        // Registered here and unregistered in onStop, so updates arrive only while the screen is
        // visible. The two calls must stay paired, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        registerReceiver(receiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getUpdate"));
        registerReceiver(recordReceiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.recordButtonPressed"));

        // Refreshes at once, because broadcasts sent while the activity was stopped were never
        // received.
        fillMessageTable();
        setReplyIndicator();
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("Messages: onStop");
        unregisterReceiver(receiver);
        unregisterReceiver(recordReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        System.out.println("Messages: onSaveInstanceState");

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("password", g.password);
        // Only the filename is saved, because the message object itself does not go into the
        // Bundle; onCreate finds the message again from this name.
        String selFilename = selectedMessage == null ? "" : selectedMessage.filename;
        savedInstanceState.putString("selectedMessageFilename", selFilename);
        // Saves the game state whenever instance state is saved.
        g.savePitGame();
    }

    // ////////////////////////
    // Action bar stuff //////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MenuBar.onCreateOptionsMenu(act, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The talk action opens the channel chooser; every other item is handled by MenuBar.
        if (id == R.id.action_talk)
            Utilities.startActivity(act, MessageChannels.class, null);
        else
            return MenuBar.onOptionsItemSelected(act, item);

        return true;
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        MenuBar.onActivityResult(act, req, result, data);
    }

    // End of ActionBar Stuff ////////
    // ///////////////////////////////

    @SuppressLint("DefaultLocale")
	public void onClick(View v) {
        // Both buttons need a target channel. Without one the user gets a toast and is sent to
        // MessageChannels to choose one.
        if (g.destGroup == null) {
            Toast.makeText(g, "No target selected for your message", Toast.LENGTH_LONG).show();
            Utilities.startActivity(act, MessageChannels.class, null);
            return;
        }

        switch (v.getId()) {
        case R.id.buttonAudio:
            // While a recording is playing, the button's state is left unchanged, but the press is
            // still forwarded to MediaButtonReceiver.
            if (!MediaButtonReceiver.isPlaying()) {
                setRecordingButton(!recording);
            }

            MediaButtonReceiver.recordButtonPressed();
            break;
        case R.id.buttonText:
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            LayoutInflater layoutInflater = act.getLayoutInflater();
            // The layout holds the text field that sendTextMessage reads and the two labels set
            // below.
            View layout = layoutInflater.inflate(R.xml.dialog_message, null);

            // Only the dialog label is set here.
            TextView destUserText = (TextView) layout.findViewById(R.id.destUser);

            // With no target user the label is hidden and the message is addressed to the whole
            // channel.
            if (g.destUser == null)
                destUserText.setVisibility(View.GONE);
            else
                destUserText.setText("To user: "+g.destUser.name);

            TextView destGroup = (TextView) layout.findViewById(R.id.destChannel);
            destGroup.setText("Channel: "+g.destGroup.name);

            b.setView(layout);

            // sendTextMessage reads the text field out of the dialog when the button is clicked.
            b.setPositiveButton("Send", sendTextMessage);
            b.setNegativeButton("Cancel", null);
            b.create();

            b.show();
        }
    }

    private DialogInterface.OnClickListener sendTextMessage = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int button) {
            // Only the positive "Send" button is wired to this listener; Cancel has no listener.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                Dialog md = (Dialog) dialog;
                EditText msgText = (EditText) md.findViewById(R.id.msgText);
                String text = msgText.getText().toString();

                // Now send this message
                G.Message msg = g.new Message();
                // The id is the time in whole seconds: 1,700,000,123 ms becomes 1,700,000. getView
                // multiplies it by 1000L to show the date.
                msg.sid = (int) (System.currentTimeMillis() / 1000);
                msg.type = "text";
                // The sender is the user whose id matches the logged-in name.
                msg.sender = g.userList.findByUserId(g.userName);
                msg.destGroup = g.destGroup;
                msg.destUser = g.destUser;
                msg.text = text;
                // Handed to NetTask as a "postMessage" request.
                new NetTask.NetRequest("postMessage", msg).insert(0);
            }
        }
    };

    /**
     * Sets a row's background by priority: selected message green, unheard incoming audio pink,
     * other incoming messages cyan, own messages 0xEEEEEE. That last value has an alpha byte of 0,
     * so the row background is transparent. A row missing from the map also keeps 0xEEEEEE.
     */
    private void colorMessage(View msgView) {
        G.Message message = mapViewToMessage.get(msgView);
        int col = 0xEEEEEE;


        if (message != null) {
            if (message == selectedMessage) {
                col = 0xFFAAFFAA;
            } else if (!isCurrentUser(message.sender)) {
                // The heard bit of flags marks an audio message as heard. It is set only when a
                // downloaded recording is played.
                col = (message.type.equals("audio") && (message.flags & G.Message.heard) == 0)
                    ? 0xFFFAAFBE // unheard audio
                    : 0xFFAAFFFF; // other incoming message
            } else
                col = 0xEEEEEE; // current user message
        }

        msgView.setBackgroundColor(col);
    }

    /**
     * Compares the user id with the login name, ignoring case. A null sender, which the list shows
     * as "(blocked)", never counts as the current user.
     */
    private boolean isCurrentUser(G.User sender) {
        return sender != null && sender.userID.equalsIgnoreCase(g.userName);
    }

    private void selectMessage(View msgView) {
        // selectedMessage changes first, so recoloring the previously selected row drops its
        // green.
        selectedMessage = mapViewToMessage.get(msgView);
        if (selectedView != null) colorMessage(selectedView);
        colorMessage(msgView);
        selectedView = msgView;
    }

    private View.OnClickListener messageClicked = new View.OnClickListener() {
        public void onClick(View msgView) {
            selectMessage(msgView);
            // An audio message that is already on the device is marked heard and played. Otherwise
            // the play queue is emptied, the player is stopped and the file is requested from the
            // server. Only the first path sets the heard flag.
            if (selectedMessage.type.equals("audio")) { // play audio messages
                if (selectedMessage.fileExists()) { // message downloaded
                    selectedMessage.flags |= G.Message.heard; // mark as heard
                    MediaButtonReceiver.playRecording(selectedMessage.filename);
                } else {
                    g.msgPlayQueue = g.new MessageList();
                    MediaButtonReceiver.stopPlayer();
                    new NetTask.NetRequest("getMsgFile", selectedMessage.filename).insert(0);
                }
            }
        }
    };

    private View.OnLongClickListener messageLongClicked = new View.OnLongClickListener() {
        public boolean onLongClick(View msgView) {
            selectMessage(msgView);
            // A reply is offered only when the message has a channel and the current user may post
            // to it.
            G.User user = g.userList.findByUserId(g.userName);
            if (selectedMessage.destGroup == null || !selectedMessage.destGroup.isPostableBy(user)) {
                Toast.makeText(act, "Can't reply to this group", Toast.LENGTH_LONG).show();
            } else {
                // For an incoming message the reply goes to its sender. For one of the user's own
                // messages it goes to that message's target user, or to no one if the message was
                // a broadcast.
                if (!isCurrentUser(selectedMessage.sender)) {
                    destUser = selectedMessage.sender;
                } else {
                    if (selectedMessage.destUser != null)
                        destUser = selectedMessage.destUser;
                    else
                        destUser = null;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(act);
                b.setTitle("Message Destination");
                b.setMessage("Select user or group as target for messages");

                // The neutral button appears only when there is a user to reply to.
                if (destUser != null)
                    b.setNeutralButton("User "+destUser.name, dialogButton);
                b.setPositiveButton("Group "+selectedMessage.destGroup.name, dialogButton);
                b.setNegativeButton("Cancel", null);
                b.create();
                b.show();
            }

            return true;
        }
    };

    private DialogInterface.OnClickListener dialogButton = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The neutral button targets the user and the positive button clears the user; both
            // set the channel to the selected message's channel. Cancel has a null listener, so it
            // never reaches this code.
            if (which == DialogInterface.BUTTON_NEUTRAL) g.destUser = destUser;
            if (which == DialogInterface.BUTTON_POSITIVE) g.destUser = null;
            g.destGroup = selectedMessage.destGroup;
            setReplyIndicator();
        }
    };

    /**
     * While recording, the audio button gets the red background and the "Stop Recording" label,
     * and the text button is hidden so no text message can be started.
     */
    private void setRecordingButton(boolean b) {
        recording = b;
        Button d = (Button) findViewById(R.id.buttonAudio);
        Button text = (Button) findViewById(R.id.buttonText);

        int res = recording
            ? R.drawable.select_red_pad
            : android.R.drawable.btn_default;

        String msg = recording ? "Stop Recording" : "Record Audio Message";
        if (recording)
            text.setVisibility(View.GONE);
        else
            text.setVisibility(View.VISIBLE);

        d.setText(msg); 
        d.setBackgroundResource(res);
    }

    private void setReplyIndicator() {
        String msg;
        if (g.destGroup == null)
            msg = "Select channel for transmission. No target selected.";
        else {
            // With user X in group Blue the text reads "Current selected user: X in group: Blue";
            // with no user it reads "Current selected group: Blue".
            msg = g.destUser == null ? "Current selected " : "Current selected user: " + g.destUser.name + " in ";
            msg += "group: " + g.destGroup.name;
        }

        ((TextView) findViewById(R.id.textChanSelected)).setText(msg);
    }

    private void fillMessageTableHeader() {
        setReplyIndicator();

        // lastSync is in milliseconds, and 0 means no sync has happened yet; otherwise only the
        // h:mm time is shown.
        String s = g.lastSync == 0 ? "Never synced" : "Sync at " + DateFormat.format("h:mm", new Date(g.lastSync));
        ((TextView) findViewById(R.id.textLastSync)).setText(s);
    }

    /**
     * Bold items are black 18-point text for the message body. The others are gray, italic,
     * 14-point text for the sender and date line.
     */
    private TextView makeTextItem(String s, boolean isBold) {
        TextView t = new TextView(g);

        t.setId(g.generateViewId());
        t.setText(s);
        t.setTextColor(isBold ? Color.BLACK : Color.GRAY);
        t.setTextSize(isBold ? 18.0f : 14.0f);
        t.setPadding(10, 10, 10, 10);
        if (!isBold) {
            t.setTypeface(null, Typeface.ITALIC);
        }

        return t;
    }

    private void fillMessageTable() {
        fillMessageTableHeader();

        // The adapter is rebuilt only when the number of messages changes. A list whose contents
        // change but whose size stays the same keeps the current adapter.
        if(msgCount != g.messageList.size()){
        	msgCount = g.messageList.size();
	        mapViewToMessage = new HashMap<>();
	        final ListView listv = (ListView) findViewById(R.id.listViewMsg);
	
	        listv.setAdapter(new MsgListAdapter());
	        listv.setDividerHeight(20);
        }
    }

    /**
     * Reads g.messageList live on every call and does not keep its own copy.
     */
    public class MsgListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            System.out.println("MsgListAdapter: getCount="+g.messageList.size());
            return g.messageList.size();
        }

        @Override
        public Object getItem(int position) {
            System.out.println("MsgListAdapter: getItem "+position);
            return g.messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            System.out.println("MsgListAdapter: getItemId "+position);
            // The id is the list position.
            return position;
        }

        @SuppressLint({"NewApi", "DefaultLocale"})
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            System.out.println("MsgListAdapter: getView "+position+" "+convertView);
            // Newest message first
            position = g.messageList.size() - position - 1;
            G.Message msg = g.messageList.get(position);

            String text = msg.text;
            if (msg.type.equals("audio"))
                text = "Audio message: duration: "+String.format(Locale.getDefault(), "%.1f", msg.duration/1000.0f) + " secs";

            // sid holds seconds, so it is multiplied by 1000L; the long multiplier keeps the
            // product from overflowing an int.
            CharSequence date = DateFormat.format("E hh:mm a", new Date(msg.sid * 1000L));

            int res = 0;
            boolean isCurrUser = isCurrentUser(msg.sender);
            String fromTo;

            // The user's own messages read "To [user, ]Channel …". Incoming ones read "From
            // sender[ (Broadcast)], Channel …", where (Broadcast) marks a message with no target
            // user.
            if (isCurrUser) {
                res = msg.type.equals("audio") ? R.drawable.outgoing : R.drawable.messageout;
                fromTo = "To ";
                if (msg.destUser != null) fromTo += msg.destUser.name+", ";
            } else {
                res = msg.type.equals("audio") ? R.drawable.incoming : R.drawable.messagein;
                fromTo = "From " + (msg.sender == null ? "(blocked)" : msg.sender.name);
                fromTo = msg.destUser == null ? fromTo + " (Broadcast)" : fromTo;
                fromTo += ", ";
            }
            fromTo += "Channel ";
            fromTo += msg.destGroup == null ? "(blocked)" : msg.destGroup.name;

            // A new row is built on every call and convertView is not reused; the row it held is
            // no longer shown, so it leaves mapViewToMessage. Each new row is registered in
            // mapViewToMessage so colorMessage and the click listeners can find its message.
            mapViewToMessage.remove(convertView);
            LinearLayout row = new LinearLayout(g);
            row.setId(g.generateViewId());
            ImageView imageView = new ImageView(g);
            imageView.setId(g.generateViewId());
            imageView.setImageResource(res);

            LinearLayout actualText = new LinearLayout(g);
            actualText.setId(g.generateViewId());
            actualText.setOrientation(LinearLayout.VERTICAL);

            actualText.addView(makeTextItem(text, true));
            actualText.addView(makeTextItem(fromTo + "\n" + date, false));

            row.addView(imageView);
            row.addView(actualText);

            row.setOnClickListener(messageClicked);
            row.setOnLongClickListener(messageLongClicked);

            // The row is registered in the map before coloring, because colorMessage looks up the
            // row's message there.
            mapViewToMessage.put(row, msg);
            colorMessage(row);

            return row;
        }
    }

}
