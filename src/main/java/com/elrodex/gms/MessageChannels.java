/*
 * Shows the message groups the current user can listen to or post to as a table, where an expanded
 * group also lists its member users and, recursively, its subgroups. Clicking a row stores the
 * chosen group and user in the shared G as g.destGroup and g.destUser and then opens the Messages
 * screen. Long-pressing a group flips its expand flag and rebuilds the whole table. The two view
 * maps and rowList are rebuilt on every fill and are the only link from a tapped row back to its
 * group, its user, or the set of rows whose highlight is cleared.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageChannels extends Activity {

	private G g;
	private TableLayout itemTableGroups;
	/**
	 * Holds every group row and every user row, each mapped to its group; only user rows are also
	 * in mapViewToUser, so a group row looks up a null user there.
	 */
	private Map<View, G.MsgGroup> mapViewToUserGroup = null;
	private Map<View, G.User> mapViewToUser = null;
	private ArrayList<View> rowList = null;
	private Activity act;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_channels);

		// Initialize globals
		g = (G) getApplicationContext();
		act = this;

		// Restore Saved
		if (savedInstanceState != null) {
			// The password is restored before loadPitGame, which is given it as its argument.
			g.password = savedInstanceState.getString("password");
			g.loadPitGame(g.password);
			System.out.println("MessageChannels: onCreate restored: "
					+ g.teamList.size());
		}

		itemTableGroups = (TableLayout) findViewById(R.id.tableLayoutGroups);
		// Only destGroup's own expand flag is set, so its user rows, the selected one among them,
		// are built and can be highlighted by fillTableUserList.
		if (g.destGroup != null && g.destUser != null) {
			g.destGroup.expand = true;
		}
		fillGroupTable();
		setReplyIndicator();

		// NDEF Initialization
		Utilities.ndefInitialize(act);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		System.out.println("MessageChannels: onSaveInstanceState");

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save instance variables
		savedInstanceState.putString("password", g.password);
		// Game state is saved through G along with the password kept in the bundle.
		g.savePitGame();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuBar.onCreateOptionsMenu(act, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// User chose the "Talk" item, show the messages screen
		case R.id.action_talk:
			startMessagesActivity();
			return true;
		default:
			// Fall through
		}
		// Items other than Talk, including the default case, are handled by MenuBar.
		return MenuBar.onOptionsItemSelected(act, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		MenuBar.onActivityResult(act, requestCode, resultCode, intent);
	}

	private void setReplyIndicator() {
		String str;
		if (g.destGroup == null) {
			str = "Select channel for transmission. No target selected.";
		} else {
			str = "Current selected ";
			if (g.destUser != null) {
				str += "user: " + g.destUser.name + " in ";
			}
			str += "group: " + g.destGroup.name;
		}
		TextView text = (TextView) findViewById(R.id.textChanSelected);
		text.setText(str);
	}

	private void startMessagesActivity() {
		Utilities.startActivity(act, Messages.class, null);
		// finish() closes this screen once Messages is started.
		finish();
	}

	public TextView makeTextItem(String item, boolean makeBold) {
		TextView textItem = new TextView(g);
		textItem.setId(g.generateViewId());
		textItem.setText(item);
		textItem.setTextColor(Color.BLACK);
		textItem.setTextSize(18);
		if (makeBold) {
			textItem.setTypeface(null, Typeface.BOLD);
		}
		textItem.setPadding(10, 10, 10, 10);
		return textItem;
	}

	/**
	 * Fill in group list
	 */
	private void fillGroupTable() {
		// Rows and both maps start empty on each rebuild, so views from the previous fill leave no
		// entries behind.
		itemTableGroups.removeAllViews();
		rowList = new ArrayList<View>();
		mapViewToUserGroup = new HashMap<View, G.MsgGroup>();
		mapViewToUser = new HashMap<View, G.User>();
		G.User user = g.userList.findByUserId(g.userName);
		for (G.MsgGroup msgGroup : g.msgGroupList) {
			// A group is listed if the current user may either listen to it or post to it; it may
			// be neither, and then it is skipped.
			if (msgGroup.isListenableBy(user) || msgGroup.isPostableBy(user)) {
				fillTableUserGroup(itemTableGroups, msgGroup);
			}
		}
	}

	/**
	 * displays a view containing group info
	 * 
	 * @param tableLayout
	 *            table to use in displaying this group
	 * @param msgGroup
	 *            group to display
	 */
	private void fillTableUserGroup(TableLayout tableLayout,
			final G.MsgGroup msgGroup) {
		G.User user = g.userList.findByUserId(g.userName);

		final TableRow tableRow = new TableRow(g);
		tableRow.setId(g.generateViewId());
		ImageView imageView = new ImageView(g);
		imageView.setId(g.generateViewId());
		imageView.setImageResource(R.drawable.group);
		tableRow.addView(imageView);
		TextView nameItem = makeTextItem(msgGroup.name, false);
		tableRow.addView(nameItem);
		tableLayout.addView(tableRow);
		rowList.add(tableRow);
		// Only postable groups get a click listener, so a listen-only group can never become
		// g.destGroup from this row. The long-click listener is still set, so it can be expanded.
		if (msgGroup.isPostableBy(user)) {
			tableRow.setOnClickListener(rowClicked);
		} else {
			nameItem.setText(msgGroup.name + " (Listen only)");
		}
		tableRow.setOnLongClickListener(rowLongClicked);
		mapViewToUserGroup.put(tableRow, msgGroup);

		// If this has been selected as last selection, highlight it
		if (g.destUser == null && g.destGroup == msgGroup) {
			tableRow.setBackgroundColor(0xFFAAFFAA);
		}

		// The expansion row has an empty text cell to indent a nested table, which holds the users
		// first and then each subgroup, built by calling this method again.
		if (msgGroup.expand) {
			TableRow tableRowExpand = new TableRow(g);
			tableRowExpand.setId(g.generateViewId());
			tableRowExpand.addView(makeTextItem("", false));
			TableLayout tableLayoutExpand = new TableLayout(act);
			tableLayoutExpand.setId(g.generateViewId());
			fillTableUserList(tableLayoutExpand, msgGroup.userMembers, msgGroup);
			for (G.MsgGroup subGroup : msgGroup.groupMembers) {
				fillTableUserGroup(tableLayoutExpand, subGroup);
			}
			tableRowExpand.addView(tableLayoutExpand);
			tableLayout.addView(tableRowExpand);
		}
	}

	/**
	 * displays a view containing a list of users
	 * 
	 * @param tableLayout
	 *            table to use in displaying this userlist
	 * @param userList
	 *            users to display
	 * @param msgGroup
	 *            group the users belong to
	 */
	private void fillTableUserList(TableLayout tableLayout,
			G.UserList userList, G.MsgGroup msgGroup) {
		// Each user row is mapped to both the user and the enclosing group, so the same user under
		// two groups gets two rows that select different groups.
		for (G.User user : userList) {
			TableRow tableRow = new TableRow(g);
			tableRow.setId(g.generateViewId());
			ImageView imageView = new ImageView(g);
			imageView.setId(g.generateViewId());
			imageView.setImageResource(R.drawable.user);
			tableRow.addView(imageView);
			tableRow.addView(makeTextItem(user.name, false));
			tableRow.setOnClickListener(rowClicked);
			mapViewToUser.put(tableRow, user);
			mapViewToUserGroup.put(tableRow, msgGroup);

			// If this has been selected as last selection, highlight it
			if (g.destGroup == msgGroup && g.destUser == user) {
				tableRow.setBackgroundColor(0xFFAAFFAA);
			}

			tableLayout.addView(tableRow);
			rowList.add(tableRow);
		}
	}

	/**
	 * What to do when the row is clicked
	 */
	private View.OnClickListener rowClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			G.User user = g.userList.findByUserId(g.userName);
			G.User selectedUser = mapViewToUser.get(v);

			// Do not report user button if this is your own button
			if (selectedUser == user) {
				return;
			}

			for (View row : rowList) {
				// 0xEEEEEE has an alpha of zero, so this sets every row to a fully transparent
				// colour before the clicked row turns red.
				row.setBackgroundColor(0xEEEEEE);
			}
			v.setBackgroundColor(0xFFFF4444); // RED
			// A null destUser, which comes from a group row, selects the whole group. Both fields
			// are set before Messages starts.
			g.destUser = selectedUser;
			g.destGroup = mapViewToUserGroup.get(v);
			startMessagesActivity();
			System.out.println("OnClickListener: selectedUserGroup: "
					+ g.destGroup.name + ", user=" + g.destUser);
		}
	};

	/**
	 * What to do when user long presses
	 */
	private View.OnLongClickListener rowLongClicked = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Only group rows get this listener. The check skips any view that is missing from the
			// current map.
			if (mapViewToUserGroup.containsKey(v)) {
				G.MsgGroup mg = mapViewToUserGroup.get(v);
				mg.expand = !mg.expand;
				System.out.println("OnLongClickListener: group " + mg.name);
				fillGroupTable();
			}
			return true;
		}
	};

}
