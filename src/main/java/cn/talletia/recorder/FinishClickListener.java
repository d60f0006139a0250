/*
 * Dialog button listener that ends the whole activity by calling finish, whatever button value it
 * receives.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

class FinishClickListener
        implements android.content.DialogInterface.OnClickListener {
    final RecordFilesListActivity activity;

    FinishClickListener(RecordFilesListActivity recordfileslistactivity) {
        activity = recordfileslistactivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
