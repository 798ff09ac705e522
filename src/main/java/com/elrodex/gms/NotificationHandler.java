package com.elrodex.gms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the "GMS is running" notification: its tap (action Resume) brings the app back, its
 * Logout action saves the state and returns to Login. It shows nothing of its own.
 */
public class NotificationHandler extends Activity {
	private G g;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g = (G) getApplicationContext();
		String action = getIntent().getAction();
		System.out.println("NotificationHandler: action=" + action);

		if ("Logout".equals(action)) {
			// Save while the password is still set; Login.onResume then clears it and stops the
			// services.
			if (g.password.length() > 0) g.savePitGame();
			Intent intent = new Intent(this, Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (g.password.length() == 0) {
			// No login is active: nothing to resume
			Intent intent = new Intent(this, Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		// This activity opens on top of the app's task, so finishing it resumes the screen the
		// user left.
		finish();
	}
}
