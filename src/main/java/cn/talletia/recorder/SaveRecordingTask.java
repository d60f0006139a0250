package cn.talletia.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

    class SaveRecordingTask extends AsyncTask {
        final SoundRecorder activity;
        private File outputFile;

        public SaveRecordingTask(SoundRecorder soundrecorder, File file) {
            super();
            activity = soundrecorder;
            outputFile = file;
        }

        /**
         * Runs on the background thread. An UnsupportedOperationException from writeRecording is
         * turned into the media database error message.
         */
        protected String saveRecording(Void avoid[]) {
            String path = null;
            try {
                path = SoundRecorder.writeRecording(activity, outputFile);
            } catch (UnsupportedOperationException ee) {
                path = activity.getString(R.string.error_mediadb_new_record);
            }
            return path;
        }

        protected void showResult(String path) {
            Toast.makeText(activity.getApplicationContext(), path, Toast.LENGTH_SHORT).show();


            if (activity.outputUri != null) {
                Log.e("SoundRecorder", "return uri:" + activity.outputUri.toString());
            } else {
                Log.e("SoundRecorder", "return uri:null");
            }
            // RESULT_OK carries outputUri when the recording reached the media database, else the
            // result is RESULT_CANCELED. The activity finishes only for external requests.
            activity.setResult(activity.outputUri != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    (new Intent()).setData(activity.outputUri));
            if (activity.isExternalRequest()) {
                Log.e("SoundRecorder", "isExternalRequest");
                activity.finish();
            }
        }

        protected Object doInBackground(Object aobj[]) {
            return saveRecording((Void[]) aobj);
        }

        protected void onPostExecute(Object obj) {
            showResult((String) obj);
        }
    }
