package cn.talletia.ringcutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import audio.codec.soundfile.SoundFile;
import cn.talletia.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {

    /** A view of the given size showing an AMR file whose frames have the given gains. */
    private static WaveformView waveform(int width, int height, int... gains) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("#!AMR\n".getBytes());
        for (int gain : gains) {
            byte[] frame = new byte[32];
            Arrays.fill(frame, (byte) gain);
            frame[0] = 60;
            out.write(frame);
        }
        File file = new File(context.getFilesDir(), "gains.amr");
        Files.write(file.toPath(), out.toByteArray());
        WaveformView view = new WaveformView(context, null);
        view.measure(width | 0x40000000, height | 0x40000000);
        view.layout(0, 0, width, height);
        view.setSoundFile(SoundFile.create(file.getPath(), fraction -> true));
        view.setParameters(0, width + 4, -1);
        return view;
    }

    /** The half height of the waveform line drawn in each column. */
    private static int[] heights(WaveformView view) {
        int[] heights = new int[view.getWidth()];
        for (ShadowCanvas.LinePaintHistoryEvent line : RingCutterActivityTest.lines(view, R.drawable.waveform_selected)) {
            heights[(int) line.startX] = (int) (line.stopY - line.startY - 1) / 2;
        }
        return heights;
    }

    @Test
    public void pixelsAndMillisecondsConvertBothWaysRoundingHalfUp() throws Exception {
        // 240 frames of 20 ms over 480 pixels: 2 pixels a frame, 10 ms a pixel.
        WaveformView view = waveform(480, 100, new int[240]);
        assertEquals(100, view.millisecsToPixels(1000));
        assertEquals(1000, view.pixelsToMillisecs(100));
        assertEquals(1, view.millisecsToPixels(5));
        assertEquals(0, view.millisecsToPixels(4));
        assertEquals(10, view.pixelsToMillisecs(1));
        assertEquals(1.0, view.pixelsToSeconds(100), 1e-9);
    }

    @Test
    public void envelopeSmoothsNormalizesAndSquaresTheGains() throws Exception {
        // Gains 0, 30, 60 smooth to 15, 30, 45; over the peak 45 and squared: 1/9, 4/9, 1 of 49 px.
        int[] heights = heights(waveform(480, 100, 0, 30, 60));
        assertEquals(5, heights[0]);
        assertEquals(21, heights[160]);
        assertEquals(49, heights[320]);
        assertEquals(0, heights[1] + heights[161] + heights[479]);
    }

    @Test
    public void framesSharingAColumnAreAveraged() throws Exception {
        // Eight equal frames over four pixels: every column is at the peak, the last one too.
        assertArrayEquals(new int[] {49, 49, 49, 49}, heights(waveform(4, 100, 90, 90, 90, 90, 90, 90, 90, 90)));
    }
}
