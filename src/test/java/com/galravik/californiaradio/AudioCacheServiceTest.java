/*
 * Drives AudioCacheService the way the app does. An intent starts it, it asks for a worker
 * service, the test starts that worker by hand, then waits for the local broadcast that reports
 * the outcome. Each test gets its own RadioStandIn on a free port and its own list of received
 * broadcasts. Every service the test builds is kept so tearDown can destroy it before the server
 * stops. The download helper starts the cache, runs its worker and awaits DOWNLOADED, so other
 * tests can begin from a file already cached.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubs.RadioStandIn;

/** The cache jobs, through AudioCacheService's intents and the services it starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Ends in a dot, so action and extra names are built by appending, e.g. PACKAGE +
     * "extra.FROM_URI".
     */
    private static final String PACKAGE = "com.galravik.californiaradio.";
    private static final String FROM_URI = PACKAGE + "extra.FROM_URI";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order on the main looper and never cleared. await searches it from the
     * start, so an earlier broadcast of the same action also satisfies a later wait.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private RadioStandIn radio;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so every URI is built from radio.baseUrl().
        radio = RadioStandIn.start(0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        }
        filter.addAction(PACKAGE + "AudioCacheLoader.broadcast.LOADED");
        // Intents that carry the default category still match, since a filter must list every
        // category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy(); // so its receivers hear no later test
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        radio.stop();
    }

    @Test
    public void downloadEndsInTheFileOnDisk() throws Exception {
        String uri = radio.baseUrl() + "/files/song.wav";
        AudioCacheService cache = download(uri).get();
        // The downloaded file must have the same size as stubs/station.wav, which the server is
        // expected to send for this path.
        assertEquals(Files.size(Paths.get("stubs", "station.wav")), new File(cache.getFilePath(uri)).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
    }

    @Test
    public void downloadOfACachedItemAnswersAlreadyInCacheWithoutARequest() throws Exception {
        String uri = radio.baseUrl() + "/files/song.wav";
        // Sends the same DOWNLOAD again, as start id 2, to the service that already cached the
        // file.
        AudioCacheService cache = download(uri).withIntent(downloadIntent(uri)).startCommand(0, 2).get();
        assertEquals(uri, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(FROM_URI));
        // download already took the first started service off the queue, so null here means the
        // second DOWNLOAD started no worker.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = radio.baseUrl() + "/files/song.wav";
        ServiceController<AudioCacheService> cache = download(uri);
        // Read before the DELETE so it can be compared with the path the DELETED broadcast
        // reports.
        String path = cache.get().getFilePath(uri);
        cache.withIntent(new Intent(PACKAGE + "AudioCache.action.DELETE").putExtra(FROM_URI, uri)).startCommand(0, 2);
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndNoFile() throws Exception {
        // The server answers this path with HTML instead of audio.
        String uri = radio.baseUrl() + "/html/page";
        AudioCacheService cache = start(AudioCacheService.class, downloadIntent(uri)).get();
        runStartedService();
        // The error broadcast names the URI in extra.FILE, not in extra.FROM_URI.
        assertEquals(uri, await("AudioCache.broadcast.ERROR").getStringExtra(PACKAGE + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        String uri = radio.baseUrl() + "/files/song.wav";
        // Downloads, then sends SAVE_CACHE to the same service. The path is read now so it can be
        // compared with the one the reloaded cache gives.
        String path = download(uri)
                .withIntent(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE").putExtra(PACKAGE + "extra.FILENAME", "test_cache.dat"))
                .startCommand(0, 2).get().getFilePath(uri);
        runStartedService();
        await("AudioCache.broadcast.SAVED");
        AudioCacheService.registerCache("test_cache.dat", null); // the new service must read the file

        // A freshly built second AudioCacheService loads the saved file.
        AudioCacheService cache = start(AudioCacheService.class,
                new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE").putExtra(PACKAGE + "extra.FILENAME", "test_cache.dat")).get();
        runStartedService();
        await("AudioCacheLoader.broadcast.LOADED");
        // Selects the loaded cache before reading items from it.
        cache.setActiveFile("test_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, cache.getFilePath(uri));
    }

    private static Intent downloadIntent(String uri) {
        return new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri);
    }

    private ServiceController<AudioCacheService> download(String uri) throws Exception {
        ServiceController<AudioCacheService> cache = start(AudioCacheService.class, downloadIntent(uri));
        runStartedService();
        assertEquals(uri, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        return cache;
    }

    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        // Uses flags 0 and start id 1; the controller is kept so tearDown can destroy it.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** Starts the service AudioCacheService asked for (the downloader, loader or saver). */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        // Robolectric records startService calls without running them. Each call here takes the
        // oldest recorded intent and builds the class its component names.
        Intent started = shadowOf(app).getNextStartedService();
        start((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started);
    }

    /** Runs the main looper until the broadcast {@code PACKAGE + action} has come; the services work on their own threads. */
    private Intent await(String action) throws InterruptedException {
        // Waits up to 1000 rounds of 10 ms, about ten seconds, before failing.
        // LocalBroadcastManager delivers through the main looper, so each round idles it first.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                if ((PACKAGE + action).equals(broadcast.getAction())) {
                    return broadcast;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + action);
        // Never reached, since fail throws; the return only satisfies the compiler.
        return null;
    }
}
