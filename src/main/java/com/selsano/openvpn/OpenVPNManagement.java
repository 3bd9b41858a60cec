/*
 * Serves one engine connection on a filesystem unix socket from a VPNThread, reading lines until
 * the stream ends or stop clears running. handleLine turns each notification into service calls or
 * a command to answer with. serve writes answers under the object's lock and attaches the TUN
 * descriptor from an OPENTUN request. lastState keeps the latest reported state, which updateState
 * rebroadcasts and stop clears.
 */
package com.selsano.openvpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Speaks the OpenVPN management interface with the engine over a unix socket in the cache dir:
 * the engine connects, reports states and byte counts, and asks for the login, the hold release
 * and the TUN settings, which go into the service's vpnInterface.
 */
public class OpenVPNManagement {
    private static final String TAG = "OpenVPNManagement";

    private final String socketPath;
    private final OpenVPNService service;
    private final AuthData auth;

    private LocalSocket bindSocket;
    private LocalServerSocket serverSocket;
    private LocalSocket socket;
    /**
     * Volatile because stop may run on a different thread from the read loop that checks it.
     */
    private volatile boolean running = false;
    private String lastState = null;
    /**
     * Set by answerNeed inside the synchronized handleLine, then sent and closed by serve under
     * the same lock.
     */
    private ParcelFileDescriptor fdToSend = null;

    public OpenVPNManagement(String cacheDir, OpenVPNService service, AuthData auth) {
        this(cacheDir, service, auth, "mgmtsocket");
    }

    public OpenVPNManagement(String cacheDir, OpenVPNService service, AuthData auth, String socketName) {
        // For example, the cache dir plus "/mgmtsocket" with the default name.
        this.socketPath = cacheDir + File.separator + socketName;
        this.service = service;
        this.auth = auth;
    }

    /**
     * The path of the socket the engine connects to.
     */
    public String socketName() {
        return socketPath;
    }

    /**
     * Opens the socket and serves the engine on its own thread.
     */
    public void run() throws IOException {
        // Removes a socket file left from an earlier run, since binding to an existing path fails.
        new File(socketPath).delete();
        bindSocket = new LocalSocket();
        bindSocket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
        serverSocket = new LocalServerSocket(bindSocket.getFileDescriptor());
        running = true;
        // A name of its own, so a replaced management ending late does not end the new session.
        final String threadName = "Management" + System.identityHashCode(this);
        // Registered before the thread starts, and unregistered only after serve returns.
        service.registerThread(threadName);
        new VPNThread(new Runnable() {
            @Override
            public void run() {
                serve();
                service.unregisterThread(threadName);
            }
        }, threadName).start();
    }

    private void serve() {
        try {
            // Blocks until the engine connects; only this one connection is ever accepted.
            socket = serverSocket.accept();
            OutputStream out = socket.getOutputStream();
            // Turns on real-time state notifications and byte counts every 2 seconds.
            out.write("state on\nbytecount 2\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while (running && (line = reader.readLine()) != null) {
                String answer = handleLine(line);
                if (answer == null)
                    continue;
                synchronized (this) {
                    if (fdToSend != null)
                        socket.setFileDescriptorsForSend(new FileDescriptor[]{fdToSend.getFileDescriptor()});
                    out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    if (fdToSend != null) {
                        socket.setFileDescriptorsForSend(null);
                        // The engine holds its own copy of the descriptor now.
                        fdToSend.close();
                        fdToSend = null;
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Management ended: " + e.getMessage());
        }
        // Runs however the loop ended, so the sockets close and lastState clears.
        stop();
    }

    /**
     * Handles one line from the engine and answers the command to send back, or null.
     */
    synchronized String handleLine(String line) {
        Log.d(TAG, line);
        if (line.startsWith(">STATE:")) {
            // Skips ">STATE:" (7 chars); ">STATE:123,CONNECTED,SUCCESS" gives fields[1] =
            // "CONNECTED".
            String[] fields = line.substring(7).split(",");
            if (fields.length > 1) {
                lastState = fields[1];
                service.sendStatusBroadcast(fields[1]);
            }
        } else if (line.startsWith(">BYTECOUNT:")) {
            // Skips ">BYTECOUNT:" (11 chars); ">BYTECOUNT:1024,2048" reports 1024 in and 2048 out.
            String[] counts = line.substring(11).split(",");
            service.sendByteCount(Long.parseLong(counts[0].trim()), Long.parseLong(counts[1].trim()));
        } else if (line.startsWith(">HOLD:")) {
            return "hold release";
        } else if (line.startsWith(">PASSWORD:Need '")) {
            // Takes the text after ">PASSWORD:Need '" (16 chars) up to the closing quote. For
            // 'Auth', the answer is two commands: username 'Auth' "name" and password 'Auth'
            // "secret".
            String type = line.substring(16, line.indexOf('\'', 16));
            return "username '" + type + "' " + escape(auth.getUsername())
                    + "\npassword '" + type + "' " + escape(auth.getPassword());
        } else if (line.startsWith(">NEED-OK:Need '")) {
            String need = line.substring(15, line.indexOf('\'', 15));
            int msg = line.indexOf("MSG:");
            return "needok '" + need + "' " + answerNeed(need, msg < 0 ? "" : line.substring(msg + 4));
        }
        return null;
    }

    private String answerNeed(String need, String message) {
        switch (need) {
            case "PERSIST_TUN_ACTION":
                // The service's answer goes back verbatim.
                return service.getReopenStatus();
            case "OPENTUN":
                fdToSend = service.openTUN();
                // Without a descriptor, the engine is told cancel.
                return fdToSend == null ? "cancel" : "ok";
            case "IFCONFIG":
            case "IFCONFIG6":
                // IPv4 and IPv6 settings both go through setIP, which sorts them by whether they
                // contain a colon.
                service.vpnInterface.setIP(message);
                break;
            case "ROUTE":
            case "ROUTE6":
                service.vpnInterface.addRoute(message);
                break;
            case "DNSSERVER":
            case "DNS6SERVER":
                service.vpnInterface.addDNS(message.trim());
                break;
        }
        // The settings cases and any unknown need are answered ok.
        return "ok";
    }

    private static String escape(String value) {
        if (value == null)
            value = "";
        // Null becomes "", and backslashes and quotes are escaped: a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Broadcasts the last state the engine reported; true when there was one to answer with.
     */
    public boolean updateState() {
        // Null before the first state line, and again after stop.
        if (lastState == null)
            return false;
        service.sendStatusBroadcast(lastState);
        return true;
    }

    public void stop() {
        // Clearing running stops the loop at its next check, and closing the sockets ends the
        // connection.
        running = false;
        lastState = null;
        try {
            if (socket != null)
                socket.close();
            if (serverSocket != null)
                serverSocket.close();
            if (bindSocket != null)
                bindSocket.close();
        } catch (IOException e) {
            Log.d(TAG, "Close failed: " + e.getMessage());
        }
    }
}
