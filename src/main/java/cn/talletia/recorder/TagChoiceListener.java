/*
 * Applies the tag picked in the tag dialog's single-choice list, where whichButton is the index of
 * the tapped row, and then refreshes the activity's list.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;
import android.util.Log;

class TagChoiceListener implements DialogInterface.OnClickListener {

    final RecordItemMenuListener menuListener;

    private final String filePath;

    private final Long groupId;

    private final Long rowId;

    TagChoiceListener(RecordItemMenuListener menuListener,
                             String filePath, Long groupId, Long rowId) {
        this.menuListener = menuListener;
        this.filePath = filePath;

        this.groupId = groupId;
        this.rowId = rowId;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Log.e(menuListener.adapter.activity.logTag, "whichButton:" + whichButton);
        Log.e(menuListener.adapter.activity.logTag, "dialog:" + dialog);
        // The tag is applied and the list refreshed only when the access check passes.
        // dialog.dismiss runs either way, because tapping a single-choice row does not close the
        // dialog by itself.
        if (RecordFilesListActivity.checkFileAccess(menuListener.adapter.activity, filePath)) {
            RecordFilesListActivity.applyTagChoice(menuListener.adapter.activity, whichButton, groupId, rowId);
            menuListener.adapter.activity.refreshList();
        }
        dialog.dismiss();
    }
}
