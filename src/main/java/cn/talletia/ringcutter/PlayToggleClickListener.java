/*
 * Toggles playback. A click while the activity is playing resets playback rather than pausing it,
 * and any other click starts playback.
 */
package cn.talletia.ringcutter;

import android.view.View;

class PlayToggleClickListener implements View.OnClickListener {
	final RingCutterActivity activity;

	PlayToggleClickListener(RingCutterActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		if (activity.isPlaying) {
			activity.resetPlayback();
		} else {
			activity.startPlayback();
		}

	}
}
