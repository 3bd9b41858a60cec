package com.renlalin.vpnsdk;

public class Constants {
    /**
     * Key prefix of the stored account; Preferences appends the domain suffix, "_IV" and "_KEY".
     */
    public static final String ACCOUNT_DETAILS = "ACCOUNT_DETAILS";
    /**
     * Process name of the VPN service when another app built on this SDK runs it.
     */
    public static final String PROCESS_NAME = "com.selsano.openvpn";
}
