/*
 * Closes the rename dialog on cancel. First it uses reflection to force the dialog's inherited
 * mShowing flag to true, because dismiss does nothing while that flag is false, and
 * RenameConfirmListener leaves it false after a failed rename.
 */
package cn.talletia.recorder;

import android.content.DialogInterface;

import java.lang.reflect.Field;

class RenameCancelListener implements DialogInterface.OnClickListener {
    final RecordItemMenuListener menuListener;

    RenameCancelListener(RecordItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Field field;
        try {
            field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
            // If reflection fails, the trace is printed and dismiss is still called.
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
