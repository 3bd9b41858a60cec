package com.selsano.openvpn;

/**
 * States broadcast by OpenVPNService and reported by the OpenVPN management interface. The level
 * tells how far a connection has come: 0 not connected, 1 reaching the server, 2 setting up the
 * session, 3 connected.
 */
public enum OpenVPNState {
    NOT_CONNECTED(0),
    DISCONNECTED(0),
    FINISHED(0),
    EXITING(0),
    FAILED(0),
    CONNECTING(1),
    WAIT(1),
    RESOLVE(1),
    TCP_CONNECT(1),
    RECONNECTING(1),
    AUTH(2),
    AUTH_PENDING(2),
    GET_CONFIG(2),
    ASSIGN_IP(2),
    ADD_ROUTES(2),
    CONNECTED(3);

    private final int level;

    OpenVPNState(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * A null or unknown status reads as NOT_CONNECTED.
     */
    public static OpenVPNState fromString(String status) {
        if (status != null) {
            for (OpenVPNState state : values()) {
                if (state.name().equals(status))
                    return state;
            }
        }
        return NOT_CONNECTED;
    }
}
