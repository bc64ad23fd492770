// Stand-in for the hybrid-app engine, which loads this module and is not to be had here: the
// return value of a sync method, read by the engine that called it.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {
    private final Object value;

    public ModuleResult(JSONObject value) {
        this.value = value;
    }

    public ModuleResult(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
