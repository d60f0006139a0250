/*
 * Names itself and prepares a Looper, stores it in the activity's locationLooper, then calls
 * startLocationTracking before entering Looper.loop. The loop blocks until that looper is quit,
 * and only then is the end logged.
 */
package cn.talletia.recorder;

import android.os.Looper;
import android.util.Log;

    class LocationThread extends Thread {
        final SoundRecorder activity;

        LocationThread(SoundRecorder soundrecorder) {
            super();
            activity = soundrecorder;
        }

        public void run() {
            setName("Record location thread");
            Log.e(Thread.currentThread().getName(), "--start--");
            Looper.prepare();
            activity.locationLooper = Looper.myLooper();
            activity.startLocationTracking();
            Looper.loop();
            Log.e(Thread.currentThread().getName(), "--end--");
        }
    }
