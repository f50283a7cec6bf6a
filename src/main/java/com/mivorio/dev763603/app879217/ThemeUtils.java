package com.mivorio.dev763603.app879217;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and theme references from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at (e.g. a theme), 0 if none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to their end. A return of 0 means "none" because no valid
        // resource id is 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme themeResId laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: the colour for text and icons drawn on that theme. */
    public static int getForegroundColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The colour for a control that is off: activeColor at the theme's disabledAlpha (half
     * opacity when the theme does not set it).
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        // Opaque 255 at 0.5 gives round(127.5) = 128, and at 0.38 it gives round(96.9) = 97.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colour an attribute of the context's theme holds, e.g. colorPrimary; black if none. */
    public static int resolveColor(Context context, int attr) {
        return getAttrColor(context, attr, Color.BLACK);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled, so each one must be recycled, even when getColor throws.
            a.recycle();
        }
    }
}
