/*
 * A dialog button handler that finishes the SoundRecorder activity whatever button index it gets,
 * so every button wired to it closes the screen.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

    class ExitClickListener implements android.content.DialogInterface.OnClickListener {
        final SoundRecorder activity;

        ExitClickListener(SoundRecorder soundrecorder) {
            super();
            activity = soundrecorder;
        }

        public void onClick(DialogInterface dialoginterface, int i) {
            activity.finish();
        }
    }
