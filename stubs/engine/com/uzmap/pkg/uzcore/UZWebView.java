// Stand-in for the hybrid-app engine, which loads this module and is not to be had here: the page
// that a module belongs to, holding the page's Activity.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {
    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
