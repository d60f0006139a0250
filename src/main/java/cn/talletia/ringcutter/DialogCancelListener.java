/*
 * When the dialog is cancelled, this clears the activity's keepGoing flag. ProgressUpdater hands
 * that flag back, and SoundFileLoader checks it after loading.
 */
package cn.talletia.ringcutter;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	final RingCutterActivity activity;

	DialogCancelListener(RingCutterActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.keepGoing = false;
	}
}
