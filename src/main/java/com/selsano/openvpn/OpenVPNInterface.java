package com.selsano.openvpn;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the settings of the TUN interface (addresses, routes, excluded networks, DNS servers,
 * disallowed apps) and applies them to a VpnService.Builder. Addresses and networks are numeric,
 * either "address/prefix" or "network mask" (IPv4).
 */
public class OpenVPNInterface {
    private String ip = null;
    private String ip6 = null;
    private final Set<String> routes = new LinkedHashSet<>();
    private final Set<String> excludedNetworks = new LinkedHashSet<>();
    private final Set<String> dnsServers = new LinkedHashSet<>();
    private final List<String> disallowedPackages;

    public OpenVPNInterface() {
        this(null);
    }

    public OpenVPNInterface(List<String> disallowedPackages) {
        this.disallowedPackages = disallowedPackages;
    }

    /**
     * Takes "address", "address/prefix" or "address mask"; an IPv6 address replaces the IPv6 one.
     */
    public void setIP(String ip) {
        String prefix = toPrefix(ip);
        if (prefix.contains(":"))
            ip6 = prefix;
        else
            this.ip = prefix;
    }

    public void addRoute(String route) {
        routes.add(toPrefix(route));
    }

    public void addExcludedNetwork(String ip, int prefix) {
        excludedNetworks.add(ip + "/" + prefix);
    }

    public void addDNS(String dns) {
        dnsServers.add(dns);
    }

    /**
     * The settings as text; getReopenStatus compares it with the service's last config.
     */
    public OpenVPNConfig config() {
        return new OpenVPNConfig("ip " + ip + "\nip6 " + ip6 + "\nroutes " + routes
                + "\nexcluded " + excludedNetworks + "\ndns " + dnsServers + "\ndisallowed " + disallowedPackages);
    }

    /**
     * Applies every setting to the builder. Answers null when there is no address to open.
     */
    public VpnService.Builder getBuilder(VpnService.Builder builder) {
        if (ip == null && ip6 == null)
            return null;
        try {
            if (ip != null)
                addAddress(builder, ip);
            if (ip6 != null)
                addAddress(builder, ip6);
            for (String route : routes) {
                String[] parts = route.split("/");
                int prefix = Integer.parseInt(parts[1]);
                builder.addRoute(mask(InetAddress.getByName(parts[0]), prefix), prefix);
            }
            // Excluded routes exist from Android 13 on; earlier versions route them through the tunnel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                for (String network : excludedNetworks) {
                    String[] parts = network.split("/");
                    builder.excludeRoute(new IpPrefix(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])));
                }
            }
            for (String dns : dnsServers)
                builder.addDnsServer(InetAddress.getByName(dns));
        } catch (UnknownHostException | IllegalArgumentException e) {
            // The builder refuses some addresses too, e.g. a loopback DNS server.
            Log.e("OpenVPNInterface", "Bad address: " + e.getMessage());
            return null;
        }
        if (disallowedPackages != null) {
            for (String packageName : disallowedPackages) {
                try {
                    if (!packageName.isEmpty())
                        builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("OpenVPNInterface", "Not installed: " + packageName);
                }
            }
        }
        return builder;
    }

    private static void addAddress(VpnService.Builder builder, String address) throws UnknownHostException {
        String[] parts = address.split("/");
        builder.addAddress(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
    }

    /**
     * "10.8.0.0 255.255.255.0" becomes "10.8.0.0/24"; "10.8.0.2" becomes "10.8.0.2/32" and an IPv6
     * address without prefix gets /128. A second part that is not a mask (a point-to-point peer)
     * gives /32.
     */
    static String toPrefix(String address) {
        String[] parts = address.trim().split("[ /]+");
        if (parts.length > 1 && parts[1].contains(".")) {
            try {
                byte[] mask = InetAddress.getByName(parts[1]).getAddress();
                int bits = 0;
                for (byte b : mask)
                    bits = (bits << 8) | (b & 0xff);
                int prefix = Integer.bitCount(bits);
                // Only a mask of leading ones is a netmask.
                return parts[0] + "/" + (bits == (prefix == 0 ? 0 : -1 << (32 - prefix)) ? prefix : 32);
            } catch (UnknownHostException e) {
                return parts[0] + "/32";
            }
        }
        if (parts.length > 1)
            return parts[0] + "/" + parts[1];
        return parts[0] + (parts[0].contains(":") ? "/128" : "/32");
    }

    /**
     * Clears the host bits, which VpnService.Builder.addRoute refuses.
     */
    private static InetAddress mask(InetAddress address, int prefix) throws UnknownHostException {
        byte[] bytes = address.getAddress();
        for (int i = 0; i < bytes.length; i++) {
            int keep = Math.max(0, Math.min(8, prefix - i * 8));
            bytes[i] &= (byte) (0xff << (8 - keep));
        }
        return InetAddress.getByAddress(bytes);
    }
}
