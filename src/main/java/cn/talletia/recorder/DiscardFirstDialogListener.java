package cn.talletia.recorder;

import android.app.Activity;
import android.content.DialogInterface;

    class DiscardFirstDialogListener implements android.content.DialogInterface.OnClickListener {
        final SoundRecorder activity;

        DiscardFirstDialogListener(SoundRecorder soundrecorder) {
            super();
            activity = soundrecorder;
        }

        public void onClick(DialogInterface dialoginterface, int i) {
            // The reference is cleared before discarding, so a repeated click finds it null. An
            // external request then ends as canceled.
            if (activity.discardFirstDialog != null) {
                activity.discardFirstDialog.dismiss();
                activity.discardFirstDialog = null;
            }

            activity.audioRecorder.discardSample(activity);
            if (activity.isExternalRequest()) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }
    }
