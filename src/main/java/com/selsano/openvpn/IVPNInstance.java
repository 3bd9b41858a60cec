package com.selsano.openvpn;

import java.io.IOException;

/**
 * One VPN engine run by OpenVPNService.
 */
public interface IVPNInstance {
    /**
     * True when the engine is there to be started.
     */
    boolean initialized();

    boolean isRunning();

    /**
     * Starts the engine with the config; socketName is the management socket it reports to, or
     * null for an engine that reports by itself.
     */
    void start(OpenVPNConfig config, String socketName) throws IOException;

    void stop();
}
