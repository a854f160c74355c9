/*
 * Collects the JSON of every note in NoteStore into one JSON array and writes it, UTF-8 encoded,
 * to backup.json in the app's files folder. Any failure, including one while closing, is reported
 * through Analytics and not thrown.
 */
package app.core;

import com.bellatix.android.PtApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import model.NoteStore;

public class AppUtils {

    /**
     * Writes every stored note's JSON as one array into backup.json in the app's files folder,
     * replacing the previous backup.
     */
    public static void backupUserData() {
        Writer writer = null;
        try {
            NoteStore store = NoteStore.getInstance();
            JSONArray notes = new JSONArray();
            for (long id : store.getNoteIds()) {
                String json = store.loadNoteJson(id);
                // Ids whose JSON loads as null are left out of the backup instead of adding a null
                // entry.
                if (json != null) {
                    notes.put(new JSONObject(json));
                }
            }
            File file = new File(PtApplication.getApp().getFilesDir(), "backup.json");
            // FileOutputStream truncates an existing file, so the new backup replaces the old one.
            writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            writer.write(notes.toString());
        } catch (Exception e) {
            Analytics.logException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }
        }
    }
}
