package cn.talletia.ringcutter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DualSeekBarTest {
    private DualSeekBar bar;
    private int minX;
    private double[] range;

    @Before
    public void setUp() {
        bar = new DualSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.setOnDualSeekBarChangeListener((seekBar, start, end, offset) -> range = new double[] {start, end, offset});
        minX = RingCutterActivityTest.handleWidth(bar) / 2;
        // A track of 400 pixels between the handle centres.
        bar.layout(0, 0, 400 + 2 * minX, 64);
    }

    /** From the selection 100..300 with the playhead at 200, drags from one track pixel to another. */
    private void assertDrag(int from, int to, double start, double end, double offset) {
        bar.setDualSeekBarPoint(0.25, 0.75, 0.5);
        RingCutterActivityTest.drag(bar, minX + from, minX + to);
        assertArrayEquals(new double[] {start, end, offset}, range, 1e-9);
    }

    @Test
    public void handlesStayBetweenTheTrackEndsAndInOrder() {
        assertDrag(200, 500, 0.25, 0.75, 0.75);
        assertDrag(200, -50, 0.25, 0.75, 0.25);
        // The start handle pushes the playhead, the end handle pulls it.
        assertDrag(100, 350, 0.75, 0.75, 0.75);
        assertDrag(100, -100, 0.0, 0.75, 0.5);
        assertDrag(300, 20, 0.25, 0.25, 0.25);
        assertDrag(300, 500, 0.25, 1.0, 0.5);
        // Handles resting on each other part again, whichever way the first move goes.
        bar.setDualSeekBarPoint(0, 0, 0);
        RingCutterActivityTest.drag(bar, minX, minX + 200);
        assertArrayEquals(new double[] {0.0, 0.5, 0.0}, range, 1e-9);
        bar.setDualSeekBarPoint(1, 1, 1);
        RingCutterActivityTest.drag(bar, minX + 400, minX + 200);
        assertArrayEquals(new double[] {0.5, 1.0, 1.0}, range, 1e-9);
    }

    @Test
    public void draggingTheRangeKeepsItsLengthAtTheTrackEnds() {
        assertDrag(150, 300, 0.5, 1.0, 0.5);
        assertDrag(150, -100, 0.0, 0.5, 0.5);
    }
}
