/*
 * When a list item is clicked, this passes the chosen item's index to the activity's
 * onFormatSelected and then dismisses the dialog.
 */
package cn.talletia.ringcutter;

import android.content.DialogInterface;

class DialogItemClickListener implements DialogInterface.OnClickListener {
	final RingCutterActivity activity;

	DialogItemClickListener(RingCutterActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.onFormatSelected(which);
		dialog.dismiss();
	}
}
