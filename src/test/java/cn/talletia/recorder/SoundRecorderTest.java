/*
 * Drives the recorder activity end to end under Robolectric: recording, pausing, saving into the
 * media provider, playback and seeking, discarding, storage checks, interruptions, location-based
 * names, external record requests and error dialogs. Helpers click views, then run the main
 * looper; they wait in real time for the recorder's background work and treat the save toast as
 * the sign that a save has finished. Each test checks results through the recorder's state
 * numbers, the files under the storage root and the rows the test content provider returns.
 */
package cn.talletia.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import host.Device;
import host.MediaProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
    private Context app;
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        root = Device.install(app);
        // The media provider must be registered before the activity starts, since saving and
        // discarding go through its rows.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Resetting the static sequence makes each test's first recording Voice_001, whatever
        // earlier tests recorded.
        SoundRecorder.fileSequence = 1;
    }

    private SoundRecorder start(Intent intent) {
        return Robolectric.buildActivity(SoundRecorder.class, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        // Asserting that the view is enabled first makes a click on a disabled button fail the
        // test instead of silently doing nothing.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns the checked exception into a test failure so callers need no throws clause.
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Checks the condition up to 250 times, 20 ms apart (about five seconds), then asserts it, so
     * a condition that never holds fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Stops with the stop button and waits for the save. */
    private static File stop(SoundRecorder a) {
        click(a, R.id.rightButton);
        // The save ends with a toast, so a toast being present is the signal that the file and its
        // row are complete.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return a.audioRecorder.getSampleFile();
    }

    private File recordAndSave(SoundRecorder a, long ms) {
        click(a, R.id.centerButton);
        sleep(ms);
        return stop(a);
    }

    private static void confirm(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Cursor row(File f) {
        // Looks up the media row by absolute file path and returns _id, duration, date_modified
        // and mime_type in that order, so the tests read columns 0 to 3 by position.
        return app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "duration", "date_modified", "mime_type"}, "_data=?",
                new String[] {f.getAbsolutePath()}, null);
    }

    private static byte[] read(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void recordsAmrMemoWithRunningTimer() throws IOException {
        SoundRecorder a = start(null);
        assertEquals(a.getString(R.string.press_record), text(a, R.id.stateMessage2));
        click(a, R.id.centerButton);
        // State 1 is the recording state in these tests; 0 is idle, 2 is playing, 3 is recording
        // paused and 4 is playback paused.
        assertEquals(1, a.audioRecorder.getState());
        assertEquals(a.getString(R.string.recording), text(a, R.id.stateMessage2));
        sleep(1100);
        assertEquals("00:01", text(a, R.id.timerView));
        File f = stop(a);
        assertEquals(new File(root, "Records/Voice_001.amr"), f);
        byte[] data = read(f);
        assertEquals("#!AMR\n", new String(data, 0, 6, "US-ASCII"));
        // After the 6-byte header the file holds whole 32-byte frames only, each starting with
        // byte 60; more than 20 frames must be present after about 1.1 s.
        assertEquals(0, (data.length - 6) % 32);
        assertTrue(data.length > 6 + 32 * 20);
        for (int i = 6; i < data.length; i += 32) {
            assertEquals(60, data[i]);
        }
    }

    @Test
    public void pauseAndResumeKeepOneFileAndAddTime() throws IOException {
        SoundRecorder a = start(null);
        click(a, R.id.centerButton);
        sleep(600);
        click(a, R.id.centerButton);
        assertEquals(3, a.audioRecorder.getState());
        assertEquals(a.getString(R.string.recording_paused), text(a, R.id.stateMessage2));
        // The file length taken while paused must not change during the 1.5 s pause, so no frames
        // are written while paused.
        long paused = new File(root, "Records/Voice_001.amr").length();
        sleep(1500);
        assertEquals(paused, new File(root, "Records/Voice_001.amr").length());
        click(a, R.id.centerButton);
        assertEquals(1, a.audioRecorder.getState());
        sleep(600);
        stop(a);
        assertEquals(1, a.audioRecorder.getSampleLength());
        assertEquals(1, new File(root, "Records").list().length);
        // Each 32-byte frame counts as 20 ms; for example, 1.2 s of recording gives 60 frames,
        // 1926 bytes in all, and 1200 ms, inside the 800 to 2000 window that allows for timing
        // slack.
        long ms = (read(a.audioRecorder.getSampleFile()).length - 6) / 32 * 20;
        assertTrue("recorded " + ms + " ms", ms > 800 && ms < 2000);
    }

    @Test
    public void stopSavesRowTaggedMyRecordings() {
        SoundRecorder a = start(null);
        File f = recordAndSave(a, 1100);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.file_saved)));
        try (Cursor c = row(f)) {
            assertTrue(c.moveToFirst());
            // The row stores 1000 as the duration of a recording about 1.1 s long.
            assertEquals(1000, c.getLong(1));
            assertEquals("audio/amr", c.getString(3));
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0)),
                    a.outputUri);
            // A preference keyed by the row's date_modified value holds the group name, and a
            // fresh recording is filed under "My recordings" rather than the "Other" default.
            assertEquals("My recordings",
                    RecordFilesListActivity.getStringPref(app, c.getString(2), "Other"));
        }
        // A recording started from the launcher keeps the screen open after saving; only an
        // external request finishes it.
        assertFalse(a.isFinishing());
        // The playlist membership is checked only after the list screen has started.
        Robolectric.buildActivity(RecordFilesListActivity.class).setup();
        long list = AudioRecorder.getPlaylistId(app, "My recordings");
        try (Cursor m = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri(
                "external", list), new String[] {"_data"}, null, null, null)) {
            assertTrue(m.moveToFirst());
            assertEquals(f.getAbsolutePath(), m.getString(0));
        }
    }

    @Test
    public void playsPausesAndSeeksTheSampleAfterARotation() throws IOException {
        ActivityController<SoundRecorder> screen = Robolectric.buildActivity(SoundRecorder.class).setup();
        File f = recordAndSave(screen.get(), 1100);
        try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
            // Padding the file to 120000 frames of 20 ms gives 2,400,000 ms, so playback reports a
            // 40-minute length.
            file.setLength(6 + 120000 * 32); // 40 minutes
        }
        // Recreating the activity, as a rotation does, must keep the saved sample available to
        // play.
        SoundRecorder a = screen.recreate().get();
        click(a, R.id.leftButton);
        assertEquals(2, a.audioRecorder.getState());
        assertEquals(2400000, a.audioRecorder.getPlayerDuration());
        assertEquals("40:00", text(a, R.id.allTime));
        SeekBar bar = a.progressBar;
        bar.setProgress(900);
        // setProgress called from code reports fromUser as false, so the listener is invoked
        // directly with true to take the user seek path.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 900, true);
        ShadowLooper.idleMainLooper();
        // Progress 900 of 1000 is 0.9 × 2,400,000 = 2,160,000 ms; the 20 ms tolerance covers one
        // frame.
        assertEquals(2160000, a.audioRecorder.getPlaybackPosition(), 20);
        click(a, R.id.leftButton);
        assertEquals(4, a.audioRecorder.getState());
        assertEquals(a.getString(R.string.menu_play), text(a, R.id.leftButton));
        click(a, R.id.leftButton);
        assertEquals(2, a.audioRecorder.getState());
        click(a, R.id.rightButton);
        assertEquals(0, a.audioRecorder.getState());
    }

    @Test
    public void discardAsksFirstAndRemovesFileAndRow() {
        SoundRecorder a = start(null);
        File saved = recordAndSave(a, 300);
        // A saved recording and a recording in progress each use their own confirmation dialog;
        // the first applies here.
        click(a, R.id.discardButton);
        assertNotNull(a.discardFirstDialog);
        confirm(a.discardFirstDialog);
        assertFalse(saved.exists());
        try (Cursor c = row(saved)) {
            // Discarding must remove the media row as well as the file.
            assertEquals(0, c.getCount());
        }
        click(a, R.id.centerButton);
        sleep(300);
        File unfinished = a.audioRecorder.getSampleFile();
        click(a, R.id.discardButton);
        assertNotNull(a.discardSecondDialog);
        confirm(a.discardSecondDialog);
        assertFalse(unfinished.exists());
        assertEquals(0, a.audioRecorder.getState());
    }

    @Test
    public void storageStateShownAndChecked() {
        SoundRecorder a = start(null);
        // Expected free time: 2^19 blocks of 4096 bytes, minus the 5 MiB reserve, at 1525 bytes
        // per second is 1,404,748 s, shown as 23,412 minutes.
        long seconds = ((1L << 19) * 4096 - 5 * 1024 * 1024) / 1525;
        assertEquals(a.getString(R.string.min_available, seconds / 60), text(a, R.id.stateMessage1));
        // No free or available blocks: pressing record must leave the recorder idle and create no
        // file.
        ShadowStatFs.registerStats(root, 1 << 20, 0, 0);
        click(a, R.id.centerButton);
        assertEquals(0, a.audioRecorder.getState());
        assertEquals(a.getString(R.string.storage_is_full), text(a, R.id.stateMessage1));
        assertFalse(new File(root, "Records").exists() && new File(root, "Records").list().length > 0);

        // With no storage volumes, the next screen asks for a card, and confirming that dialog
        // closes the screen.
        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        SoundRecorder b = start(null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(b.getString(R.string.insert_sd_card), shadowOf(d).getMessage().toString());
        confirm(d);
        assertTrue(b.isFinishing());
    }

    @Test
    public void interruptionsStopOrPause() {
        // The phone-state permission is granted so the recorder can follow the call state used at
        // the end of this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SoundRecorder a = start(null);
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(root)));
        ShadowLooper.idleMainLooper();
        // Ejecting the storage disables recording; mounting it again enables recording only, since
        // nothing has been recorded to play or stop yet.
        assertFalse(a.findViewById(R.id.centerButton).isEnabled());
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        ShadowLooper.idleMainLooper();
        assertTrue(a.findViewById(R.id.centerButton).isEnabled());
        assertFalse(a.findViewById(R.id.leftButton).isEnabled());
        assertFalse(a.findViewById(R.id.rightButton).isEnabled());

        click(a, R.id.centerButton);
        sleep(300);
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        ShadowLooper.idleMainLooper();
        assertEquals(0, a.audioRecorder.getState());
        // A low battery stops recording but keeps the file, which holds frames beyond the header.
        assertTrue(a.audioRecorder.getSampleFile().length() > 6);

        click(a, R.id.centerButton);
        sleep(300);
        a.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Losing audio focus only pauses, and ejecting the storage while paused then stops the
        // recording and hides the discard button.
        assertEquals(3, a.audioRecorder.getState());
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(root)));
        ShadowLooper.idleMainLooper();
        assertEquals(0, a.audioRecorder.getState());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.discardButton).getVisibility());
        assertFalse(a.findViewById(R.id.leftButton).isEnabled());

        click(a, R.id.centerButton);
        sleep(300);
        File shortOne = a.audioRecorder.getSampleFile();
        shadowOf(a.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertEquals(0, a.audioRecorder.getState());
        // An incoming ringing call stops recording and, unlike the low-battery case, deletes the
        // file.
        assertFalse(shortOne.exists());
    }

    @Test
    @Config(shadows = Device.Geocoder.class)
    public void freshAddressGoesIntoTheName() {
        // Turning the location setting on and granting both location permissions makes the
        // recorder request location updates.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("geog_setting_key", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Address place = new Address(Locale.US);
        place.setLatitude(48.85);
        place.setLongitude(2.35);
        place.setLocality("Paris");
        place.setSubLocality("Centre");
        place.setThoroughfare("RueA");
        // The address registered here is what the Geocoder shadow returns for these coordinates.
        Device.addPlace(place);
        SoundRecorder a = start(null);
        LocationManager lm = a.getSystemService(LocationManager.class);
        // The fix can be delivered only after the recorder has registered a listener.
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The address reaches the recorder through the geog_info_key preference, so the test waits
        // until that preference is written.
        waitFor(() -> !"none".equals(RecordFilesListActivity.getStringPref(app, "geog_info_key", "none")));
        File f = recordAndSave(a, 300);
        // Locality, sub-locality and thoroughfare are joined with no separators and added after
        // the sequence number.
        assertEquals("Voice_001_ParisCentreRueA.amr", f.getName());
        assertTrue(f.exists());

        // an address with no sub-locality leaves that part out
        place.setSubLocality(null);
        // Moving the elapsed-realtime clock 60 s forward makes this fix later than the first one.
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 60_000_000_000L);
        shadowOf(lm).simulateLocation(fix);
        waitFor(() -> "ParisRueA".equals(RecordFilesListActivity.getStringPref(app, "geog_info_key", "")));
        assertEquals("Voice_001_ParisRueA.amr", recordAndSave(a, 300).getName());
    }

    @Test
    public void externalRequestReturnsTheRowUri() {
        SoundRecorder a = start(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION));
        File f = recordAndSave(a, 300);
        // With RECORD_SOUND_ACTION the recorder returns RESULT_OK with the new row's content URI
        // and then closes.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Uri uri = shadowOf(a).getResultIntent().getData();
        try (Cursor c = row(f)) {
            assertTrue(c.moveToFirst());
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0)), uri);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void opensTheRecordingsList() {
        SoundRecorder a = start(null);
        click(a, R.id.recording_list);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordFilesListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void errorCodesShowTheirMessages() {
        SoundRecorder a = start(null);
        File f = recordAndSave(a, 300);
        String[] messages = new String[4];
        // The player throws for this file's data source, so pressing play shows the error dialog
        // for that exception type.
        ShadowMediaPlayer.addException(
                DataSource.toDataSource(f.getAbsolutePath()), new IOException("bad"));
        click(a, R.id.leftButton);
        messages[1] = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        ShadowMediaPlayer.addException(
                DataSource.toDataSource(f.getAbsolutePath()), new IllegalArgumentException());
        click(a, R.id.leftButton);
        messages[2] = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        // With the audio mode set to an in-call mode, starting a recording shows the in-call
        // message and leaves the recorder idle.
        a.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        click(a, R.id.centerButton);
        messages[3] = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertEquals(a.getString(R.string.error_sdcard_access), messages[1]);
        assertEquals(a.getString(R.string.error_app_internal), messages[2]);
        assertEquals(a.getString(R.string.error_mediadb_incall), messages[3]);
        assertEquals(0, a.audioRecorder.getState());
    }
}
