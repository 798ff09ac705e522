/*
 * Robolectric tests that drive the Login activity through offline login, setup by QR code and data
 * wipes, and check the views, started intents, files and G state each step leaves behind. Each
 * test starts Login through Host and acts through its fields, menu items and dialogs. It then
 * reads the results back from the activity's shadow, the shared G object and the home directory.
 * The QR test builds its payload with the two helpers at the end: deflate compresses a block and
 * b128 packs the compressed bytes into 7-bit characters.
 */
package com.elrodex.gms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.elrodex.utils.Role;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/** Field checks, a wrong then the right password offline, and each role's home screen. */
	@Test
	public void offlineLoginChecksFieldsAndPasswordThenOpensTheRolesHome() throws Exception {
		Login login = Host.startLogin();
		EditText password = (EditText) login.findViewById(R.id.editPassword);
		// An empty user name must put the required-field error on the user name box; an empty
		// password is then checked against the password box in the same way.
		Host.loginOffline(login, "", "demo", "Judge");
		assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.editUserName)).getError());
		Host.loginOffline(login, "demo", "", "Judge");
		assertEquals(login.getString(R.string.error_field_required), password.getError());

		// The first login saves demo's state; a wrong password is then refused
		Host.loginOffline(login, "demo", "demo", "Judge");
		// The first good login goes to SelectPeriod, while the later logins in the loop below land
		// on each role's own home screen.
		assertEquals(SelectPeriod.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Sub-groups resolve while the state loads: bob hears "Everyone" through "Inspectors"
		G g = Host.g();
		assertTrue(g.msgGroupList.find("Everyone").isListenableBy(g.userList.findByUserId("bob")));
		g.savePitGame();
		Host.loginOffline(login, "demo", "wrong", "Judge");
		assertEquals(login.getString(R.string.error_incorrect_password), password.getError());
		// A refused login starts no activity, so the shadow has no next intent.
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		// Each pair holds a role name as it is entered and the simple class name of the screen
		// that role opens; Team shares MatchObserver with Match Observer.
		String[][] homes = { { "Robot Inspector", "PitMap" }, { "Match Observer", "MatchObserver" },
				{ "Match Announcer", "MatchAnnouncer" }, { "Queue Manager", "QueueManager" }, { "Team", "MatchObserver" } };
		for (String[] home : homes) {
			Host.loginOffline(login, "demo", "demo", home[0]);
			assertEquals(home[0], ((EditText) login.findViewById(R.id.editRole)).getText().toString());
			// The screen that Host.follow returns is checked by class and then finished, so the
			// next role's login starts from Login again.
			Activity screen = Host.follow(login);
			assertEquals(home[1], screen.getClass().getSimpleName());
			// Every role must leave a non-empty team list behind, so each login loads the team
			// data.
			assertTrue(Host.g().teamList.size() > 0);
			screen.finish();
		}
	}

	/** Setup by QR code, with and without the scanner app installed. */
	@Test
	public void qrSetupFillsTheFormSavesTheKeyStoreAndConfiguresWifi() throws Exception {
		Login login = Host.startLogin();
		// Without the scanner package installed, setup opens the market page for it and shows a
		// toast instead of scanning.
		shadowOf(login).clickMenuItem(R.id.action_setup);
		Intent market = shadowOf(login).getNextStartedActivity();
		assertEquals("market://details?id=com.google.zxing.client.android", market.getDataString());
		assertEquals("Please install the ZXing Barcode Scanner app", ShadowToast.getTextOfLatestToast());

		// Registering a package under the scanner's name is enough to make the second setup
		// attempt start the SCAN intent.
		PackageInfo scanner = new PackageInfo();
		scanner.packageName = "com.google.zxing.client.android";
		shadowOf(login.getPackageManager()).installPackage(scanner);
		shadowOf(login).clickMenuItem(R.id.action_setup);
		Intent scan = shadowOf(login).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// The key store is read from disk so that the copy Login saves can be compared with it
		// byte for byte.
		byte[] keyStore = Files.readAllBytes(new File("stubs/keys/127.0.0.1.bks").toPath());
		// The Wi-Fi block is SSID and key on two lines, deflated and then Base64 encoded with no
		// line breaks.
		String wifi = Base64.encodeToString(deflate("EventNet\nsecret-key".getBytes()), Base64.NO_WRAP);
		// The payload lines are a version tag, server address, port, True, the Wi-Fi block, and
		// the deflated key store packed by b128; the checks below expect True to leave both the
		// SSL box and the online radio checked.
		String qr = "V=1\n127.0.0.1\n8443\nTrue\n" + wifi + "\n" + b128(deflate(keyStore));
		// receiveResult hands the payload to Login as the scanner's answer to the SCAN request.
		shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));

		assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.editServerAddress)).getText().toString());
		assertEquals("8443", ((EditText) login.findViewById(R.id.editPeerPort)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.checkBoxPeerUseSSL)).isChecked());
		assertTrue(((RadioButton) login.findViewById(R.id.radioOnline)).isChecked());
		// Login writes the key store under .keys in the home directory, named after the server
		// address.
		assertArrayEquals(keyStore, Files.readAllBytes(new File(Host.g().homeDirName, ".keys/127.0.0.1.bks").toPath()));
		WifiManager wm = (WifiManager) login.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean found = false;
		// WifiConfiguration keeps SSID and key in double quotes, so the compare includes them;
		// found stays true once any configured network matches.
		for (WifiConfiguration c : wm.getConfiguredNetworks())
			found |= c.SSID.equals("\"EventNet\"") && c.preSharedKey.equals("\"secret-key\"");
		assertTrue(found);
	}

	/** Wipe the named user's data, then everything. */
	@Test
	public void wipeUserThenWipeAll() throws Exception {
		Login login = Host.startLogin();
		Host.loginOffline(login, "demo", "demo", "Robot Inspector");
		G g = Host.g();
		g.savePitGame();
		// alice's folder is made by hand so that the first wipe can be seen to spare other users'
		// data.
		File demoDir = new File(g.homeDirName, "demo");
		File other = new File(g.homeDirName, "alice");
		other.mkdirs();
		assertTrue(new File(demoDir, "state.txt").isFile());

		shadowOf(login).clickMenuItem(R.id.action_wipe);
		// The neutral button wipes only the logged-in user's folder; idle lets the queued work
		// finish before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertFalse(demoDir.exists());
		assertTrue(other.exists());

		shadowOf(login).clickMenuItem(R.id.action_wipe);
		// The positive button wipes every user's data, resets the user name to empty and the role
		// to Robot Inspector, and finishes Login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(other.exists());
		assertEquals("", g.userName);
		assertEquals(Role.RobotInspector, g.role.role);
		assertTrue(login.isFinishing());
	}

	/**
	 * Compresses data with a single deflate call into a buffer 64 bytes longer than the input and
	 * returns only the n bytes written, so the whole output must fit in that buffer.
	 */
	private static byte[] deflate(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		byte[] buf = new byte[data.length + 64];
		int n = d.deflate(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** The QR code's 7-bit packing of binary data (the inverse of Utilities.b128decode). */
	private static String b128(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int acc = 0, bits = 0;
		for (byte b : data) {
			// The byte's eight bits go above the bits still held, low bits first; for example,
			// 0xFF with nothing held gives acc 0xFF and bits 8.
			acc |= (b & 0xFF) << bits;
			bits += 8;
			// While seven or more bits are held, the lowest seven become one char: from acc 0xFF
			// this gives char 0x7F and leaves acc 1 with bits 1.
			while (bits >= 7) {
				sb.append((char) (acc & 0x7F));
				acc >>= 7;
				bits -= 7;
			}
		}
		// Fewer than seven bits left over go out as one last char with zero high bits, so n bytes
		// give ceil(8n/7) chars; one byte gives two.
		if (bits > 0) sb.append((char) (acc & 0x7F));
		return sb.toString();
	}
}
