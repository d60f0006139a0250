/*
 * Checks the recordings list screen under Robolectric. Each test writes small fake AMR or MP4
 * files onto simulated storage volumes and inserts matching rows through a media provider
 * registered under the media authority. It may also store a tag preference keyed by the date in
 * seconds, then starts the activity and checks rows, menus, dialogs, intents, files and stored
 * state. The helpers lay out the ListView at a fixed size so rows exist as child views, drive
 * popup menus and dialogs through shadows, and idle the main looper after each step so posted work
 * has run before the asserts.
 */
package cn.talletia.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import host.MediaProvider;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordFilesListActivityTest {
    static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Application app;
    File phone;
    ActivityController<RecordFilesListActivity> controller;
    RecordFilesListActivity a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before each test so inserts and queries on MEDIA reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Every test starts with a mounted, non-removable volume named phone.
        phone = volume("phone", false, Environment.MEDIA_MOUNTED);
    }

    /** A storage volume rooted in the app's files folder. */
    File volume(String name, boolean removable, String state) {
        File dir = new File(app.getFilesDir(), name);
        dir.mkdirs();
        // Path and state come from dir and state; the volume's boolean flags depend only on
        // removable.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume(
                name, dir, dir, name, !removable, removable, !removable, false, false, 0L,
                UserHandle.getUserHandleForUid(0), null, null, state));
        return dir;
    }

    /** A recording: the file plus its media row (65 s long), tagged under its date if tag is set. */
    long rec(File root, String rel, String tag, long date) throws Exception {
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        // Six bytes of content, which the properties dialog reports as 6B.
        Files.write(f.toPath(), "#!AMR\n".getBytes());
        // The file time and the media date are the same value in seconds, and the tag key is that
        // number as text.
        f.setLastModified(date * 1000);
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("title", f.getName().substring(0, f.getName().lastIndexOf('.')));
        // Files ending in .mp4 get audio/mp4; every other file gets audio/amr.
        v.put("mime_type", rel.endsWith(".mp4") ? "audio/mp4" : "audio/amr");
        v.put("date_added", date);
        v.put("date_modified", date);
        // 65000 ms, which the rows show as 1:05.
        v.put("duration", 65000);
        long id = ContentUris.parseId(app.getContentResolver().insert(MEDIA, v));
        if (tag != null) {
            RecordFilesListActivity.setStringPref(app, String.valueOf(date), tag);
        }
        return id;
    }

    void start() {
        // setup() creates, starts and resumes the activity and makes it visible.
        controller = Robolectric.buildActivity(RecordFilesListActivity.class).setup();
        a = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView list() {
        return a.getListView();
    }

    View row(int i) {
        ListView lv = list();
        // The ListView is measured and laid out by hand so its rows exist as child views; 480 ×
        // 2000 leaves room for every row these tests create.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv.getChildAt(i);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The tag labels of the rows on screen, in order. */
    List<String> labels() {
        List<String> l = new ArrayList<>();
        // A hidden list gives no labels, rather than the labels of rows that are no longer shown.
        for (int i = 0; list().getVisibility() == View.VISIBLE && i < list().getCount(); i++) {
            l.add(text(row(i), R.id.type));
        }
        return l;
    }

    void popup(int row, int item) {
        // Opens the row's popup, then calls its menu listener directly with the chosen item.
        row(row).findViewById(R.id.itemMenuContainer).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    Intent chosen() {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser, and the intent actually chosen is carried in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The first TextView under v showing exactly s. */
    static TextView find(View v, String s) {
        // Searches depth-first and returns the first match in child order.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    View decor() {
        return a.getWindow().getDecorView();
    }

    @Test
    public void listsRecordingsByTagAndShowsNoRecordings() throws Exception {
        rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        rec(phone, "Records/Voice_002.amr", "Idea", 1786000100L);
        start();
        // A recording tagged My recordings shows the label None; other tags show their own name.
        assertEquals(List.of("None", "Idea"), labels());
        View r = row(0);
        assertEquals("Voice_001", text(r, R.id.title));
        assertEquals("1:05", text(r, R.id.length));
        assertEquals(AudioRecorder.formatDate(a, 1786000000L), text(r, R.id.time));

        Spinner sp = a.getActionBar().getCustomView().findViewById(R.id.spinner_audio_type);
        // Spinner position 1 keeps only the Idea recording.
        sp.setSelection(1);
        idle();
        assertEquals(List.of("Idea"), labels());

        // Position 3 matches neither recording, so the list is hidden and the No recordings
        // message shows instead.
        sp.setSelection(3);
        idle();
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sd_message).getVisibility());
        assertEquals("No recordings", text(decor(), R.id.sd_message));
    }

    @Test
    public void tapPlaysTheRecording() throws Exception {
        rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        start();
        row(0).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Playback opens a file Uri of the recording's path with its mime type.
        assertEquals(Uri.fromFile(new File(phone, "Records/Voice_001.amr")), i.getData());
        assertEquals("audio/amr", i.getType());
    }

    @Test
    public void propertiesShowPathDurationDateAndSize() throws Exception {
        rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        start();
        popup(0, R.id.properties_item);
        View v = shadowOf(dialog()).getView();
        // The path is shown relative to the volume, under the volume's label Phone instead of the
        // real folder.
        assertEquals("/Phone/Records/Voice_001.amr", text(v, R.id.file_info_path));
        assertEquals("Voice_001.amr", text(v, R.id.file_info_title));
        assertEquals("1:05", text(v, R.id.file_info_duration));
        assertEquals("6B", text(v, R.id.file_info_size));
        assertTrue(text(v, R.id.file_info_mtime).length() > 0);

        dialog().dismiss();
        // The long-press context menu, titled with the recording's name, offers the same
        // properties dialog as its first item.
        assertTrue(list().showContextMenuForChild(row(0)));
        AlertDialog menu = dialog();
        assertTrue(find(menu.getWindow().getDecorView(), "Voice_001") != null);
        shadowOf(menu).clickOnItem(0);
        idle();
        assertEquals("/Phone/Records/Voice_001.amr", text(shadowOf(dialog()).getView(), R.id.file_info_path));
    }

    @Test
    public void renameKeepsExtensionRefusesBlankAndTakenNames() throws Exception {
        long id = rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        rec(phone, "Records/Voice_002.amr", "Idea", 1786000100L);
        start();
        popup(0, R.id.rename_item);
        AlertDialog d = dialog();
        EditText ev = d.findViewById(R.id.edittext);
        assertEquals("Voice_001", ev.getText().toString());
        ev.setText("  ");
        // Text of spaces only disables OK.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ev.setText("Voice_002");
        // A name already used in the folder shows a toast, keeps the dialog open and leaves the
        // file in place.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Voice_002.amr already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(d.getWindow().getDecorView().isAttachedToWindow());
        assertTrue(new File(phone, "Records/Voice_001.amr").exists());

        ev.setText("Talk");
        click(d, DialogInterface.BUTTON_POSITIVE);
        // A valid name closes the dialog, renames the file keeping .amr, and updates the title,
        // display name and path of the same media row.
        assertFalse(d.getWindow().getDecorView().isAttachedToWindow());
        assertTrue(new File(phone, "Records/Talk.amr").exists());
        assertFalse(new File(phone, "Records/Voice_001.amr").exists());
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(MEDIA, id),
                new String[] { "title", "_display_name", "_data" }, null, null, null)) {
            c.moveToFirst();
            assertEquals("Talk", c.getString(0));
            assertEquals("Talk.amr", c.getString(1));
            assertEquals(new File(phone, "Records/Talk.amr").getPath(), c.getString(2));
        }
        assertEquals("Talk", text(row(0), R.id.title));
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        long id = rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        start();
        popup(0, R.id.delete_item);
        assertEquals("Delete Voice_001?", shadowOf(dialog()).getMessage().toString());
        // Cancel keeps the file; OK then removes the file, the media row and the tag, so the pref
        // falls back to the default given.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(phone, "Records/Voice_001.amr").exists());

        popup(0, R.id.delete_item);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(phone, "Records/Voice_001.amr").exists());
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(MEDIA, id),
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals("Other", RecordFilesListActivity.getStringPref(app, "1786000000", "Other"));
        // With the list empty, the message view is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.sd_message).getVisibility());

        // the list is rebuilt and rebound while the dialog is open: the chosen one still goes
        rec(phone, "Records/Voice_002.amr", "My recordings", 1786000100L);
        rec(phone, "Records/Voice_003.amr", "My recordings", 1786000200L);
        controller.pause().resume();
        popup(0, R.id.delete_item);
        controller.pause().resume();
        // row(1) lays out the rebuilt list between the menu and the confirmation; the recording
        // that was on row 0 when the menu opened is still the one deleted.
        row(1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(phone, "Records/Voice_003.amr").exists());
        assertTrue(new File(phone, "Records/Voice_002.amr").exists());
    }

    @Test
    public void tagMovesTheRecordingAndSurvivesResume() throws Exception {
        rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        start();
        popup(0, R.id.tag_item);
        // The tag dialog preselects the current tag at position 0; item 4 is Meetings.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(4);
        idle();
        assertEquals(List.of("Meetings"), labels());
        // The new tag is stored under the date key, so it still applies after pause and resume
        // rebuild the list.
        assertEquals("Meetings", RecordFilesListActivity.getStringPref(app, "1786000000", ""));

        controller.pause().resume();
        idle();
        assertEquals(List.of("Meetings"), labels());
    }

    @Test
    public void shareOneThroughChooser() throws Exception {
        long id = rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        start();
        popup(0, R.id.share_item);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing one recording sends its media content Uri, not the file Uri used for playback.
        assertEquals(ContentUris.withAppendedId(MEDIA, id),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void useAsRingtone() throws Exception {
        long id = rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        start();
        popup(0, R.id.use_as_ringtone_item);
        Uri uri = ContentUris.withAppendedId(MEDIA, id);
        assertEquals(uri.toString(),
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor c = app.getContentResolver().query(uri,
                new String[] { "is_ringtone", "is_notification", "is_alarm" }, null, null, null)) {
            c.moveToFirst();
            assertEquals(List.of(1, 1, 1), List.of(c.getInt(0), c.getInt(1), c.getInt(2)));
        }
        assertEquals("Voice_001.amr set as phone ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionModeCountsSharesAndDeletes() throws Exception {
        rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        rec(phone, "Records/Voice_002.amr", "My recordings", 1786000100L);
        rec(phone, "Records/Voice_003.amr", "My recordings", 1786000200L);
        start();
        // A long press enters selection mode with that row; each further tap adds a row.
        row(0).performLongClick();
        idle();
        assertEquals("1 selected", text(decor(), R.id.selection_menu));
        row(1).performClick();
        assertEquals("2 selected", text(decor(), R.id.selection_menu));

        ((View) find(decor(), "Share").getParent()).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        ((View) find(decor(), "Delete").getParent()).performClick();
        assertEquals("Delete 2 recordings?", shadowOf(dialog()).getMessage().toString());
        // Deleting the two selected rows removes Voice_003 and Voice_002 and leaves one row.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 recordings deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(phone, "Records/Voice_003.amr").exists());
        assertFalse(new File(phone, "Records/Voice_002.amr").exists());
        assertEquals(1, list().getCount());

        shadowOf(a).clickMenuItem(R.id.select_item);
        idle();
        assertEquals("Select recordings", text(decor(), R.id.selection_menu));
        // Select-all toggles: the first press selects the one remaining row, the second clears the
        // selection.
        decor().findViewById(R.id.selection_all).performClick();
        assertEquals("1 selected", text(decor(), R.id.selection_menu));
        decor().findViewById(R.id.selection_all).performClick();
        assertEquals("Select recordings", text(decor(), R.id.selection_menu));
    }

    @Test
    public void resumeFilesCallAndFmRecordings() throws Exception {
        rec(phone, "Records/Voice_001.amr", "Meetings", 1786000000L);
        rec(phone, "Records/Call/13800.amr", null, 1786000100L);
        rec(phone, "Records/FM_001.mp4", null, 1786000200L);
        start();
        // The untagged file in the Call folder and the untagged FM mp4 get the default tags Phone
        // records and FM records.
        assertEquals(List.of("Meetings", "Phone records", "FM records"), labels());
        // Those default tags are also written back as prefs under each recording's date.
        assertEquals("Phone records",
                RecordFilesListActivity.getStringPref(app, "1786000100", ""));
        assertEquals("FM records", RecordFilesListActivity.getStringPref(app, "1786000200", ""));
    }

    @Test
    public void storageMountAndEjectRebuildTheList() throws Exception {
        File sd = volume("sdcard", true, Environment.MEDIA_MOUNTED);
        start();
        assertEquals(View.GONE, list().getVisibility());

        rec(sd, "Records/Voice_001.amr", "Memo", 1786000000L);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        // The list is checked only after 11 s of simulated time following the mount, and 2 s
        // following the eject, so any delayed rebuild has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(List.of("Memo"), labels());

        rec(phone, "Records/Voice_002.amr", "Idea", 1786000100L);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(sd)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the eject the list holds both the phone's recording and the one on the ejected
        // card.
        assertEquals(List.of("Idea", "Memo"), labels());
    }

    @Test
    public void tagIsFoundOneSecondEitherSideAndCallTagsAreKept() throws Exception {
        // A tag one second from the date is found (1786000001 for 1786000000, 1786000099 for
        // 1786000100); one two seconds away is not, so Voice_003 is not listed.
        rec(phone, "Records/Voice_001.amr", null, 1786000000L);
        RecordFilesListActivity.setStringPref(app, "1786000001", "Idea");
        rec(phone, "Records/Voice_002.amr", null, 1786000100L);
        RecordFilesListActivity.setStringPref(app, "1786000099", "Memo");
        rec(phone, "Records/Voice_003.amr", null, 1786000200L);
        RecordFilesListActivity.setStringPref(app, "1786000202", "Meetings");
        rec(phone, "Records/Call/13800.amr", null, 1786000300L);
        RecordFilesListActivity.setStringPref(app, "1786000301", "Idea");
        start();
        assertEquals(List.of("Idea", "Idea", "Memo"), labels());
        // The call recording is on row 0 and keeps the nearby Idea tag instead of Phone records;
        // its title is its file name.
        assertEquals("13800", text(row(0), R.id.title));
        // No pref is written at the call recording's exact date.
        assertNull(RecordFilesListActivity.getStringPref(app, "1786000300", null));
    }

    @Test
    public void resumeAddsNoDuplicateMembers() throws Exception {
        rec(phone, "Records/Voice_001.amr", "My recordings", 1786000000L);
        // Recordings in two folders, Records and Voice, appear in the list.
        rec(phone, "Voice/Voice_002.amr", "My recordings", 1786000100L);
        start();
        controller.pause().resume();
        controller.pause().resume();
        idle();
        assertEquals(2, list().getCount());
        try (Cursor c = app.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", 1), null, null, null,
                null)) {
            // Repeated pause and resume add no duplicate members: the playlist with id 1 still has
            // exactly two.
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void configPicksSaveFolderAndThemeByModel() throws Exception {
        // This model string switches the save folder to /Voice and enables the model's theme, so a
        // call recording under /Voice/Call is labelled Phone records.
        ShadowBuild.setModel("ZTE Z988");
        assertEquals("/Voice", Config.getSaveFolder());
        assertTrue(Config.isZteThemeSupported());
        rec(phone, "Voice/Call/13800.amr", null, 1786000000L);
        start();
        assertEquals(List.of("Phone records"), labels());
        assertFalse(Config.isThemeZTELight());

        // Another model string of the same maker gives /Records and no such theme.
        ShadowBuild.setModel("ZTE Blade G");
        assertEquals("/Records", Config.getSaveFolder());
        assertFalse(Config.isZteThemeSupported());
    }

    @Test
    public void storageHelperPicksVolumesAndPropertiesNameTheSdCard() throws Exception {
        // With the card unmounted, StorageHelper still finds both volumes but reports no external
        // storage; with both mounted it does.
        File sd = volume("sdcard", true, Environment.MEDIA_UNMOUNTED);
        StorageHelper h = new StorageHelper(app);
        assertEquals(phone.getPath(), h.getInternelStorageVolume().getPath());
        assertEquals(sd.getPath(), h.getSdCardVolume().getPath());
        assertFalse(h.hasExternalStorage());

        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        volume("phone", false, Environment.MEDIA_MOUNTED);
        volume("sdcard", true, Environment.MEDIA_MOUNTED);
        assertTrue(new StorageHelper(app).hasExternalStorage());
        rec(sd, "Records/Voice_001.amr", "Idea", 1786000000L);
        start();
        popup(0, R.id.properties_item);
        // A recording on the card shows under the label SD card in the properties path.
        assertEquals("/SD card/Records/Voice_001.amr",
                text(shadowOf(dialog()).getView(), R.id.file_info_path));
    }
}
