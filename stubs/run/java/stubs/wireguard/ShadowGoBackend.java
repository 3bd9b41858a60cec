// Stand-in for the WireGuard device: GoBackend's native library cannot load on the JVM. This
// Robolectric shadow keeps one tunnel's state, tells the tunnel when it changes, and counts the
// bytes that pass while the tunnel is up (a steady 1 Mbit/s in, half of that out).
package stubs.wireguard;

import android.content.Context;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    private static final long BYTES_IN_PER_MS = 125;

    private Tunnel currentTunnel;
    private Config currentConfig;
    private long upSince;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel != null && tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Implementation
    protected synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE)
            state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == current)
            return current;
        if (state == Tunnel.State.UP) {
            if (config == null)
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (currentTunnel != null)
                setState(currentTunnel, Tunnel.State.DOWN, null);
            currentTunnel = tunnel;
            currentConfig = config;
            upSince = System.currentTimeMillis();
        } else {
            currentTunnel = null;
            currentConfig = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    /**
     * Bytes received since the tunnel came up, shared over its peers.
     */
    @Implementation
    protected synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = ReflectionHelpers.callConstructor(Statistics.class);
        if (tunnel == null || tunnel != currentTunnel || currentConfig.getPeers().isEmpty())
            return statistics;
        long rx = (System.currentTimeMillis() - upSince) * BYTES_IN_PER_MS / currentConfig.getPeers().size();
        for (Peer peer : currentConfig.getPeers()) {
            ReflectionHelpers.callInstanceMethod(statistics, "add",
                    ClassParameter.from(Key.class, peer.getPublicKey()),
                    ClassParameter.from(long.class, rx),
                    ClassParameter.from(long.class, rx / 2),
                    ClassParameter.from(long.class, upSince));
        }
        return statistics;
    }
}
