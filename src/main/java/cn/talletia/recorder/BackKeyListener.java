/*
 * Dialog key listener that closes the dialog on the back key; its onKey logic matches
 * BackKeyDismissListener line for line.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 当用户点击对话框的返回键时，会触发这个事件监听，用来隐藏对话框
 */
class BackKeyListener
        implements android.content.DialogInterface.OnKeyListener {
    final RecordFilesListActivity activity;

    BackKeyListener(RecordFilesListActivity recordfileslistactivity) {
        activity = recordfileslistactivity;
    }

    /**
     * The key action is not checked, so dismiss runs for both the down and the up event of one
     * back press.
     */
    public boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent) {
        // Returning true consumes every key, not only back.
        if (i == KeyEvent.KEYCODE_BACK)
            dialoginterface.dismiss();
        return true;
    }
}
