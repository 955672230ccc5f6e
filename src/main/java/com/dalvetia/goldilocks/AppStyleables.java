package com.dalvetia.goldilocks;

import com.delair.delairflightdeck.R;

/**
 * Attribute arrays of the app's custom views, for obtainStyledAttributes. The views read the
 * values by index, in the order the attributes are declared in res/values/attrs.xml.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    /**
     * One array per view, named after the view.
     */
    public static final class Styleables {
        public static final int[] CheckListToolbar = R.styleable.CheckListToolbar;
        public static final int[] PlusMinusView = R.styleable.PlusMinusView;
        public static final int[] PendingSwitchLayout = R.styleable.PendingSwitchLayout;
        public static final int[] DownloadedTextView = R.styleable.DownloadedTextView;
        public static final int[] SettingSwitchItemView = R.styleable.SettingSwitchItemView;
        public static final int[] ScaleBarView = R.styleable.ScaleBarView;

        private Styleables() {
        }
    }
}
