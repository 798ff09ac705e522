package com.elrodex.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.GmsServer;

/** Channels, messages, recording with the button and the headset key, incoming pop-up. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	/** Offline demo login, then Messages from the menu of the screen Login opened. */
	private static Messages openMessages() throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", "Team");
		Host.runNetTask();
		Activity landing = Host.follow(login);
		shadowOf(landing).clickMenuItem(R.id.action_talk);
		return Host.follow(landing);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static int iconOf(View row) {
		return shadowOf(((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	/** The channel table's row (group or user) whose name reads text. */
	private static View row(ViewGroup v, String text) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View c = v.getChildAt(i);
			if (c instanceof TableRow && ((TableRow) c).getChildAt(1) instanceof TextView && text.equals(text(((TableRow) c).getChildAt(1))))
				return c;
			View r = c instanceof ViewGroup ? row((ViewGroup) c, text) : null;
			if (r != null) return r;
		}
		return null;
	}

	/** The two texts of a message row: body, then "From/To ..., Channel ..." and the date. */
	private static String[] rowTexts(View row) {
		LinearLayout texts = (LinearLayout) ((ViewGroup) row).getChildAt(1);
		return new String[] {text(texts.getChildAt(0)), text(texts.getChildAt(1)).split("\n")[0]};
	}

	/** The channel list shows the groups; a long press shows a group's users and sub-groups; a click picks one. */
	@Test
	public void chooseChannelAndUser() throws Exception {
		Messages messages = openMessages();
		assertEquals("Current selected group: Inspectors", text(messages.findViewById(R.id.textChanSelected)));
		shadowOf(messages).clickMenuItem(R.id.action_talk);
		MessageChannels channels = Host.follow(messages);
		ViewGroup table = channels.findViewById(R.id.tableLayoutGroups);
		assertEquals("Current selected group: Inspectors", text(channels.findViewById(R.id.textChanSelected)));
		View field = row(table, "Field");
		assertEquals(R.drawable.group, iconOf(field));
		assertEquals(null, row(table, "Erin Walsh"));
		field.performLongClick();
		row(table, "Everyone").performLongClick();
		assertTrue(row((ViewGroup) table.getChildAt(table.getChildCount() - 1), "Judges") != null);
		View erin = row(table, "Erin Walsh");
		assertEquals(R.drawable.user, iconOf(erin));
		erin.performClick();
		assertTrue(channels.isFinishing());
		Messages back = Host.follow(channels);
		assertEquals("Current selected user: Erin Walsh in group: Field", text(back.findViewById(R.id.textChanSelected)));
	}

	/** Offline: the list, newest first; a long press sets the reply target; a text is queued and kept. */
	@Test
	public void messagesListAndText() throws Exception {
		Messages messages = openMessages();
		ListView list = messages.findViewById(R.id.listViewMsg);
		assertEquals(3, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.messagein, iconOf(newest));
		assertEquals("Teams for Q4 to Q6 please report to queuing.", rowTexts(newest)[0]);
		assertEquals("From Ivy Chen (Broadcast), Channel Field", rowTexts(newest)[1]);
		View toMe = list.getAdapter().getView(1, null, list);
		assertEquals("From Alice Moreno, Channel Inspectors", rowTexts(toMe)[1]);
		toMe.performLongClick();
		AlertDialog target = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("User Alice Moreno", target.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		target.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertEquals("Current selected user: Alice Moreno in group: Inspectors", text(messages.findViewById(R.id.textChanSelected)));
		// Scrolling up and down: each row the list hands back for reuse leaves the row-to-message map
		View recycled = newest;
		for (int i = 0; i < 30; i++) recycled = list.getAdapter().getView(i % 3, recycled, list);
		Field rows = Messages.class.getDeclaredField("mapViewToMessage");
		rows.setAccessible(true);
		assertTrue(((Map<?, ?>) rows.get(messages)).size() < 10);

		messages.findViewById(R.id.buttonText).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("To user: Alice Moreno", text(dialog.findViewById(R.id.destUser)));
		assertEquals("Channel: Inspectors", text(dialog.findViewById(R.id.destChannel)));
		((EditText) dialog.findViewById(R.id.msgText)).setText("Sending 3459 now");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Offline the post waits in the queue; the saved state keeps it across a restart of the screen
		Robolectric.buildActivity(Messages.class, messages.getIntent()).setup().recreate();
		String state = new String(Files.readAllBytes(new File(Host.g().userDirName, "state.txt").toPath()));
		assertTrue(state.contains("postMessage\n"));
		assertTrue(state.contains("Sending 3459 now\n"));
	}

	private static String recordText(Messages m) {
		return ((Button) m.findViewById(R.id.buttonAudio)).getText().toString();
	}

	private static void headsetKey() {
		Host.g().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(Host.g(), MediaButtonReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
		Host.idle();
	}

	private static MediaRecorder recorder() throws Exception {
		Field f = MediaButtonReceiver.class.getDeclaredField("recorder");
		f.setAccessible(true);
		return (MediaRecorder) f.get(null);
	}

	/** Offline: Record starts the microphone, the headset key stops it; a recording that reaches
	 *  the group's limit is dropped and the button shows Record again. */
	@Test
	public void recordWithButtonAndHeadsetKey() throws Exception {
		Messages messages = openMessages();
		assertEquals("Record Audio Message", recordText(messages));
		messages.findViewById(R.id.buttonAudio).performClick();
		Host.idle();
		assertEquals("Stop Recording", recordText(messages));
		assertEquals(R.drawable.select_red_pad, shadowOf(messages.findViewById(R.id.buttonAudio).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, messages.findViewById(R.id.buttonText).getVisibility());
		ShadowMediaRecorder mic = shadowOf(recorder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
		assertEquals(30000, mic.getMaxDuration());
		File audio = new File(mic.getOutputPath());
		assertEquals(new File(Host.g().userDirName, "messages").getPath(), audio.getParent());
		Files.write(audio.toPath(), new byte[] {7, 7, 7});
		Thread.sleep(1100);
		headsetKey();
		assertEquals("Done Recording", ShadowToast.getTextOfLatestToast());
		assertEquals("Record Audio Message", recordText(messages));
		assertTrue(audio.exists());

		headsetKey();
		assertEquals("Stop Recording", recordText(messages));
		mic = shadowOf(recorder());
		audio = new File(mic.getOutputPath());
		mic.getInfoListener().onInfo(recorder(), MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		Host.idle();
		assertTrue(ShadowToast.showedToast("Warning: Recording limit reached"));
		assertFalse(audio.exists());
		assertEquals("Record Audio Message", recordText(messages));

		headsetKey();
		shadowOf(recorder()).getErrorListener().onError(recorder(), MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		Host.idle();
		assertTrue(ShadowToast.showedToast("Error: 1, 0"));
		assertEquals("Record Audio Message", recordText(messages));
	}

	/** A microphone that another app holds: MediaRecorder.start fails with a plain RuntimeException. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new RuntimeException("start failed");
		}
	}

	/** With the microphone busy, Record records nothing and the button stays on Record. */
	@Test
	@Config(shadows = BusyMicrophone.class)
	public void recordWithBusyMicrophone() throws Exception {
		Messages messages = openMessages();
		messages.findViewById(R.id.buttonAudio).performClick();
		Host.idle();
		assertNull(recorder());
		assertEquals("Record Audio Message", recordText(messages));
	}

	// ---- online: the server stand-in; one device, its users logging in one after another ----

	private GmsServer server;
	private Login login;
	private AutoCloseable netTask;

	/** This device's queued requests end with its test (other tests in this JVM share NetTask's queue). */
	@After
	public void endDevice() throws Exception {
		if (netTask != null) netTask.close();
		if (server != null) server.stop();
		Host.netRequestList().clear();
	}

	/** Logs user in to the stand-in from the Login screen (the same screen again after a logout), runs
	 *  the NetTask service Login started as Android would, and returns the screen Login opened. */
	private Activity online(String user, String role) throws Exception {
		if (server == null) {
			server = Host.startServer();
			Host.netRequestList().clear();
		}
		if (netTask != null) netTask.close();
		if (login == null) login = Host.startLogin();
		else InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);	// Back to Login logs out
		Host.loginOnline(login, server, user, user + "pw", role);
		netTask = Host.runNetTask();
		return Host.follow(login);
	}

	/** The screen the Messages menu item opens: Messages when there are messages, else MessageChannels. */
	private static <T extends Activity> T talk(Activity from) throws Exception {
		shadowOf(from).clickMenuItem(R.id.action_talk);
		return Host.follow(from);
	}

	/** Picks a group in MessageChannels; returns the Messages screen it opens. */
	private static Messages channel(MessageChannels channels, String group) throws Exception {
		row(channels.findViewById(R.id.tableLayoutGroups), group).performClick();
		return Host.follow(channels);
	}

	/** Waits until the stand-in has received the function; returns the body it got. */
	private String received(String function, int count) throws Exception {
		Host.waitFor(() -> Arrays.stream(server.requests.toArray(new String[0])).filter(r -> r.contains("/" + function + "?")).count() >= count);
		return server.lastBody.get(function);
	}

	/** A text to a group reaches its members' getUpdate and not the others'. */
	@Test
	public void textToGroupOnline() throws Exception {
		Messages messages = channel(talk(online("mo1", "Match Observer")), "Field");
		messages.findViewById(R.id.buttonText).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.destUser).getVisibility());
		((EditText) dialog.findViewById(R.id.msgText)).setText("Q4 teams to queuing");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(received("postMessage", 1).matches("\\d+\ntext\nmo1\nField\n\\(noUser\\)\n0\n0\n.*\nQ4 teams to queuing\n"));

		assertTrue(talk(online("team1001", "Team")) instanceof MessageChannels);
		messages = talk(online("qm1", "Queue Manager"));
		ListView list = messages.findViewById(R.id.listViewMsg);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Q4 teams to queuing", rowTexts(row)[0]);
		assertEquals("From Mia Observer (Broadcast), Channel Field", rowTexts(row)[1]);
	}

	/** A recording is posted with its bytes; a member fetches it on a tap and hears it. */
	@Test
	public void audioMessageOnline() throws Exception {
		Messages messages = channel(talk(online("ann1", "Match Announcer")), "Field");
		messages.findViewById(R.id.buttonAudio).performClick();
		Host.idle();
		File audio = new File(shadowOf(recorder()).getOutputPath());
		Files.write(audio.toPath(), "AMR-BYTES".getBytes());
		Thread.sleep(1100);
		messages.findViewById(R.id.buttonAudio).performClick();
		Host.idle();
		String body = received("postMessage", 1);
		assertTrue(body.matches("\\d+\naudio\nann1\nField\n\\(noUser\\)\n\\d{4}\n9\n" + audio.getName() + "\n\nAMR-BYTES"));

		messages = talk(online("fta1", "FTA"));
		assertEquals("Select channel for transmission. No target selected.", text(messages.findViewById(R.id.textChanSelected)));
		headsetKey();
		assertEquals("Please select message address", ShadowToast.getTextOfLatestToast());
		assertEquals("Record Audio Message", recordText(messages));

		ListView list = messages.findViewById(R.id.listViewMsg);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.incoming, iconOf(row));
		assertTrue(rowTexts(row)[0].startsWith("Audio message: duration: 1."));
		File fetched = new File(Host.g().messageFile(audio.getName()));
		assertFalse(fetched.exists());
		DataSource source = DataSource.toDataSource(fetched.getPath());
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1100, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		row.performClick();
		Host.waitFor(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
		assertEquals("AMR-BYTES", new String(Files.readAllBytes(fetched.toPath())));
		assertEquals(source, players.get(0).getDataSource());

		// A player that fails, while playing or on a file it cannot play, is let go: the headset key
		// then starts a recording (here it asks for an address) instead of stopping a dead player
		int toasts = ShadowToast.shownToastCount();
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		headsetKey();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		ShadowMediaPlayer.addException(source, new IOException("unplayable"));
		row.performClick();
		headsetKey();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals("Please select message address", ShadowToast.getTextOfLatestToast());
	}

	/** Another user's device posts a text to a group of the stand-in. */
	private void otherDevicePosts(String user, String role, String group, String text) throws Exception {
		Host.postFromOtherDevice(server, user, "postMessage?role=" + role.replace(" ", "%20") + "&version=4.2",
				("0\ntext\n" + user + "\n" + group + "\n(noUser)\n0\n0\n\n" + text + "\n").getBytes());
	}

	/** The user asks for an update (menu Refresh); an incoming text pops up over the app. */
	private MessageDialog popUp(Activity screen) throws Exception {
		shadowOf(screen).clickMenuItem(R.id.action_refresh);
		Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return Host.follow(login);
	}

	/** An incoming text pops up; replies go to its sender and to its group. */
	@Test
	public void incomingPopUpAndReplies() throws Exception {
		Activity home = online("mo1", "Match Observer");
		otherDevicePosts("qm1", "Queue Manager", "Field", "Q5 teams to queuing");
		MessageDialog popUp = popUp(home);
		assertEquals("From: Quinn Queue (Broadcast)", text(popUp.findViewById(R.id.fromUser)));
		assertEquals("Channel: Field", text(popUp.findViewById(R.id.fromChannel)));
		assertEquals("Q5 teams to queuing", text(popUp.findViewById(R.id.messageText)));
		popUp.findViewById(R.id.buttonReplyGroup).performClick();	// no text yet: refused, the dialog stays
		assertFalse(popUp.isFinishing());
		((EditText) popUp.findViewById(R.id.replyText)).setText("Sending them");
		popUp.findViewById(R.id.buttonReplySender).performClick();
		assertTrue(popUp.isFinishing());
		assertTrue(received("postMessage", 2).matches("\\d+\ntext\nmo1\nField\nqm1\n0\n0\n\nSending them\n"));

		otherDevicePosts("qm1", "Queue Manager", "Field", "Q5 is on the field");
		popUp = popUp(home);
		((EditText) popUp.findViewById(R.id.replyText)).setText("Thanks all");
		popUp.findViewById(R.id.buttonReplyGroup).performClick();
		assertTrue(received("postMessage", 4).matches("\\d+\ntext\nmo1\nField\n\\(noUser\\)\n0\n0\n\nThanks all\n"));

		// A channel the user may only listen to offers no reply, to its sender either (as Messages does)
		otherDevicePosts("chief", "Lead Robot Inspector", "Everyone", "Pits close at 6");
		popUp = popUp(home);
		assertEquals("Pits close at 6", text(popUp.findViewById(R.id.messageText)));
		assertEquals(View.GONE, popUp.findViewById(R.id.replyText).getVisibility());
		assertEquals(View.GONE, popUp.findViewById(R.id.buttonReplySender).getVisibility());
	}
}
