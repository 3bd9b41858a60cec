/*
 * Starts the engine as a child process. start writes the config file, launches the executable with
 * LD_LIBRARY_PATH set to its own directory, and drains its output to the log on a VPNThread. The
 * Process is kept so isRunning and stop can act on it; subclasses change only engineName and
 * arguments.
 */
package com.selsano.openvpn;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the OpenVPN engine, an executable shipped in the app's native library dir, with the config
 * written to the cache dir. The engine connects to the management socket and is driven from there.
 */
public class OpenVPNInstance implements IVPNInstance {
    protected final Context context;
    private Process process = null;

    public OpenVPNInstance(Context context, OpenVPNService service) {
        this.context = context;
    }

    /**
     * Also names the config file and the log tag, so each engine subclass gets its own.
     */
    protected String engineName() {
        return "libovpnexec.so";
    }

    protected List<String> arguments(String configPath, String socketName) {
        // The engine connects as a client to socketName, asks for the login over it, and waits for
        // a hold release before connecting.
        return Arrays.asList("--config", configPath, "--management", socketName, "unix",
                "--management-client", "--management-query-passwords", "--management-hold");
    }

    private File engine() {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        // Null when the app has no native library dir, which makes initialized false.
        return dir == null ? null : new File(dir, engineName());
    }

    @Override
    public boolean initialized() {
        File engine = engine();
        return engine != null && engine.exists();
    }

    @Override
    public boolean isRunning() {
        if (process == null)
            return false;
        try {
            // exitValue throws while the process is alive, so the exception means it is running.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    @Override
    public void start(OpenVPNConfig config, String socketName) throws IOException {
        // For example libovpnexec.so.conf in the cache dir, overwritten on every start.
        File configFile = new File(context.getCacheDir(), engineName() + ".conf");
        FileOutputStream out = new FileOutputStream(configFile);
        out.write(config.getConfig().getBytes(StandardCharsets.UTF_8));
        out.close();

        List<String> command = new ArrayList<>();
        // engine() is null without a native library dir, so check initialized first.
        command.add(engine().getPath());
        command.addAll(arguments(configFile.getPath(), socketName));
        // Merging stderr into stdout lets the single reader below drain both.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("LD_LIBRARY_PATH", engine().getParent());
        final Process started = builder.start();
        // Only the newest process is kept; start does not stop one that is already running.
        process = started;

        // The engine's own output goes to the log; reading it keeps the engine from blocking.
        new VPNThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null)
                        Log.d(engineName(), line);
                } catch (IOException e) {
                    Log.d(engineName(), "Output closed");
                }
            }
        }, engineName()).start();
    }

    @Override
    public void stop() {
        if (process != null)
            process.destroy();
    }
}
