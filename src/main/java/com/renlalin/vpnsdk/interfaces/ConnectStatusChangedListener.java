/*
 * Single callback that receives an OpenVPNState when the status changes.
 */
package com.renlalin.vpnsdk.interfaces;

import com.selsano.openvpn.OpenVPNState;

public interface ConnectStatusChangedListener {
    void onStatusChanged(OpenVPNState openVPNState);
}
