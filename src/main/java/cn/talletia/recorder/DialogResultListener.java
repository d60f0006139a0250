/*
 * Posts the clicked button value as arg1 of a message with what 1 on the activity's mHandle rather
 * than acting directly, so the action runs later from the handler's queue.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;
import android.os.Message;

/**
 *  对话框的点击事件监听,发送选择的事件，以便做相应的处理
 */
class DialogResultListener
        implements android.content.DialogInterface.OnClickListener {
    final RecordFilesListActivity activity;

    DialogResultListener(RecordFilesListActivity recordfileslistactivity) {
        activity = recordfileslistactivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {//i action
        Message message = activity.mHandle.obtainMessage(1);
        message.arg1 = i;
        activity.mHandle.sendMessage(message);
    }
}
