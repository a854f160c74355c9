/*
 * Copies the generated view ids into plain constants, so code in other packages looks up views
 * through res.ViewIds; each value is R's own. note_search_box, search_bar and close_search_bar_btn
 * are looked up on both the notes list and the note screen.
 */
package res;

import com.bellatix.android.R;

/**
 * View ids of the layouts.
 */
public class ViewIds {
    public static final int closeButton = R.id.closeButton;
    public static final int close_search_bar_btn = R.id.close_search_bar_btn;
    public static final int colorImage = R.id.colorImage;
    public static final int donationMessage = R.id.donationMessage;
    public static final int donationTextW = R.id.donationTextW;
    public static final int donationTextX = R.id.donationTextX;
    public static final int howToMessage = R.id.howToMessage;
    public static final int messageView = R.id.messageView;
    public static final int newPin = R.id.newPin;
    /**
     * The note editor of the note screen.
     */
    public static final int node_edit_text = R.id.node_edit_text;
    public static final int note_scroll_view = R.id.note_scroll_view;
    public static final int note_search_box = R.id.note_search_box;
    public static final int oldPin = R.id.oldPin;
    public static final int pinInput = R.id.pinInput;
    public static final int pinMessage = R.id.pinMessage;
    public static final int pinStatus = R.id.pinStatus;
    public static final int ratingContainer = R.id.ratingContainer;
    public static final int ratingMessage = R.id.ratingMessage;
    public static final int repeatPin = R.id.repeatPin;
    /**
     * The search bar whose visibility the notes list toggles.
     */
    public static final int search_bar = R.id.search_bar;
    public static final int search_box = R.id.search_box;
    public static final int search_widget_panel = R.id.search_widget_panel;
    public static final int tierOneButton1 = R.id.tierOneButton1;
    public static final int tierOneButton2 = R.id.tierOneButton2;
    public static final int tierOneButton3 = R.id.tierOneButton3;
    public static final int tierTwoButton1 = R.id.tierTwoButton1;
    public static final int tierTwoButton2 = R.id.tierTwoButton2;
    public static final int tierTwoButton3 = R.id.tierTwoButton3;
    /**
     * The ListView of the notes list screen.
     */
    public static final int notes_list = R.id.notes_list;
}
