/*
 * Checks ClipBar's touch handling on a 1000-pixel bar that spans an hour. The listener records
 * every seek position and reports playback as active only while the test's flag is set. Taps go
 * through touch, and drags through the shared helper in RingCutterActivityTest.
 */
package cn.talletia.ringcutter;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipBarTest {
    private ClipBar bar;
    /**
     * Every onSeek position in arrival order; lastSeek reads the newest one.
     */
    private final List<Integer> seeks = new ArrayList<>();
    /**
     * Returned by isActive, so flipping it changes how the bar answers a tap.
     */
    private boolean playing;

    @Before
    public void setUp() {
        bar = new ClipBar(RuntimeEnvironment.getApplication(), null);
        bar.setListener(new TransportListener() {
            public void onMarkerMoved(int position) {
            }

            public void onSeek(int position) {
                seeks.add(position);
            }

            public void onStop() {
            }

            public boolean isActive() {
                return playing;
            }
        });
        // Fixes the width at 1000 pixels, which every expected pixel value in these tests relies
        // on.
        bar.layout(0, 0, 1000, 100);
        // An hour over 1000 pixels: 3600 ms a pixel.
        bar.setTime(0, 3600000);
    }

    private void touch(int action, int x) {
        // Down time and event time are both zero; y = 10 lies inside the 100-pixel height.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    private int lastSeek() {
        // Throws when no seek was recorded, so it is called only where a seek is expected.
        return seeks.get(seeks.size() - 1);
    }

    @Test
    public void leftHandleStopsFiveSecondsBeforeTheEnd() {
        // The right handle starts at pixel 100 and goes to 800 (2,880,000 ms).
        RingCutterActivityTest.drag(bar, 100, 800);
        assertEquals(2880000, lastSeek());
        // The left handle's right edge may come up to 5 s before the end: pixel 798.
        RingCutterActivityTest.drag(bar, 5, 790);
        // 798 × 3600 = 2,872,800 ms, although the touch ended at pixel 790.
        assertEquals(798 * 3600, lastSeek());
    }

    @Test
    public void aTapWhilePlayingTurnsTheBarToItsSeekableTrack() {
        touch(MotionEvent.ACTION_DOWN, 600);
        touch(MotionEvent.ACTION_UP, 600);
        // Still paused: only the handles react.
        touch(MotionEvent.ACTION_DOWN, 250);
        assertEquals(0, seeks.size());
        playing = true;
        // The up event arrives with playing already true.
        touch(MotionEvent.ACTION_UP, 250);
        // Moves the position to half the hour without changing its length, so pixels still map at
        // 3600 ms.
        bar.setTime(1800000, 3600000);
        touch(MotionEvent.ACTION_DOWN, 250);
        // 250 × 3600 = 900,000 ms: the tap seeks straight to the time under the touched pixel.
        assertEquals(900000, lastSeek());
    }
}
