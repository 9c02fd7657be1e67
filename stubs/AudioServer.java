// Stand-in for the audio server the app's remote tracks come from (not the real server): serves generated
// WAV files, an m3u playlist, a live stream and a SHOUTcast-style status page computed from its own state.
// Loopback only. Run: java stubs/AudioServer.java [port]   (default 18765)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class AudioServer {
    static final String[] SONGS = {"Remote one", "Remote two"};
    static final long START = System.currentTimeMillis();
    static int listeners, peak;
    static final Set<String> unique = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", AudioServer::handle);
        server.start();
        System.out.println("AudioServer on http://localhost:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = "http://localhost:" + ex.getLocalAddress().getPort();
        try {
            if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                send(ex, "audio/wav", tone(Math.floorMod(path.hashCode(), 5) * 110 + 330));
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                int current, peakNow, uniqueNow;
                synchronized (AudioServer.class) {
                    current = listeners;
                    peakNow = peak;
                    uniqueNow = unique.size();
                }
                // The status, max listeners and bitrate fields are fixed at 1, 32 and 128 here,
                // while a SHOUTcast server reports its source state and configured values. Only
                // the listener counts and the song come from this server's own state.
                send(ex, "text/html", ("<html><body>" + current + ",1," + peakNow + ",32," + uniqueNow + ",128,"
                        + song() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (int i = 0; i < SONGS.length; i++) {
                    m3u.append("#EXTINF:-1,").append(SONGS[i]).append('\n').append(base).append("/audio/")
                            .append(i == 0 ? "one" : "two").append(".wav\n");
                }
                send(ex, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(ex, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    // The song on air changes every 30 seconds
    static String song() {
        return SONGS[(int) ((System.currentTimeMillis() - START) / 30000 % SONGS.length)];
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // A live stream: a WAV tone in real time for at most a minute, counted as a listener while it runs
    static void stream(HttpExchange ex) throws IOException {
        synchronized (AudioServer.class) {
            peak = Math.max(peak, ++listeners);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeHeader(header, 60 * 16000);
            out.write(header.toByteArray());
            for (int i = 0; i < 60; i++) {
                byte[] second = tone(song().equals(SONGS[0]) ? 440 : 550);
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (AudioServer.class) {
                listeners--;
            }
        }
    }

    // One second of a sine tone, 8 kHz mono 16-bit PCM
    static byte[] tone(int hz) {
        int rate = 8000, samples = rate;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeHeader(wav, samples * 2);
        for (int i = 0; i < samples; i++) {
            writeInt(wav, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000), 2);
        }
        return wav.toByteArray();
    }

    static void writeHeader(ByteArrayOutputStream wav, int dataSize) {
        int rate = 8000;
        writeAscii(wav, "RIFF");
        writeInt(wav, 36 + dataSize, 4);
        writeAscii(wav, "WAVEfmt ");
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 1, 2);
        writeInt(wav, rate, 4);
        writeInt(wav, rate * 2, 4);
        writeInt(wav, 2, 2);
        writeInt(wav, 16, 2);
        writeAscii(wav, "data");
        writeInt(wav, dataSize, 4);
    }

    static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
