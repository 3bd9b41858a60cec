package com.selsano.openvpn;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Runs the IPSec engine, an executable shipped in the app's native library dir. It reports over
 * the management socket it is given, like the OpenVPN engine.
 */
public class IPSecInstance extends OpenVPNInstance {
    public IPSecInstance(Context context, OpenVPNService service) {
        super(context, service);
    }

    @Override
    protected String engineName() {
        return "libipsecexec.so";
    }

    @Override
    protected List<String> arguments(String configPath, String socketName) {
        return Arrays.asList("--config", configPath, "--management", socketName);
    }
}
