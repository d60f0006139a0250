/*
 * Records 8 kHz mono 16-bit microphone audio into a file through an AudioEncoder and an Mp4Writer
 * fed by a background thread, plays the file back with MediaPlayer, and offers static helpers for
 * MediaStore queries, ringtone settings, size, date and duration text, and the empty-storage
 * screen. An instance keeps one sample file and an integer state: 0 idle, 1 recording, 2 playing,
 * 3 recording paused, 4 playback paused. It reports state changes and error codes to a
 * RecordListener. startRecording builds the file, writer, encoder and AudioRecord and starts a
 * loop thread; pauseRecording closes the writer, resumeRecording reopens it for append, and
 * stopRecording finalizes it. Audio focus is requested before recording or playing and abandoned
 * on pause or stop, with the context cast to the focus listener.
 */
package cn.talletia.recorder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.Locale;

public class AudioRecorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Records subdirectory appended to the current volume path; set once by the static block and
     * reused by startRecording and stopRecording, so both build the same directory.
     */
    private static final String sampleSubdir;
    /**
     * Shared scratch buffer for formatDuration; the method clears it on each call before
     * formatting into it through formatter.
     */
    private static StringBuilder formatBuilder = new StringBuilder();
    private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Five positional values that formatDuration fills on every call: hours, total minutes,
     * minutes within the hour, total seconds and seconds within the minute.
     */
    private static final Object[] formatArgs = new Object[5];
    /**
     * Thread that runs RecordStartLoop or RecordResumeLoop; stop and pause wait on lock only while
     * it is alive.
     */
    private Thread recordThread;
    /**
     * 0 idle, 1 recording, 2 playing, 3 recording paused, 4 playback paused, as set by the methods
     * below; changed only through setState so the listener hears each change.
     */
    int state = 0;
    RecordListener listener = null;
    /**
     * Wall-clock start of the current recording segment or playback, in milliseconds; seekTo moves
     * it back by the seek offset.
     */
    long startTime = 0;
    /**
     * Recorded milliseconds summed over finished segments; pauseRecording and stopRecording add
     * the current segment to it.
     */
    long elapsedMillis = 0;
    /**
     * Length of the sample in whole seconds, taken from elapsedMillis on stop or from the player
     * duration on playback.
     */
    int sampleLength = 0;
    File sampleFile = null;
    AudioRecord audioRecord = null;
    AudioEncoder audioEncoder = null;
    Mp4Writer mp4Writer = null;
    int bufferSize = 0;
    /**
     * Read by the recording loop; cleared before stop or pause wait on lock, set again only after
     * a new AudioRecord has started.
     */
    boolean recording = false;
    /**
     * Format handed to audioEncoder.init and mp4Writer.open; kept so resumeRecording builds its
     * new encoder with the same value.
     */
    int outputFormat = 3;
    /**
     * Zero-length array used only as a monitor shared with the recording loop.
     */
    byte[] lock = new byte[0];
    MediaPlayer player = null;
    /**
     * Tracks whether this object holds audio focus, so focus is requested only when not held and
     * abandoned only when held.
     */
    boolean audioFocusHeld = false;
    AudioManager audioManager;
    /**
     * Must also implement AudioManager.OnAudioFocusChangeListener, because each focus call casts
     * it to that type.
     */
    private Context context;


    static {
        // Resolved once per process when the class loads, so a later change in AppConfig does not
        // affect this value.
        sampleSubdir = AppConfig.getRecordsDir();
    }

    public AudioRecorder(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns the _id of the first playlist whose name equals playlistName, or -1 when the query
     * fails or finds no row.
     */
    static long getPlaylistId(Context context, String playlistName) {
        int id = -1;
        Log.e("Recorder", "getPlaylistId 000000000 playlist: " + playlistName);
        // Passing the name as a selection argument rather than in the string keeps quotes in
        // playlist names from breaking the clause.
        Cursor c = query(context, MediaStore.Audio.Playlists.getContentUri("external"), new String[]{"_id"}, "name=?", new String[]{playlistName}, null);
        if (c == null) {
            Log.v("Recorder", "query returns null");
            return -1;
        }
        if (c != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the isAfterLast
            // check below keeps id at -1.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                id = c.getInt(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * Plain query with no row limit, since queryWithLimit adds the limit parameter only for
     * positive values.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryWithLimit(context, uri, projection, selection, selectionArgs, sortOrder, 0);
    }

    /**
     * Returns null both when there is no resolver and when the query throws, so callers must check
     * the result for null instead of catching.
     */
    public static Cursor queryWithLimit(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int limit) {
        try {
            ContentResolver r = context.getContentResolver();
            if (r == null) {
                return null;
            }
            if (limit > 0) {
                // A positive limit is sent as a "limit" query parameter on the Uri, for example
                // ?limit=20; zero or negative leaves the Uri unchanged.
                uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
            }
            return r.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks the largest binary unit the size strictly exceeds and shows at most one decimal: 1536
     * gives "1.5" plus the kilo string, while exactly 1024 stays "1024" with the bytes string.
     */
    public static String formatFileSize(Context context, long size) {
        DecimalFormat DF_0 = new DecimalFormat("0.#");
        if (size > 1073741824) {
            return DF_0.format(size / 1.073741824E9d) + context.getString(R.string.file_size_gal);
        } else if (size > 1048576) {
            return DF_0.format(size / 1048576.0d) + context.getString(R.string.file_size_mega);
        } else if (size > 1024) {
            return DF_0.format(size / 1024.0d) + context.getString(R.string.file_size_kilo);
        } else {
            return DF_0.format(size) + context.getString(R.string.file_size_bit);
        }
    }

    /**
     * Builds a free path of the form Voice_NNN plus extension inside the directory, checking
     * against one listing taken at the start. If Voice_007.m4a exists, the shared
     * SoundRecorder.fileSequence goes from 7 to 8 and Voice_008.m4a is tried next; the counter is
     * not advanced for the name that is returned.
     */
    private String buildSampleFilePath(File externalSampleDir, String mExtension) {
        String path = externalSampleDir.getAbsolutePath() + "/";
        // The directory must be listable here, since a null listing makes the loop below throw;
        // startRecording catches that and reports error 1.
        String[] fileNames = externalSampleDir.list();
        boolean nameTaken = true;
        while (nameTaken) {
            nameTaken = false;
            String fileName = "Voice_" + nextSequenceNumber() + mExtension;
            int i = 0;
            boolean nameFree = true;
            while (i != fileNames.length) {
                if (fileNames[i].equals(fileName)) {
                    nameTaken = true;
                    nameFree = false;
                    SoundRecorder.fileSequence++;
                    break;
                }
                i++;
            }
            if (nameFree) {
                path = path + fileName;
                break;
            }
        }
        return path;
    }

    /**
     * Switches the screen to the no-recordings message: shows the message and storage icon and
     * hides the list, doing nothing once the activity is finishing.
     */
    public static void showSdCardState(Activity activity) {
        if (!activity.isFinishing()) {
            View message = activity.findViewById(R.id.sd_message);
            if (message != null) {
                message.setVisibility(View.VISIBLE);
            }
            ImageView icon = (ImageView) activity.findViewById(R.id.sd_icon);
            if (icon != null) {
                icon.setVisibility(View.VISIBLE);
                // The non-black icons are used only for a light theme on a matching model.
                if (Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation) {
                    if (AppConfig.isVendorLightTheme() && AppConfig.isCorrectModel()) {
                        icon.setImageResource(R.drawable.ic_mp_sd_card_land);
                    } else {
                        icon.setImageResource(R.drawable.ic_mp_sd_card_land_black);
                    }
                } else if (AppConfig.isVendorLightTheme() && AppConfig.isCorrectModel()) {
                    icon.setImageResource(R.drawable.ic_mp_sd_card);
                } else {
                    icon.setImageResource(R.drawable.ic_mp_sd_card_black);
                }
            }
            // The list view is hidden so only the message and icon show; showFileList reverses
            // these three visibility changes.
            View v = activity.findViewById(android.R.id.list);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            ((TextView) activity.findViewById(R.id.sd_message)).setText(R.string.no_recordings);
        }
    }

    /**
     * Looks up the media row by id, flags it as ringtone, notification and alarm sound, then
     * writes its content Uri into the Settings.System entry named settingName and shows a toast
     * with the file's display name.
     */
    static void setRingtone(Context context, long audioId, String settingName) {
        Log.e("Recorder", " setRingtone long =" + String.valueOf(audioId));
        ContentResolver contentResolver = context.getContentResolver();
        // The id goes straight into the selection text; the row must exist, because moveToFirst
        // and getString below run on the cursor unchecked.
        Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_display_name"}, "_id=" + audioId, null, null);
        cursor.moveToFirst();
        if (isProtectedFile(cursor.getString(cursor.getColumnIndexOrThrow("_data")))) {
            Log.d("Recorder", " this is a procted file");
        } else {
            Uri ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
            try {
                ContentValues values = new ContentValues(2);
                values.put("is_notification", 1);
                values.put("is_ringtone", 1);
                values.put("is_alarm", 1);
                // When the provider refuses the update with UnsupportedOperationException, the
                // method closes the cursor and returns without touching Settings.
                contentResolver.update(ringtoneUri, values, null, null);
            } catch (UnsupportedOperationException e) {
                if (cursor != null) {
                    cursor.close();
                }
                Log.d("Recorder", "couldn't set ringtone flag for id " + audioId);
                return;
            }
            try {
                // Only a single matching row leads to the setting and toast; any other count skips
                // them.
                if (cursor != null && cursor.getCount() == 1) {
                    Log.d("Recorder", "cursor.moveToFirst begin");
                    cursor.moveToFirst();
                    Log.d("Recorder", "Settings.System.putString begin");
                    Settings.System.putString(contentResolver, settingName, ringtoneUri.toString());
                    // The notification sound gets its own toast text; every other settingName uses
                    // the ringtone message.
                    if (settingName.equals(Settings.System.NOTIFICATION_SOUND)) {
                        Toast.makeText(context, context.getString(R.string.notification_ringtone_set, cursor.getString(cursor.getColumnIndexOrThrow("_display_name"))), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.ringtone_set, cursor.getString(cursor.getColumnIndexOrThrow("_display_name"))), Toast.LENGTH_SHORT).show();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Finds the media row by its stored _data path and forwards its id to setRingtone; nothing
     * happens when no row matches or the query returns null.
     */
    public static void setRingtoneByPath(Context context, String filePath, String settingName) {
        Log.d("Recorder", " setRingtone string =" + filePath);
        // The path is wrapped in double quotes inside the clause, so it must not contain a double
        // quote itself.
        String where = "_data=\"" + filePath + "\"";
        // Paths under /sdcard are matched with /mnt in front, so "/sdcard/a.m4a" becomes
        // _data="/mnt/sdcard/a.m4a".
        if (filePath.startsWith("/sdcard")) {
            where = "_data=\"/mnt" + filePath + "\"";
        }
        Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "title"}, where, null, null);
        Log.d("Recorder", "cursor:" + cursor + ", where: " + where);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long audioId = cursor.getInt(0);
                Log.d("Recorder", " cursor.getInt =" + String.valueOf(audioId));
                setRingtone(context, audioId, settingName);
            }
            cursor.close();
        }
    }

    public static boolean setFullPermissions(String filePath) {
        // Mode 511 is octal 0777, read, write and execute for everyone; -1 leaves owner and group
        // unchanged. True when FileUtils answered 0.
        int result = FileUtils.setPermissions(filePath, 511, -1, -1);
        Log.d("Recorder", "grand: " + filePath + " full permission: " + result);
        return result == 0;
    }

    /**
     * Sums file lengths in bytes, walking subdirectories recursively; for a plain file it returns
     * its length directly.
     */
    public static long computeDiskUsage(File f) {
        long size = 0;
        if (f.isDirectory()) {
            // The listing must not be null, since the loop reads its length directly.
            String[] path = f.list();
            for (int i = 0; i < path.length; i++) {
                Log.e("Recorder", "disk_usage: " + path[i]);
                size += computeDiskUsage(new File(f, path[i]));
            }
        } else {
            size = f.length();
        }
        return size;
    }

    /**
     * Treats dateTime as seconds, multiplying by 1000 before formatting, and picks the 24-hour or
     * 12-hour pattern from the device setting.
     */
    public static String formatDate(Context context, long dateTime) {
        String dateFormat;
        if (DateFormat.is24HourFormat(context)) {
            dateFormat = context.getString(R.string.audio_db_time_format);
        } else {
            dateFormat = context.getString(R.string.audio_db_12hours_time_format);
        }
        return new SimpleDateFormat(dateFormat).format(Double.valueOf(1000L * dateTime));
    }

    /**
     * Reverse of showSdCardState: hides the message and icon and shows the list, skipping any view
     * the layout lacks.
     */
    public static void showFileList(Activity activity) {
        View message = activity.findViewById(R.id.sd_message);
        if (message != null) {
            message.setVisibility(View.GONE);
        }
        View icon = activity.findViewById(R.id.sd_icon);
        if (icon != null) {
            icon.setVisibility(View.GONE);
        }
        View v = activity.findViewById(android.R.id.list);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false for every path, so setRingtone always proceeds to the update.
     */
    static boolean isProtectedFile(String filePath) {
        Log.e("Recorder", "isProtectedFile begin");
        return false;
    }

    /**
     * The short pattern is used below one hour and the long one from 3600 seconds on; the patterns
     * pick their values by position. For 3725 seconds the arguments are 1, 62, 2, 3725 and 5.
     */
    public static String formatDuration(Context context, long durationSecond) {
        String durationformat;
        if (durationSecond < 3600) {
            durationformat = context.getString(R.string.durationformatshort);
        } else {
            durationformat = context.getString(R.string.durationformatlong);
        }
        // Clearing the shared builder keeps earlier results out of the new string; toString then
        // copies the text out before the next call reuses it.
        formatBuilder.setLength(0);
        formatArgs[0] = Long.valueOf(durationSecond / 3600);
        formatArgs[1] = Long.valueOf(durationSecond / 60);
        formatArgs[2] = Long.valueOf((durationSecond / 60) % 60);
        formatArgs[3] = Long.valueOf(durationSecond);
        formatArgs[4] = Long.valueOf(durationSecond % 60);
        return formatter.format(durationformat, formatArgs).toString();
    }

    /**
     * Returns the part between the last slash and the last dot: "/a/b/Voice_001.m4a" gives
     * "Voice_001". The path must contain a dot after its last slash for substring to succeed.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        int lastSlash = filePath.lastIndexOf('/') + 1;
        int lastDot = filePath.lastIndexOf('.');
        if (lastSlash == -1) {
            return null;
        }
        return filePath.substring(lastSlash, lastDot);
    }

    /**
     * Forwards a state code to the listener; with no listener the change is dropped.
     */
    private void notifySampleChanged(int changedState) {
        if (this.listener != null) {
            this.listener.onInfo(changedState);
        }
    }

    /**
     * Error codes used here: 1 for file or I/O trouble, 2 for recorder or player failures, 3 for a
     * call in progress.
     */
    private void notifyError(int errCause) {
        if (this.listener != null) {
            this.listener.onError(errCause);
        }
    }

    /**
     * Pads the shared sequence number to three digits: 7 gives "007", 42 gives "042", and 1234
     * stays "1234".
     */
    private String nextSequenceNumber() {
        String content = "";
        int sequenceNumer = SoundRecorder.fileSequence;
        if (sequenceNumer < 10) {
            content = "00";
        } else if (sequenceNumer < 100) {
            content = "0";
        } else if (sequenceNumer < 1000) {
            content = "";
        }
        return content + sequenceNumer;
    }

    /**
     * Base directory on the storage volume currently chosen by SoundRecorder's storage helper;
     * sampleSubdir is appended by the caller.
     */
    private File getSampleDir() {
        return new File(SoundRecorder.storageHelper.getCurrentVolumePath());
    }

    public int getState() {
        return this.state;
    }

    /**
     * Moves playback to seekTime milliseconds and sets startTime so that now minus startTime
     * equals the new position.
     */
    public void seekTo(int seekTime) {
        try {
            this.player.seekTo(seekTime);
            this.startTime = System.currentTimeMillis() - seekTime;
        } catch (IllegalArgumentException e) {
            notifyError(2);
            this.player = null;
        } catch (NullPointerException e2) {
            notifyError(2);
            this.player = null;
        }
    }

    /**
     * Stops any audio, creates the records directory and a free file name, refuses to start during
     * a call, then builds writer, encoder and AudioRecord. Each failure after the file name is
     * chosen releases what was built, deletes the partial file and reports error 2.
     */
    public void startRecording(int outputfileformat, String extension, Context context) {
        // Stopping first finalizes any earlier recording and ends playback before the fields below
        // are replaced.
        stopAllAudio();
        File sampleDir = getSampleDir();
        Log.e("Recorder", "sampleDir: " + getSampleDir());
        String sampleFileDir = sampleDir.getAbsolutePath() + sampleSubdir;
        Log.d("Recorder", sampleFileDir);
        sampleDir = new File(sampleFileDir);
        // Creates every missing directory on the path; an existing directory is left as is.
        sampleDir.mkdirs();
        setFullPermissions(sampleDir.getAbsolutePath());
        Log.e("Recorder", sampleDir.getAbsolutePath());
        try {
            this.sampleFile = new File(buildSampleFilePath(sampleDir, extension));
        } catch (Exception e3) {
            e3.printStackTrace();
            notifyError(1);
            Log.e("Recorder", "", e3);
            return;
        }
        // Recording is refused during a call and reported as error 3.
        if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL) {
            notifyError(3);
            return;
        }
        if (!this.audioFocusHeld) {
            // The context must implement OnAudioFocusChangeListener or the cast throws. Recording
            // goes on even if focus is denied.
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) this.context, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                Log.e("FocusTrace", "audioManager.requestAudioFocuss   result::AUDIOFOCUS_REQUEST_GRANTED");
                this.audioFocusHeld = true;
            } else {
                Log.e("FocusTrace", "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
            }
        }
        try {
            this.mp4Writer = new Mp4Writer();
            this.audioEncoder = new AudioEncoder();
            this.audioEncoder.init(outputfileformat);
            this.outputFormat = outputfileformat;
            Log.e("Recorder", "mSampleFile.getAbsolutePath(): " + this.sampleFile.getAbsolutePath());
            // The writer is opened on the chosen path with the 8000 Hz rate also used for capture
            // below.
            this.mp4Writer.open(this.outputFormat, this.sampleFile.getAbsolutePath(), 8000);
            // These must match the AudioRecord below and the audioEncoder's 8000 Hz rate.
            this.bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Log.e("Recorder", "bufferSize=" + this.bufferSize);
            // The buffer is the smallest size the platform accepts for this format.
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.e("Recorder", "Recorder creat error");
            notifyError(2);
            if (this.audioRecord != null) {
                this.audioRecord.release();
                this.audioRecord = null;
            }
            if (this.audioEncoder != null) {
                this.audioEncoder.release();
                this.audioEncoder = null;
            }
            if (this.mp4Writer != null) {
                // The mp4Writer is finalized before the partial file is deleted.
                this.mp4Writer.finalizeFile();
                this.mp4Writer = null;
            }
            if (this.sampleFile != null) {
                this.sampleFile.delete();
            }
            this.sampleFile = null;
            this.sampleLength = 0;
            return;
        }
        // A construction that failed quietly is cleaned up like a thrown error.
        if (this.audioRecord == null || this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.e("Recorder", "Recorder init error");
            notifyError(2);
            if (this.audioRecord != null) {
                this.audioRecord.release();
                this.audioRecord = null;
            }
            if (this.audioEncoder != null) {
                this.audioEncoder.release();
                this.audioEncoder = null;
            }
            if (this.mp4Writer != null) {
                this.mp4Writer.finalizeFile();
                this.mp4Writer = null;
            }
            if (this.sampleFile != null) {
                this.sampleFile.delete();
            }
            this.sampleFile = null;
            this.sampleLength = 0;
            return;
        }
        try {
            this.audioRecord.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Recorder", "Recorder start error");
            notifyError(2);
            if (this.audioRecord != null) {
                this.audioRecord.stop();
                this.audioRecord.release();
                this.audioRecord = null;
            }
            if (this.audioEncoder != null) {
                this.audioEncoder.release();
                this.audioEncoder = null;
            }
            if (this.mp4Writer != null) {
                this.mp4Writer.finalizeFile();
                this.mp4Writer = null;
            }
            if (this.sampleFile != null) {
                this.sampleFile.delete();
            }
            this.sampleFile = null;
            this.sampleLength = 0;
            return;
        }
        // The flag is set before the thread starts so the loop sees a live recording from its
        // first pass.
        this.recording = true;
        this.recordThread = new Thread(new RecordStartLoop(this));
        this.recordThread.start();
        // Timing starts after the thread has started; elapsedMillis is reset because this is a new
        // sample, not a resumed one.
        this.startTime = System.currentTimeMillis();
        this.elapsedMillis = 0;
        // Moves to state 1, which the listener receives; getElapsedSeconds then counts from
        // startTime.
        setState(1);
    }

    /**
     * Deletes the current sample's MediaStore row by path and then the file, clears the sample and
     * reports state 0; a refused delete reports error 1 and keeps the sample.
     */
    public void discardSample(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        stopAllAudio();
        if (this.sampleFile != null) {
            try {
                resolver.delete(base, "_data=?", new String[]{this.sampleFile.getAbsolutePath()});
                this.sampleFile.delete();
                this.sampleFile = null;
                this.sampleLength = 0;
                notifySampleChanged(0);
            } catch (UnsupportedOperationException ex) {
                notifyError(1);
            }
        }
    }

    /**
     * Restores the sample saved by saveState. sample_length is in seconds, so 12 gives
     * elapsedMillis 12000. The saved file replaces the current one only if it exists and has a
     * different path, and discardSample deletes the current one first.
     */
    public void restoreState(Context context, Bundle recorderState) {
        String samplePath = recorderState.getString("sample_path");
        if (samplePath != null) {
            int samplelen = recorderState.getInt("sample_length", -1);
            this.elapsedMillis = (long) (samplelen * 1000);
            // -1 is the default when the bundle has no length; the sample is then not restored,
            // though elapsedMillis has already been set to -1000.
            if (samplelen != -1) {
                File file = new File(samplePath);
                if (file.exists() && (this.sampleFile == null || this.sampleFile.getAbsolutePath().compareTo(file.getAbsolutePath()) != 0)) {
                    discardSample(context);
                    this.sampleFile = file;
                    this.sampleLength = samplelen;
                    notifySampleChanged(0);
                }
            }
        }
    }

    /**
     * Requires a sample file; the bundle keys match those read by restoreState.
     */
    public void saveState(Bundle recorderState) {
        recorderState.putString("sample_path", this.sampleFile.getAbsolutePath());
        recorderState.putInt("sample_length", this.sampleLength);
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setSampleFile(File f) {
        this.sampleFile = f;
    }

    /**
     * While recording, the result adds the current segment to earlier ones: elapsedMillis 5000 and
     * a startTime 3000 ms ago give 8. During playback it is the player position, when paused it is
     * the stored total, and otherwise 0.
     */
    public int getElapsedSeconds() {
        int elapsedSecond = 0;
        if (this.state == 1) {
            elapsedSecond = (int) ((System.currentTimeMillis() - this.startTime + this.elapsedMillis) / 1000);
            return elapsedSecond;
        } else if (this.state == 2 || this.state == 4) {
            try {
                elapsedSecond = this.player.getCurrentPosition() / 1000;
                return elapsedSecond;
            } catch (NullPointerException e) {
                notifyError(2);
                this.player = null;
                return elapsedSecond;
            }
        } else if (this.state != 3) {
            return elapsedSecond;
        } else {
            elapsedSecond = (int) (this.elapsedMillis / 1000);
            return elapsedSecond;
        }
    }

    /**
     * Setting the current state again is ignored, so the listener hears each state only once per
     * change.
     */
    public void setState(int newState) {
        if (newState != this.state) {
            this.state = newState;
            notifySampleChanged(this.state);
        }
    }

    public int getSampleLength() {
        return this.sampleLength;
    }

    public File getSampleFile() {
        return this.sampleFile;
    }

    /**
     * Player position in milliseconds while playing or paused in playback, otherwise 0.
     */
    public int getPlaybackPosition() {
        int position = 0;
        if (this.state == 2 || this.state == 4) {
            try {
                position = this.player.getCurrentPosition();
            } catch (NullPointerException e) {
                notifyError(2);
                this.player = null;
            }
        }
        return position;
    }

    /**
     * Stops audio, deletes the sample file and forgets it; unlike discardSample it leaves any
     * MediaStore row in place.
     */
    public void discardRecording() {
        stopAllAudio();
        if (this.sampleFile != null) {
            this.sampleFile.delete();
        }
        this.sampleFile = null;
        this.sampleLength = 0;
        notifySampleChanged(0);
    }

    /**
     * Stops audio and zeroes the length but keeps the sample file and its reference.
     */
    public void resetRecording() {
        stopAllAudio();
        this.sampleLength = 0;
        notifySampleChanged(0);
    }

    /**
     * Like resetRecording but also forgets the file reference, without deleting the file.
     */
    public void clearRecording() {
        resetRecording();
        this.sampleFile = null;
    }

    public void stopRecording() {
        boolean isRecording = false;
        // The flag is cleared before waiting on the lock so the recording thread can see it and
        // let go; the AudioRecord, audioEncoder and mp4Writer are only torn down after that wait,
        // never while the thread may still use them.
        this.recording = false;
        // With no mp4Writer, nothing was ever started, so this method does nothing; that lets
        // stopAllAudio call it in any state.
        if (this.mp4Writer != null) {
            if (this.recordThread != null && this.recordThread.isAlive()) {
                Log.e("Recorder", "enter localStopRecording synchronized");
                // Waits until the recording thread releases the lock
                synchronized (this.lock) {
                }
                Log.e("Recorder", "exit localStopRecording synchronized");
            }
            // Only an active recording adds its running segment; from the paused state
            // pauseRecording has already added it.
            if (this.state == 1) {
                isRecording = true;
            }
            if (isRecording) {
                this.elapsedMillis += System.currentTimeMillis() - this.startTime;
            }
            // Truncates to whole seconds: 8900 ms becomes 8.
            this.sampleLength = (int) (this.elapsedMillis / 1000);
            if (this.audioRecord != null) {
                this.audioRecord.stop();
                this.audioRecord.release();
                this.audioRecord = null;
            }
            if (this.audioEncoder != null) {
                this.audioEncoder.release();
                this.audioEncoder = null;
            }
            this.mp4Writer.finalizeFile();
            this.mp4Writer = null;
            String mSampleFilePath;
            // Appends the location info to the file name if it was stored within the last three minutes
            if (SoundRecorder.getBooleanPreference(this.context, "geog_setting_key", false)) {
                String geogTime = RecordFilesListActivity.getStringPref(this.context, "geog_time_key", "none");
                if (!geogTime.equals("none")) {
                    long geogTimeLong = Long.parseLong(geogTime);
                    if (!(0 == geogTimeLong || 180000L <= System.currentTimeMillis() - geogTimeLong)) {
                        if (0 < System.currentTimeMillis() - geogTimeLong) {
                            String geogInfo = RecordFilesListActivity.getStringPref(this.context, "geog_info_key", "none");
                            if (!geogInfo.equals("none")) {
                                Log.i("Recorder", "geogInfo:" + geogInfo);
                                mSampleFilePath = this.sampleFile.getAbsolutePath();
                                // Inserts the info before the extension: Voice_003.m4a with info X
                                // becomes Voice_003_X.m4a.
                                mSampleFilePath = mSampleFilePath.substring(0, mSampleFilePath.lastIndexOf('.')) + "_" + geogInfo + mSampleFilePath.substring(mSampleFilePath.lastIndexOf('.'));
                                int i = 1;
                                File tmpFile = new File(mSampleFilePath);
                                // Each taken name leads to a numbered one built from the name with
                                // info, so Voice_003_X.m4a is followed by Voice_003_X_1.m4a, then
                                // _2, until a free name is found.
                                while (tmpFile != null && tmpFile.exists()) {
                                    tmpFile = new File(mSampleFilePath.substring(0, mSampleFilePath.lastIndexOf('.')) + "_" + i + mSampleFilePath.substring(mSampleFilePath.lastIndexOf('.')));
                                    i++;
                                }
                                // When the rename fails, the sample keeps its old name and the log
                                // line below shows that old path.
                                if (this.sampleFile.renameTo(tmpFile)) {
                                    this.sampleFile = tmpFile;
                                }
                                Log.i("Recorder", "mSampleFile rename to:" + this.sampleFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            // State 0 is set before the permission step, so the listener sees the stop even if
            // that step does nothing.
            setState(0);
            StorageVolume dstVolume = SoundRecorder.storageHelper.getCurrentVolume();
            // Full permissions are given only to files inside the records directory of the current
            // volume.
            if (dstVolume != null && this.sampleFile.getAbsolutePath().startsWith(dstVolume.getPath() + sampleSubdir)) {
                setFullPermissions(this.sampleFile.getAbsolutePath());
            }
        }
    }

    /**
     * With no sample, reports error 2. With no player, stops other audio, then builds, prepares
     * and starts one on the sample file, mapping a bad source to error 2 and an I/O failure to
     * error 1. With a player already present, it just restarts it.
     */
    public void startPlayback() {
        if (this.sampleFile == null) {
            notifyError(2);
            return;
        }
        if (this.player == null) {
            stopAllAudio();
            this.player = new MediaPlayer();
            try {
                this.player.setDataSource(this.sampleFile.getAbsolutePath());
                this.player.setOnCompletionListener(this);
                this.player.setOnErrorListener(this);
                this.player.prepare();
                this.player.start();
            } catch (IllegalArgumentException e) {
                notifyError(2);
                this.player.release();
                this.player = null;
                return;
            } catch (IOException e2) {
                notifyError(1);
                this.player.release();
                this.player = null;
                return;
            }
            // startTime is set only for a new player; restarting an existing player keeps the old
            // value.
            this.startTime = System.currentTimeMillis();
        } else {
            this.player.start();
        }
        if (!this.audioFocusHeld) {
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) this.context, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                Log.e("FocusTrace", "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                this.audioFocusHeld = true;
            } else {
                Log.e("FocusTrace", "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
            }
        }
        // The length is taken from the file when its duration exceeds one second: 4500 ms gives 4;
        // shorter files keep the stored length.
        if (this.player.getDuration() > 1000) {
            this.sampleLength = this.player.getDuration() / 1000;
        }
        setState(2);
    }

    /**
     * Releases the player and returns to state 0; does nothing when no player exists, so
     * stopAllAudio can call it in any state.
     */
    public void stopPlayback() {
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
            setState(0);
        }
    }

    /**
     * With a writer, stops the loop and releases AudioRecord and encoder after adding the running
     * segment to elapsedMillis. Audio focus is abandoned and state 3 set even when no writer
     * exists.
     */
    public void pauseRecording() {
        Log.d("Recorder", "PauseRecording");
        if (this.mp4Writer != null) {
            this.recording = false;
            if (this.recordThread != null && this.recordThread.isAlive()) {
                Log.e("Recorder", "enter localPauseRecording synchronized");
                // Waits until the recording thread releases the lock
                synchronized (this.lock) {
                }
                Log.e("Recorder", "exit localPauseRecording synchronized");
            }
            // Unlike stopRecording, the segment is added without checking state, so calling pause
            // twice would count the time between the calls.
            this.elapsedMillis += System.currentTimeMillis() - this.startTime;
            if (this.audioRecord != null) {
                this.audioRecord.stop();
                this.audioRecord.release();
                this.audioRecord = null;
            }
            if (this.audioEncoder != null) {
                this.audioEncoder.release();
                this.audioEncoder = null;
            }
            // The mp4Writer is closed but kept non-null, so resumeRecording can reopen it for append
            // and stopRecording can still finalize it.
            this.mp4Writer.close();
        }
        if (this.audioFocusHeld) {
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) this.context)) {
                Log.e("FocusTrace", "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                this.audioFocusHeld = false;
            } else {
                Log.e("FocusTrace", "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
            }
        }
        setState(3);
    }

    /**
     * During a call, reports error 3 and changes nothing. Otherwise builds a fresh encoder and
     * AudioRecord, reopens the writer for append and starts a RecordResumeLoop thread. On failure
     * it releases only the AudioRecord, reports error 2 and stays in state 3.
     */
    public void resumeRecording() {
        Log.d("Recorder", "ResumeRecording");
        if (((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL) {
            notifyError(3);
        } else {
            if (!this.audioFocusHeld) {
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) this.context, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                    Log.e("Recorder", "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                    this.audioFocusHeld = true;
                } else {
                    Log.e("Recorder", "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
                }
            }
            // Only resumes a recording paused earlier; with no mp4Writer, only audio focus is
            // requested and the state stays as it was.
            if (this.mp4Writer != null) {
                try {
                    this.audioEncoder = new AudioEncoder();
                    this.audioEncoder.init(this.outputFormat);
                    this.mp4Writer.reopenForAppend();
                    this.bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);
                    this.audioRecord.startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Recorder", "Recorder resume error");
                    if (this.audioRecord != null) {
                        this.audioRecord.release();
                    }
                    this.audioRecord = null;
                    notifyError(2);
                    return;
                }
                this.recording = true;
                this.recordThread = new Thread(new RecordResumeLoop(this));
                this.recordThread.start();
                // startTime is reset but elapsedMillis kept, so time already recorded before the
                // pause carries into the new segment.
                this.startTime = System.currentTimeMillis();
                setState(1);
            }
        }
    }

    /**
     * Abandons focus before pausing the player and moves to state 4; does nothing without a
     * player.
     */
    public void pausePlayback() {
        Log.e("Recorder", "pausereview ");
        if (this.player != null) {
            if (this.audioFocusHeld) {
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) this.context)) {
                    Log.e("Recorder", "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                    this.audioFocusHeld = false;
                } else {
                    Log.e("Recorder", "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
                }
            }
            this.player.pause();
            setState(4);
        }
    }

    /**
     * Requests focus if not held, restarts the existing player and moves back to state 2; does
     * nothing without a player.
     */
    public void resumePlayback() {
        Log.e("Recorder", "resumereview ");
        if (this.player != null) {
            if (!this.audioFocusHeld) {
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) this.context, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                    Log.e("Recorder", "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                    this.audioFocusHeld = true;
                } else {
                    Log.e("Recorder", "audioManager.requestAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
                }
            }
            this.player.start();
            setState(2);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of playback releases the player through stopAllAudio, which returns the state to
        // 0.
        stopAllAudio();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled; the player is already released and error 1 is
        // reported.
        stopAllAudio();
        notifyError(1);
        return true;
    }

    /**
     * Stops recording first and then playback, then abandons focus if held; a refused abandon
     * keeps audioFocusHeld true so a later call tries again.
     */
    public void stopAllAudio() {
        stopRecording();
        stopPlayback();
        if (this.audioFocusHeld) {
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) this.context)) {
                Log.e("FocusTrace", "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_GRANTED");
                this.audioFocusHeld = false;
                return;
            }
            Log.e("FocusTrace", "audioManager.abandonAudioFocus   result::AUDIOFOCUS_REQUEST_FAILED");
        }
    }

    /**
     * Duration in milliseconds of the current player, or 0 when none exists.
     */
    public int getPlayerDuration() {
        if (this.player == null) {
            return 0;
        }
        return this.player.getDuration();
    }
}
