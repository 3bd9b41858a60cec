package com.selsano.openvpn;

/**
 * A named thread running one part of a VPN session.
 */
public class VPNThread extends Thread {
    public VPNThread(Runnable runnable, String name) {
        super(runnable, name);
    }
}
