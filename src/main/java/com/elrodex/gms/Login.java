/*
 * Runs the sign-in screen: it fills a form from the saved settings in the shared application
 * object g, then copies the user's entries back into g, checks them and hashes the password.
 * Offline sign-in loads the saved game and the bundled rubrics. Online sign-in either goes to
 * SelectEvent first (web) or runs UserLoginTask, which fetches event info and each out-of-date
 * list before saving the game. nextActivity then starts background services, registers the
 * media-button and message receivers, posts an ongoing notification and opens a screen chosen by
 * role; onResume undoes that setup whenever this screen comes back. A QR scan can also fill in the
 * server settings, an optional key file and WiFi credentials.
 */
package com.elrodex.gms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.Client;
import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

public class Login extends Activity
{
	/**
	 * Application object holding the session state read and written by every method here; it is
	 * cast from getApplicationContext in onCreate.
	 */
	private G g;
	private Activity act;
	
	// UI references
	private EditText itemUserName;
	private EditText itemPassword;
	private EditText itemRole;
	private EditText itemServerAddress;
	private EditText itemPeerPort;
	private CheckBox itemPeerUseSSL;
	private View itemLoginForm;
	private View itemLoginStatus;
	private TextView itemLoginStatusMessage;
	/**
	 * Non-null while a sign-in task runs; loginOnline refuses to start a second one, and
	 * onPostExecute or onCancelled sets it back to null.
	 */
	private UserLoginTask authTask = null;
	/**
	 * Set when onActivityResult starts the task after SelectEvent returns, so the onResume that
	 * follows keeps g.password instead of blanking it.
	 */
	private boolean fromOnActivityResult = false;
	
	/**
	 * Tracks whether getMsgFileReceiver is registered, because unregisterReceiver throws for a
	 * receiver that is not registered.
	 */
	private boolean msgFileRegistered = false;
	
    /**
     * Request codes that route results in onActivityResult; they must differ from each other and
     * from G.SETTINGS_REQUEST.
     */
    private final int SCAN_REQUEST = 33;
    private final int SELECT_REQUEST = 44;
	
	private AudioManager audioManager;
	private ComponentName mediaButtonReceiver;
	
	// g.loginMode: 1 = server, 2 = web, 4 = offline
	
	private String[] permissions =
	{
		android.Manifest.permission.ACCESS_NETWORK_STATE,
		android.Manifest.permission.ACCESS_WIFI_STATE,
		android.Manifest.permission.BLUETOOTH_ADMIN,
		android.Manifest.permission.BLUETOOTH,
		android.Manifest.permission.CAMERA,
		android.Manifest.permission.CHANGE_WIFI_STATE,
		android.Manifest.permission.INTERNET,
		android.Manifest.permission.NFC,
		android.Manifest.permission.RECORD_AUDIO,
		android.Manifest.permission.VIBRATE,
		android.Manifest.permission.WAKE_LOCK,
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		g = (G) getApplicationContext();
		act = this;
		g.activity = act;
		
		// If this screen was opened on top of another activity in its task, this copy closes
		// itself and the rest of onCreate is skipped.
		if (!isTaskRoot())
		{
			System.out.println("Login: not isTaskRoot. finish");
			finish();
			return;
		}

		// Only permissions not yet granted are requested, in one batch under request code 22; the
		// request is asynchronous, so onCreate carries on at once.
		ArrayList<String> listPermissionsNeeded = new ArrayList<String>();
		
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				listPermissionsNeeded.add(permission);
		}
		
