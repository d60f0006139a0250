/*
 * Draws a trim bar for a clip and turns touches into pixel positions and times. While paused, two
 * handles mark the kept range. While playing, a progress fill and a draggable scrubber show and
 * set the current time inside that range. Pixels and times are converted with the ratio of bounds
 * width to duration. Touch handlers update the shared x fields, derive a time, report it through
 * the TransportListener, and call updateRects or invalidate so onDraw repaints from those same
 * fields. setTime feeds playback progress and switches back to paused mode once the position nears
 * endTime.
 */
package cn.talletia.ringcutter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.talletia.recorder.R;

public class ClipBar extends View {
    private int bgX;
    /**
     * Playback position in the same units as duration; updateRects maps it to the right edge of
     * progressRect and, when not scrubbing, to the scrubber's x.
     */
    private int currentTime;
    private int duration;
    /**
     * End of the kept range, set to the whole duration by the first setTime and later by the right
     * handle; setTime pauses once the position passes endTime minus 1000.
     */
    private int endTime;
    private int handleY;
    /**
     * True means handle-editing mode, false means playing mode with progress fill and scrubber;
     * touch routing and drawing both branch on it, and it starts true.
     */
    private boolean paused;
    /**
     * Set between a down on the scrubber and its lift; while set, updateRects leaves scrubberX
     * alone so the finger keeps control of it.
     */
    private boolean scrubbing;
    private boolean showPoint;
    /**
     * Distance from the touched item's left edge to the finger at touch down, subtracted on each
     * move so the item does not jump under the finger: a touch at 112 on a handle at 100 stores
     * 12, and a move to 150 puts the handle at 138.
     */
    private int touchOffset;
    private int touchSlop;
    private int trackY;
    private int viewWidth;
    private TransportListener listener;
    private Bitmap bgBitmap;
    private final Paint bgPaint;
    private final Rect bounds;
    private Bitmap bubbleBitmap;
    private boolean draggingLeft;
    private boolean draggingRight;
    private int leftHandleX;
    private Bitmap leftHandleBitmap;
    private Bitmap pointBitmap;
    private Bitmap progressBitmap;
    private final Paint progressPaint;
    private final Rect progressRect;
    private int rightHandleX;
    private Bitmap rightHandleBitmap;
    private Bitmap scrubberBitmap;
    private int scrubberX;
    private int scrubberY;
    /**
     * Track span between the two handles' centres; it is drawn with the track bitmap and gives the
     * scrubber's limits.
     */
    private final Rect selectedRect;
    private final Paint selectedPaint;
    private boolean showScrubber;
    /**
     * Start of the kept range, written by the left handle drag together with currentTime.
     */
    private int startTime;
    private Bitmap trackBitmap;

    public ClipBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgBitmap = null;

        scrubbing = false;
        leftHandleX = 0;
        handleY = 0;
        rightHandleX = 100;
        draggingLeft = false;
        draggingRight = false;

        bgPaint = new Paint();
        bgPaint.setColor(0xFF808080);

        progressRect = new Rect();
        progressPaint = new Paint();
        progressPaint.setColor(0xFF22B1F3);
        progressBitmap = BitmapLoader.load(context, R.drawable.landscape_progressbar_01);

        paused = true; 
        currentTime = 0;
        startTime = 0;
        endTime = 0;
        pointBitmap = null;

        showPoint = false;
        showScrubber = true;
        bounds = new Rect();

        selectedRect = new Rect();
        selectedPaint = new Paint();
        selectedPaint.setColor(0xFFFFCC00);

