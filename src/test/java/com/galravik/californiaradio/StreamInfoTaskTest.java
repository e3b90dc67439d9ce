/*
 * Each test starts RadioStandIn on a free port and runs StreamInfoTask against it, recording the
 * listener's callbacks in calls. fetch polls the main looper until a ShoutcastInfo arrives or 20 s
 * pass. The three tests cover a live status page, a refused connection and a page that is not a
 * status line.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private RadioStandIn radio;
    /** What the listener got, in order: onError's url and code, then onResult's info. */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startRadio() throws Exception {
        radio = RadioStandIn.start(0);
    }

    @After
    public void stopRadio() {
        radio.stop();
    }

    @Test
    public void readsTheStatusTheServerComputed() throws Exception {
        // The title contains a comma. Since the song title is the last field of the status line,
        // this checks that it is read whole.
        radio.setSongTitle("Night Drive, Part 2");
        // Two open connections from the same address give current 2, peak 2 and unique 1.
        HttpURLConnection first = listen(radio.baseUrl() + "/stream/x");
        HttpURLConnection second = listen(radio.baseUrl() + "/stream/x");

        // The values asserted below can only come from /stream/x/7.html, the one path that reports
        // the mount x.
        fetch(radio.baseUrl() + "/stream/x/");

        first.disconnect();
        second.disconnect();
        // One call only means no onError came before onResult.
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(2, info.currentListeners);
        // start sets the stream status to 1.
        assertEquals(1, info.status);
        assertEquals(2, info.peakListeners);
        assertEquals(RadioStandIn.MAX_LISTENERS, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(radio.bitrate(), info.bitrate);
        assertEquals("Night Drive, Part 2", info.getSongTitle());
    }

    @Test
    public void noServerReportsTheUrlThenTheEmptyInfo() throws Exception {
        int port;
        // The socket is bound and at once closed, so the port was free a moment ago and nothing
        // listens on it; connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/stream/x";
        fetch(url);
        // Expected order: onError's URL and code -1, then the empty info. assertSame shows that
        // empty() hands back one shared instance.
        assertEquals(Arrays.asList(url, -1, ShoutcastInfo.empty()), calls);
        assertSame(ShoutcastInfo.empty(), calls.get(2));
    }

    @Test
    public void pageThatIsNotAStatusLineReportsTheUrlThenTheEmptyInfo() {
        String url = radio.baseUrl() + "/html/x";
        fetch(url);
        // A page that answers but holds no status line is reported with code -3.
        assertEquals(Arrays.asList(url, -3, ShoutcastInfo.empty()), calls);
        assertSame(ShoutcastInfo.empty(), calls.get(2));
    }

    private static HttpURLConnection listen(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Opening the input stream sends the request, and the stream handler counts the listener
        // until disconnect.
        connection.getInputStream();
        return connection;
    }

    /** Runs the task and lets the main looper deliver its calls, until onResult arrived. */
    private void fetch(String url) {
        new StreamInfoTask(new StreamInfoTask.AudioListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String failedUrl, int code) {
                calls.add(failedUrl);
                calls.add(code);
            }
        }).execute(url);
        // The loop ends only once the last entry is a ShoutcastInfo, so an onError alone does not
        // stop the wait.
        long deadline = System.currentTimeMillis() + 20000;
        while (!(calls.size() > 0 && calls.get(calls.size() - 1) instanceof ShoutcastInfo)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
