/*
 * A callback that WaveformView invokes at the end of each onDraw once a sound file is set.
 */
package cn.talletia.ringcutter;

public interface WaveformListener {
	void onRedraw();

}
