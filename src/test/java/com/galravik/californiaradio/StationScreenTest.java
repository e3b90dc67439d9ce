/*
 * The test runs once per station class listed in stations(). openStation starts the local radio
 * server on the fixed PORT and registers fake media for the station's two stream URLs. It creates
 * one AudioService and makes bindService hand out that service's binder, then launches the
 * activity and settles. Each test drives the screen through clicks and menu items and settles
 * after each one, so started services have run before it asserts on the shared service and its
 * Playlist.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.RadioStandIn;

/**
 * The jobs of a station screen, on every joined station: each test starts the station from its intent
 * under Robolectric, with the stand-in radio server serving the station's playlist link, streams and
 * status page. The services the screen starts are delivered by hand (see settle).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /** The joined station screens. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // Each row is the single constructor argument of one run; the name pattern puts the class
        // into the test's name.
        return Arrays.asList(new Object[][] {
                {Radio94171.class}, {Radio94172.class}, {Radio94173.class}, {Radio94174.class}, {Radio94175.class},
                {Radio94176.class}, {Radio94177.class}, {Radio94178.class}, {Radio94179.class}, {Radio94181.class},
                {Radio94182.class}, {Radio94183.class}, {Radio94184.class}, {Radio94185.class}, {Radio94186.class},
                {Radio94187.class}, {Radio94189.class}, {Radio94190.class}, {Radio94191.class}, {Radio94192.class},
                {Radio94193.class}, {Radio94194.class}, {Radio94195.class}, {Radio94196.class}, {Radio94197.class},
                {Radio94198.class}, {Radio94199.class}, {Radio94200.class},
        });
    }

    private final Class<? extends AndromoActivity> stationClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set to null by a test that stops the server early, so that stopRadio does not stop it twice.
     */
    private RadioStandIn radio;
    /**
     * Created directly instead of through a real bind, so the tests can read its play state and
     * playlist.
     */
    private AudioService service;
    private AndromoActivity station;
    /** The station's main live stream, the first entry of its expanded playlist. */
    private String stream;

    public StationScreenTest(Class<? extends AndromoActivity> stationClass) {
        this.stationClass = stationClass;
    }

    @Before
    public void openStation() throws Exception {
        // The fixed port is needed because the stations' links point at it. It also means
        // stopRadio must free the port before the next run starts.
        radio = RadioStandIn.start(RadioStandIn.PORT);
        stream = radio.baseUrl() + "/stream/" + stationClass.getSimpleName().substring("Radio".length());
        for (String url : new String[] {stream, stream + "-2"}) {
            // Registers a 60000 ms duration with no preparation delay for both stream URLs, so the
            // shadow player can prepare and play them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService now receives this instance's binder, so the screen
        // drives the same service the assertions inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // setup runs the activity through create, start and resume.
        station = Robolectric.buildActivity(stationClass, new Intent(app, stationClass)).setup().get();
        // Delivers the services started during launch, such as the playlist expansion, so the list
        // is filled before any test runs.
        settle();
    }

    @After
    public void stopRadio() {
        if (radio != null) {
            radio.stop();
        }
    }

    @Test
    public void opensAndListsItsPlaylist() {
        // The title resource is looked up by name, e.g. Radio94171_activity_title.
        int title = app.getResources().getIdentifier(stationClass.getSimpleName() + "_activity_title", "string", app.getPackageName());
        assertEquals(app.getString(title), station.getTitle().toString());
        RecyclerView.Adapter<?> list = ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
        // The playlist served by RadioStandIn always has two entries.
        assertEquals(2, list.getItemCount());
        assertEquals(stream, item(0).uri);
        assertEquals(stream + "-2", item(1).uri);
    }

    @Test
    public void playsPausesAndStops() throws Exception {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(item(0).title, ((TextView) station.findViewById(R.id.track_title)).getText().toString());
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousMoveTheSelection() throws Exception {
        // the station hands its playlist to the service
        Playlist playlist = service.getPlaylist();
        // With two entries, next moves from index 0 to 1 and prev moves back to 0.
        click(R.id.next);
        assertEquals(1, playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        // getInputStream sends the request, so the server counts one open listener on this stream
        // while the status is fetched.
        HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
        listener.getInputStream();
        Dialog dialog = showTrackInfo();
        // Disconnecting only after the dialog has appeared keeps the listener counted while the
        // status page is read.
        listener.disconnect();
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, radio.bitrate())));
    }

    @Test
    public void trackInfoWithNoStatusPageShowsNoStreamDetails() throws Exception {
        // With the server gone the status fetch fails. The playlist was already expanded in
        // openStation, so the entry's title is still known.
        radio.stop();
        radio = null;
        Dialog dialog = showTrackInfo();
        assertEquals(item(0).title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesTheListeningToText() {
        station.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to formatted with the first entry's title, a space and the
        // stream URL.
        assertEquals(app.getString(R.string.listening_to, item(0).title + " " + stream), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatAndShuffleOptionsSetThePlaylistModes() {
        Playlist playlist = service.getPlaylist();
        station.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        station.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void indicatorsCycleTheRepeatAndShuffleModes() throws Exception {
        Playlist playlist = service.getPlaylist();
        // Starting from OFF, each click on the repeat indicator steps through ONE_TRACK,
        // ALL_TRACKS and back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Keeps the old entry, so the later assertNotSame can show that the refresh built new
        // entries while the URI stayed the same.
        AudioItem before = item(0);
        station.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // peek leaves the intent queued, so the settle that follows still delivers it.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
        settle();
        assertNotSame(before, item(0));
        assertEquals(stream, item(0).uri);
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
    }

    /** The entry the playlist view shows at position. */
    private AudioItem item(int position) {
        // Assumes the recycler's adapter is a PlaylistAdapter; any other adapter throws
        // ClassCastException here.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private void click(int id) throws Exception {
        station.findViewById(id).performClick();
        settle();
    }

    /** Picks Track info (context group 6) on the live entry and waits for the info dialog. */
    private Dialog showTrackInfo() {
        // The item id is 0. Only the group id 6 selects Track info.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        station.onContextItemSelected(trackInfo);
        // The status fetch runs off the main thread, so the loop polls for up to 20 s.
        // Thread.yield gives the worker time to run between idles. On timeout it still returns the
        // latest dialog, so the caller's assertions fail there.
        long deadline = System.currentTimeMillis() + 20000;
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the main looper and delivers the services the screen started (the audio service's commands,
     * the playlist manager's intents on its worker) until it starts no more.
     */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent as it reads it. Services started while one is
        // handled join the queue, so the loop ends only when nothing new was started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (target == AudioService.class) {
                // Every command is delivered with flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Each intent gets a fresh IntentService. handleIntent runs its work on this
                // thread, so its results exist before the next idle.
                Robolectric.buildIntentService(target.asSubclass(IntentService.class), intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
