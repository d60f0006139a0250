/*
 * Lets the user pick a time range of a recording, play it, and save it as phone ringtone or
 * notification sound. onCreate resolves the Intent's Uri to a file path, shows a progress dialog
 * and posts initialization, and initialize starts SoundFileLoader and MediaPlayerLoader.
 * onLoadComplete, which needs soundFile, derives the duration and pushes the selection to the
 * waveform and the dual seek bar. The selection and playhead live in startMs, endMs and playMs;
 * the seek bar reports fractions that are scaled to ms, and updateDisplay converts them back. A 50
 * ms main-thread ticker follows playback and stops it at endMs, and onFormatSelected writes the
 * selected frames to a new file, registers it and sets it as the sound.
 */
package cn.talletia.ringcutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import audio.codec.soundfile.SoundFile;
import cn.talletia.recorder.AudioRecorder;
import cn.talletia.recorder.R;

/**
 * The ring cutter screen. The Intent's data is the recording (a media or file Uri); the optional
 * int extra "StartTrimTime" (ms) places the first playhead. The DualSeekBar sets the selection,
 * which is played and can be saved as phone ringtone or notification sound.
 */
public class RingCutterActivity extends Activity implements RangeChangeListener {
	static final String logTag = "RingCutter";

	/**
	 * Volatile, so a change made on one thread is seen by others; set true just before loading
	 * starts.
	 */
	volatile boolean keepGoing;
	ProgressDialog progressDialog;
	long lastUpdateTime;
	ErrorMessageHandler handler;
	File inputFile;
	String outputFilename;
	SoundFile soundFile;
	/**
	 * May still be null when play is pressed; startPlayback then does nothing.
	 */
	volatile MediaPlayer player;
	boolean isPlaying;
	int playbackState = PlaybackState.STATE_IDLE;

