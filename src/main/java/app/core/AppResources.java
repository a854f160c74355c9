package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.bellatix.android.BaseActivity;

import res.DrawableIds;

/**
 * Bitmaps, scale and fonts shared by the activities; set up again by each activity's onCreate.
 */
public class AppResources {

    private static AppResources instance;

    public Bitmap logo;
    public float dpScale;
    public Typeface scriptFont;
    // The fonts offered by the settings, in the order of their index.
    public Typeface[] fonts;

    /**
     * Builds a fresh instance and assigns it only after every field is set. getInstance returns
     * null before the first call.
     */
    public static void init(BaseActivity activity) {
        AppResources resources = new AppResources();
        resources.logo = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.logo);
        resources.dpScale = activity.dpToPixels(true);
        resources.scriptFont = Typeface.create("cursive", Typeface.NORMAL);
        // Index 3 is the same object as scriptFont. getFontIndex defaults to index 0.
        resources.fonts = new Typeface[] {Typeface.DEFAULT, Typeface.SERIF, Typeface.MONOSPACE,
                resources.scriptFont};
        instance = resources;
    }

    public static AppResources getInstance() {
        return instance;
    }
}
