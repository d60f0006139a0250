/*
 * Hands the chosen item index to selectDialogItem, then dismisses the dialog, so the selection is
 * applied before the dialog closes.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

/**
 * 选择对话框选项时触发的事件
 */
class DialogItemSelectListener
        implements android.content.DialogInterface.OnClickListener {
    final RecordFilesListActivity activity;

    DialogItemSelectListener(RecordFilesListActivity recordfileslistactivity) {
        activity = recordfileslistactivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        activity.selectDialogItem(i);
        dialogInterface.dismiss();
    }
}
