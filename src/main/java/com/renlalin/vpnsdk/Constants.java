package com.renlalin.vpnsdk;

public class Constants {
    /**
     * Key prefix of the stored account; Preferences appends the domain suffix, "_IV" and "_KEY".
     */
    public static final String ACCOUNT_DETAILS = "ACCOUNT_DETAILS";
    /**
     * Latency in milliseconds that stands for an unreachable server.
     */
    public static final double MAX_LATENCY = 9999;
    /**
     * Process name of the VPN service when another app built on this SDK runs it.
     */
    public static final String PROCESS_NAME = "com.selsano.openvpn";
}
