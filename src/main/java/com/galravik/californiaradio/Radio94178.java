/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop buttons, and drives a bound
 * AudioService by sending it start intents and reading its state through the playbackConnection.
 * The playlist is either built straight from resource arrays or loaded, expanded and saved as a
 * JSON file by Radio94178_PlaylistManager. The manager reports back through local broadcasts, and
 * PlaylistManagerReceiver then swaps in the new playlist and hands it to the service. onStart
 * binds the service and registers the three receivers, and onStop saves, unbinds and unregisters
 * them, so every UI update from a broadcast happens between those two calls. Context menu entries
 * set tracks as ringtone, notification or alarm sound after the settings and storage permissions
 * are granted. Other entries share, download, delete or play tracks, or fetch track info in
 * background tasks whose results fill a managed dialog.
 */
package com.galravik.californiaradio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio94178 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it, onCreate restores it, and onPrepareDialog applies it once the description is laid out;
     * new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the texts of track info dialog 2. In onPrepareDialog a
     * null or empty value hides that section's heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3; non-null means a lookup is running.
     * It is saved under "GettingTrackInfo", and on recreation that makes onCreate load the
     * playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Background info task now running; the cancel listener of dialog 3 and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask pendingTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * Local broadcast manager created in onCreate; onStart registers all three receivers on it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager bm;
    /**
     * Playlist shown in the list. It is built from resources in onCreate, replaced by the
     * manager's playlist on a LOADED or EXPANDED broadcast, or replaced by the service's own
     * instance when both are the same playlist.
     */
    private Playlist playlist;
    private boolean cacheBound;
    /**
     * Set by cacheConnection on connect. While it is null, the download and delete context actions
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex. It is passed to
     * StationNames.getName for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * True while dialog 2 should be on screen. OK or cancel clears it; it is saved across
     * recreation so onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * One Toast created on first use and reused, so each new message changes the text of the same
     * toast and shows it again.
     */
    private Toast toast = null;
    /**
     * Kept until applyThemeColors replaces it with a color from the toolbar theme or the swatch.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Content view inflated for dialog 2 in onCreateDialog, read again in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Stream uri compared in isDifferentFromLastHtml. When a live item's uri equals it, dialog 3
     * shows empty stream info without starting a StreamInfoTask. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * These views are looked up lazily with findViewById. onStop nulls trackTitleView and seekBar
     * so the next use finds them again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * True when the resource arrays make the playlist expandable. The playlist is then kept in a
     * JSON file by the manager, reloaded in onRestart and saved in onStop. The flag is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is used once, by
     * refreshPlaylistView or onServiceConnected, to play track 0, and then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Menu group (1 to 3) and track index kept while the permission dialogs or the system settings
     * screen are open; -1 means no request is pending. Every outcome resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private static boolean analyticsEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a progress request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Refresh menu item whose action view is expanded to show progress; it is null when the menu
     * was built without it.
     */
    private MenuItem refreshMenuItem;
    private boolean notificationSoundEnabled = false;
    private int toolbarColor;

    /**
     * Builds the text to share for one item and wraps it in the listening_to string. With title
     * "Song", no album, artist "X" and year "1999", the text is "Song (X, 1999)". A shareable uri
     * is added after a space. A null item gives an empty text inside the template.
     */
    private String getShareText(AudioItem item) {
        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // The parenthesis appears only if at least one of album, artist and year is
                // non-empty. Its parts come in that order, joined by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + item.album;
                        if (hasArtist) {
                            title = title + ", " + item.artist;
                        }
                        if (hasYear) {
                            title = title + ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title = title + item.artist;
                        if (hasYear) {
                            title = title + ", " + item.year;
                        }
                    } else if (hasYear) {
                        title = title + item.year;
                    }
                    title = title + ")";
                }
                // The uri is added only when the item reports a shareable uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                str = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title, the bare uri is shared, whether or not it is shareable.
                str = item.uri;
            }
        }
        // The result still holds the listening_to template around str, even when str is empty.
        return getString(R.string.listening_to, str);
    }

    /**
     * Stores the request first, so the dialog callbacks and onRequestPermissionsResult can reach
     * it. If storage write permission is already granted, it calls setAsRingtone at once.
     * Otherwise it asks for the permission, first with a rationale dialog when the system asks for
     * one, using the group number as the request code.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        this.pendingPermissionRequest = type;
        this.pendingTrackIndex = trackIndex;
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // showConfirmDialog gives OK and Cancel the same listener, so the
                            // button id picks the branch. Cancel and any other button drop the
                            // pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Radio94178.this.pendingPermissionRequest = -1;
                                    Radio94178.this.pendingTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending group number, 1 to 3, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Radio94178.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio94178.this.pendingPermissionRequest);
                                    return;
                                default:
                                    Radio94178.this.pendingPermissionRequest = -1;
                                    Radio94178.this.pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio94178.this.pendingPermissionRequest = -1;
                        Radio94178.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt opens directly; the result comes to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu group 1/2/3 maps to ringtone type 1 (ringtone), 2 (notification) and 4 (alarm)
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // After a direct call nothing is left pending; setAsRingtone reports its own failures as
        // toasts.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, with an age limit
     * in milliseconds. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent _intent = new Intent("com.galravik.californiaradio.Radio94178.PlaylistManager.action.LOAD", null, this, Radio94178_PlaylistManager.class);
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94178_playlist.json");
        // onCreate passes 86400000 ms, one day, or 0 when track info was being shown; onRestart
        // passes one day.
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(_intent);
    }

    /**
     * Ends a stream info lookup: it drops the pending task and item, then builds the info texts
     * and opens dialog 2. Both shoutcast callers and the empty-info path use it.
     */
    void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final AudioItem _item = item;
            // Posted to the main-thread handler, so the dialog work runs on the UI thread even
            // when the caller is a background task's listener.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio94178.this.removeDialog(3);
                    String shoutcastText = "";
                    // With null or the ShoutcastInfo.empty() result, only the item's title is
                    // shown and the shoutcast section stays empty, so onPrepareDialog hides it.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With item title "Station" and song title "Tune", the title is "Station",
                        // two line separators, then "Tune". With an empty song title, only the
                        // item title is used.
                        Radio94178.this.trackInfoTitle = info.getSongTitle().length() > 0 ? _item.title + separator + separator + info.getSongTitle() : _item.title;
                        // A status of 0 shows the offline text; any other value shows online. Each
                        // stat line ends in a separator except the last, the bitrate.
                        shoutcastText = shoutcastText + Radio94178.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcastText = shoutcastText + Radio94178.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        shoutcastText = shoutcastText + Radio94178.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shoutcastText = shoutcastText + Radio94178.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shoutcastText = shoutcastText + Radio94178.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio94178.this.trackInfoTitle = _item.title;
                    }
                    Radio94178.this.trackInfoShoutcast = shoutcastText;
                    // Streams carry no artist, album or year here, so these are blanked and
                    // onPrepareDialog hides their rows. Scroll resets to the top for the new info.
                    Radio94178.this.trackInfoArtist = "";
                    Radio94178.this.trackInfoAlbum = "";
                    Radio94178.this.trackInfoYear = "";
                    Radio94178.this.trackInfoDescription = _item.description;
                    Radio94178.this.trackInfoScrollY = 0;
                    Radio94178.this.showingTrackInfo = true;
                    Radio94178.this.showDialog(2);
                    Radio94178.this.isDifferentFromLastHtml(_item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers after dialog 3 is removed. The fetch is over, so nothing is
     * left pending for a cancel of dialog 3 or for onSaveInstanceState.
     */
    void clearTrackInfoLookup() {
        pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Called by the track info helpers once the fields are set, so the new info starts at the top
     * instead of at the previous dialog's scroll offset.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Writes the shuffle mode to the activity's playlist, to the service's playlist and to the
     * "PLAYLIST_MODE" preference, where getPlaylistMode reads it first. A toast is shown only for
     * a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit() writes synchronously, so a getPlaylistMode call right after this sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode. The
     * value is stored under "REPEAT_MODE". A playlist arriving from the manager is set back to
     * RepeatMode.OFF by the receiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog that routes both buttons to one listener; dismissing it with back
     * or a tap outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only while the service is playing this activity's playlist. If
     * another playlist is playing, this screen still offers play. Views are looked up the first
     * time they are needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // 8 and 0 below are View.GONE and View.VISIBLE.
        final boolean isCurrentPlayer = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentPlayer) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrentPlayer) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False for a null uri, otherwise true unless it equals lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package when the user confirms. Request code
     * 50 brings onActivityResult back here, and it resumes through setSoundWithPermission. The
     * pending values stay set while the settings screen is open.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionRequest = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio94178.this.pendingPermissionRequest = -1;
                        Radio94178.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                        Radio94178.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio94178.this.pendingPermissionRequest = -1;
                        Radio94178.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio94178.this.pendingPermissionRequest = -1;
                Radio94178.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time texts. A swatchColor of
     * -1 means no swatch, so the primary color of the toolbar theme is used; if the theme
     * attribute does not resolve, themeColor keeps its previous value. The accent color starts as
     * themeColor and is replaced by the theme's accent when the toolbar theme resolves.
     */
    private void applyThemeColors(int swatchColor) {
        int toolbarThemeResId;
        if (swatchColor == -1) {
            toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.themeColor = swatchColor;
            }
        } else {
            this.themeColor = swatchColor;
        }
        // themeColor is the fallback passed to getAccentColor.
        this.themeAccentColor = this.themeColor;
        toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.themeColor);
        }
        // SRC_IN keeps each icon's shape and replaces its color with the theme color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets track trackIndex as a ringtone of type 1, 2 or 4 through SetRingtoneService. Checks run
     * in order: external storage mounted, playlist present, index valid and item non-null, not a
     * live stream, and telephony present for type 1. The first check that fails shows a long toast
     * and stops.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // getRingtoneTypeName puts the type's display name in the message; types other
                    // than 1, 2 and 4 throw there.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == 1) {
                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The service gets the item, the playlist folder and the type. It reports
                        // back with RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver
                        // listens for.
                        Intent _intent = new Intent(this, SetRingtoneService.class);
                        _intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
                        _intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        _intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(_intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Also records the text in statusText, which is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts playback of one track: moves the playlist cursor, hands the whole playlist to the
     * service and sends a PLAY intent with the index. It needs both an adapter item at that index
     * and a connected service; otherwise only the cursor moves.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        // The item comes from the adapter, so recycler must already be set, as it is in onCreate.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Player type 3 is also sent in the intents elsewhere in this class;
            // setAutoStart(false) is applied before every play request made here.
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent _intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            _intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", trackIndex);
            startService(_intent);
            // syncPlaybackState sets the title only when trackTitleView is null. Nulling it forces
            // the new track's title to show.
            this.trackTitleView = null;
            // If already bound, the UI syncs now; otherwise binding first, and onServiceConnected
            // does the sync.
            if (this.serviceBound) {
                syncPlaybackState();
            } else {
                this.serviceBinding = true;
                bindService(_intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            // Any other type throws, so callers must pass one of the three values.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. It first sets an empty expander result as
     * the manager's current playlist, carrying the path, the saved shuffle mode, repeat OFF and
     * this class as owner. Then it starts the EXPAND action with the resource ids, asking the
     * manager to save afterwards.
     */
    private void expandPlaylist() {
        Intent _intent = new Intent("com.galravik.californiaradio.Radio94178.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94178_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94178/radio_playlist_462573_504518_94178";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager reads this static current playlist, since the intent carries only resource
        // ids and the file name.
        Radio94178_PlaylistManager.setCurrentPlaylist(expander.build());
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94178_track_files);
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94178_track_titles);
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94178_track_descriptions);
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94178_track_types);
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94178_playlist.json");
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(_intent);
        // The progress indicator stays until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
        // calls stopProgress.
        startProgress();
    }

    /**
     * Puts this.playlist into the list, creating the adapter on the first call and swapping its
     * playlist later, then scrolls to the saved position. Once both playlist and service exist, it
     * runs any pending auto-play one time.
     */
    private void refreshPlaylistView() {
        if (this.recycler != null) {
            // This activity is passed as context, click listener and context menu listener.
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio94178));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Restores the scroll position that saveListState stored.
            restoreListIndex();
            if (this.playlist != null && this.audioService != null) {
                // An explicit track from the launch intent takes priority over the default
                // auto-play of track 0.
                if (this.autoPlayTrack >= 0) {
                    boolean playlistIsEqual = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Playback starts only if the service is stopped, or paused on a different
                    // playlist; a paused session of this playlist is left alone. Example:
                    // autoPlayTrack 4 with the service paused on this playlist plays nothing, and
                    // both flags are still cleared.
                    if (this.audioService.isStopped()) {
                        playTrackAt(this.autoPlayTrack);
                    } else if (this.audioService.isPaused() && !playlistIsEqual) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so auto-play is tried only once.
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                    return;
                }
                // Without a service or playlist, the method skips this block and the flags stay
                // set for onServiceConnected.
                if (this.autoPlayPending) {
                    boolean playlistIsEqual2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (this.audioService.isPaused() && !playlistIsEqual2) {
                        playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings; it is not the activity-private
     * file used by saveListState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in this order: the saved "PLAYLIST_MODE" preference, the activity's
     * playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Taken from the playlist or the service, the mode can still be null.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity-private preferences; 0 when nothing was saved.
     */
    private void restoreListIndex() {
        // getPreferences uses a file private to this activity, unlike getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, and, with a playlist, its player state name and current
     * index. onPause and the refresh action call it.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            // -1 when no item is completely visible
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Saved only when a playlist exists; the list index is saved either way.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever the player state; a paused or
     * stopped service still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean sdkAllows = true;
        if (Build.VERSION.SDK_INT >= 23) {
            sdkAllows = Settings.System.canWrite(this);
        }
        return sdkAllows;
    }

    /**
     * Only a TelephonyManager reporting phone type 0 (PHONE_TYPE_NONE) counts as no telephony; a
     * null manager counts as present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null && tm.getPhoneType() == 0) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu does not exist
     * yet, it sets startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Clears the deferred flag too, so a menu built later does not start progress again.
     */
    private void stopProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time, progress ticking and buttons from the service. It does this only
     * while the service holds this playlist. It is called on connect, in onStart, after a new
     * playlist arrives and on a Playing broadcast.
     */
    void syncPlaybackState() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            // Without a loaded track, only the time resets to "0:00".
            if (this.audioService.hasTrack()) {
                // The title is pulled from the service only when the cached view is null, which
                // playTrackAt and onStop arrange.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                // A position of -1 means none is known and is shown as "0:00".
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        // Removing first keeps a single chain of progressRunnable alive; it then
                        // reposts itself every 1000 ms while playing.
                        this.timeCurrentView.removeCallbacks(this.progressRunnable);
                        this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view on first use and ignores the call if the layout has none.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Asks the manager to save the playlist to the JSON file. The playlist goes through the
     * manager's static current playlist, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent _intent = new Intent("com.galravik.californiaradio.Radio94178.PlaylistManager.action.SAVE", null, this, Radio94178_PlaylistManager.class);
        _intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94178_playlist.json");
        // It must be set before startService so the manager saves this playlist, not an older one.
        Radio94178_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(_intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Skipped when the service still holds the old playlist, which keeps its index. If
                // the service holds something unrelated to the new playlist, the method returns
                // without touching the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its item there is still the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. Example: the service index is 3
                    // but its current item now sits at 5 in the new playlist, so the new index is
                    // 5.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            pos = newPlaylist.indexOf(currentTrack);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // -1 or an index past the end leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The playing, paused or stopped state follows the service, so the list shows the
                // right state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the
     * service's path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Interface Methods

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94178_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettingsPermission. If the grant was given, the flow
        // resumes at setSoundWithPermission, which checks storage permission next; if not, the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a dialog callback may already have cleared them.
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent _intent;
            int id = v.getId();
            // Play hands the activity's playlist to the service and plays its current index, or 0
            // with no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    _intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    _intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    _intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    startService(_intent);
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    _intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(_intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    _intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(_intent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, prev and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    _intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(_intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    _intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(_intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on getPlaylistMode, so the saved preference decides the current
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu for one row. Each entry's group id names the action and its
        // item id carries the track index; onContextItemSelected reads both back.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs a non-null item; without one, the header falls back to a
                // generic title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (this.ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent _intent = null;
        boolean result = false;
        int id = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set sounds, 4 shares and 6 shows info. Groups 11 to 19 download, play,
        // pause, stop, reset progress or delete a track, all acting on the index in the item id.
        switch (item.getGroupId()) {
            case 1:
                result = true;
                if (this.ringtoneEnabled) {
                    // Write-settings access is needed first; setSoundWithPermission then checks
                    // storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                result = true;
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                result = true;
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                result = true;
                if (this.shareEnabled) {
                    // Shares one track through an ACTION_SEND chooser, using the station name when
                    // the text is empty.
                    String text = "";
                    if (this.playlist != null) {
                        AudioItem _item = this.playlist.getItem(id);
                        if (_item != null) {
                            text = getShareText(_item);
                            // getShareText wraps its text in the listening_to template, so its
                            // result carries that template text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, this.appNameResId));
                            }
                            _intent = new Intent("android.intent.action.SEND");
                            _intent.setType("text/plain");
                            _intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (_intent != null) {
                        startActivity(_intent);
                    }
                }
                break;
            // Downloads a track and plays it afterwards. A PLAY intent for AudioService is wrapped
            // in a PendingIntent and handed to the cache service, directly or through a DOWNLOAD
            // intent. Only downloadable items that are not live streams qualify.
            case 11:
                result = true;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int reqCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        // The intent names the playlist by id and the manager by prefix, so
                        // playback can start after this activity is gone.
                        _intent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
                        _intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", id);
                        _intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            _intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        _intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94178_PlaylistManager.getPrefix());
                        if (!(title == null || title.isEmpty())) {
                            _intent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the receiver reload the playlist from the
                        // JSON file before playing.
                        Intent _playlist_load_intent = Radio94178_PlaylistManager.createLoadIntent(this, "Radio94178_playlist.json");
                        // PendingIntent matching ignores extras, so with flags 0 an earlier
                        // PendingIntent with the same action, component and request code would
                        // come back with its old extras. Each one here takes its request code from
                        // RequestCodes.next().
                        _intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), _playlist_load_intent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, _intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the call directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY extras starts the service.
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                _intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                _intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                _intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                _intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(_intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                result = true;
                if (this.playlist != null) {
                    AudioItem _item = this.playlist.getItem(id);
                    if (_item != null && _item.isDownloadable() && !_item.type.isLiveStream()) {
                        // Download only, without auto-play; same direct or intent choice as above.
                        if (this.cacheService == null) {
                            _intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            _intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", _item.uri);
                            _intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                            startService(_intent);
                            break;
                        } else {
                            this.cacheService.startDownload(_item.uri);
                            break;
                        }
                    }
                }
                break;
            case 13:
                result = true;
                // Cancelling needs a bound cache service; without one the action does nothing but
                // still reports handled.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem _item = this.playlist.getItem(id);
                    if (_item != null) {
                        this.cacheService.cancelDownload(_item.uri);
                        break;
                    }
                }
                break;
            case 14:
            // Both groups play the chosen track.
            case 15:
                result = true;
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                result = true;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    _intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(_intent);
                }
                break;
            case 17:
                result = true;
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    _intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(_intent);
                }
                break;
            case 18:
                result = true;
                // Resets a track's saved progress. For the track now loaded in the service,
                // playback is reset and the cached progress zeroed. For other tracks only the
                // cached progress is zeroed, which needs the cache service. The list redraws when
                // anything changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(id), 0);
                        }
                        refresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(id), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                result = true;
                if (this.playlist != null) {
                    AudioItem _item = this.playlist.getItem(id);
                    if (_item != null) {
                        if (this.cacheService == null) {
                            _intent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            _intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", _item.uri);
                            startService(_intent);
                            break;
                        } else {
                            this.cacheService.deleteItem(_item.uri);
                            break;
                        }
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog starts the fetch that
            // fills dialog 2.
            case 6:
                result = true;
                if (this.playlist != null) {
                    AudioItem _item = this.playlist.getItem(id);
                    if (_item != null) {
                        this.pendingItem = _item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Groups not listed go to the superclass, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up views and the list, restores saved dialog and progress state, reads auto-play extras
     * from the launch intent, then builds or loads the playlist. Volume keys, ads, rotation and
     * theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bm = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio94178_activity_title);
        // Inflates radio_controls into the stub; if inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(8);
            }
        }
        // The buttons are wired once, with this activity as the click listener handling all three.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Fixed size lets RecyclerView skip relayout of itself when only items change.
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match exactly.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was running when the activity was destroyed.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title goes straight to the view.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // "AutoPlayTrack" picks a track to start, -1 for none; "fromNotification" marks launches
        // from the playback notification.
        boolean startFromNotification = false;
        Intent _intent = getIntent();
        if (_intent != null) {
            this.autoPlayTrack = _intent.getIntExtra("AutoPlayTrack", -1);
            startFromNotification = _intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a first launch not from a notification. Recreation
        // and notification launches never start it.
        this.autoPlayPending = savedInstanceState == null && !startFromNotification;
        // When the manager is idle: an expandable playlist is loaded from file, and refresh is
        // shown; otherwise the playlist is built from resources at once. When the manager is busy,
        // the activity waits for its broadcast and shows progress if it is expanding.
        if (!Radio94178_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94178_track_types, R.array.Radio94178_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is one day.
                long maxAgeMillis = 86400000;
                // With track info showing or being fetched, the limit becomes 0.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built in memory from the four resource arrays and
                // shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94178/radio_playlist_462573_504518_94178";
                expander = expander.withResources(this, R.array.Radio94178_track_files, R.array.Radio94178_track_titles, R.array.Radio94178_track_descriptions, R.array.Radio94178_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags come from the saved state, so they are only computed on
            // a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94178_track_types, R.array.Radio94178_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // Shows progress for an expansion already running; its EXPANDED or ERROR broadcast
            // stops it.
            if (Radio94178_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current rotation in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's colors until a swatch arrives in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Builds managed dialog 2 (track info) and dialog 3 (progress while info loads); other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
                // shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio94178.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio94178.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Indeterminate progress. Its cancel listener aborts the task and removes the dialog
            // so the next showDialog(3) builds a new one.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, cancel only closes the dialog and leaves
                        // pendingItem set.
                        if (Radio94178.this.pendingTask != null) {
                            Radio94178.this.pendingTask.cancel(true);
                            Radio94178.this.pendingTask = null;
                            Radio94178.this.pendingItem = null;
                            Radio94178.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its icon.
        if (this.showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only while needRefresh is set; then any progress requested before the menu
        // existed starts now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles stop, share, go to current track, shuffle, repeat and refresh; unhandled items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent _intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    _intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(_intent);
                }
                result = true;
                break;
            case R.id.share: {
                String text = "";
                // When the service has a track, the share text uses its now-playing text, unless
                // that equals no_track, plus the current item's shareable uri. This holds even if
                // the service plays another playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is shared through
                    // getShareText.
                    text = getShareText(this.playlist.getCurrentItem());
                }
                // Falls back to the station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, this.appNameResId));
                }
                _intent = new Intent("android.intent.action.SEND");
                _intent.setType("text/plain");
                _intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(_intent);
                result = true;
                break;
            }
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returns false, so the superclass also sees the shuffle selection.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices act only with a playlist; otherwise they fall through to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Saves the scroll position first, so it can be restored once the expanded playlist
            // arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. Dialog 2 gets its texts, and empty
     * sections are hidden. Dialog 3 starts the right background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section is a heading, a divider line and a text; all three are hidden
                // together when the text is null or empty.
                View separator = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (separator != null) {
                        separator.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                }
                separator = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (separator != null) {
                        separator.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                }
                separator = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (separator != null) {
                        separator.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                }
                separator = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (separator != null) {
                        separator.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                }
                separator = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (separator != null) {
                        separator.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        // The scroll is restored only when a description is shown, since it is the
                        // section long enough to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the newly set text is laid out;
                            // scrolling now would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio94178.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Without a pending item, an error task is posted instead.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch stream info. A uri equal to lastBadHtml skips the fetch and
                // shows empty info right away.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio94178_ShoutcastInfoListener(this, item));
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // showTrackInfo posts its work, so dialog 3 is removed after it has been
                    // shown.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener cb2 = new Radio94178_TrackInfoLoadedListener(this, item);
                // Items packaged as assets are read through an AssetFileDescriptor; all others are
                // fetched by uri in a RemoteInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(cb2);
                    this.pendingTask = assetTask;
                    try {
                        // A non-empty playlist folder is put before the uri: folder "music" and
                        // uri "a.mp3" give "music/a.mp3". A null or empty folder leaves the uri as
                        // it is.
                        String path = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending fetch is dropped and the
                        // progress dialog gives way to the info dialog with the item's own title
                        // and description.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // Posted rather than done directly, so it runs after the dialog now
                            // being prepared has been shown.
                            this.handler.post(new Radio94178_ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(cb2);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Posted so the error handling runs after this dialog is shown.
            if (this.handler != null) {
                this.handler.post(new Radio94178_TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission request that setSoundWithPermission started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        int ringtoneType = -1;
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
        switch (requestCode) {
            case 1:
                ringtoneType = 1;
                // A first grant result of 0 is PERMISSION_GRANTED; an empty array, as after an
                // interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                break;
            case 2:
                ringtoneType = 2;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                break;
            case 3:
                ringtoneType = 4;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                break;
            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The index saved when the request began picks the track.
        if (granted && ringtoneType != -1) {
            setAsRingtone(this.pendingTrackIndex, ringtoneType);
        }
        // Cleared for every request code, including ones passed to the superclass.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, ads are refreshed and the playlist is rebuilt from the manager's
     * last status. EXPANDED expands again; SAVED reloads with a one-day limit; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio94178_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, progress and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null, so onCreate reads null when no lookup was running.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Reads the live scroll offset only while the dialog is shown; otherwise no
        // "TrackInfoScrollY" is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service, registers the three local receivers and syncs the UI. It pairs with
     * onStop, which undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent _intent;
        // Read again on every start.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a second bindService from starting while a bind is in flight;
        // onStop resets both flags.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            _intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            _intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(_intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so repeated starts
        // do not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.bm.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.bm.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.bm.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Does nothing until the service is bound and holds this playlist; onServiceConnected
        // syncs again.
        syncPlaybackState();
    }

    /**
     * Saves the playlist, cancels cache work, unbinds the service, removes receivers and progress
     * callbacks, and collapses the progress indicator.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Radio94178_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Only a completed bind is undone; both flags reset so onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.bm.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.bm.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.bm.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // progressRunnable may be posted on either view, so it is removed from both.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        // Nulled so the next start looks these views up again and syncPlaybackState refreshes the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int dominantColor) {
        // A toolbarColor of -1 leaves the controls background unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch's dominant color becomes the control tint; -1 falls back to the toolbar
        // theme.
        applyThemeColors(dominantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Matches the cache service's per-item flags and states to the playlist and the player in the
     * background, then redraws the list if anything changed. Everything is read through radio,
     * which must refer to the activity before execute() runs.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio94178 radio;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for an uncancelled run that reported a change and only while the list
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue() && this.radio.recycler != null) {
                RecyclerView.Adapter adapter = this.radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Each pass checks isCancelled() in the loop condition, so a cancel in onStop stops it
         * between items.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist current = this.radio.playlist;
            boolean changed = false;
            if (current != null && this.radio.cacheService != null) {
                boolean enableAutoCache = CachePreferences.isCachingEnabled();
                boolean enableAutoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a service, cache states are also matched to the track it is playing;
                // without one, only flags and downloaded states are reconciled.
                if (this.radio.audioService != null) {
                    boolean islive = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    AudioItem playing;
                    // When the service plays another playlist, islive is false, so the
                    // playing-state block below is skipped for every item.
                    if (islive) {
                        playing = this.radio.audioService.getCurrentItem();
                    } else {
                        playing = AudioItem.empty();
                    }
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fn = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playing);
                            if (this.radio.cacheService.isAvailable(fn)) {
                                CacheItem info = this.radio.cacheService.getItem(fn);
                                // A flagged item stays flagged only while auto caching is on and
                                // its cached file still exists; otherwise the flag is cleared.
                                if (info.flagged) {
                                    if (!(enableAutoCache && this.radio.isCachedFileAvailable(info.fileName))) {
                                        this.radio.cacheService.setItemFlag(fn, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unflagged item is flagged when auto caching is
                                    // on and the file exists; otherwise its state is reset to
                                    // NONE.
                                    if (enableAutoCache && this.radio.isCachedFileAvailable(info.fileName)) {
                                        this.radio.cacheService.setItemFlag(fn, true);
                                    } else {
                                        this.radio.cacheService.setItemStatus(fn, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here is the one fetched before the changes above.
                                CacheItem.CacheState state = info.state;
                                if (enableAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.radio.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!islive || !isPlayingItem)) {
                                    // A PLAYING or STREAMING state on any item other than the
                                    // service's current one is turned into STOPPED.
                                    this.radio.cacheService.setItemStatus(fn, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service writes
                            // nothing.
                            if (islive && isPlayingItem) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.setItemStatus(fn, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.cacheService.setItemStatus(fn, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.setItemStatus(fn, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, items needing no change are skipped by continue, so
                    // changed is set only after a write.
                    int count2 = this.radio.playlist.size();
                    for (int i = 0; i < count2 && !isCancelled(); i++) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fn2 = audioItem.uri;
                            if (this.radio.cacheService.isAvailable(fn2)) {
                                CacheItem info2 = this.radio.cacheService.getItem(fn2);
                                // Same flag rules as the branch with a service.
                                if (info2.flagged) {
                                    if (enableAutoCache && this.radio.isCachedFileAvailable(info2.fileName)) {
                                        continue;
                                    }
                                    this.radio.cacheService.setItemFlag(fn2, false);
                                } else {
                                    // Only DOWNLOADED states are touched when the item is not
                                    // flagged.
                                    if (info2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableAutoCache && this.radio.isCachedFileAvailable(info2.fileName)) {
                                        this.radio.cacheService.setItemFlag(fn2, true);
                                    } else {
                                        this.radio.cacheService.setItemStatus(fn2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.cacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls and the list. Every broadcast is ignored
     * unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check runs before any action, so broadcasts about another playlist never touch
            // this screen.
            if (Radio94178.this.isPlayingCurrentPlaylist()) {
                if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                    intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null or unknown state name.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // A track is starting: its title shows at once, pause replaces play, time
                        // blinking stops, and the seek bar and time reset to zero.
                        case Preparing:
                            if (Radio94178.this.audioService != null) {
                                Radio94178.this.setTrackTitle(Radio94178.this.audioService.getNowPlayingText());
                            }
                            Radio94178.this.updatePlayPauseButtons(true);
                            if (!(Radio94178.this.blinkRunnable == null || Radio94178.this.timeCurrentView == null)) {
                                Radio94178.this.blinkRunnable.stop();
                                Radio94178.this.timeCurrentView.setVisibility(0);
                            }
                            if (Radio94178.this.seekBar != null) {
                                Radio94178.this.seekBar.setProgress(0);
                            }
                            Radio94178.this.setTimeText("0:00");
                            break;
                        // syncPlaybackState starts the one-second progress ticks and fixes the
                        // buttons.
                        case Playing:
                            Radio94178.this.syncPlaybackState();
                            Radio94178.this.updatePlayPauseButtons(true);
                            if (!(Radio94178.this.blinkRunnable == null || Radio94178.this.timeCurrentView == null)) {
                                Radio94178.this.blinkRunnable.stop();
                                Radio94178.this.timeCurrentView.setVisibility(0);
                            }
                            break;
                        // While paused, the time text blinks through blinkRunnable.
                        case Paused:
                            Radio94178.this.updatePlayPauseButtons(false);
                            if (Radio94178.this.blinkRunnable != null) {
                                Radio94178.this.blinkRunnable.start();
                            }
                            break;
                        // Resets seek bar, time and buttons, and stops blinking with the time left
                        // visible.
                        case Stopped:
                            if (Radio94178.this.seekBar == null) {
                                Radio94178.this.seekBar = (SeekBar) Radio94178.this.findViewById(R.id.seekbar);
                            }
                            if (Radio94178.this.seekBar != null) {
                                Radio94178.this.seekBar.setProgress(0);
                            }
                            Radio94178.this.setTimeText("0:00");
                            Radio94178.this.updatePlayPauseButtons(false);
                            if (!(Radio94178.this.blinkRunnable == null || Radio94178.this.timeCurrentView == null)) {
                                Radio94178.this.blinkRunnable.stop();
                                Radio94178.this.timeCurrentView.setVisibility(0);
                            }
                            // The title is cleared unless it already shows the no_track text.
                            if (Radio94178.this.statusText != null && !Radio94178.this.statusText.equals(Radio94178.this.getString(R.string.no_track))) {
                                Radio94178.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row states follow the player.
                    RecyclerView.Adapter adapter = Radio94178.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the seek bar when it has been looked up and always updates the time
                    // text.
                    if (Radio94178.this.seekBar != null) {
                        int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                        Radio94178.this.seekBar.setProgress(position);
                        Radio94178.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    Radio94178.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0)));
                    return;
                } else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText;
                    // An empty or missing text becomes the no_track string.
                    nowPlayingText = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // While stopped, new text is replaced by an empty title unless the current
                        // title is already no_track.
                        if (Radio94178.this.audioService != null && Radio94178.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio94178.this.statusText != null && !Radio94178.this.statusText.equals(Radio94178.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio94178.this.getString(R.string.no_track);
                    }
                    Radio94178.this.setTrackTitle(nowPlayingText);
                    return;
                } else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    // A non-null error message replaces the title.
                    if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio94178.this.setTrackTitle(errorMessage);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Takes the playlists the manager publishes and hands them to the view and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces this.playlist, gets repeat OFF and the saved shuffle
            // mode, is matched with the service, shown, saved back and synced to the UI.
            if ("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsEqual = true;
                // Computed before the playlist is replaced. It is false with no service, or when
                // the service holds a non-null playlist that is not this one, and true when the
                // service's playlist is null. A null service therefore never reaches setPlaylist
                // below.
                if (Radio94178.this.audioService == null || Radio94178.this.audioService.getPlaylist() != null && !Radio94178.this.audioService.getPlaylist().isSameAs(Radio94178.this.playlist)) {
                    playlistIsEqual = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The saved shuffle choice overrides whatever the file held.
                Playlist.ShuffleMode shuffleMode = Radio94178.this.getPlaylistMode();
                Playlist _playlist = Radio94178_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    Radio94178.this.playlist = _playlist;
                    Radio94178.this.playlist.repeatMode = repeatMode;
                    Radio94178.this.playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track where it can, before the view is redrawn.
                    Radio94178.this.syncServicePlaylist(Radio94178.this.playlist);
                    Radio94178.this.refreshPlaylistView();
                    // Saving right after loading writes the adjusted modes back to the file.
                    Radio94178.this.savePlaylist();
                    // When the service held this playlist, it now gets the new instance directly,
                    // so both share one object.
                    if (playlistIsEqual) {
                        Radio94178.this.audioService.setPlaylist(Radio94178.this.playlist);
                        Radio94178.this.audioService.playerType = 3;
                    }
                    Radio94178.this.syncPlaybackState();
                    if (Radio94178.this.audioService != null && Radio94178.this.isPlayingCurrentPlaylist() && Radio94178.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Radio94178.this.blinkRunnable != null) {
                        Radio94178.this.blinkRunnable.start();
                    }
                }
            } else if ("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                Radio94178.this.expandPlaylist();
            } else if ("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for LOADED, but without saving; progress stops whether or not a
                // playlist came back.
                boolean playlistIsEqual = true;
                if (Radio94178.this.audioService == null || Radio94178.this.audioService.getPlaylist() != null && !Radio94178.this.audioService.getPlaylist().isSameAs(Radio94178.this.playlist)) {
                    playlistIsEqual = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio94178.this.getPlaylistMode();
                Playlist _playlist = Radio94178_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    Radio94178.this.playlist = _playlist;
                    Radio94178.this.playlist.repeatMode = repeatMode;
                    Radio94178.this.playlist.shuffleMode = shuffleMode;
                    Radio94178.this.syncServicePlaylist(Radio94178.this.playlist);
                    Radio94178.this.refreshPlaylistView();
                    if (playlistIsEqual) {
                        Radio94178.this.audioService.setPlaylist(Radio94178.this.playlist);
                        Radio94178.this.audioService.playerType = 3;
                    }
                }
                // Ends the spinner that expandPlaylist or onCreate started.
                Radio94178.this.stopProgress();
            } else if ("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                    // A missing status leaves the UI unchanged.
                    if (status == null) {
                        return;
                    }
                    // Only an expansion error changes the UI, by stopping the progress indicator.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio94178.this.stopProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each run flips the time view between visible and invisible, giving the paused blink.
     * Stopping it elsewhere is always followed by making the view visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio94178.this.timeCurrentView != null) {
                Radio94178.this.timeCurrentView.setVisibility(Radio94178.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio94178.this.blinkVisible = !Radio94178.this.blinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next blink run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted to it
     * can touch views.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True from bindService until onStop unbinds.
     */
    private boolean serviceBinding = false;
    /**
     * True once onServiceConnected runs. onServiceDisconnected and onStop clear it, and onStop
     * uses it to decide whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Track index from the "AutoPlayTrack" extra; -1 means none. refreshPlaylistView or
     * onServiceConnected uses it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioCacheService. On connect it stores the service and marks it bound, then
     * calls setActiveFile("audio_cache.dat") and mergeAndDelete("Radio94178_cache.dat"), in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio94178.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio94178.this.cacheBound = true;
            Radio94178.this.cacheService.setActiveFile("audio_cache.dat");
            Radio94178.this.cacheService.mergeAndDelete("Radio94178_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and cacheApi are cleared; cacheService keeps its reference.
            Radio94178.this.cacheBound = false;
            Radio94178.this.cacheApi = null;
        }
    };
    /**
     * Title text last set by setTrackTitle; saved as "StatusText" and compared with no_track on
     * stop.
     */
    private String statusText;
    /**
     * On connect the UI is synced first, then the playlists are reconciled, then any pending
     * auto-play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes through the binder's serviceRef.
            Radio94178.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio94178.this.serviceBound = true;
            // The UI syncs before the playlists are reconciled, so it reflects what the service is
            // doing now.
            Radio94178.this.syncPlaybackState();
            // A service paused on this playlist makes the time text blink right away.
            if (Radio94178.this.audioService != null && Radio94178.this.isPlayingCurrentPlaylist() && Radio94178.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Radio94178.this.blinkRunnable != null) {
                Radio94178.this.blinkRunnable.start();
            }
            // Reconciling needs both a playlist and a service; without a playlist, the LOADED or
            // EXPANDED receiver hands it over later.
            if (Radio94178.this.playlist != null && Radio94178.this.audioService != null) {
                Playlist audioServicePlaylist = Radio94178.this.audioService.getPlaylist();
                // An empty or missing service playlist receives the activity's playlist. A service
                // holding the same playlist keeps its own, and the activity adopts that instance.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Transfer the playlist loaded from disk
                    Radio94178.this.audioService.setPlaylist(Radio94178.this.playlist);
                    Radio94178.this.audioService.playerType = 3;
                    Radio94178.this.audioService.setAutoStart(false);
                } else if (Radio94178.this.playlist.isSameAs(audioServicePlaylist)) {
                    // Transfer the running playlist
                    Radio94178.this.playlist = audioServicePlaylist;
                    // After adopting, the adapter shows the service's instance, so cursor and
                    // state come from one object.
                    Radio94178.this.audioService.playerType = 3;
                    Radio94178.this.audioService.setAutoStart(false);
                    RecyclerView.Adapter adapter = Radio94178.this.recycler.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(audioServicePlaylist);
                    }
                }
                // Same rule as refreshPlaylistView: start only if stopped, or paused on another
                // playlist.
                boolean canAutoPlay = Radio94178.this.audioService.isStopped() || (Radio94178.this.audioService.isPaused() && !Radio94178.this.playlist.isSameAs(Radio94178.this.audioService.getPlaylist()));
                // A requested track wins over the default track 0. Both flags clear after one try.
                if (Radio94178.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio94178.this.playTrackAt(Radio94178.this.autoPlayTrack);
                    }
                    Radio94178.this.autoPlayTrack = -1;
                    Radio94178.this.autoPlayPending = false;
                } else if (Radio94178.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio94178.this.playTrackAt(0);
                    }
                    Radio94178.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            Radio94178.this.serviceBound = false;
        }
    };

    /**
     * Refreshes seek bar and time text, then reposts itself every 1000 ms while the service plays.
     * When playback stops, the chain ends by itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Without a service, the chain ends at once.
            if (Radio94178.this.audioService != null) {
                // With a seek bar, it both shows the position and carries the next post. onStop
                // removes the runnable from both views.
                if (Radio94178.this.seekBar != null) {
                    int currentPosition = Radio94178.this.audioService.getPosition();
                    if (currentPosition != -1) {
                        Radio94178.this.seekBar.setProgress(currentPosition);
                        Radio94178.this.setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio94178.this.seekBar.setProgress(currentPosition);
                        Radio94178.this.setTimeText("0:00");
                    }
                    // Posted on the seek bar; a service that is not playing ends the chain.
                    if (Radio94178.this.audioService.isPlaying()) {
                        Radio94178.this.seekBar.postDelayed(Radio94178.this.progressRunnable, 1000);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the time text updates; -1 shows as "0:00".
                int currentPosition = Radio94178.this.audioService.getPosition();
                if (currentPosition != -1) {
                    Radio94178.this.setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    Radio94178.this.setTimeText("0:00");
                }
                // Posted on the time view instead.
                if (Radio94178.this.audioService.isPlaying()) {
                    Radio94178.this.timeCurrentView.postDelayed(Radio94178.this.progressRunnable, 1000);
                }
            }
        }
    };
}
