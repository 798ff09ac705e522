/*
 * Fills a table with one row per announcement in the shared G's pitAdminMsgList. Each row shows
 * the time, the sender's name looked up in userList (or the raw user id when the lookup finds no
 * one) and the text. The table is rebuilt in onStart and again on every getPitAdminMsgs or
 * getUpdate broadcast that arrives while the activity is started. The receiver is registered in
 * onStart and unregistered in onStop, so the two calls stay paired across restarts.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elrodex.utils.MenuBar;

/**
 * Shows the pit admin messages (announcements) read-only, one row each with time, sender and
 * text. The list is refilled when a sync brings new ones.
 */
public class PitAdmin extends Activity {
	private G g;
	private Activity act;
	private TableLayout itemTable;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pit_admin);
		g = (G) getApplicationContext();
		act = this;
		itemTable = (TableLayout) findViewById(R.id.tablePitAdmin);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both actions lead to the same refresh, because either one may change the message list.
		IntentFilter filter = new IntentFilter("com.elrodex.gms.NOTIFICATION.getPitAdminMsgs");
		filter.addAction("com.elrodex.gms.NOTIFICATION.getUpdate");
		registerReceiver(receiver, filter);
		displayMessages();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuBar.onCreateOptionsMenu(act, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuBar.onOptionsItemSelected(act, item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MenuBar.onActivityResult(act, requestCode, resultCode, data);
	}

	private void displayMessages() {
		// The table is cleared first so that each refresh replaces the rows rather than appending
		// a second copy.
		itemTable.removeAllViews();
		if (g.pitAdminMsgList.size() == 0) {
			TableRow row = new TableRow(act);
			row.addView(newCell("(No announcements)"));
			itemTable.addView(row);
			return;
		}
		for (G.PitAdminMsg msg : g.pitAdminMsgList) {
			// The false argument is passed through as given. A null result shows the raw userId in
			// the sender cell.
			G.User user = g.userList.findByUserId(msg.userId, false);
			TableRow row = new TableRow(act);
			// The time and text cells are stored on the message itself, replacing any cells kept
			// from an earlier fill.
			msg.itemTime = newCell(msg.time);
			msg.itemText = newCell(msg.text);
			row.addView(msg.itemTime);
			row.addView(newCell(user != null ? user.name : msg.userId));
			row.addView(msg.itemText);
			itemTable.addView(row);
		}
	}

	private TextView newCell(String text) {
		TextView tv = new TextView(act);
		tv.setText(text);
		tv.setPadding(5, 5, 15, 5);
		return tv;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("PitAdmin: " + intent.getAction());
			displayMessages();
		}
	};
}
