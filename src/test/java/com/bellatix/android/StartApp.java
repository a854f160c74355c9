package com.bellatix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.model.Note;
import res.ViewIds;

/**
 * Starts the app as a phone would (run with: mvn test -Dtest=StartApp): the manifest's launcher
 * activity with the real PtApplication. Prints the notes the list shows and saves a screenshot
 * to target/start.png. Not a test; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        PtApplication app = PtApplication.getApp();
        // Each run starts on a fresh device: two notes are stored and loaded as start-up does.
        for (String text : new String[] { "Shopping\nmilk, eggs, bread", "Ideas for the weekend" }) {
            Note note = new Note(null, null);
            note.setContent(text, false);
            note.saveToDb();
        }
        PtApplication.loadNotes();
        // The launcher is looked up from the manifest, so this follows whatever activity the
        // manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        android.app.Activity activity = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup().get();
        ListView list = (ListView) activity.findViewById(ViewIds.notes_list);
        System.out.println("Notes shown: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + ((Note) list.getItemAtPosition(i)).getPreviewText());
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup having laid out
        // the decor view.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the working directory; FileOutputStream fails if target does not exist.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument does not change the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
