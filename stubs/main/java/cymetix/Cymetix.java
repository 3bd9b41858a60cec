// Stand-in for the Shadowsocks engine library (cymetix), which no registry serves. It carries
// only what ShadowSocksVPNInstance calls: a tunnel that stays connected until disconnected and
// takes packets without sending them anywhere.
package cymetix;

public abstract class Cymetix {
    public static class Tunnel {
        private volatile boolean connected = true;

        public boolean isConnected() {
            return connected;
        }

        public long write(byte[] packet) throws Exception {
            if (!connected)
                throw new Exception("tunnel disconnected");
            return packet.length;
        }

        public void disconnect() {
            connected = false;
        }
    }

    public static Tunnel connectShadowsocksTunnel(String host, long port, String password, String cipher,
                                                  OutlineHandler handler) throws Exception {
        return new Tunnel();
    }
}
