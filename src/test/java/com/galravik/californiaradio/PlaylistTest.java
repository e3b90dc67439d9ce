/*
 * Before each test a local HttpServer starts on a free port and serves one fixed M3U body at
 * /radio.m3u. Each test feeds a link to it through PlaylistExpander.expand and build, and checks
 * the Playlist that results. The server is stopped after each test. The second test asks for a
 * path that has no context, so its fetch fails.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The .m3u branch of PlaylistExpander.expand and its failed fetch (the stations' data and the
 * stand-in server use .pls links, which the playlist manager tests cover).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so runs never collide on a fixed one; base is
        // built from that chosen port once the server has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/radio.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the first entry carries an #EXTINF title. A blank line separates the two
                // URLs, so the parser must skip empty lines.
                byte[] body = ("#EXTM3U\n#EXTINF:-1,Main stream\nhttp://localhost/stream/a\n\n"
                        + "http://localhost/stream/b\n").getBytes("UTF-8");
                // The length is given up front, so the body goes out with a fixed Content-Length
                // rather than chunked.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void expandTurnsM3uLinkIntoLiveStreams() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "folder")
                .expand(new String[]{base + "/radio.m3u"}, new String[]{"Station"}, new String[]{"Live"}, new String[]{"playlist"})
                .build();

        // The blank line in the body yields no entry, so only the two URLs count.
        assertEquals(2, playlist.size());
        assertEquals("http://localhost/stream/a", playlist.getItem(0).uri);
        assertEquals("Main stream", playlist.getItem(0).title);
        // The second entry has no #EXTINF line, so its title falls back to the station name passed
        // to expand.
        assertEquals("Station", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());
    }

    @Test
    public void failedFetchBuildsNoPlaylist() {
        // Only /radio.m3u has a context, so HttpServer answers /missing.m3u with 404 and build
        // gives null.
        assertNull(new Playlist.PlaylistExpander("id", "folder")
                .expand(new String[]{base + "/missing.m3u"}, new String[]{"Station"}, new String[]{"Live"}, new String[]{"playlist"})
                .build());
    }
}
