package com.elrodex.gms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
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

	/** NetTask's static request queue (by reflection): it outlives a test, so a fresh start clears it. */
	@SuppressWarnings("unchecked")
	static List<Object> netRequestList() throws Exception {
		Field f = NetTask.class.getDeclaredField("netRequestList");
		f.setAccessible(true);
		return (List<Object>) f.get(null);
	}

	/** True when NetTask has no request in flight and the queue check holds, both read under the queue's lock as NetTask sets them. */
	static boolean netTaskIdle(Callable<Boolean> queue) throws Exception {
		synchronized (netRequestList()) {
			Field current = NetTask.class.getDeclaredField("currentReq");
			current.setAccessible(true);
			return current.get(null) == null && queue.call();
		}
	}

	/** NetTask's queued requests as the app saves them with its state. */
	static String savedNetRequestList() throws Exception {
		StringWriter s = new StringWriter();
		BufferedWriter out = new BufferedWriter(s);
		NetTask.saveNetRequestList(g(), out);
		out.flush();
		return s.toString();
	}

	/** Runs the NetTask service the app started on a thread of its own, as Android does, until it waits for
	 *  requests (offline: until it returns). Closing the result stops it: once it waits, onDestroy and join. */
	static AutoCloseable runNetTask() throws Exception {
		Intent service = shadowOf(g()).getNextStartedService();
		NetTask task = Robolectric.buildIntentService(NetTask.class, service).create().get();
		Thread worker = new Thread(() -> task.onHandleIntent(service));
		worker.setDaemon(true);
		worker.start();
		Callable<Boolean> waiting = () -> worker.getState() == Thread.State.TIMED_WAITING || !worker.isAlive();
		waitFor(waiting);
		return () -> {
			waitFor(waiting);
			task.onDestroy();
			worker.join(5000);
		};
	}

	/** The first view under root whose text starts with the given text; null if none. */
	static View viewWithText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	/** Another user's device posts to the stand-in: call is "function?args" (role and version among the args),
	 *  Basic auth as the app sends it with the password user + "pw". */
	static void postFromOtherDevice(GmsServer s, String user, String call, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.getPort() + "/" + call).openConnection();
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((user + "pw").getBytes("UTF-8")));
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + hash).getBytes("UTF-8")));
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		c.getOutputStream().close();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
