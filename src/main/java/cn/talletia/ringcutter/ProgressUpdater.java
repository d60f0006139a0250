/*
 * Updates the activity's progress dialog from the decoder's progress fraction and hands back the
 * activity's keepGoing flag to whoever reports progress.
 */
package cn.talletia.ringcutter;

import audio.codec.soundfile.ProgressListener;

class ProgressUpdater implements ProgressListener {
	final RingCutterActivity activity;

	ProgressUpdater(RingCutterActivity act) {
		this.activity = act;
	}

	@Override
	public boolean reportProgress(double fractionComplete) {
		long now = System.currentTimeMillis();
		// Updates at most once per 100 ms, to keep the number of dialog updates low. For example,
		// with a maximum of 100 and a fraction of 0.37, the dialog shows 37.
		if (now - activity.lastUpdateTime > 100L) {
			activity.progressDialog.setProgress((int) (activity.progressDialog.getMax() * fractionComplete));
			activity.lastUpdateTime = now;
		}

		// DialogCancelListener clears this flag on cancel, so the caller gets false once the user
		// cancels.
		return activity.keepGoing;
	}
}
