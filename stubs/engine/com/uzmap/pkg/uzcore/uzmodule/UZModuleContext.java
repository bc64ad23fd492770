// Stand-in for the hybrid-app engine, which loads this module and is not to be had here: one
// JavaScript call, with its arguments and the callback given with it.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    /** The page's JavaScript callback: ret, err (null on success). */
    public interface Callback {
        void reply(JSONObject ret, JSONObject err);
    }

    private final JSONObject args;
    private Callback callback;

    public UZModuleContext(JSONObject args, Callback callback) {
        this.args = args;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    public void success(JSONObject ret, boolean delete) {
        error(ret, null, delete);
    }

    /** With delete false the callback stays for later replies; with delete true it is done. */
    public void error(JSONObject ret, JSONObject err, boolean delete) {
        Callback target = callback;
        if (target == null) {
            return;
        }
        if (delete) {
            callback = null;
        }
        target.reply(ret, err);
    }
}