        Resources resources = context.getResources();
        leftHandleBitmap = BitmapLoader.load(context, R.drawable.ic_slipper);
        rightHandleBitmap = BitmapLoader.load(context, R.drawable.ic_slipper);
        trackBitmap = BitmapLoader.load(context, R.drawable.playback_progressbar);
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        scrubberBitmap = BitmapLoader.load(context, R.drawable.ic_playback_progressbar_control_tirm);
        // 80 dp in pixels; at density 2.0 this is 160, so the scrubber's hit area reaches 80 px
        // past it on the left, top and bottom.
        touchSlop = ((int)(80.0F * displayMetrics.density));
        bubbleBitmap = BitmapLoader.load(context, R.drawable.video_play_bubble);
        bgBitmap = BitmapLoader.load(context, R.drawable.playback_progressbar_bg_tirm);
        pointBitmap = BitmapLoader.load(context, R.drawable.point);
    }

    /**
     * Rebuilds selectedRect and progressRect from the handle positions and currentTime, then
     * schedules a redraw; every path that moves a handle or changes the time ends here. The long
     * cast keeps width times time from overflowing int, since 1080 × 3600000 exceeds 2^31. With
     * width 1000, currentTime 15000 and duration 60000, progressRect.right is 250; with no
     * positive duration yet it keeps the bounds' right edge.
     */
    private void updateRects() {
        selectedRect.set(bounds);
        selectedRect.left = (leftHandleX + leftHandleBitmap.getWidth() / 2);
        selectedRect.right = (rightHandleX + leftHandleBitmap.getWidth() / 2);

        progressRect.set(bounds);
        progressRect.left = selectedRect.left;
        if (duration > 0)
            progressRect.right = (int)(bounds.left + (long) bounds.width() * currentTime / duration);
        if (!scrubbing)
            scrubberX = (progressRect.right - scrubberBitmap.getWidth() / 2);
        invalidate();
    }

    /**
     * Limits leftHandleX after a drag. The upper limit is the larger of two values: a pixel gap
     * left of the right handle (55, or 75 or 120 under the debug flags), and the x of endTime
     * minus 5000 less one handle width. The lower limit lets the handle sit one handle width left
     * of bounds.left, or half of it under trimming. It needs a positive duration, because the long
     * division by zero would throw.
     */
    private void clampLeftHandle() {
        int offset = leftHandleBitmap.getWidth();
        int gapX = rightHandleX - offset - 55;
        if (DebugFlags.enableProfiling) {
            gapX = rightHandleX - offset - 75;
        }
        if (DebugFlags.enableTrimming) {
            gapX = rightHandleX - offset - 120;
        }
        int maxX = (int) ((long) (endTime - 5000) * bounds.width() / duration) + bounds.left - leftHandleBitmap.getWidth();
        leftHandleX = Math.min(gapX < maxX ? maxX : gapX, Math.max(
                !DebugFlags.enableTrimming ? bounds.left - offset : bounds.left - offset / 2, leftHandleX));
    }

    /**
     * Limits rightHandleX from below by the larger of a pixel gap right of the left handle and the
     * x of currentTime plus 5000. It is limited from above by bounds.right, then pulled back so
     * its bitmap ends inside viewWidth. It needs a positive duration for the same division reason.
     */
    private void clampRightHandle() {
        int handleWidth = leftHandleBitmap.getWidth();
        int maxX = bounds.right;
        int gapX = leftHandleX + handleWidth + 55;
        if (DebugFlags.enableProfiling) {
            gapX = leftHandleX + handleWidth + 75;
        }
        if (DebugFlags.enableTrimming) {
            gapX = leftHandleX + handleWidth + 120;
        }
        int minX = (int) ((long) (currentTime + 5000) * bounds.width() / duration) + bounds.left;
        maxX = Math.min(maxX, Math.max(gapX < minX ? minX : gapX, rightHandleX));
        rightHandleX = maxX;
        if (rightHandleX + leftHandleBitmap.getWidth() > viewWidth)
            rightHandleX = (viewWidth - leftHandleBitmap.getWidth());
    }

    /**
     * Keeps the scrubber's centre between the two handle centres, that is, inside selectedRect.
     */
    private void clampScrubber() {
        int halfWidth = scrubberBitmap.getWidth() / 2;
        scrubberX = Math.min(selectedRect.right - halfWidth, Math.max(selectedRect.left - halfWidth, scrubberX));
    }

    /**
     * Hit test on the handle bitmap box, widened by 10 px left and right and 20 px above and
     * below; isInRightHandle uses the same shape around rightHandleX.
     */
    private boolean isInLeftHandle(float x, float y) {
        int right = leftHandleX + leftHandleBitmap.getWidth();
        int bottom = handleY + leftHandleBitmap.getHeight();
        int leftX = leftHandleX - 10;

        return leftX < x && x < right+10 && handleY - 20 < y && y < bottom + 20;
    }

    private boolean isInRightHandle(float x, float y) {
        int right = rightHandleX + leftHandleBitmap.getWidth();
        int bottom = handleY + leftHandleBitmap.getHeight();
        int rightX = rightHandleX - 10;

        return rightX < x && x < right+10 && handleY - 20 < y && y < bottom + 20;
    }

    /**
     * The hit area extends half of touchSlop to the left, above and below the scrubber bitmap, but
     * ends at its right edge.
     */
    private boolean isInScrubber(float x, float y) {
        int scrubberX1 = scrubberX + scrubberBitmap.getWidth();
        int scrubberY1 = scrubberY + scrubberBitmap.getHeight();

        return scrubberX - touchSlop/2 < x && x < scrubberX1 && scrubberY - touchSlop/2 <  y && y < scrubberY1+ touchSlop/2 ;
    }

    /**
     * Tap target for seeking: the full width of bounds, in the same vertical band as the scrubber
     * hit area.
     */
    private boolean isInProgress(float x, float y) {
        int boundsX = bounds.left + bounds.width();
        int scrubberY1 = scrubberY + scrubberBitmap.getHeight();

        return bounds.left < x && x < boundsX && scrubberY - touchSlop/2 < y && y < scrubberY1+touchSlop/2;
    }

    /**
     * Time at the scrubber's centre: a scrubber at x 240 with width 20 on a 1000-wide bar over
     * 60000 gives 250 × 60000 / 1000 = 15000.
     */
    private int scrubberTime() {
        return (int) ((long) (scrubberX + scrubberBitmap.getWidth() / 2 - bounds.left) *
                duration / bounds.width());
    }

    /**
     * Time at the left handle's right edge: a handle at 100 with width 40 gives 140 × 60000 / 1000
     * = 8400 on the same bar.
     */
    private int leftTime() {
        return (int) ((long)(leftHandleX + leftHandleBitmap.getWidth() - bounds.left)
                * (long) duration / bounds.width());
    }

    /**
     * Time at the right handle's left edge: rightHandleX 500 on that bar gives 30000.
     */
    private int rightTime() {
        return (int) ((long) (rightHandleX - bounds.left)
                * (long) duration / bounds.width());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int progressBottom = trackY - 17;
        int selectedLeft = selectedRect.left - 30;
        int selectedRight = selectedRect.right + 30;
        if(selectedRect.left<60){
        }
        if(selectedRect.right > viewWidth-60){
            selectedRight = viewWidth - 30;
        }
        if(DebugFlags.enableTrimming){
            if(paused){
                selectedRight = selectedRect.right - 50;
                selectedLeft = selectedRect.left + 50;

            }else{
                int left = selectedRect.left + 50;
                int right = selectedRect.right - 50;
                if(left + 70 > right) {
                    selectedRight = right - 70;
                }
            }
        }
        if(DebugFlags.enableProfiling){
            if(paused){
                selectedLeft = selectedRect.left;
                selectedRight = selectedRect.right;
            }else{
                int left = selectedRect.left + 30;
                int right = selectedRect.right - 30;
                if(left + 70 > right) {
                    selectedRight = right - 70;
                }
            }
        }
        if(DebugFlags.enableLogging){
            progressBottom = trackY - 5;
            selectedRight = selectedRect.right - 25;
            selectedLeft = selectedRect.left + 25;
        }
        // Layers are painted back to front: background, the track stretched over selectedRect,
        // then either the handles when paused or the progress and scrubber when playing.
        canvas.drawBitmap(bgBitmap, bgX, trackY, bgPaint);
        canvas.drawBitmap(trackBitmap, null, selectedRect, null);
        if(paused){
            if(showPoint){
                // The point sits at the end of progress, centred vertically on the background
                // strip.
                canvas.drawBitmap(pointBitmap, progressRect.right, trackY + bgBitmap.getHeight()/2 - pointBitmap.getHeight()/2, null);
            }
            // Handles are drawn 5 px inward from their stored x, while hit tests use the stored x.
            canvas.drawBitmap(leftHandleBitmap, leftHandleX + 5, handleY, null);
            canvas.drawBitmap(rightHandleBitmap, rightHandleX - 5, handleY, null);
        }else{
            canvas.drawBitmap(progressBitmap, null, progressRect, null);
            if(showScrubber){
                canvas.drawBitmap(scrubberBitmap, scrubberX, scrubberY, null);
                // The bubble is centred on the scrubber, sits just above it and appears only
                // during a scrub.
                int bubbleX = scrubberX + scrubberBitmap.getWidth()/2 - bubbleBitmap.getWidth()/2;
                if(scrubbing){
                    canvas.drawBitmap(bubbleBitmap, bubbleX, scrubberY - bubbleBitmap.getHeight(), null);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Coordinates are view-local, so bounds starts at 0; the relayout requested by
        // setShowScrubber also lands here and rebuilds the rects.
        viewWidth = right - left;
        bounds.set(0, 0, viewWidth, bottom - top);
        updateRects();
    }

    /**
     * A cancel ends a drag as a lift does. Touches are ignored entirely while the scrubber is
     * hidden. setListener must be called before any touch
     * reaches the listener calls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (showScrubber) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (paused) {
                        if (isInLeftHandle(x, y)) {
                            draggingLeft = true;
                            touchOffset = (x - leftHandleX);

                            Log.e("ClipBar", "onTouchEvent ACTION_DOWN inleftScrubber");
                            handled = true;
                            listener.isActive();
                        }
                        else if(isInRightHandle(x, y)) {
                            draggingRight = true;
                            touchOffset = (x - rightHandleX);

                            Log.e("ClipBar", "onTouchEvent ACTION_DOWN inrightScrubber");
                            listener.isActive();
                            handled = true;
                        }
                    }
                    else if (isInScrubber(x, y)) {
                        scrubbing = true;
                        touchOffset = (x - scrubberX);
                        // Starting a scrub tells the listener to stop, and the lift later reports
                        // the final time through onMarkerMoved.
                        listener.onStop();
                        handled = true;
                    }
                    else if (isInProgress(x, y)) {
                        // A tap elsewhere on the bar seeks straight to that x: 250 on a 1000-wide
                        // bar over 60000 gives 15000.
                        currentTime = ((int) ((long) (x - bounds.left)
                                * (long)duration / bounds.width()));
                        scrubberX = (x - touchOffset);
                        listener.onSeek(currentTime);
                        invalidate();
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    Log.e("ClipBar", "onTouchEvent ACTION_UP ");
                    draggingLeft = false;
                    draggingRight = false;

                    if (paused) {
                        Log.e("ClipBar", "onTouchEvent ACTION_UP onPausedPlay");
                        handled = true;
                        // The bar turns to its playing mode when the listener reports playback.
                        paused = !listener.isActive();
                    }

                    else if (scrubbing) {
                        listener.onMarkerMoved(scrubberTime());
                        scrubbing = false;
                        handled = true;
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                        Log.e("ClipBar", "onTouchEvent ACTION_MOVE");
                        if (paused) {
                            if (!draggingLeft) {
                                if (draggingRight) {
                                    // Moving the right handle changes only endTime, and the
                                    // listener seeks to the new end.
                                    rightHandleX = (x - touchOffset);
                                    clampRightHandle();
                                    int rightHandleTime = rightTime();
                                    endTime = rightHandleTime;
                                    updateRects();
                                    listener.onSeek(rightHandleTime);
                                    handled = true;
                                }
                            } else {
                                // Moving the left handle sets both startTime and currentTime, so
                                // progress restarts at the new start and the listener seeks there.
                                leftHandleX = (x - touchOffset);
                                clampLeftHandle();
                                int leftHandleTime = leftTime();
                                startTime = leftHandleTime;
                                currentTime = leftHandleTime;
                                updateRects();
                                listener.onSeek(leftHandleTime);
                                handled = true;
                            }
                        } else if (scrubbing) {
                            // Scrub moves are confined to the selected range before the time is
                            // read, so reported positions stay between the handles.
                            scrubberX = (x - touchOffset);
                            clampScrubber();
                            int scrubberPosition = scrubberTime();
                            currentTime = scrubberPosition;
                            listener.onSeek(scrubberPosition);
                            invalidate();
                            handled = true;
                        }
                    break;
                }
            }
        }

        return handled;
    }

    public void setListener(TransportListener transportListener) {
        listener = ChecksumUtils.requireNonNull(transportListener);
    }

    public void setShowScrubber(boolean show) {
        showScrubber = show;
        // Hiding the scrubber mid-scrub finishes the scrub as a lift would and reports the marker
        // time, because touches are ignored while it is hidden.
        if (!show && scrubbing) {
            listener.onMarkerMoved(scrubberTime());
            scrubbing = false;
        }
        requestLayout();
    }

    /**
     * Fed with playback progress. Duration and endTime are taken only while the stored duration is
     * not positive, so later durations are ignored. The position is tracked only while playing.
     * With endTime 60000, a position of 59100 passes 59000 and switches to paused handle mode.
     */
    public void setTime(int position, int duration) {
        if (this.duration <= 0) {
            Log.e("ClipBar", "setTime <= 0)");
            this.duration = duration;
            endTime = duration;
        }
        if (!paused) {
            currentTime = position;
        }
        if (!paused && position > endTime - 1000) {
            Log.e("ClipBar", "currentTime>endTime-1000 ");
            paused = true;
            listener.isActive();
        }
        updateRects();
    }

}
