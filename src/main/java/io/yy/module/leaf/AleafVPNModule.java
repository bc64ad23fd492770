/*
 * Connects a web page to a VPN service. The page saves a config and asks for VPN consent, then
 * starts or stops the service and reads its state. The start and stop methods set an in-between
 * state and send an intent. The broadcast receiver sets Connected or Disconnected once the service
 * reports back, and every change is pushed to the registered status callback. state and jsCallback
 * are static, so all module instances share them. setConfig must run before startVPN, because
 * startVPN reads the saved config and fails when it is empty.
 */
package io.yy.module.leaf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;

import com.leaf.and.aleaf.Constants;
import com.leaf.and.aleaf.DataManager;
import com.leaf.and.aleaf.SimpleVpnService;
import com.leaf.and.aleaf.VPNState;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AleafVPNModule extends UZModule {

    /**
     * Kept as a field so onClean unregisters the same object the constructor registered.
     */
    private AleafVPNBroadcastReceiver broadcastReceiver = null;
    /**
     * Holds one callback for the whole process; each state change is sent to it.
     */
    private static UZModuleContext jsCallback = null;
    /**
     * Per instance; holds the setConfig call that is still waiting for the consent answer.
     */
    private UZModuleContext preferenceCallback = null;
    /**
     * Starts as Invalid, so isConnected reports false until a STARTED or PONG broadcast arrives,
     * and neither start nor stop takes its early return.
     */
    private static VPNState state = VPNState.Invalid;

    public AleafVPNModule(UZWebView webView) {
        super(webView);

        /**
         * 在当前Activity页面中注册一个广播接收器
         * 用于接收VPN服务的状态广播
         */
        broadcastReceiver = new AleafVPNBroadcastReceiver();
        // The filter covers exactly the four replies the receiver handles: PONG, STARTED, STOPPED
        // and START_ERR.
        IntentFilter intentFilter = new IntentFilter(Constants.Companion.getVPN_CTL_PONG());
        intentFilter.addAction(Constants.Companion.getVPN_CTL_STARTED());
        intentFilter.addAction(Constants.Companion.getVPN_CTL_STOPPED());
        intentFilter.addAction(Constants.Companion.getVPN_CTL_START_ERR());
        // Not exported, so other apps cannot send a false state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity().registerReceiver(broadcastReceiver, intentFilter);
        }
        // A service that already runs answers with PONG, so a new module learns it is connected.
        activity().sendBroadcast(new Intent(Constants.Companion.getVPN_CTL_PING()));
    }

    @Override
    protected void onClean() {
        super.onClean();

        // Pairs with the registration in the constructor; without it the receiver outlives the
        // cleaned module.
        activity().unregisterReceiver(broadcastReceiver);
    }

    public void jsmethod_setConfig(UZModuleContext moduleContext) {
        // Stored first so onActivityResult can answer this same call after the consent screen
        // closes.
        preferenceCallback = moduleContext;

        // A missing name falls back to "iLeaf"; conf has no default and must be non-empty.
        String name = moduleContext.optString("name", "iLeaf");
        String conf = moduleContext.optString("conf");
        if (TextUtils.isEmpty(conf)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "conf is null!");
            moduleContext.error(ret, err, true);
            return;
        }

        // Every path that reads or writes stored content sets the context on Constants first.
        Constants.Companion.setContext(context());
        DataManager.getInstance().saveContent(Constants.Companion.getVPN_LEAF_NAME(), name);
        DataManager.getInstance().saveContent(Constants.Companion.getVPN_TEMP_CONF(), conf);

        // prepare returns null when the app already has VPN consent, so the call succeeds at once.
        // Otherwise the consent screen opens, and the answer comes later through onActivityResult
        // with request code 1.
        Intent prepare = VpnService.prepare(context());
        if (prepare != null) {
            activity().startActivityForResult(prepare, 1);
        } else {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            moduleContext.success(ret);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the consent screen that setConfig starts (request code 1) answers its call, once.
        if (requestCode != 1) {
            return;
        }
        // The stored config is kept either way; a refusal only reports failure to the waiting
        // call.
        if (resultCode == Activity.RESULT_OK) {
            if (preferenceCallback != null) {
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                preferenceCallback.success(ret);
            }
        } else {
            if (preferenceCallback != null) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "msg", "VPN服务未授权!");
                preferenceCallback.error(ret, err, true);
            }
        }
        // Cleared so a later result can't answer a call that has already been settled.
        preferenceCallback = null;
    }

    public void jsmethod_startVPN(UZModuleContext moduleContext) {
        // Only Connected returns early; a second call while Connecting starts the service again.
        if(state == VPNState.Connected) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            moduleContext.success(ret);
            return;
        }

        Constants.Companion.setContext(context());
        String conf = DataManager.getInstance().readContent(Constants.Companion.getVPN_TEMP_CONF());
        if(TextUtils.isEmpty(conf)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "conf is null!");
            moduleContext.error(ret, err, true);
            return;
        }

        // Connecting is pushed before the service starts. Connected comes only from the receiver,
        // once the service broadcasts STARTED.
        state = VPNState.Connecting;
        if (jsCallback != null) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", state.name());
            jsCallback.success(ret, false);
        }

        Intent intent = new Intent(context(), SimpleVpnService.class);
        context().startService(intent);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        // Success here means the start was requested, not that the tunnel is up.
        moduleContext.success(ret);
    }

    public void jsmethod_stopVPN(UZModuleContext moduleContext) {
        // Only Disconnected returns early; from Invalid or Connecting the stop broadcast is still
        // sent.
        if(state == VPNState.Disconnected) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            moduleContext.success(ret);
            return;
        }

        state = VPNState.Disconnecting;
        if (jsCallback != null) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", state.name());
            jsCallback.success(ret, false);
        }

        // Stopping goes through a broadcast, and state becomes Disconnected only when STOPPED
        // comes back to the receiver.
        Intent intent = new Intent(Constants.Companion.getVPN_CTL_STOP());
        context().sendBroadcast(intent);

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret);
    }

    public void jsmethod_addStatusCallback(UZModuleContext moduleContext) {
        // Replaces any earlier callback, so only the latest one receives status pushes.
        jsCallback = moduleContext;
    }

    public ModuleResult jsmethod_isConnected_sync(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        // Reads the cached state set by the last broadcast; it does not ask the service.
        setJSONObject(ret, "status", state == VPNState.Connected);
        return new ModuleResult(ret);
    }

    public ModuleResult jsmethod_getConfig_sync(UZModuleContext moduleContext) {
        Constants.Companion.setContext(context());
        String conf = DataManager.getInstance().readContent(Constants.Companion.getVPN_TEMP_CONF());
        // Returns the stored config string as is, without parsing or checking it.
        return new ModuleResult(conf);
    }

    public void jsmethod_getLog(UZModuleContext moduleContext) {
        Constants.Companion.setContext(context());
        // Reports the contents of the engine's log file.
        String log = DataManager.getInstance().readContent(Constants.Companion.getVPN_LEAF_LOGPATH());
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "log", log);
        moduleContext.success(ret);
    }

    /**
     * Inner class, so it can reach the module's static state and callback and its setJSONObject
     * helper.
     */
    public final class AleafVPNBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // STOPPED and START_ERR both lead to Disconnected, so the page sees a failed start the
            // same way as a stop.
            if (Constants.Companion.getVPN_CTL_STOPPED().equals(action)) {
                state = VPNState.Disconnected;
                if (jsCallback != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", state.name());
                    jsCallback.success(ret, false);
                }
                return;
            }
            if (Constants.Companion.getVPN_CTL_START_ERR().equals(action)) {
                state = VPNState.Disconnected;
                if (jsCallback != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", state.name());
                    jsCallback.success(ret, false);
                }
                return;
            }

            // PONG is handled like STARTED: a service that answers the constructor's ping is taken
            // to be running.
            if (Constants.Companion.getVPN_CTL_STARTED().equals(action)
                    || Constants.Companion.getVPN_CTL_PONG().equals(action)) {
                state = VPNState.Connected;
                if (jsCallback != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", state.name());
                    jsCallback.success(ret, false);
                }
            }
        }
    }

    /**
     * Empty field names are skipped. If put throws, for example for a NaN or infinite number, the
     * trace is printed and the key is left out, so callers get an object without that key instead
     * of an exception.
     */
    private void setJSONObject(JSONObject obj, String field, Object value) {
        if (!TextUtils.isEmpty(field)) {
            try {
                obj.put(field, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
