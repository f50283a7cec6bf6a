package com.mivorio.dev763603.app879217;

import android.content.Context;

/** The app's name, used in share texts when there is no track to name. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label with resource id labelRes; the app's label as the system shows it otherwise. */
    public static String getLabel(Context context, int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        // A labelRes of 0 or less means the label is no resource, so the package manager gives the
        // label instead.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
