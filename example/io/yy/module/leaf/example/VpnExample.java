/*
 * Drives AleafVPNModule through one session under Robolectric: setConfig (with consent if asked),
 * getConfig, startVPN, then isConnected, getLog, stopVPN and isConnected again. Each callback
 * reply and sync result becomes one JSON line on standard output, through call() and print(). The
 * status callback writes the shared status field, which awaitStatus polls while it runs the main
 * looper. Any error reply sets failed, and run() stops after the consent step or after startVPN
 * once failed is set. Robolectric only records a started service, so run() builds SimpleVpnService
 * itself from the module's Intent.
 */
package io.yy.module.leaf.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.leaf.and.aleaf.SimpleVpnService;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.yy.module.leaf.AleafVPNModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the engine's part and Android's part for one page: makes the page's calls in order and
 * prints what its JavaScript would receive, one JSON line each. Input: the system properties
 * vpn.name, vpn.conf (a template file) and vpn.consent (true grants VPN consent).
 */
@RunWith(RobolectricTestRunner.class)
public class VpnExample {
    /**
     * With the 20 ms sleep in awaitStatus, 500 steps bound each wait at about 10 seconds.
     */
    private static final int WAIT_STEPS = 500;

    private Activity activity;
    private AleafVPNModule module;
    /**
     * Last status from the status callback, read by awaitStatus; null until that callback first
     * replies.
     */
    private String status;
    /**
     * Set by any reply that carries err; run() checks it after the consent step and after
     * startVPN, and returns if it is set.
     */
    private boolean failed;

    @Test
    public void run() throws Exception {
        String name = System.getProperty("vpn.name", "iLeaf");
        String conf = Files.readString(Path.of(System.getProperty("vpn.conf", "example/leaf.conf")));
        boolean consent = Boolean.parseBoolean(System.getProperty("vpn.consent", "true"));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new AleafVPNModule(new UZWebView(activity));

        module.jsmethod_addStatusCallback(call("addStatusCallback", new JSONObject()));
        module.jsmethod_setConfig(call("setConfig", new JSONObject().put("name", name).put("conf", conf)));
        // Non-null only when setConfig opened the VPN consent screen; null means consent was
        // already given and setConfig has replied.
        ShadowActivity.IntentForResult consentScreen = shadowOf(activity).getNextStartedActivityForResult();
        if (consentScreen != null) {
            if (consent) {
                // Later consent checks, such as the service's, then see consent as given.
                ShadowVpnService.setPrepareResult(null);
            }
            // Hands the screen's result back as the engine would; RESULT_CANCELED leads to an
            // error reply, which sets failed.
            module.onActivityResult(consentScreen.requestCode,
                    consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        if (failed) {
            return;
        }
        print("getConfig", module.jsmethod_getConfig_sync(call("getConfig", new JSONObject())));

        module.jsmethod_startVPN(call("startVPN", new JSONObject()));
        if (failed) {
            return;
        }
        // Robolectric only records startService, so the example creates SimpleVpnService from that
        // Intent and runs its start command (flags 0, startId 1).
        Intent service = shadowOf(activity).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(SimpleVpnService.class, service).create().startCommand(0, 1);
        }
        // Also returns on Disconnected, as after a start error, or at the time bound; the later
        // calls run either way.
        awaitStatus("Connected");

        print("isConnected", module.jsmethod_isConnected_sync(call("isConnected", new JSONObject())));
        module.jsmethod_getLog(call("getLog", new JSONObject()));
        module.jsmethod_stopVPN(call("stopVPN", new JSONObject()));
        awaitStatus("Disconnected");
        print("isConnected", module.jsmethod_isConnected_sync(call("isConnected", new JSONObject())));
    }

    private UZModuleContext call(String method, JSONObject args) {
        return new UZModuleContext(args, (ret, err) -> {
            JSONObject line = new JSONObject();
            try {
                line.put("method", method).put("ret", ret);
                if (err != null) {
                    line.put("err", err);
                    failed = true;
                }
                if (method.equals("addStatusCallback")) {
                    status = ret.optString("status");
                }
            } catch (Exception e) {
                // JSONObject.put throws the checked JSONException, which the callback interface
                // cannot declare.
                throw new IllegalStateException(e);
            }
            System.out.println(line);
        });
    }

    private void print(String method, ModuleResult result) throws Exception {
        // getValue is either a JSONObject or a String, and put takes both.
        System.out.println(new JSONObject().put("method", method).put("ret", result.getValue()));
    }

    /** Delivers broadcasts, as Android does, until the status is reached or the VPN is down, for ten seconds at most. */
    private void awaitStatus(String wanted) throws InterruptedException {
        for (int i = 0; i < WAIT_STEPS && !wanted.equals(status) && !"Disconnected".equals(status); i++) {
            // Runs queued main-looper work, such as broadcasts that drive the status callback; the
            // sleep gives the service and engine time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
