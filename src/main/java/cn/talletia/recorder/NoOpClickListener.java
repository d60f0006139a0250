/*
 * Does nothing on click; an AlertDialog button using it still closes the dialog, since the
 * platform dismisses after the listener returns.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

/**
 * 对话框按钮的空点击监听器，不做任何处理
 */
class NoOpClickListener
        implements android.content.DialogInterface.OnClickListener {
    final RecordFilesListActivity activity;

    NoOpClickListener(RecordFilesListActivity recordfileslistactivity) {
        activity = recordfileslistactivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
