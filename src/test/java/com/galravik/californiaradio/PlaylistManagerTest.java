/*
 * Tests the per-station playlist managers, each a Radio<n>_PlaylistManager IntentService found by
 * name. Manager wraps one of them: it builds the station's intents, runs onHandleIntent by
 * reflection on the calling thread, and collects the broadcasts sent meanwhile as "ACTION STATUS"
 * strings. It also reads the manager's static status and current playlist. EveryStation repeats
 * expand, save and load for each station against RadioStandIn, while Rules checks the stale,
 * missing and cancelled cases on one station. Before an EXPAND, tests set the static current
 * playlist to a shell, as a station does.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubs.RadioStandIn;

/**
 * The playlist managers driven as a station drives them: intents in, status in the manager's shared
 * preferences, local broadcasts out; the station's playlist link is served by the stand-in radio server.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {

    /** EXPAND with save, then LOAD of the saved file, for every station's manager. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class EveryStation {
        /**
         * The # pattern formats the number without grouping, so 94171 names the run "Radio94171"
         * rather than "Radio94,171".
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0,number,#}")
        public static List<Object[]> stations() {
            List<Object[]> stations = new ArrayList<>();
            // An inclusive range of 30 numbers with two skipped, giving 28 stations.
            for (int n = 94171; n <= 94200; n++) {
                if (n != 94180 && n != 94188) stations.add(new Object[] {n});
            }
            return stations;
        }

        private RadioStandIn radio;
        private final Manager manager;

        /**
         * Fails with ClassNotFoundException if a station in the range has no manager class.
         */
        public EveryStation(int station) throws Exception {
            manager = new Manager(station);
        }

        /**
         * Each test gets its own server on the fixed RadioStandIn.PORT.
         */
        @Before public void startRadio() throws Exception { radio = RadioStandIn.start(RadioStandIn.PORT); }
        @After public void stopRadio() { radio.stop(); }

        @Test
        public void expandsSavesAndLoadsThePlaylist() throws Exception {
            manager.setCurrentPlaylist(manager.shell());
            // Uses a fresh service instance per intent. SAVE_AFTER_EXPANDING makes one EXPAND send
            // both broadcasts, in this order.
            List<String> expanding = manager.handle(manager.create(), manager.expandIntent());
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expanding);
            assertEquals(PlaylistStatus.SAVED, manager.status());
            // The manager saves under filename in the app's private files directory.
            assertTrue(manager.context.getFileStreamPath(manager.filename).exists());

            // Cleared so the two items checked below can only come from the saved file.
            manager.setCurrentPlaylist(null);
            // One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), far beyond the file's age,
            // so the load is FRESH.
            List<String> loading = manager.handle(manager.create(), manager.loadIntent(86400000L));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), loading);
            assertEquals(PlaylistStatus.FRESH, manager.status());
            Playlist loaded = manager.currentPlaylist();
            assertEquals(2, loaded.size());
            // The expanded playlist holds two items: the station's stream and its "-2" variant.
            assertEquals("http://localhost:8765/stream/" + manager.station, loaded.getItem(0).uri);
            assertEquals("http://localhost:8765/stream/" + manager.station + "-2", loaded.getItem(1).uri);
        }

        @Test
        public void theAudioServiceTakesTheExpandedPlaylist() throws Exception {
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            try {
                Playlist shell = manager.shell();
                // The audio service and the manager are given the same shell object.
                audio.get().setPlaylist(shell);
                manager.setCurrentPlaylist(shell);
                manager.handle(manager.create(), manager.expandIntent());
                // The check reads the audio service's playlist, not the manager's.
                assertEquals(2, audio.get().getPlaylist().size());
            } finally {
                audio.destroy();
            }
        }

        @Test
        public void aCancelBeforeTheExpandEndsItCancelledOnce() throws Exception {
            manager.setCurrentPlaylist(manager.shell());
            IntentService service = manager.create();
            // The CANCEL reaches the service through onStartCommand before any EXPAND runs.
            service.onStartCommand(manager.intent("CANCEL"), 0, 1);
            // The EXPAND then ends with exactly one broadcast, the cancelled error, and sends no
            // EXPANDED or SAVED.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), manager.handle(service, manager.expandIntent()));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status());
        }
    }

    /** The rules every manager applies, shown on one of them. */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {
        private final Manager manager = new Manager(94171);

        /**
         * A field initializer that throws a checked exception needs every constructor to declare
         * it, hence this empty constructor with throws.
         */
        public Rules() throws Exception {
        }

        @Test
        public void loadOfATooOldFileIsStale() throws Exception {
            manager.setCurrentPlaylist(manager.shell());
            // SAVE needs the same file name extra that expandIntent sets for EXPAND.
            Intent save = manager.intent("SAVE");
            save.putExtra(Manager.EXTRA + "FILENAME", manager.filename);
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), manager.handle(manager.create(), save));
            Thread.sleep(20);

            // saved 20 ms ago: too old for a max age of 10 ms
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), manager.handle(manager.create(), manager.loadIntent(10L)));
            assertEquals(PlaylistStatus.STALE, manager.status());
        }

        @Test
        public void loadOfNoFileIsNotFound() throws Exception {
            // No SAVE or EXPAND ran in this test, so there is no file to load.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), manager.handle(manager.create(), manager.loadIntent(86400000L)));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status());
        }

        /**
         * The EXPAND runs on the service's worker thread; the CANCEL comes (onStartCommand, main thread) while
         * the expander waits for the station's playlist link, which a socket on the stand-in's port holds.
         */
        @Test
        public void cancelDuringExpandEndsCancelled() throws Exception {
            manager.setCurrentPlaylist(manager.shell());
            final IntentService service = manager.create();
            List<String> sent = manager.broadcasts(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Binds RadioStandIn.PORT itself with a backlog of 1, so the expander's
                    // request connects but gets no answer until the test acts.
                    ServerSocket radio = new ServerSocket(RadioStandIn.PORT, 1, InetAddress.getLoopbackAddress());
                    Thread worker = new Thread() {
                        @Override
                        public void run() {
                            // The expand runs on its own thread so this thread can cancel while it
                            // waits.
                            manager.onHandleIntent(service, manager.expandIntent());
                        }
                    };
                    worker.start();
                    // Returns once the expander has connected, so the CANCEL below arrives while
                    // the fetch is under way.
                    Socket fetch = radio.accept();
                    service.onStartCommand(manager.intent("CANCEL"), 0, 1);
                    // Closing the connection ends the expander's wait for an answer.
                    fetch.close();
                    radio.close();
                    // Joined before returning, so every broadcast has been sent before broadcasts
                    // idles the main looper.
                    worker.join();
                    return null;
                }
            });
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), sent);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status());
        }
    }

    /** One station's manager, called the way its station calls it. */
    static final class Manager {
        /**
         * Prefix of the extras the managers read, and of the STATUS extra in their broadcasts.
         */
        static final String EXTRA = "com.galravik.californiaradio.PlaylistManager.extra.";
        final int station;
        final String filename;
        final Context context = RuntimeEnvironment.getApplication();
        private final Class<? extends IntentService> type;
        private final String prefix;

        @SuppressWarnings("unchecked")
        Manager(int station) throws ClassNotFoundException {
            this.station = station;
            // For example, station 94171 saves to "Radio94171_playlist.json".
            this.filename = "Radio" + station + "_playlist.json";
            this.type = (Class<? extends IntentService>) Class.forName(
                    "com.galravik.californiaradio.Radio" + station + "_PlaylistManager");
            // Action and broadcast names put a dot after Radio<n>, unlike the class name, which
            // uses an underscore.
            this.prefix = "com.galravik.californiaradio.Radio" + station + ".PlaylistManager.";
        }

        /** The playlist shell a station hands its manager before EXPAND. */
        Playlist shell() {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            expander.path = "Radio" + station + "/radio_playlist_462573_504518_" + station;
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = "com.galravik.californiaradio.Radio" + station;
            return expander.build();
        }

        Intent intent(String action) {
            // An explicit intent: the action names the command, there is no data URI, and the
            // component is the station's manager class.
            return new Intent(prefix + "action." + action, null, context, type);
        }

        Intent expandIntent() {
            Intent intent = intent("EXPAND");
            intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
            intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
            intent.putExtra(EXTRA + "FILENAME", filename);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            return intent;
        }

        Intent loadIntent(long maxAgeMillis) {
            Intent intent = intent("LOAD");
            intent.putExtra(EXTRA + "FILENAME", filename);
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
            return intent;
        }

        private int array(String name) {
            // Looks up resource arrays named Radio<n>_track_<name>; getIdentifier gives 0 when no
            // such array exists.
            return context.getResources().getIdentifier("Radio" + station + "_track_" + name, "array", context.getPackageName());
        }

        IntentService create() {
            // Only created; intents are delivered by calling onHandleIntent directly, not through
            // the service's queue.
            return Robolectric.buildIntentService(type).create().get();
        }

        /** Runs one intent on the service; returns the broadcasts it sent (with the status, where sent). */
        List<String> handle(final IntentService service, final Intent intent) throws Exception {
            return broadcasts(new Callable<Void>() {
                @Override
                public Void call() {
                    onHandleIntent(service, intent);
                    return null;
                }
            });
        }

        List<String> broadcasts(Callable<Void> work) throws Exception {
            final List<String> received = new ArrayList<>();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent broadcast) {
                    String status = broadcast.getStringExtra(EXTRA + "STATUS");
                    // Strips the prefix and appends the STATUS extra when present. For example,
                    // ...broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes
                    // "PLAYLIST_NOT_LOADED STALE".
                    received.add(broadcast.getAction().substring((prefix + "broadcast.").length())
                            + (status == null ? "" : " " + status));
                }
            };
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
            broadcasts.registerReceiver(receiver, filter);
            try {
                work.call();
                // LocalBroadcastManager delivers on the main looper, so idling here collects what
                // the work sent.
                shadowOf(Looper.getMainLooper()).idle();
            } finally {
                // Unregistered in finally so a failed test's receiver does not collect later
                // broadcasts.
                broadcasts.unregisterReceiver(receiver);
            }
            return received;
        }

        /** What the service's worker thread does with each queued intent (protected in IntentService). */
        void onHandleIntent(IntentService service, Intent intent) {
            try {
                // getDeclaredMethod finds only a method the station's class declares itself. An
                // exception thrown inside it arrives wrapped in InvocationTargetException and
                // becomes an AssertionError.
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        PlaylistStatus status() throws Exception {
            // getStatus takes a ContextWrapper, and the application context is one.
            return (PlaylistStatus) call("getStatus", ContextWrapper.class, context);
        }

        Playlist currentPlaylist() throws Exception {
            // invoke gets a null receiver, which works only for a static method.
            return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        }

        void setCurrentPlaylist(Playlist playlist) throws Exception {
            call("setCurrentPlaylist", Playlist.class, playlist);
        }

        private Object call(String name, Class<?> parameter, Object argument) throws Exception {
            // The parameter class must match the declared one exactly; the null receiver means the
            // method is called as a static method.
            return type.getDeclaredMethod(name, parameter).invoke(null, argument);
        }
    }
}
