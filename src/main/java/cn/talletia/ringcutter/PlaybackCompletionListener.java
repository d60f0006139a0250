/*
 * When the media player finishes, this stops the activity's player and records STATE_STOPPED in
 * the activity's playback state.
 */
package cn.talletia.ringcutter;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	final RingCutterActivity activity;

	PlaybackCompletionListener(RingCutterActivity activity) {
		this.activity = activity;
	}

	public synchronized void onCompletion(MediaPlayer mp) {
		// It stops activity.player, not the mp argument, and it synchronizes on this listener
		// instance.
		activity.player.stop();
		activity.playbackState = PlaybackState.STATE_STOPPED;
	}
}
