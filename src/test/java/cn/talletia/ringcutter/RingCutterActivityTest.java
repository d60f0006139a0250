/*
 * Drives RingCutterActivity end to end under Robolectric. Each test stores a 50-frame AMR
 * recording in the media provider stub and starts the activity on its URI with a "StartTrimTime"
 * extra. It then waits for the loader threads and checks the drawn lines, player state, toasts,
 * saved files and system settings. The static helpers lines, drag and handleWidth are also used by
 * the ClipBar, DualSeekBar and Waveform view tests.
 */
package cn.talletia.ringcutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import cn.talletia.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class RingCutterActivityTest {
    private Application app;
    private File source;
    private Uri recording;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under the "media" authority that MediaStore URIs use, so the
        // insert below and the queries in assertSaved reach it.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        // Device derives MediaPlayer durations from the file size as (size − 6) / 32 × 20 ms. Here
        // that is (1606 − 6) / 32 × 20 = 1000 ms.
        host.Device.install(app);
        source = new File(app.getFilesDir(), "Voice_001.amr");
        // 50 frames × 20 ms gives a 1 s recording: frames 0–24 are silent and frames 25–49 are
        // loud.
        writeAmr(source, 50);
        ContentValues values = new ContentValues();
        values.put("_data", source.getPath());
        values.put("mime_type", "audio/amr");
        recording = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** AMR frames of 20 ms, the first half silent, the rest loud; a frame's second byte is its index. */
    static void writeAmr(File file, int frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The six-byte header that every offset in eachSaveKeepsItsOwnCutAndSetting counts past.
        out.write("#!AMR\n".getBytes());
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[32];
            // frames / 2 is integer division, so with 50 frames exactly 25 are filled with 0 and
            // 25 with 255.
            Arrays.fill(frame, (byte) (i < frames / 2 ? 0 : 255));
            // Mode byte 60 is the one Device's encoder writes, and Device takes it as a 32-byte
            // frame.
            frame[0] = 60;
            // Gives each frame distinct bytes, so a cut can be checked by plain byte comparison.
            // The index wraps past 255, which 50 frames never reach.
            frame[1] = (byte) i;
            out.write(frame);
        }
        Files.write(file.toPath(), out.toByteArray());
    }

    private Intent intent(Uri data, int startTrimTime) {
        // The extra sets the starting playhead in milliseconds, as the tests at 400 and 200 ms
        // check.
        return new Intent(app, RingCutterActivity.class).setData(data).putExtra("StartTrimTime", startTrimTime);
    }

    private RingCutterActivity start(Uri data, int startTrimTime) throws InterruptedException {
        // setup() runs create, start, resume and visible in order.
        RingCutterActivity activity = Robolectric.buildActivity(RingCutterActivity.class,
                intent(data, startTrimTime)).setup().get();
        // Without this, soundFile and player may still be loading when the test reads them.
        settle();
        return activity;
    }

    /** Waits for the loader threads, then runs what they posted to the main thread. */
    private static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SoundFileLoader || thread instanceof MediaPlayerLoader) {
                // Each join is capped at 10 s, so a stuck loader cannot hang the run.
                thread.join(10000);
            }
        }
        // Runs the results the loaders posted to the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines the view draws in the given colour. */
    static List<ShadowCanvas.LinePaintHistoryEvent> lines(View view, int colorRes) {
        Canvas canvas = new Canvas();
        // The new canvas's shadow records every draw call, which is then filtered by paint colour.
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<ShadowCanvas.LinePaintHistoryEvent> lines = new ArrayList<>();
        for (int i = 0; i < shadow.getLinePaintHistoryCount(); i++) {
            if (shadow.getDrawnLine(i).paint.getColor() == view.getResources().getColor(colorRes)) {
                lines.add(shadow.getDrawnLine(i));
            }
        }
        return lines;
    }

    static void drag(View view, int fromX, int toX) {
        // The vertical middle, where the handles sit.
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // A single move straight to toX, so the view sees one jump rather than a gradual slide.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
    }

    static int handleWidth(View view) {
        // Tests use half this width as minX, the x of a handle centre at either end of the track.
        return BitmapFactory.decodeResource(view.getResources(), R.drawable.ic_slipper).getWidth();
    }

    @Test
    public void progressDialogWhileLoadingAndCancelEndsTheScreen() throws InterruptedException {
        RingCutterActivity loaded = start(recording, 0);
        assertEquals(50, loaded.soundFile.getNumFrames());
        // A nonzero value shows the loader reported progress before it finished.
        assertTrue(loaded.progressDialog.getProgress() > 0);
        assertFalse(loaded.progressDialog.isShowing());
        assertFalse(loaded.isFinishing());

        // Holding the dialog's progress bar stops the loader at its first progress report.
        ActivityController<RingCutterActivity> controller =
                Robolectric.buildActivity(RingCutterActivity.class, intent(recording, 0)).create();
        RingCutterActivity cancelled = controller.get();
        View bar = cancelled.progressDialog.findViewById(android.R.id.progress);
        synchronized (bar) {
            // Cancels the dialog while the lock is held and before the lifecycle continues. The
            // loader therefore cannot report progress until the cancel has taken effect.
            cancelled.progressDialog.cancel();
            controller.start().resume().visible();
        }
        settle();
        // The cancel alone must finish the activity.
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void fileWithoutExtensionShowsItsError() throws IOException, InterruptedException {
        File file = new File(app.getFilesDir(), "Voice_002");
        writeAmr(file, 50);
        // A file: URI whose name has no extension, unlike the content URI used elsewhere.
        RingCutterActivity activity = start(Uri.fromFile(file), 0);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.bad_extension_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void waveformFollowsTheSeekBar() throws InterruptedException {
        RingCutterActivity activity = start(recording, 400);
        WaveformView waveform = activity.findViewById(R.id.waveform);
        View bar = activity.findViewById(R.id.dual_seek_bar);
        // The largest half height a line can reach in this view.
        int half = waveform.getHeight() / 2 - 1;
        int playhead = waveform.millisecsToPixels(400);
        assertEquals(playhead, (int) lines(waveform, R.drawable.playback_indicator).get(0).startX);
        int quiet = 0;
        int loud = 0;
        // Lines before the playhead (0–400 ms) lie in the silent half. Lines past 600 ms lie in
        // the loud half, so the step at 500 ms is left out of both groups.
        for (ShadowCanvas.LinePaintHistoryEvent line : lines(waveform, R.drawable.waveform_selected)) {
            int height = (int) (line.stopY - line.startY);
            if (line.startX < playhead) {
                quiet = Math.max(quiet, height);
            } else if (line.startX > waveform.millisecsToPixels(600)) {
                loud = Math.max(loud, height);
            }
        }
        assertEquals(1, quiet);
        assertTrue(loud >= half);

        // The start handle to the middle: the selection starts at 500 ms and pushes the playhead.
        drag(bar, handleWidth(bar) / 2, bar.getWidth() / 2);
        int middle = waveform.millisecsToPixels(500);
        assertEquals(middle, (int) lines(waveform, R.drawable.waveform_selected).get(0).startX);
        // The playhead moved from 400 ms to 500 ms along with the start handle.
        assertEquals(middle, (int) lines(waveform, R.drawable.playback_indicator).get(0).startX);
    }

    @Test
    public void playPauseAndStopPlayTheSelection() throws InterruptedException {
        RingCutterActivity activity = start(recording, 200);
        View play = activity.findViewById(R.id.play_pause);
        View stop = activity.findViewById(R.id.stop);
        click(play);
        assertTrue(activity.player.isPlaying());
        // Playback begins at the trim start given in the intent.
        assertEquals(200, activity.player.getCurrentPosition());
        // Advancing the main looper clock also advances the shadow player: 200 + 300 = 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(play);
        assertFalse(activity.player.isPlaying());
        assertEquals(500, activity.player.getCurrentPosition());
        click(play);
        // A second play resumes from the paused position rather than from the start.
        assertEquals(500, activity.player.getCurrentPosition());
        click(stop);
        assertFalse(activity.player.isPlaying());

        // From the selection's start to its end, which the end handle moved to a quarter, 250 ms.
        View bar = activity.findViewById(R.id.dual_seek_bar);
        int minX = handleWidth(bar) / 2;
        // Drags the end handle from the track's right end to a quarter of the track, which is 250
        // ms.
        drag(bar, bar.getWidth() - minX, minX + (bar.getWidth() - 2 * minX) / 4);
        click(play);
        // After stop, play begins at the selection start, 0 ms, not at the earlier 500 ms.
        assertEquals(0, activity.player.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // By 300 ms playback is past the 250 ms end and has stopped, although it was still running
        // at 200 ms.
        assertFalse(activity.player.isPlaying());
        assertFalse(activity.isPlaying);
    }

    private static void click(View view) {
        view.performClick();
        // Runs the work the click posted, so the assertions after it see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachSaveKeepsItsOwnCutAndSetting() throws Exception {
        RingCutterActivity activity = start(recording, 0);
        activity.findViewById(R.id.set_as).performClick();
        // Item 0 saves the first cut, the whole recording, which assertSaved checks as the
        // ringtone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View bar = activity.findViewById(R.id.dual_seek_bar);
        // Moves the start to 500 ms, as in waveformFollowsTheSeekBar.
        drag(bar, handleWidth(bar) / 2, bar.getWidth() / 2);
        activity.findViewById(R.id.set_as).performClick();
        // Item 1 is checked as the notification sound.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        byte[] all = Files.readAllBytes(source.toPath());
        ByteArrayOutputStream secondHalf = new ByteArrayOutputStream();
        secondHalf.write(all, 0, 6);
        // The expected second cut is the header plus frames 25–49: an 800-byte block starting at
        // byte 6 + 800 = 806.
        secondHalf.write(all, 6 + 25 * 32, 25 * 32);
        // The second cut is expected under this name beside the source; the first is found through
        // outputFilename.
        File second = new File(source.getParentFile(), "Ring_Voice_001_1.amr");
        // The whole recording (1000 ms) as the ringtone, and below, the second half (500 ms) as
        // the notification sound.
        assertSaved(new File(activity.outputFilename), all, 1000, "ringtone");
        assertSaved(second, secondHalf.toByteArray(), 500, "notification_sound");
        // The latest toast names the second file.
        assertEquals(app.getString(R.string.notification_ringtone_set, second.getName()),
                ShadowToast.getTextOfLatestToast());
    }

    private void assertSaved(File saved, byte[] content, int duration, String setting) throws IOException {
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "mime_type", "duration"}, "_data=?", new String[] {saved.getPath()}, null)) {
            // Exactly one media row points at the file; duplicate rows would fail here.
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("audio/amr", cursor.getString(1));
            assertEquals(duration, cursor.getInt(2));
            // The setting must hold the content URI built from that row's _id.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cursor.getLong(0)).toString(), Settings.System.getString(app.getContentResolver(), setting));
        }
    }
}
