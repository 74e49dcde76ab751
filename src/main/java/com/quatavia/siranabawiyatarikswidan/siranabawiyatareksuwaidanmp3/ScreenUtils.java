/*
 * Reads one dimension resource in pixels; a width counts as set only when it is positive.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.Context;

/**
 * The canonical width is the screen width, in pixels, that grids are laid out for. It comes from
 * the canonical_width dimension, so a configuration can give its own or none (0).
 */
final class ScreenUtils {

    static boolean hasCanonicalWidth(Context context) {
        return getCanonicalWidth(context) > 0;
    }

    static int getCanonicalWidth(Context context) {
        // getDimensionPixelSize rounds to whole pixels and gives at least 1 for any non-zero size.
        return context.getResources().getDimensionPixelSize(R.dimen.canonical_width);
    }
}
