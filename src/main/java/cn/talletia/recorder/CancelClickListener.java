/*
 * Closes the RenameAudioDialog activity it holds when its view is clicked, so the file and the
 * media row stay as they were.
 */
package cn.talletia.recorder;

import android.view.View;

    class CancelClickListener implements View.OnClickListener {
        final RenameAudioDialog activity;

        CancelClickListener(RenameAudioDialog renameaudiodialog) {
            super();
            activity = renameaudiodialog;
        }

        public void onClick(View view) {
            activity.finish();
        }
    }
