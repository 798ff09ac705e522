/*
 * Checks that Login shows the user name and role that G saved to its preferences. The test saves
 * them, clears the name in memory and reads the preferences back before starting Login.
 */
package com.elrodex.gms;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import com.elrodex.utils.Role;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** The launcher opens Login with the saved user name and role. */
	@Test
	public void startShowsSavedUserAndRole() {
		G g = Host.g();
		g.userName = "alice";
		g.role = new Role(Role.Judge);
		g.savePreferences();
		// Clearing the name before the read proves that the value Login shows comes from the
		// preferences.
		g.userName = "";
		g.readPreferences(g.getSharedPreferences(g.configFile, Context.MODE_PRIVATE));

		Login login = Host.startLogin();
		assertEquals("alice", ((EditText) login.findViewById(R.id.editUserName)).getText().toString());
		assertEquals(new Role(Role.Judge).name, ((EditText) login.findViewById(R.id.editRole)).getText().toString());
	}
}
