package com.calrelor.suarapengusirtikusdannyamuk;

/**
 * The app's attribute arrays, taken from R.
 */
final class AppResources {
    private AppResources() {
    }

    static final class Styleable {
        /**
         * Indices: 0 fit flags, 1 height ratio, 2 anchor view id, 3 width ratio (attrs.xml keeps
         * that order).
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
