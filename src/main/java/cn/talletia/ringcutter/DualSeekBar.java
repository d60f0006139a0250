/*
 * Draws a horizontal range selector with start and end handles and a middle marker between them,
 * and reports all three as ratios of the track. Pixel positions live in startX, endX and midX,
 * which the touch handlers keep ordered between minX and maxX. onLayout sets the track, onDraw
 * rebuilds the rects from those fields on every frame, and setDualSeekBarPoint converts ratios
 * back to pixels. Each move of a handle, the marker or the whole range calls the
 * RangeChangeListener, so setOnDualSeekBarChangeListener must run before any drag.
 */
package cn.talletia.ringcutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.talletia.recorder.R;

public class DualSeekBar extends View {
    private Bitmap bgBitmap;
    private Rect bgRect;
    private static String logTag = "DualSeekBar";
    private Rect endHandleRect;
    /**
     * When false the start and end handles are hidden; only setEditState changes it.
     */
    private boolean editMode = true;
    private Bitmap endHandleBitmap;
    private int centerY;
    /**
     * At most one drag flag is set at a time, except start and end together when the handles
     * overlap at touch down.
     */
    private boolean draggingMid;
    private boolean draggingEnd;
    private boolean draggingStart;
    private int endX;                    //右边滑块位置
    /**
     * x of the previous event during a range drag; each move shifts the range by the difference.
     */
    private int lastTouchX;
    private Rect midHandleRect;
    private RangeChangeListener listener;
    /**
     * Rightmost x the end handle centre can reach: the view width less half the end handle width.
     */
    private int maxX;

    /**
     * Leftmost x the start handle centre can reach: half the start handle width.
     */
    private int minX;
    private Bitmap midHandleBitmap;

    private int height;
    private Rect progressRect;
    private Bitmap progressBitmap;
    private Rect startHandleRect;
    private Bitmap startHandleBitmap;
    private boolean draggingRange;
    private int startX;                  //左边滑块位置
    /**
     * Track length maxX minus minX after layout; it is the divisor that turns pixels into ratios.
     */
    private int width;
    private int midX;

    public DualSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        draggingStart = false;
        draggingEnd = false;
        draggingMid = false;
        draggingRange = false;

        Log.i(logTag, "DualSeekBar");
        this.bgRect = new Rect();
        this.bgBitmap = BitmapLoader.load(context, R.drawable.playback_progressbar_bg_trim_h);

        this.progressRect = new Rect();
        this.progressBitmap = BitmapLoader.load(context, R.drawable.playback_progressbar_trim_h);

        this.startHandleRect = new Rect();
        this.startHandleBitmap = BitmapLoader.load(context, R.drawable.ic_slipper);

        this.endHandleRect = new Rect();
        this.endHandleBitmap = BitmapLoader.load(context, R.drawable.ic_slipper);

