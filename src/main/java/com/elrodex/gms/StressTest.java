/*
 * Runs a repeating network load test and shows running network statistics. Start reads the timing
 * and file-size fields, writes a file of random bytes, and queues the first checked call. Each
 * completion broadcast for the call in progress makes the receiver pick the next checked call and
 * queue it after a jittered delay: breathTime within a cycle, cycleTime when the sequence wraps.
 * iTest is the shared cursor, and Pause stops the chain by setting it to -1. The gzip option bit
 * is cleared while the screen is visible.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class StressTest extends Activity {

	private static Activity act;
	private static G g;
	
	/**
	 * These names serve as both the NOTIFICATION action suffixes the receiver listens for and the
	 * function names sent in each request; their order must match itemsCheckboxes.
	 */
	private String clientCalls[] = {"getEventTeams", "getUserGroups", "getUpdate", "postFile", "getFile"};

	private TextView itemStats;
	private ScrollView itemTests;
	private CheckBox itemGetEventTeams, itemGetUpdate, itemBoxGetUserGroups, itemPostNotesFile, itemGetNotesFile;
	private CheckBox itemsCheckboxes[];
	private ProgressBar itemProgressBar;
	private EditText	itemBreathTime, itemCycleTime, itemFileSize;
	
	/**
	 * breathTime is the delay in ms between calls inside one cycle; cycleTime is the delay after a
	 * cycle's last checked call; averageCycleDur is in ms per completed cycle.
	 */
	private int breathTime = 100, cycleTime = 200, totalCycles = 0, averageCycleDur = 0;
	private long cycleStartTOD = 0;
	
	/**
	 * Index into clientCalls of the call awaiting completion, or -1 when idle or paused; the
	 * receiver acts only while it is 0 or more.
	 */
	private int iTest = -1;
	
	private String fileName;
	private File notesFile;

	private int optionBits;
	private int fileSize = 0x200000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stress_test);

		g = (G) this.getApplicationContext();
		act = this;
		
		// Restores the timing values and cycle count and reloads the game data with the saved
		// password; fileSize is not saved, so it falls back to 0x200000.
		if (savedInstanceState != null) {
			breathTime = savedInstanceState.getInt("breathTime");
			cycleTime = savedInstanceState.getInt("cycleTime");
			totalCycles = savedInstanceState.getInt("totalCycles");
			g.password = savedInstanceState.getString("password");
			g.loadPitGame(g.password);
			System.out.println("StressTest: onCreate restored: " + g.teamList.size());
		}

		itemStats = (TextView) findViewById(R.id.textViewStats);
		itemTests = (ScrollView) findViewById(R.id.scrollViewTests);
		itemGetEventTeams = (CheckBox) findViewById(R.id.checkBoxGetEventTeams);
		itemGetUpdate = (CheckBox) findViewById(R.id.checkBoxGetUpdate);
		itemBoxGetUserGroups = (CheckBox) findViewById(R.id.checkBoxGetUserGroups);
		itemPostNotesFile = (CheckBox) findViewById(R.id.checkBoxPostNotesFile);
		itemGetNotesFile = (CheckBox) findViewById(R.id.checkBoxGetNotesFile);
		itemProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

		// iTestNext uses one index for both arrays, so this order must stay the same as
		// clientCalls.
		itemsCheckboxes = new CheckBox[] {itemGetEventTeams, itemBoxGetUserGroups, itemGetUpdate, itemPostNotesFile, itemGetNotesFile};

		itemBreathTime = (EditText) findViewById(R.id.editTextBreathTime);
		itemCycleTime = (EditText) findViewById(R.id.editTextCycleTime);
		itemFileSize = (EditText) findViewById(R.id.editTextFileSize);
		
		// Other roles see only the stats and Reset; displayStats tests this visibility to leave
		// out the status line.
		if (! g.role.test(Role.LeadRobotInspector | Role.RobotInspector | Role.FTA)) {
			itemTests.setVisibility(View.GONE);
			((Button) findViewById(R.id.buttonStart)).setVisibility(View.GONE);
			((Button) findViewById(R.id.buttonPause)).setVisibility(View.GONE);
		}

		itemBreathTime.setText(Integer.toString(breathTime));
		itemCycleTime.setText(Integer.toString(cycleTime));
		itemFileSize.setText(Integer.toString(fileSize));
		
		// Progress is set to iTest, which runs 0..4, so the last call fills the bar.
		itemProgressBar.setMax(clientCalls.length-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("StressTest: onStart");

		// One receiver covers the five function actions plus Error; the single unregisterReceiver
		// in onStop removes all six.
		for (String s : clientCalls)
			registerReceiver(receiver, new IntentFilter( "com.elrodex.gms.NOTIFICATION." + s));

		registerReceiver(receiver,
				new IntentFilter( "com.elrodex.gms.NOTIFICATION.Error"));

		displayStats();
		// The gzip bit of the event option bits is cleared only while this screen is visible.
		// onStop restores the saved value.
		optionBits = g.eventInfo.optionBits;
		g.eventInfo.optionBits &= ~G.EventInfo.GZIPENABLE;
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("StressTest: onStop");
		unregisterReceiver(receiver);
		g.eventInfo.optionBits = optionBits;
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		System.out.println("Messages: onSaveInstanceState");
	    super.onSaveInstanceState(savedState);
	    savedState.putInt("breathTime", breathTime);
	    savedState.putInt("cycleTime", cycleTime);
	    savedState.putInt("totalCycles", totalCycles);
	    // Saving the password lets onCreate reload the data through loadPitGame after the activity
	    // is recreated.
	    savedState.putString("password", g.password);
		g.savePitGame();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return(MenuBar.onCreateOptionsMenu(act, menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return(MenuBar.onOptionsItemSelected(act, item));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MenuBar.onActivityResult(act, requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonStart:
			startTest();
			break;

		case R.id.buttonReset:
	    	// Only Reset zeroes totalCycles; starting again keeps the count.
	    	totalCycles = 0;
			g.netStats = g.new NetStats();
			displayStats();
			break;

		case R.id.buttonPause:
			// Later completions no longer match because iTest is negative, so nothing more is
			// queued; a request already queued still runs.
			iTest = -1;
			break;
		}
	}

	// Handle response from the service
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra("Function");
			int millis;
			
			System.out.println("StressTest: receiver: " + status);

			// Only a completion of the expected call moves the test on; Error broadcasts and
			// completions after Pause just refresh the stats.
			if (iTest >= 0 && status.equals(clientCalls[iTest])) {
				int iLast = iTest;
				iTestNext();
				if (iTest >= 0) {
					// A higher next index means the same cycle continues. An equal or lower one
					// means the sequence wrapped: with calls 0 and 2 checked, finishing 2 gives
					// next 0, so cycleTime is used and one cycle is counted.
					millis = (iTest > iLast) ? breathTime : cycleTime;
					if (iTest <= iLast) {
						++totalCycles;
						// Averaged over all time since Start: 3 cycles in 9000 ms gives 3000.
						averageCycleDur = (int) ((System.currentTimeMillis() - cycleStartTOD) / totalCycles);
					}
					// Adds about ±10% jitter. 200 gives delta 20 and nextInt(40)-20, so 180..219
					// ms. The delta check is needed because nextInt(0) throws for delays under 10.
					if (millis > 0) {
						int delta = millis / 10;
						if (delta > 0)
							millis += new Random().nextInt(delta*2) - delta;
					}
					itemProgressBar.setProgress(iTest);
					// getUpdate is sent with an empty file name; every other call uses the test
					// file.
					new NetTask.NetRequest(clientCalls[iTest], clientCalls[iTest].equals("getUpdate") ? "" : fileName).insert(millis);
				}
			}

			displayStats();
		}
	};

	private void displayStats() {
	    String maxTime = "";
		// A zero maxTimeTOD means no maximum has been recorded, so the time stays blank.
		if (g.netStats.maxTimeTOD != 0) {
			Date date = new Date(g.netStats.maxTimeTOD);
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a",
					Locale.getDefault());
			maxTime = sdf.format(date);
		}
		int timeWait = 0, timeCalls = 0, szIn = 0, szOut = 0, rateIn = 0, rateOut = 0;
		// Both guards prevent division by zero, and the integer division truncates the averages.
		if (g.netStats.totalCalls > 0) {
			timeWait = g.netStats.totalWait / g.netStats.totalCalls;
			timeCalls = g.netStats.totalTime / g.netStats.totalCalls; 
			szIn = g.netStats.totalIn / g.netStats.totalCalls;
			szOut = g.netStats.totalOut / g.netStats.totalCalls;
		}
		// Bytes per millisecond of wait equals thousands of bytes per second, so 50000 bytes over
		// 100 ms shows 500.
		if (g.netStats.totalWait > 0) {
			rateIn = g.netStats.totalIn / g.netStats.totalWait;
			rateOut = g.netStats.totalOut / g.netStats.totalWait;
		}
	    String msg;
        msg = "Total calls: " + Integer.toString(g.netStats.totalCalls);
		msg += ";  Total failures: " + Integer.toString(g.netStats.totalErrors);
		msg += "\nTotal cycles: " + Integer.toString(totalCycles);
		msg += ", Average time " + Integer.toString(averageCycleDur) + " ms";
		msg += "\nTotal bytes in: " + Integer.toString(g.netStats.totalIn);
		msg += ";  out: " + Integer.toString(g.netStats.totalOut) + " (excluding gzip data)\n\n";
        msg += "Average size in: " + Integer.toString(szIn);
		msg += ";  out: " + Integer.toString(szOut);
        msg += " Bytes\nAverage rate in: " + Integer.toString(rateIn);
		msg += " KB/s;  out: " + Integer.toString(rateOut);
        msg += " KB/s\nAverage time: wait: " + Integer.toString(timeWait);
        msg += " ms; call: " + Integer.toString(timeCalls);
		msg += " ms\nMax wait time: " + Integer.toString(g.netStats.maxTime);
		msg += " ms at " + maxTime;

		if (itemTests.getVisibility() != View.GONE) {
			if (iTest < 0)
				msg += "\nPaused";
			else
				msg += "\nCompleted function: " + clientCalls[iTest];
		}

		itemStats.setText(msg);
	}

	/**
	 * Steps cyclically from the current index, so -1 lands on the first checked call. The loop
	 * runs five times, so a lone checked call comes back to itself: from 4 it visits 0,1,2,3,4.
	 * Returns false with iTest -1 when none are checked.
	 */
	private boolean iTestNext() {
		for (int i = 0; i < clientCalls.length; i++) {
			iTest = ++iTest % clientCalls.length;
			if (itemsCheckboxes[iTest].isChecked())
				return (true);
		}
		iTest = -1;
		return (false);
	}
	
	private void startTest() {
		// An empty field keeps the previous value; non-numeric text makes parseInt throw
		// NumberFormatException.
		String breathTxt = itemBreathTime.getText().toString().trim();
		if (breathTxt.length() > 0)
			breathTime = Integer.parseInt(breathTxt);
		String cycleTxt = itemCycleTime.getText().toString().trim();
		if (cycleTxt.length() > 0)
			cycleTime = Integer.parseInt(cycleTxt);
		String fileSizeTxt = itemFileSize.getText().toString().trim();
		if (fileSizeTxt.length() > 0)
			fileSize = Integer.parseInt(fileSizeTxt);
		if (! iTestNext()) {
			Toast.makeText(this, "No test selected", Toast.LENGTH_LONG).show();
			return;
		}

		// The file must exist before the first request is queued. The same fileName is passed to
		// every later request but getUpdate.
		createFile();
		cycleStartTOD = System.currentTimeMillis();
		// The first request goes out with no delay; the receiver queues every later one.
		new NetTask.NetRequest(clientCalls[iTest], null, clientCalls[iTest].equals("getUpdate") ? "" : fileName).insert(0);
	}
	
	private void createFile() {
		// A failed mkdirs is only logged.
		File notesDir = new File(g.userDirName, "notes");
		if (!notesDir.exists()) {
			if (!notesDir.mkdirs())
				System.out.println("Can't create directory " + notesDir);
		}
		fileName = "notes/" + g.userName + ".Stress.test";
		notesFile = new File(g.userDirName, fileName);
		// If the file can't be created, the method returns without writing.
		if (!notesFile.exists()) {
			try {
				notesFile.createNewFile();
			} catch (Exception ex) {
				System.out.println("createFile Exception " + ex);
				return;
			}
		}
		// FileOutputStream truncates, so each Start rewrites fileSize fresh random bytes in
		// chunks: 2500 gives 1024, 1024, 452. Zero or a negative size leaves the file empty.
		try (FileOutputStream out = new FileOutputStream(notesFile)) {
			byte buf[] = new byte[1024];
			Random rand = new Random();
			int bytesLeft = fileSize, bytesBuf;
			while (bytesLeft > 0) {
				bytesBuf = 0;
				while (bytesBuf < buf.length && bytesBuf < bytesLeft)
					buf[bytesBuf++] = ((byte) rand.nextInt(256));
				out.write(buf, 0, bytesBuf);
				bytesLeft -= bytesBuf;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
