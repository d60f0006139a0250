/*
 * Stops or pauses the activity's recorder when a call rings or goes off hook, and only logs the
 * idle state. In state 1 or 3 it stops all audio, then keeps a sample with a positive length by
 * refreshing the UI, or discards it. In state 2 it sets callInterrupted and pauses playback.
 */
package cn.talletia.recorder;

import android.app.Activity;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

    class CallStateListener extends PhoneStateListener {
        final SoundRecorder activity;

        CallStateListener(SoundRecorder soundrecorder) {
            super();
            activity = soundrecorder;
        }

        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE :
                    Log.i("SoundRecorder", "--------------------CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK :
                case TelephonyManager.CALL_STATE_RINGING :
                    Log.i("SoundRecorder", "--------------------call state=" + state);
                    if (activity.audioRecorder.getState() == 1
                            || activity.audioRecorder.getState() == 3) {
                        activity.audioRecorder.stopAllAudio();
                        if (activity.audioRecorder.getSampleLength() > 0) {
                            activity.updateRecordingUi();
                        } else {
                            // A sample of length 0 or less is dropped. If another app started the
                            // activity, the activity returns RESULT_CANCELED with a null data URI
                            // and closes.
                            activity.audioRecorder.discardRecording();
                            if (activity.isExternalRequest()) {
                                activity.setResult(Activity.RESULT_CANCELED, (new Intent())
                                        .setData(null));
                                activity.finish();
                            }
                        }
                     }else if (activity.audioRecorder.getState() == 2){
                         // callInterrupted is set only on this branch; the stop branch above never
                         // changes it.
                         activity.callInterrupted = true;
                         activity.audioRecorder.pausePlayback();
                     }
                    break;
            }
        }
    }
