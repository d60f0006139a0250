/*
 * Handles the OK button of the delete confirmation dialog: it deletes the recording at the stored
 * path, but only after the activity's access check on that same path passes.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final RecordItemMenuListener menuListener;
    private final String filePath;

    DeleteConfirmListener(RecordItemMenuListener menuListener,
            String filePath) {
        this.menuListener = menuListener;
        this.filePath = filePath;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (RecordFilesListActivity.checkFileAccess(menuListener.adapter.activity, filePath)) {
            RecordFilesListActivity.deleteRecording(menuListener.adapter.activity, filePath);
        }
    }
}
