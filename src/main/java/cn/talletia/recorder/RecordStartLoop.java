package cn.talletia.recorder;

import android.util.Log;

/**
 * Recording loop for the start path. It holds recorder.lock for the whole session, so other code
 * taking that lock waits until recording turns false.
 */
class RecordStartLoop implements Runnable {
    final AudioRecorder recorder;

    RecordStartLoop(AudioRecorder audioRecorder) {
        this.recorder = audioRecorder;
    }

    public void run() {
        byte[] buffer = new byte[this.recorder.bufferSize];
        synchronized (this.recorder.lock) {
            Log.e("Recorder", "enter thread(start)");
            while (this.recorder.recording) {
                // At most 320 bytes are read per pass. A zero or negative result is skipped, and
                // the loop polls again.
                int read = this.recorder.audioRecord.read(buffer, 0, 320);
                if (read > 0) {
                    byte[][] frames = this.recorder.audioEncoder.encodeFrames(buffer, read);
                    if (frames != null && frames.length > 0) {
                        for (int i = 0; i < frames.length; i++) {
                            // with output format 3 only frames whose first byte is 60 are written
                            if (this.recorder.outputFormat != 3 || 60 == frames[i][0]) {
                                this.recorder.mp4Writer.writeSample(frames[i], frames[i].length);
                            }
                        }
                    }
                }
            }
            Log.e("Recorder", "exit thread(start)");
        }
    }
}
