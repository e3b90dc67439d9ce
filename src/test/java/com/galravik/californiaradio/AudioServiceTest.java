/*
 * Exercises AudioService playback and SetRingtoneService under Robolectric. The media player is
 * the Robolectric shadow, so tracks are registered with ShadowMediaPlayer.addMediaInfo instead of
 * being fetched. Intents are delivered by calling onStartCommand directly and then idling the main
 * looper. A local receiver records, in order, the action name of each error and ringtone-set
 * broadcast for the assertions.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * No server runs in these tests; the shadow player only looks these addresses up in the media
     * info it was given.
     */
    private static final String FIRST = "http://localhost:8765/files/first.wav";
    private static final String LAST = "http://localhost:8765/files/last.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("com.galravik.californiaradio.broadcast.ERROR");
        filter.addAction("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Created but never started through the system; send calls onStartCommand itself.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String... uris) {
        String[] texts = new String[uris.length];
        String[] types = new String[uris.length];
        Arrays.fill(texts, "track");
        Arrays.fill(types, "remote_file");
        // Every item gets the text "track" in both text arrays and the type "remote_file".
        return new Playlist.PlaylistExpander("test", "test").expand(uris, texts, texts, types).build();
    }

    private void send(String action, int index) {
        // Every call uses start id 1; the index travels in the TRACK_INDEX extra.
        service.onStartCommand(new Intent(action).putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index), 0, 1);
        // Idles so that any work the service posted for this command has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        // Each track is 60000 ms long with a preparation delay of 0, so preparing completes at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LAST), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service.setPlaylist(playlist(FIRST, LAST));

        // With repeat OFF, next from the last track (index 1) must stop playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), 0);
        assertTrue(service.isStopped());

        // With ALL_TRACKS, next from the last track wraps to the first and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(FIRST, service.getCurrentItem().uri);
    }

    @Test
    public void aTrackThatFailsToPrepareEndsInAnError() {
        // the host never finishes preparing and reports an error instead
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(60000, -1));
        final List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer as it is created, so the test can reach the service's player
        // and fire its error listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service.setPlaylist(playlist(FIRST));

        send(service.getPlayAction(), 0);
        // players.get(0) is the first player created after the listener was set.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isStopped());
        // Only the last broadcast is checked, so the error must be the final one sent.
        assertEquals("com.galravik.californiaradio.broadcast.ERROR", broadcasts.get(broadcasts.size() - 1));
    }

    /** Stands in for the device's MediaStore provider, which the Robolectric host lacks. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * Always answers with row 7, so the ringtone URI the test expects ends in /7.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setsTheSoundItIsAskedFor() throws Exception {
        // Registered under the authority "media", which the MediaStore content URIs use.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        File audio = new File(context.getCacheDir(), "chime.wav");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            // Four bytes are enough, since MediaStoreStandIn never reads the file.
            out.write(new byte[] {'R', 'I', 'F', 'F'});
        }
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", playlist(Uri.fromFile(audio).toString()).getItem(0))
                .putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);

        // handleIntent runs onHandleIntent on the test thread, so the ringtone has been set when
        // it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected URI is the row insert returned for the external audio table, which the
        // service must have made the notification default.
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(broadcasts.contains("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET"));
    }
}
