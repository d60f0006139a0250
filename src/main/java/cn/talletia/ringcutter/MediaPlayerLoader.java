package cn.talletia.ringcutter;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Prepares the player off the calling thread because prepare() blocks.
 */
class MediaPlayerLoader extends Thread {
	final RingCutterActivity activity;

	MediaPlayerLoader(RingCutterActivity act) {
		super();
		activity = act;
	}

	public void run() {
		System.out.println("Seek test done, creating media player.");
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(activity.inputFile.getAbsolutePath());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepare();
			activity.player = player;
		} catch (IOException err) {
			Log.e(RingCutterActivity.logTag, "Create MediaPlayer failed!");
			// If preparation fails, the player is released, player stays null and callers must
			// check for that.
			player.release();
			activity.player = null;
		}
	}
}
