/*
 * Lists the device's voice recordings from the MediaStore, grouped into named audio playlists, and
 * lets the user play, tag, rename, delete and share them. Each time the activity resumes, and
 * after an SD card mount or eject, it rebuilds the playlists. It tags phone and FM recordings in
 * shared preferences, where each key is a file's date_modified and each value is a playlist name.
 * rebuildPlaylist then adds every matching recording to the playlist named for its date.
 * rendListView turns the spinner choice into a playlist query and stores the result in mCursor,
 * which MyListAdapter binds and the menus, share and delete code walk. A long press or the select
 * option starts an ActionMode whose selection is the set of row ids in checkedFlag.
 */
package cn.talletia.recorder;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity is its own ActionMode.Callback, so the selection mode's menu creation, clicks and
 * teardown all come back into the methods below and share the same checkedFlag and mCursor.
 */
public class RecordFilesListActivity extends ListActivity implements
        ActionMode.Callback {

    // use the Broadcom Bluetooth OPP launcher when set
    public static boolean BluetoothPathChanged = false;

    // use to get the external sd card path
    static StorageHelper mStorageHelper;

    String TAG = "RecordingListActivity";
    /**
     * Holds the list's current rows. rendListView closes and replaces it, and the adapter, context
     * menu, share, delete and select-all code all move its position. Any code that reads a row
     * must first move it to that row. It is null when the chosen playlist does not exist.
     */
    private Cursor mCursor = null;

    /**
     * Column order matters: delete() reads DATE_MODIFIED at index 9 and DATA at index 4, and
     * getUriFromCursor and the delete confirmation read AUDIO_ID at index 1. Reordering these
     * entries breaks those index reads.
     */
    String[] mCursorCols = new String[] {
        Audio.Media._ID, Audio.Playlists.Members.AUDIO_ID, Audio.Media.TITLE,
        Audio.Media.DATE_ADDED, Audio.Media.DATA, Audio.Media.DURATION,
        Audio.Media.DISPLAY_NAME, Audio.Playlists.Members.PLAYLIST_ID,
        Audio.Media.SIZE, Audio.Media.DATE_MODIFIED,
    };

    /**
     * Spinner positions. onItemSelected stores the same number through setmPlaylistId, and
     * getPlaylist maps it back to a playlist name, so 1 means Idea and 4 means Phone records.
     */
    private static final int NAVIGATION_ALL = 0;
    private static final int NAVIGATION_IDEA = 1;
    private static final int NAVIGATION_MEETINGS = 2;
    private static final int NAVIGATION_MEMO = 3;
    private static final int NAVIGATION_PHONE_RECORDS = 4;
    private static final int NAVIGATION_FM_RECORDS = 5;

    // Message id
    private static final int SHOW_SHARE_DIALOG = 1;
    /**
     * Message ids for mHandle. The mount event schedules a rebuild of the SD card and the list;
     * the eject event schedules a rebuild from internal storage only.
     */
    private static final int BEGIN_TO_REBUILD_LIST = 2;
    private static final int BEGIN_TO_REBUILD_PHONE_LIST = 3;

    // share methods
    private static final int SHARE_BY_BLUETOOTH = 0;
    /**
     * The item index picked in the share dialog travels in msg.arg1 and is compared against these
     * values in sendSelectedFiles to choose the target activity.
     */
    private static final int SHARE_BY_EMAIL = 1;
    private static final int SHARE_BY_MMS = 2;

    //store the selected files, it should be initialized to avoid null pointer.
    private HashSet<Long> checkedFlag = new HashSet<Long>();

    // uri of a single file to share
    private Uri shareuri = null;

    // skip the next item click once
    private boolean mIgnoreNextClick = false;

    // playlist name
    private static final String PLAYLIST_IDEA = "Idea";
    /**
     * These names are used both as MediaStore playlist names and as values in shared preferences.
     * bindView and the tag menu compare them as literal strings, so renaming one here also means
     * changing those literals.
     */
    private static final String PLAYLIST_MEETINGS = "Meetings";
    private static final String PLAYLIST_MEMO = "Memo";
    private static final String PLAYLIST_PHONE_RECORDS = "Phone records";
    private static final String PLAYLIST_FM_RECORDS = "FM records";
    private static final String PLAYLIST_RECORDS = "My recordings";
    /**
     * A marker for the combined view, never created as a playlist. rendListView tests it with ==,
     * which holds because getPlaylist returns this very constant.
     */
    private static final String PLAYLIST_ALL = "PLAYLIST_ALL";

    /**
     * All six playlists. moveToPlaylist removes a member from every one of them, and
     * rebuildPlaylist accepts a stored name only if it equals one of these six entries.
     */
    private String[] mAudioDBPlaylist1 = new String[] {
        PLAYLIST_RECORDS, PLAYLIST_IDEA, PLAYLIST_MEETINGS, PLAYLIST_MEMO,
        PLAYLIST_PHONE_RECORDS, PLAYLIST_FM_RECORDS,
    };

    /**
     * The list without phone and FM records, used for the combined view when
     * Config.PHONE_FM_RECORD_ENABLE is off.
     */
    private String[] mAudioDBPlaylist2 = new String[] {
        PLAYLIST_RECORDS, PLAYLIST_IDEA, PLAYLIST_MEETINGS, PLAYLIST_MEMO
    };

    // delayed time for waiting scanning file list finished
    private static final int SCANNING_FILE_DELAY = 10000;

    /**
     * Eject rebuilds only from internal storage, after 1500 ms. Each mount or eject event removes
     * both pending rebuild messages before scheduling its own, so only the latest event's rebuild
     * runs.
     */
    private static final int SCANNING_PHONE_FILE_DELAY = 1500;

    static public LinkedList<String> listTitle = null;

    // SpinnerItems
    ArrayAdapter<String> audioItemsAdapter;
    // ActionBar
    private Spinner audioItemsSpinner;
    /**
     * Set by configureTitleBar. When false, audioItemsSpinner and audioItemsAdapter stay null.
     */
    private boolean mHasActionBar;
    // Playlist ID
    private int mPlaylistId;

    // Dialog for editing text
    EditText inputEdit;
    /**
     * Kept so that onPause, the eject handler and orientation changes can dismiss them. Each new
     * properties or tag dialog, and each new delete dialog, replaces the reference.
     */
    private AlertDialog mConfirmDialog;
    private AlertDialog mDeleteDialog;

    // Long Click Action mode
    private ActionMode actionMode;
    /**
     * True from update_action_bar_visibility until leaveActionMode. While it is true, or while
     * checkedFlag holds any id, a row tap toggles selection instead of playing, and rows show
     * check icons instead of the menu anchor.
     */
    private boolean isSelectedMode;
    /**
     * Custom title view of the action mode. startActionMode inflates it again each time and takes
     * the count label and the select-all button from it; updateUi needs both of these set.
     */
    private View customView;
    private TextView mCountText;
    private ImageView mAllButton;

    private LayoutInflater mFactory;
    /**
     * The last row popup that was opened, kept only so that it can be dismissed on pause, eject
     * and configuration change.
     */
    private PopupMenu popupMenu;

    // Creat Menu Item
    private MenuItem mDeleteItem;
    private MenuItem mShareItem;

    String mPlayListDeleteId;

    // Tag dialog
    private static final int DIALOG_NONE = 0;
    private static final int DIALOG_CALL = 1;
    private static final int DIALOG_FM = 2;
    private static final int DIALOG_IDEA = 3;
    private static final int DIALOG_MEETING = 4;
    private static final int DIALOG_MEMO = 5;

    // share dialog
    private static final int SHARE_DIALOG = 1;

    /**
     * Shared between the rename dialog and the error dialog from createPlaylist. mTextWatcher
     * enables or disables this dialog's OK button, so it must hold the rename dialog while the
     * user is typing.
     */
    AlertDialog dialog;

    /**
     * Reads the shared inputEdit and dialog fields, so it is valid only while the rename dialog is the
     * one stored in dialog. A name of only spaces keeps OK disabled.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // disable the OK button while the typed name is blank
            String typedname = inputEdit.getText().toString();
            if (typedname.trim().length() == 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            } else {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Picks a theme, inflates the list layout, builds the action bar spinner, and registers the
     * context menu and the storage broadcast receiver. The list itself is first filled in
     * onResume.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.e(TAG, "---------conCreate---------");
        
        // setTheme has to run before setContentView, because views take their styling when they
        // are inflated. The alternate theme's style id is looked up by field name through Reflect.
        if(Config.isThemeZTELight() && Config.isZteThemeSupported()) {
            Log.e(TAG, "zte theme support");
            int resid = Reflect.getInt(android.R.style.class, "Theme_ZTE_Light");
            setTheme(resid);
        } else {
            Log.e(TAG, "zte theme not support");
            setTheme(R.style.RecorderListTheme);
        }

        // The action bar shows the custom spinner view built by configureTitleBar instead of a
        // text title.
        setTitle("");

        setContentView(R.layout.recording_list_activity);

        if(Config.isThemeZTELight() && Config.isZteThemeSupported()) {
            findViewById(R.id.record_list).setBackgroundResource(R.drawable.bg_recordlist);
        }
        // Static, and replaced on every create. onResume, the rebuild messages and the properties
        // dialog all use it to find the internal and SD card storage roots.
        mStorageHelper = new StorageHelper(this);

        configureTitleBar();
        final ListView lv = getListView();
        // other init operation
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setOnCreateContextMenuListener(this);
        lv.setTextFilterEnabled(true);

        mFactory = LayoutInflater.from(this);
        registerForContextMenu(getListView());
        // Registered once here and unregistered in onDestroy, so mount and eject events reach the
        // activity even while it is paused.
        registerExternalStorageListener();
    }

    // item clicks are handled by the adapter's row listeners
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * The list_options menu supplies the select_item entry that onPrepareOptionsMenu enables and
     * disables.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs again after every spinner change, because onItemSelected calls invalidateOptionsMenu
     * after rendListView. The select option therefore follows the row count of the playlist now
     * shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mCursor == null) {
            Log.e(TAG, "---------onPrepareOptionsMenu---------mCursor=="
                    + (mCursor == null));
        } else {
            Log.e(TAG, "---------onPrepareOptionsMenu--------- mCursor.getCount()="
                    + mCursor.getCount());
        }
        // disable the option if no recordings in the list
        if (mCursor == null || mCursor.getCount() == 0) {
            menu.findItem(R.id.select_item).setEnabled(false);
        } else {
            menu.findItem(R.id.select_item).setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The receiver is unregistered and pending rebuilds are dropped first so no delayed rebuild
     * runs after the cursor is closed.
     */
    @Override
    public void onDestroy() {
        if (mSDCardMountEventReceiver != null) {
            unregisterReceiver(mSDCardMountEventReceiver);
            mSDCardMountEventReceiver = null;
        }
        // Dropping pending messages here keeps a delayed rebuild from calling rendListView after
        // the cursor below has been closed.
        mHandle.removeCallbacksAndMessages(null);
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        // Detaches the adapter so that it no longer refers to the cursor closed just above.
        setListAdapter(null);
        super.onDestroy();
    }

    /**
     * Order matters. The phone and FM passes write their tags into preferences first;
     * rebuildPlaylist reads those tags to fill playlists, for the SD card and then internal
     * storage; the list is queried last, so it sees the new members.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "---------onResume---------");

        rebuildPhoneRecords();
        rebuildFMRecords();

        // The SD card root is scanned only when StorageHelper reports external storage. Internal
        // storage is scanned every time.
        if (mStorageHelper.hasExternalStorage()) {
            // rebuild playlist
            StorageVolume volume = mStorageHelper.getSdCardVolume();
            String filePath = volume.getPath();
            rebuildPlaylist(filePath);
        }
        final String filePath = mStorageHelper.getInternelStorageDirectory();
        rebuildPlaylist(filePath);

        rendListView();
    }

    @Override
    public void onPause() {
        if (mCursor == null) {
            Log.e(TAG, "---------onPause---------mCursor==" + (mCursor == null));
        } else {
            Log.e(TAG, "---------onPause--------- mCursor.getCount()="
                    + mCursor.getCount());
        }
        // Finishing the action mode calls onDestroyActionMode, which clears checkedFlag and
        // re-renders. Selection only begins through startActionMode, so actionMode is already set
        // whenever either condition holds.
        if(isSelectedMode || checkedFlag.size() > 0){
            actionMode.finish();
        }
        // Closes the same dialogs and popup that the eject handler closes.
        if (mConfirmDialog != null) {
            mConfirmDialog.dismiss();
        }
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity redraws itself here instead of being recreated. The spinner adapter is
        // refreshed only if configureTitleBar created it.
        super.onConfigurationChanged(newConfig);
        // refresh the audio type drop-down list
        if (mHasActionBar) {
            audioItemsAdapter.notifyDataSetChanged();
        }

        // dismiss the delete dialog which was shown before
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
        }

        // With no cursor, the empty-state layout is showing, so only its storage image is switched
        // to the landscape or portrait drawable for the current theme. With a cursor, the list is
        // queried and bound again.
        if (mCursor == null) {
            Log.e(TAG,
                    "---------onConfigurationChanged---------mCursor=="
                            + (mCursor == null));

            final ImageView iv = (ImageView) findViewById(R.id.sd_icon);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                    iv.setImageResource(R.drawable.ic_mp_sd_card_land);
                } else {
                    iv.setImageResource(R.drawable.ic_mp_sd_card_land_black);
                }
            } else {
                if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                    iv.setImageResource(R.drawable.ic_mp_sd_card);
                } else {
                    iv.setImageResource(R.drawable.ic_mp_sd_card_black);
                }
            }
        } else {
            Log.e(TAG, "---------onConfigurationChanged--------- mCursor.getCount()="
                    + mCursor.getCount());
            rendListView();
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Uses the long-pressed row's title as the menu header. mCursor is moved to that row, which
     * assumes the list is bound to a non-null cursor.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfoIn) {
        super.onCreateContextMenu(menu, view, menuInfoIn);
        Log.e(TAG, "onCreateContextMenu");
        MenuInflater inflater = getMenuInflater();

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;

        Cursor c = mCursor;
        c.moveToPosition(info.position);
        String fileName = c.getString(c.getColumnIndexOrThrow(Audio.Media.TITLE));
        inflater.inflate(R.menu.list_contexts, menu);
        menu.setHeaderTitle(fileName);
    }

    /** Each item does what the same item of the row's own menu does. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // creatContextMenu reads the row at the cursor's current position, so the cursor is first
        // moved to the long-pressed row. The popup built there is never shown; only its menu is
        // used to run the chosen item's action.
        mCursor.moveToPosition(info.position);
        return ((MyListAdapter) getListAdapter()).creatContextMenu(mCursor, info.targetView).getMenu()
                .performIdentifierAction(item.getItemId(), 0);
    }

    /**
     * Retags one recording. It makes sure the target playlist exists, removes the member with id
     * from all six playlists, and inserts audioid into the target with play order = member count +
     * audioid; for example, 3 members and audio id 42 give order 45. Last, it stores the
     * recording's date_modified with the playlist name in preferences, so later rebuilds put it
     * back in the same playlist.
     */
    private void moveToPlaylist(String playlist, long id, long audioid) {
        Resources res = this.getResources();
        ContentValues sContentValues = new ContentValues();
        ContentResolver resolver = getContentResolver();

        // The playlist is created on first use. Its id is then read again below instead of taken
        // from createPlaylist's return value.
        if (getPlaylistId(res, playlist) == -1) {
            createPlaylist(playlist);
        }

        // id is the playlist member row id from the list cursor, not the audio id, so the
        // recording leaves whichever of the six playlists it was in.
        removePlaylistItem(mAudioDBPlaylist1, id);

        int playlistid = getPlaylistId(res, playlist);
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid);

        String[] cols = new String[] {
            "count(*)"
        };
        Cursor cur;
        try {
            cur = resolver.query(uri, cols, null, null, null);
        } catch (Exception e) {
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
            return;
        }
        cur.moveToFirst();
        int base = cur.getInt(0);
        cur.close();
        Log.e("PlaylistTrace", "************************************" + "\nbase:" + base);
        Log.e("PlaylistTrace", "*************" + "\nplaylistid:" + playlistid);

        sContentValues.put(Audio.Playlists.Members.PLAY_ORDER, Integer
                .valueOf((int) (base + audioid)));
        sContentValues.put(Audio.Playlists.Members.AUDIO_ID, Long.valueOf(audioid));

        //Insert a Song Id in a PlayList
        try {
            resolver.insert(uri, sContentValues);
        } catch (Exception e) {
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
            return;
        }

        // The date is read from the audio table by audio id, because that date_modified value is
        // the key that rebuildPlaylist and the rebuild passes look up.
        Uri mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] mId = new String[] {
            "date_modified"
        };
        String where = "_id=" + audioid;

        Cursor mCur;
        try {
            mCur = resolver.query(mUri, mId, where, null, null);
        } catch (Exception e) {
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
            return;
        }
        String mDate = "";
        if (mCur != null) {
            mCur.moveToFirst();
            if (mCur.getCount() > 0) {
                mDate = String.valueOf(mCur.getInt(0));
            }
            mCur.close();
        }

        // Key is the date as text and value is the playlist name, the same pairing that
        // getStringPref reads in rebuildPlaylist.
        setStringPref(getApplicationContext(), mDate, playlist);
    }

    /**
     * For each playlist name that exists, deletes the member row whose id is appended to that
     * playlist's members URI. Names with no playlist are skipped. Rows are redrawn afterwards.
     */
    private void removePlaylistItem(String[] playlist, long id) {
        for (int i = 0; i < playlist.length; i++) {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    getPlaylistId(getResources(), playlist[i]));
            if (getPlaylistId(getResources(), playlist[i]) != -1) {
                getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
            }
        }
        getListView().invalidateViews();
    }

    /**
     * Inserts a playlist with the given name. A query error shows a toast and returns null. If the
     * insert returns no URI, an error dialog is stored in the shared dialog field and null is
     * returned. Callers read the id again with getPlaylistId instead of using the result.
     */
    private Uri createPlaylist(String playlist) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Playlists.NAME, playlist);
        Uri uri;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Playlists.getContentUri("external"),
                    cv);
            if (uri != null) {
                return uri;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
            return null;
        }

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_mediadb_new_record)
                .setPositiveButton(R.string.button_ok, null)
                .setCancelable(false).create();
        dialog.show();

        return uri;
    }

    /**
     * Returns the _ID of the first playlist whose NAME equals the argument, or -1 when there is
     * none or the query failed. The name is passed as a bound argument, not pasted into the SQL.
     */
    private int getPlaylistId(Resources res, String playlist) {
        int i = -1;
        Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
        final String[] ids = new String[] {
            MediaStore.Audio.Playlists._ID
        };
        String[] args = new String[] {
            playlist,
        };
        String whereclause = MediaStore.Audio.Playlists.NAME + "=?";
        Cursor cursor = query(uri, ids, whereclause, args, null);
        if (cursor == null) {
            Log.v(TAG, "query returns null");
        }
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                i = cursor.getInt(0);
            }
            cursor.close();
        }
        return i;

    }

    /**
     * The reverse of getPlaylistId: returns the NAME for a playlist id, or null when no playlist
     * matches or the query failed.
     */
    private String getPlaylistName(Resources res, Long playlistid) {
        String id = null;
        Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
        final String[] ids = new String[] {
            MediaStore.Audio.Playlists.NAME
        };
        String PlaylistID = playlistid + "";
        String[] args = new String[] {
            PlaylistID,
        };
        String whereclause = MediaStore.Audio.Playlists._ID + "=?";
        Cursor cursor = query(uri, ids, whereclause, args, null);
        if (cursor == null) {
            Log.v(TAG, "query returns null");
        }
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        return id;

    }

    /**
     * Every query through here returns null instead of throwing, and a MediaStore error also shows
     * a toast, so each caller must handle null.
     */
    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Cursor c;
        try {
            ContentResolver resolver = getContentResolver();
            if (resolver == null) {
                return null;
            }
            c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
            return null;
        }
        return c;
    }

    //add recording to playlist
    private void addToPlaylist(ContentResolver resolver, int audioId, long playlistId, int audioDate)
    {
        // Adds audioId to the playlist unless a member already has a date_modified within one
        // second of audioDate. For example, audioDate 1000 matches members dated 999, 1000 or
        // 1001. Membership is judged by timestamp, not by audio id. The members URI exposes audio
        // columns such as date_modified, as the list projection also relies on.
        String[] cols = new String[] {
            "count(*)"
        };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int audioDatePlus = audioDate + 1;
        int audioDateSub = audioDate - 1;
        String where = "date_modified=" + audioDate + " or " + "date_modified=" + audioDatePlus
            + " or " + "date_modified=" + audioDateSub;
        Log.e(TAG, "addToPlaylist playlistId:" + playlistId + ",audioId:" + audioId
            + ",audioDate:" + audioDate);
        Cursor c;
        try {
            c = resolver.query(uri, cols, where, null, null);
        } catch (Exception e) {
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
            return;
        }
        if (c != null) {
            c.moveToFirst();
            if (c.getInt(0) > 0) {
                // avoid duplicates
                c.close();
                return;
            }
            c.close();
        }

        // Appends with play order = current member count + audioId, the same formula
        // moveToPlaylist uses.
        Log.e(TAG,"&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& audioId insert");
        //No duplicates, append at the end of list
        Cursor cur;
        try {
            cur = resolver.query(uri, cols, null, null, null);
        } catch (Exception e) {
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
            return;
        }
        cur.moveToFirst();
        int base = cur.getInt(0);
        cur.close();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base + audioId));
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Integer.valueOf(audioId));

        try {
            resolver.insert(uri, values);
        } catch (Exception e) {
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the last dot and everything after it, so "note.amr" gives ".amr". The name must
     * contain a dot, because lastIndexOf returns -1 otherwise.
     */
    private String getExtension(String name) {
        return name.substring(name.lastIndexOf("."));
    }

    /**
     * True when a sibling of fromFile already has exactly toName. The comparison is
     * case-sensitive, as the directory listing is compared with List.contains.
     */
    public boolean fileNameIsExist(File fromFile, String toName) {
        File filedir = fromFile.getParentFile();
        String[] allfilenames = filedir.list();
        boolean result;

        if (allfilenames.length == 0) {
            result = false;
        } else {
            List<String> allfilenameslist = Arrays.asList(allfilenames);
            result = allfilenameslist.contains(toName);
        }

        return result;
    }

    /**
     * Doubles as a guard: when the file is missing it also shows the "recording not exist" toast.
     * That is why every popup action and confirm callback calls it before acting.
     */
    private boolean isVoiceExist(String path) {
        File file = new File(path);
        boolean result = false;
        Log.e(TAG, "isVoiceExist,path =" + path);
        if (file != null && file.exists()) {
            result = true;
        } else {
            Toast.makeText(this, getString(R.string.recording_not_exist), Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    /**
     * The new name is the typed text plus the old extension, so "memo2" for "a.amr" becomes
     * "memo2.amr". It returns false when the file is gone or the name is taken, and the rename
     * dialog then stays open. Otherwise it returns true, even when renameTo fails and only a
     * failure toast is shown.
     */
    public boolean renameRecording(File fromFile, Long mRenameId) {
        boolean handled = false;

        if (!isVoiceExist(fromFile.getAbsolutePath())) {
            return handled;
        }

        String toName = inputEdit.getText().toString() + getExtension(fromFile.getName());
        if (fileNameIsExist(fromFile, toName)) {
            String message = getResources().getString(R.string.rename_fail_recording_exist, toName);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            String toPath = fromFile.getParent() + "/" + toName;
            if (toPath != null && toPath.length() > 0) {
                try {
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues(1);

                    // The MediaStore row is updated only after the file rename succeeds, so the
                    // row's DATA, TITLE and DISPLAY_NAME match the file on disk. The row is
                    // matched by audio id.
                    if (fromFile.renameTo(new File(toPath))) {
                        values.put(MediaStore.Audio.Media.DATA, toPath);
                        values.put(MediaStore.Audio.Media.TITLE, inputEdit.getText()
                                .toString());
                        values.put(MediaStore.Audio.Media.DISPLAY_NAME,
                                toName);
                        resolver.update(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                values, MediaStore.Audio.Media._ID + "=?",
                                new String[] {
                                    mRenameId.toString()
                                });

                        // The list is queried again so that the rows show the new title.
                        rendListView();
                        // invalidate the listview to get new cusor
                        getListView().invalidate();
                        String message = getResources().getString(R.string.rename_success,
                                fromFile.getName(), toName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        String message = getResources().getString(R.string.rename_fail);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (UnsupportedOperationException ex) {
                    String message = getResources().getString(R.string.error_sdcard_access);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * The select option enters selection mode. The call still falls through to super, which goes
     * on to onOptionsItemSelected.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_item:
                Log.e(TAG, "R.id.select_item");
                update_action_bar_visibility();
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Home finishes the activity. Every item returns true, so no item is passed further along.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Builds the audio item URI from column 1, the AUDIO_ID in mCursorCols, not from the member
     * row id. It returns null for a null cursor or one not on a row, because the index exception
     * is caught.
     */
    private Uri getUriFromCursor(Cursor cursor) {

        Uri uri = null;

        Uri uriBase = Audio.Media.EXTERNAL_CONTENT_URI;

        if (null != cursor) {
            try {
                uri = ContentUris.withAppendedId(
                        uriBase, cursor.getLong(1));
            } catch (CursorIndexOutOfBoundsException e) {
            }

        }

        return uri;

    }

    /**
     * Deletes the recording at the cursor's current row. It removes preference tags keyed by its
     * date and by the date ±1, then the MediaStore row, then the file, and queries the list again.
     * The ±1 keys mirror the one-second tolerance the rebuild passes use when they read tags.
     */
    private void delete(Cursor c) {
        if (c != null) {
            int fileDate = c.getInt(9);

            removeStringPref(getApplicationContext(), String.valueOf(fileDate));
            removeStringPref(getApplicationContext(), String.valueOf(fileDate + 1));
            removeStringPref(getApplicationContext(), String.valueOf(fileDate - 1));

            getContentResolver().delete(getUriFromCursor(c), null, null);
            Log.e(TAG, "c.getString4 = " + c.getString(4));
            File f = new File(c.getString(4));
            if (f != null) {
                f.delete();

            }
            getContentResolver().notifyChange(Uri.parse("content://media"), null);

            mCursor.requery();

            // After the last recording is deleted, the empty storage state is shown instead of an
            // empty list.
            if (mCursor == null || mCursor.getCount() == 0) {
                AudioRecorder.showSdCardState(this);
            }

        }

    }

    /**
     * The flag is set before the action mode starts, so the rows rendered during startup already
     * show check icons.
     */
    private void update_action_bar_visibility() {
        Log.e(TAG, "update_action_bar_visibility");
        isSelectedMode = true;
        startActionMode();
    }

    /**
     * startActionMode(this) calls onCreateActionMode before it returns, so the delete and share
     * items exist by the time updateUi runs. The custom view is inflated before updateUi because
     * setCountText and setAllButton write into it.
     */
    private ActionMode startActionMode() {
        Log.e(TAG, "startActionMode");
        actionMode = startActionMode(this);
        customView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.action_mode, null);
        mCountText = (TextView) customView.findViewById(R.id.selection_menu);
        mAllButton = (ImageView) customView.findViewById(R.id.selection_all);
        updateUi();
        rendListView();
        mAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mark_all();
            }
        });
        actionMode.setCustomView(customView);
        return actionMode;
    }

    /**
     * Toggles between selecting every row and none, then refreshes the counter, icons, menu and
     * rows.
     */
    protected void mark_all() {
        Log.e(TAG, "mark_all");
        checkAllRecordings();
        updateUi();
        rendListView();
    }

    /**
     * Also called directly from the custom action views set up in updateActionMode. Share does
     * nothing on an empty selection. Delete asks for confirmation, and once confirmed it deletes
     * and finishes the mode, which clears the selection.
     */
    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        boolean handled = false;
        Log.e(TAG, "onActionItemClicked:" + item.getItemId());
        switch (item.getItemId()) {
            case R.id.options_menu_share:
                Log.e(TAG, "options_menu_share");
                if (checkedFlag.size() > 0) {
                    shareRecordings();
                }
                handled = true;
                break;
            case R.id.options_menu_delete:
                // The prompt shows how many items are selected when the dialog opens.
                String prompt = getString(R.string.delete_confirm_multi, checkedFlag.size());
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.menu_delete))
                                .setMessage(prompt)
                                .setPositiveButton(R.string.button_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                deleteRecordings();
                                                actionMode.finish();
                                            }
                                        })
                                .setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        });
                mDeleteDialog = builder.create();
                mDeleteDialog.show();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Walks every cursor row and collects the content URI of each row whose member id is in
     * checkedFlag. More than one URI is sent with ACTION_SEND_MULTIPLE, otherwise the first URI
     * with ACTION_SEND. In both cases the read-URI grant lets the chosen app open the audio.
     */
    private void shareRecordings() {
        Log.e(TAG, "shareRecordings");

        Cursor c = mCursor;
        Intent intent = new Intent();
        ArrayList<Uri> uriList = new ArrayList();
        uriList.clear();
        if (mCursor != null) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                long id = c.getLong(c.getColumnIndexOrThrow("_ID"));

                if (checkedFlag.contains(id)) {
                    uriList.add(getUriFromCursor(c));
                }
                c.moveToNext();
            }

            if (uriList.size() > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uriList);

                startActivity(Intent.createChooser(intent,
                        getString(R.string.menu_share)));

            } else {
                Log.e(TAG, "size < =  1");
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("audio/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));

                startActivity(Intent.createChooser(intent,
                        getString(R.string.menu_share)));

            }

        }

    }

    /**
     * Deletes every selected row in one pass over the cursor: its date tags, its MediaStore row
     * and its file. The toast reports the total number of rows the resolver deleted; 3 selected
     * rows that all delete give 3. Each id leaves checkedFlag as it is handled.
     */
    private void deleteRecordings() {
        Log.e(TAG, "deleteRecordings");
        int deletenum = 0;
        Cursor c = mCursor;
        if (mCursor != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long id = c.getLong(c.getColumnIndexOrThrow("_ID"));
                if (checkedFlag.contains(id)) {
                    checkedFlag.remove(id);
                    int fileDate = c.getInt(9);

                    removeStringPref(getApplicationContext(), String.valueOf(fileDate));
                    removeStringPref(getApplicationContext(), String.valueOf(fileDate + 1));
                    removeStringPref(getApplicationContext(), String.valueOf(fileDate - 1));

                    deletenum += getContentResolver().delete(getUriFromCursor(c), null, null);
                    Log.e(TAG, "c.getString4 = " + c.getString(4));
                    File f = new File(c.getString(4));
                    if (f != null) {
                        f.delete();
                    }
                }
                c.moveToNext();
            }
            getContentResolver().notifyChange(Uri.parse("content://media"), null);
            Toast.makeText(this, getString(R.string.delete_result, "" + deletenum),
                    Toast.LENGTH_SHORT).show();
            // The cursor is queried again only after the loop, because the loop walks the old row
            // set.
            mCursor.requery();

            if (mCursor == null || mCursor.getCount() == 0) {
                AudioRecorder.showSdCardState(this);
            }
        }
    }

    /**
     * The menu is inflated, the items are given custom action views, and then setMenu greys them
     * out or enables them. setMenu reads those action views, so it must come after
     * updateActionMode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Log.e(TAG, "onCreateActionMode");
        mode.getMenuInflater().inflate(R.menu.operation_light, menu);
        mDeleteItem = menu.findItem(R.id.options_menu_delete);
        mShareItem = menu.findItem(R.id.options_menu_share);
        updateActionMode(mode);
        setMenu();
        return true;

    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.e(TAG, "onDestroyActionMode");
        leaveActionMode();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.e(TAG, "onPrepareActionMode");
        return true;
    }

    /**
     * Runs whenever the mode ends, including through onPause and the eject handler. It clears the
     * selection and renders again, so rows show their menu anchors instead of check icons.
     */
    private void leaveActionMode() {
        isSelectedMode = false;
        checkedFlag.clear();
        rendListView();
    }

    /**
     * When the share dialog is shown, it lists the share methods. A pick posts SHOW_SHARE_DIALOG
     * with the item index in arg1, and the handler sends the files and dismisses the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case SHARE_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.menu_share));

                builder.setItems(getResources().getStringArray(R.array.share_by),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Message msg = mHandle.obtainMessage(SHOW_SHARE_DIALOG);
                                msg.arg1 = which;
                                mHandle.sendMessage(msg);
                            }
                        });

                dialog = builder.create();
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The listener returns true for every key, so only Back has an effect,
                        // which is to dismiss the dialog.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
            }
                break;

        }
        return dialog;
    }

    /**
     * If fewer rows are selected than the cursor holds, every row's member id is added; otherwise
     * the selection is cleared. With 5 rows, 3 selected become 5, and 5 selected become 0. Adding
     * ids already in the set changes nothing.
     */
    private void checkAllRecordings() {
        Log.e(TAG, "checkAllRecordings:");
        if (checkedFlag.size() < getAudioCount()) {
            Cursor c = mCursor;
            Log.e(TAG, "mCursor: " + mCursor);
            if (mCursor != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Log.e(TAG, "c: " + c + ", c.getcount: " + c.getCount());
                    long id = c.getLong(c.getColumnIndexOrThrow(Audio.Media._ID));
                    Log.e(TAG, "c id: " + id);
                    checkedFlag.add(id);
                    c.moveToNext();
                }
            }
        } else {
            checkedFlag.clear();
        }
        logE(682);
    }

    /**
     * Returns 0 when no cursor is bound, so select-all and the all-selected icon see an empty
     * list.
     */
    private int getAudioCount() {
        int mAudioCount = 0;
        if (mCursor != null) {
            mAudioCount = mCursor.getCount();
        }
        return mAudioCount;
    }

    /**
     * Refreshes the select-all icon, the count label and the delete and share items from
     * checkedFlag. The action mode must exist first, because each part writes into its views.
     */
    private void updateUi() {
        setAllButton();
        setCountText();
        setMenu();
    }

    private void setCountText() {
        Log.e(TAG, "count: " + checkedFlag.size());

        if (checkedFlag.size() > 0) {
            mCountText.setText(String.format(getResources().getString(R.string.selectcount),
                    checkedFlag.size()));
        } else {
            mCountText.setText(R.string.select_count);
        }
    }

    /**
     * The icon shows "all selected" when the selection size equals the row count. With an empty
     * list and nothing selected, both are 0, so the selected icon shows.
     */
    public void setAllButton() {
        if (checkedFlag.size() == getAudioCount()) {
            if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                mAllButton.setImageResource(R.drawable.ic_mark_all_selected);
            } else {
                mAllButton.setImageResource(R.drawable.ic_mark_all_selected_black);
            }
        } else {
            if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                mAllButton.setImageResource(R.drawable.ic_mark_all);
            } else {
                mAllButton.setImageResource(R.drawable.ic_mark_all_black);
            }
        }
    }

    /**
     * Both items are disabled, with greyed icons, when nothing is selected and enabled otherwise.
     * The drawable set depends on the theme.
     */
    private void setMenu() {
        if (checkedFlag.size() == 0) {
            Log.e(TAG, ">>>>set false");
            if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                setBindMenuItem(mDeleteItem, R.drawable.ic_menu_delete_disabled, false);
                setBindMenuItem(mShareItem, R.drawable.ic_menu_share_disabled, false);
            } else {
                setBindMenuItem(mDeleteItem, R.drawable.ic_menu_delete_disabled_black, false);
                setBindMenuItem(mShareItem, R.drawable.ic_menu_share_disabled_black, false);
            }
        } else {
            Log.e(TAG, ">>>>set true");
            if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                setBindMenuItem(mDeleteItem, R.drawable.ic_menu_delete, true);
                setBindMenuItem(mShareItem, R.drawable.ic_menu_share, true);
            } else {
                setBindMenuItem(mDeleteItem, R.drawable.ic_menu_delete_black, true);
                setBindMenuItem(mShareItem, R.drawable.ic_menu_share_black, true);
            }
        }
    }

    void logE(int i) {
        Log.e(TAG, i + ", " + checkedFlag);
    }

    /**
     * Turns the current spinner choice into mCursor and binds a new adapter. A single playlist is
     * queried on its own. The combined view queries each existing playlist and joins them in a
     * MergeCursor, so rows appear grouped by playlist, newest first within each group, not sorted
     * across groups. The local mPlaylistId is a Long playlist row id and hides the int field of
     * the same name.
     */
    private void rendListView() {
        Log.e(TAG, "rendListView in");
        String playlist = getPlaylist(getmPlaylistId());
        Log.e(TAG, "playlist: " + playlist);

        Long mPlaylistId = -1L;
        List<Long> playListIds = new ArrayList<Long>();
        String[] mAudioDBPlaylist;
        if (Config.PHONE_FM_RECORD_ENABLE) {
            mAudioDBPlaylist = mAudioDBPlaylist1;
        } else {
            mAudioDBPlaylist = mAudioDBPlaylist2;
        }

        // == works here because getPlaylist returns the PLAYLIST_ALL constant itself.
        if (playlist == PLAYLIST_ALL) {
            for (int i = 0; i < mAudioDBPlaylist.length; i++) {
                Log.e(TAG, i + ":" + mAudioDBPlaylist[i]);
                Log.e(TAG, i + ":" + mPlaylistId);
                if (mPlaylistId != null) {
                    Log.e(TAG, i + ":" + mAudioDBPlaylist[i]);
                    Long l = AudioRecorder.getPlaylistId(this, mAudioDBPlaylist[i]);
                    if (l != -1) {
                        Log.e(TAG, i + ">>>>>>>" + l);
                        playListIds.add(l);
                    }
                }
            }
            Log.e(TAG, "$$$$$$$$$" + playListIds.size());
            // No playlist exists yet, so the empty storage state is shown and the previous cursor
            // is kept.
            if (playListIds.size() <= 0) {
                AudioRecorder.showSdCardState(this);
                return;
            }
            Cursor[] cursor = new Cursor[playListIds.size()];

            int i = 0;
            while (i < playListIds.size()) {
                Log.e(TAG, "***********playListIds.get(i):" + playListIds.get(i));
                try {  
                    cursor[i] = getContentResolver().query(
                        MediaStore.Audio.Playlists.Members.getContentUri(
                        "external", playListIds.get(i)), mCursorCols,
                        null, null, Audio.Media.DATE_MODIFIED + " DESC ");
                }catch (Exception e){
                Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
                return;
                }
                i++;
            }

            // The old cursor is closed just before it is replaced, so only one live list cursor is
            // kept.
            if (mCursor != null) {
                    mCursor.close();
                }
            mCursor = new MergeCursor(
                    cursor);

            if (mCursor == null || mCursor.getCount() == 0) {
                AudioRecorder.showSdCardState(this);
                return;
            } else {
                AudioRecorder.showFileList(this);
            }
        } else {
            mPlaylistId = AudioRecorder.getPlaylistId(this,
                    playlist);
            // If the playlist was never created, the cursor is cleared so that
            // onPrepareOptionsMenu disables select.
            if (mPlaylistId == -1) {
                if (mCursor != null) {
                    mCursor.close();
                }
                mCursor = null;
                AudioRecorder.showSdCardState(this);
                return;
            } else {
                AudioRecorder.showFileList(this);
            }
            if (mCursor != null) {
                    mCursor.close();
                }

            try{
            // store the cursor of selected playlist
            mCursor = getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri(
                            "external", mPlaylistId), mCursorCols,
                    null, null, Audio.Media.DATE_MODIFIED + " DESC ");
            }catch (Exception e){
            Toast.makeText(this, R.string.MediaDBError, Toast.LENGTH_SHORT).show();
            return;
            }
            if (mCursor == null || mCursor.getCount() == 0) {
                AudioRecorder.showSdCardState(this);
                return;
            } else {
                AudioRecorder.showFileList(this);
            }
        }

        // define the adapter for render the list view
        MyListAdapter adapter = new MyListAdapter(this, R.layout.recording_list_new,
                mCursor,
                new String[] { Audio.Media.TITLE, Audio.Media.DURATION, Audio.Playlists.Members.PLAYLIST_ID },
                new int[] { R.id.title, R.id.time, R.id.type });

        // SimpleCursorAdapter fills the title, time and type views from TITLE, DURATION and
        // PLAYLIST_ID, and bindView then overwrites the time and type text with a formatted date
        // and a playlist label.
        setListAdapter(adapter);
    }

    /**
     * Binds a recording row and wires its tap, long press and menu anchor. Each row's listeners
     * capture that row's file, member id and a prebuilt popup, so they stay correct after the
     * shared cursor moves on.
     */
    public class MyListAdapter extends SimpleCursorAdapter {

        public MyListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        /**
         * A new holder is built on every bind, not kept in the view's tag; it only groups the
         * looked-up views for the listeners below.
         */
        public final class ViewHolder {
            TextView title;
            TextView time;
            TextView length;
            TextView type;
            ImageView anchor;
            ImageView selectedIcon;
        }

        /**
         * The selection background and icon are chosen from checkedFlag on every bind, so recycled
         * views show the right state for their current row.
         */
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            final ViewHolder holder = new ViewHolder();
            holder.title = ((TextView) view.findViewById(R.id.title));
            holder.time = ((TextView) view.findViewById(R.id.time));
            holder.length = ((TextView) view.findViewById(R.id.length));
            holder.type = ((TextView) view.findViewById(R.id.type));
            holder.anchor = (ImageView) view.findViewById(R.id.itemMenuContainer);
            if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                holder.anchor.setImageResource(R.drawable.account_spinner_icon_pop);
            } else {
                holder.anchor.setImageResource(R.drawable.account_spinner_icon_pop_black);
            }
            holder.selectedIcon = (ImageView) view.findViewById(R.id.selectedIcon);

            final View v = view;
            final File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(
                    Audio.Media.DATA)));
            // The playlist member id, the same value that share, delete and select-all look for in
            // checkedFlag.
            final long selectId = cursor.getLong(cursor.getColumnIndexOrThrow(Audio.Media._ID));
            Log.e(TAG, "selectId: " + selectId);
            if (checkedFlag.contains(selectId)) {
                if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                    v.setBackgroundResource(android.R.color.white);
                    holder.selectedIcon.setImageResource(R.drawable.btn_check_buttonless_on);
                } else {
                    v.setBackgroundResource(android.R.color.holo_blue_light);
                    holder.selectedIcon.setImageResource(R.drawable.btn_check_buttonless_on_black);
                }
            } else {
                if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                    v.setBackgroundResource(android.R.color.white);
                    holder.selectedIcon.setImageResource(R.drawable.btn_check_buttonless_off);
                } else {
                    v.setBackgroundResource(android.R.color.transparent);
                    holder.selectedIcon.setImageResource(R.drawable.btn_check_buttonless_off_black);
                }
            }
            // Outside selection, a tap opens the file for playback unless mIgnoreNextClick asks
            // for that tap to be skipped once. In selection, the tap flips this row's state
            // straight away, without a rebind, and updates the counter and menu.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.e(TAG, "isSelectedMode: " + isSelectedMode);
                    // context item click
                    if (!isSelectedMode && checkedFlag.size() <= 0) {
                        Log.e(TAG, "mIgnoreNextClick: " + mIgnoreNextClick);
                        if (mIgnoreNextClick) {
                            mIgnoreNextClick = false;
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Log.d(TAG, "file: " + Uri.fromFile(file));
                            intent.setDataAndType(Uri.fromFile(file), "audio/amr");
                            startActivity(intent);
                        }

                        return;
                    }

                    if (checkedFlag.contains(selectId)) {
                        if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                            v.setBackgroundResource(android.R.color.white);
                            holder.selectedIcon.setImageResource(R.drawable.btn_check_buttonless_off);
                        } else {
                            v.setBackgroundResource(android.R.color.transparent);
                            holder.selectedIcon.setImageResource(R.drawable.btn_check_buttonless_off_black);
                        }
                        checkedFlag.remove(selectId);
                    } else {
                        if (Config.isThemeZTELight() && Config.isZteThemeSupported()) {
                            v.setBackgroundResource(android.R.color.white);
                            holder.selectedIcon.setImageResource(R.drawable.btn_check_buttonless_on);
                        } else {
                            v.setBackgroundResource(android.R.color.holo_blue_light);
                            holder.selectedIcon.setImageResource(R.drawable.btn_check_buttonless_on_black);
                        }
                        checkedFlag.add(selectId);
                    }
                    updateUi();
                }
            });
            // A long press outside selection starts the action mode, whose startup renders the
            // list again, then selects this row and rebinds rows so that they show check icons.
            // Returning true keeps the plain click from also firing.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Log.e(TAG, "onLongClick");
                    if (!isSelectedMode) {
                        update_action_bar_visibility();
                        checkedFlag.add(selectId);
                        if(isSelectedMode || checkedFlag.size() > 0){
                          v.setBackgroundResource(R.color.list_item_focus);
                          checkedFlag.add(selectId);
                        }
                        updateUi();
                        notifyDataSetChanged();
 
                        mIgnoreNextClick = false;
                    }
                    return true;
                }
            });

            // The popup is built now, while the cursor is on this row. The anchor opens it only
            // outside selection, and popupMenu keeps it so that it can be dismissed later.
            final PopupMenu popup = creatContextMenu(cursor, holder.anchor);
            holder.anchor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.e(TAG, "itemMenuContainer onClick");
                    if (isSelectedMode || checkedFlag.size() > 0) {
                        Log.e(TAG, "itemMenuContainer onClick------is isSelectedMode="
                                + isSelectedMode + " ||  checkedFlag.size()=" + checkedFlag.size());
                    } else {
                        popupMenu = popup;
                        popup.show();
                    }
                }
            });

            if (cursor != null) {
                int titleID = cursor.getColumnIndexOrThrow(Audio.Media.TITLE);
                int timeID = cursor.getColumnIndexOrThrow(Audio.Media.DATE_MODIFIED);
                int lengthID = cursor.getColumnIndexOrThrow(Audio.Media.DURATION);
                int typeID = cursor.getColumnIndexOrThrow(Audio.Playlists.Members.PLAYLIST_ID);

                holder.title.setText(cursor.getString(titleID));
                holder.time.setText(AudioRecorder.formatDate(RecordFilesListActivity.this, cursor
                        .getLong(timeID)));
                // DURATION is in milliseconds and is divided to seconds before formatting, so
                // 65000 is formatted as 65.
                holder.length.setText(AudioRecorder.formatDuration(RecordFilesListActivity.this, cursor
                        .getLong(lengthID) / 1000));

                long playlistId = cursor.getLong(typeID);
                // One playlist lookup per bound row. Names outside the six known playlists get the
                // "all" label.
                String playlistname = getPlaylistName(RecordFilesListActivity.this.getResources(),
                        playlistId);
                if (playlistname.equals("My recordings")) {
                    holder.type.setText(getString(R.string.none));
                } else if (playlistname.equals("Phone records")) {
                    holder.type.setText(getString(R.string.phone_records));
                } else if (playlistname.equals("FM records")) {
                    holder.type.setText(getString(R.string.fm_records));
                } else if (playlistname.equals("Idea")) {
                    holder.type.setText(getString(R.string.idea));
                } else if (playlistname.equals("Meetings")) {
                    holder.type.setText(getString(R.string.meetings));
                } else if (playlistname.equals("Memo")) {
                    holder.type.setText(getString(R.string.memo));
                } else {
                    holder.type.setText(getString(R.string.all));
                }
                // Outside selection each row shows its menu anchor; during selection it shows the
                // check icon instead.
                if(!isSelectedMode && checkedFlag.size() <= 0) {
                    holder.anchor.setVisibility(View.VISIBLE);
                    holder.selectedIcon.setVisibility(View.GONE);
                } else {
                    holder.anchor.setVisibility(View.GONE);
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Reads every value it needs from the row now, because the cursor is shared and later
         * binds move it. The properties action moves it back to positionid before reading from it
         * again; the delete confirmation looks the row up by its audio id.
         */
        protected PopupMenu creatContextMenu(final Cursor cursor, View view) {
            PopupMenu mPopupMenu = new PopupMenu(RecordFilesListActivity.this, view);
            mPopupMenu.getMenuInflater().inflate(R.menu.list_contexts, mPopupMenu.getMenu());
            Log.e(TAG, "creatContextMenu");

            final int positionid = cursor.getPosition();
            final Long id = cursor.getLong(cursor.getColumnIndexOrThrow(Audio.Media._ID));
            final Long playlistid = cursor
                    .getLong(cursor.getColumnIndexOrThrow(Audio.Playlists.Members.PLAYLIST_ID));
            // renameId is the AUDIO_ID, used to update the MediaStore row on rename and to find
            // the row again on delete. id is the member row id, which addTag uses when moving the
            // recording between playlists.
            final Long renameId = cursor.getLong(cursor
                    .getColumnIndexOrThrow(Audio.Playlists.Members.AUDIO_ID));
            final String path = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DATA));
            final String name = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.TITLE));
            Log.e(TAG, "id=" + id + ",playlistid=" + playlistid + ",renameId=" + renameId
                    + ",path=" + path + ",name=" + name);
            final Uri uri = getUriFromCursor(cursor);
            final File file = new File(path);

            // Read once here so that the tag dialog can preselect the current playlist.
            final String playlistname = getPlaylistName(
                    RecordFilesListActivity.this.getResources(), playlistid);

            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Log.e(TAG, "item: " + item.getItemId());
                    // A file removed behind the list's back makes every action stop here, after
                    // isVoiceExist's toast.
                    if (!isVoiceExist(path)) {
                        return true;
                    }

                    switch (item.getItemId()) {
                        // Shows the path relative to the storage roots. With an internal root of
                        // "/storage/a", the path "/storage/a/Voice/x.amr" shows as
                        // "/Phone/Voice/x.amr", and a path still starting with "/mnt" loses that
                        // prefix.
                        case R.id.properties_item: {
                            View layout = mFactory.inflate(R.layout.file_info, null);
                            TextView tv = (TextView) layout.findViewById(R.id.file_info_path);
                            // show the path relative to the phone or SD card storage
                            StorageVolume InternalVolume = mStorageHelper
                                    .getInternelStorageVolume();
                            StorageVolume SDcardVolume = mStorageHelper.getSdCardVolume();
                            String InternalPath = InternalVolume.getPath();
                            String SDcardPath = null;
                            String filepath = path.replace(InternalPath, "/Phone");
                            if (SDcardVolume != null) {
                                SDcardPath = SDcardVolume.getPath();
                                filepath = filepath.replace(SDcardPath, "/SD card");
                            }
                            if (filepath.startsWith("/mnt")) {
                                filepath = filepath.substring(4);
                            }
                            Log.e(TAG,
                                    "###################\nInternalPath: " + InternalPath
                                            + ",SDcardPath: " + SDcardPath);
                            Log.e(TAG, "###################\npath: " + path);
                            Log.e(TAG, "###################\nfilepath: " + filepath);
                            if (filepath.startsWith("/mnt")) {
                                tv.setText(filepath.substring(4));
                            } else {
                                tv.setText(filepath);
                            }
                            TextView tv1 = (TextView) layout.findViewById(R.id.file_info_title);
                            tv1.setText(file.getName());
                            TextView tv2 = (TextView) layout.findViewById(R.id.file_info_duration);
                            cursor.moveToPosition(positionid);
                            tv2.setText(AudioRecorder.formatDuration(RecordFilesListActivity.this,
                                    cursor.getLong(cursor.getColumnIndexOrThrow(Audio.Media.DURATION)) / 1000));
                            TextView tv3 = (TextView) layout.findViewById(R.id.file_info_mtime);
                            java.text.DateFormat fmt;
                            String date, time;
                            fmt = DateFormat.getDateFormat(RecordFilesListActivity.this);
                            // The date and time come from the file's own last-modified time, not
                            // from the MediaStore row.
                            date = fmt.format(file.lastModified());

                            fmt = DateFormat.getTimeFormat(RecordFilesListActivity.this);
                            time = fmt.format(file.lastModified());
                            tv3.setText(date + " " + time);
                            tv = (TextView) layout.findViewById(R.id.file_info_size);
                            // For a directory the size row is hidden; otherwise the size is
                            // computed from the file on disk.
                            if (file.isDirectory()) {
                                TextView tv4 = (TextView) layout.findViewById(R.id.file_size);
                                tv4.setVisibility(View.GONE);
                            } else {
                                tv.setText(AudioRecorder.formatFileSize(RecordFilesListActivity.this, AudioRecorder.computeDiskUsage(file)));
                            }
                            mConfirmDialog = new AlertDialog.Builder(
                                    RecordFilesListActivity.this)
                                    .setTitle(getString(R.string.file_info_details))
                                    .setView(layout)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            mConfirmDialog.show();
                            break;
                        }
                        // inputEdit and dialog are shared fields, so mTextWatcher and
                        // renameRecording work on this dialog. The current title is prefilled and
                        // selected for replacing.
                        case R.id.rename_item: {
                            LayoutInflater inflater = LayoutInflater.from(RecordFilesListActivity.this);
                            View rename_layout = inflater.inflate(R.layout.recording_rename, null);
                            inputEdit = (EditText) rename_layout.findViewById(R.id.edittext);
                            inputEdit.setText(name);
                            inputEdit.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            inputEdit.selectAll();
                            inputEdit.setSelectAllOnFocus(true);
                            inputEdit.addTextChangedListener(mTextWatcher);

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    RecordFilesListActivity.this);
                            builder.setTitle(R.string.rename_file)
                                    .setMessage(getString(R.string.rename_file_message))
                                    .setView(rename_layout)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int whichbutton) {
                                                    // The private mShowing flag is changed by reflection
                                                    // on AlertDialog's superclass, Dialog. While it
                                                    // reads false, the dismiss that follows a button
                                                    // click does nothing, so a failed rename leaves the
                                                    // dialog open for another try.
                                                    if (!renameRecording(file, renameId)) {
                                                        try {
                                                            Field field = dialog.getClass()
                                                                    .getSuperclass()
                                                                    .getDeclaredField("mShowing");
                                                            field.setAccessible(true);
                                                            // 将mShowing变量设为false，表示对话框已关闭
                                                            field.set(dialog, false);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        try {
                                                            Field field = dialog.getClass()
                                                                    .getSuperclass()
                                                                    .getDeclaredField("mShowing");
                                                            field.setAccessible(true);
                                                            // The flag is set back to true before dismissing,
                                                            // because an earlier failed attempt may have left it
                                                            // false, which would block the dismiss.
                                                            field.set(dialog, true);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }).setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int whichbutton) {
                                                    try {
                                                        Field field = dialog.getClass()
                                                                .getSuperclass()
                                                                .getDeclaredField("mShowing");
                                                        field.setAccessible(true);
                                                        field.set(dialog, true);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                            // The watcher fires only when the text changes, so OK starts enabled
                            // for the prefilled name.
                            dialog = builder.create();
                            dialog.show();
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            break;
                        }
                        case R.id.delete_item: {
                            final String prompt = getString(R.string.delete_confirm, name);

                            cursor.moveToPosition(positionid);
                            final DialogInterface.OnClickListener ConfirmOnClickListener = new DialogInterface.OnClickListener() {
                                /**
                                 * Click OK button.
                                 */
                                public void onClick(DialogInterface dialog, int which) {
                                    // The file is checked again when the delete is confirmed,
                                    // since it may have gone while the dialog was open.
                                    if (!isVoiceExist(path)) {
                                        return;
                                    }
                                    // Binds and rebuilds move or replace the cursor while the
                                    // dialog is open, so the row is found again by its audio id.
                                    Cursor current = RecordFilesListActivity.this.mCursor;
                                    current.moveToPosition(-1);
                                    while (current.moveToNext()) {
                                        // Column 1 is AUDIO_ID in mCursorCols, so this matches
                                        // renameId taken from the same column when the popup was
                                        // built.
                                        if (current.getLong(1) == renameId) {
                                            delete(current);
                                            break;
                                        }
                                    }
                                }
                            };

                            final DialogInterface.OnClickListener CancelOnClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            };

                            mDeleteDialog = new AlertDialog.Builder(RecordFilesListActivity.this)
                                    .setTitle(getString(R.string.menu_delete))
                                    .setMessage(prompt)
                                    .setPositiveButton(R.string.button_ok, ConfirmOnClickListener)
                                    .setNegativeButton(R.string.cancel, CancelOnClickListener)
                                    .create();
                            mDeleteDialog.show();
                            break;
                        }
                        // Preselects the current playlist, using the same index order that addTag
                        // maps back to a name: 0 My recordings, 1 Phone records, 2 FM records, 3
                        // Idea, 4 Meetings, 5 Memo. An unknown name selects 0.
                        case R.id.tag_item: {
                            int playlistwhich = 0;
                            if (playlistname.equals("My recordings")) {
                                playlistwhich = 0;
                            } else if (playlistname.equals("Phone records")) {
                                playlistwhich = 1;
                            } else if (playlistname.equals("FM records")) {
                                playlistwhich = 2;
                            } else if (playlistname.equals("Idea")) {
                                playlistwhich = 3;
                            } else if (playlistname.equals("Meetings")) {
                                playlistwhich = 4;
                            } else if (playlistname.equals("Memo")) {
                                playlistwhich = 5;
                            }
                            final DialogInterface.OnClickListener CancelOnClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };
                            // Bring up dialog;
                            mConfirmDialog = new AlertDialog.Builder(RecordFilesListActivity.this)
                                    .setTitle(getString(R.string.menu_tag))
                                    .setSingleChoiceItems(R.array.select_dialog_items2,
                                            playlistwhich,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                                    Log.e(TAG, "whichButton:" + whichButton);
                                                    Log.e(TAG, "dialog:" + dialog);
                                                    // Picking an entry retags the recording and renders
                                                    // the list again, but only if the file still exists.
                                                    // The dialog closes either way.
                                                    if (isVoiceExist(path)) {
                                                        addTag(whichButton, id, renameId);
                                                        rendListView();
                                                    }
                                                    dialog.dismiss();

                                                }
                                            })
                                    .setNegativeButton(R.string.cancel,
                                            CancelOnClickListener)
                                    .create();
                            mConfirmDialog.show();
                            break;
                        }
                        // Shares the content URI captured when the popup was built, with read
                        // permission granted to the receiving app.
                        case R.id.share_item: {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("audio/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent,
                                    getString(R.string.menu_share)));
                            break;
                        }
                        case R.id.use_as_ringtone_item: {
                            AudioRecorder.setRingtoneByPath(RecordFilesListActivity.this, path, android.provider.Settings.System.RINGTONE);
                            break;
                        }
                        default:
                            break;
                    }
                    // Every item is reported as handled, including the ones that stopped early
                    // because the file was missing.
                    return true;
                }
            }
            );
            return mPopupMenu;
        }
    }

    /**
     * With a selection, MMS receives content URIs and the other methods receive file URIs built
     * from DATA. With no selection, the single shareuri is sent and then cleared. The intent is
     * then pointed at a fixed activity for the chosen method, and a missing target only shows a
     * toast.
     */
    private void sendSelectedFiles(int pos) {
        int mSendMethod = pos;
        Intent mIntent = new Intent();
        Cursor c = mCursor;
        if (mCursor != null) {
            if (checkedFlag.size() > 0) {
                mIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                String mimeType = "audio/amr";
                mIntent.setType(mimeType);
                ArrayList<Parcelable> list = new ArrayList<Parcelable>();
                if (mSendMethod == SHARE_BY_MMS) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        long id = c.getLong(c.getColumnIndexOrThrow("_ID"));
                        if (checkedFlag.contains(id)) {
                            list.add(getUriFromCursor(c));
                        }
                        c.moveToNext();
                    }
                } else {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        long id = c.getLong(c.getColumnIndexOrThrow("_ID"));
                        String path = c.getString(c.getColumnIndexOrThrow(Audio.Media.DATA));
                        if (checkedFlag.contains(id)) {
                            list.add(Uri.fromFile(new File(path)));
                        }
                        c.moveToNext();
                    }
                }
                mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            } else if (shareuri != null) {
                mIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                String mimeType = "audio/amr";
                mIntent.setType(mimeType);
                ArrayList<Parcelable> list = new ArrayList<Parcelable>();
                list.add(shareuri);
                mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                shareuri = null;
            }

            switch (mSendMethod) {
                case SHARE_BY_EMAIL:
                    mIntent.setComponent(new ComponentName("com.android.email",
                            "com.android.email.activity.MessageCompose"));
                    break;
                case SHARE_BY_BLUETOOTH:
                    // The flag picks which of the two Bluetooth launcher activities receives the
                    // files.
                    if (BluetoothPathChanged) {
                        mIntent.setComponent(new ComponentName("com.android.bluetooth",
                                "com.broadcom.bt.app.opp.OppLauncherActivity"));
                    }
                    else {
                        mIntent.setComponent(new ComponentName("com.android.bluetooth",
                                "com.android.bluetooth.opp.BluetoothOppLauncherActivity"));
                    }
                    break;
                case SHARE_BY_MMS:
                    mIntent.setComponent(new ComponentName("com.android.mms",
                            "com.android.mms.MainComposeSelection"));
                    break;
            }

            try {
                startActivity(mIntent);
            } catch (ActivityNotFoundException ex) {
                Log.e("exception", "activity not found exception");

                Toast.makeText(this, "activity_not_found", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Created while the activity is constructed, so it uses the main thread's looper and its
     * rebuilds run on the UI thread.
     */
    Handler mHandle = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case SHOW_SHARE_DIALOG: {
                    sendSelectedFiles(msg.arg1);
                    dismissDialog(SHARE_DIALOG);
                    break;
                }
                // After a mount, the SD card is rescanned and the list rendered again. Internal
                // storage is not rescanned here. The counters are refreshed in selection mode so
                // that they match the new cursor.
                case BEGIN_TO_REBUILD_LIST: {
                    // re-mount the sdcard, begin to rebuild media file list
                    if (mStorageHelper.hasExternalStorage()) {
                        rebuildPhoneRecords();
                        rebuildFMRecords();
                        StorageVolume volume = mStorageHelper.getSdCardVolume();
                        String filePath = volume.getPath();
                        rebuildPlaylist(filePath);

                        rendListView();
                        if (isSelectedMode) {
                            updateUi();
                        }
                    }
                    break;
                }
                // After an eject, only internal storage is rescanned before the list is rendered
                // again.
                case BEGIN_TO_REBUILD_PHONE_LIST: {
                    // re-eject the sdcard, just reflesh list
                    rebuildPhoneRecords();
                    rebuildFMRecords();
                    StorageVolume volume = mStorageHelper.getInternelStorageVolume();
                    String filePath = volume.getPath();
                    rebuildPlaylist(filePath);
                    rendListView();
                    if (isSelectedMode) {
                        updateUi();
                    }
                    break;
                }
            }
        }
    };

    /**
     * All tags live in one private preferences file named after the package. Keys are
     * date_modified values as text and values are playlist names; def is returned for a missing
     * key.
     */
    public static String getStringPref(Context context, String name, String def) {
        Log.i("RecordingListActivity", "getStringPref:" + name + "," + def);
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);

        return prefs.getString(name, def);
    }

    /**
     * commit writes synchronously, so a following rebuild in the same pass already sees the new
     * tag.
     */
    public static void setStringPref(Context context, String name, String value) {
        Log.i("RecordingListActivity", "setStringPref:" + name + "," + value);
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        ed.putString(name, value);
        ed.commit();

    }

    public static void removeStringPref(Context context, String name) {
        Log.i("RecordingListActivity", "removeStringPref:" + name);
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        ed.remove(name);
        ed.commit();
    }

    /**
     * Maps the tag dialog's index to a playlist name, in the same order the dialog preselects. An
     * index above 5 does nothing.
     */
    private void addTag(int whichButton, long id, long audioId) {
        Log.e(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@"
                    + "\n whichButton: " + whichButton
                    + "\nid:" + id
                    + "\naudioId:" + audioId
                    + "\n@@@@@@@@@@@@@@");

        switch (whichButton) {
            case 0:
                moveToPlaylist(PLAYLIST_RECORDS, id, audioId);
                break;
            case 1:
                moveToPlaylist(PLAYLIST_PHONE_RECORDS, id, audioId);
                break;
            case 2:
                moveToPlaylist(PLAYLIST_FM_RECORDS, id, audioId);
                break;
            case 3:
                moveToPlaylist(PLAYLIST_IDEA, id, audioId);
                break;
            case 4:
                moveToPlaylist(PLAYLIST_MEETINGS, id, audioId);
                break;
            case 5:
                moveToPlaylist(PLAYLIST_MEMO, id, audioId);
                break;
        }

    }

    // define actonbar title spinners
    private void configureTitleBar() {
        // The spinner and its adapter exist only when the window has an action bar. Otherwise
        // audioItemsAdapter stays null, which is why onConfigurationChanged checks
        // mHasActionBar.
        mHasActionBar = this.getWindow().hasFeature(Window.FEATURE_ACTION_BAR);
        String audioItems[];
        // The spinner lists phone and FM entries only when that feature is enabled, so positions 4
        // and 5 exist only then.
        if (Config.PHONE_FM_RECORD_ENABLE) {
            audioItems = getResources().getStringArray(R.array.audio_type_items_1);
        } else {
            audioItems = getResources().getStringArray(R.array.audio_type_items_2);
        }

        if (mHasActionBar) {
            final ActionBar actionBar = getActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO);
            // inflate the layout
            View titleView = LayoutInflater.from(this).inflate(R.layout.audio_list_title, null);
            actionBar.setCustomView(titleView);
            // The up button is handled in onOptionsItemSelected, which finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);  // up button

            audioItemsSpinner = (Spinner) titleView.findViewById(R.id.spinner_audio_type);
            audioItemsAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_dropdown_text_view, audioItems);
            audioItemsSpinner.setAdapter(audioItemsAdapter);
            audioItemsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.e(TAG, "position[" + position + "], id[" + id + "]");
                    // Each position stores the same number as the playlist choice, renders the
                    // list and refreshes the options menu. Unknown positions fall back to the
                    // combined view.
                    switch (position) {
                        case NAVIGATION_ALL:
                            setmPlaylistId(0);
                            rendListView();
                            invalidateOptionsMenu();
                            break;
                        case NAVIGATION_IDEA:
                            setmPlaylistId(1);
                            rendListView();
                            invalidateOptionsMenu();
                            break;
                        case NAVIGATION_MEETINGS:
                            setmPlaylistId(2);
                            rendListView();
                            invalidateOptionsMenu();
                            break;
                        case NAVIGATION_MEMO:
                            setmPlaylistId(3);
                            rendListView();
                            invalidateOptionsMenu();
                            break;
                        case NAVIGATION_PHONE_RECORDS:
                            setmPlaylistId(4);
                            rendListView();
                            invalidateOptionsMenu();
                            break;
                        case NAVIGATION_FM_RECORDS:
                            setmPlaylistId(5);
                            rendListView();
                            invalidateOptionsMenu();
                            break;
                        default:
                            setmPlaylistId(0);
                            rendListView();
                            invalidateOptionsMenu();
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    /**
     * Gives the menu item a custom icon-and-label view. A custom action view takes the clicks
     * itself, so they go through mOnClickListener.
     */
    public void bindActionMenuItem(final Context context, final MenuItem menuItem,
            View.OnClickListener mOnClickListener, int title, int drawable) {
        View view = LayoutInflater.from(this).inflate(R.layout.action_icon_text_button, null);
        TextView label = (TextView) view.findViewById(android.R.id.title);
        label.setText(title);
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        icon.setImageResource(drawable);
        view.setOnClickListener(mOnClickListener);
        menuItem.setActionView(view);
    }

    /**
     * Expects the action view set by bindActionMenuItem. The label is white when enabled and a
     * fixed grey when disabled, and the whole view is enabled or disabled to match.
     */
    public void setBindMenuItem(final MenuItem menuItem, int drawable, boolean b) {
        View view = menuItem.getActionView();
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        icon.setImageResource(drawable);

        TextView label = (TextView) view.findViewById(android.R.id.title);
        if (b) {
            label.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            label.setTextColor(0xFF636363);
        }
        view.setEnabled(b);
    }

    /**
     * The click listeners call onActionItemClicked themselves, since clicks on custom action views
     * do not reach the callback on their own.
     */
    private void updateActionMode(final ActionMode mode) {
        if (mode != null) {
            Menu menu = mode.getMenu();
            final MenuItem actionDel = menu.findItem(R.id.options_menu_delete);
            bindActionMenuItem(this, actionDel,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // click on ActionMode menu item
                            onActionItemClicked(mode, actionDel);
                        }
                    },
                    R.string.menu_delete,
                    R.drawable.ic_menu_delete);

            final MenuItem actionshare = menu.findItem(R.id.options_menu_share);
            bindActionMenuItem(this, actionshare,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // click on ActionMode menu item
                            onActionItemClicked(mode, actionshare);

                        }
                    },
                    R.string.menu_share,
                    R.drawable.ic_menu_share);
        }
    }

    /**
     * Any id outside 1 to 5 selects the combined view.
     */
    private String getPlaylist(int id) {
        String playlist;
        // 按播放清单筛选
        switch (id) {
            case 0:
                playlist = PLAYLIST_ALL;
                break;
            case 1:
                playlist = PLAYLIST_IDEA;
                break;
            case 2:
                playlist = PLAYLIST_MEETINGS;
                break;
            case 3:
                playlist = PLAYLIST_MEMO;
                break;
            case 4:
                playlist = PLAYLIST_PHONE_RECORDS;
                break;
            case 5:
                playlist = PLAYLIST_FM_RECORDS;
                break;
            default:
                playlist = PLAYLIST_ALL;
                break;
        }
        return playlist;
    }

    public int getmPlaylistId() {
        return mPlaylistId;
    }

    public void setmPlaylistId(int mPlaylistId) {
        this.mPlaylistId = mPlaylistId;
    }

    private BroadcastReceiver mSDCardMountEventReceiver = null;

    /**
     * The filter needs the "file" data scheme because media mount and eject broadcasts carry a
     * file URI; without it none of these actions would match.
     */
    private void registerExternalStorageListener() {
        if (mSDCardMountEventReceiver == null) {
            mSDCardMountEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        Log.e(TAG, "ACTION_MEDIA_MOUNTED");
                        // Cancelling both pending messages first means only the latest event
                        // rebuilds. An eject followed by a mount within 1.5 s leaves only the
                        // mount rebuild, which runs after 10 s.
                        mHandle.removeMessages(BEGIN_TO_REBUILD_PHONE_LIST);
                        mHandle.removeMessages(BEGIN_TO_REBUILD_LIST);
                        mHandle.sendEmptyMessageDelayed(BEGIN_TO_REBUILD_LIST, SCANNING_FILE_DELAY);
                    } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        // On eject, selection mode, the open dialogs and the popup are closed
                        // before the list is rebuilt from internal storage.
                        if (isSelectedMode || checkedFlag.size() > 0) {
                            actionMode.finish();
                        }
                        if (mConfirmDialog != null) {
                            mConfirmDialog.dismiss();
                        }
                        if (mDeleteDialog != null) {
                            mDeleteDialog.dismiss();
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (popupMenu != null) {
                            popupMenu.dismiss();
                        }

                        mHandle.removeMessages(BEGIN_TO_REBUILD_PHONE_LIST);
                        mHandle.removeMessages(BEGIN_TO_REBUILD_LIST);
                        mHandle.sendEmptyMessageDelayed(BEGIN_TO_REBUILD_PHONE_LIST,
                                SCANNING_PHONE_FILE_DELAY);
                    } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                        Log.e(TAG, "ACTION_MEDIA_SCANNER_FINISHED,path=" + intent.getData().toString());
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            iFilter.addDataScheme("file");
            registerReceiver(mSDCardMountEventReceiver, iFilter);
        }
    }

    /**
     * Finds AMR and MP4 audio whose path contains root+"/Voice" or root+"/Records". For each file
     * it reads the tag stored for its date, then date-1, then date+1. A tag naming one of the six
     * playlists makes sure that playlist exists and adds the file; addToPlaylist skips duplicates.
     * Files with no tag read the default "Other" and are left out.
     */
    private void rebuildPlaylist(String filePath) {
        Log.e(TAG, "rebuildPlaylist filePath=" + filePath);
        String filePath1 = filePath + "/Voice";
        String filePath2 = filePath + "/Records";

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] ids = new String[] { "_id", "date_modified" };
        String where = "(mime_type='audio/amr' or mime_type='audio/mp4') and (_data like '%"
                + filePath1 + "%' or _data like '%" + filePath2 + "%')";
        Cursor cursor = query(uri, ids, where, null, null);
        if (cursor == null) {
            Log.e(TAG,"rebuildPlaylist query returns null");
        } else {
            // The do-while reads the first row only after the count check below confirms there is
            // one.
            cursor.moveToFirst();
            Log.e(TAG,"rebuildPlaylist count = " + cursor.getCount());

            if (cursor.getCount() > 0) {
                String fListName;
                int fDate;
                int fId;

                Resources res = this.getResources();
                do {
                    fDate = cursor.getInt(1);
                    fId = cursor.getInt(0);

                    fListName = this.getStringPref(getApplicationContext(),
                            String.valueOf(fDate),"Other");
                    if (fListName.equals("Other")) {
                            fListName = this.getStringPref(getApplicationContext(),
                            String.valueOf(fDate - 1),"Other");
                    }

                    if (fListName.equals("Other")) {
                        fListName = this.getStringPref(getApplicationContext(),
                            String.valueOf(fDate + 1),"Other");
                    }

                    Log.e(TAG,"fListName = " + fListName);
                    // Always checked against all six names, whatever Config.PHONE_FM_RECORD_ENABLE
                    // is set to.
                    if (fListName.equals(mAudioDBPlaylist1[0]) ||
                        fListName.equals(mAudioDBPlaylist1[1]) ||
                        fListName.equals(mAudioDBPlaylist1[2]) ||
                        fListName.equals(mAudioDBPlaylist1[3]) ||
                        fListName.equals(mAudioDBPlaylist1[4]) ||
                        fListName.equals(mAudioDBPlaylist1[5])
                        ) {

                        if (this.getPlaylistId(res, fListName) == -1) {
                            this.createPlaylist(fListName);
                        }
                        long fListId = this.getPlaylistId(res, fListName);
                        addToPlaylist(getContentResolver(), fId, fListId, fDate);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

    }

    /**
     * Only writes preferences. Each AMR file under the save folder's "/Call" directory that has no
     * tag within one second of its date is tagged Phone records under its exact date. Existing
     * tags are kept, so a recording the user retagged stays where it was.
     */
    private void rebuildPhoneRecords() {
        Log.e(TAG, "rebuildPhoneRecords");
        final String filePath = Config.getSaveFolder() + "/Call";

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] ids = new String[] { "date_modified" };
        String where = "mime_type='audio/amr' and _data like '%" + filePath + "%'";
        Cursor cursor = query(uri, ids, where, null, null);
        if (cursor == null) {
            Log.e(TAG,"rebuildPhoneRecords query returns null");
        } else {
            cursor.moveToFirst();
            Log.e(TAG,"rebuildPhoneRecords count = " + cursor.getCount());

            if (cursor.getCount() > 0) {
                String fListName;
                int fDate;

                do {
                    fDate = cursor.getInt(0);

                    fListName = this.getStringPref(getApplicationContext(),
                        String.valueOf(fDate),"Other");
                    if (fListName.equals("Other")) {
                        fListName = this.getStringPref(getApplicationContext(),
                            String.valueOf(fDate - 1),"Other");
                    }

                    if (fListName.equals("Other")) {
                        fListName = this.getStringPref(getApplicationContext(),
                            String.valueOf(fDate + 1),"Other");
                    }

                    Log.e(TAG,"fListName = " + fListName);
                    // Only untagged files are tagged, so running this on every resume never
                    // overwrites a user's tag.
                    if (fListName.equals("Other")) {
                        this.setStringPref(getApplicationContext(), String.valueOf(fDate),
                            PLAYLIST_PHONE_RECORDS);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Same pass as rebuildPhoneRecords for MP4 files whose path contains "/Records/FM_". Untagged
     * files are tagged FM records under their exact date.
     */
    private void rebuildFMRecords() {
        Log.e(TAG, "rebuildFMRecords");
        final String filePath = "/Records/FM_";

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] ids = new String[] { "date_modified" };
        String where = "mime_type='audio/mp4' and _data like '%" + filePath + "%'";
        Cursor cursor = query(uri, ids, where, null, null);
        if (cursor == null) {
            Log.e(TAG,"rebuildFMRecords query returns null");
        } else {
            cursor.moveToFirst();
            Log.e(TAG,"rebuildFMRecords count = " + cursor.getCount());

            if (cursor.getCount() > 0) {
                String fListName;
                int fDate;

                do {
                    fDate = cursor.getInt(0);

                    fListName = this.getStringPref(getApplicationContext(),
                        String.valueOf(fDate),"Other");
                    if (fListName.equals("Other")) {
                        fListName = this.getStringPref(getApplicationContext(),
                            String.valueOf(fDate - 1),"Other");
                    }

                    if (fListName.equals("Other")) {
                        fListName = this.getStringPref(getApplicationContext(),
                            String.valueOf(fDate + 1),"Other");
                    }

                    Log.e(TAG,"fListName = " + fListName);
                    if (fListName.equals("Other")) {
                        this.setStringPref(getApplicationContext(), String.valueOf(fDate),
                            PLAYLIST_FM_RECORDS);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
}
