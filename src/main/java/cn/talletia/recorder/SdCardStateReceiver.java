/*
 * Handles storage mount and eject broadcasts for the SoundRecorder activity, and both first call
 * stopRecording on the static activeRecorder. On mount it clears sdCardUnavailable, refreshes the
 * storage state and enables the controls. On eject it disables the controls. Then, if a sample
 * file exists and setFullPermissions on its path returns true, it drops the sample and refreshes
 * the storage state.
 */
package cn.talletia.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

class SdCardStateReceiver extends BroadcastReceiver {
    final SoundRecorder activity;

    SdCardStateReceiver(SoundRecorder soundrecorder) {
        super();
        activity = soundrecorder;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Log.d("SoundRecorder", "sdcard mounted");
            SoundRecorder.activeRecorder.stopRecording();
            activity.sdCardUnavailable = false;
            activity.updateStorageState();
            activity.setControlsEnabled(true);
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            Log.d("SoundRecorder", "sdcard ejected");
            SoundRecorder.activeRecorder.stopRecording();
            activity.setControlsEnabled(false);
            if (activity.audioRecorder.getSampleFile() != null
                    && SoundRecorder.activeRecorder.setFullPermissions(activity.audioRecorder
                            .getSampleFile().getAbsolutePath())) {
                // In state 1 the sample is discarded and a storage access error toast is shown. In
                // any other state it is only cleared, with no toast.
                if (activity.audioRecorder.getState() == 1) {
                    activity.audioRecorder.discardRecording();
                    Toast.makeText(context,
                            activity.getString(R.string.error_sdcard_access),
                            Toast.LENGTH_SHORT).show();
                } else {
                    activity.audioRecorder.clearRecording();
                }
                activity.updateStorageState();
            }
        }
    }
}
