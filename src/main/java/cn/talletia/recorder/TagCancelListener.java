/*
 * Handles the cancel button of the tag dialog; onClick does nothing, so the dialog just closes and
 * the tag stays as it was.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

class TagCancelListener implements DialogInterface.OnClickListener {
    final RecordItemMenuListener menuListener;

    TagCancelListener(RecordItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
