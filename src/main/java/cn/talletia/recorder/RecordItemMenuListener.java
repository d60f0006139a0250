/*
 * Reacts to a choice in one recording's popup menu, using the row values captured when the
 * listener was built. Every choice must first pass the activity's access check on the file path
 * and needs a non-null cursor. After that it opens a dialog (delete, rename, tag, properties),
 * starts another activity (share chooser, ring cutter) or hands the path to the activity to use as
 * a ringtone. The dialogs are stored on activity fields and get small listener objects that hold
 * this listener. Through it they reach the adapter and the activity, which are the shared state
 * for every follow-up action.
 */
package cn.talletia.recorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import cn.talletia.ringcutter.RingCutterActivity;

import java.io.File;

class RecordItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Adapter that built this listener; its activity supplies every dialog, string, intent and
     * file operation below.
     */
    final RecordFilesAdapter adapter;
    private final String filePath;
    /**
     * Cursor of the list; it is moved to position before the duration is read and before the
     * delete dialog is built.
     */
    private final Cursor cursor;
    private final Uri uri;
    private final String displayName;
    private final int position;
    private final String category;
    private final File file;
    /**
     * rowId and groupId are not used here; they are passed unchanged to the rename and tag
     * listeners.
     */
    private final Long rowId;
    private final Long groupId;

    /**
     * Stores the row's values as they were when the menu was created; none of them is refreshed
     * later.
     */
    RecordItemMenuListener(
            RecordFilesAdapter adapter,
            String filePath,
            Cursor cursor,
            Uri uri,
            String displayName,
            int position,
            String category,
            File file,
            Long rowId,
            Long groupId) {
        this.adapter = adapter;
        this.filePath = filePath;
        this.cursor = cursor;
        this.uri = uri;
        this.displayName = displayName;
        this.position = position;
        this.category = category;
        this.file = file;
        this.rowId = rowId;
        this.groupId = groupId;
    }

    /**
     * Always returns true, so the menu treats every click as handled, including unknown ids and
     * clicks dropped by the check below.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.e(adapter.activity.logTag, "item: " + item.getItemId());
        // If the file fails the access check or the cursor is null, the click is swallowed and no
        // dialog or action follows.
        if (!RecordFilesListActivity.checkFileAccess(adapter.activity, filePath) || cursor == null) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.delete_item:
                String msg = adapter.activity.getString(R.string.delete_confirm, displayName);
                // Moves the cursor to this row before the dialog is built; the confirm listener
                // itself uses only the stored path.
                cursor.moveToPosition(position);
                DeleteConfirmListener confirmListener = new DeleteConfirmListener(this, filePath);
                DeleteCancelListener cancelListener = new DeleteCancelListener(this);
                // The dialog is kept in the activity's deleteDialog field rather than a local
                // variable, so activity code can still reach it after this method returns.
                adapter.activity.deleteDialog = new AlertDialog.Builder(adapter.activity)
                        .setTitle(adapter.activity.getString(R.string.menu_delete))
                        .setMessage(msg)
                        .setPositiveButton(R.string.button_ok, confirmListener)
                        .setNegativeButton(R.string.cancel, cancelListener)
                        .create();
                adapter.activity.deleteDialog.show();
                break;
            case R.id.share_item:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                // Lets the app picked from the chooser read the content uri, which it could not
                // open without this grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                adapter.activity.startActivity(
                        Intent.createChooser(intent, adapter.activity.getString(R.string.menu_share)));
                break;
            case R.id.rename_item:
                LayoutInflater factory = LayoutInflater.from(adapter.activity);
                final View textEntryView = factory.inflate(R.layout.recording_rename, null);
                // The edit text is stored on the activity and given the activity's renameWatcher,
                // so activity code sees the name as it is typed while the dialog is open.
                adapter.activity.renameEditText = ((EditText) textEntryView.findViewById(R.id.edittext));
                adapter.activity.renameEditText.setText(displayName);
                adapter.activity.renameEditText.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                adapter.activity.renameEditText.selectAll();
                adapter.activity.renameEditText.setSelectAllOnFocus(true);
                adapter.activity.renameEditText.addTextChangedListener(adapter.activity.renameWatcher);
                AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(adapter.activity);
                renameDialogBuilder
                        .setTitle(R.string.rename_file)
                        .setView(textEntryView)
                        .setPositiveButton(android.R.string.ok, new RenameConfirmListener(this,
                                file, rowId))
                        .setNegativeButton(android.R.string.cancel, new RenameCancelListener(this));
                adapter.activity.renameDialog = renameDialogBuilder.create();
                adapter.activity.renameDialog.show();
                // The soft input mode is set after show, which forces the keyboard up as soon as
                // the rename dialog appears.
                adapter.activity.renameDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
            case R.id.tag_item:
                // Maps the stored category name to the row that starts selected in the tag list.
                // For example, "FM records" gives 2 and "Memo" gives 5, while any unmatched name,
                // like "My recordings", leaves 0.
                int oldTagIndex = 0;
                if (category.equals("My recordings")) {
                    oldTagIndex = 0;
                } else if (category.equals("Phone records")) {
                    oldTagIndex = 1;
                } else if (category.equals("FM records")) {
                    oldTagIndex = 2;
                } else if (category.equals("Idea")) {
                    oldTagIndex = 3;
                } else if (category.equals("Meetings")) {
                    oldTagIndex = 4;
                } else if (category.equals("Memo")) {
                    oldTagIndex = 5;
                }
                TagCancelListener tagCancelListener = new TagCancelListener(this);
                // Tapping a row goes straight to TagChoiceListener, so a tag is applied at once;
                // the dialog has only a cancel button and no OK button.
                adapter.activity.activeDialog = new AlertDialog.Builder(adapter.activity)
                        .setTitle(adapter.activity.getString(R.string.menu_tag))
                        .setSingleChoiceItems(R.array.select_dialog_items2, oldTagIndex,
                                new TagChoiceListener(this, filePath, groupId, rowId))
                        .setNegativeButton(R.string.cancel, tagCancelListener)
                        .create();
                adapter.activity.activeDialog.show();
                break;
            case R.id.cut_audio:
                Intent intenttrim = new Intent();
                intenttrim.setData(uri);
                int startTime = 0;
                // Audio is stopped before trimming only when the recorder reports state 2 or 4. In
                // those states, if the recorder's sample file is this same file, trimming starts
                // at its playback position; otherwise startTime stays 0.
                if (adapter.activity.recorder.getState() == 2 ||
                        adapter.activity.recorder.getState() == 4) {
                    if (adapter.activity.recorder.getSampleFile() != null
                            && filePath.equals(adapter.activity.recorder.getSampleFile()
                            .getAbsolutePath())) {
                        startTime = adapter.activity.recorder.getPlaybackPosition();
                    }
                    adapter.activity.recorder.stopAllAudio();
                }
                // The trim activity gets the file through the intent's data uri and the start
                // point through the StartTrimTime extra.
                intenttrim.putExtra("StartTrimTime", startTime);
                intenttrim.setClass(adapter.activity, RingCutterActivity.class);
                adapter.activity.startActivity(intenttrim);
                break;
            case R.id.properties_item:
                View propertiesView = adapter.activity.inflater.inflate(R.layout.file_info, null);
                TextView pathTextView = (TextView) propertiesView.findViewById(R.id.file_info_path);
                StorageVolume internal = RecordFilesListActivity.storage.getInternalVolume();
                StorageVolume external = RecordFilesListActivity.storage.getExternalVolume();
                String SDcardPath = null;
                String InternalPath = internal.getPath();
                // Builds a display path. The internal volume prefix becomes /Phone/, and when an
                // external volume exists its prefix becomes /SD card/. For example, with internal
                // path /a, the file /a/rec/x.amr is shown as /Phone/rec/x.amr.
                String filepathStr = filePath.replace(InternalPath + "/", "/Phone/");
                if (external != null) {
                    SDcardPath = external.getPath();
                    filepathStr = filepathStr.replace(SDcardPath + "/", "/SD card/");
                }
                // A leading /mnt is cut off here, and again below if the result still starts with
                // it, so /mnt/mnt/x is shown as /x.
                if (filepathStr.startsWith("/mnt")) {
                    filepathStr = filepathStr.substring(4);
                }
                Log.e(adapter.activity.logTag, "###################\nInternalPath: " + InternalPath
                        + ",SDcardPath: " + SDcardPath);
                Log.e(adapter.activity.logTag, "###################\npath: " + filePath);
                Log.e(adapter.activity.logTag, "###################\nfilepath: " + filepathStr);
                pathTextView.setText(!filepathStr.startsWith("/mnt") ? filepathStr
                        : filepathStr.substring(4));
                ((TextView) propertiesView.findViewById(R.id.file_info_title)).setText(file.getName());
                TextView durationTextView = (TextView) propertiesView.findViewById(R.id.file_info_duration);
                cursor.moveToPosition(position);
                // DURATION is stored in milliseconds and divided by 1000 with integer division, so
                // 65999 becomes 65 seconds before formatting.
                durationTextView.setText(RecordAudioUtil.formatDuration(adapter.activity,
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000));
                TextView mtimeTextView = (TextView) propertiesView.findViewById(R.id.file_info_mtime);
                // The date and the time of the last change are formatted separately with the
                // device's locale formats and then joined with a space.
                String mtimeStr = DateFormat.getDateFormat(adapter.activity).format(file.lastModified());
                String mTimeFormat = DateFormat.getTimeFormat(adapter.activity).format(file.lastModified());
                mtimeTextView.setText(mtimeStr + " " + mTimeFormat);
                TextView fileSizeTextView = (TextView) propertiesView.findViewById(R.id.file_info_size);
                // For a directory the size row is hidden; for a file the size shown is computed
                // from disk usage, not read from the cursor.
                if (file.isDirectory()) {
                    ((TextView) propertiesView.findViewById(R.id.file_size)).setVisibility(View.GONE);
                } else {
                    fileSizeTextView.setText(
                            RecordAudioUtil.formatFileSize(adapter.activity, RecordAudioUtil.computeDiskUsage(file)));
                }
                // The dialog's only button is labelled cancel and has no listener, so pressing it
                // just closes the dialog.
                adapter.activity.activeDialog = new AlertDialog.Builder(adapter.activity)
                        .setTitle(adapter.activity.getString(R.string.file_info_details))
                        .setView(propertiesView)
                        .setPositiveButton(R.string.cancel, null)
                        .create();
                adapter.activity.activeDialog.show();
                break;
            case R.id.use_as_ringtone_item:
                // useAsRingtone takes no argument, so the path reaches it only through the
                // activity's ringtonePath field, which must be set first.
                adapter.activity.ringtonePath = filePath;
                adapter.activity.useAsRingtone();
                break;
        }
        return true;
    }
}
