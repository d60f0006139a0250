/*
 * A dialog key listener that dismisses the dialog on the back key. It returns true for every key,
 * so the dialog consumes all key events.
 */
package cn.talletia.ringcutter;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
	final RingCutterActivity activity;

	BackKeyListener(RingCutterActivity activity) {
		this.activity = activity;
	}

	public boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
		}

		return true;
	}
}
