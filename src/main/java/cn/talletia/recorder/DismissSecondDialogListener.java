/*
 * A dialog button handler that dismisses the activity's discardSecondDialog and sets the field to
 * null, leaving the recording untouched. Because of the null check, any later click does nothing.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

    class DismissSecondDialogListener implements android.content.DialogInterface.OnClickListener {
        final SoundRecorder activity;

        DismissSecondDialogListener(SoundRecorder soundrecorder) {
            super();
            activity = soundrecorder;
        }

        public void onClick(DialogInterface dialoginterface, int i) {
            if (activity.discardSecondDialog != null) {
                activity.discardSecondDialog.dismiss();
                activity.discardSecondDialog = null;
            }
        }
    }
