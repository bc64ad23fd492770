// Stand-in for the hybrid-app engine, which loads this module and is not to be had here: the base
// of a module, bound to its page.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity activity() {
        return webView.getActivity();
    }

    public Context context() {
        return webView.getActivity();
    }

    /** The engine calls this when the page goes. */
    protected void onClean() {
    }

    /** The engine hands the module the result of an activity that the module started. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
