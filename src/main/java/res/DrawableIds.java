/*
 * Copies the generated drawable ids into plain constants, so code in other packages takes icons
 * from res.DrawableIds rather than from R; each value is R's own.
 */
package res;

import com.bellatix.android.R;

/**
 * Drawable resource ids.
 */
public class DrawableIds {
    public static final int ic_add_tab = R.drawable.ic_add_tab;
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_cancel = R.drawable.ic_cancel;
    public static final int ic_delete = R.drawable.ic_delete;
    public static final int ic_delete_tab = R.drawable.ic_delete_tab;
    public static final int ic_help = R.drawable.ic_help;
    public static final int ic_key = R.drawable.ic_key;
    public static final int ic_save = R.drawable.ic_save;
    /**
     * Used for the search item of the notes list menu.
     */
    public static final int ic_search = R.drawable.ic_search;
    public static final int ic_settings = R.drawable.ic_settings;
    public static final int ic_share = R.drawable.ic_share;
    public static final int logo = R.drawable.logo;
}
