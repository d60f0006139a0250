/*
 * Forwards a click on any view to RecordFilesListActivity.onActionItemClicked, passing the
 * ActionMode and MenuItem captured when the listener was built.
 */
package cn.talletia.recorder;

import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;

class ActionItemClickListener
        implements android.view.View.OnClickListener {
    private final ActionMode actionMode;
    private final MenuItem menuItem;
    final RecordFilesListActivity activity;

    /**
     * All three references are fixed at construction, so each instance is bound to exactly one
     * menu item.
     */
    ActionItemClickListener(RecordFilesListActivity recordfileslistactivity, ActionMode actionmode, MenuItem menuitem) {
        activity = recordfileslistactivity;
        actionMode = actionmode;
        menuItem = menuitem;
    }

    public void onClick(View view) {
        activity.onActionItemClicked(actionMode, menuItem);
    }
}
