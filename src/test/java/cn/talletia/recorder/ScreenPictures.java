/*
 * Renders three screens (recorder, recordings list and ring cutter) under Robolectric's native
 * graphics and saves each as a PNG. It records about one second through the recorder's own
 * buttons, waits for the save to set outputUri, then opens that URI in the cutter with
 * ACTION_EDIT, so each screen shows real data. The waits poll real time and the main looper
 * together, because the save and the cutter's loading run off the main thread.
 */
package cn.talletia.recorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.talletia.ringcutter.RingCutterActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=ScreenPictures): starts each screen with the
 * stand-ins of stubs/ and writes a picture of it under target/screens/. Not part of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ScreenPictures {

    @Test
    public void writePictures() throws Exception {
        // The media provider and device setup must be in place before any activity starts, since
        // the recorder queries storage and saves its row through them.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        host.Device.install(org.robolectric.RuntimeEnvironment.getApplication());

        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        picture(recorder, "recorder");

        // one second of recording, saved through the screen's own buttons
        recorder.findViewById(R.id.centerButton).performClick();
        // Running the looper lets the start of recording take effect before the real-time wait
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1200);
        recorder.findViewById(R.id.rightButton).performClick();
        // Polls at most 50 times at 100 ms each, about five seconds; if the save never finishes,
        // uri stays null and the cutter gets an intent without data.
        for (int i = 0; i < 50 && recorder.outputUri == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Uri uri = recorder.outputUri;

        picture(Robolectric.buildActivity(RecordFilesListActivity.class).setup().get(), "list");

        Intent open = new Intent(Intent.ACTION_EDIT, uri);
        Activity cutter = Robolectric.buildActivity(RingCutterActivity.class, open).setup().get();
        // the recording loads on the cutter's own thread
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        picture(cutter, "cutter");
    }

    private static void picture(Activity activity, String name) throws IOException {
        // Runs pending layout and drawing work first so the picture shows the screen's settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // 480 by 800 pixels matches the configured 480 by 800 dp at mdpi, where one dp is one
        // pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
