/*
 * Runs login sessions under Robolectric through the Host helpers and the shared G from Host.g().
 * An offline login posts a notification whose tap and first action both go to NotificationHandler.
 * Logout writes state.txt and sends the user back to a cleared Login. Archives picked in
 * RestoreState decide what the next login loads, and a save that returns a non-zero code leaves
 * the earlier state.txt byte for byte. Each test starts its own Login, and the later steps of a
 * test depend on the state left by the earlier ones.
 */
package com.elrodex.gms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/** The "GMS is running" notification resumes the app or logs out through NotificationHandler. */
	@Test
	public void notificationLogoutSavesStateAndReturnsToLogin() throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", "Robot Inspector");
		G g = Host.g();
		// Offline login leaves a non-empty password in G; the logout path below is expected to
		// turn it into the empty string.
		assertTrue(g.password.length() > 0);
		assertEquals(PitMap.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		NotificationManager nm = (NotificationManager) g.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow returns the PendingIntents' saved intents, so the component and action each
		// one would start can be checked without sending them.
		Notification n = shadowOf(nm).getNotification(41);
		Intent resume = shadowOf(n.contentIntent).getSavedIntent();
		Intent logout = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		assertEquals(NotificationHandler.class.getName(), resume.getComponent().getClassName());
		assertEquals("Resume", resume.getAction());
		assertEquals(NotificationHandler.class.getName(), logout.getComponent().getClassName());
		assertEquals("Logout", logout.getAction());

		// Resume while logged in only finishes, uncovering the screen the user left
		NotificationHandler handler = Robolectric.buildActivity(NotificationHandler.class, resume).create().get();
		assertTrue(handler.isFinishing());
		assertEquals(null, shadowOf(handler).getNextStartedActivity());

		File state = new File(g.userDirName, "state.txt");
		// Deleting the file first means the isFile check after Logout shows that the handler
		// itself wrote state.txt, not an earlier save.
		state.delete();
		handler = Robolectric.buildActivity(NotificationHandler.class, logout).create().get();
		assertTrue(state.isFile());
		Intent back = shadowOf(handler).getNextStartedActivity();
		assertEquals(Login.class.getName(), back.getComponent().getClassName());
		// The CLEAR_TOP bit makes Android drop the activities above an existing Login instead of
		// stacking a new one over them.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Robolectric.buildActivity(Login.class, back).setup();
		// The password is checked only after Login has been set up, so this holds whether the
		// handler or Login's creation clears it.
		assertEquals("", g.password);

		// With no login active, Resume opens Login
		handler = Robolectric.buildActivity(NotificationHandler.class, resume).create().get();
		assertEquals(Login.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
	}

	/** An archived state chosen in RestoreState is what the next login loads. */
	@Test
	public void restoreArchivedStateThenLogin() throws Exception {
		G g = Host.g();
		Login login = Host.startLogin();
		// Two archived states of user demo: copies of the demo event under other event names
		File archive = new File(g.homeDirName + "/demo/archive");
		archive.mkdirs();
		String demo = new String(g.getResources().openRawResource(R.raw.state).readAllBytes(), "UTF-8");
		// The sixth line of the built-in state holds the text replaced in each copy, so after
		// loading the event name shows which archive was used.
		String eventName = demo.split("\n")[5];
		File older = new File(archive, "Mon 09:15 AM");
		File newer = new File(archive, "Mon 10:30 AM");
		write(older, demo.replace(eventName, "Older Event"));
		write(newer, demo.replace(eventName, "Newer Event"));
		// Moves the older file's modification time back 3600000 ms, one hour, so its timestamp
		// comes before the newer file's; the row order asserted below expects the newer archive
		// first.
		older.setLastModified(System.currentTimeMillis() - 3600000);

		Host.type(login, R.id.editUserName, "demo");
		g.userName = "demo";
		shadowOf(login).clickMenuItem(R.id.action_restore);
		RestoreState restore = Host.follow(login);
		TableLayout table = (TableLayout) restore.findViewById(R.id.tableLayout);
		assertEquals(2, table.getChildCount());
		TableRow first = (TableRow) table.getChildAt(0);
		assertTrue(((TextView) first.getChildAt(0)).getText().toString().startsWith("Mon 10:30 AM"));

		// Given the order checked above, row 1 is the older archive; the dialog's positive button
		// confirms the choice.
		table.getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(restore.isFinishing());

		Host.loginOffline(login, "demo", "demo", "Robot Inspector");
		// "Older Event" can only come from the chosen archive, not from the built-in demo state or
		// the newer copy.
		assertEquals("Older Event", g.eventInfo.eventName);
	}

	/** A save that fails part way, here on notes of a team the event does not list, keeps the last good state.txt. */
	@Test
	public void failedSaveKeepsTheSavedState() throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", "Robot Inspector");
		G g = Host.g();
		// Zero is the success code here; the bytes saved now are the good state compared at the
		// end.
		assertEquals(0, g.savePitGame());
		File state = new File(g.userDirName, "state.txt");
		byte[] saved = Files.readAllBytes(state.toPath());
		g.noteListMap.put("9999", g.new NoteList());
		// The save now returns 3, and the file bytes must still match the earlier good save.
		assertEquals(3, g.savePitGame());
		assertArrayEquals(saved, Files.readAllBytes(state.toPath()));
	}

	/**
	 * Uses FileWriter's default charset and replaces any existing file of that name.
	 */
	private static void write(File f, String s) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
	}
}
