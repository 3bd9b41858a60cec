/*
 * Moves packets between the TUN opened by OpenVPNService and a Shadowsocks tunnel from Cymetix,
 * all on one VPNThread. start opens the TUN in blocking mode and connects the tunnel with a
 * handler that writes each packet from the server to the TUN. It then broadcasts CONNECTED and
 * loops, reading packets from the TUN and writing them to the tunnel until the tunnel stops. stop
 * tears down both. The tun and tunnel fields are shared between that thread and whoever calls stop
 * or isRunning.
 */
package com.selsano.openvpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import cymetix.Cymetix;
import cymetix.OutlineHandler;

/**
 * Runs the Shadowsocks engine between the TUN and the server: packets read from the TUN go to the
 * engine, and the engine's answers are written back to the TUN through an OutlineHandler.
 */
public class ShadowSocksVPNInstance implements IVPNInstance {
    private final OpenVPNService service;
    private ParcelFileDescriptor tun = null;
    /**
     * volatile so the packet loop on the VPN thread sees the null that stop writes from another
     * thread.
     */
    private volatile Cymetix.Tunnel tunnel = null;

    public ShadowSocksVPNInstance(Context context, OpenVPNService service) {
        this.service = service;
    }

    /**
     * The address of the TUN.
     */
    public String getIp() {
        return "10.111.222.1/24";
    }

    @Override
    public boolean initialized() {
        return true;
    }

    @Override
    public boolean isRunning() {
        // False before the connect finishes and after stop clears the field, which ends the packet
        // loop.
        return tunnel != null && tunnel.isConnected();
    }

    @Override
    public void start(final OpenVPNConfig config, String socketName) {
        new VPNThread(new Runnable() {
            @Override
            public void run() {
                ShadowSocksConfig ss = config.getShadowsocksConfig();
                // Blocking, so the packet loop below waits for packets.
                tun = service.openTUN(true);
                if (tun == null) {
                    service.sendStatusBroadcast(OpenVPNService.SERVICE_STATUS_FAILED);
                    return;
                }
                final FileOutputStream toTun = new FileOutputStream(tun.getFileDescriptor());
                try {
                    // A non-numeric port makes Long.parseLong throw inside this try, so it ends in
                    // the same failure broadcast as a refused connect.
                    tunnel = Cymetix.connectShadowsocksTunnel(ss.serverAddress, Long.parseLong(ss.serverPort),
                            ss.password, ss.method, new OutlineHandler() {
                                @Override
                                public long handleInput(byte[] bytes) throws Exception {
                                    toTun.write(bytes);
                                    return bytes.length;
                                }
                            });
                } catch (Exception e) {
                    Log.e("Shadowsocks", "Connect failed: " + e.getMessage());
                    // Closes the TUN opened above so a failed connect leaves no open descriptor.
                    stop();
                    service.sendStatusBroadcast(OpenVPNService.SERVICE_STATUS_FAILED);
                    return;
                }
                // Sent only after the tunnel exists, and before any packet is read from the TUN.
                service.sendStatusBroadcast("CONNECTED");

                FileInputStream fromTun = new FileInputStream(tun.getFileDescriptor());
                byte[] packet = new byte[32767];
                try {
                    int length;
                    // The loop ends when stop has run, when a read returns 0 or -1, or when a read
                    // or write throws. Only the first length bytes are copied, so the engine gets
                    // its own array while the buffer is reused for the next read.
                    while (isRunning() && (length = fromTun.read(packet)) > 0)
                        tunnel.write(Arrays.copyOf(packet, length));
                } catch (Exception e) {
                    Log.d("Shadowsocks", "Packet loop ended: " + e.getMessage());
                }
            }
        }, "Shadowsocks").start();
    }

    @Override
    public void stop() {
        if (tunnel != null)
            tunnel.disconnect();
        // Clearing the field makes isRunning false, so the loop exits after its current read
        // returns.
        tunnel = null;
        try {
            if (tun != null)
                tun.close();
        } catch (IOException e) {
            Log.d("Shadowsocks", "TUN close failed");
        }
        tun = null;
    }
}
