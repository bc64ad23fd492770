/*
 * Runs the native leaf proxy behind an Android VPN interface and reports its lifecycle through
 * broadcasts. A start command launches two threads. onStartVPN reads the config template, opens
 * the tun interface, fills in its file descriptor and the log path, and calls runLeaf.
 * onStartRuning polls until the native side reports running, then goes to the foreground and
 * broadcasts STARTED. A stop broadcast, a stop-action intent, a failed start or onDestroy each run
 * onStopVPN on a new thread. The starting and running flags are shared by these threads and the
 * receiver.
 */
package com.leaf.and.aleaf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import io.yy.module.leaf.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleVpnService extends VpnService {
    /**
     * Notification id passed to startForeground.
     */
    private   static int IGNITER_STATUS_NOTIFY_MSG_ID = 114514;
    /**
     * Set once leaf reports running and cleared on stop; PING gets a PONG only while this is true.
     */
    private AtomicBoolean running = new AtomicBoolean();
    /**
     * Set by onStartCommand. It is cleared when leaf is seen running, on an empty template, on a
     * nonzero runLeaf result, or by onStopVPN. It keeps the onStartRuning poll loop alive.
     */
    private AtomicBoolean starting = new AtomicBoolean();
    public class onStartVPN implements Runnable{

        @Override
        public void run() {
            // Must precede the path getters below, which read the context.
            Constants.Companion.setContext(getApplicationContext());
            DataManager dm = DataManager.getInstance();
            String name = dm.readContent(Constants.Companion.getVPN_LEAF_NAME());
            String temp = dm.readContent(Constants.Companion.getVPN_TEMP_CONF());

            // TextUtils.isEmpty also covers null, so both an unreadable and an empty template
            // report CODE -999. Clearing starting first lets the poller exit.
            if(TextUtils.isEmpty(temp)){
                starting.set(false);
                Intent intent = new Intent(Constants.Companion.getVPN_CTL_START_ERR());
                intent.putExtra("CODE", -999);
                sendBroadcast(intent);
                stopVpn();
                return;
            }
            ParcelFileDescriptor descriptor =
                    new Builder().setSession(name).
                            setMtu(1500).addAddress("10.255.0.1",30).addDnsServer("1.1.1.1").addRoute("0.0.0.0",0).establish();
            // Removes the previous run's log so leaf starts with a fresh file.
            File logFile = new File(getCacheDir(), "leaf.log");
            if(logFile.exists()) {
                logFile.delete();
            }
            // detachFd hands the raw descriptor number to leaf through the config text; the
            // ParcelFileDescriptor no longer closes it.
            String conf = temp.replace("REPLACE-ME-WITH-THE-FD",
                                String.valueOf(descriptor.detachFd())).replace("REPLACE-LEAF-LOG-FILE",logFile.getAbsolutePath());

            String confFilePath = Constants.Companion.getVPN_LEAF_CONF();
            // Keeps a copy of the filled config on disk; runLeaf receives the string itself.
            dm.saveContent(confFilePath,conf);
            try{
                int ret = runLeaf(conf);
                // Any nonzero result is broadcast as CODE before stopping.
                if (ret != 0){
                    starting.set(false);
                    Intent intent = new Intent(Constants.Companion.getVPN_CTL_START_ERR());
                    intent.putExtra("CODE", ret);
                    sendBroadcast(intent);
                    stopVpn();
                }
            }catch (Exception e){
                // An exception from runLeaf is reported as CODE 998.
                Intent intent = new Intent(Constants.Companion.getVPN_CTL_START_ERR());
                intent.putExtra("CODE", 998);
                sendBroadcast(intent);
                stopVpn();
            }
        }
    }

    public class onStartRuning implements Runnable{

        @Override
        public void run() {
            // Checks every 200 ms. It leaves without going foreground when starting is cleared by
            // a failed start or a stop.
            while (starting.get()){
                if(isLeafRunning()){
                    running.set(true);
                    starting.set(false);
                    startForegroundNotification(getString(R.string.notification_channel_id));
                    sendBroadcast(new Intent(Constants.Companion.getVPN_CTL_STARTED()));
                    break;
                }else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {

                    }
                }
            }
        }
    }
    public class onStopVPN implements Runnable{

        @Override
        public void run() {
            // Asks the native side to stop, then waits in 200 ms steps until it reports stopped
            // before clearing state.
            stopLeaf();
            while(isLeafRunning()){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {

                }
            }
            // Clearing both flags ends any poller still running and stops PONG replies.
            running.set(false);
            starting.set(false);
            sendBroadcast(new Intent(Constants.Companion.getVPN_CTL_STOPPED()));
            // Removes the foreground notification, then ends the service.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Runs on a new thread because onStopVPN blocks while polling, and callers include onReceive
     * and onDestroy on the main thread.
     */
    private void stopVpn() {
        new Thread(new onStopVPN()).start();
    }

    /**
     * STOP always triggers a stop. PING is answered only while running is true, so an unanswered
     * PING means leaf is not up.
     */
    public final class SimpleVpnServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }
            final String action = intent.getAction();

            if (Constants.Companion.getVPN_CTL_STOP().equals(action)) {
                stopVpn();
                return;
            }

            if (Constants.Companion.getVPN_CTL_PING().equals(action) && running.get()) {
                final Intent pong = new Intent(Constants.Companion.getVPN_CTL_PONG());
                sendBroadcast(pong);
            }
        }
    }
    private SimpleVpnServiceBroadcastReceiver broadcastReceiver = null;
    /**
     * Loads the native library before any native method can be called, and creates the receiver
     * that onCreate registers.
     */
    public SimpleVpnService() {
        System.loadLibrary("leafandroid");
        broadcastReceiver = new SimpleVpnServiceBroadcastReceiver();
    }
    private native int runLeaf(String config);
    private native boolean isLeafRunning();
    private native boolean stopLeaf();
    private native void setProtectSocketCallback(String funcName);

    @Override
    public void onCreate() {
        super.onCreate();
        // Register provided broadcast receiver to stop VPN service and ping/pong machanism
        IntentFilter intentFilter = new IntentFilter(Constants.Companion.getVPN_CTL_STOP());
        intentFilter.addAction(Constants.Companion.getVPN_CTL_PING());
        // Not exported, so other apps cannot stop the VPN or ping it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Starts the asynchronous stop, then unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVpn();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A non-null prepare result means the user has not yet granted VPN consent, so nothing
        // starts.
        if (VpnService.prepare(this) != null) {
            return START_NOT_STICKY;
        }
        if (intent != null && Constants.Companion.getVPN_CTL_STOP_ACTION().equals(intent.getAction())) {
            stopVpn();
            return START_NOT_STICKY;
        }
        starting.set(true);
        // Registered by name before leaf starts so native sockets can call protectSocket below.
        setProtectSocketCallback("protectSocket");
        new Thread(new onStartVPN()).start();
        new Thread(new onStartRuning()).start();
        // START_STICKY asks the system to restart the service if it is killed. A restart may bring
        // a null intent, which goes through the normal start path.
        return START_STICKY;
    }

    // Called by name from native code, registered through setProtectSocketCallback.
    @SuppressWarnings("unused")
    private boolean protectSocket(int fd) {
        return this.protect(fd);
    }

    /**
     * Builds an ongoing, non-cancelable service notification. The channel is created before
     * startForeground, as Android O and later require.
     */
    public void startForegroundNotification(String channelId){
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,channelId);

        notificationBuilder
                .setSmallIcon(R.drawable.ic_tile)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_starting_service))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                notificationBuilder.setShowWhen(true);
        notificationBuilder.setWhen(0);

        createNotificationChannel( channelId);
        Notification notification = notificationBuilder.build();
        startForeground(IGNITER_STATUS_NOTIFY_MSG_ID,notification);
    }

    /**
     * Channels exist only from Android O. Creating one with an existing id again does not
     * duplicate it.
     */
    private void createNotificationChannel( String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager =  getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }
    /**
     * Public wrapper around the native running check.
     */
    public boolean getLeafRunning(){
        return isLeafRunning();
    }
}
