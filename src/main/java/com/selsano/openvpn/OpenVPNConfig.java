package com.selsano.openvpn;

/**
 * The text of a connection config: an OpenVPN config, a WireGuard config, or a Shadowsocks config
 * in JSON. Two configs are equal when their texts are.
 */
public class OpenVPNConfig {
    private final String config;

    public OpenVPNConfig(String config) {
        this.config = config;
    }

    public String getConfig() {
        return config;
    }

    public String getWGConfig() {
        return config;
    }

    public ShadowSocksConfig getShadowsocksConfig() {
        return ShadowSocksConfig.fromJSON(config);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OpenVPNConfig))
            return false;
        String other = ((OpenVPNConfig) o).config;
        return config == null ? other == null : config.equals(other);
    }

    @Override
    public int hashCode() {
        return config == null ? 0 : config.hashCode();
    }
}
