package navigation;

import android.app.Activity;

public class BackNavigation {

    /**
     * Sends the whole task to the background, so whatever the activity covers stays hidden.
     */
    public static void handleBack(Activity activity) {
        // true moves the task back even when this activity is not its root.
        activity.moveTaskToBack(true);
    }
}
