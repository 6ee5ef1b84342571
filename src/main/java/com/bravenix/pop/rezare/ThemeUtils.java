/*
 * Static helpers that look up colours and resource ids in a context's theme. They fall back to 0,
 * or to a caller's default, when the theme doesn't define the attribute.
 */
package com.bravenix.pop.rezare;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points to, or 0. */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // ends at a resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getColorFromAttr(Context context, int attr) {
        return getColorFromAttr(context, attr, 0);
    }

    /** The primary text colour of the context's theme. */
    static int getTextColor(Context context) {
        return getColorFromAttr(context, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of the context's theme, or the given colour where it has none. */
    static int getSecondaryColor(Context context, int defaultColor) {
        return getColorFromAttr(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColorFromAttr(Context context, int attr, int defaultColor) {
        // The attribute array has one element, so the colour sits at index 0. Recycling in finally
        // returns the array even if getColor throws.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
