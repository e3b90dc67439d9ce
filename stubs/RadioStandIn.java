/*
 * Serves playlist links, endless WAV streams, 7.html status lines, a file download and a plain
 * HTML page from one local HttpServer. station.wav is read once for its bitrate, title and sample
 * range. Each stream connection updates a shared per-name Mount (current, peak and distinct client
 * addresses) under the mounts lock, and the status page reads that Mount.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the radio servers the stations play (Shoutcast v1 streams, their playlist links, their
 * 7.html status pages and downloadable audio files), which can't be had here. It serves on this machine
 * (localhost) the one audio file shipped next to it, stubs/station.wav:
 * <ul>
 * <li>{@code GET /playlist/<name>.pls} and {@code /playlist/<name>.m3u}: a playlist naming the two streams
 * {@code /stream/<name>} and {@code /stream/<name>-2};</li>
 * <li>{@code GET /stream/<name>}: the file as an endless stream; each open connection is a listener;</li>
 * <li>{@code GET /stream/<name>/7.html}: the status line
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}, every value
 * from this server's state (open streams, the most there have been, {@link #MAX_LISTENERS}, distinct client
 * addresses, the file's bitrate, the current song title);</li>
 * <li>{@code GET /files/<name>.wav}: the file as a download;</li>
 * <li>{@code GET /html/<anything>}: an HTML page that is neither audio nor a status line;</li>
 * <li>anything else: 404.</li>
 * </ul>
 * Start it from the project root with {@code java stubs/RadioStandIn.java [port]} (default {@link #PORT}),
 * or in a test with {@link #start(int)}.
 */
public final class RadioStandIn {
    /** The port the station data points at (http://localhost:8765). */
    public static final int PORT = 8765;
    /** The most listeners one stream takes at once; more are refused. */
    public static final int MAX_LISTENERS = 32;
    /** The audio file served, relative to the project root. */
    static final Path AUDIO = Paths.get("stubs", "station.wav");

    /** The state of one stream {@code /stream/<name>}. */
    private static final class Mount {
        int current;
        int peak;
        final Set<String> clients = new HashSet<>();
    }

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<String, Mount> mounts = new HashMap<>();
    private final byte[] wav;
    private int dataStart;
    private int dataEnd;
    private int bitrate;
    private volatile String songTitle = "";
    private volatile int streamStatus;

    private RadioStandIn(int port) throws IOException {
        wav = Files.readAllBytes(AUDIO);
        readWavHeader();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
    }

    /** Starts a server on {@code port} (0: any free port). */
    public static RadioStandIn start(int port) throws IOException {
        RadioStandIn radio = new RadioStandIn(port);
        radio.server.start();
        radio.streamStatus = 1;
        return radio;
    }

    public void stop() {
        streamStatus = 0;
        server.stop(0);
        threads.shutdownNow();
    }

    /** {@code http://localhost:<port>}, without a trailing slash. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The bitrate of the served file in kbps, as the status page reports it. */
    public int bitrate() {
        return bitrate;
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    /** Walks the RIFF chunks: fmt gives the bitrate, LIST/INFO/INAM the song title, data the samples. */
    private void readWavHeader() {
        for (int at = 12; at + 8 <= wav.length; ) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = intAt(at + 4);
            int body = at + 8;
            if (id.equals("fmt ")) {
                bitrate = intAt(body + 8) * 8 / 1000;
            } else if (id.equals("LIST") && new String(wav, body, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                for (int sub = body + 4; sub + 8 <= body + size; sub += 8 + ((intAt(sub + 4) + 1) & ~1)) {
                    if (new String(wav, sub, 4, StandardCharsets.US_ASCII).equals("INAM")) {
                        songTitle = new String(wav, sub + 8, intAt(sub + 4), StandardCharsets.UTF_8).replace("\0", "");
                    }
                }
            } else if (id.equals("data")) {
                dataStart = body;
                dataEnd = Math.min(body + size, wav.length);
            }
            at = body + ((size + 1) & ~1);
        }
    }

    private int intAt(int at) {
        return (wav[at] & 0xff) | (wav[at + 1] & 0xff) << 8 | (wav[at + 2] & 0xff) << 16 | (wav[at + 3] & 0xff) << 24;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/playlist/") && (path.endsWith(".pls") || path.endsWith(".m3u"))) {
                String name = path.substring(10, path.length() - 4);
                String first = baseUrl() + "/stream/" + name;
                String second = first + "-2";
                String text = path.endsWith(".pls")
                        ? "[playlist]\nNumberOfEntries=2\nFile1=" + first + "\nTitle1=" + name + "\nLength1=-1\n"
                          + "File2=" + second + "\nTitle2=" + name + "-2\nLength2=-1\nVersion=2\n"
                        : "#EXTM3U\n" + first + "\n" + second + "\n";
                send(exchange, 200, path.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl", text);
            } else if (path.startsWith("/stream/") && path.endsWith("/7.html")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body>" + statusLine(path.substring(8, path.length() - 7)) + "</body></html>");
            } else if (path.startsWith("/stream/") && path.length() > 8) {
                stream(exchange, path.substring(8));
            } else if (path.startsWith("/files/") && path.endsWith(".wav")) {
                send(exchange, 200, "audio/x-wav", wav);
            } else if (path.startsWith("/html/")) {
                send(exchange, 200, "text/html; charset=utf-8", "<html><body><p>This is not a stream.</p></body></html>");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private String statusLine(String name) {
        synchronized (mounts) {
            Mount mount = mounts.computeIfAbsent(name, n -> new Mount());
            return mount.current + "," + streamStatus + "," + mount.peak + "," + MAX_LISTENERS + ","
                    + mount.clients.size() + "," + bitrate + "," + songTitle;
        }
    }

    /** Sends the header once (sizes at their maximum, as the stream has no end), then the samples in a loop. */
    private void stream(HttpExchange exchange, String name) throws IOException {
        Mount mount;
        synchronized (mounts) {
            mount = mounts.computeIfAbsent(name, n -> new Mount());
            if (mount.current < MAX_LISTENERS) {
                mount.current++;
                mount.peak = Math.max(mount.peak, mount.current);
                mount.clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            } else {
                mount = null;
            }
        }
        if (mount == null) {
            send(exchange, 503, "text/plain", "Server full");
            return;
        }
        try {
            byte[] header = Arrays.copyOf(wav, dataStart);
            Arrays.fill(header, 4, 8, (byte) 0xff);
            Arrays.fill(header, dataStart - 4, dataStart, (byte) 0xff);
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A Shoutcast v1 server answers a stream request with an ICY 200 OK status line and
            // icy- headers. Here a plain HTTP 200 with a WAV body, chunked because the length is
            // 0, is sent instead.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            long millis = (dataEnd - dataStart) * 8L / bitrate;
            while (true) {
                out.write(wav, dataStart, dataEnd - dataStart);
                out.flush();
                Thread.sleep(millis);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stopped.
        } finally {
            synchronized (mounts) {
                mount.current--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        RadioStandIn radio = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Radio stand-in serving " + radio.baseUrl() + " (song: " + radio.songTitle + "); Ctrl-C stops it.");
    }
}
