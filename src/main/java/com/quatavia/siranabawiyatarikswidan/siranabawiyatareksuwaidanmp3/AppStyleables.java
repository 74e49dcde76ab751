package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

/**
 * The styleable arrays that the app's views read, under the names the views use.
 */
final class AppStyleables {

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
