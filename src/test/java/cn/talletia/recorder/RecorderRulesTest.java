/*
 * Checks single rules of the recorder under Robolectric: how the AMR writer lays out a file across
 * close and reopen, how the storage estimator turns free blocks, a reserve and a file cap into
 * remaining seconds, how paused time is left out of the elapsed count, and how a file name that is
 * already taken is skipped. Each test uses the storage root returned by Device.install for its
 * files and its file-system stats, and drives the screen by clicking views and then running the
 * main looper's queued work.
 */
package cn.talletia.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import host.Device;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {
    private Context app;
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test writes under this directory, and the ShadowStatFs stats below are registered
        // for the same path.
        root = Device.install(app);
    }

    /**
     * Waits in real time so background threads can progress, then advances the main looper by the
     * same span so its delayed tasks, such as timer ticks, also run.
     */
    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Idling after the click runs whatever the click handler posted before the test makes its
     * checks.
     */
    private static void click(SoundRecorder a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void amrFileIsHeaderThenFramesAcrossReopen() throws IOException {
        File f = new File(root, "a.amr");
        Mp4Writer w = new Mp4Writer();
        w.open(3, f.getAbsolutePath(), 8000);
        byte[] one = {60, 1, 2};
        byte[] two = {60, 3, 4, 5};
        w.writeSample(one, 3);
        // A sample written between close and reopenForAppend must leave no trace in the file; the
        // expected bytes below show that it does not.
        w.close();
        w.writeSample(two, 4);
        w.reopenForAppend();
        // The count argument limits how much of the buffer is written: only 60, 3 of the four
        // bytes reach the file.
        w.writeSample(two, 2);
        w.finalizeFile();
        try (FileInputStream in = new FileInputStream(f)) {
            // 6 header bytes + 3 from the first sample + 2 from the appended one = 11 bytes; the
            // four bytes written while closed are absent.
            assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 60, 1, 2, 60, 3}, in.readAllBytes());
        }
        // A path inside a directory that does not exist must make open fail with IOException
        // rather than fail later.
        assertThrows(IOException.class, () -> w.open(3, new File(root, "none/b.amr").getPath(), 8000));
    }

    @Test
    public void remainingTimeKeepsFiveMegabytesAndHonoursTheFileCap() throws IOException {
        StorageSpaceEstimator e = new StorageSpaceEstimator(new StorageHelper(app));
        // 128000 bits per second is 16000 bytes per second, the rate used in the figures below.
        e.setBitrate(128000);
        // 5 MiB reserve (1280 blocks) plus 3907 blocks: 16,003,072 bytes at 16000 B/s
        ShadowStatFs.registerStats(root, 100000, 1280 + 3907, 1280 + 3907);
        e.reset();
        assertTrue(e.hasFreeSpace());
        // 16,003,072 / 16000 = 1000.19, which gives 1000 whole seconds once the 5 MiB reserve is
        // left out.
        assertEquals(1000, e.getRemainingTime());
        assertEquals(2, e.getState());
        File out = new File(root, "out.amr");
        out.createNewFile();
        // A 1,600,000-byte cap is 100 seconds at 16000 B/s; the estimator reports 99, and its
        // state switches from 2 to 1 now that the cap is the smaller limit.
        e.setOutputFile(out, 1600000);
        assertEquals(99, e.getRemainingTime());
        assertEquals(1, e.getState());
        e.setBitrate(0);
        // A zero bitrate must not produce a positive remaining time.
        assertTrue(e.getRemainingTime() <= 0);
        // Free space equal to the reserve alone leaves nothing usable, so there is no free space
        // and no time.
        ShadowStatFs.registerStats(root, 100000, 1280, 1280);
        e.reset();
        assertFalse(e.hasFreeSpace());
        assertEquals(0, e.getRemainingTime());
    }

    @Test
    public void pausedTimeIsNotCountedWhenStoppedWhilePaused() throws InterruptedException {
        SoundRecorder a = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        click(a, R.id.centerButton);
        sleep(1200);
        click(a, R.id.centerButton);
        sleep(1000);
        // 1.2 s of recording then 1 s paused: only the recorded second counts, and the timer view
        // shows the same value.
        assertEquals(1, a.audioRecorder.getElapsedSeconds());
        assertEquals("00:01", ((TextView) a.findViewById(R.id.timerView)).getText().toString());
        a.audioRecorder.stopRecording();
        // Stopping while paused must not add the paused second to the saved length.
        assertEquals(1, a.audioRecorder.getSampleLength());
    }

    @Test
    public void takenNameMovesToTheNextPaddedNumber() throws IOException {
        File dir = new File(root, "Records");
        dir.mkdirs();
        new File(dir, "Voice_009.amr").createNewFile();
        // Starting the sequence at 9 while Voice_009.amr exists forces the recorder past the taken
        // name; the expected 010 keeps the three-digit padding.
        SoundRecorder.fileSequence = 9;
        SoundRecorder a = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        click(a, R.id.centerButton);
        assertEquals(new File(dir, "Voice_010.amr"), a.audioRecorder.getSampleFile());
        a.audioRecorder.stopRecording();
    }
}
