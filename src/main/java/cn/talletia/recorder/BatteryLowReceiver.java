/*
 * Reacts to the low-battery broadcast by halting the shared recorder of the SoundRecorder activity
 * it holds. In state 2 it calls pausePlayback, and in state 1 it stops all audio. Other states and
 * other broadcast actions are ignored.
 */
package cn.talletia.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

    class BatteryLowReceiver extends BroadcastReceiver {
        final SoundRecorder activity;

        BatteryLowReceiver(SoundRecorder soundrecorder) {
            super();
            activity = soundrecorder;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                Log.e("SoundRecorder","stop or pause soundrecorder");
                if (activity.audioRecorder.getState() == 2) {
                    activity.audioRecorder.pausePlayback();
                }else if (activity.audioRecorder.getState() == 1) {
                    // Only this branch redraws through updateRecordingUi; the pause branch above
                    // leaves the UI as it is.
                    activity.audioRecorder.stopAllAudio();
                    activity.updateRecordingUi();
                }
            }

        }
    }
