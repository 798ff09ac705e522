/*
 * Boots the app under Robolectric from the package's launch intent, so whichever activity the
 * manifest marks as launcher is the one started. After setup and a drained main looper, it walks
 * the window's view tree and prints each visible non-empty text, or the hint of an empty field. It
 * then measures, lays out and draws the decor view at a fixed 480x800 and writes the bitmap as a
 * PNG named after the activity class.
 */
package com.elrodex.gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would (README: mvn -q test -Dtest=AppStart): resolves the
 * manifest's launcher activity, brings it to resumed, prints the texts on screen and writes a
 * screenshot to target/screens/. Not matched by surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The launch intent's component names the launcher activity, and the test loads that class
		// by name.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elrodex.gms");
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Runs the tasks posted during setup, so the printed texts and the screenshot show the
		// settled screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + cls.getSimpleName() + ": " + activity.getTitle());
		printTexts(root);
		// EXACTLY pins the decor view to 480x800, so the screenshot size does not depend on the
		// device configuration.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, cls.getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View v) {
		// A hidden view is skipped along with its whole subtree; INVISIBLE and GONE both count as
		// hidden.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String s = tv.getText().toString();
			if (s.length() == 0 && tv.getHint() != null) s = "[" + tv.getHint() + "]";
			if (s.length() > 0) System.out.println("  " + v.getClass().getSimpleName() + ": " + s);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
		}
	}
}
