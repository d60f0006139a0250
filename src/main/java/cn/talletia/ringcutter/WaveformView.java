/*
 * Draws a sound file's loudness as vertical lines, with a selected pixel range, grid lines at
 * whole seconds and a playback cursor. setSoundFile builds a per-column envelope from smoothed,
 * normalized frame gains. The envelope is sized by getMeasuredWidth at that moment, so the view
 * must already be measured. onDraw turns the envelope into pixel heights the first time it runs
 * after that. setParameters sets the selection and cursor and requests a redraw. The time and
 * pixel conversions depend on the rate, frame size and pixelsPerSample values that setSoundFile
 * sets.
 */
package cn.talletia.ringcutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import audio.codec.soundfile.SoundFile;
import cn.talletia.recorder.R;

public class WaveformView extends View {
	private final Paint gridPaint;
	private final Paint selectedPaint;
	private final Paint unselectedPaint;
	private final Paint unselectedOverlayPaint;
	private final Paint selectionBorderPaint;
	private final Paint playbackPaint;
	private final Paint timecodePaint;
	private SoundFile soundFile;
	/**
	 * Per-column half-heights in pixels. This is null until onDraw computes it, and setSoundFile
	 * resets it to null.
	 */
	private int[] pixelHeights;
	/**
	 * One value per column, in the range 0 to 1, after squaring.
	 */
	private double[] pixelEnvelope;
	private int sampleRate;
	private int samplesPerFrame;
	/**
	 * The left-edge position in pixels for grid timing and selection borders; both the constructor
	 * and setParameters set it to 0.
	 */
	private int offset;
	/**
	 * Holds the measured width divided by the frame count.
	 */
	private double pixelsPerSample;
	private int startPixel;
	/**
	 * Stored 4 pixels below the value given to setParameters.
	 */
	private int endPixel;
	/**
	 * -1 never matches a column index, so no cursor is drawn.
	 */
	private int playbackPosition;
	private boolean envelopeReady;
	private WaveformListener listener;

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(false);
		this.gridPaint = new Paint();
		this.gridPaint.setAntiAlias(false);
		this.gridPaint.setColor(this.getResources().getColor(R.drawable.grid_line));
		this.selectedPaint = new Paint();
		this.selectedPaint.setAntiAlias(false);
		this.selectedPaint.setColor(this.getResources().getColor(R.drawable.waveform_selected));
		this.unselectedPaint = new Paint();
		this.unselectedPaint.setAntiAlias(false);
		this.unselectedPaint.setColor(this.getResources().getColor(R.drawable.waveform_unselected));
		this.unselectedOverlayPaint = new Paint();
		this.unselectedOverlayPaint.setAntiAlias(false);
		this.unselectedOverlayPaint.setColor(this.getResources().getColor(R.drawable.waveform_unselected_bkgnd_overlay));
		this.selectionBorderPaint = new Paint();
		this.selectionBorderPaint.setAntiAlias(true);
		this.selectionBorderPaint.setStrokeWidth(1.5F);
		// Dashed border: 3 px drawn, then a 2 px gap.
		this.selectionBorderPaint.setPathEffect(new DashPathEffect(new float[]{3.0F, 2.0F}, 0.0F));
		this.selectionBorderPaint.setColor(this.getResources().getColor(R.drawable.selection_border));
		this.playbackPaint = new Paint();
		this.playbackPaint.setAntiAlias(false);
		this.playbackPaint.setColor(this.getResources().getColor(R.drawable.playback_indicator));
		this.timecodePaint = new Paint();
		this.timecodePaint.setTextSize(12.0F);
		this.timecodePaint.setAntiAlias(true);
		this.timecodePaint.setColor(this.getResources().getColor(R.drawable.timecode));
		this.timecodePaint.setShadowLayer(2.0F, 1.0F, 1.0F, this.getResources().getColor(R.drawable.timecode_shadow));
		this.soundFile = null;
		this.pixelHeights = null;
		this.offset = 0;
		this.playbackPosition = -1;
		this.startPixel = 0;
		this.endPixel = 0;
		this.envelopeReady = false;
	}

	public void setListener(WaveformListener listener) {
		this.listener = listener;
	}

	public void setSoundFile(SoundFile soundFile) {
		this.soundFile = soundFile;
		this.sampleRate = this.soundFile.getSampleRate();
		this.samplesPerFrame = this.soundFile.getSamplesPerFrame();
		this.computeEnvelope();
		// Clearing the heights makes the next onDraw rebuild them from the new envelope.
		this.pixelHeights = null;
	}

	// Smooths the frame gains, normalizes them and maps them onto the view's pixel columns.
	private void computeEnvelope() {
		int numFrames = this.soundFile.getNumFrames();
		// With zero frames the envelope is left alone and envelopeReady stays false.
		if (numFrames != 0) {
			int[] frameGains = this.soundFile.getFrameGains();
			double[] smoothedGains = new double[numFrames];
			if (numFrames == 1) {
				smoothedGains[0] = (double) frameGains[0];
			} else if (numFrames == 2) {
				smoothedGains[0] = (double) frameGains[0];
				smoothedGains[1] = (double) frameGains[1];
			} else if (numFrames > 2) {
				// A three-point moving average, with two points at each end. For example, gains
				// 10, 40 and 70 give 25, 40 and 55.
				smoothedGains[0] = (double) frameGains[0] / 2.0D + (double) frameGains[1] / 2.0D;

				int i;
				for (i = 1; i < numFrames - 1; ++i) {
					smoothedGains[i] = (double) frameGains[i - 1] / 3.0D + (double) frameGains[i] / 3.0D
							+ (double) frameGains[i + 1] / 3.0D;
				}

				smoothedGains[numFrames - 1] = (double) frameGains[numFrames - 2] / 2.0D
						+ (double) frameGains[numFrames - 1] / 2.0D;
			}

			double maxGain = 1.0D;

			int j;
			for (j = 0; j < numFrames; ++j) {
				if (smoothedGains[j] > maxGain) {
					maxGain = smoothedGains[j];
				}
			}

			double scaleFactor;
			// Scales so that the largest smoothed gain maps to 255, while smaller maxima are left
			// as they are. For example, a maximum of 510 gives a factor of 0.5.
			if (maxGain > 255.0D) {
				scaleFactor = 255.0D / maxGain;
			} else {
				scaleFactor = 1.0D;
			}

			int[] gainHistogram = new int[256];
			double maxGainLevel = 0.0D;

			int k;
			for (k = 0; k < numFrames; ++k) {
				j = (int) (smoothedGains[k] * scaleFactor);
				if (j < 0) {
					j = 0;
				}

				if (j > 255) {
					j = 255;
				}

				if ((double) j > maxGainLevel) {
					maxGainLevel = (double) j;
				}

				++gainHistogram[j];
			}

			double minGainLevel = 0.0D;

			// Walks up the histogram until at least numFrames/100 frames have been passed. The
			// level ends one bin above the bin that crossed the count. For example, with 1000
			// frames and bins 4, 3 and 5, the minimum becomes 3. Fewer than 100 frames leaves it
			// at 0.
			for (k = 0; minGainLevel < 255.0D && k < numFrames / 100; minGainLevel += 1.0D) {
				k += gainHistogram[(int) minGainLevel];
			}

			// Does the same from the top bin downwards, but never goes below 2.
			for (k = 0; maxGainLevel > 2.0D && k < numFrames / 100; maxGainLevel -= 1.0D) {
				k += gainHistogram[(int) maxGainLevel];
			}

			double[] normalizedGains = new double[numFrames];
			double gainRange = maxGainLevel - minGainLevel;

			for (k = 0; k < numFrames; ++k) {
				// Maps the range from min to max onto 0 to 1, clamps the result, and then squares
				// it, so 0.5 becomes 0.25.
				double value = (smoothedGains[k] * scaleFactor - minGainLevel) / gainRange;
				if (value < 0.0D) {
					value = 0.0D;
				}

				if (value > 1.0D) {
					value = 1.0D;
				}

				normalizedGains[k] = value * value;
			}

			this.pixelEnvelope = new double[this.getMeasuredWidth()];
			long frameCount = (long) numFrames;
			// For example, a width of 500 with 1000 frames gives 0.5, so two frames share each
			// column.
			this.pixelsPerSample = 1.0D * (double) this.getMeasuredWidth() / (double) frameCount;
			int pixel;
			// Each frame sets its own column. For example, a ratio of 3.0 fills columns 0, 3, 6
			// and so on, and leaves the columns in between at 0.
			if (this.pixelsPerSample >= 1.0D) {
				for (j = 0; j < numFrames; ++j) {
					pixel = (int) ((double) j * this.pixelsPerSample);
					this.pixelEnvelope[pixel] = normalizedGains[j];
				}
			} else {
				pixel = 0;
				k = 0;

				// Average all frames that fall into the same pixel column
				for (j = 0; j < numFrames; ++j) {
					// A frame in a new column closes the previous column by dividing its sum by
					// its frame count. Because the ratio is below 1, the column advances by at
					// most one per frame.
					if (pixel != (int) ((double) j * this.pixelsPerSample)) {
						this.pixelEnvelope[pixel] /= (double) k;
						k = 0;
						++pixel;
					}

					++k;
					this.pixelEnvelope[pixel] += normalizedGains[j];
				}
				// No later frame closes the last column, so it is averaged here.
				this.pixelEnvelope[pixel] /= (double) k;
			}

			this.envelopeReady = true;
		}
	}

	/**
	 * Heights use half the view height minus 1, so the center plus or minus a height stays inside
	 * the view. Without an envelope (a sound file with no frames) every height is 0.
	 */
	private void computeHeights() {
		int halfHeight = this.getMeasuredHeight() / 2 - 1;
		this.pixelHeights = new int[this.getMeasuredWidth()];

		for (int x = 0; this.envelopeReady && x < this.getMeasuredWidth(); ++x) {
			// For example, a height of 200 gives a halfHeight of 99, and an envelope value of 0.5
			// gives 49.
			this.pixelHeights[x] = (int) ((double) halfHeight * this.pixelEnvelope[x]);
		}

	}

	public int millisecsToPixels(int msecs) {
		// For example, at 44100 Hz, 1152 samples per frame and a ratio of 0.5, 1000 ms gives 19.14
		// px, which rounds to 19.
		double numerator = (double) msecs * 1.0D * (double) this.sampleRate * this.pixelsPerSample;
		double denominator = 1000.0D * (double) this.samplesPerFrame;
		int pixels = (int) (numerator / denominator + 0.5D);
		return pixels;
	}

	public int pixelsToMillisecs(int pixels) {
		// The inverse of millisecsToPixels, rounded. With the same figures, 19 px gives 992.65,
		// which rounds to 993 ms.
		return (int) ((double) pixels * (1000.0D * (double) this.samplesPerFrame)
				/ ((double) this.sampleRate * this.pixelsPerSample) + 0.5D);
	}

	public double pixelsToSeconds(int pixels) {
		// Not rounded: with the same figures, 1 px is about 0.0522 s.
		return (double) pixels * (double) this.samplesPerFrame
				/ ((double) this.sampleRate * this.pixelsPerSample);
	}

	public int getWaveformWidth() {
		// Equals the measured width at the time setSoundFile ran.
		return this.pixelEnvelope.length;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.soundFile != null) {
			// The heights use the measured height at the first draw after setSoundFile.
			if (this.pixelHeights == null) {
				this.computeHeights();
			}

			int measuredWidth = this.getMeasuredWidth();
			int measuredHeight = this.getMeasuredHeight();
			int start = offset;
			// Always 0, so column i reads pixelHeights[i].
			byte firstIndex = 0;
			int width = this.pixelHeights.length - firstIndex;
			int ctr = measuredHeight / 2;
			Log.e("WaveformView","measuredHeight:"+measuredHeight+",width:"+width);
			// Clamps to the current width in case the view has shrunk since the heights were
			// built.
			if (width > measuredWidth) {
				width = measuredWidth;
			}

			int i = 1;
			double secondsPerPixel = this.pixelsToSeconds(i);
			boolean onlyEveryFiveSecs;
			// Above 0.02 s per pixel, which is fewer than 50 px per second, only every fifth
			// second gets a line; 0.0522 s per pixel falls in this case.
			if (secondsPerPixel > 0.02D) {
				onlyEveryFiveSecs = true;
			} else {
				onlyEveryFiveSecs = false;
			}

			double timeSecs = (double) start;
			timeSecs *= secondsPerPixel;
			int lastSecond = (int) timeSecs;

			// Vertical grid lines at whole seconds, only every fifth second when zoomed out
			int x;
			int second;
			// Each pass advances one column and one pixel of time, and draws a line when the whole
			// second changes. At 0.0522 s per pixel, second 5 is reached at x = 96.
			for (int gridX = 0; gridX < width; lastSecond = second) {
				++gridX;
				timeSecs += secondsPerPixel;
				second = (int) timeSecs;
				if (second != lastSecond) {
					if (!onlyEveryFiveSecs || second % 5 == 0) {
						canvas.drawLine((float) gridX, 0.0F, (float) gridX, (float) measuredHeight, this.gridPaint);
					}
				}
			}

			for (i = 0; i < width; ++i) {
				Paint paint;
				// Columns in the half-open range from startPixel to endPixel use the selected
				// paint. Other columns first get a full-height overlay and then the unselected
				// paint.
				if (i + firstIndex >= this.startPixel && i + firstIndex < this.endPixel) {
					paint = this.selectedPaint;
				} else {
					this.drawVerticalLine(canvas, i, 0, measuredHeight, this.unselectedOverlayPaint);
					paint = this.unselectedPaint;
				}
				// The line spans from ctr - h to ctr + 1 + h, so a height of 0 still draws one
				// pixel.
				this.drawVerticalLine(canvas, i, ctr - this.pixelHeights[firstIndex + i],
						ctr + 1 + this.pixelHeights[firstIndex + i], paint);
				// The cursor is drawn over the waveform in its column.
				if (i + firstIndex == this.playbackPosition) {
					canvas.drawLine((float) i, 0.0F, (float) i, (float) measuredHeight, this.playbackPaint);
				}
			}

			// Columns beyond the waveform get only the overlay.
			for (x = width; x < measuredWidth; ++x) {
				this.drawVerticalLine(canvas, x, 0, measuredHeight, this.unselectedOverlayPaint);
			}

			// The borders sit at pixel centres (+0.5), shifted by offset.
			canvas.drawLine((float) (this.startPixel - start) + 0.5F, 0.0F,
					(float) (this.startPixel - start) + 0.5F, (float) measuredHeight,
					this.selectionBorderPaint);
			canvas.drawLine((float) (this.endPixel - start) + 0.5F, 0.0F,
					(float) (this.endPixel - start) + 0.5F, (float) measuredHeight,
					this.selectionBorderPaint);
			if (this.listener != null) {
				this.listener.onRedraw();
			}

		}
	}

	protected void drawVerticalLine(Canvas canvas, int x, int y0, int y1, Paint paint) {
		canvas.drawLine((float) x, (float) y0, (float) x, (float) y1, paint);
	}

	/**
	 * Claims every touch event but does nothing with it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public void setParameters(int startPixel, int endPixel, int playbackPosition) {
		this.startPixel = startPixel;
		// For example, an end of 200 becomes 196, which moves both the selected range and the
		// right border.
		this.endPixel = endPixel - 4;
		this.playbackPosition = playbackPosition;
		this.offset = 0;
		this.invalidate();
		Log.e("WaveformView","offset:"+offset);
	}

	public void setPlayback(int playbackPosition) {
		// There is no invalidate here, so the new cursor appears only when something else triggers
		// a redraw.
		this.playbackPosition = playbackPosition;
	}
}
