/*
 * Resource ids of the hide and show animations, as constants.
 */
package res;

import com.bellatix.android.R;

/**
 * Animation resource ids.
 */
public class AnimIds {
    public static final int hide = R.anim.hide;
    public static final int show = R.anim.show;
}