	private WaveformView waveformView;
	private DualSeekBar seekBar;
	private Button playButton;
	// The selection and the playhead, in ms.
	private int durationMs;
	private int startMs;
	private int endMs;
	private int playMs;
	private final Runnable playbackTicker = this::updatePlayback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_cutter);
		handler = new ErrorMessageHandler(this);
		waveformView = (WaveformView) findViewById(R.id.waveform);
		seekBar = (DualSeekBar) findViewById(R.id.dual_seek_bar);
		seekBar.setOnDualSeekBarChangeListener(this);
		playButton = (Button) findViewById(R.id.play_pause);
		playButton.setOnClickListener(new PlayPauseClickListener(this));
		findViewById(R.id.stop).setOnClickListener(new StopClickListener(this));
		findViewById(R.id.set_as).setOnClickListener(view -> new AlertDialog.Builder(this)
				.setTitle(R.string.set_audio_as)
				.setItems(new CharSequence[] {getString(R.string.phone_ringtone),
						getString(R.string.notification_ringtone)}, new DialogItemClickListener(this))
				.setOnKeyListener(new BackKeyListener(this))
				.show());

		Uri uri = getIntent().getData();
		// A file Uri's path is used as is; for a content Uri it is replaced by the row's _data
		// column, and stays the Uri's path when the query returns null or no row.
		String path = uri.getPath();
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		inputFile = new File(path);
		// The output sits next to the input with a Ring_ prefix: /x/Voice_001.amr gives
		// /x/Ring_Voice_001.amr.
		outputFilename = new File(inputFile.getParentFile(), "Ring_" + inputFile.getName()).getPath();
		// Defaults to 0 and is clamped to the duration once loading completes.
		playMs = getIntent().getIntExtra("StartTrimTime", 0);

		keepGoing = true;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setOnCancelListener(new DialogCancelListener(this));
		progressDialog.show();
		// Loading starts once the screen is up.
		handler.post(new ActivityInitRunnable(this));
	}

	void initialize() {
		new SoundFileLoader(this, new ProgressUpdater(this)).start();
		new MediaPlayerLoader(this).start();
	}

	void onLoadComplete() {
		// Frames × samples per frame × 1000 / rate, computed in long: 500 frames of 160 samples at
		// 8000 Hz give 80,000,000 / 8000 = 10000 ms.
		durationMs = (int) ((long) soundFile.getNumFrames() * soundFile.getSamplesPerFrame() * 1000
				/ soundFile.getSampleRate());
		// The selection starts as the whole file, since startMs stays 0.
		endMs = durationMs;
		playMs = Math.min(playMs, durationMs);
		waveformView.setSoundFile(soundFile);
		updateDisplay();
	}

	void showError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void onRangeChanged(DualSeekBar seekbar, double rangeStart, double rangeEnd, double rangeOffset) {
		// Fractions are scaled by the duration: at 10000 ms, 0.25 gives 2500.
		startMs = (int) (rangeStart * durationMs);
		endMs = (int) (rangeEnd * durationMs);
		playMs = (int) (rangeOffset * durationMs);
		showSelection();
	}

	private void showSelection() {
		waveformView.setParameters(waveformView.millisecsToPixels(startMs),
				waveformView.millisecsToPixels(endMs), waveformView.millisecsToPixels(playMs));
	}

	private void updateDisplay() {
		showSelection();
		// The seek bar gets fractions back; showSelection above gives the waveform pixels.
		seekBar.setDualSeekBarPoint((double) startMs / durationMs, (double) endMs / durationMs,
				(double) playMs / durationMs);
	}

	/**
	 * Plays from the playhead, or from the selection's start when the playhead is outside it.
	 */
	void startPlayback() {
		if (player == null) {
			return;
		}
		try {
			// PlaybackCompletionListener stops the player, which must then be prepared again.
			if (playbackState == PlaybackState.STATE_STOPPED) {
				player.prepare();
			}
		} catch (IOException e) {
			Log.e(logTag, "prepare failed", e);
			return;
		}
		// A playhead outside [startMs, endMs) restarts at the selection's start, as after playback
		// has reached the end.
		if (playMs < startMs || playMs >= endMs) {
			playMs = startMs;
		}
		player.setOnCompletionListener(new PlaybackCompletionListener(this));
		player.seekTo(playMs);
		player.start();
		isPlaying = true;
		playbackState = PlaybackState.STATE_PLAYING;
		playButton.setText(R.string.pause);
		handler.post(playbackTicker);
	}

	void pausePlayback() {
		handler.removeCallbacks(playbackTicker);
		if (player != null && player.isPlaying()) {
			player.pause();
			// The real position is kept, so the next start resumes there if it is still inside the
			// selection.
			playMs = player.getCurrentPosition();
		}
		isPlaying = false;
		playButton.setText(R.string.menu_play);
		updateDisplay();
	}

	void resetPlayback() {
		pausePlayback();
		playMs = startMs;
		updateDisplay();
	}

	// Moves the playhead while playing and stops at the selection's end.
	private void updatePlayback() {
		int position = player.getCurrentPosition();
		// Stops when the player has finished on its own or passed endMs; since it polls every 50
		// ms, sound can run up to about one tick past endMs.
		if (!player.isPlaying() || position >= endMs) {
			resetPlayback();
			return;
		}
		playMs = position;
		updateDisplay();
		handler.postDelayed(playbackTicker, 50);
	}

	/**
	 * which 0 is the phone ringtone, 1 the notification sound.
	 */
	void onFormatSelected(int which) {
		// toFrames rounds down, so both ends fall on whole frames and frameCount is the difference
		// of the two frame numbers.
		int startFrame = toFrames(startMs);
		int frameCount = toFrames(endMs) - startFrame;
		File outputFile = new File(outputFilename);
		// The counter goes before the extension and keeps rising until the name is free.
		int dot = outputFilename.lastIndexOf('.');
		// Each save keeps its own file: Ring_X.amr, then Ring_X_1.amr, Ring_X_2.amr, ...
		for (int i = 1; outputFile.exists(); i++) {
			outputFile = new File(outputFilename.substring(0, dot) + "_" + i + outputFilename.substring(dot));
		}
		try {
			soundFile.writeFile(outputFile, startFrame, frameCount);
		} catch (IOException e) {
			Log.e(logTag, "write failed", e);
			showError(getString(R.string.error_sdcard_access));
			return;
		}
		String name = outputFile.getName();
		long now = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put("title", name.substring(0, name.lastIndexOf('.')));
		values.put("_data", outputFile.getAbsolutePath());
		values.put("_display_name", name);
		values.put("mime_type", "audio/amr");
		values.put("date_added", now);
		values.put("date_modified", now);
		// Duration in ms from the frame count: 250 frames × 160 samples × 1000 / 8000 Hz = 5000.
		values.put("duration", frameCount * 1000L * soundFile.getSamplesPerFrame() / soundFile.getSampleRate());
		getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		AudioRecorder.setRingtoneByPath(this, outputFile.getAbsolutePath(),
				which == 0 ? Settings.System.RINGTONE : Settings.System.NOTIFICATION_SOUND);
	}

	private int toFrames(int ms) {
		// Rounds down: at 8000 Hz and 160 samples a frame, 2510 ms gives 20,080,000 / 160,000 =
		// 125.5, so frame 125.
		return (int) ((long) ms * soundFile.getSampleRate() / (1000L * soundFile.getSamplesPerFrame()));
	}

	@Override
	protected void onDestroy() {
		// The ticker is removed before the player is released so no tick can query a released
		// player.
		handler.removeCallbacks(playbackTicker);
		if (player != null) {
			player.release();
		}
		seekBar.recycleBitmaps();
		super.onDestroy();
	}
}
