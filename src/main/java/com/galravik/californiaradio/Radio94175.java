/*
 * Drives a radio playlist screen: it loads or builds the station playlist through a playlist
 * manager service, shows it in a RecyclerView, and controls playback by sending action intents to
 * a bound AudioService. State comes back through three local broadcast receivers registered in
 * onStart and removed in onStop; they update the title, elapsed time, seek bar and play/pause
 * buttons, and swap in playlists that the manager has loaded or expanded. The playlist field is
 * shared by the list adapter, the audio service and the manager, so most methods check playlist
 * and audioService for null before acting. Context-menu actions set ringtone, notification or
 * alarm sounds after a settings and storage permission handshake, share text, start or cancel
 * downloads through AudioCacheService, and look up track info through a progress dialog followed
 * by an info dialog.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * The activity is its own click listener for the play, pause and stop buttons, its own item click
 * listener for list rows, and its own context menu listener, so PlaylistAdapter calls back into
 * onItemClick and onCreateItemContextMenu here.
 */
public class Radio94175 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Brings the cache service's per-item records in line with saved files on disk and with what
     * the audio service is playing, off the main thread. The background pass returns whether any
     * record changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio94175 activity;
    
        /**
         * Each item is checked in turn: a flagged record is unflagged when its saved file can't be
         * verified; a DOWNLOADED record is either flagged or reset to NONE; queued items may start
         * downloading; and PLAYING or STREAMING marks are moved to the item the service is really
         * on. Without a playlist or cache service nothing is examined and false is returned.
         */
        protected final Object doInBackground(Object aobj[])
        {
            boolean changed = false;
            if( activity.playlist == null || activity.cacheService == null )
            {
                if( activity.playlist != null )
                {
                    AudioCacheService cacheservice = activity.cacheService;
                }
            }
            else
            {
                // With caching disabled, no saved file counts as verified, so every flagged item
                // is unflagged and every DOWNLOADED item falls back to NONE in the checks below.
                boolean keepSavedFiles = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if( activity.audioService != null )
                {
                    // Items are compared against the service's current item only when the service
                    // is playing this same playlist; otherwise they are compared against
                    // AudioItem.empty().
                    boolean activePlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentItem;
                    if(activePlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk at the next item instead of finishing the list.
                    for( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String itemUri = item.uri;
                            boolean itemIsActive = item.isSameAs( currentItem );
                            if( activity.cacheService.isAvailable( itemUri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( itemUri );
                                if( cacheItem.flagged )
                                {
                                    // A saved file is verified only when caching is on, the record
                                    // has a non-empty file name and a file exists at the path the
                                    // cache service builds from that name.
                                    boolean savedFileVerified = keepSavedFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File( activity.cacheService.getFilePath( cacheItem.fileName ) )).exists();
                                    if(!savedFileVerified)
                                    {
                                        activity.cacheService.setItemFlag( itemUri, false );
                                        changed = true;
                                    }
                                }
                                else
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean savedFileVerified = keepSavedFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File( activity.cacheService.getFilePath( cacheItem.fileName ) )).exists();
                                    if( savedFileVerified )
                                        activity.cacheService.setItemFlag( itemUri, true );
                                    else
                                        activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.NONE );
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download starts only queued items that are downloadable and
                                // not live streams, so a queued live stream stays queued.
                                if( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if( item.isDownloadable() && !item.type.isLiveStream() )
                                        activity.cacheService.startDownload( item.uri );
                                }
                                else
                                if( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!activePlaylist || !itemIsActive) )
                                {
                                    activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            // The active item's record mirrors the service: isPlaying is tested
                            // first and split into STREAMING or PLAYING by isStreaming, and PAUSED
                            // is set only when the service is not playing.
                            if( activePlaylist && itemIsActive )
                            {
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.STREAMING );
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.PLAYING );
                                        changed = true;
                                    }
                                } else
                                if( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }

                } else
                {
                    // With no audio service bound, only the file checks run; play states are left
                    // as they are because there is nothing to compare them with.
                    int count = activity.playlist.size();
                    for( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String itemUri = item.uri;
                            if( activity.cacheService.isAvailable( itemUri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( itemUri );
                                if( cacheItem.flagged )
                                {
                                    boolean savedFileVerified = keepSavedFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File( activity.cacheService.getFilePath( cacheItem.fileName ) )).exists();
                                    if(!savedFileVerified)
                                    {
                                        activity.cacheService.setItemFlag( itemUri, false );
                                        changed = true;
                                    }
                                } else
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean savedFileVerified = keepSavedFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File( activity.cacheService.getFilePath( cacheItem.fileName ) )).exists();
                                    if( savedFileVerified )
                                        activity.cacheService.setItemFlag( itemUri, true );
                                    else
                                        activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.NONE );
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }
            // The result is boxed because the task uses the raw AsyncTask type, and onPostExecute
            // unboxes it again.
            return Boolean.valueOf( changed );
        }

        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the walk; a cancelled task or an unchanged cache leaves
         * the list alone, so no redraw happens for nothing.
         */
        protected final void onPostExecute(Object obj)
        {
            boolean changed = ((Boolean)obj).booleanValue();
            if( !isCancelled() && changed && activity.listView != null )
            {
                RecyclerView.Adapter a = activity.listView.getAdapter();
                if( a != null )
                    a.notifyDataSetChanged();
            }
        }
    }


    /**
     * Builds the "listening to" text describing the given item.
     *
     * @param item		The AudioItem to describe.
     *
     * @return A String containing a description of the item suitable for display.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length() > 0 )
            {
                result = title;
                String configLabel = item.artist;
                String configName = item.album;
                String configDesc = item.year;
                boolean hasLabel = configLabel != null && configLabel.length() > 0;
                boolean hasName = configName != null && configName.length() > 0;
                boolean hasDesc = configDesc != null && configDesc.length() > 0;
                // Details go in parentheses in artist, album, year order, joined by commas.
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only a year it is "Song (1999)"; with none of the three no parentheses are
                // added.
                if( hasLabel || hasName || hasDesc )
                {
                    result = result + " (";
                    if( hasLabel )
                    {
                        result = result + configLabel;
                        if( hasName )
                            result = result + ", " + configName;
                        if( hasDesc )
                            result = result + ", " + configDesc;
                    } else
                    if( hasName )
                    {
                        result = result + configName;
                        if( hasDesc )
                            result = result + ", " + configDesc;
                    } else
                    if( hasDesc )
                        result = result + configDesc;
                    result = result + ")";
                }
                // A shareable uri is appended after a space, so the shared text carries both the
                // description and where to hear it.
                if( item.hasShareableUri() )
                {
                    if( result.length() > 0 )
                        result = result + " ";
                    result = result + item.uri;
                }
            } else
            {
                // Without a title the uri alone is used, with no details, since artist, album and
                // year are only read when a title exists.
                String itemUri = item.uri;
                if( itemUri != null && itemUri.length() > 0 )
                    result = item.uri;
            }
        }
        // Every result, even an empty one for a null item, is wrapped in the listening_to format
        // string before being returned.
        return getString( R.string.listening_to, new Object[] {
            result
        } );
    }

    /**
     * Sets the given track as a sound of the requested kind, asking for the
     * storage permission first when it has not been granted.
     *
     * @param requestCode	Kind of sound to set (1 ringtone, 2 notification, 3 alarm).
     *
     * @param index			Index of the track in the playlist.
     */
    private void setSoundWithPermission(int requestCode, int index)
    {
        // The request is stored first because the dialog and system permission prompt are
        // asynchronous, and their handlers read these fields back later.
        pendingRequestType = requestCode;
        pendingRequestTrack = index;
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so the sound is set at once without
        // any prompt.
        if( android.support.v4.content.ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) == 0 )
        {
            // Menu kinds map to ringtone types 1, 2 and 4, the only values getSoundTypeName
            // accepts: kind 3 (alarm) becomes type 4. Any other kind does nothing.
            switch( requestCode )
            {
            default:
                break;

            case 1:
                setRingtoneFromItem( index, 1 );
                break;

            case 2:
                setRingtoneFromItem( index, 2 );
                break;

            case 3:
                setRingtoneFromItem( index, 4 );
                break;
            }
            // The direct path has finished with the request, so the pending values go back to -1,
            // meaning no request is waiting.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        } else
        if( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) )
        {
            // showConfirmDialog attaches this listener to both OK and Cancel, so the button code
            // decides: -1 is DialogInterface.BUTTON_POSITIVE and asks for the permission; Cancel
            // lands in default and drops the pending request.
            DialogInterface.OnClickListener requestHandler = new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int item)
                {
                    switch( item )
                    {
                    case -1:
                        // The stored kind is used as the request code, so
                        // onRequestPermissionsResult can tell which sound to set and read the
                        // track from pendingRequestTrack.
                        ActivityCompat.requestPermissions( Radio94175.this, new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, pendingRequestType );
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            };
            // Dismissing the dialog with back or an outside touch drops the pending request the
            // same way as pressing Cancel.
            DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            };
            showConfirmDialog( getString( R.string.file_save_permission_request ), requestHandler, cancelHandler );
        } else
        {
            // When no rationale is needed the permission is requested at once with the kind as
            // request code; the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions( this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode );
        }
    }


    /**
     * Applies and stores the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // The mode goes to both the activity's playlist and the service's playlist, which may be
        // the same object after onServiceConnected adopts the service's list, and is stored under
        // PLAYLIST_MODE as the enum name, which getShuffleMode reads before anything else.
        if( playlist != null )
            playlist.shuffleMode = mode;
        Playlist queuedPlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if( queuedPlaylist != null )
            queuedPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }

    /**
     * Sets the currently-configured repeat mode for playback.
     *
     * @param mode			The new repeat mode to apply.
     * @param toastMessage	If non-null, and of non-zero length, is a string to
     * 						display as a Toast when the operation completes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The service is told through setRepeatMode while the activity's playlist field is set
        // directly; the mode is stored under REPEAT_MODE by its enum name.
        if( audioService != null )
            audioService.setRepeatMode( mode );
        if( playlist != null )
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }

    /**
     * Builds and shows a confirmation dialog with the given message and handlers.
     * 
     * @param message	The message to display in the dialog.
     * @param listener 	The handler for the dialog's buttons.
     * @param listener2 The handler called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2)
    {
        (new AlertDialog.Builder( this )).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( listener2 ).create().show();
    }

    /**
     * Shows the pause button while this playlist is playing, else the play button.
     * 
     * @param isPlaying	If true, indicates that the service is playing something (it
     * 					may not be this playlist).
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The service may be playing another playlist; in that case this screen still shows its
        // play button, because pause would act on audio that isn't from this list.
        boolean playing = isPlaying;
        if( isPlaying && !isPlayingThisPlaylist() )
            playing = false;
        if( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        // Buttons are looked up once and cached; visibility 8 is View.GONE and 0 is View.VISIBLE,
        // so exactly one of play and pause takes the space.
        if( playButton != null )
            if( playing )
                playButton.setVisibility( 8 );
            else
                playButton.setVisibility( 0 );
        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if( pauseButton != null )
            if( playing )
            {
                pauseButton.setVisibility( 0 );
                return;
            } else
            {
                pauseButton.setVisibility( 8 );
            }
    }

    /**
     * Return true if the specified sourceUri is not null and is not
     * the same string as the last bad source.
     */
    private boolean isNewSource(String sourceUri)
    {
        // A null uri never counts as new; otherwise only an exact string match with lastBadSource
        // makes a source not new.
        return sourceUri != null && !sourceUri.equals( lastBadSource );
    }

    /**
     * Asks the user to grant the permission to modify system settings before
     * a sound of the requested kind is set.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // The request is kept so that onActivityResult can resume it once the user returns from
        // the system settings screen.
        pendingRequestType = requestCode;
        pendingRequestTrack = index;
        DialogInterface.OnClickListener requestHandler = new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int item)
            {
                switch( item )
                {
                case -1: 
                {
                    // Opens the system screen where the user allows this app to modify system
                    // settings; request code 50 is the one onActivityResult looks for.
                    Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                    // The package uri points the settings screen at this app's own entry instead
                    // of the full app list.
                    intent.setData( Uri.parse( "package:com.galravik.californiaradio" ) );
                    Radio94175.this.startActivityForResult( intent, 50 );
                    break;
                }

                default:
                    // Cancel (any code other than BUTTON_POSITIVE) drops the pending request, as
                    // does dismissing the dialog below.
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                    break;
                }
            }
        };
            
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
            
        showConfirmDialog( getString( R.string.write_settings_permission_request ), requestHandler, cancelHandler );
    }

    /**
     * Simple method to show a string as a toast.
     * 
     * @param result	String to show.
     */
    private void showToast(String result)
    {
        // Null or empty text shows nothing; otherwise one Toast, created on first use with
        // duration 0 (Toast.LENGTH_SHORT), is reused with new text for every message.
        if( result != null && result.length() > 0 )
        {
            if( toast == null )
                toast = Toast.makeText( this, "", 0 );
            if( toast != null )
            {
                toast.setText( result );
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar text color to the playback controls.
     */
    private void applyToolbarTheme(int textColor)
    {
        // -1 asks for the color to be taken from the toolbar theme attribute; if that attribute is
        // not set, the previous this.textColor stays in use.
        if( textColor == -1 )
        {
            int toolbarThemeId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
            if( toolbarThemeId != 0 )
            {
                textColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarThemeId ) );
                this.textColor = textColor;
            }
        } else
        {
            this.textColor = textColor;
        }
        // themedColor starts as the text color and is replaced by the theme's accent color when a
        // toolbar theme exists, with the text color as the fallback passed in.
        themedColor = this.textColor;
        int barTextId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
        if( barTextId != 0 )
        {
            themedColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, barTextId ), this.textColor );
        }
        ImageView imageView = (ImageView)findViewById( R.id.play );
        if( imageView != null )
        {
            // SRC_IN tinting paints the icon in the text color while keeping its shape, so play,
            // pause and stop match the toolbar text.
            imageView.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView)findViewById( R.id.pause );
        if( imageView != null )
        {
            imageView.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
        }
        TextView textView = (TextView)findViewById( R.id.track_title );
        if( textView != null )
            textView.setTextColor( this.textColor );
        textView = (TextView)findViewById( R.id.time_current );
        if( textView != null )
            textView.setTextColor( this.textColor );
        ImageView imageView2 = (ImageView)findViewById( R.id.stop );
        if( imageView2 != null )
        {
            imageView2.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Starts the service that sets the given track as a sound of the given type,
     * or shows why it cannot be done.
     * 
     * @param index			Track index to get the sound from.
     * @param ringtoneType	Type of sound to set.
     */
    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and phone hardware for ringtones. The first failure shows a long toast (duration 1,
        // Toast.LENGTH_LONG) and nothing is started.
        if( isExternalStorageMounted() )
        {
            String toastText = "";
            if( playlist == null )
            {
                Toast.makeText( this, R.string.error_no_playlist, 1 ).show();
            } else
            {
                AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
                if( item == null )
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, 1 ).show();
                } else
                if( item.type.isLiveStream() )
                {
                    toastText = getString( R.string.unable_to_set_live_stream, new Object[] {
                        getSoundTypeName( ringtoneType )
                    } );
                    Toast.makeText( this, toastText, 1 ).show();
                } else
                if( !hasPhoneService() && ringtoneType == 1 )
                {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, 1 ).show();
                } else
                {
         	   	   // SetRingtoneService does the copying and registration; it gets the item, the
         	   	   // playlist folder the item's uri is relative to and the ringtone type, and
         	   	   // reports back through broadcasts that SetRingtoneReceiver listens for.
         	   	   Intent intent = new Intent( this, SetRingtoneService.class );
        		   intent.putExtra( "com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item );
        		   intent.putExtra( "com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        		   intent.putExtra( "com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                   startService( intent );
                }
            }
        } else
        {
         	String toastText = getString( R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName( ringtoneType )
            } );
            Toast.makeText( this, toastText, 1 ).show();
        }
    }

    /**
     * Sets the text of the elapsed time view, looking the view up once.
     * 
     * @param currentString	The String to display.
     */
    private void setCurrentTime(String currentString)
    {
        // The view is looked up lazily and cached; onStop does not clear this cache, unlike
        // titleView and seekBar.
        if( currentTimeView == null )
            currentTimeView = (TextView)findViewById( R.id.time_current );
        if( currentTimeView != null )
        {
            currentTimeView.setText( currentString );
        }
    }

    /**
     * Starts playing a track of the activity's current playlist through the
     * audio service.
     *
     * @param index		Index of the track to play.
     */
    private void playTrack(int index)
    {
        // The current index is set before anything else, so the playlist the service receives
        // already points at the chosen track.
        if( playlist != null )
            playlist.setCurrentIndex( index );
        AudioItem item = null;
        // The item comes from the list adapter, so listView must already be set up; if the adapter
        // returns null for the index, nothing plays although the index was still moved.
        PlaylistAdapter listAdapter = (PlaylistAdapter)listView.getAdapter();
        if( listAdapter != null )
            item = (AudioItem)listAdapter.getItem( index );
        if( item != null && audioService != null )
        {
            // The service gets this playlist and autostart is turned off before the play intent is
            // sent, so the intent's TRACK_INDEX applies to this list.
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoStart( false );
            Intent si = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            si.putExtra( "com.galravik.californiaradio.extra.TRACK_INDEX", index );
            startService( si );
            // Clearing titleView makes the next updatePlaybackUi call setTitle with the service's
            // now-playing text, since it only sets the title when titleView is null.
            titleView = null;
            // If the service isn't bound yet, the same intent is used to bind (flag 1 is
            // Context.BIND_AUTO_CREATE) and onServiceConnected refreshes the UI; when bound, the
            // UI is refreshed at once.
            if( !serviceBound )
            {
                serviceBindRequested = true;
                bindService( si, audioConnection, 1 );
            } else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the status text shown in the track title view.
     *
     * @param title		The text to display.
     */
    private void setTitle(String title)
    {
        // statusText keeps the text for saving instance state and for the receiver's no_track
        // comparisons. Calls with a String argument resolve to this overload, not to
        // Activity.setTitle(CharSequence).
        statusText = title;
        if( titleView == null )
            titleView = (TextView)findViewById( R.id.track_title );
        if( titleView != null )
        {
            titleView.setText( title );
        }
    }

    /**
     * Returns a display name for a sound type.
     * 
     * @param type	The sound type whose name is desired.
     * 
     * @return The name of the sound type.
     */
    private String getSoundTypeName(int type)
    {
        // Types 1, 2 and 4 match RingtoneManager's ringtone, notification and alarm types;
        // anything else throws, for example 3 gives "Invalid type: 3", so callers must map menu
        // kinds first.
        int stringId = 0;
        switch( type )
        {
        default:
            throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( type ) ) );

        case 1:
            stringId = R.string.ringtone;
            break;

        case 2:
            stringId = R.string.notification_sound;
            break;

        case 4:
            stringId = R.string.alarm_sound;
            break;
        }
        return getString( stringId );
    }

    private static String getEventName()
    {
        // Lower-cases "Radio" and joins it with "event", giving "radio_event".
        String event = "Radio".toLowerCase();
        return event + "_" + "event";
    }

    /**
     * Launches the playlist manager instructing it to expand the playlist
     * content from the track resources.
     */
    private void expandPlaylist()
    {
        // The manager's current playlist is replaced by a fresh one built without withResources,
        // unlike in onCreate; the track resource arrays travel as intent extras so the manager can
        // fill the list itself.
        Intent intent = new Intent( "com.galravik.californiaradio.Radio94175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94175_PlaylistManager.class );
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path = "Radio94175/radio_playlist_462573_504518_94175";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        // Expanded playlists always start with repeat off, while shuffle follows getShuffleMode.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Playlist.PlaylistExpander expander = playlistExpander;
        Radio94175_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94175_track_files );
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94175_track_titles );
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94175_track_descriptions );
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94175_track_types );
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94175_playlist.json" );
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylist reads.
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // The refresh progress stays visible until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or
        // onStop hides it.
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, restores the scroll position and
     * starts any pending automatic playback.
     */
    private void refreshList()
    {
        // Without a list view there is nothing to show, and the auto-play flags are left for
        // onServiceConnected to consume.
        if( listView == null )
            return;
        if( listView.getAdapter() == null )
        {
            // The adapter is created once, with this activity as both item click and context menu
            // listener; later refreshes only hand it the new playlist.
            listView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio94175 ) );
        } else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter)listView.getAdapter();
            if( listAdapter != null )
                listAdapter.setPlaylist( playlist );
        }
        // Scroll is restored on every refresh, so a reloaded list returns to the position
        // savePlaybackState stored.
        restoreScrollPosition();
        if( playlist != null && audioService != null )
        {
            // A launch track wins over the plain auto play of track 0. The test reads as stopped
            // OR (paused AND not this playlist): a service paused on this playlist keeps its place
            // and nothing starts. Both flags are consumed even when nothing plays.
            if( autoPlayTrack >= 0 )
            {
                boolean active = playlist.isSameAs( audioService.getPlaylist() );
                if( audioService.isStopped() || audioService.isPaused() && !active )
                    playTrack( autoPlayTrack );
                autoPlayTrack = -1;
            } else
            {
                // Without a pending auto play there is nothing else to do; with no playlist or
                // service the flags stay set for onServiceConnected.
                if( !autoPlayPending )
                    return;
                boolean active = playlist.isSameAs( audioService.getPlaylist() );
                if( audioService.isStopped() || audioService.isPaused() && !active )
                    playTrack( 0 );
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the shared preferences holding the playback modes.
     */
    private SharedPreferences getPrefs()
    {
        // A named file in private mode (0), separate from the activity's own getPreferences file
        // used for scroll and playback state.
        return getSharedPreferences( "com.galravik.californiaradio.AudioActivity", 0 );
    }

    /**
     * Returns the shuffle mode to use for this page.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Order of sources: stored PLAYLIST_MODE, then the activity's playlist, then the service,
        // then SEQUENTIAL. The stored string must be an enum name, which setShuffleMode guarantees
        // by writing mode.name().
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString( "PLAYLIST_MODE", null ) : null;
        if( storedMode != null )
            mode = Playlist.ShuffleMode.valueOf( storedMode );
        if( mode == null )
        {
            if( playlist != null )
                mode = playlist.shuffleMode;
            else
            if( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        // Returns OFF for every call, so loaded and expanded playlists both get repeat off in
        // PlaylistManagerReceiver.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls the list to the position saved in the activity's preferences.
     */
    private void restoreScrollPosition()
    {
        // Reads the listIndex written by savePlaybackState, defaulting to the first row; nothing
        // scrolls before onCreate sets the layout manager.
        SharedPreferences prefs = getPreferences( 0 );
        if( prefs != null )
        {
            int index = prefs.getInt( "listIndex", 0 );
            if( layoutManager != null )
                layoutManager.scrollToPosition( index );
        }
    }

    /**
     * Saves the list position and the playlist's playback state to the
     * activity's preferences.
     */
    private void savePlaybackState()
    {
        if( layoutManager != null )
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example a single row taller than the screen, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 )
                listIndex = 0;
            SharedPreferences prefs = getPreferences( 0 );
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );
                    if( playlist != null )
                    {
                        // The player state is stored by enum name and the current track as an
                        // index, next to the scroll position, in the activity's private
                        // preferences.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns a value indicating whether the service is playing the current
     * playlist.
     * 
     * @return True if the activity's playlist is not null and the audio service
     * 			is playing the same playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Sameness is decided by Playlist.isSameAs, so a separate instance of the same playlist
        // counts as this playlist.
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Indicates whether the app may modify system settings.
     */
    private boolean canWriteSettings()
    {
        boolean granted = false;
        // Settings.System.canWrite exists from API 23; older versions grant the permission at
        // install, so true is returned.
        if( Build.VERSION.SDK_INT >= 23 )
            granted = Settings.System.canWrite( this );
        else
            granted = true;
        
        return granted;
    }

    /**
     * Returns a value indicating whether the device has phone hardware.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager mgr = (TelephonyManager)getSystemService( "phone" );
        // Type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager is treated as
        // having a phone.
        return mgr == null || mgr.getPhoneType() != 0;
    }

    /**
     * Returns a value indicating whether the external storage is currently mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        // "mounted" is Environment.MEDIA_MOUNTED; read-only or removed storage fails this check.
        return "mounted".equals( Environment.getExternalStorageState() );
    }

    /**
     * Shows the refresh action's progress. If the action item hasn't been
     * created yet, this is deferred until the item is created.
     */
    private void showRefreshAction()
    {
        // Before the options menu exists there is no refresh item, so progressPending is left set
        // and onCreateOptionsMenu starts the progress when it creates the item.
        boolean deferred = true;
        if( refreshItem != null )
        {
            MenuItemCompat.expandActionView( refreshItem );
            deferred = false;
        }
        progressPending = deferred;
    }

    /**
     * Hides the refresh action's progress and clears the defer flag.
     */
    private void hideRefreshAction()
    {
        if( refreshItem != null )
            MenuItemCompat.collapseActionView( refreshItem );
        // Clearing progressPending stops a later onCreateOptionsMenu from showing progress for
        // work that has ended.
        progressPending = false;
    }

    /**
     * Updates the title, elapsed time and buttons from the service state
     * when the service is playing this playlist.
     */
    void updatePlaybackUi()
    {
        // Does nothing unless the service plays this playlist, so a screen for another playlist
        // never shows that list's time or buttons.
        if( audioService != null && isPlayingThisPlaylist() )
        {
            if( audioService.hasTrack() )
            {
                if( titleView == null )
                    setTitle( audioService.getNowPlayingText() );
                int position = audioService.getPosition();
                // A position of -1 means none is known and shows as "0:00".
                String time = position != -1 ? TimeFormatter.format( position ) : "0:00";
                setCurrentTime( time );
                if( audioService.isPlaying() && currentTimeView != null )
                {
                    // The ticker is removed before posting so repeated calls leave one pending
                    // tick, not several running in parallel.
                    currentTimeView.removeCallbacks( progressTicker );
                    currentTimeView.postDelayed( progressTicker, 1000L );
                }
            } else
            {
                setCurrentTime( "0:00" );
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Launches the playlist manager instructing it to save the currently
     * loaded playlist.
     */
    private void savePlaylist()
    {

        // The manager gets the playlist through its static setter before the SAVE intent, and
        // writes it to the same file name that loading reads.
        Intent intent = new Intent( "com.galravik.californiaradio.Radio94175.PlaylistManager.action.SAVE", null, this, Radio94175_PlaylistManager.class );
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94175_playlist.json" );
        Radio94175_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Brings the given playlist in line with the one the audio service is
     * playing and hands it to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. If the service has no playlist, the
        // new one is simply handed over.
        if( audioService != null && newPlaylist != null )
        {
            Playlist serviceList = audioService.getPlaylist();
            if( serviceList != null )
            {
                Playlist.prepare();
                // When the service's list matches the activity's current playlist, the index is
                // not touched. Otherwise the service must be on the same playlist as newPlaylist,
                // or the method returns and leaves the service alone.
                if( !serviceList.matches( (Object) playlist ) )
                {
                    if( !serviceList.isSameAs( newPlaylist ) )
                        return;
                    // The service's index is kept unless it is -1 or points at an item other than
                    // the one playing. Example: service index 5 while the playing item is at 3 in
                    // the new list; indexOf finds 3, falling back to a uri match, and 3 becomes
                    // current.
                    int index = serviceList.getCurrentIndex();
                    if( index == -1 || !AudioItem.areSame( serviceList.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if( current != null )
                        {
                            index = newPlaylist.indexOf( current );
                            if( index == -1 )
                                index = newPlaylist.indexOfUri( current.uri );
                        } else
                        {
                            index = -1;
                        }
                    }
                    if( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                }
                // Play state is copied so the new list shows the service's playing or paused
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service now holds the new list; playerType is set to the value this screen uses
            // in every other hand-over.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    private void startBlinking()
    {
        if( statusBlinker != null )
            statusBlinker.start();
    }

    /**
     * Needs the time view: stopping the blinker may leave the view invisible mid-blink, so it is
     * made VISIBLE (0) again.
     */
    private void stopBlinking()
    {
        if( statusBlinker != null && currentTimeView != null )
        {
            statusBlinker.stop();
            currentTimeView.setVisibility( 0 );
        }
    }

    private void resetSeekBar()
    {
        // The seek bar is looked up again after onStop clears it; then progress and time both go
        // back to zero.
        if( seekBar == null )
            seekBar = (SeekBar)findViewById( R.id.seekbar );
        if( seekBar != null )
            seekBar.setProgress( 0 );
        setCurrentTime( "0:00" );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
 

    /**
     * Called when a list item is clicked; plays the track at that position.
     * 
     * @param position		The position of the clicked item.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row no longer in the list, are
        // ignored.
        if( position < 0 )
            return;

        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the list item at the given index.
     * 
     * @param menu			The context menu being constructed.
     *
     * @param index			The position of the item for which the context menu
     * 						was requested.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the playlist index as its item id and the action as its group id, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if( playlist != null && playlist.isValidIndex( index ) )
        {
            AudioItem item = playlist.getItem( index );
            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            } else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry also needs phone hardware, matching the check setRingtoneFromItem
            // makes before setting a ringtone.
            if( ringtoneAllowed && hasPhoneService() )
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            if( notificationAllowed )
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            if( alarmAllowed )
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            if( shareAllowed )
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
        }
    }



    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio94175_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable( this, "material" );
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Continues a pending sound request once the permission to modify system
     * settings has been granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes from the settings screen opened by requestWriteSettingsPermission.
        // resultCode is not used; canWrite is checked again, and on success the request resumes
        // through setSoundWithPermission, which still checks storage permission.
        if( requestCode == 50 )
        {
            if( canWriteSettings() )
            {
                if( pendingRequestType != -1 && pendingRequestTrack != -1 )
                    setSoundWithPermission( pendingRequestType, pendingRequestTrack );
            } else
            {
                // Leaving settings without granting drops the request so a later result cannot act
                // on it.
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

	@Override
	public void onBackPressed()
    {
		super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
    	if(view != null) {
    		int id = view.getId();
    		
    		// Play hands this playlist to the service and starts it at the playlist's current
    		// index, or 0 without a playlist; with no bound service the tap does nothing.
    		if(id == R.id.play) {
    			if( audioService != null )
    			{
    				audioService.setPlaylist( playlist );
    				audioService.playerType = 3;
    				Intent si = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
    				si.putExtra( "com.galravik.californiaradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
    				si.putExtra( "com.galravik.californiaradio.extra.PLAYER_TYPE", 3 );
    				startService( si );
    				getEventName();
    				getActivityTitleForAnalytics();
    				return;
    			}
    		} else 
    		if(id == R.id.pause) {
    			// Pause and stop are sent as service actions without checking which playlist the
    			// service is playing.
    			if( audioService != null )
    			{
    				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
    				startService( intent );
    				return;
    			}
    		} else
    		if(id == R.id.stop) {
    			if( audioService != null )
    			{
    				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
    				startService( intent );
    				return;
    			}
    		} else {
                if( id == R.id.prev )
                {
                    // When the service plays this playlist, prev goes to the service; otherwise
                    // only the local cursor moves back and the list is redrawn so its highlight
                    // follows, with no playback.
                    if( isPlayingThisPlaylist() )
                    {
                        Intent sigIntent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                        startService( sigIntent );
                        return;
                    }
                    if( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = listView.getAdapter();
                        if( listAdapter != null )
                            listAdapter.notifyDataSetChanged();
                        return;
                    } else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, 1 ).show();
                        return;
                    }
                }
                if( id == R.id.next )
                {
                    // Next works like prev; the local advance is marked MANUAL for
                    // Playlist.advance.
                    if( isPlayingThisPlaylist() )
                    {
                        Intent sigIntent = new Intent( audioService.getNextAction(), null,this, audioService.getClass() );
                        startService( sigIntent );
                        return;
                    }
                    if( playlist != null )
                    {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter listAdapter = listView.getAdapter();
                        if( listAdapter != null )
                            listAdapter.notifyDataSetChanged();
                        return;
                    } else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, 1 ).show();
                        return;
                    }
                }
                
                if(id == R.id.indicator_shuffle) {
                    // The toggle reads getShuffleMode, so a stored preference wins over the
                    // playlist's own field, and the toast reports the new state.
                    if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                    else
                        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                } else
                if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
                    // playlist the cycle starts from OFF.
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    if( playlist != null && playlist.repeatMode != null )
                        mode = playlist.repeatMode;
                    switch(mode)
                    {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                    }
    			}
    		}
    	}
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean answer = false;
        // The item id is the playlist index set in onCreateItemContextMenu; -1 means no index and
        // the item goes to the superclass.
        int index = item.getItemId();
        if( index != -1 )
        {
            switch( item.getGroupId() )
            {
            case 4:
                if( shareAllowed )
                {
                    Intent si2 = null;
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( index );
                        if( audioItem != null )
                        {
                            // The share text always passes through describeItem; an empty result
                            // falls back to the station name chosen by accentColor.
                            String shareText = describeItem( audioItem );
                            if( shareText.length() == 0 )
                            {

                                shareText = getString( R.string.listening_to, new Object[] {
                                        StationNames.getName( this, accentColor )
                                } );
                            }
                            si2 = new Intent( "android.intent.action.SEND" );
                            si2.setType( "text/plain" );
                            si2.putExtra( "android.intent.extra.TEXT", shareText );
                        } else
                        {
                            int stringRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText( this, stringRes, 1 ).show();
                        }
                    } else
                    {
                        int stringRes = R.string.error_no_playlist;
                        Toast.makeText( this, stringRes, 1 ).show();
                    }
                    if( si2 != null )
                        startActivity( si2 );
                }
                break;

            case 6:
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null )
                    {
                        trackInfoItem = audioItem;
                        // Opens the progress dialog; onPrepareDialog sees trackInfoItem and starts
                        // the lookup.
                        showDialog( 3 );
                    }
                }
                break;

            case 1:
                // The settings-write permission is checked first; setSoundWithPermission then
                // handles storage permission, so both must be granted before the sound is set.
                if( ringtoneAllowed )
                    if( canWriteSettings() )
                    {
                        setSoundWithPermission( 1, index );
                    } else
                    {
                        requestWriteSettingsPermission( 1, index );
                    }
                break;

            case 2:
                if( notificationAllowed )
                    if( canWriteSettings() )
                    {
                        setSoundWithPermission( 2, index );
                    } else
                    {
            			requestWriteSettingsPermission( 2, index );
                    }
                break;

            case 3:
                if( alarmAllowed )
                    if( canWriteSettings() )
                    {
                        setSoundWithPermission( 3, index );
                    } else
                    {
                        requestWriteSettingsPermission( 3, index );
                    }
                break;

            case 18:
                // Resets the item's saved progress to 0. Playback is also reset only when the
                // service is on this playlist and the row is its current item; otherwise only the
                // cache progress is cleared, and without a cache service nothing changes.
                boolean playlistIsQueued = false;
                boolean mustNotifyDataSetChanged = false;
                if( audioService != null && playlist != null )
                {
                    playlistIsQueued = playlist.isSameAs( audioService.getPlaylist() );
                    playlistIsQueued = playlistIsQueued && playlist.isCurrentIndex( index );
                    if( playlistIsQueued )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart( false );
                        audioService.resetPlayback();
                        if( cacheService != null )
                            cacheService.setItemProgress( playlist.getItemKey( index ), 0 );
                        mustNotifyDataSetChanged = true;
                    } else
                    if( cacheService != null )
                    {
                        cacheService.setItemProgress( playlist.getItemKey( index ), 0 );
                        mustNotifyDataSetChanged = true;
                    }
                    if( mustNotifyDataSetChanged )
                    {
                        RecyclerView.Adapter listAdapter = listView.getAdapter();
                        if( listAdapter != null )
                            listAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case 16:
                boolean notify = false;
                // Pause, and stop below, act only when the chosen row is the current item of this
                // playlist in the service; any other row is ignored.
                if( audioService != null && playlist != null )
                {
                    if( playlist.isSameAs( audioService.getPlaylist() ) )
                        notify = playlist.isCurrentIndex( index );
                    if( notify )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart( false );
                        Intent si3 = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( si3 );
                    }
                }
                break;

            case 17:
                boolean notify2 = false;
                if( audioService != null && playlist != null )
                {
                    if( playlist.isSameAs( audioService.getPlaylist() ) )
                        notify2 = playlist.isCurrentIndex( index );
                    if( notify2 )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart( false );
                        Intent si4 = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( si4 );
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack( index );
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Downloads go to the bound cache service when there is one, or else start
            // AudioCacheService with a DOWNLOAD intent and autoplay off; live streams and
            // non-downloadable items are skipped.
            case 12:
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null && audioItem.isDownloadable() )
                    {
                        if( audioItem.type.isLiveStream() )
                            break;
                        if( cacheService == null )
                        {
                            Intent si5 = new Intent( "com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            si5.putExtra( "com.galravik.californiaradio.extra.FROM_URI", audioItem.uri );
                            si5.putExtra( "com.galravik.californiaradio.extra.AUTOPLAY", false );
                            startService( si5 );
                        } else
                        {
                            cacheService.startDownload( audioItem.uri );
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the request is silently
            // dropped.
            case 13:
                if( playlist != null && cacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null )
                        cacheService.cancelDownload( audioItem.uri );
                }
                break;

            case 11:
                // Download then play: a PendingIntent wrapping an AudioService PLAY intent for
                // this index is given to the cache, together with a nested PendingIntent that
                // reloads the playlist file. Each takes its own code from RequestCodes.next(), and
                // the cache fires the play intent when the download finishes.
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null && audioItem.isDownloadable() )
                    {
                        if( audioItem.type.isLiveStream() )
                            break;
                        int requestCode = RequestCodes.next();
                        Playlist activeList = playlist;
                        String message = audioItem.title;
                        Intent si6 = new Intent( "com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class );
                        si6.putExtra( "com.galravik.californiaradio.extra.TRACK_INDEX", index );
                        si6.putExtra( "com.galravik.californiaradio.extra.PLAYER_TYPE", 3 );
                        if( activeList != null )
                            si6.putExtra( "com.galravik.californiaradio.extra.PLAYLIST_ID", activeList.id );
                        si6.putExtra( "com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94175_PlaylistManager.getPrefix() );
                        if( message != null && !message.isEmpty() )
                            si6.putExtra( "com.galravik.californiaradio.extra.TITLE", message );
                        Intent loadIntent = Radio94175_PlaylistManager.createLoadIntent( this, "Radio94175_playlist.json" );
                        si6.putExtra( "com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                        PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, si6, 0 );
                        // If no PendingIntent can be made, no download starts and the user sees an
                        // error toast.
                        if( pendingIntent != null )
                        {
                            if( cacheService != null )
                            {
                                cacheService.downloadItem( audioItem.uri, false, true, pendingIntent );
                            } else
                            {
                                Intent si7 = new Intent( "com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                si7.putExtra( "com.galravik.californiaradio.extra.FROM_URI", audioItem.uri );
                                si7.putExtra( "com.galravik.californiaradio.extra.AUTOPLAY", true );
                                si7.putExtra( "com.galravik.californiaradio.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( si7 );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, 1 ).show();
                        }
                    }
                }
                break;

            // Deletion uses the bound cache service, or else a DELETE intent to AudioCacheService.
            case 19:
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( index );
                    if( audioItem != null )
                        if( cacheService == null )
                        {
                            Intent si8 = new Intent( "com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            si8.putExtra( "com.galravik.californiaradio.extra.FROM_URI", audioItem.uri );
                            startService( si8 );
                        } else
                        {
                            cacheService.deleteItem( audioItem.uri );
                        }
                }
                break;

            default:
                return super.onContextItemSelected( item );
            }
            // Every listed group counts as handled even when its checks skipped the work; unknown
            // groups go to the superclass.
            answer = true;
            return answer;
        }
        return super.onContextItemSelected( item );
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
        setToolbarTitle(  R.string.Radio94175_activity_title );
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if( stub != null )
        {
            // The stub becomes the radio controls; an inflated id of -1 (View.NO_ID) leaves the
            // inflated root's own id in place.
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId( -1 );
            View inflatedView = stub.inflate();
            if( inflatedView == null )
                stub.setVisibility( 8 );
        }
        if( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if( playButton != null )
            playButton.setOnClickListener( this );
        if( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if( pauseButton != null )
            pauseButton.setOnClickListener( this );
        if( stopButton == null )
            stopButton = (ImageButton)findViewById( R.id.stop );
        if( stopButton != null )
            stopButton.setOnClickListener( this );
     
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change; the layout
        // manager is kept for scroll save and restore.
        listView = (RecyclerView)findViewById( R.id.recycler );
        listView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        listView.setLayoutManager( layoutManager );
        // -1 means unset and is replaced by StationNames' default index, used when share text
        // falls back to a station name.
        if( accentColor == -1 )
            accentColor = StationNames.getDefaultIndex( this );
        boolean isNew = false;
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadSource = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A saved trackInfoItem means an info lookup was in progress, which affects the
            // maximum playlist age below.
            if( trackInfoItem != null )
                isNew = true;
            trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackYear = savedInstanceState.getString( "TrackInfoYear" );
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The saved status text is shown again right away rather than waiting for a service
            // broadcast.
            if( statusText != null )
                setTitle( statusText );
            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshAvailable = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if( intent != null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }
        // Auto play of track 0 is wanted only on a fresh launch not opened from a notification;
        // rotations and notification taps keep whatever is playing.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from the saved file, and a
        // plain one is built from the track resources and shown at once.
        if( !Radio94175_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio94175_track_types, R.array.Radio94175_track_files );
            if( playlistExpandable )
            {
                refreshAvailable = true;
                boolean readStaleList = showingTrackInfo;
                if( !readStaleList )
                    readStaleList = isNew;
                // The maximum age is 0 when the track info dialog was open or a lookup was in
                // progress, and 86,400,000 ms (24 hours) otherwise.
                long maxAgeMillis = !readStaleList ? 0x5265c00L : 0L;
                loadPlaylist( maxAgeMillis );
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Radio94175/radio_playlist_462573_504518_94175";
                expander = expander.withResources( this, R.array.Radio94175_track_files, R.array.Radio94175_track_titles, R.array.Radio94175_track_descriptions, R.array.Radio94175_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else
        {
            // While the manager is busy its result arrives by broadcast; the flags are recomputed
            // only on a fresh start because saved state already holds them, and expansion progress
            // is shown again.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Radio94175_track_types, R.array.Radio94175_track_files );
                refreshAvailable = playlistExpandable;
            }
            if( Radio94175_PlaylistManager.isExpanding( this ) )
                showRefreshAction();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this
        // screen.
        setVolumeControlStream( 3 );
        AdLoader.load( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
        Display display = ((WindowManager)getSystemService( "window" )).getDefaultDisplay();
        if( display != null )
            rotation = display.getRotation();
        // -1 makes applyToolbarTheme take the text color from the toolbar theme until
        // onToolbarSwatchReady gives a real one.
        applyToolbarTheme( -1 );
    }

    @Override
    protected Dialog onCreateDialog(int rc)
    {
        Dialog result = null;
        switch( rc )
        {
        default:
            result = super.onCreateDialog( rc );
            break;

        // Dialog 2 shows track info from the audio_track_info layout; closing it with OK or cancel
        // clears showingTrackInfo so state is not restored into a closed dialog.
        case 2:
            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            result = (new AlertDialog.Builder( this )).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialogInterface, int i)
                {
                    showingTrackInfo = false;
                }
            } ).setOnCancelListener( new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            } ).create();
            break;

        // Dialog 3 is an indeterminate progress shown while info loads. Cancelling stops the
        // lookup task and removes the dialog, so the next showDialog(3) builds a fresh one.
        case 3:
            ProgressDialog dialog2 = new ProgressDialog( this );
            result = dialog2;
            String message = getString( R.string.getting_track_info );
            dialog2.setMessage( message );
            dialog2.setIndeterminate( true );
            dialog2.setOnCancelListener( new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialogInterface)
                {
                    if( infoLoadTask != null )
                    {
                        infoLoadTask.cancel( true );
                        infoLoadTask = null;
                        trackInfoItem = null;
                        removeDialog( 3 );
                    }
                }
            } );
            break;
        }
        return result;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );
        if( showShareAction )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null )
            {
                // Share is shown as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with its own
                // icon; otherwise the item is removed from the menu.
                shareItem.setShowAsAction( 2 );
                if( shareItem != null )
                {
                    shareItem.setShowAsAction( 2 );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else
        {
            menu.removeItem( R.id.share );
        }
        if( refreshAvailable )
        {
            // The refresh item is kept only when the playlist can be refreshed; a progress
            // deferred by showRefreshAction starts now that the item exists.
            refreshItem = menu.findItem( R.id.refresh );
            if( progressPending )
                showRefreshAction();
        } else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById( R.id.contentAdLayout));
    }


    @Override
    public void onDestroy()
    {
        // The info task is cancelled so it can't reach the activity after it is gone; the service
        // reference is dropped as well.
        if( infoLoadTask != null )
        {
            infoLoadTask.cancel( true );
            infoLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch( item.getItemId() )
        {

        default:
            break;

        case R.id.share:
        { 
        	String condensedRadioContent ="";

        	// When the service has a track, its now-playing text is used, unless it is the
        	// no_track text, plus the current item's shareable uri; otherwise the playlist's
        	// current item is described.
        	if(audioService != null && audioService.hasTrack() )
        	{
        		String q = audioService.getNowPlayingText();
                if( q != null && q.length() > 0 && !q.equals( getString( R.string.no_track ) ) )
                    condensedRadioContent = getString( R.string.listening_to, q);

        		AudioItem in = audioService.getCurrentItem();
        		if( in != null && in.hasShareableUri() )
        		{
        			if( condensedRadioContent.length() > 0 )
        				condensedRadioContent += " ";
        			condensedRadioContent = condensedRadioContent + in.uri;
        		}
        	} else
        	if( playlist != null && playlist.getCurrentIndex() != -1 )
        	{
        		AudioItem current = playlist.getCurrentItem(); 
        		condensedRadioContent = describeItem( current );
        	}
        	String intentText = condensedRadioContent;
        	// Nothing to describe falls back to the station name chosen by accentColor.
        	if( intentText.length() == 0 )
        	{
        		intentText = getString( R.string.listening_to, new Object[] {
                    	StationNames.getName( this, accentColor )
        		} );
        	}

        	Intent si = new Intent( "android.intent.action.SEND" );
        	si.setType( "text/plain" );
        	si.putExtra( "android.intent.extra.TEXT", intentText );
            startActivity( si );
            handled = true;
            break;
        }

        case R.id.stop:
            if( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            handled = true;
            break;

        
        // This entry only shows a no_current_track toast.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText( this, R.string.no_current_track, 1 ).show();
            break;

        // Repeat entries count as handled only with a playlist; without one they go to the
        // superclass.
        case R.id.repeat_mode_off:
            if( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
            break;

        // Shuffle entries are not marked handled, so the superclass also receives them and its
        // answer is returned.
        case R.id.shuffle_mode_off:
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE,null );
            break;

        case R.id.refresh:
            // The scroll and playback state are saved before expanding, so the rebuilt list can be
            // restored to the same place.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        boolean result = handled || super.onOptionsItemSelected( item );
        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Position and playback state are saved on every pause, which covers the activity leaving
        // the screen.
        savePlaybackState();
        retainingConfig = false;
    }


    @Override
    protected void onPrepareDialog(int rc, Dialog dlg)
    {
        super.onPrepareDialog( rc, dlg );
        // Only dialogs 2 and 3 are prepared here; dialog 3 starts the lookup and dialog 2 fills in
        // the fields.
        if( rc != 2 )
        {
            if( rc != 3 )
                return;
            final AudioItem item = trackInfoItem;
            if( item != null )
            {
                if( item.type.isLiveStream() )
                {
                    // A live stream gets a Shoutcast lookup unless its uri equals lastBadSource;
                    // then empty info is shown at once without a network request.
                    if( isNewSource( item.uri ) )
                    {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask( new Radio94175_ShoutcastInfoListener( this, item ) );
                        infoLoadTask = streamInfoTask;
                        streamInfoTask.execute( new String[] {
                            item.uri
                        } );
                        return;
                    }
                    showTrackInfo( item, ShoutcastInfo.empty() );
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new Radio94175_TrackInfoLoadedListener( this, item );
                // Asset uris are relative to the playlist folder, e.g. folder "music" and uri
                // "a.mp3" open "music/a.mp3"; an empty folder leaves the uri as it is.
                if( item.isAsset() )
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
                    infoLoadTask = assetInfoTask;
                    try
                    {
                        String uri = item.uri;
                        String path = playlist != null ? playlist.folder : null;
                        if( path != null && !"".equals( path ) )
                            uri = path + "/" + uri;
                        assetInfoTask.execute( new AssetFileDescriptor[] {
                            getAssets().openFd( uri )
                        } );
                    }
                    catch(IOException ioexception)
                    {
                        // If the asset cannot be opened, the progress dialog is removed and the info
                        // dialog shows the item without its tags.
                        ioexception.printStackTrace();
                        infoLoadTask = null;
                        trackInfoItem = null;
                        if( handler != null )
                            handler.post( new Radio94175_ShowTrackInfoTask( this, item ) );
                    }
                    return;
                }
                // Anything that is neither a stream nor an asset has its tags read remotely from
                // its uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask( listener );
                infoLoadTask = remoteInfoTask;
                remoteInfoTask.execute( new String[] {
                    item.uri
                } );
                return;
            }
            // Nothing to look up, so the progress dialog is removed and a toast says so.
            if( handler != null )
                handler.post( new Radio94175_TrackInfoErrorTask( this ) );
            return;
        }
        if( showingTrackInfo && trackInfoView != null )
        {
            TextView t = (TextView)trackInfoView.findViewById( R.id.title_text );
            if( t != null )
            {
                String text = null;
            	// A missing title shows track_has_no_title instead of an empty line.
            	text = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString( R.string.track_has_no_title );
                t.setText( text );
            }
            View heading = trackInfoView.findViewById( R.id.artist_heading );
            View line = trackInfoView.findViewById( R.id.artist_line );
            t = (TextView)trackInfoView.findViewById( R.id.artist_text );
            // Each section (heading, divider line, text) is shown only when its value is non-empty
            // and is set to GONE otherwise, so empty fields leave no gap; the same pattern repeats
            // for album, year, Shoutcast and description.
            if( trackArtist != null && trackArtist.length() > 0 )
            {
                if( heading != null )
                    heading.setVisibility( 0 );
                if( line != null )
                    line.setVisibility( 0 );
                if( t != null )
                {
                    t.setText( trackArtist );
                    t.setVisibility( 0 );
                }
            } else
            {
                if( heading != null )
                    heading.setVisibility( 8 );
                if( line != null )
                    line.setVisibility( 8 );
                if( t != null )
                    t.setVisibility( 8 );
            }
            heading = trackInfoView.findViewById( R.id.album_heading );
            line = trackInfoView.findViewById( R.id.album_line );
            t = (TextView)trackInfoView.findViewById( R.id.album_text );
            if( trackAlbum != null && trackAlbum.length() > 0 )
            {
                if( heading != null )
                    heading.setVisibility( 0 );
                if( line != null )
                    line.setVisibility( 0 );
                if( t != null )
                {
                    t.setText( trackAlbum );
                    t.setVisibility( 0 );
                }
            } else
            {
                if( heading != null )
                    heading.setVisibility( 8 );
                if( line != null )
                    line.setVisibility( 8 );
                if( t != null )
                    t.setVisibility( 8 );
            }
            heading = trackInfoView.findViewById( R.id.year_heading );
            line = trackInfoView.findViewById( R.id.year_line );
            t = (TextView)trackInfoView.findViewById( R.id.year_text );
            if( trackYear != null && trackYear.length() > 0 )
            {
                if( heading != null )
                    heading.setVisibility( 0 );
                if( line != null )
                    line.setVisibility( 0 );
                if( t != null )
                {
                    t.setText( trackYear );
                    t.setVisibility( 0 );
                }
            } else
            {
                if( heading != null )
                    heading.setVisibility( 8 );
                if( line != null )
                    line.setVisibility( 8 );
                if( t != null )
                    t.setVisibility( 8 );
            }
            heading = trackInfoView.findViewById( R.id.shoutcast_heading );
            line = trackInfoView.findViewById( R.id.shoutcast_line );
            t = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
            if( trackShoutcast != null && trackShoutcast.length() > 0 )
            {
                if( heading != null )
                    heading.setVisibility( 0 );
                if( line != null )
                    line.setVisibility( 0 );
                if( t != null )
                {
                    t.setText( trackShoutcast );
                    t.setVisibility( 0 );
                }
            } else
            {
                if( heading != null )
                    heading.setVisibility( 8 );
                if( line != null )
                    line.setVisibility( 8 );
                if( t != null )
                    t.setVisibility( 8 );
            }
            heading = trackInfoView.findViewById( R.id.description_heading );
            line = trackInfoView.findViewById( R.id.description_line );
            t = (TextView)trackInfoView.findViewById( R.id.description_text );
            if( trackDescription != null && trackDescription.length() > 0 )
            {
                if( heading != null )
                    heading.setVisibility( 0 );
                if( line != null )
                    line.setVisibility( 0 );
                if( t != null )
                {
                    t.setText( trackDescription );
                    t.setVisibility( 0 );
                    // The saved scroll offset is applied in a post so it runs after the
                    // description has been laid out and the scroll range is known.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                    if( scrollView != null )
                        scrollView.post( new Runnable() {

                                public final void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                        });
                }
            } else
            {
                if( heading != null )
                    heading.setVisibility( 8 );
                if( line != null )
                    line.setVisibility( 8 );
                if( t != null )
                    t.setVisibility( 8 );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu( menu );
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Codes 1 to 3 are the sound kinds used as request codes; as in setSoundWithPermission,
        // kind 3 maps to type 4. A grant result of 0 is PERMISSION_GRANTED.
        switch( requestCode )
        {
        default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;

        case 1:
            if( grantResults.length > 0 && grantResults[0] == 0 )
                setRingtoneFromItem( pendingRequestTrack, 1 );
            break;

        case 3:
            if( grantResults.length > 0 && grantResults[0] == 0 )
                setRingtoneFromItem( pendingRequestTrack, 4 );
            break;

        case 2:
            if( grantResults.length > 0 && grantResults[0] == 0 )
                setRingtoneFromItem( pendingRequestTrack, 2 );
            break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed from the manager's state:
        // expanded lists are expanded again, and saved ones are loaded if no older than 86,400,000
        // ms.
        if( playlistExpandable )
        {
   			AdLoader.refresh();
            PlaylistStatus status = Radio94175_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else
            if( status == PlaylistStatus.SAVED )
                loadPlaylist( 0x5265c00L );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState( outState );
        // The item is saved only while a lookup is running; onCreate uses its presence to pick the
        // maximum playlist age.
        if( trackInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        outState.putString( "LastBad7Html", lastBadSource );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackTitle );
        outState.putString( "TrackInfoAlbum", trackAlbum );
        outState.putString( "TrackInfoArtist", trackArtist );
        outState.putString( "TrackInfoYear", trackYear );
        outState.putString( "TrackInfoShoutcast", trackShoutcast );
        outState.putString( "TrackInfoDescription", trackDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressPending );
        outState.putBoolean( "NeedRefreshAction", refreshAvailable );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType( this );
        // serviceBindRequested stops a second bindService call while a bind from playTrack or an
        // earlier start is still pending.
        if( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;
            Intent intent = new Intent( "com.galravik.californiaradio.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.galravik.californiaradio.extra.PLAYER_TYPE", 3 );
            bindService( intent, audioConnection, 1 );
        }
        if( audioReceiver == null )
        {
            // The DEFAULT category is added to each filter, matching the category the filters
            // expect on the broadcasts.
            IntentFilter filter = new IntentFilter( "com.galravik.californiaradio.broadcast.STATE_CHANGED" );
            filter.addAction( "com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.galravik.californiaradio.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.galravik.californiaradio.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.galravik.californiaradio.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null )
                localBroadcaster.registerReceiver( audioReceiver, filter );
        }
        if( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.galravik.californiaradio.SetRingtoneService.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                localBroadcaster.registerReceiver( ringtoneReceiver, filter );
        }
        if( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
                localBroadcaster.registerReceiver( playlistReceiver, filter );
        }
        // Brings the controls up to date right away if the service is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding, in
        // which case the manager owns the file.
        if( playlistExpandable && !Radio94175_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();
        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Both bind flags are cleared so onStart binds again.
        if( serviceBound )
        {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }
        if( audioReceiver != null )
        {
            localBroadcaster.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if( ringtoneReceiver != null )
        {
            localBroadcaster.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null )
        {
            localBroadcaster.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        // The ticker may be pending on either view, depending on whether the seek bar existed when
        // it was posted, so it is removed from both.
        if( currentTimeView != null )
            currentTimeView.removeCallbacks( progressTicker );
        if( seekBar != null )
            seekBar.removeCallbacks( progressTicker );
        // Cached views are dropped so they are looked up again; a null titleView also makes
        // updatePlaybackUi refresh the title.
        titleView = null;
        seekBar = null;
        // Hiding the refresh action also clears progressPending.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no primary color was found, and the controls keep their background.
        if( primaryColor != -1 )
        {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById( R.id.music_controls );
            if( controlsLayout != null )
                controlsLayout.setBackgroundColor( toolbarColor );
        }
        applyToolbarTheme( textColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    protected static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView listView;
    int accentColor = -1;
 
    private String statusText;
    /**
     * Starting color until applyToolbarTheme replaces it from the theme or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int themedColor = -536870913;
    private int toolbarColor;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 in pendingRequestType and pendingRequestTrack means no sound request is waiting across a
     * permission prompt or the settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    TrackInfoTask infoLoadTask;
    /**
     * The uri for which stream lookups are skipped; it survives restarts under the saved key
     * "LastBad7Html".
     */
    volatile String lastBadSource;
    AudioItem trackInfoItem;
    private Toast toast = null;
    private View trackInfoView;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    private boolean progressPending;
    private boolean refreshAvailable;
    private boolean retainingConfig;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true when
     * bindService is called and false again only in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private AudioCacheApi cacheLoader;
    private final Handler handler = new Handler();
    /**
     * Track to play on launch from the AutoPlayTrack extra, or -1 for none; consumed by
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder carries a reference to the service, which is unwrapped to call it
            // directly.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist makes the elapsed time blink at once, matching the
            // Paused broadcast handling.
            if( audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
                startBlinking();

            if( playlist != null && audioService != null )
            {
                Playlist serviceList = audioService.getPlaylist();
                if( serviceList != null && serviceList.size() != 0 )
                {
                    // When the service already holds a non-empty copy of this playlist, the
                    // activity and adapter switch to the service's instance so both work on one
                    // object.
                    if( playlist.isSameAs( serviceList ) )
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart( false );
                        PlaylistAdapter listAdapter = (PlaylistAdapter) listView.getAdapter();
                        if( listAdapter != null )
                            listAdapter.setPlaylist( serviceList );
                    }
                } else
                {
                    // A service with no playlist, or an empty one, is given the activity's
                    // playlist with autostart off.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );
                }
                // A launch track takes precedence over the pending auto play of track 0, and both
                // are used up here. Either starts only when the service is stopped, or paused on
                // another playlist.
                if( autoPlayTrack >= 0 )
                {
                    // The launch track wins over the auto play of track 0, and both flags are
                    // consumed here; either starts only when the service is stopped, or paused on
                    // another playlist.
                    boolean active = playlist.isSameAs( audioService.getPlaylist() );
                    if( audioService.isStopped() || audioService.isPaused() && !active )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if( autoPlayPending )
                {
                    boolean active = playlist.isSameAs( audioService.getPlaylist() );
                    if( audioService.isStopped() || audioService.isPaused() && !active )
                        playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the bound flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The bound cache uses the shared audio_cache.dat file, and mergeAndDelete folds the
            // per-page Radio94175_cache.dat into it.
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheBound = true;
            cacheService.setActiveFile( "audio_cache.dat" );
            cacheService.mergeAndDelete( "Radio94175_cache.dat" );
        }

        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the elapsed time view to make it blink while paused.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {

        // Each run flips blinkVisible: VISIBLE (0) on one tick, INVISIBLE (4) on the next, so the
        // view keeps its space and the layout doesn't jump.
        public final void run()
        {
            if( currentTimeView != null )
            {
                int visibility;
                TextView textView = null; 
                if( blinkVisible )
                {
                    textView = currentTimeView;
                    visibility = 0;
                } else
                {
                    textView = currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility( visibility );
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time every second while playing.
    private Runnable progressTicker = new Runnable() {

        // The next tick is posted one second later only while the service is playing, so pausing
        // or stopping ends the loop on its own. A position of -1 sets the seek bar to -1 and the
        // time to "0:00".
        public final void run()
        {
            if( audioService != null )
                if( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    } else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressTicker, 1000L );
                } else
                {
                    int position = audioService.getPosition();
                    if( position != -1 )
                        setCurrentTime( TimeFormatter.format( position ) );
                    else
                        setCurrentTime( "0:00" );
                    if( audioService.isPlaying() )
                        currentTimeView.postDelayed( progressTicker, 1000L );
                }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receivedContext, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so this screen only
            // reflects its own list.
            if( !isPlayingThisPlaylist() )
                return;
            if( "com.galravik.californiaradio.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateString = intent.getStringExtra( "com.galravik.californiaradio.extra.STATE" );
                intent.getIntExtra( "com.galravik.californiaradio.extra.PLAYER_TYPE", 0 );
                // The STATE extra must hold the name of an AudioService.PlayerState constant for
                // valueOf.
                switch( AudioService.PlayerState.valueOf( stateString ) )
                {
                default:
                    break;

                // Preparing shows pause, stops blinking and zeroes the time, since no position is
                // known yet.
                case Preparing: 
                    if( audioService != null )
                    {
                        String title = audioService.getNowPlayingText();
                        setTitle( title );
                    }
                    updatePlayPauseButtons( true );
                    stopBlinking();
                    if( seekBar != null )
                        seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons( false );
                    stopBlinking();
                    // A stopped player clears the title unless it is the no_track text.
                    if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        setTitle( "" );
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons( true );
                    stopBlinking();
                    break;

                case Paused: 
                    updatePlayPauseButtons( false );
                    startBlinking();
                    break;
                }
                // Each state change redraws the list so row highlights match the new state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
            }
            if( "com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if( seekBar != null )
                {
                    // A seek position moves the seek bar when it exists and always updates the
                    // elapsed time text.
                    int currentPosition = intent.getIntExtra( "com.galravik.californiaradio.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( currentPosition );
                    setCurrentTime( TimeFormatter.format( currentPosition ) );
                    return;
                }
                int currentPosition = intent.getIntExtra( "com.galravik.californiaradio.extra.SEEK_POSITION", 0 );
                setCurrentTime( TimeFormatter.format( currentPosition ) );
                return;
            }
            if( "com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String tle = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while the player is stopped, real text is blanked
                // unless the title already shows no_track.
                if( tle == null || tle.length() == 0 ) {
                    tle =  getString( R.string.no_track );
                } 
                else if( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                {
                    tle = "";
                }

                setTitle( tle );
                return;
            }
            // Only the error action reaches this body, and a null message leaves the title as it
            // was.
            if( !"com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals( action ) && "com.galravik.californiaradio.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.galravik.californiaradio.extra.ERROR_MESSAGE" );
                if( message != null )
                    setTitle( message );
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receivedContext, Intent intent)
        {
            String action = intent.getAction();
            if( !"com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.galravik.californiaradio.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Called by the track-info helpers once the tags are in: clears the pending info request, as
     * showTrackInfo does.
     */
    void clearTrackInfoLookup()
    {
        infoLoadTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track-info helpers after the fields are set: the dialog opens at the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending info request and shows the track info dialog for a
     * stream, using the given Shoutcast details.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The pending lookup is cleared at once, and the UI work is posted to the handler so it
        // runs on the main thread.
        infoLoadTask = null;
        trackInfoItem = null;
        if( handler != null )
            handler.post( new Runnable() {

                public final void run()
                {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog( 3 );
                    if( info != null && info != ShoutcastInfo.empty() )
                    {
                        String lineSep = System.getProperty( "line.separator" );
                        // With a current song the title is the station title, a blank line, and
                        // the song title.
                        trackTitle = info.getSongTitle().length() <= 0 ? item.title : item.title + lineSep + lineSep + info.getSongTitle();
                        // A status of 0 shows the offline text; any other value shows online,
                        // followed by listener counts and bitrate, one per line.
                        String text = getString( info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online );
                        trackShoutcast = (new StringBuilder()).append( text ).append( lineSep ).append( getString( R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners )
                        } ) ).append( lineSep ).append( getString( R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf( info.peakListeners )
                        } ) ).append( lineSep ).append( getString( R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf( info.maxListeners )
                        } ) ).append( lineSep ).append( getString( R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf( info.bitrate )
                        } ) ).toString();
                    } else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are hidden when the
                    // dialog is filled.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which fills the fields set above.
                    showDialog( 2 );
                    isNewSource( item.uri );
                }
            });
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // The manager reports back with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
        // PlaylistManagerReceiver expand instead.
        Intent intent = new Intent( "com.galravik.californiaradio.Radio94175.PlaylistManager.action.LOAD", null, this, Radio94175_PlaylistManager.class );
        String fileName = "Radio94175_playlist.json";
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName );
        intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
        startService( intent );
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receivedContext, Intent intent)
        {
            String action = intent.getAction();
            boolean active = true;
            if( "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // active is decided against the old playlist before it is replaced: false without
                // a service, or when the service holds a different list; a service with no list
                // counts as active.
                if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                    active = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio94175_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null )
                {
                    // The loaded list takes repeat OFF from getRepeatMode and the stored shuffle
                    // mode, is merged with the service's list, shown, and saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist( playlist );
                    refreshList();
                    savePlaylist();
                    if( active )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if( audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
                        startBlinking();
                }
            } else
            if( "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // A missing or too old saved playlist is rebuilt by expanding from the track
                // resources.
                expandPlaylist();
            } else 
            if( "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same steps as loading, without saving (expansion already saves) and ending the
                // refresh progress.
                if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                    active = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio94175_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist( playlist );
                    refreshList();
                    if( active )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else
            if( !"com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) && "com.galravik.californiaradio.Radio94175.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action here, hiding the refresh progress.
                String statusString = intent.getStringExtra( "com.galravik.californiaradio.PlaylistManager.extra.STATUS" );
                if( statusString != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch( status )
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receivedContext, Intent intent)
        {
        }
    }
}
