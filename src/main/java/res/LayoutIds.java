/*
 * Copies the generated layout ids into plain constants for code in other packages; each value is
 * R's own.
 */
package res;

import com.bellatix.android.R;

/**
 * Layout resource ids.
 */
public class LayoutIds {
    public static final int activityEnterPin = R.layout.activity_enter_pin;
    public static final int activity_note = R.layout.activity_note;
    public static final int changePinDialog = R.layout.change_pin_dialog;
    public static final int colorCell = R.layout.color_cell;
    public static final int donationDialog = R.layout.donation_dialog;
    public static final int howToDialog = R.layout.how_to_dialog;
    public static final int ratingDialog = R.layout.rating_dialog;
    public static final int setPinDialog = R.layout.set_pin_dialog;
    public static final int textDialog = R.layout.text_dialog;
    /**
     * Named notesList here, but it points at activity_notes_list.
     */
    public static final int notesList = R.layout.activity_notes_list;
}
