// Stand-in for an ad network: the app's ad service is not rebuilt. This class only keeps the
// screens' calls working; it shows no ads and leaves the ad area empty.
package com.mivorio.dev763603.app879217;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Leaves the ad area empty and takes it out of the layout. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh: there are no ads. */
    public static void onActivityRestart() {
    }
}
