/*
 * Keeps each note's JSON text in a SQLite table keyed by the note's id, behind one shared helper.
 * init must run before getInstance returns anything but null; calling it again closes the old
 * helper and builds a new one. Reads use cursors closed in finally blocks, and saves replace any
 * row with the same id.
 */
package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Stores each note's JSON by its id in one SQLite table.
 */
public class NoteStore extends SQLiteOpenHelper {

    private static NoteStore instance;

    private NoteStore(Context context) {
        super(context, "notes.db", null, 1);
    }

    public static synchronized void init(Context context) {
        if (instance != null) {
            instance.close();
        }
        // Builds on the application context rather than the caller's, so the shared helper does
        // not hold an activity.
        instance = new NoteStore(context.getApplicationContext());
    }

    public static NoteStore getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList getNoteIdList() {
        ArrayList ids = new ArrayList();
        // No ordering is requested, so the ids come back in whatever order SQLite returns them.
        Cursor c = getReadableDatabase().query("notes", new String[] {"id"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public long[] getNoteIds() {
        ArrayList list = getNoteIdList();
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            // Each element is a boxed Long from getNoteIdList, unboxed here.
            ids[i] = (Long) list.get(i);
        }
        return ids;
    }

    // Returns null when no note has this id.
    public String loadNoteJson(long id) {
        Cursor c = getReadableDatabase().query("notes", new String[] {"json"}, "id = ?",
                new String[] {String.valueOf(id)}, null, null, null);
        try {
            // id is the primary key, so at most one row matches; no row gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public boolean contains(long id) {
        return loadNoteJson(id) != null;
    }

    public void saveNoteJson(long id, String json) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("json", json);
        // CONFLICT_REPLACE turns a save under an existing id into an overwrite, so each id keeps
        // one row.
        getWritableDatabase().insertWithOnConflict("notes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteNote(long id) {
        // Deleting an id that has no row removes nothing.
        getWritableDatabase().delete("notes", "id = ?", new String[] {String.valueOf(id)});
    }
}
