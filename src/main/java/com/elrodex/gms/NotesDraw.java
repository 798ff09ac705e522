/*
 * Lets the user draw black finger strokes on a full-screen view and saves the result as a PNG.
 * onCreate reads the "input" and "output" extras and picks a background bitmap: the compliance
 * drawable for the literal TeamComplianceStatement, a decoded file when the input path names an
 * existing file, and none otherwise. It then adds a DrawView that fills the notes layout. DrawView
 * keeps each stroke as a Path and repaints the background and all strokes after every touch event.
 * save renders the same drawing into a new bitmap and writes it to the output path.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Drawing surface for a note: finger strokes over a white page, over the picture named by the
 * "input" extra, or over the compliance statement. Save writes the drawing as a PNG to the
 * "output" extra and returns RESULT_OK; Back cancels.
 */
public class NotesDraw extends Activity {
	private Activity act;
	private DrawView drawView;
	/**
	 * Comes from the "output" extra and is opened directly by save, so a null or unwritable path
	 * ends in the catch and only shows a toast.
	 */
	private String outputFileName;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes_draw);
		act = this;

		String input = getIntent().getStringExtra("input");
		outputFileName = getIntent().getStringExtra("output");
		Bitmap background = null;
		// The constant comes first in equals, so a missing extra (null) falls through to the file
		// check without an exception.
		if ("TeamComplianceStatement".equals(input)) {
			background = BitmapFactory.decodeResource(getResources(), R.drawable.compliance);
		} else if (input != null && new File(input).isFile()) {
			background = BitmapFactory.decodeFile(input);
		}
		drawView = new DrawView(act, background);
		((ViewGroup) findViewById(R.id.relativeLayoutNotes)).addView(drawView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.pen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Touch drawing works only while penDown is true, and DrawView starts with it
				// true.
				drawView.penDown = true;
			}
		});
		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawView.clear();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		try {
			FileOutputStream out = new FileOutputStream(outputFileName);
			// PNG is lossless, so the quality argument has no effect. render paints white, then
			// the scaled background, then every stroke.
			drawView.render().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The result is set and the activity finishes only after the write completes; any
			// exception skips both and leaves the drawing on screen.
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			Toast.makeText(act, "Drawing not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// Back gives RESULT_CANCELED, which makes Notes delete the output file
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	static class DrawView extends View {
		private Bitmap background;
		private ArrayList<Path> strokes = new ArrayList<Path>();
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		boolean penDown = true;

		DrawView(Context context, Bitmap background) {
			super(context);
			this.background = background;
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		void clear() {
			strokes.clear();
			invalidate();
		}

		public boolean onTouchEvent(MotionEvent event) {
			// Returning false leaves the event unhandled, so no stroke starts and the rest of that
			// gesture is not delivered here.
			if (!penDown) return false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each ACTION_DOWN starts a new Path, and MOVE and UP extend only the latest one,
				// so separate strokes are never joined by a line.
				Path path = new Path();
				path.moveTo(event.getX(), event.getY());
				strokes.add(path);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The size check covers a MOVE or UP that arrives when no stroke has been started
				// yet.
				if (strokes.size() > 0) strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
				break;
			}
			invalidate();
			return true;
		}

		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			if (background != null) {
				// A single scale fits the whole bitmap inside the view, anchored at the top left.
				// For example, a 1000x2000 background in a 500x800 view gives min(0.5, 0.4) = 0.4,
				// so it is drawn at 400x800.
				float scale = Math.min((float) getWidth() / background.getWidth(), (float) getHeight() / background.getHeight());
				// save and restore confine the scale to the background; the strokes are recorded
				// in unscaled view coordinates.
				canvas.save();
				canvas.scale(scale, scale);
				canvas.drawBitmap(background, 0, 0, null);
				canvas.restore();
			}
			for (Path path : strokes) canvas.drawPath(path, paint);
		}

		// The drawing at the view's size, or at the background's size before the first layout
		Bitmap render() {
			// Before the view has a size, the output uses the background's size, or 480x640 when
			// there is no background.
			int w = getWidth() > 0 ? getWidth() : background != null ? background.getWidth() : 480;
			int h = getHeight() > 0 ? getHeight() : background != null ? background.getHeight() : 640;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// A view with width 0 would make onDraw compute a zero scale and hide the background;
			// laying it out at w x h first gives the on-screen drawing.
			if (getWidth() == 0) layout(0, 0, w, h);
			draw(canvas);
			return bitmap;
		}
	}
}
