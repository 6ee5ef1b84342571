/*
 * Maps a screen's index to its title from the titles string array, and falls back to the app's
 * name for any index outside the array's range, negative ones included.
 */
package com.bravenix.pop.rezare;

import android.content.Context;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The title of the activity at this index of R.array.activity_000_classes, or the app's name
     * for an index that is not there.
     */
    static String getName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
    }
}
