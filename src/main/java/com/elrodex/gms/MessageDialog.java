/*
 * Shows one entry of g.messageList, chosen by an index sent as a string extra, with its sender,
 * channel and text, and lets the user post a text reply. onCreate keeps the message's sender and
 * group in fields, and onClick uses them to build a new text message and hand it to NetTask as a
 * postMessage request. The reply to the sender goes to that user within the message's group; the
 * group reply leaves the destination user empty.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrodex.utils.Utilities;

public class MessageDialog extends Activity {

	private G g;
	private G.User destUser;
	private G.MsgGroup destGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout items
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_dialog);

		// Initialize global
		g = (G) getApplicationContext();

		// Get intent
		Intent intent = getIntent();

		// Get the tag
		String tag = intent
				.getStringExtra("com.elrodex.gms.extra.TEAM");
		System.out.println("MessageDialog " + tag);
		// The extra is parsed as a decimal index into g.messageList, so a missing or non-numeric
		// value makes parseInt throw.
		int id = Integer.parseInt(tag);
		G.Message m = g.messageList.get(id);
		String str = "From: " + ((m.sender == null) ? "(blocked)" : m.sender.name);
		if (m.destUser == null) {
			str += " (Broadcast)";
		}
		TextView message = (TextView) findViewById(R.id.fromUser);
		message.setText(str);
		str = "Channel: " + ((m.destGroup == null) ? "(blocked)" : m.destGroup.name);
		message = (TextView) findViewById(R.id.fromChannel);
		message.setText(str);
		message = (TextView) findViewById(R.id.messageText);
		message.setText(m.text);
		View view = findViewById(android.R.id.content);
		view.setBackgroundColor(0xff0099ff); // BLUE
		G.User user = g.userList.findByUserId(g.userName);
		// Replies are hidden when the channel is unknown or the user cannot post to it.
		if (m.destGroup == null || !m.destGroup.isPostableBy(user)) {
			// Hiding the reply box and both reply buttons leaves Dismiss as the only action.
			message = (EditText) findViewById(R.id.replyText);
			message.setVisibility(View.GONE);
			Button button = (Button) findViewById(R.id.buttonReplyGroup);
			button.setVisibility(View.GONE);
			findViewById(R.id.buttonReplySender).setVisibility(View.GONE);
		}
		// A reply to the sender needs a destination user, so it is hidden when the sender is
		// unknown.
		if (m.sender == null) {
			Button button = (Button) findViewById(R.id.buttonReplySender);
			button.setVisibility(View.GONE);
		}
		this.destUser = m.sender;
		this.destGroup = m.destGroup;

	}

	public void onClick(View view) {
		// Respond to button clicks
		switch (view.getId()) {
		case R.id.buttonReplyGroup:
			// fall through: reply to the whole group
		case R.id.buttonReplySender:
			EditText replyText = (EditText) findViewById(R.id.replyText);
			String replyTextString = replyText.getText().toString();
			// An empty reply shows an alert and keeps the dialog open.
			if (replyTextString.length() == 0) {
				Utilities.alert("No reply text", 0);
				return;
			}
			G.Message m = g.new Message();
			// sid is the current time in whole seconds, cast to int.
			m.sid = (int) (System.currentTimeMillis() / 1000);
			m.type = "text";
			m.sender = g.userList.findByUserId(g.userName);
			m.destGroup = destGroup;
			// No destUser makes the reply a post to the whole group.
			m.destUser = (view.getId() == R.id.buttonReplyGroup) ? null : destUser;
			m.duration = 0;
			m.filesize = 0;
			m.filename = "";
			m.text = replyTextString;
            new NetTask.NetRequest("postMessage", m).insert(0);
			// fall through: close the dialog after posting
		case R.id.buttonDismiss:
			finish();
			break;
		}

	}

}