        this.midHandleRect = new Rect();
        this.midHandleBitmap = BitmapLoader.load(context, R.drawable.ic_playback_progressbar_control_tirm);
    }

    /**
     * The hit box is the handle bitmap centred on startX and centerY, grown by 10 px on every
     * side; the end and mid tests use the same shape.
     */
    private boolean isInStartHandle(float x, float y) {
        int left = this.startX - this.startHandleBitmap.getWidth() / 2;
        int right = this.startX + this.startHandleBitmap.getWidth() / 2;
        int top = this.centerY - this.startHandleBitmap.getHeight() / 2;
        int bottom = this.centerY + this.startHandleBitmap.getHeight() / 2;
        return (left - 10 < x) && (x < right + 10) && (top - 10 < y) && (y < bottom + 10);
    }

    private boolean isInEndHandle(float x, float y) {
        int left = this.endX - this.endHandleBitmap.getWidth() / 2;
        int right = this.endX + this.endHandleBitmap.getWidth() / 2;
        int top = this.centerY - this.endHandleBitmap.getHeight() / 2;
        int bottom = this.centerY + this.endHandleBitmap.getHeight() / 2;
        return (left - 10 < x) && (x < right + 10) && (top - 10 < y) && (y < bottom + 10);
    }

    private boolean isInMidHandle(float x, float y) {
        int left = this.midX - this.midHandleBitmap.getWidth() / 2;
        int right = this.midX + this.midHandleBitmap.getWidth() / 2;
        int top = this.centerY - this.midHandleBitmap.getHeight() / 2;
        int bottom = this.centerY + this.midHandleBitmap.getHeight() / 2;
        return (left - 10 < x) && (x < right + 10) && (top - 10 < y) && (y < bottom + 10);
    }

    /**
     * A touch strictly between the two handle centres, at any height inside the view, grabs the
     * whole range.
     */
    private boolean isInBar(float x, float y) {
        int left = this.startX;
        int right = this.endX;
        int bottom = this.height;
        return (left < x) && (x < right) && (0 < y) && (y < bottom);
    }

    /**
     * Converts a pixel x to a ratio of the track: with minX 20 and width 500, x 270 gives 0.5,
     * minX gives 0 and maxX gives 1.
     */
    private double toRatio(int x) {
        return 1.0D * (x - this.minX) / this.width;
    }

    /**
     * The background spans the whole track and the progress spans startX to endX, both 10 px tall
     * around centerY; each handle rect is its bitmap centred on its x.
     */
    private void updateRects() {
        this.bgRect.set(this.minX, this.centerY - 5, this.maxX, this.centerY + 5);
        this.progressRect.set(this.startX, this.centerY - 5, this.endX, this.centerY + 5);
        this.startHandleRect.set(this.startX - this.startHandleBitmap.getWidth() / 2, this.centerY - this.startHandleBitmap
                .getHeight() / 2, this.startX + this.startHandleBitmap.getWidth() / 2, this.centerY + this.startHandleBitmap
                .getHeight() / 2);
        this.endHandleRect.set(this.endX - this.endHandleBitmap.getWidth() / 2, this.centerY - this.endHandleBitmap
                .getHeight() / 2, this.endX + this.endHandleBitmap.getWidth() / 2, this.centerY + this.endHandleBitmap
                .getHeight() / 2);
        this.midHandleRect.set(this.midX - this.midHandleBitmap.getWidth() / 2, this.centerY - this.midHandleBitmap
                .getHeight() / 2, this.midX + this.midHandleBitmap.getWidth() / 2, this.centerY + this.midHandleBitmap
                .getHeight() / 2);
    }

    /**
     * Releases every bitmap through BitmapLoader; the view must not draw afterwards, because
     * Android throws when a recycled bitmap is drawn.
     */
    public void recycleBitmaps() {
        BitmapLoader.recycle(this.bgBitmap);
        BitmapLoader.recycle(this.progressBitmap);
        BitmapLoader.recycle(this.startHandleBitmap);
        BitmapLoader.recycle(this.endHandleBitmap);
        BitmapLoader.recycle(this.midHandleBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i(logTag, "onDraw");
        // Rects are rebuilt on every frame, so a change to the x fields only needs invalidate.
        updateRects();
        canvas.drawBitmap(this.bgBitmap, null, this.bgRect, null);
        canvas.drawBitmap(this.progressBitmap, null, this.progressRect, null);
        if (this.editMode) {
            canvas.drawBitmap(this.startHandleBitmap, null, this.startHandleRect, null);
            canvas.drawBitmap(this.endHandleBitmap, null, this.endHandleRect, null);
        }
        // The marker is drawn last and stays visible outside edit mode too.
        canvas.drawBitmap(this.midHandleBitmap, null, this.midHandleRect, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.i(logTag, "onLayout");
        // width first holds the full view width, then is narrowed to the track between the two
        // half-handle margins: a 540 px view with 40 px handles gives minX 20, maxX 520 and width
        // 500.
        this.width = (right - left);
        this.minX = this.startHandleBitmap.getWidth() / 2;
        this.maxX = (this.width - this.endHandleBitmap.getWidth() / 2);
        this.width = (this.maxX - this.minX);
        this.height = (bottom - top);
        this.centerY = (this.height / 2);
        Log.i(logTag, "mWidth:" + this.width + ",mHeight:" + this.height);
        // Every layout pass moves start and end to the track ends and the marker half a handle
        // past minX, replacing earlier positions.
        this.startX = this.minX;
        this.endX = this.maxX;
        this.midX = (this.minX + this.startHandleBitmap.getWidth() / 2);
        updateRects();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            default:
                break;
            // Only the first matching target is taken, in the order start, end, mid, bar, except
            // that handles resting on each other are both taken until the first move.
            case MotionEvent.ACTION_DOWN:
                if (isInStartHandle(x, y)) {
                    this.draggingStart = true;
                    // Overlapping handles start with both flags set, because the start handle is
                    // tested first and would otherwise hide the end handle.
                    this.draggingEnd = this.startX == this.endX;
                    handled = true;
                } else if (isInEndHandle(x, y)) {
                    this.draggingEnd = true;
                    handled = true;
                } else if (isInMidHandle(x, y)) {
                    this.draggingMid = true;
                    handled = true;
                } else if (isInBar(x, y)) {
                    this.lastTouchX = x;
                    this.draggingRange = true;
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.draggingStart = false;
                this.draggingEnd = false;
                this.draggingMid = false;
                this.draggingRange = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move away from the overlap picks a handle by direction: with both at
                // 300, a move to 290 keeps start and a move to 310 keeps end.
                if (this.draggingStart && this.draggingEnd && x != this.startX) {
                    this.draggingStart = x < this.startX;
                    this.draggingEnd = !this.draggingStart;
                }
                if (this.draggingStart) {
                    // Start stays within minX to endX and pushes the marker ahead of it.
                    if (x < this.minX)
                        this.startX = this.minX;
                    else if (x > this.endX)
                        this.startX = this.endX;
                    else
                        this.startX = x;

                    if (this.startX > this.midX)
                        this.midX = this.startX;

                    this.listener.onRangeChanged(this, toRatio(this.startX), toRatio(this.endX), toRatio(this.midX));
                    invalidate();
                    handled = true;
                } else if (this.draggingEnd) {
                    // End stays within startX to maxX and pulls the marker back with it.
                    if (x > this.maxX)
                        this.endX = this.maxX;
                    else if (x < this.startX)
                        this.endX = this.startX;
                    else
                        this.endX = x;

                    if (this.midX > this.endX)
                        this.midX = this.endX;

                    this.listener.onRangeChanged(this, toRatio(this.startX), toRatio(this.endX), toRatio(this.midX));
                    invalidate();
                    handled = true;
                } else if (this.draggingMid) {
                    // The marker moves only between the two handles.
                    if (x < this.startX)
                        this.midX = this.startX;
                    else if (x > this.endX)
                        this.midX = this.endX;
                    else
                        this.midX = x;
                    this.listener.onRangeChanged(this, toRatio(this.startX), toRatio(this.endX), toRatio(this.midX));
                    invalidate();
                    handled = true;
                } else if (this.draggingRange) {
                    // The range moves as a block: when one end would pass its limit, the other
                    // moves only by what fits, so the length is kept. With start 400, end 500,
                    // maxX 520 and a 30 px move right, end would reach 530, so it is set to 520
                    // and start moves 20 to 420.
                    if (x - this.lastTouchX > 0) {
                        this.endX += x - this.lastTouchX;
                        if (this.endX > this.maxX) {
                            this.startX += x - this.lastTouchX - (this.endX - this.maxX);
                            this.endX = this.maxX;
                        } else
                            this.startX += x - this.lastTouchX;
                    } else {
                        this.startX += x - this.lastTouchX;
                        if (this.startX < this.minX) {
                            this.endX += x - this.lastTouchX - (this.startX - this.minX);
                            this.startX = this.minX;
                        } else
                            this.endX += x - this.lastTouchX;
                    }

                    // After a block move the marker is pulled back inside the range.
                    if (this.startX > this.midX)
                        this.midX = this.startX;

                    if (this.midX > this.endX)
                        this.midX = this.endX;

                    this.lastTouchX = x;
                    this.listener.onRangeChanged(this, toRatio(this.startX), toRatio(this.endX), toRatio(this.midX));
                    invalidate();
                    handled = true;
                }
                break;
        }
        return handled;
    }

    /**
     * Inverse of toRatio: with width 500 and minX 20, a ratio of 0.5 becomes x 270. Ratios are not
     * clamped, and before the first layout width and minX are 0, so every point lands at x 0.
     */
    public synchronized void setDualSeekBarPoint(double startTime, double endTime, double currentTime) {
        this.startX = ((int) (this.width * startTime) + this.minX);
        this.endX = ((int) (this.width * endTime) + this.minX);
        this.midX = ((int) (this.width * currentTime) + this.minX);

        Log.i(logTag, "startX:" + startTime + ",endX:" + endTime);
        invalidate();
    }


    /**
     * Only false has an effect: it hides the start and end handles and resets the range to the
     * whole track with the marker at its start; passing true leaves editMode unchanged.
     */
    public synchronized void setEditState(boolean editable) {
        if (!editable) {
            this.editMode = editable;
            setDualSeekBarPoint(0.0D, 1.0D, 0.0D);
        }
    }

    public void setOnDualSeekBarChangeListener(RangeChangeListener listener) {
        this.listener = ChecksumUtils.requireNonNull(listener);
    }
}
