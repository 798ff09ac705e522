/*
 * Runs state sharing between two devices that in Robolectric are the same process and the same G.
 * The sending half logs in offline, makes edits with senderEdits and transmits to a shadow peer
 * whose socket sink collects the bytes. wipeDevice then empties the user directory, so the
 * receiving half starts from the built-in demo event. The receiving half feeds those bytes into
 * the receiving screen's server socket, which it reads by reflection, and checks the merge with
 * assertSenderDataMerged. The other tests cover a scan that finds nothing, a dropped or abandoned
 * receive, and zips opened with VIEW in GMSBeamViewer.
 */
package com.elrodex.gms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.elrodex.utils.Utilities;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** State over Bluetooth (ShareBlueTooth), a beamed zip opened with VIEW (GMSBeamViewer). */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	/**
	 * Hardware address of the shadow peer, expected again on the second line of its device list
	 * entry.
	 */
	private static final String MAC = "00:11:22:33:44:55";

	/** Logs in offline as demo, then opens Bluetooth share from the menu of the screen Login opened. */
	private static ShareBlueTooth openShare() throws Exception {
		Login login = Host.startLogin();
		// The "Team" role decides which screen Login opens; that screen's menu must offer the
		// Bluetooth share item.
		Host.loginOffline(login, "demo", "demo", "Team");
		Activity landing = Host.follow(login);
		shadowOf(landing).clickMenuItem(R.id.action_blueshare);
		return Host.follow(landing);
	}

	private static BufferedReader lines(String s) {
		return new BufferedReader(new StringReader(s));
	}

	/** What the sending user entered: a comment on Q4, a new match Q9, a picture note on 1153. */
	private static void senderEdits() throws Exception {
		G g = Host.g();
		G.MatchList quals = g.game.results.get("Qualification");
		// Replaces the first comment slot with two entries; the merge check uses containsAll, so
		// the receiver may hold more.
		quals.findByMatchId("Q4").comments[0] = new String[] {"%1:Yes", "$demo: Strong defense"};
		// Match.read parses the newline-separated record and returns the match, so it can be added
		// in one step.
		quals.add(g.new Match().read(lines("209\nQualification 9\nQ9\n9:56 AM\n1153 2077 2840 3459 4231 5016\n\n\n\n\n\n\n\n\n0;0;0;0;0;0\n")));
		G.Note note = g.new Note().read(lines("0\nPicture\n1700000000\n1153\ndemo\nTeam\nGearbox\ndemo.1153.jpg\n"));
		if (g.noteListMap.get("1153") == null) g.noteListMap.put("1153", g.new NoteList());
		g.noteListMap.get("1153").add(note);
		// Gives the note's file three known bytes, so the receiver can check that the file came
		// across with its note.
		Files.write(note.file().toPath(), new byte[] {1, 2, 3});
	}

	/** The receiving device starts from nothing of its own: the built-in demo event. */
	private static void wipeDevice() throws Exception {
		// Sorting by path length, longest first, deletes files and inner directories before their
		// parents, because File.delete fails on a non-empty directory; the root walked is deleted
		// last.
		for (File f : Files.walk(new File(Host.g().userDirName).toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().length() - a.getPath().length()).toArray(File[]::new))
			f.delete();
	}

	private static void assertSenderDataMerged() throws Exception {
		G g = Host.g();
		G.MatchList quals = g.game.results.get("Qualification");
		assertEquals("Qualification 9", quals.findByMatchId("Q9").description);
		assertTrue(Arrays.asList(quals.findByMatchId("Q4").comments[0]).containsAll(Arrays.asList("%1:Yes", "$demo: Strong defense")));
		// find matches the note by time, kind, author and file name, the fields set in
		// senderEdits.
		assertEquals("Gearbox", g.noteListMap.get("1153").find(1700000000, "Picture", "demo", "demo.1153.jpg").text);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(g.userDirName, "notes/demo.1153.jpg").toPath()));
	}

	private static void tap(ListView list, int position) {
		// Builds the row view through the adapter so the click listener gets a real view; the
		// position is passed as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.idle();
	}

	/** Transmit sends length, zip and padding; Receive on another device merges that zip. */
	@Test
	public void shareStateOverBluetooth() throws Exception {
		ShareBlueTooth send = openShare();
		senderEdits();
		send.findViewById(R.id.buttonTransmit).performClick();
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		// Gives the peer the name that its list entry is expected to show.
		shadowOf(peer).setName("GMS User: erin");
		send.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
		Host.idle();
		ListView list = send.findViewById(R.id.blue_devices);
		assertEquals("* GMS User: erin\n" + MAC, list.getAdapter().getItem(0));
		// The sink is opened before the tap so that readAllBytes below collects what the share
		// screen writes to this peer.
		InputStream sink = shadowOf(peer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
		tap(list, 0);
		byte[] wire = sink.readAllBytes();
		// ByteBuffer reads the first 4 bytes big-endian as the zip length; a 5000-byte zip would
		// give a wire of 4 + 5000 + 1024 = 6028 bytes.
		int length = ByteBuffer.wrap(wire).getInt();
		assertEquals(4 + length + 1024, wire.length);
		assertEquals("state.txt", new ZipInputStream(new ByteArrayInputStream(wire, 4, length)).getNextEntry().getName());
		// The trailing 1024 bytes must all be zero.
		assertArrayEquals(new byte[1024], Arrays.copyOfRange(wire, 4 + length, wire.length));
		// Sending ends on a background thread, so the test polls until the activity finishes.
		Host.waitFor(send::isFinishing);
		assertEquals("Data sent: " + length, ShadowToast.getTextOfLatestToast());

		wipeDevice();
		ShareBlueTooth receive = openShare();
		receive.findViewById(R.id.buttonReceive).performClick();
		Intent discoverable = shadowOf(receive).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		// A discoverable request reports the granted duration in seconds as its result code, so 60
		// counts as the user saying yes.
		shadowOf(receive).receiveResult(discoverable, 60, null);
		Field server = ShareBlueTooth.class.getDeclaredField("serverSocket");
		server.setAccessible(true);
		// serverSocket is private; it is polled until the background listener has created it.
		Host.waitFor(() -> server.get(receive) != null);
		BluetoothSocket socket = shadowOf((BluetoothServerSocket) server.get(receive)).deviceConnected(peer);
		OutputStream feed = shadowOf(socket).getInputStreamFeeder();
		// Feeds only the length and the zip, without the padding, then closes the stream so the
		// reader sees its end.
		feed.write(wire, 0, 4 + length);
		feed.close();
		// The dialog comes from the background read, so the test polls for it; the title tells it
		// apart from any other dialog.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Data received".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals("Merge in data received? " + length, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("Merge completed", ShadowToast.getTextOfLatestToast());
		assertSenderDataMerged();
	}

	/** A scan that ends before Transmit changes nothing; tapping the "No devices found" entry connects
	 *  to nothing and keeps the screen. */
	@Test
	public void tapNoDevicesFound() throws Exception {
		ShareBlueTooth share = openShare();
		share.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));	// another app's scan, before Transmit
		Host.idle();
		share.findViewById(R.id.buttonTransmit).performClick();
		share.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Host.idle();
		ListView list = share.findViewById(R.id.blue_devices);
		assertEquals("No devices found", list.getAdapter().getItem(0));
		tap(list, 0);
		assertFalse(share.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Receive: the user grants discoverability; returns the server socket of the new wait for a sender. */
	private static BluetoothServerSocket listen(ShareBlueTooth receive) throws Exception {
		Field server = ShareBlueTooth.class.getDeclaredField("serverSocket");
		server.setAccessible(true);
		// Keeps the previous socket so the wait below ends only on a socket made by this Receive.
		Object before = server.get(receive);
		receive.findViewById(R.id.buttonReceive).performClick();
		shadowOf(receive).receiveResult(shadowOf(receive).getNextStartedActivityForResult().intent, 60, null);
		Host.waitFor(() -> server.get(receive) != null && server.get(receive) != before);
		return (BluetoothServerSocket) server.get(receive);
	}

	/** A link dropped while the file comes in offers no merge; leaving Receive while it waits lets the
	 *  next Receive wait for a sender again. */
	@Test
	public void receiveDroppedOrLeft() throws Exception {
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		ShareBlueTooth receive = openShare();
		OutputStream feed = shadowOf(shadowOf(listen(receive)).deviceConnected(peer)).getInputStreamFeeder();
		Thread sender = new Thread(() -> {
			// The first four bytes read as the big-endian length 1024 (0x00000400); only three
			// data bytes follow before the stream stops.
			try { feed.write(new byte[] {0, 0, 4, 0, 1, 2, 3}); } catch (IOException e) { throw new RuntimeException(e); }
		});
		sender.start();
		sender.join();	// the sender is gone after 3 bytes of 1024
		// The Receive button turning enabled again marks the end of the failed receive.
		Host.waitFor(() -> receive.findViewById(R.id.buttonReceive).isEnabled());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Passes if no dialog was shown or if the last one shown is not titled "Data received".
		assertFalse(shown != null && "Data received".equals(shadowOf(shown).getTitle().toString()));

		listen(receive);
		// Destroys the screen while its listener waits; the new screen below must still be able to
		// listen.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(receive);
		ShareBlueTooth again = openShare();
		listen(again);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(again);	// no wait outlives the test
	}

	private static String view(File zip) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
		Robolectric.buildActivity(GMSBeamViewer.class, intent).setup();
		Host.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** A beamed GMS zip opened with VIEW is merged; a zip not from GMS is refused. */
	@Test
	public void openBeamedZip() throws Exception {
		openShare();
		senderEdits();
		File beamed = new File(Host.g().getCacheDir(), "beam.zip");
		// The zip holds the sender's edits and must survive wipeDevice, which deletes everything
		// under userDirName.
		Files.move(Utilities.createZipFile().toPath(), beamed.toPath());
		wipeDevice();
		// Logs in again on the wiped device before the zip is viewed.
		openShare();
		assertEquals("Merge completed", view(beamed));
		assertSenderDataMerged();

		File other = new File(Host.g().getCacheDir(), "photos.zip");
		// A well-formed zip whose only entry is readme.txt, expected to be refused.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write("hello".getBytes());
		}
		assertEquals("ZIP file not beamed by GMS", view(other));
	}
}
