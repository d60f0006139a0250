/*
 * Dialog key listener that dismisses the dialog when a back key event arrives and reports every
 * key as handled.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyDismissListener
        implements android.content.DialogInterface.OnKeyListener {
    final RecordFilesListActivity activity;

    BackKeyDismissListener(RecordFilesListActivity recordfileslistactivity) {
        activity = recordfileslistactivity;
    }

    /**
     * Returning true consumes every key, not only back.
     */
    public boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent) {
        // The key action is not checked, so both the down and up events of one press reach
        // dismiss.
        if (i == KeyEvent.KEYCODE_BACK)
            dialoginterface.dismiss();
        return true;
    }
}
