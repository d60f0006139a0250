/*
 * A handler that, for message code 1, looks up the string resource whose id is in arg1 and passes
 * the text to the activity's showError. It ignores other codes.
 */
package cn.talletia.ringcutter;

import android.os.Handler;
import android.os.Message;

class ErrorMessageHandler extends Handler {
	final RingCutterActivity activity;

	ErrorMessageHandler(RingCutterActivity activity) {
		// The no-argument Handler constructor binds to the looper of the thread that creates this
		// object, so messages are handled there.
		super();
		this.activity = activity;
	}

	public void handleMessage(Message response) {
		switch (response.what) {
		case 1:
			activity.showError(activity.getString(response.arg1));
		default:
			return;
		}
	}
}
