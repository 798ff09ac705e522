/*
 * Touch listener that feeds every event to a GestureDetector and turns flings, double taps and
 * long presses into callbacks that do nothing here. Subclasses override the ones they need. A
 * fling must pass both a distance and a speed threshold along its dominant axis. It then fires the
 * axis callback first and the direction callback second.
 */
package com.elrodex.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

	public final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Activity c) {
		gestureDetector = new GestureDetector(c, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		System.out.println("Utilities.onSwipeTouchListener: onTouch");
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			// Calling performClick on finger-up keeps click listeners and accessibility click
			// handling working for views that use this listener.
			v.performClick();
		}
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}

	public void onSwipeHorizontal() {
	}
	
	public void onSwipeVertical() {
	}
	
	public void onDoubleTap() {
	}
	
	public void onLongPress() {
	}

	public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Minimum travel in pixels and minimum fling speed in pixels per second along the dominant
		 * axis.
		 */
		private static final int SWIPE_THRESHOLD = 400;
		private static final int SWIPE_VELOCITY_THRESHOLD = 600;
		
		@Override
		public boolean onDown(MotionEvent e) {
			System.out.println("Utilities.onSwipeTouchListener: onDown");
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			System.out.println("Utilities.onSwipeTouchListener: onDoubleTap");
			OnSwipeTouchListener.this.onDoubleTap();
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			System.out.println("Utilities.onSwipeTouchListener: onLongPress");
			OnSwipeTouchListener.this.onLongPress();
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Any exception while measuring is printed, and the fling is reported as unhandled.
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger displacement picks the axis; equal magnitudes count as vertical. For
				// example, diffX -500, diffY 100 and velocityX -800 clear both thresholds and call
				// onSwipeHorizontal, then onSwipeLeft.
				if (Math.abs(diffX) > Math.abs(diffY)) {		// horizontal fling
					System.out.println("Utilities.onSwipeTouchListener: onSwipeHorizontal: diffX=" + diffX + ", velocityX=" + velocityX);
					if ((Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
						onSwipeHorizontal();
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {		// vertical fling
					System.out.println("Utilities.onSwipeTouchListener: onSwipeVertical: diffY=" + diffY + ", velocityY=" + velocityY);
					if ((Math.abs(diffY) > SWIPE_THRESHOLD) && (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)) {
						onSwipeVertical();
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			// The result is false even when a swipe callback ran.
			return false;
		}
		
	}
}
