/*
 * Checks AleafVPNModule's JavaScript methods against Robolectric's activity, VPN consent and
 * broadcasts, with a SimpleVpnService run from the Intent the module starts. One-off calls record
 * their replies in replies, as ret alone or as ret and err joined by a space. The status callback
 * records each status string in statuses. Because the module's state is static, setUp first
 * delivers STOPPED, and stopEngine broadcasts STOP for any service a test ran. startConnected is
 * the shared path: consent, setConfig, status callback, startVPN, running the service, then
 * waiting for isConnected.
 */
package io.yy.module.leaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.leaf.and.aleaf.Constants;
import com.leaf.and.aleaf.SimpleVpnService;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AleafVPNModuleTest {
    private static final String TEMPLATE =
            "[General]\nlogoutput = REPLACE-LEAF-LOG-FILE\ntun-fd = REPLACE-ME-WITH-THE-FD";
    /**
     * Reply of a successful call; a failed call adds its err object after a space, as in
     * CONF_NULL.
     */
    private static final String OK = "{\"status\":true}";
    private static final String CONF_NULL = "{\"status\":false} {\"msg\":\"conf is null!\"}";

    /**
     * Replies in arrival order, formatted by reply().
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Only the status field of each status callback reply.
     */
    private final List<String> statuses = new ArrayList<>();
    private Activity activity;
    private AleafVPNModule module;
    /**
     * Set by runStartedService; stays null in tests that never start the service, so stopEngine
     * skips them.
     */
    private SimpleVpnService service;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new AleafVPNModule(new UZWebView(activity));
        // The module's state is static: every test starts after a session that ended.
        deliver(Constants.Companion.getVPN_CTL_STOPPED());
    }

    @After
    public void stopEngine() {
        if (service != null) {
            activity.sendBroadcast(new Intent(Constants.Companion.getVPN_CTL_STOP()));
            idleUntil(() -> !service.getLeafRunning());
        }
    }

    @Test
    public void setConfigStoresTemplateWhenConsentIsGiven() {
        // Consent counts as given, so setConfig replies at once.
        ShadowVpnService.setPrepareResult(null);
        setConfig(TEMPLATE);
        assertEquals(List.of(OK), replies);
        assertEquals(TEMPLATE, module.jsmethod_getConfig_sync(call()).getValue());
    }

    @Test
    public void setConfigAnswersThroughConsentScreen() {
        // With the default prepare result consent is missing: the module opens the consent screen
        // with request code 1 and holds its reply.
        setConfig(TEMPLATE);
        assertTrue(replies.isEmpty());
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        module.onActivityResult(1, Activity.RESULT_OK, null);
        setConfig(TEMPLATE);
        module.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // OK answers the first setConfig after RESULT_OK; the refusal answers the second after
        // RESULT_CANCELED.
        assertEquals(List.of(OK, "{\"status\":false} {\"msg\":\"VPN服务未授权!\"}"), replies);
    }

    @Test
    public void setConfigRejectsEmptyConf() {
        setConfig("");
        assertEquals(List.of(CONF_NULL), replies);
    }

    @Test
    public void startVpnConnectsThroughServiceAndTellsLatestCallback() {
        List<String> replaced = new ArrayList<>();
        // Added before startConnected adds its own callback, so it must hear nothing: only the
        // latest status callback gets statuses.
        module.jsmethod_addStatusCallback(new UZModuleContext(new JSONObject(), (ret, err) -> replaced.add("")));
        startConnected();
        // One OK from setConfig and one from startVPN.
        assertEquals(List.of(OK, OK), replies);
        assertEquals(List.of("Connecting", "Connected"), statuses);
        assertTrue(replaced.isEmpty());
    }

    @Test
    public void stopVpnDisconnects() {
        startConnected();
        statuses.clear();
        module.jsmethod_stopVPN(call());
        idleUntil(() -> statuses.contains("Disconnected"));
        assertEquals(List.of("Disconnecting", "Disconnected"), statuses);
        assertFalse(isConnected());
        assertFalse(service.getLeafRunning());
    }

    @Test
    public void getLogGivesEngineLog() {
        startConnected();
        replies.clear();
        module.jsmethod_getLog(call());
        // The engine log starts with the line the service writes when it starts the engine.
        assertTrue(replies.get(0), replies.get(0).contains("leaf started on tun fd"));
    }

    @Test
    public void startErrorEndsDisconnected() {
        ShadowVpnService.setPrepareResult(null);
        // Without a tun-fd line the service reports a start error, so Connecting is followed by
        // Disconnected rather than Connected.
        setConfig("[General]\nlogoutput = REPLACE-LEAF-LOG-FILE");
        addStatusCallback();
        module.jsmethod_startVPN(call());
        runStartedService();
        idleUntil(() -> statuses.contains("Disconnected"));
        assertEquals("Connecting", statuses.get(0));
        assertFalse(isConnected());
    }

    @Test
    public void newModuleLearnsFromPongThatVpnRuns() {
        startConnected();
        // Neither the service nor the module takes control or state broadcasts from other apps.
        assertEquals(2, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0).count());
        // A STOPPED broadcast alone marks the module disconnected while the engine keeps running.
        deliver(Constants.Companion.getVPN_CTL_STOPPED());
        module.onClean();
        assertFalse(isConnected());

        // A fresh module must report connected again while the same engine still runs.
        module = new AleafVPNModule(new UZWebView(activity));
        idleUntil(this::isConnected);
    }

    @Test
    public void startAndStopAnswerAtOnceOrRefuse() {
        // With no config yet, startVPN replies CONF_NULL; stopVPN with nothing running replies OK
        // at once.
        module.jsmethod_startVPN(call());
        module.jsmethod_stopVPN(call());
        // After STARTED the module treats the VPN as running, so startVPN replies OK with no
        // status change and starts no service.
        deliver(Constants.Companion.getVPN_CTL_STARTED());
        addStatusCallback();
        module.jsmethod_startVPN(call());
        assertEquals(List.of(CONF_NULL, OK, OK), replies);
        assertTrue(statuses.isEmpty());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    private void startConnected() {
        ShadowVpnService.setPrepareResult(null);
        setConfig(TEMPLATE);
        addStatusCallback();
        module.jsmethod_startVPN(call());
        runStartedService();
        // Connection is reported through broadcasts, so isConnected is polled.
        idleUntil(this::isConnected);
    }

    private void setConfig(String conf) {
        module.jsmethod_setConfig(new UZModuleContext(
                new JSONObject(Map.of("name", "test", "conf", conf)), this::reply));
    }

    private UZModuleContext call() {
        return new UZModuleContext(new JSONObject(), this::reply);
    }

    private void reply(JSONObject ret, JSONObject err) {
        // err is null on success, so OK replies show only ret.
        replies.add(err == null ? ret.toString() : ret + " " + err);
    }

    private void addStatusCallback() {
        module.jsmethod_addStatusCallback(
                new UZModuleContext(new JSONObject(), (ret, err) -> statuses.add(ret.optString("status"))));
    }

    private void runStartedService() {
        Intent intent = shadowOf(activity).getNextStartedService();
        // Robolectric only records startService, so the test creates the service from that Intent
        // and starts it (flags 0, startId 1).
        service = Robolectric.buildService(SimpleVpnService.class, intent).create().startCommand(0, 1).get();
    }

    private boolean isConnected() {
        // The sync result is a JSONObject with a status flag; optBoolean gives false when the flag
        // is absent.
        return ((JSONObject) module.jsmethod_isConnected_sync(call()).getValue()).optBoolean("status");
    }

    private void deliver(String action) {
        activity.sendBroadcast(new Intent(action));
        // One looper pass delivers the broadcast to the module before deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers broadcasts, as Android does, until done; fails after ten seconds. */
    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 500 passes with a 20 ms pause each.
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
    }
}
