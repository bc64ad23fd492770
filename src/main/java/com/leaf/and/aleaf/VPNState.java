/*
 * Connection states of a VPN: invalid, disconnecting, connecting, connected, disconnected.
 */
package com.leaf.and.aleaf;

public enum VPNState {
    Invalid,
    Disconnecting,
    Connecting,
    Connected,
    Disconnected,
}