		if (listPermissionsNeeded.size() > 0)
		{
		    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 22);
		}
		
		g.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
		
		MediaButtonReceiver.init(g);
		Utilities.init(g);
		
		// A new Client replaces any earlier one in g each time this activity is created.
		g.client = new Client(g);
		
		System.out.println("Login.onCreate: userName=" + g.userName + ", " + getIntent());
		
		// Set up the userName editText.
		itemUserName = (EditText) findViewById(R.id.editUserName);
		itemPassword = (EditText) findViewById(R.id.editPassword);
		itemRole = (EditText) findViewById(R.id.editRole);
		itemServerAddress = (EditText) findViewById(R.id.editServerAddress);
		itemPeerPort = (EditText) findViewById(R.id.editPeerPort);
		itemPeerUseSSL = (CheckBox) findViewById(R.id.checkBoxPeerUseSSL);
		itemLoginForm = findViewById(R.id.login_form);
		itemLoginStatus = findViewById(R.id.login_status);
		itemLoginStatusMessage = (TextView) findViewById(R.id.login_status_message);
		// The form starts from the values saved in g; focus goes to the password when a user name
		// is already known.
		itemUserName.setText(g.userName);
		
		itemRole.setText(g.role.name);
		
		((RadioButton) findViewById(R.id.radioOnline)).setChecked(g.loginMode != G.loginOffline);
		((RadioButton) findViewById(R.id.radioOffline)).setChecked(g.loginMode == G.loginOffline);
		((RadioButton) findViewById(R.id.radioUseWeb)).setChecked(g.loginMode == G.loginUseWeb);
		((RadioButton) findViewById(R.id.radioUseServer)).setChecked(g.loginMode != G.loginUseWeb);
		(findViewById(R.id.linearLayoutServer)).setVisibility(g.loginMode != G.loginOffline? View.VISIBLE : View.GONE);
		(findViewById(R.id.linearLayoutServerInfo)).setVisibility(g.loginMode == G.loginUseWeb? View.GONE : View.VISIBLE);
		((RadioGroup) findViewById(R.id.radioGroupLoginMode)).setOnCheckedChangeListener(onCheckedChangeListener);
		((RadioGroup) findViewById(R.id.radioGroupServerMode)).setOnCheckedChangeListener(onCheckedChangeListener);
		
		itemServerAddress.setText(g.serverAddress);
		itemPeerPort.setText(String.valueOf(g.peerPort));
		itemPeerUseSSL.setChecked(g.peerUseSSL);
		
		((RadioButton) findViewById(R.id.radioFRC)).setChecked(g.eventInfo.series.equals("FRC"));
		((RadioButton) findViewById(R.id.radioFTC)).setChecked(g.eventInfo.series.equals("FTC"));
		((RadioButton) findViewById(R.id.radioFLL)).setChecked(g.eventInfo.series.equals("FLL"));
		
		if (g.userName.length() == 0)
			itemUserName.requestFocus();
		else
			itemPassword.requestFocus();

		Utilities.initAppDirectory();
		
	}
	
	/**
	 * Runs on first start and each time the user returns here, and tears down what nextActivity
	 * set up: the media player, the media-button receiver, the message receiver, notifications and
	 * both services.
	 */
	protected void onResume()
	{
		System.out.println("Login: onResume: intent=" + getIntent());
		super.onResume();
		
		// The stored password hash is cleared on each return unless the SelectEvent result just
		// started a sign-in that still needs it.
		if (!fromOnActivityResult)
			g.password = "";
		fromOnActivityResult = false;
		
		MediaButtonReceiver.stopPlayer();
		MediaButtonReceiver.cancelMessage();
		audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		
		if (msgFileRegistered) unregisterReceiver(getMsgFileReceiver);
		msgFileRegistered = false;
		
		// This also removes the ongoing "GMS is running" notification (id 41) posted by
		// nextActivity.
		g.notificationManager.cancelAll();
		stopService(new Intent(act, NetTask.class));
		stopService(new Intent(act, NetUpdate.class));		
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		g.savePreferences();
		// cancel(true) interrupts the worker; AsyncTask then calls onCancelled on the UI thread
		// instead of onPostExecute, which hides the progress view and clears authTask.
		if (authTask != null)
			authTask.cancel(true);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The user name is read before the switch so the wipe dialog and dialogButton work on the
		// name currently typed in.
		g.userName = itemUserName.getText().toString().trim();
		switch (id)
		{
			case R.id.action_setup:
				startQRscan();
				break;
				
			case R.id.action_restore:
				Utilities.startActivity(act, RestoreState.class, null);
				break;
				
			case R.id.action_wipe:
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				
				builder.setTitle("Wipe Device");
				builder.setMessage("Erase GMS data from this device?");
				builder.setNegativeButton("Cancel", null);
				// "Wipe user" is offered only when a user name is entered.
				if (g.userName.length() > 0) builder.setNeutralButton("Wipe user", dialogButton);
				builder.setPositiveButton("Wipe all", dialogButton);
				
				builder.create();
				builder.show();
				break;
			
			default:
				return (MenuBar.onOptionsItemSelected(act, item));
		}
		return true;
	}

	/**
	 * When the scanner app is missing, its store page is opened and nothing is scanned; otherwise
	 * the scan result comes back to onActivityResult under SCAN_REQUEST.
	 */
	private void startQRscan()
	{
		String packageName = "com.google.zxing.client.android";
		
		if (!Utilities.isPackageInstalled(packageName, this))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			startActivity(intent);
			Toast.makeText(this, "Please install the ZXing Barcode Scanner app", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(intent, SCAN_REQUEST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.out.println("Login: onActivityResult: requestCode=" + requestCode + ", intent=" + data);
		if (requestCode == G.SETTINGS_REQUEST)
		{
			MenuBar.onActivityResult(act, requestCode, resultCode, data);
		}
		
		else if (requestCode == SELECT_REQUEST)
		{
			// The progress view shown by loginOnline stays up on success while the task runs, and
			// is hidden if the user backs out of SelectEvent.
			if (resultCode == android.app.Activity.RESULT_OK)
			{
				authTask = new UserLoginTask();
				authTask.execute((Void) null);
				fromOnActivityResult = true;
			}
			else
			{
				showProgress(false); // User canceled
			}
		}
		
		else if (requestCode == SCAN_REQUEST && resultCode == android.app.Activity.RESULT_OK)
		{
			// QR lines: version, server address, port, use SSL, zipped WiFi config, encoded certificate
			String content = data.getStringExtra("SCAN_RESULT");
			// A limit of 6 keeps any further newlines inside the last field. For example,
			// "V=1\ngms.local\n443\nTrue\n\n" gives six fields with empty WiFi and certificate
			// fields, because a positive limit keeps trailing empty strings, so both optional
			// steps are skipped.
			String fields[] = content.split("\n", 6);

			if (!"V=1".equals(fields[0]) || fields.length != 6)
			{
				Toast.makeText(this, "Invalid QR.  Try again", Toast.LENGTH_LONG).show();
				startQRscan();
				return;
			}
			
			g.serverAddress = fields[1].trim();
			g.peerPort = Integer.parseInt(fields[2]);
			// Only the exact, case-sensitive text "True" turns SSL on.
			g.peerUseSSL = fields[3].equals("True");
			String wifi = fields[4];
			
			String encodedCert = fields[5];
			if (encodedCert.length() > 0)
			{
				// The certificate field uses Utilities.b128decode and is then unzipped; a null
				// result means decompression failed, and the user is sent back to scan again.
				byte[] zipped = Utilities.b128decode(encodedCert);
				byte[] buff = Utilities.unzip(zipped);
				if (buff == null)
				{
					Toast.makeText(this, "Invalid certificate compression in QR.  Try again", Toast.LENGTH_LONG).show();
					startQRscan();
					return;
				}
				
				try
				{
					File certDir = new File(g.homeDirName, ".keys");
					if (!certDir.exists()) certDir.mkdirs();
					// The key file is named after the server address; the canonical-path check
					// rejects any address (for example one containing "../") that would resolve
					// outside the .keys folder.
					File certFile = new File(certDir, g.serverAddress + ".bks");
					String certDirPath = certDir.getCanonicalPath() + File.separator;
					if (!certFile.getCanonicalPath().startsWith(certDirPath))
					{
						Toast.makeText(this, "Invalid QR.  Try again", Toast.LENGTH_LONG).show();
						startQRscan();
						return;
					}
					if (!certFile.exists()) certFile.createNewFile();
					
					// FileOutputStream overwrites any earlier key for the same server; the finally
					// block closes the stream even if the write fails.
					FileOutputStream fos = new FileOutputStream(certFile);
					try {
						fos.write(buff, 0, buff.length);
					} finally {
						fos.close();
					}
				}
				catch (IOException e)
				{
					// On a write failure, the g fields set above stay changed but are neither
					// shown in the form nor saved.
					Toast.makeText(this, "Can't save cert file", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			itemServerAddress.setText(g.serverAddress);
			itemPeerPort.setText(String.valueOf(g.peerPort));
			itemPeerUseSSL.setChecked(g.peerUseSSL);
			((RadioButton) findViewById(R.id.radioOnline)).setChecked(g.serverAddress.length() > 0);
			((RadioButton) findViewById(R.id.radioUseServer)).setChecked(g.serverAddress.length() > 0);

			// Settings are saved before the WiFi step, so a bad WiFi field does not lose them.
			g.savePreferences();
			
			
			if (wifi.length() > 0)
			{
				// Unlike the certificate, the WiFi field is standard Base64 before unzipping. Its
				// lines are network name, then key. Bad compression, or fewer than two lines,
				// leaves WiFi untouched.
				byte[] zipped = Base64.decode(wifi, Base64.DEFAULT);
				byte[] wifiBytes = Utilities.unzip(zipped);
				if (wifiBytes != null)
				{
					String wstr = new String(wifiBytes);
					String wifiFields[] = wstr.split("\n");
					// Only the network name is logged, never the key
					System.out.println("Wifi=<" + wifiFields[0] + ">");
					if (wifiFields.length > 1)
					{
						Utilities.setWiFi(wifiFields[0], wifiFields[1], act);
					}
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Has the View-argument signature of a layout click handler; the chosen entry of
	 * Role.userRoles becomes g.role and is shown in the role field.
	 */
	public void onClickRole(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.select_role);
		builder.setItems(Role.userRoles, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String r = Role.userRoles[which];
				g.role = new Role(r);
				itemRole.setText(r);
			}
			
		});
		builder.create();
		builder.show();
	}

	/**
	 * Copies the form into g and then checks the fields in a fixed order, marking only the first
	 * one that fails. It returns false on any error, with g already partly updated. On success
	 * g.password holds the hash that onClickLogin passes to loadPitGame.
	 */
	public boolean validateEntries()
	{
		// Reset errors.
		itemUserName.setError(null);
		itemPassword.setError(null);
		itemRole.setError(null);
		itemServerAddress.setError(null);
		itemPeerPort.setError(null);
		itemPeerUseSSL.setError(null);
		
		// Store values at the time of our login attempt.
		String userName = itemUserName.getText().toString().trim();
		// Setting both list versions to -1 makes them differ from the server's, so UserLoginTask
		// fetches user groups again after a user change in server mode.
		if (!userName.equals(g.userName))
		{
			g.userName = userName;
			// Forces update of user and user groups after login
			g.eventInfo.versions.userList = -1;
			g.eventInfo.versions.msgGroupList = -1;
		}
		String password = itemPassword.getText().toString().trim();

		if (((RadioButton) findViewById(R.id.radioOnline)).isChecked())
		{
			// If (web) use web assets else use server
			if (((RadioButton) findViewById(R.id.radioUseWeb)).isChecked())
				g.loginMode = G.loginUseWeb;
			else
				g.loginMode = G.loginOnline;
		}
		else
		{
			g.loginMode = G.loginOffline;
		}
		
		// The server address is lower-cased with the default locale; port and SSL are read only
		// when an address is given, otherwise the earlier g values remain.
		g.serverAddress = itemServerAddress.getText().toString().trim().toLowerCase(Locale.getDefault());
		if (g.serverAddress.length() > 0)
		{
			String s = itemPeerPort.getText().toString().trim();
			g.peerUseSSL = itemPeerUseSSL.isChecked();
			// Port text of 1 to 5 characters is parsed; anything else falls back to 443 with SSL
			// or 80 without. "8080" gives 8080, an empty field with SSL gives 443, and "99999"
			// parses but then fails the range check below.
			if (s.length() > 0 && s.length() < 6) g.peerPort = Integer.parseInt(s); else g.peerPort = g.peerUseSSL ? 443 : 80;
		}
		
		if (((RadioButton) findViewById(R.id.radioFTC)).isChecked()) g.eventInfo.series = "FTC";
		else if (((RadioButton) findViewById(R.id.radioFLL)).isChecked()) g.eventInfo.series = "FLL";
		else g.eventInfo.series = "FRC"; // Default

		boolean cancel = false;
		View focusView = null;

		// Check for a valid userName
		if (g.userName.length() == 0)
		{
			itemUserName.setError(getString(R.string.error_field_required));
			focusView = itemUserName;
		}
		
		else if (password.length() == 0)
		{
			itemPassword.setError(getString(R.string.error_field_required));
			focusView = itemPassword;
		}
		
		else if (g.role == null)
		{
			itemRole.setError(getString(R.string.error_field_required));
			focusView = itemRole;
		}
		
		else if (g.loginMode == G.loginOnline && g.serverAddress.length() == 0)
		{
			itemServerAddress.setError(getString(R.string.error_field_required));
			focusView = itemServerAddress;
		}
		
		else if (g.peerPort <= 0 || g.peerPort > 0xFFFF)
		{
			itemPeerPort.setError(getString(R.string.error_field_required));
			focusView = itemPeerPort;
		}
		
		if (focusView != null)
		{
			focusView.requestFocus();
			cancel = true;
		}
		
		if (cancel)
			return false;

		try
		{
			// SHA-1 gives a 20-byte digest, which NO_WRAP Base64 turns into a single 28-character
			// string ending in one '='.
			MessageDigest MD = MessageDigest.getInstance("SHA-1");
			MD.update(password.getBytes("UTF-8"));
			byte[] send_hash = MD.digest();
			g.password = Base64.encodeToString(send_hash, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		// userName here is the trimmed form value, which equals g.userName at this point.
		g.userDirName = g.homeDirName + "/" + userName;


		return true;
	}


	/*
	 * Signs in and fetches the event data on a worker thread; onPostExecute() handles the result on the UI thread.
	 */
	class UserLoginTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The fetch steps run in order, and any that returns 0 ends the sign-in with false.
			// The isCancelled checks between steps stop the work before the next network call
			// after onPause cancels the task.
			System.out.println("Login: UserLoginTask: starting");
			
			G.EventInfo ei = g.new EventInfo();
			int n = g.client.getEventInfo(ei, "");
			if (n == 0) return false;
			// ei.time is in seconds and is compared with the device clock; a gap over 86400
			// seconds in either direction, such as a device clock two days off, fails the sign-in.
			if (Math.abs(System.currentTimeMillis()/1000 - ei.time) > (24*3600))
			{
				Utilities.toast("Missing server assets: doodle");
				return false;
			}
			
			g.savePreferences();
			
			// A different event or series discards the saved game before the new event info is
			// copied in.
			if (!ei.eventName.equals(g.eventInfo.eventName) || !ei.series.equals(g.eventInfo.series))
			{
				g.resetPitGame();
			}

			// The version comparisons below run after this copy, so they compare ei against
			// g.eventInfo as copy() left it.
			g.eventInfo.copy(ei);

			// Teams are fetched when there is no list, an empty list, or a stored team version
			// that differs from the larger of the team and event versions.
			int ver = Math.max(ei.versions.teamList, ei.versions.eventList);
			if (g.teamList == null || g.teamList.size() == 0 || g.eventInfo.versions.teamList != ver)
			{
				if (isCancelled()) return false;
				if (g.client.getEventTeams() == 0) return false;

				// Remove any obsolete teams from watch list
				G.TeamList tl = g.new TeamList();
				// The watch list is rebuilt from the fresh team list, dropping teams that are no
				// longer in it and using the new Team objects.
				for (G.Team team : g.markedTeamList)
				{
					G.Team t1 = g.teamList.findTeam(team.teamNum);
					if (t1 != null) tl.add(t1);
				}
				g.markedTeamList = tl;
			}
			
			// Awards are fetched only for the three judge roles, when the server's award version
			// is nonzero and differs.
			if (g.role.test(Role.Judge | Role.JudgeAdvisor | Role.JudgeAssistant) && ei.versions.awardList != 0 && ei.versions.awardList != g.eventInfo.versions.awardList)
			{
				if (isCancelled()) return false;
				if (g.client.getAwards() == 0) return false;
			}
			
			// The bundled rubric files are loaded on every online sign-in, before the server
			// rubric fetches below.
			Utilities.loadRubricFile(R.raw.match_rubrics);
			Utilities.loadRubricFile(R.raw.pit_rubrics);
			
			// Outside web access, match rubrics are fetched when the role does not match
			// g.matchRubricsRole or when the versions differ.
			if (!g.isWebAccess() && (!g.role.test(g.matchRubricsRole)
					|| g.eventInfo.versions.matchRubrics != ei.versions.matchRubrics))
			{
				if (isCancelled()) return false;
				if (g.client.getMatchObserverRubrics() == 0) return false;
			}
			
			if (!g.isWebAccess() && g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager | Role.Team)
			&& (g.inspectorRubrics == null || g.inspectorRubrics.size() == 0
				|| ei.versions.inspectorRubrics != g.eventInfo.versions.inspectorRubrics))
			{
				if (isCancelled()) return false;
				if (g.client.getChecklist() == 0) return false;
			}
			
			// User groups are fetched only in server mode; the -1 versions set by validateEntries
			// force this after a user change.
			if (g.loginMode == G.loginOnline
				&& (ei.versions.userList != g.eventInfo.versions.userList || ei.versions.msgGroupList != g.eventInfo.versions.msgGroupList))
			{
				if (isCancelled()) return false;
				if (g.client.getUserGroups() == 0) return false;
			}

			if (ei.versions.pitMapXYList != g.eventInfo.versions.pitMapXYList)
			{
				if (isCancelled()) return false;
				// The result of the pit map fetch is not checked, so a failure here does not stop
				// the sign-in.
				g.client.getPitMapXY();
			}			

			if (isCancelled()) return false;
			if (g.inspectionMap.size() == 0) g.inspectionMap.initialize();
			G.GetUpdatePDU up = g.new GetUpdatePDU();
			// A failed update ends server sign-in, but web access continues without it; a
			// successful update is applied through processGetUpdate.
			n = g.client.getUpdate(up, "");
			if (n == 0)
			{
				if (!g.isWebAccess()) return false;
			}
			else Utilities.processGetUpdate(up, false);

			// A nonzero save code is kept in g.responseCode, so onPostExecute can report it
			// through cases 1, 2 and 3.
			g.responseCode = g.savePitGame();
			if (g.responseCode != 0) return false;

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			showProgress(false);
			System.out.println("onPostExecute: doInBackground completed=" + success);
			// On success the password field is cleared and the view jumps to the current match
			// before the role screen opens.
			if (success)
			{
				itemPassword.setText("");
				itemPassword.requestFocus();
				g.game.viewingMatch = g.game.currentMatch;
				g.game.viewingCurrentMatch = true;
				nextActivity();
			}
			else
			{
				// Maps the code to the field it concerns: 401 marks the password, 404 marks the
				// user name with the server text, 1001 to 1005 mark port, server or SSL, and any
				// other code marks the server and hints at the network. After the switch, every
				// failure also shows g.responseMsg in a toast.
				switch (g.responseCode)
				{
					case 401:
						itemPassword.setError(getString(R.string.error_incorrect_password));
						itemPassword.requestFocus();
						break;
						
					case 404:
						itemUserName.setError(g.responseMsg);
						itemUserName.requestFocus();
						break;
					
					case 1:
						Toast.makeText(act, "Password was erased", Toast.LENGTH_LONG).show();
						break;
						
					case 2:
						Toast.makeText(act, "Can't create GMS folders", Toast.LENGTH_LONG).show();
						break;

					case 3:
						Toast.makeText(act, "Can't write file", Toast.LENGTH_LONG).show();
						break;

					case 1001:
						itemPeerPort.setError(getString(R.string.error_bad_port));
						itemPeerPort.requestFocus();
						break;

					case 1002:
						itemServerAddress.setError(getString(R.string.error_no_server_response));
						itemServerAddress.requestFocus();
						break;

					case 1003:
					case 1004:
						itemPeerUseSSL.setError(getString(R.string.error_ssl_mismatch));
						itemPeerUseSSL.requestFocus();
						break;

					case 1005:
						itemServerAddress.setError(getString(R.string.error_ssl_mismatch));
						itemServerAddress.requestFocus();
						break;
						
					default:
						itemServerAddress.setError(g.responseMsg);
						itemServerAddress.requestFocus();
						if (!isNetworkAvailable()) Toast.makeText(act, "Network may not be available", Toast.LENGTH_LONG).show();
						break;
				}
				Toast.makeText(act, g.responseMsg, Toast.LENGTH_LONG).show();
			}
			authTask = null;
		}

		@Override
		protected void onCancelled()
		{
			showProgress(false);
			authTask = null;
		}
	}

	/**
	 * One listener serves both radio groups and tells them apart by id: the login-mode group shows
	 * or hides the whole server section, and the server-mode group shows or hides the address,
	 * port and SSL fields. The choices themselves are read only in validateEntries.
	 */
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			switch (group.getId())
			{
				case R.id.radioGroupLoginMode:
					System.out.println("onCheckedChangeListener: radioGroupLoginMode");
					(findViewById(R.id.linearLayoutServer)).setVisibility(checkedId == R.id.radioOnline? View.VISIBLE : View.GONE);
					break;
					
				case R.id.radioGroupServerMode:
					System.out.println("onCheckedChangeListener: radioGroupServerMode");
					(findViewById(R.id.linearLayoutServerInfo)).setVisibility(checkedId == R.id.radioUseServer? View.VISIBLE : View.GONE);
					break;
			}
			
		}
		
	};
	
	public void onClickLogin(View view)
	{
		if (validateEntries())
		{
			int tempLoginMode = g.loginMode;
			// A saved game that will not load with the hash blocks offline and web sign-in; server
			// sign-in continues, since the task fetches event data. g.loginMode is restored from
			// the form afterwards, so whatever loadPitGame leaves there does not choose the path.
			if (!g.loadPitGame(g.password) && tempLoginMode != G.loginOnline)
			{
				itemPassword.setError(getString(R.string.error_incorrect_password));
				itemPassword.requestFocus();
			}
			else 
			{
				g.loginMode = tempLoginMode;
				if (g.loginMode == G.loginOffline)
				{
					loginOffline();
				}
				else
				{
					loginOnline();
				}
			}
		}
	}
	
	// Use existing files for rubrics etc
	public void loginOffline()
	{
		itemPassword.setText(""); // Clear password
		itemPassword.requestFocus(); // Move focus to advance onto view screen
		
		g.game.viewingMatch = g.game.currentMatch;
		g.game.viewingCurrentMatch = true;
		Utilities.loadRubricFile(R.raw.match_rubrics);
		Utilities.loadRubricFile(R.raw.pit_rubrics);
		
		nextActivity();
	}
	
	// Authenticate with web or server and get updates
	public void loginOnline()
	{
		// Web sign-in first picks an event in SelectEvent, and onActivityResult starts the task;
		// the network check is only a warning, so sign-in goes ahead without a connection.
		if (authTask != null)
		{
			Toast.makeText(this, "Busy. Try again", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!isNetworkAvailable())
			Toast.makeText(this, "Network may not be available", Toast.LENGTH_LONG).show();
		itemLoginStatusMessage.setText(R.string.login_progress_signing_in);
		showProgress(true);
		if (g.isWebAccess())
		{
			startActivityForResult(new Intent(this, SelectEvent.class), SELECT_REQUEST);
		}
		else
		{
			authTask = new UserLoginTask();
			authTask.execute((Void) null);
		}
		
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// Both views are made visible so they can cross-fade; each end listener then sets the
			// final visibility, leaving only one of them on screen.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			itemLoginStatus.setVisibility(View.VISIBLE);
			itemLoginStatus
				.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						itemLoginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});

			itemLoginForm.setVisibility(View.VISIBLE);
			itemLoginForm
				.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						itemLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});
		}
		else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			itemLoginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
			itemLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports itself connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void nextActivity()
	{
		// NetTask always starts; NetUpdate starts only in server mode with auto-update. onResume
		// stops both when the user returns here.
		startService(new Intent(act, NetTask.class));
		if (g.loginMode == G.loginOnline && g.eventInfo.autoUpdate())
		{
			startService(new Intent(act, NetUpdate.class));
		}

		// Both registrations are undone in onResume; msgFileRegistered records the second.
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		registerReceiver(getMsgFileReceiver, new IntentFilter("com.elrodex.gms.NOTIFICATION.getMsgFile"));
		msgFileRegistered = true;
		
		Class<?> targetActivity = null;
		// The first matching role wins, so a role that passes both the judge and team tests opens
		// SelectPeriod. The notification is posted only when some role matched.
		if (g.role.test(Role.Judge | Role.JudgeAdvisor | Role.JudgeAssistant)) targetActivity = SelectPeriod.class;
		else if (g.role.test(Role.RobotInspector | Role.LeadRobotInspector | Role.InspectionManager)) targetActivity = PitMap.class;
		else if (g.role.test(Role.MatchObserver | Role.FTA | Role.Team)) targetActivity = MatchObserver.class;
		else if (g.role.test(Role.MatchAnnouncer)) targetActivity = MatchAnnouncer.class;
		else if (g.role.test(Role.QueueManager))
		{
			targetActivity = QueueManager.class;
			Toast.makeText(this, "Please be patient, preparing schedule screen...", Toast.LENGTH_SHORT).show();
		}
		
		if (targetActivity != null)
		{
			g.nfcAdapter = Utilities.getNfcAdapter(act);
			
			Intent intent1 = new Intent(g, NotificationHandler.class);
			intent1.setAction("Resume");
			// Both PendingIntents use request code 1001, but their actions differ, so Android
			// keeps them as two separate intents.
			PendingIntent tap = PendingIntent.getActivity(g, 1001, intent1, 0);
			
			intent1 = new Intent(g, NotificationHandler.class);
			intent1.setAction("Logout");
			PendingIntent logout = PendingIntent.getActivity(g, 1001, intent1, 0);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "GMSrunning");
			builder
				.setContentTitle("GMS is running")
				.setContentText("Touch to resume or pull down to logout of GMS")
				.setSmallIcon(R.drawable.ic_droid)
				.setDefaults(Notification.DEFAULT_ALL)
				.setStyle(new NotificationCompat.BigTextStyle().bigText("Touch to resume or pull down to logout of GMS"))
				.setContentIntent(tap)
				.setOngoing(true)
				.setPriority(0)
				.addAction(R.drawable.ic_logout, "Logout", logout);
			
			// From API 26 a notification needs a channel; this id matches the one given to the
			// builder, and repeating the call for an existing channel does not create another.
			if (Build.VERSION.SDK_INT >= 26)
			{
				NotificationChannel channel = new NotificationChannel("GMSrunning", "GMS is running", NotificationManager.IMPORTANCE_HIGH);
			    channel.setDescription("Indicates that a GMS synchronization process is running in the background");
			    channel.canShowBadge();
			    channel.setShowBadge(true);
			    g.notificationManager.createNotificationChannel(channel);
			    
			}
			
			g.notificationManager.notify(41, builder.build());
		}
		
		Intent intent = new Intent(act, targetActivity);
		// CLEAR_TOP removes activities above the target if it is already in the task; the LOGIN
		// extra tells the target it was opened by a sign-in.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.elrodex.gms.extra.LOGIN", true);
		startActivity(intent);
	}
	
	private BroadcastReceiver getMsgFileReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The "Data" extra names a message file; a known message is queued and playback is
			// started, and an unknown name is ignored.
			String fn = intent.getStringExtra("Data");
			G.Message m = g.messageList.findByFilename(fn);
			System.out.println("Login: getMsgFile getMsgFileReceiver " + fn + " " + m);
			if (m != null)
			{
				//play msg
				g.msgPlayQueue.add(m);
				MediaButtonReceiver.playNextMessage();
			}
		}
	};
	
    private DialogInterface.OnClickListener dialogButton = new DialogInterface.OnClickListener()
    {
		public void onClick(DialogInterface dialog, int which)
		{
			// "Wipe all" deletes the subfolders of the home folder, resets preferences and the
			// game, and closes this screen.
			if (which == AlertDialog.BUTTON_POSITIVE)
			{	
				Utilities.deleteSubdirs(new File(g.homeDirName));
				g.resetPreferences();
				g.resetPitGame();
				finish();
			}
			if (which == AlertDialog.BUTTON_NEUTRAL && g.userName.length() > 0)
			{
				// "Wipe user" rebuilds the user folder path from the name read in
				// onOptionsItemSelected and deletes only that folder, keeping preferences.
				g.userDirName = g.homeDirName + "/" + g.userName;
				Utilities.deleteDir(new File(g.userDirName));
				g.resetPitGame();
			}
		}
    };
}
