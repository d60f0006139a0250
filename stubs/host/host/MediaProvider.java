/*
 * Stand-in for Android's media database (authority "media"), which Robolectric lacks: audio media,
 * playlists and playlist members of a volume, kept in an in-memory SQLite database. Selections,
 * projections and sort orders are taken as SQL, as the platform's provider takes them. Members
 * queries return the member row joined with its audio columns; deleting audio or a playlist drops
 * its member rows. Register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import java.io.File;
import java.util.List;

public class MediaProvider extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int PLAYLISTS = 3;
    private static final int PLAYLISTS_ID = 4;
    private static final int MEMBERS = 5;
    private static final int MEMBERS_ID = 6;

    private static final String AUDIO_COLUMNS = "_data TEXT, _display_name TEXT, title TEXT,"
            + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
            + " _size INTEGER, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Any first path segment is taken as the volume name here, and all volumes share one set
        // of tables, so rows inserted under one volume show up under every other; the platform
        // keeps its internal and external volumes in separate databases.
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLISTS_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", MEMBERS_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name makes this an in-memory database that starts empty each time the
        // provider is created, whereas the platform's media database is stored on the device and
        // keeps its rows.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + AUDIO_COLUMNS + ")");
                db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW audio_playlists_members AS SELECT m._id AS _id, m.audio_id"
                        + " AS audio_id, m.playlist_id AS playlist_id, m.play_order AS play_order, "
                        + AUDIO_COLUMNS.replaceAll("(\\w+) [A-Z]+( DEFAULT 0)?", "a.$1 AS $1")
                        + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
                db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON audio_playlists BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table for a Uri and the row condition its path adds. */
    private String[] target(Uri uri, boolean forQuery) {
        List<String> seg = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return new String[] { "audio", null };
            case AUDIO_ID:
                return new String[] { "audio", "_id=" + Long.parseLong(seg.get(3)) };
            case PLAYLISTS:
                return new String[] { "audio_playlists", null };
            case PLAYLISTS_ID:
                return new String[] { "audio_playlists", "_id=" + Long.parseLong(seg.get(3)) };
            case MEMBERS:
                return new String[] { forQuery ? "audio_playlists_members" : "audio_playlists_map",
                        "playlist_id=" + Long.parseLong(seg.get(3)) };
            case MEMBERS_ID:
                return new String[] { forQuery ? "audio_playlists_members" : "audio_playlists_map",
                        "playlist_id=" + Long.parseLong(seg.get(3)) + " AND _id="
                        + Long.parseLong(seg.get(5)) };
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(String rowCondition, String selection) {
        if (rowCondition == null) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? rowCondition
                : rowCondition + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] t = target(uri, true);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t[0]);
        if (t[1] != null) {
            qb.appendWhere(t[1]);
        }
        Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder, uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues v = new ContentValues(values);
        String table;
        if (match == AUDIO) {
            table = "audio";
            // Filled from the file as the media scanner would, unless given.
            String path = v.getAsString("_data");
            if (path != null) {
                File f = new File(path);
                if (!v.containsKey("_display_name")) v.put("_display_name", f.getName());
                if (!v.containsKey("_size")) v.put("_size", f.length());
                if (!v.containsKey("date_modified")) v.put("date_modified", f.lastModified() / 1000);
            }
        } else if (match == PLAYLISTS) {
            table = "audio_playlists";
        } else if (match == MEMBERS) {
            table = "audio_playlists_map";
            v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insert(table, null, v);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri, false);
        int n = helper.getWritableDatabase().update(t[0], values, where(t[1], selection),
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, false);
        int n = helper.getWritableDatabase().delete(t[0], where(t[1], selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every Uri, unlike the platform's media provider, which returns
        // a MIME type for the media Uris it recognizes.
        return null;
    }
}
