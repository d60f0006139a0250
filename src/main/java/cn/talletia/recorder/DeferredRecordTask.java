/*
 * A Runnable whose run calls startDeferredRecording on the SoundRecorder activity it holds, on
 * whatever thread runs it.
 */
package cn.talletia.recorder;

class DeferredRecordTask implements Runnable {
    final SoundRecorder activity;

    DeferredRecordTask(SoundRecorder soundrecorder) {
        super();
        activity = soundrecorder;
    }

    public void run() {
        activity.startDeferredRecording();
    }
}
