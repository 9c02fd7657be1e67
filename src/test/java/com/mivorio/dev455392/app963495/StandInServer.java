package com.mivorio.dev455392.app963495;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

// Runs stubs/AudioServer.java, the stand-in audio server, on loopback for the tests
public final class StandInServer {
    public static final String URL = "http://localhost:18765";
    private static Process process;

    public static synchronized String start() throws Exception {
        // If the port already answers, that server is reused and no process is started.
        if (!isUp()) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/AudioServer.java").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
            for (int i = 0; i < 200 && !isUp(); i++) {
                Thread.sleep(100);
            }
        }
        return URL;
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Cleared so a later start() launches a fresh process and a second stop() does
            // nothing.
            process = null;
        }
    }

    private static boolean isUp() {
        // Any server that accepts a connection on the port counts as up.
        try (Socket socket = new Socket("localhost", 18765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
