/*
 * Runs the recorder screen: its buttons drive one AudioRecorder through record, pause, resume,
 * stop and playback. Each state change comes back through onInfo or onError to updateRecordingUi,
 * which derives button texts, enabled states and messages from the recorder's numeric state. While
 * recording or playing, a 500 ms main-thread tick refreshes the clock and progress bar. During
 * recording the same tick stops and saves once the space estimate reaches zero. Battery, storage,
 * call-state and optional location listeners are set up in onCreate and undone in onDestroy, and
 * writeRecording inserts a saved file's media row and tags it.
 */
package cn.talletia.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

/**
 * The recorder screen: records AMR memos, plays them back, saves them to the media database or
 * discards them.
 */
public class SoundRecorder extends Activity implements RecordListener,
        AudioManager.OnAudioFocusChangeListener, View.OnClickListener {
    static int fileSequence = 1;
    /**
     * Static, so each new screen replaces it in onCreate and it can be read without an instance.
     */
    static StorageHelper storageHelper;
    /**
     * Set in onCreate to each new screen's recorder, so it names the most recently created one.
     */
    static AudioRecorder activeRecorder;

    AudioRecorder audioRecorder;
    AlertDialog discardFirstDialog;
    AlertDialog discardSecondDialog;
    /**
     * Holds the media row Uri stored by writeRecording; startDeferredRecording sets it back to
     * null before each new recording.
     */
    Uri outputUri;
    SeekBar progressBar;
    String timeFormat;
    TextView timeView;
    Looper locationLooper;
    /**
     * Set by updateStorageState when the current volume path is null or empty; it disables the
     * record button and stops startDeferredRecording.
     */
    boolean sdCardUnavailable = false;
    boolean callInterrupted = false;
    /** Left: play or pause the sample; center: record, pause or resume; right: stop. */
    Button leftButton;
    Button centerButton;
    Button rightButton;
    Button discardButton;
    Button listButton;

    private StorageSpaceEstimator spaceEstimator;
    private VibratorEffect vibratorEffect;
    private BatteryLowReceiver batteryLowReceiver;
    private SdCardStateReceiver sdCardStateReceiver;
    private PhoneStateListener callStateListener;
    private GeoLocationListener geoLocationListener;
    private AlertDialog storageDialog;
    /**
     * Bound to the main looper, so the timer tick and the posted UI refreshes always run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks(timerUpdate) cancels whatever tick is pending before
     * a new one is posted.
     */
    private final Runnable timerUpdate = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };
    private View stateLED;
    private TextView stateMessage1;
    private TextView stateMessage2;
    private TextView currentTime;
    private TextView allTime;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Config is initialised before anything below reads it, such as the vibrator switch.
        Config.init();
        setContentView(R.layout.main_1);
        timeFormat = getString(R.string.timer_format);
        timeView = (TextView) findViewById(R.id.timerView);
        stateLED = findViewById(R.id.stateLED);
        stateMessage1 = (TextView) findViewById(R.id.stateMessage1);
        stateMessage2 = (TextView) findViewById(R.id.stateMessage2);
        progressBar = (SeekBar) findViewById(R.id.stateSeekBar);
        currentTime = (TextView) findViewById(R.id.currentTime);
        allTime = (TextView) findViewById(R.id.allTime);
        leftButton = (Button) findViewById(R.id.leftButton);
        centerButton = (Button) findViewById(R.id.centerButton);
        rightButton = (Button) findViewById(R.id.rightButton);
        discardButton = (Button) findViewById(R.id.discardButton);
        listButton = (Button) findViewById(R.id.recording_list);
        leftButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));

        // storageHelper must exist before updateStorageState at the end reads its current volume
        // path.
        storageHelper = new StorageHelper(this);
        spaceEstimator = new StorageSpaceEstimator(storageHelper);
        // AMR-NB 12.2 kbit/s
        spaceEstimator.setBitrate(12200);
        audioRecorder = new AudioRecorder(this);
        audioRecorder.setListener(this);
        activeRecorder = audioRecorder;
        // With no vibrator the record button starts recording at once instead of after a delay.
        if (Config.isButtonVibrator()) {
            vibratorEffect = new VibratorEffect(this);
        }

        batteryLowReceiver = new BatteryLowReceiver(this);
        registerReceiver(batteryLowReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        sdCardStateReceiver = new SdCardStateReceiver(this);
        IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Storage broadcasts carry the volume as a file Uri, so without this scheme the filter
        // would not match them.
        sdFilter.addDataScheme("file");
        registerReceiver(sdCardStateReceiver, sdFilter);
        callStateListener = new CallStateListener(this);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        // Location lookup runs only when the preference is set; it defaults to false.
        if (getBooleanPreference(this, "geog_setting_key", false)) {
            new LocationThread(this).start();
        }
        // The saved sample is restored before the UI refresh below, so the buttons reflect it.
        if (icicle != null) {
            audioRecorder.restoreState(this, icicle);
        }
        // Storage is checked first because it sets sdCardUnavailable, which updateRecordingUi
        // reads to enable the record button.
        updateStorageState();
        updateRecordingUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a screen that has a sample file writes recorder state into the bundle.
        if (audioRecorder.getSampleFile() != null) {
            audioRecorder.saveState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending tick is removed first so it cannot run against the recorder after its audio
        // is stopped.
        handler.removeCallbacks(timerUpdate);
        audioRecorder.stopAllAudio();
        unregisterReceiver(batteryLowReceiver);
        unregisterReceiver(sdCardStateReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_NONE);
        if (geoLocationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(geoLocationListener);
        }
        // locationLooper is set only when location tracking was started; quitting it ends that
        // looper.
        if (locationLooper != null) {
            locationLooper.quit();
        }
        super.onDestroy();
    }

    static boolean getBooleanPreference(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    /**
     * Puts the saved sample into the media database, keeps its Uri in outputUri and tags it
     * "My recordings" under its date_modified. Returns the text to show.
     */
    static String writeRecording(SoundRecorder activity, File file) {
        // The media row's date and the tag key share this value in whole seconds: a lastModified
        // of 1786000000123 ms gives 1786000000, and the tag is stored under "1786000000".
        long modified = file.lastModified() / 1000;
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, AudioRecorder.getFileNameWithoutExtension(path));
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/amr");
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, modified);
        // getSampleLength is in seconds, so a 65 s sample is stored as 65000 ms.
        values.put(MediaStore.Audio.Media.DURATION, activity.audioRecorder.getSampleLength() * 1000L);
        Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri means the insert failed; outputUri and the tag are then left as they were and
        // the error text is returned instead.
        if (uri == null) {
            return activity.getString(R.string.error_mediadb_new_record);
        }
        activity.outputUri = uri;
        RecordFilesListActivity.setStringPref(activity.getApplicationContext(), String.valueOf(modified),
                activity.getString(R.string.audio_db_playlist_name));
        return activity.getString(R.string.file_saved) + ": " + path;
    }

    boolean isExternalRequest() {
        return MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(getIntent().getAction());
    }

    /**
     * Runs on LocationThread's looper; GeoLocationListener stores the address it finds.
     */
    void startLocationTracking() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        geoLocationListener = new GeoLocationListener(this);
        try {
            for (String provider : lm.getProviders(true)) {
                // Each enabled provider reports at most once a minute, with no distance threshold,
                // on the location thread's looper.
                lm.requestLocationUpdates(provider, 60000, 0, geoLocationListener, locationLooper);
            }
        } catch (SecurityException e) {
            Log.e("SoundRecorder", "no location permission", e);
        }
    }

    /**
     * Storage is checked again at the moment of starting, since it may have changed after the
     * screen was built or during the vibration delay; with no volume or no space it returns
     * without recording.
     */
    void startDeferredRecording() {
        updateStorageState();
        if (sdCardUnavailable || !spaceEstimator.hasFreeSpace()) {
            return;
        }
        // Cleared so the Uri of an earlier saved recording is not taken for this one.
        outputUri = null;
        audioRecorder.startRecording(3, ".amr", this);
    }

    /**
     * Shows the remaining recording time, storage_is_full, or the insert_sd_card dialog when there
     * is no storage at all.
     */
    void updateStorageState() {
        String path = storageHelper.getCurrentVolumePath();
        // An empty path counts the same as null: no usable volume.
        sdCardUnavailable = path == null || path.length() == 0;
        if (sdCardUnavailable) {
            stateMessage1.setText(R.string.insert_sd_card);
            // Once shown, storageDialog stays set, so later calls only change the message text; no
            // dialog is shown while the activity is finishing.
            if (storageDialog == null && !isFinishing()) {
                storageDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(R.string.insert_sd_card)
                        .setPositiveButton(R.string.button_ok, new ExitClickListener(this))
                        .setCancelable(false).show();
            }
            return;
        }
        // The estimator is reset before this check; startDeferredRecording checks without a reset.
        spaceEstimator.reset();
        if (!spaceEstimator.hasFreeSpace()) {
            stateMessage1.setText(R.string.storage_is_full);
            return;
        }
        showRemainingTime(spaceEstimator.getRemainingTime());
    }

    private void showRemainingTime(long seconds) {
        // Under a minute shows seconds, otherwise whole minutes rounded down: 59 shows 59 seconds,
        // 150 shows 2 minutes.
        stateMessage1.setText(seconds < 60 ? getString(R.string.sec_available, seconds)
                : getString(R.string.min_available, seconds / 60));
    }

    /** Turns the controls off, or back to what the recorder's state allows. */
    void setControlsEnabled(boolean enabled) {
        // updateRecordingUi first puts back each button's state-based value; false then turns all
        // three off, true keeps those values. The discard and list buttons are not changed.
        updateRecordingUi();
        leftButton.setEnabled(enabled && leftButton.isEnabled());
        centerButton.setEnabled(enabled && centerButton.isEnabled());
        rightButton.setEnabled(enabled && rightButton.isEnabled());
    }

    void updateRecordingUi() {
        int state = audioRecorder.getState();
        boolean hasSample = audioRecorder.getSampleFile() != null;
        // The recorder's state is read as 0 stopped, 1 recording, 2 playing, 3 recording paused
        // and 4 playback paused; everything below follows from that.
        boolean recording = state == 1 || state == 3;
        boolean playing = state == 2 || state == 4;
        leftButton.setText(state == 2 ? R.string.pause : R.string.menu_play);
        // Playback needs a sample and no recording in progress, paused or not.
        leftButton.setEnabled(!recording && hasSample);
        centerButton.setText(state == 1 ? R.string.pause : R.string.record);
        centerButton.setEnabled(!sdCardUnavailable);
        // Stop is available in every state but 0.
        rightButton.setEnabled(state != 0);
        discardButton.setVisibility(hasSample ? View.VISIBLE : View.INVISIBLE);
        listButton.setEnabled(!recording);
        stateLED.setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
        // Progress bar and times show only for a sample that is not being recorded or paused
        // mid-recording.
        int sampleVisibility = hasSample && !recording ? View.VISIBLE : View.INVISIBLE;
        progressBar.setVisibility(sampleVisibility);
        currentTime.setVisibility(sampleVisibility);
        allTime.setVisibility(sampleVisibility);
        allTime.setText(formatTime(audioRecorder.getSampleLength()));
        if (state == 1) {
            stateMessage2.setText(R.string.recording);
        } else if (state == 3) {
            stateMessage2.setText(R.string.recording_paused);
        } else if (playing) {
            stateMessage2.setText(R.string.review_message);
        } else {
            stateMessage2.setText(hasSample ? R.string.recording_stopped : R.string.press_record);
            // The progress bar is reset only in state 0 or an unknown state.
            progressBar.setProgress(0);
        }
        // Also reschedules the tick when the state is 1 or 2.
        updateTimerView();
    }

    /**
     * timer_format receives minutes then seconds: 125 s gives 2 and 5.
     */
    private String formatTime(long seconds) {
        return String.format(timeFormat, seconds / 60, seconds % 60);
    }

    private void updateTimerView() {
        // Removing first keeps at most one tick pending, however often this is called.
        handler.removeCallbacks(timerUpdate);
        int state = audioRecorder.getState();
        // In state 0 the timer shows the sample's full length; in every other state it shows
        // elapsed seconds.
        long time = state == 0 ? audioRecorder.getSampleLength() : audioRecorder.getElapsedSeconds();
        timeView.setText(formatTime(time));
        if (state == 2 || state == 4) {
            int duration = audioRecorder.getPlayerDuration();
            if (duration > 0) {
                // The position is widened to long so position × max cannot overflow int: position
                // 30000, max 1000 and duration 60000 give 500; a duration of 0 or less leaves the
                // bar where it is.
                progressBar.setProgress((int) ((long) audioRecorder.getPlaybackPosition() * progressBar.getMax() / duration));
            }
            currentTime.setText(formatTime(time));
        } else if (state == 0) {
            currentTime.setText(formatTime(0));
        }
        if (state == 1) {
            long remaining = spaceEstimator.getRemainingTime();
            // With no time left the recording is stopped and saved, and the return skips both the
            // remaining-time text and the next tick.
            if (remaining <= 0) {
                stopAndSave();
                stateMessage1.setText(R.string.storage_is_full);
                return;
            }
            showRemainingTime(remaining);
        }
        // Ticks go on only while recording or playing; in the paused states 3 and 4 the clock
        // stays still until the next update.
        if (state == 1 || state == 2) {
            handler.postDelayed(timerUpdate, 500);
        }
    }

    private void stopAndSave() {
        // Recording is stopped before the sample file is read; with no file there is nothing to
        // hand to SaveRecordingTask.
        audioRecorder.stopRecording();
        File file = audioRecorder.getSampleFile();
        if (file != null) {
            new SaveRecordingTask(this, file).execute((Object[]) new Void[0]);
        }
    }

    public void onClick(View v) {
        int state = audioRecorder.getState();
        if (v == centerButton) {
            // The center button cycles: state 1 pauses, 3 resumes, and any other state starts a
            // new recording.
            if (state == 1) {
                audioRecorder.pauseRecording();
            } else if (state == 3) {
                audioRecorder.resumeRecording();
            } else if (vibratorEffect != null) {
                // started after the vibration, so that it is not recorded
                vibratorEffect.vibrate();
                handler.postDelayed(new DeferredRecordTask(this), 300);
            } else {
                startDeferredRecording();
            }
        } else if (v == rightButton) {
            // Stop saves an active or paused recording; in every other state it stops playback.
            if (state == 1 || state == 3) {
                stopAndSave();
            } else {
                audioRecorder.stopPlayback();
            }
        } else if (v == leftButton) {
            // Any press of the left button clears callInterrupted, whatever it does next.
            callInterrupted = false;
            if (state == 2) {
                audioRecorder.pausePlayback();
            } else if (state == 4) {
                audioRecorder.resumePlayback();
            } else {
                audioRecorder.startPlayback();
            }
        } else if (v == discardButton) {
            // Active and finished samples get different dialogs and listeners; both show the
            // sample file's name, and the discard button is invisible, so it cannot be pressed,
            // when there is no sample.
            if (state == 1 || state == 3) {
                discardSecondDialog = new AlertDialog.Builder(this).setTitle(R.string.discard)
                        .setMessage(audioRecorder.getSampleFile().getName())
                        .setPositiveButton(R.string.discard, new DiscardSecondDialogListener(this))
                        .setNegativeButton(R.string.cancel, new DismissSecondDialogListener(this))
                        .show();
            } else {
                discardFirstDialog = new AlertDialog.Builder(this).setTitle(R.string.discard)
                        .setMessage(audioRecorder.getSampleFile().getName())
                        .setPositiveButton(R.string.discard, new DiscardFirstDialogListener(this))
                        .setNegativeButton(R.string.cancel, new DismissFirstDialogListener(this))
                        .show();
            }
        } else if (v == listButton) {
            startActivity(new Intent(this, RecordFilesListActivity.class));
        }
    }

    public void onAudioFocusChange(int focusChange) {
        // Only full or transient loss pauses; other focus changes are ignored, and nothing resumes
        // on regaining focus.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (audioRecorder.getState() == 1) {
                audioRecorder.pauseRecording();
            } else if (audioRecorder.getState() == 2) {
                audioRecorder.pausePlayback();
            }
        }
    }

    public void onInfo(int what) {
        updateRecordingUi();
        // AudioRecorder may drop its sample just after it reports: show the screen again then
        handler.post(this::updateRecordingUi);
    }

    public void onError(int what) {
        int message = R.string.error_app_internal;
        // Code 1 shows the storage-access message and 3 the in-call message; every other code
        // shows the internal error.
        if (what == 1) {
            message = R.string.error_sdcard_access;
        } else if (what == 3) {
            message = R.string.error_mediadb_incall;
        }
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
                .setPositiveButton(R.string.button_ok, null).setCancelable(false).show();
        updateRecordingUi();
        // Refreshed at once and again on the next main-loop pass, as in onInfo.
        handler.post(this::updateRecordingUi);
    }
}
