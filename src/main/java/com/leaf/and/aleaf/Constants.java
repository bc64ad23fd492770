/*
 * Holds the broadcast action strings that control the VPN service and resolves the service's
 * working files inside the app cache directory. All access goes through the single Companion
 * instance. Its path getters read mContext, so setContext must be called first or they throw a
 * NullPointerException.
 */
package com.leaf.and.aleaf;

import android.content.Context;

import java.io.File;

public final class Constants {
    /**
     * This is the only instance, because the Companion constructor is private.
     */
    public static final Companion Companion = new Companion();
    /**
     * Intent action strings for the ping/pong, started, stop, stopped and start-error broadcasts
     * exchanged with the VPN service.
     */
    private static final String VPN_CTL_PING = "leaf_vpn_vpn_ctl_ping";
    private static final String VPN_CTL_PONG = "leaf_vpn_vpn_ctl_pong";
    private static final String VPN_CTL_STARTED = "leaf_vpn_vpn_ctl_started";
    private static final String VPN_CTL_STOP_ACTION = "leaf_vpn_vpn_ctl_stop_action";
    private static final String VPN_CTL_STOP = "leaf_vpn_vpn_ctl_stop";
    private static final String VPN_CTL_STOPPED = "leaf_vpn_vpn_ctl_stopped";
    private static final String VPN_CTL_START_ERR = "leaf_vpn_vpn_start_err";

    /**
     * Bare file names; the path getters place them under the cache directory.
     */
    private static final String VPN_LEAF_NAME = "leaf_name.txt";
    private static final String VPN_TEMP_CONF = "vpn_conf.conf";
    private static final String VPN_LEAF_CONF = "leaf.conf";
    private static final String VPN_LEAF_LOGPATH = "leaf.log";

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only one Companion exists, so the context set last is the one every caller's path
         * getters use.
         */
        private Context mContext;

        /**
         * Must run before any path getter; the service calls it at the start of each launch.
         */
        public void setContext(Context context) {
            mContext = context;
        }

        public final String getVPN_CTL_PING() {
            return VPN_CTL_PING;
        }

        public final String getVPN_CTL_PONG() {
            return VPN_CTL_PONG;
        }

        public final String getVPN_CTL_STARTED() {
            return VPN_CTL_STARTED;
        }

        public final String getVPN_CTL_START_ERR() {
            return VPN_CTL_START_ERR;
        }
        public final String getVPN_CTL_STOP() {
            return VPN_CTL_STOP;
        }
        public final String getVPN_CTL_STOPPED() {
            return VPN_CTL_STOPPED;
        }
        public final String getVPN_CTL_STOP_ACTION() {
            return VPN_CTL_STOP_ACTION;
        }

        /**
         * Rebuilds the path on every call from the current context's cache directory. For example,
         * leaf_name.txt becomes cacheDir/leaf_name.txt.
         */
        public String getVPN_LEAF_NAME() {
            File file = new File(mContext.getCacheDir(), VPN_LEAF_NAME);
            return file.getAbsolutePath();
        }

        public String getVPN_TEMP_CONF() {
            File file = new File(mContext.getCacheDir(), VPN_TEMP_CONF);
            return file.getAbsolutePath();
        }

        public String getVPN_LEAF_CONF() {
            File file = new File(mContext.getCacheDir(), VPN_LEAF_CONF);
            return file.getAbsolutePath();
        }

        public String getVPN_LEAF_LOGPATH() {

            File file = new File(mContext.getCacheDir(), VPN_LEAF_LOGPATH);
            return file.getAbsolutePath();
        }
    }
}
