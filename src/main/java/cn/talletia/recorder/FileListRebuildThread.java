/*
 * Runs four storage checks on a background thread. If any check succeeds, or the activity has a
 * rebuild pending, it clears that pending flag and sends message 4 to the activity's handler.
 */
package cn.talletia.recorder;

import android.util.Log;

class FileListRebuildThread extends Thread {
    final RecordFilesListActivity activity;

    FileListRebuildThread(RecordFilesListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        setName("List rebuild Thread");
        Log.e(Thread.currentThread().getName(), "--start--");
        // Any one of the checks below sets this flag to true, and none of them stops early, so all
        // four run on every pass.
        boolean sdcardUnmounted = false;
        if (activity.hasInternalFiles()) {
            sdcardUnmounted = true;
        }
        if (activity.hasExternalFiles()) {
            sdcardUnmounted = true;
        }
        // The external volume is checked only when storage reports one, so getExternalVolume is
        // never read when it is absent.
        if (RecordFilesListActivity.storage.hasExternalVolume()) {
            String sdcardpath = RecordFilesListActivity.storage.getExternalVolume().getPath();
            if (RecordFilesListActivity.isMountedPath(activity, sdcardpath)) {
                sdcardUnmounted = true;
            }
        }
        String path = RecordFilesListActivity.storage.getInternalVolume().getPath();
        if (RecordFilesListActivity.isMountedPath(activity, path)) {
            sdcardUnmounted = true;
        }

        if (sdcardUnmounted || activity.rebuildPending) {
            // The flag is cleared before the message is sent, so a pending request triggers at
            // most one message.
            activity.rebuildPending = false;
            activity.handler.sendEmptyMessage(4);
        }
        Log.e(Thread.currentThread().getName(), "--end--");
    }
}
