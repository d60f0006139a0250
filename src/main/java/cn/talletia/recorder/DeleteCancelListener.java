/*
 * Handles the cancel button of the delete confirmation dialog; onClick does nothing, so cancelling
 * just closes the dialog and nothing is deleted.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
    final RecordItemMenuListener menuListener;

    DeleteCancelListener(RecordItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
