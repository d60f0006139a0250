/*
 * Message dispatcher for the list activity: 240 updates playback time and progress and re-posts
 * itself, 4 refreshes the list and optionally calls onRefreshed, 1 runs a dialog action then
 * dismisses dialog 1, and 2 or 3 start a file list rebuild thread. Any other code is ignored.
 */
package cn.talletia.recorder;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ListHandler extends Handler {
    final RecordFilesListActivity activity;

    ListHandler(RecordFilesListActivity recordfileslistactivity) {
        activity = recordfileslistactivity;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            case 240:
                // Re-posting 240 on activity.handler first keeps the 200 ms tick running; it stops
                // only when something removes that message.
                activity.handler.sendEmptyMessageDelayed(240, 200L);
                long l = activity.player.getPosition();
                // The position is split as l / 60 and l % 60, e.g. 125 gives 2 and 5.
                activity.timeText.setText(String.format(activity.timeFormat, new Object[]{
                        Long.valueOf(l / 60L), Long.valueOf(l % 60L)
                }));
                int i = activity.player.getDuration();
                if (i > 0) {
                    // Multiplying before dividing, in long, keeps precision: position 30 of
                    // duration 120 gives 25 rather than 0; a zero duration skips the update.
                    activity.progressBar.setProgress((int) ((l * 100L) / (long) i));
                }
                return;

            case 4: // refresh
                Log.d(activity.TAG, "refresh listview");
                activity.refreshList();
                if (activity.updateAfterRefresh)
                    activity.onRefreshed();
                return;

            case 1:
                activity.performDialogAction(message.arg1);
                activity.dismissDialog(1);
                return;

            case 2:
            case 3:
                // A rebuild already running makes messages 2 and 3 no-ops; they are dropped, not
                // queued.
                if (activity.rebuildThread == null || !activity.rebuildThread.isAlive()) {
                    activity.rebuildThread = new FileListRebuildThread(activity);
                    activity.rebuildThread.start();
                }
                return;
        }
        return;
    }
}
