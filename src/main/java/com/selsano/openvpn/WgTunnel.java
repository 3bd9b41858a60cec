package com.selsano.openvpn;

import com.wireguard.android.backend.Tunnel;

/**
 * The WireGuard tunnel of OpenVPNService. The backend reports state changes to it, and it hands
 * them on to the listener.
 */
public class WgTunnel implements Tunnel {
    public interface StateChangeListener {
        void onStateChanged(Tunnel.State state);
    }

    private final StateChangeListener listener;

    public WgTunnel(StateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public String getName() {
        return "wg0";
    }

    @Override
    public void onStateChange(Tunnel.State newState) {
        listener.onStateChanged(newState);
    }
}
