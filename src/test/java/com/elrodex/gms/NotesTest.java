package com.elrodex.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import server.GmsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {
	private ActivityController<Notes> ctl;

	/** Each test is a fresh start of the app: FileProvider's roots and NetTask's queue are static. */
	@Before
	public void newProcess() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		Host.netRequestList().clear();
	}

	/** Logs in offline as demo with the role, runs NetTask as Android would, opens the team's page from the pit map. */
	private Activity teamPage(String role, String team) throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", role);
		Host.runNetTask();
		Activity a = Host.follow(login);
		if (a instanceof SelectPeriod) {
			click(a, "Period ");
			a = Host.follow(a);
		}
		click(a, team);
		return Host.follow(a);
	}

	/** Opens Notes of the team through its team page. */
	private Notes notes(String role, String team) throws Exception {
		Activity a = teamPage(role, team);
		a.findViewById(R.id.buttonNotes).performClick();
		return notesFrom(a);
	}

	private Notes notesFrom(Activity a) {
		ctl = Robolectric.buildActivity(Notes.class, shadowOf(a).getNextStartedActivity()).setup();
		Host.idle();
		return ctl.get();
	}

	/** Clicks the first view whose text starts with the given text. */
	private static void click(Activity a, String text) {
		View v = Host.viewWithText(a.getWindow().getDecorView(), text);
		assertNotNull("no view " + text, v);
		v.performClick();
		Host.idle();
	}

	/** The note row, on any page built, with a text that starts with the given text; null if none. */
	private static TableRow row(Notes n, String text) {
		ViewGroup pager = n.findViewById(R.id.viewpager);
		View v = null;
		for (int i = 0; v == null && i < pager.getChildCount(); i++) {
			View body = pager.getChildAt(i).findViewById(R.id.tableBody);
			if (body != null) v = Host.viewWithText(body, text);
		}
		while (v != null && !(v instanceof TableRow)) v = (View) v.getParent();
		return (TableRow) v;
	}

	/** Waits for the next second: the app names media files by the second. */
	private static void nextSecond() throws Exception {
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
	}

	private static void press(Notes n, int id) throws Exception {
		nextSecond();
		n.findViewById(id).performClick();
		Host.idle();
	}

	/** Plays NotesDraw as started by Notes: a stroke, then Save or Back; hands the result back to Notes. */
	private static File draw(Notes n, boolean save) {
		ShadowActivity.IntentForResult req = shadowOf(n).getNextStartedActivityForResult();
		assertEquals(NotesDraw.class.getName(), req.intent.getComponent().getClassName());
		NotesDraw d = Robolectric.buildActivity(NotesDraw.class, req.intent).setup().get();
		View surface = ((ViewGroup) d.findViewById(R.id.relativeLayoutNotes)).getChildAt(0);
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 80, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 20, 0));
		if (save) d.findViewById(R.id.save).performClick();
		else d.onBackPressed();
		assertTrue(d.isFinishing());
		File out = new File(req.intent.getStringExtra("output"));
		shadowOf(n).receiveResult(req.intent, shadowOf(d).getResultCode(), null);
		Host.idle();
		return out;
	}

	/** Plays the camera app: writes an image where the app asked, hands back RESULT_OK. */
	private static Uri camera(Notes n, String action) throws Exception {
		ShadowActivity.IntentForResult req = shadowOf(n).getNextStartedActivityForResult();
		assertEquals(action, req.intent.getAction());
		Uri uri = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream out = n.getContentResolver().openOutputStream(uri);
		Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		if (action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) { // what the media framework reads from the video
			String path = new File(Host.g().userDirName, "notes/" + uri.getLastPathSegment()).getPath();
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
			ShadowMediaMetadataRetriever.addFrame(path, 1000000, image);
		}
		shadowOf(n).receiveResult(req.intent, Activity.RESULT_OK, new Intent());
		Host.idle();
		return uri;
	}

	/** The long-click menu of the note row: picks the item (null: presses No) and confirms. */
	private static String[] manage(TableRow r, String item) {
		r.getChildAt(0).performLongClick();
		Host.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = items[i].toString();
			if (names[i].equals(item)) shadowOf(d).clickOnItem(i);
		}
		d.getButton(item == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		return names;
	}

	private static TextView text(TableRow r) {
		return (TextView) ((ViewGroup) r.getChildAt(1)).getChildAt(1);
	}

	private static int thumbWidth(TableRow r) {
		ImageView thumb = (ImageView) ((ViewGroup) r.getChildAt(0)).getChildAt(2);
		return ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth();
	}

	/** An inspector adds a text note and edits a shared one; Confirm closes Notes, which queues them for postTeamNotes. */
	@Test
	public void textNoteAddedAndEdited() throws Exception {
		Notes n = notes("Robot Inspector", "3459");
		n.findViewById(R.id.buttonText).performClick();
		Host.idle();
		assertTrue(n.findViewById(R.id.buttonConfirm).isShown());
		assertFalse(n.findViewById(R.id.buttonText).isShown());
		EditText added = (EditText) n.findViewById(R.id.tableBody).findFocus();
		added.setText("Bumpers too low");
		EditText shared = (EditText) text(row(n, "demo (Shared)"));
		assertEquals("Very tidy wiring, good cable labels.", shared.getText().toString());
		shared.requestFocus();
		shared.setText("Very tidy wiring, labels checked.");
		n.findViewById(R.id.buttonConfirm).performClick();
		assertTrue(n.isFinishing());
		ctl.pause().stop().destroy();
		String texts = "";
		for (G.Note note : Host.g().noteListMap.get("3459")) texts += note.text + "|" + note.sid + ";";
		assertEquals(2, Host.g().noteListMap.get("3459").size());
		assertTrue(texts, texts.contains("Bumpers too low|0;") && texts.contains("Very tidy wiring, labels checked.|0;"));
		assertFalse(texts.contains("good cable"));
		String q = Host.savedNetRequestList();
		assertTrue(q, q.contains("postTeamNotes") && q.contains("Bumpers too low\n\n") && q.contains("labels checked.\n\n")
				&& q.contains("5103\nText\n1709890450\n") && q.contains("good cable labels.\nDeleted\n"));
	}

	/** A judge adds a picture and a video; each shows as a note with its thumbnail and opens in a viewer. */
	@Test
	public void pictureAndVideo() throws Exception {
		Notes n = notes("Judge", "2840");
		press(n, R.id.buttonPicture);
		Uri picture = camera(n, MediaStore.ACTION_IMAGE_CAPTURE);
		TableRow r = row(n, "Picture");
		assertEquals(96, thumbWidth(r));
		assertTrue(new File(Host.g().userDirName, "notes/thumbnails/" + picture.getLastPathSegment()).isFile());
		r.getChildAt(0).performClick();
		Intent view = shadowOf(n).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(picture, view.getData());
		assertEquals("image/*", view.getType());

		ResolveInfo app = new ResolveInfo(); // a camera app that records video
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "camera";
		app.activityInfo.name = "Record";
		shadowOf(n.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), app);
		press(n, R.id.buttonVideo);
		Uri video = camera(n, MediaStore.ACTION_VIDEO_CAPTURE);
		assertTrue(video.getPath().endsWith(".mp4"));
		r = row(n, "Video");
		assertEquals(64, thumbWidth(r));
		r.getChildAt(0).performClick();
		assertEquals("video/mp4", shadowOf(n).getNextStartedActivity().getType());
	}

	/** Draw starts NotesDraw; strokes and Save give a PNG and a "Draw" note; Back gives none and no file. */
	@Test
	public void drawing() throws Exception {
		Notes n = notes("Robot Inspector", "4231");
		press(n, R.id.buttonDraw);
		assertNull(shadowOf(n).peekNextStartedActivityForResult().intent.getStringExtra("input"));
		File png = draw(n, true);
		Bitmap b = BitmapFactory.decodeFile(png.getPath());
		assertEquals(Color.WHITE, b.getPixel(b.getWidth() - 1, b.getHeight() - 1));
		assertNotEquals(Color.WHITE, b.getPixel(35, 45)); // on the stroke from (10,10) to (60,80)
		TableRow r = row(n, "Draw");
		assertEquals(96, thumbWidth(r));
		ctl.pause();
		assertTrue(NetTask.isQueued("postFile", null, "notes/" + png.getName()));
		ctl.resume();
		Host.idle();

		press(n, R.id.buttonDraw);
		File cancelled = draw(n, false);
		assertFalse(cancelled.exists());
		assertEquals("Notes operation cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Host.g().noteListMap.get("4231").size());
	}

	/** A judge unshares a shared note, shares a drawing, marks it up and deletes the mark-up. */
	@Test
	public void deleteMarkUpShareUnshare() throws Exception {
		Notes n = notes("Judge", "3459");
		assertArrayEquals(new String[] {"Delete Note", "Unshare Note"}, manage(row(n, "demo (Shared)"), "Unshare Note"));
		press(n, R.id.buttonDraw);
		File drawing = draw(n, true);
		assertArrayEquals(new String[] {"Delete Note", "Mark up image", "Share Note"}, manage(row(n, "Draw"), "Share Note"));
		ctl.pause();
		String q = Host.savedNetRequestList();
		assertTrue(q, q.contains("good cable labels.\nDeleted\n") && q.contains("\nJudge\n\n" + drawing.getName() + "\n"));
		assertTrue(NetTask.isQueued("postFile", null, "notes/" + drawing.getName()));
		ctl.resume();

		nextSecond();
		manage(row(n, "Draw"), "Mark up image");
		assertEquals(drawing.getPath(), shadowOf(n).peekNextStartedActivityForResult().intent.getStringExtra("input"));
		byte[] before = Files.readAllBytes(drawing.toPath());
		File marked = draw(n, true);
		assertArrayEquals(before, Files.readAllBytes(drawing.toPath()));
		G.NoteList notes = Host.g().noteListMap.get("3459");
		assertEquals(2, notes.size());
		assertEquals(marked.getName(), notes.get(1).fileName);
		assertEquals(96, thumbWidth(row(n, "Draw")));

		manage(row(n, "Draw"), "Delete Note");
		assertNull(row(n, "Draw"));
		assertEquals(1, notes.size());
	}

	/** The inspection's Sign button opens NotesDraw on the compliance statement; Save and the names make the
	 *  "Compliance signature" note, queued with its file; signing again marks the signature up. */
	@Test
	public void complianceSignature() throws Exception {
		Activity page = teamPage("Robot Inspector", "4231");
		page.findViewById(R.id.buttonStart).performClick();
		Activity interview = Host.follow(page);
		interview.findViewById(R.id.buttonSign).performClick();
		Notes n = notesFrom(interview);
		assertEquals("TeamComplianceStatement", shadowOf(n).peekNextStartedActivityForResult().intent.getStringExtra("input"));
		File signature = draw(n, true);
		AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) names.findViewById(R.id.teamLeaderName)).setText("Ann Lee");
		((EditText) names.findViewById(R.id.leadMentorName)).setText("Bo Chen");
		names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		TableRow r = row(n, "Draw");
		assertEquals(96, thumbWidth(r));
		assertEquals("Compliance signature\nTeam Captain: Ann Lee\nTeam Mentor: Bo Chen", text(r).getText().toString());
		ctl.pause().stop().destroy();
		assertTrue(NetTask.isQueued("postFile", null, "notes/" + signature.getName()));
		assertTrue(Host.savedNetRequestList().contains("Compliance signature\tTeam Captain: Ann Lee\tTeam Mentor: Bo Chen\n" + signature.getName()));

		nextSecond();
		interview.findViewById(R.id.buttonSign).performClick();
		n = notesFrom(interview);
		assertEquals(signature.getPath(), shadowOf(n).peekNextStartedActivityForResult().intent.getStringExtra("input"));
		File again = draw(n, true);
		G.NoteList notes = Host.g().noteListMap.get("4231");
		assertEquals(1, notes.size());
		assertEquals(again.getName(), notes.get(0).fileName);
		assertTrue(notes.get(0).text.startsWith("Compliance signature\nTeam Captain: Ann Lee"));
	}

	/** After "No" in a note's menu, or a mark-up left by Back, the next picture is a note of its own and the drawing stays. */
	@Test
	public void pictureAfterNoOrCancelledMarkUpLeavesTheDrawing() throws Exception {
		Notes n = notes("Robot Inspector", "4231");
		press(n, R.id.buttonDraw);
		draw(n, true);
		manage(row(n, "Draw"), null);
		press(n, R.id.buttonPicture);
		camera(n, MediaStore.ACTION_IMAGE_CAPTURE);
		assertNotNull(row(n, "Draw"));
		nextSecond();
		manage(row(n, "Draw"), "Mark up image");
		draw(n, false);
		press(n, R.id.buttonPicture);
		camera(n, MediaStore.ACTION_IMAGE_CAPTURE);
		assertNotNull(row(n, "Draw"));
		assertEquals(3, Host.g().noteListMap.get("4231").size());
	}

	/** A judge swipes to the manual and back: the page rebuilt on the way is sorted by its own header, newest
	 *  first; Text on that page shows its Confirm button in place of its action buttons. */
	@Test
	public void judgePagesKeepTheirOwnSortAndButtons() throws Exception {
		Notes n = notes("Judge", "5016");
		ViewPager pager = n.findViewById(R.id.viewpager);
		pager.setCurrentItem(3, false);
		Host.idle();
		pager.setCurrentItem(1, false);
		Host.idle();
		TableRow demo = row(n, "demo"), bob = row(n, "bob");
		ViewGroup body = (ViewGroup) demo.getParent();
		assertTrue(body.indexOfChild(demo) < body.indexOfChild(bob));
		View page = (View) body.getParent().getParent();
		page.findViewById(R.id.buttonText).performClick();
		Host.idle();
		assertTrue(page.findViewById(R.id.buttonConfirm).isShown());
		assertFalse(page.findViewById(R.id.buttonText).isShown());
	}

	/** Online: a note and picture from another device reach Notes by getUpdate and getFile; a drawing made
	 *  here and marked up is posted to the stand-in with its file, the original as Deleted. */
	@Test
	public void notesSyncWithTheStandIn() throws Exception {
		GmsServer server = Host.startServer();
		AutoCloseable netTask = null;
		try {
			Login login = Host.startLogin();
			Host.loginOnline(login, server, "ri1", "ri1pw", "Robot Inspector");
			netTask = Host.runNetTask();
			Activity map = Host.follow(login);
			click(map, "1004");
			Activity page = Host.follow(map);
			page.findViewById(R.id.buttonNotes).performClick();
			Notes n = notesFrom(page);

			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			String pic = "ri2.1004.2024-03-08_101500.jpg";
			Host.postFromOtherDevice(server, "ri2", "postFile?role=Robot%20Inspector&version=1&filename=notes/" + pic + "&filesize=" + jpeg.size(), jpeg.toByteArray());
			Host.postFromOtherDevice(server, "ri2", "postTeamNotes?role=Robot%20Inspector&version=1", ("1\n0\nPicture\n1709892900\n1004\nri2\nRobot Inspector\nLoose battery strap\n"
					+ pic + "\n").getBytes());
			shadowOf(n).clickMenuItem(R.id.action_refresh);
			Host.waitFor(() -> row(n, "ri2 (Shared)") != null && thumbWidth(row(n, "ri2 (Shared)")) == 96);
			assertEquals("Loose battery strap", text(row(n, "ri2 (Shared)")).getText().toString());

			press(n, R.id.buttonDraw);
			draw(n, true);
			nextSecond();
			manage(row(n, "Draw"), "Mark up image");  // straight after the drawing: the marked copy replaces it
			File drawing = draw(n, true);
			assertEquals(2, Host.g().noteListMap.get("1004").size());
			n.findViewById(R.id.buttonConfirm).performClick();
			ctl.pause().stop().destroy();
			Host.waitFor(() -> server.requests.toString().contains("filename=notes/" + drawing.getName() + "&filesize=" + drawing.length())
					&& server.lastBody.getOrDefault("postTeamNotes", "").contains("\nri1\nRobot Inspector\n\n" + drawing.getName() + "\n"));
			assertTrue(server.lastBody.get("postTeamNotes").contains("\nri1\nRobot Inspector\n\nDeleted\n"));
		} finally {
			if (netTask != null) netTask.close();
			server.stop();
		}
	}
}
