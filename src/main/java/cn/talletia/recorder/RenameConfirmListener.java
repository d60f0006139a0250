/*
 * Handles OK in the rename dialog by asking the activity to rename the file. It sets the dialog's
 * inherited mShowing flag by reflection, so a failed rename keeps the dialog open and a successful
 * one closes it.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

import java.io.File;
import java.lang.reflect.Field;

class RenameConfirmListener implements DialogInterface.OnClickListener {
    final RecordItemMenuListener menuListener;
    private final File file;
    private final Long rowId;

    RenameConfirmListener(RecordItemMenuListener menuListener,
            File file, Long rowId) {
        this.menuListener = menuListener;
        this.file = file;
        this.rowId = rowId;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (!menuListener.adapter.activity.renameFile(file, rowId)) {
            // With mShowing false, the dismiss that the dialog runs automatically after a button
            // click does nothing, so the user can correct the name and try again.
            Field field;
            try {
                field = dialog.getClass().getSuperclass()
                        .getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // mShowing is set back to true first, because a false value left by an earlier failed
            // attempt would make this dismiss do nothing.
            try {
                Field field = dialog.getClass().getSuperclass()
                        .getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            dialog.dismiss();
        }
    }
}
