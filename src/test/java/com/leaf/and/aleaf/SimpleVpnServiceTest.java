/*
 * Runs SimpleVpnService under Robolectric and checks its side of the broadcast protocol: the
 * config it writes from the template, the engine log, the foreground notification, start errors
 * and the ways it stops. A receiver on the application collects the STARTED, STOPPED, START_ERR
 * and PONG broadcasts into received. await and idleUntil run the main looper until the wanted
 * action arrives. Each test starts the engine through start(), which saves the template where the
 * service reads it and runs a start command. stopEngine then stops the engine so it does not run
 * into the next test.
 */
package com.leaf.and.aleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import io.yy.module.leaf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SimpleVpnServiceTest {
    /**
     * The service replaces both placeholders: the first with the engine log path, the second with
     * the tun fd number.
     */
    private static final String TEMPLATE =
            "[General]\nlogoutput = REPLACE-LEAF-LOG-FILE\ntun-fd = REPLACE-ME-WITH-THE-FD";

    /**
     * Grows until cleared, and await matches any earlier intent, so tests clear it before they
     * wait for the same action a second time.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private ServiceController<SimpleVpnService> controller;
    private SimpleVpnService service;
    /**
     * Set once a test destroys the service, so stopEngine does not wait for a STOPPED that will
     * not come.
     */
    private boolean destroyed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Constants.Companion.getVPN_CTL_STARTED());
        filter.addAction(Constants.Companion.getVPN_CTL_STOPPED());
        filter.addAction(Constants.Companion.getVPN_CTL_START_ERR());
        filter.addAction(Constants.Companion.getVPN_CTL_PONG());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Constants.Companion.setContext(app);
        // A null prepare result counts as VPN consent already given;
        // startErrorsAreBroadcastWithCode checks that the service starts nothing without it.
        ShadowVpnService.setPrepareResult(null);
        // The service is only created here; each test runs its own start command through start().
        controller = Robolectric.buildService(SimpleVpnService.class).create();
        service = controller.get();
    }

    @After
    public void stopEngine() {
        received.clear();
        app.sendBroadcast(new Intent(Constants.Companion.getVPN_CTL_STOP()));
        // A destroyed service no longer hears STOP; else its STOPPED must land before the next test.
        if (!destroyed) {
            await(Constants.Companion.getVPN_CTL_STOPPED());
        }
        // Also covers a destroyed service, whose engine was stopped by destroy rather than by this
        // STOP.
        idleUntil(() -> !service.getLeafRunning());
    }

    @Test
    public void startRunsEngineOnTunAndGoesForeground() {
        start(TEMPLATE);
        String conf = DataManager.getInstance().readContent(Constants.Companion.getVPN_LEAF_CONF());
        String log = Constants.Companion.getVPN_LEAF_LOGPATH();
        // (?s) lets .* match across lines. The config must end in a tun-fd line with a number and
        // contain the log path line, which shows both placeholders were replaced.
        assertTrue(conf, conf.matches("(?s).*\ntun-fd = \\d+$") && conf.contains("logoutput = " + log + "\n"));
        // A missing log reads as null, so this check also fails if the engine wrote no log.
        assertTrue(DataManager.getInstance().readContent(log).startsWith("leaf started on tun fd "));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The channel id and the text come from the module's resources, while the title and the
        // channel name are fixed strings.
        assertEquals(app.getString(R.string.notification_channel_id), notification.getChannelId());
        assertEquals("Leaf VPN", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_starting_service),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_tile, notification.getSmallIcon().getResId());
        assertEquals("VPN service", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void stopBroadcastStopsEngineAndService() {
        start(TEMPLATE);
        app.sendBroadcast(new Intent(Constants.Companion.getVPN_CTL_STOP()));
        await(Constants.Companion.getVPN_CTL_STOPPED());
        assertFalse(service.getLeafRunning());
        // stopSelf can come after the STOPPED broadcast, so the test waits for it instead of
        // asserting at once.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(DataManager.getInstance().readContent(Constants.Companion.getVPN_LEAF_LOGPATH())
                .endsWith("leaf stopped"));
    }

    @Test
    public void engineCallsProtectSocketByName() {
        start(TEMPLATE);
        assertTrue(service.getLeafRunning());
        String log = DataManager.getInstance().readContent(Constants.Companion.getVPN_LEAF_LOGPATH());
        // The last log line must record a protectSocket call with a numeric argument and a false
        // result.
        assertTrue(log, log.matches("(?s).*\nprotectSocket\\(\\d+\\) = false$"));
    }

    @Test
    public void pingGetsPongOnlyWhileEngineRuns() {
        app.sendBroadcast(new Intent(Constants.Companion.getVPN_CTL_PING()));
        // One looper pass would deliver any PONG; with no engine running none comes, so received
        // stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        start(TEMPLATE);
        app.sendBroadcast(new Intent(Constants.Companion.getVPN_CTL_PING()));
        await(Constants.Companion.getVPN_CTL_PONG());
    }

    @Test
    public void startErrorsAreBroadcastWithCode() {
        DataManager.getInstance().saveContent(Constants.Companion.getVPN_TEMP_CONF(), TEMPLATE);
        ShadowVpnService.setPrepareResult(new Intent());
        controller.startCommand(0, 1);
        // Waits half a second so that a wrong start would have time to broadcast or start the
        // engine before the checks.
        LockSupport.parkNanos(500_000_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        assertFalse(service.getLeafRunning());

        ShadowVpnService.setPrepareResult(null);
        // An empty template gives START_ERR with CODE -999; a template without the tun-fd line
        // gives CODE 1.
        assertEquals(-999, startError(""));
        assertEquals(1, startError("[General]\nlogoutput = REPLACE-LEAF-LOG-FILE"));
    }

    @Test
    public void stopActionAndDestroyStopEngine() {
        start(TEMPLATE);
        // STOP_ACTION arrives as a start command (startId 2), not as a broadcast, and still ends
        // with STOPPED.
        controller.withIntent(new Intent(Constants.Companion.getVPN_CTL_STOP_ACTION())).startCommand(0, 2);
        await(Constants.Companion.getVPN_CTL_STOPPED());
        received.clear();
        start(TEMPLATE);
        // Destroying the service while its engine runs also stops the engine and broadcasts
        // STOPPED.
        controller.destroy();
        destroyed = true;
        await(Constants.Companion.getVPN_CTL_STOPPED());
    }

    private void start(String template) {
        DataManager.getInstance().saveContent(Constants.Companion.getVPN_TEMP_CONF(), template);
        controller.withIntent(new Intent(app, SimpleVpnService.class)).startCommand(0, 1);
        // A template without tun-fd is expected to fail, so startError waits for START_ERR
        // instead.
        if (template.contains("tun-fd")) {
            await(Constants.Companion.getVPN_CTL_STARTED());
        }
    }

    private int startError(String template) {
        received.clear();
        start(template);
        await(Constants.Companion.getVPN_CTL_START_ERR());
        // The test expects START_ERR to be the first broadcast after the clear.
        Intent error = received.get(0);
        await(Constants.Companion.getVPN_CTL_STOPPED());
        // getIntExtra gives 0 when CODE is absent, so neither expected code can match by default.
        return error.getIntExtra("CODE", 0);
    }

    private void await(String action) {
        idleUntil(() -> received.stream().anyMatch(intent -> action.equals(intent.getAction())));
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
