/*
 * A background thread that decodes the activity's input file into activity.soundFile and reports
 * progress through the given listener. On failure it dismisses the progress dialog, clears
 * keepGoing, sends message 1 to the activity's handler and finishes the activity. On success it
 * dismisses the dialog and, unless keepGoing was cleared, posts LoadCompleteRunnable so that
 * onLoadComplete runs on the handler's thread.
 */
package cn.talletia.ringcutter;

import android.os.Message;
import android.util.Log;

import audio.codec.soundfile.ProgressListener;
import audio.codec.soundfile.SoundFile;
import cn.talletia.recorder.R;

class SoundFileLoader extends Thread {
	final RingCutterActivity activity;
	private final ProgressListener progressListener;

	SoundFileLoader(RingCutterActivity activity,
			ProgressListener progressListener) {
		super();
		this.activity = activity;
		this.progressListener = progressListener;
	}

	public void run() {
		try {
			activity.soundFile = SoundFile.create(activity.inputFile
					.getAbsolutePath(), progressListener);

			if (activity.soundFile == null) {
				activity.progressDialog.dismiss();
				String errorMessage;
				// Splits the lowercased name on dots. For example, "Song.MP3" gives ["song",
				// "mp3"], so the logged message ends with "mp3", while "song" alone takes the
				// no-extension branch.
				String[] parts = activity.inputFile.getName()
						.toLowerCase().split("\\.");

				if (parts.length < 2) {
					errorMessage = activity.getResources().getString(
							R.string.no_extension_error);
				} else {
					errorMessage = (activity.getResources()
							.getString(R.string.bad_extension_error) + " " + parts[parts.length - 1]);
				}

				Log.e(RingCutterActivity.logTag, errorMessage);
				activity.keepGoing = false;
				Message message = activity.handler
						.obtainMessage(1);
				// The handler always receives the bad-extension string id, whichever message was
				// logged.
				message.arg1 = R.string.bad_extension_error;
				activity.handler.sendMessage(message);
				activity.finish();
				return;
			} else if (activity.soundFile.getFiletype().equals("AMR")) {
				// For AMR input, the output extension is replaced: "ring.mp3" becomes "ring.amr".
				// An output name without a dot makes substring throw, and the catch below turns
				// that into the error path.
				int index = activity.outputFilename.lastIndexOf(".");
				activity.outputFilename = activity.outputFilename
						.substring(0, index) + ".amr";
				Log.e(RingCutterActivity.logTag,
						"mDstFilename=" + activity.outputFilename);
			}
		} catch (Exception e) {
			activity.progressDialog.dismiss();
			e.printStackTrace();
			Log.e(RingCutterActivity.logTag, e.toString());
			activity.keepGoing = false;
			Message message = activity.handler.obtainMessage(1);
			message.arg1 = R.string.bad_extension_error;
			activity.handler.sendMessage(message);
			activity.finish();
			return;
		}

		activity.progressDialog.dismiss();
		if (activity.keepGoing) {
			Runnable runnable = new LoadCompleteRunnable(this);
			activity.handler.post(runnable);
		} else {
			activity.finish();
		}
	}
}
