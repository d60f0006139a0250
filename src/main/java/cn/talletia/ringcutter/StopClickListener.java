/*
 * A stop-button handler. While the activity is playing, it sets playbackState to -1, which is none
 * of the PlaybackState codes, and resets playback; otherwise it pauses.
 */
package cn.talletia.ringcutter;

import android.view.View;

class StopClickListener implements View.OnClickListener {
	final RingCutterActivity activity;

	StopClickListener(RingCutterActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		if (activity.isPlaying) {
			activity.playbackState = -1;
			activity.resetPlayback();
		} else {
			activity.pausePlayback();
		}
	}
}
