/*
 * Reads the files in the archive folder under the current user's folder and shows one tappable row
 * per file, with its name and modification time. Tapping a row opens a confirm dialog. Restore
 * copies the file over state.txt in the same user folder and closes the screen on success; an
 * IOException shows a toast and keeps the list open. When the folder is missing or empty, only a
 * title line is shown.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the states that G.archive kept for the user named on the Login screen, newest first.
 * The chosen one is copied byte for byte over state.txt, so the next login loads it.
 */
public class RestoreState extends Activity {
	private G g;
	private Activity act;
	private File userDir;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_state);
		g = (G) getApplicationContext();
		act = this;
		userDir = new File(g.homeDirName + "/" + g.userName);

		TextView title = (TextView) findViewById(R.id.textViewTitle);
		TableLayout table = (TableLayout) findViewById(R.id.tableLayout);
		// listFiles returns null when the archive folder does not exist, so that case is handled
		// together with an empty folder.
		File[] files = new File(userDir, "archive").listFiles();
		if (files == null || files.length == 0) {
			title.setText("No archived states for user " + g.userName);
			return;
		}
		title.setText("Archived states of user " + g.userName + ", newest first");
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				// The arguments are compared as (b, a), so the larger, newer timestamp sorts
				// first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		// hh is the 12-hour clock hour and is paired with the a (AM/PM) marker. The device locale
		// sets the month name.
		SimpleDateFormat fmt = new SimpleDateFormat("MMM d, hh:mm:ss a", Locale.getDefault());
		// The loop variable is final so that each row's listener captures and restores its own
		// file.
		for (final File file : files) {
			TableRow row = new TableRow(act);
			TextView tv = new TextView(act);
			tv.setText(file.getName() + "   (" + fmt.format(new Date(file.lastModified())) + ")");
			tv.setPadding(10, 20, 10, 20);
			tv.setTextSize(18);
			row.addView(tv);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					confirmRestore(file);
				}
			});
			table.addView(row);
		}
	}

	private void confirmRestore(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("Restore State");
		builder.setMessage("Replace the current state of " + g.userName + " with " + file.getName() + "?");
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					copy(file, new File(userDir, "state.txt"));
					Toast.makeText(act, "State restored from " + file.getName(), Toast.LENGTH_SHORT).show();
					finish();
				} catch (IOException e) {
					Toast.makeText(act, "Restore failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.create();
		builder.show();
	}

	private static void copy(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(target);
		byte[] buf = new byte[8192];
		// read returns -1 at end of stream, so the loop stops on any non-positive count.
		// FileOutputStream truncates the target first, so no bytes of the old state.txt remain.
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		out.close();
		in.close();
	}
}
