package com.elrodex.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Toast;

import com.elrodex.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the headset button and holds one shared recorder and one shared player in static fields,
 * so there is at most one of each. init() must run before any broadcast arrives, or g is null.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

	private static MediaRecorder recorder;
	private static MediaPlayer player;
	private static G g;
	private static Timer beepTimer;
	private static ToneGenerator toneG;

	private static String messageFilename;
	private static long startRecordingTime;
	private static long beepMsgEnd;

	/**
	 * This is needed to get the G instance
	 * 
	 * @param g
	 *            : the instance of the G structure
	 */
	public static void init(G g) {
		MediaButtonReceiver.g = g;
	}

	/**
	 * Media button receiver
	 * 
	 * @param context
	 *            : context
	 * @param intent
	 *            : the received intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("MediaButtonReceiver: intent=" + intent);
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = (KeyEvent) intent
				.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		int keycode = event.getKeyCode();
		int action = event.getAction();

		System.out
				.println("MediaButtonReceiver: keycode=" + keycode + ", action=" + action);
		// Acts only on ACTION_UP, so one press toggles once even though both down and up are
		// delivered. Nothing happens until a password is set.
		if (keycode == KeyEvent.KEYCODE_HEADSETHOOK
				&& action == KeyEvent.ACTION_UP && g.password.length() > 0) {
			// Headset button is pressed
			recordButtonPressed();
		}
	}

	/**
	 * Are we playing?
	 * 
	 * @return true if we are playing a message
	 */
	public static boolean isPlaying() {
		return player != null;
	}

	/**
	 * Are we recording?
	 * 
	 * @return true if we are recording a message
	 */
	public static boolean isRecording() {
		return recorder != null;
	}

	/**
	 * Button is pressed
	 */
	public static void recordButtonPressed() {
		// Priority order: while playing, a press skips to the next queued message. While
		// recording, it stops and posts. Otherwise it starts a new recording.
		if (isPlaying()) {
			stopPlayer();
			playNextMessage();
		} else if (isRecording()) {
			// Must run before postMessage, which needs the finished file and still uses
			// messageFilename and startRecordingTime.
			endMessage();
			postMessage();
			Utilities.sendNotify("recordButtonPressed", "off");
		} else {
			Utilities.sendNotify("recordButtonPressed", startMessage() ? "on" : "off");
		}
	}

	/**
	 * Start message recording
	 * 
	 * @return true, if successful
	 */
	public static boolean startMessage() {
		if (g.loginMode == G.loginUseWeb) {
			Toast.makeText(g, "Messages can be recorded only when online",
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (g.destGroup == null) {
			Toast.makeText(g, "Please select message address",
					Toast.LENGTH_LONG).show();
			return false;
		}
		// Discards any recording in progress and silences playback, so the microphone never
		// records over a playing message.
		cancelMessage();
		stopPlayer();
		startRecording();
		Toast.makeText(g, "Start Recording", Toast.LENGTH_SHORT).show();
		return isRecording();
	}

	/**
	 * End message recording
	 * 
	 * @return true if successful
	 */
	public static boolean endMessage() {
		if (!isRecording())
			return false;

		stopRecording();
		return true;
	}

	/**
	 * Cancel message recording
	 */
	public static void cancelMessage() {
		if (isRecording()) {
			stopRecording();
			deleteMessage();
		}
	}

	/**
	 * Delete a message
	 */
	private static void deleteMessage() {
		File file = new File(g.messageFile(messageFilename));
		file.delete();
		Toast.makeText(g, "Message cancelled.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Post a message after filling out required fields
	 */
	private static G.Message postMessage() {
		// Anything shorter than one second counts as an accidental double press and is deleted,
		// not posted. Example: presses 800 ms apart give duration 800, so nothing is posted.
		int duration = (int) (System.currentTimeMillis() - startRecordingTime);
		if (duration < 1000) {
			deleteMessage();
			return null;
		}
		File file = new File(g.messageFile(messageFilename));

		// Fill out message information
		G.Message m = g.new Message();
		// Seconds since the epoch, truncated to int.
		m.sid = (int) (System.currentTimeMillis() / 1000);
		m.type = "audio";
		m.sender = g.userList.findByUserId(g.userName);
		m.destGroup = g.destGroup;
		m.destUser = g.destUser;
		m.duration = duration;
		m.filesize = (int) file.length();
		m.filename = messageFilename;
		Toast.makeText(g, "Done Recording", Toast.LENGTH_SHORT).show();
		new NetTask.NetRequest("postMessage", m).insert(0);
		return m;
	}

	/**
	 * Start recording into a new message file
	 */
	private static void startRecording() {
		// User name plus millisecond timestamp keeps file names distinct, e.g.
		// "bob.1700000000123.mp4".
		messageFilename = g.userName + "." + System.currentTimeMillis() + ".mp4";
		String messagePath = g.messageFile(messageFilename);
		System.out.println("startRecording: " + messagePath);
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(messagePath);
		// The group duration is in seconds. For example, 30 gives a limit of 30000 ms.
		recorder.setMaxDuration(g.destGroup.duration * 1000); // in millis
		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);

		// Set up recorder beeps
		if (g.alertOnRecord) {
			Vibrator v = (Vibrator) g.getSystemService(
					Context.VIBRATOR_SERVICE);
			// A 300 ms vibration marks the start. The first beep follows 100 ms later.
			v.vibrate(300);
			beepTimer = new Timer();
			beepTimer.schedule(new BeepTask(), 100);
			// Same end time as the recorder limit, so BeepTask can count down to it.
			beepMsgEnd = System.currentTimeMillis() + g.destGroup.duration
					* 1000;
		}
		startRecordingTime = System.currentTimeMillis();
		try {
			recorder.prepare();
			recorder.start();
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			// Nothing is recorded: the recorder is let go, the beeps stop and the file is dropped
			recorder.release();
			recorder = null;
			stopRecording();
			deleteMessage();
		}
	}

	/**
	 * In case of problem with recorder display a toast
	 */
	private static MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			Toast.makeText(g, "Error: " + what + ", " + extra, Toast.LENGTH_SHORT)
					.show();
			stopRecording();
			deleteMessage();
			Utilities.sendNotify("recordButtonPressed", "off");
		}
	};

	/**
	 * Handles info events from the recorder, such as the recording limit
	 */
	private static MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			System.out.println("infoListener: " + what + " " + extra);
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				Toast.makeText(g,
						"Warning: Recording limit reached",
						Toast.LENGTH_SHORT).show();
				// A recording that reaches the limit is deleted, not posted.
				stopRecording();
				deleteMessage();
				Utilities.sendNotify("recordButtonPressed", "off");
			} else {
				Toast.makeText(g, "Warning: " + what + ", " + extra,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Stop Recording
	 */
	private static synchronized void stopRecording() {
		System.out.println("stopRecording: recorder=" + recorder);
		if (isRecording()) {
			recorder.stop();
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		if (beepTimer != null) {
			beepTimer.cancel();
			beepTimer = null;
		}
		// Playback of queued messages waits while recording. Once the recorder is nulled, this
		// resumes the queue.
		playNextMessage();
	}

	/**
	 * play a recorded message
	 * 
	 * @param filename
	 *            : file name to be played
	 */
	public static void playRecording(final String filename) {
		// Only one player exists. Any current playback is stopped and released first.
		stopPlayer();
		player = new MediaPlayer();
		try {
			System.out.println("playRecording: " + filename + ", "
					+ g.messageFile(filename));
			player.setDataSource(g.messageFile(filename));
			player.prepare();
			player.start();
			player.setOnCompletionListener(onCompletionListenerPlayer);
			player.setOnErrorListener(onErrorListenerPlayer);
		} catch (Exception e) {
			e.printStackTrace();
			// A player that could not start is let go, as at completion
			onCompletionListenerPlayer.onCompletion(player);
		}
	}

	/**
	 * Stop playing the message
	 */
	public static void stopPlayer() {
		System.out.println("stopPlayer: " + player);
		if (isPlaying()) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
	}

	/**
	 * 
	 * This will play the next message from the play queue. it will also mark
	 * the message as being read.
	 */
	public static void playNextMessage() {
		// Plays only when idle and logged in. It takes the head of the queue and sets the heard
		// bit of flags to mark the message read.
		if (!isPlaying() && !isRecording() && g.password.length() > 0
				&& g.msgPlayQueue.size() > 0) {
			G.Message m = g.msgPlayQueue.remove(0);
			m.flags |= G.Message.heard; // read flag
			MediaButtonReceiver.playRecording(m.filename);
		}
	}

	/**
	 * OnCompletionListenerPlayer
	 */
	private static MediaPlayer.OnCompletionListener onCompletionListenerPlayer = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			System.out.println("onCompletionListenerPlayer: completed " + mp
					+ ", player " + player);
			// Nulling the player makes isPlaying() false, which playNextMessage requires before it
			// starts the next message.
			player.release();
			player = null;
			playNextMessage();
		}
	};

	/**
	 * OnErrorListener
	 */
	private static MediaPlayer.OnErrorListener onErrorListenerPlayer = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			System.out.println("OnErrorListener Error: " + what + ", " + extra);
			// Returning true marks the error as handled, so MediaPlayer does not call the
			// completion listener for it; it is let go here as at completion.
			onCompletionListenerPlayer.onCompletion(mp);
			return true;
		}
	};

	/**
	 * This thread just beeps during recording
	 */
	static class BeepTask extends TimerTask {

		@Override
		public void run() {
			// Skip this beep, if we turned off the recorder. stopRecording holds the same lock, so
			// the timer cannot be cancelled or cleared between the check and the schedule.
			synchronized (MediaButtonReceiver.class) {
				if (beepTimer != null) {
					// Beep; one tone generator serves every beep
					if (toneG == null)
						toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					toneG.startTone(ToneGenerator.TONE_PROP_BEEP);

					// Figure out when to beep the next time
					int delta = (int) (beepMsgEnd - System.currentTimeMillis());
					// Picks the delay from the time left until the limit. At 10 s or more left, it
					// waits 5 s. Between 5 s and 10 s left, it waits until 5 s remain (8000 gives
					// 3000). After that it beeps every second.
					delta = (delta < 10000) ? (delta > 5000) ? delta - 5000 : 1000
							: 5000;

					// Set new timer
					beepTimer.schedule(new BeepTask(), delta);
				}
			}
		}

	}

}
