package com.elrodex.gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import server.GmsServer;

/** Host steps shared by the tests: what Android and the user do around the app. */
class Host {

	static G g() {
		return (G) RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (AsyncTasks run on real threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Starts Login as the launcher does, the user having granted the permissions it asks for. */
	static Login startLogin() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_WIFI_STATE,
				android.Manifest.permission.CHANGE_WIFI_STATE, android.Manifest.permission.BLUETOOTH,
				android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.NFC,
				android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.INTERNET,
				android.Manifest.permission.VIBRATE, android.Manifest.permission.WAKE_LOCK);
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks a role in Login's role dialog as the user does. */
	static void chooseRole(Login login, String roleName) {
		login.findViewById(R.id.editRole).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String[] roles = com.elrodex.utils.Role.userRoles;
		for (int i = 0; i < roles.length; i++) {
			if (roles[i].equals(roleName)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no role " + roleName);
	}

	/** Fills the Login form for an offline login and presses Login. */
	static void loginOffline(Login login, String user, String password, String roleName) {
		type(login, R.id.editUserName, user);
		type(login, R.id.editPassword, password);
		chooseRole(login, roleName);
		((RadioButton) login.findViewById(R.id.radioOffline)).setChecked(true);
		login.findViewById(R.id.buttonLogin).performClick();
		idle();
	}

	/** Starts the activity that the given one asked Android to start, to resumed. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T next = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return next;
	}

	/** Starts the server stand-in on a free port of 127.0.0.1 with the event in stubs/data. */
	static GmsServer startServer() throws IOException {
		return new GmsServer(0, new File("stubs/data")).start();
	}

	/** Fills the Login form for a login to the server stand-in (SSL as the form has it), presses Login
	 *  and waits until the login opens the role's home or shows its error. */
	static void loginOnline(Login login, GmsServer s, String user, String password, String roleName) throws Exception {
		type(login, R.id.editUserName, user);
		type(login, R.id.editPassword, password);
		chooseRole(login, roleName);
		((RadioButton) login.findViewById(R.id.radioOnline)).setChecked(true);
		((RadioButton) login.findViewById(R.id.radioUseServer)).setChecked(true);
		type(login, R.id.editServerAddress, "127.0.0.1");
		type(login, R.id.editPeerPort, Integer.toString(s.getPort()));
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.buttonLogin).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
	}
}
