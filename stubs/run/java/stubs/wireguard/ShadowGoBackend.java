// Stand-in for the WireGuard device: GoBackend's native library cannot load on the JVM. This
// Robolectric shadow keeps one tunnel's state and tells the tunnel when it changes. No traffic
// passes through it, so each peer's received and sent counts are zero.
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
    private Tunnel currentTunnel;
    private Config currentConfig;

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
        } else {
            currentTunnel = null;
            currentConfig = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    /**
     * Each peer of the tunnel that is up, with nothing received or sent.
     */
    @Implementation
    protected synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = ReflectionHelpers.callConstructor(Statistics.class);
        if (tunnel == null || tunnel != currentTunnel)
            return statistics;
        for (Peer peer : currentConfig.getPeers()) {
            ReflectionHelpers.callInstanceMethod(statistics, "add",
                    ClassParameter.from(Key.class, peer.getPublicKey()),
                    ClassParameter.from(long.class, 0L),
                    ClassParameter.from(long.class, 0L),
                    ClassParameter.from(long.class, 0L));
        }
        return statistics;
    }
}
