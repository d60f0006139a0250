/*
 * Toggles playback. A click while the activity is playing pauses it, and any other click starts
 * playback.
 */
package cn.talletia.ringcutter;

import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {
	final RingCutterActivity activity;

	PlayPauseClickListener(RingCutterActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		if (activity.isPlaying) {
			activity.pausePlayback();
		} else {
			activity.startPlayback();
		}
	}
}
