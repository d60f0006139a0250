/*
 * Keeps the dialog's positive button enabled only while the activity's inputEdit holds non-blank
 * text, re-checking after every change; the other two TextWatcher callbacks do nothing.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * 对话框中输入框的文本监听器，输入为空时禁用确定按钮
 */
class InputEmptyWatcher
        implements android.text.TextWatcher {
    final RecordFilesListActivity activity;

    InputEmptyWatcher(RecordFilesListActivity recordfileslistactivity) {
        activity = recordfileslistactivity;
    }

    public void afterTextChanged(Editable editable) {
    }

    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
        // Reads the edit field rather than charsequence, and trim makes whitespace-only input
        // count as empty.
        if (activity.inputEdit.getText().toString().trim().length() == 0) {
            // Only the positive button is toggled; this relies on activity.dialog being the dialog
            // that contains inputEdit, with its buttons already created.
            activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            return;
        } else {
            activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            return;
        }
    }
}
