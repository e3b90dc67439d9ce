/*
 * Runs a radio playlist screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and asks Radio94176_PlaylistManager to load, expand and save the playlist in the
 * background. Buttons and menus mostly act by starting AudioService actions with intents. Three
 * local broadcast receivers, registered in onStart and removed in onStop, carry player state,
 * playlist-manager results and ringtone results back into the UI. The playlist field, the bound
 * audioService reference and flags such as autoStartPending, autoPlayTrack, progressPending and
 * refreshNeeded are shared across the lifecycle callbacks. They coordinate the first automatic
 * play and the refresh progress action across restarts and configuration changes. Track info for a
 * list item is fetched by an async task behind a progress dialog and then shown in a second
 * dialog. Setting an item as a ringtone first passes the write-settings and storage permission
 * checks, then starts SetRingtoneService.
 */
package com.galravik.californiaradio;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Audio player activity which displays playlists.
 */
public class Radio94176
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
// -------------------------------------------------------------------------
// Public methods
// -------------------------------------------------------------------------

	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		// The view lookups that follow rely on the layout being in place by the time the base
		// class setup returns.
		super.onCreate( savedInstanceState );
		
	// Initialize the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance( this );

	// Initialize android widgets
		
		setToolbarTitle( R.string.Radio94176_activity_title );

		// The stub is replaced by the radio_controls layout. With an inflated id of NO_ID, the
		// inflated root keeps whatever id that layout gives it instead of taking the stub's id.
		ViewStub musicControlsStub = (ViewStub) findViewById( R.id.music_controls );
		if ( musicControlsStub != null ) {
			musicControlsStub.setLayoutResource( R.layout.radio_controls );
			musicControlsStub.setInflatedId( View.NO_ID );
			View musicControlsView = musicControlsStub.inflate();
			// If inflation produced no view, the stub is hidden so it takes no space in the
			// layout.
			if ( musicControlsView == null )
				musicControlsStub.setVisibility( View.GONE );
		}
		
	// Set up the play button listener
		ImageButton button = playButton;
		// In a fresh activity the cached field is still null, so the lookup runs here.
		// updatePlayButtons uses the same lazy lookup, so whichever runs first fills the field and
		// the other reuses it.
		if ( button == null )
			playButton = button = (ImageButton) findViewById( R.id.play );
		if ( button != null )
			button.setOnClickListener( this );

	// Set up the pause button listener
		button = pauseButton;
		if ( button == null )
			pauseButton = button = (ImageButton) findViewById( R.id.pause );
		if ( button != null )
			button.setOnClickListener( this );

	// Set up the stop button listener
		button = stopButton;
		if ( button == null )
			stopButton = button = (ImageButton) findViewById( R.id.stop );
		if ( button != null )
			button.setOnClickListener( this );
		
	// Set up the recycler view
		recyclerView = (RecyclerView) findViewById ( R.id.recycler );
		// The list's size does not depend on adapter contents, so the RecyclerView can skip
		// re-measuring itself when items change.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
	
		// stationId starts at -1 from its field initializer, so the default index is taken from
		// StationNames. It is later used for the share text fallback.
		if ( stationId == -1 ) {
			stationId = StationNames.getDefaultIndex( this );
		}

	// Boolean indicating the activity was started from a notification
		boolean fromNotification = false;
	// Boolean indicating track info was shown or being retrieved before the restart
		boolean restoringTrackInfo = false;
		// The keys read here mirror those written in onSaveInstanceState. A non-null pendingItem
		// means a track info lookup was in progress before the restart, so it counts as restoring
		// track info, just like a dialog that was already showing.
		if ( savedInstanceState != null ) {
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null ) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// setTrackTitle writes the restored status text back into the title view and keeps
			// statusText in step.
			if ( statusText != null )
				setTrackTitle( statusText );
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		// AutoPlayTrack carries a track index to start; -1 means none. refreshPlaylistAdapter or
		// onServiceConnected later acts on it once both the playlist and the service exist.
		Intent intent = getIntent();
		if ( intent != null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Auto start is armed only for a fresh launch that did not come from a notification. For
		// example, a rotation (saved state present) or a notification tap both leave it false, so
		// playback is not restarted.
		autoStartPending = ( ( savedInstanceState == null && !fromNotification ) ? true : false );
	
	// Start the playlist manager if needed and then wait for it to load the playlist
	// This is async and we will be notified when it has loaded the playlist
	// If the playlist is not expandable we create it ourselves
		if ( !Radio94176_PlaylistManager.isLoadingOrExpanding( this ) ) {
			// The manager was idle, so whether the playlist needs expanding is decided from the
			// track type and file resource arrays. The load gets a one-day max age (86400000 ms)
			// normally, and 0 when track info was showing or being fetched.
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio94176_track_types, R.array.Radio94176_track_files );
			if ( playlistExpandable ) {
				// refreshNeeded keeps the refresh item in the options menu; onCreateOptionsMenu
				// removes it when this is false.
				refreshNeeded = true;
			// Load the playlist async, the notification from the playlist loader will fill the recycler view
				loadPlaylist( ( !showingTrackInfo && !restoringTrackInfo ) ? PLAYLIST_MAX_AGE_MILLISECS : 0L );
			} else {
			// Create the playlist
				Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander( this );
				// For a playlist that needs no expansion, it is built here synchronously from the
				// resource arrays, with the same path and modes that expandPlaylist uses.
				// refreshPlaylistAdapter then fills the list and may start auto play.
				pex.path = "Radio94176/radio_playlist_462573_504518_94176";
				pex = pex.withResources( this, R.array.Radio94176_track_files, 
								   R.array.Radio94176_track_titles, 
								   R.array.Radio94176_track_descriptions,
								   R.array.Radio94176_track_types );
				pex.source = Playlist.PlaylistSource.AUTOMATIC;
				pex.shuffleMode = getShuffleMode();
				pex.repeatMode = Playlist.RepeatMode.OFF;
				pex.ownerClassName = getClass().getName(); 
				// The shuffle mode comes from getShuffleMode, which prefers the saved preference.
				// Repeat is always built as OFF.
				playlist = pex.build();
				refreshPlaylistAdapter();
			}
		}
		else {
		// The playlist manager is already loading. This happens during configuration change
		// We still need to show the progress if we were expanding the playlist
			if ( savedInstanceState == null ) {
				// Without saved state the flags are recomputed from resources. With saved state,
				// the values restored above are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable( this, R.array.Radio94176_track_types, R.array.Radio94176_track_files );
			}
			// If the menu does not exist yet, showRefreshAction only sets progressPending, and
			// onCreateOptionsMenu shows the progress once the refresh item is found.
			if ( Radio94176_PlaylistManager.isExpanding( this ) )
				showRefreshAction();
		}

	// Set the volume control
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
	// Load ads
		AdLoader.load( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

	// Remember the rotation
		Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
			rotation = display.getRotation();
		
		// -1 asks applyThemeColor to take the text color from the toolbar theme, not from a
		// palette swatch.
		applyThemeColor( -1 );
	}
	
	/**
	 * Rows pass negative positions, such as RecyclerView.NO_POSITION (-1), when no valid row was
	 * hit; these are ignored before playTrack touches the playlist.
	 */
	@Override
	public void onItemClick ( int position )
	{
		if ( position < 0 )
			return;
		
		playTrack( position );
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's group id selects the action and its item id carries the playlist position;
	 * onContextItemSelected decodes both. An invalid position leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu ( ContextMenu menu, int position )
	{
	// Check playlist position
		if ( playlist == null || !playlist.isValidIndex( position ) )
			return;
		
	// Get the selected item
		AudioItem item = playlist.getItem( position );
		// Track info is offered only when the item exists; otherwise the generic header is used
		// and no info entry is added.
		if ( item != null ) {
			menu.setHeaderTitle( item.title );
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		// The ringtone entry also needs a cellular phone. With the field values this class sets,
		// the ringtone, notification and alarm entries stay hidden and share is offered.
		if ( ringtoneAllowed && hasCellularPhone() )
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
		if ( notificationAllowed )
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		if ( alarmAllowed )
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
		if ( shareAllowed )
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
	}

// -------------------------------------------------------------------------
// Protected methods
// -------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		// Reuses the toolbar title resource so analytics reports the same name the user sees.
		return ( getString( R.string.Radio94176_activity_title ) );
	}
	
	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return ( "Radio" );
	}
	
	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return ( false );
	}
	
	@Override
	public String[] getParentClassNamesArray ()
	{
		Resources res = getResources();
		// The parent activity class names come from a string array resource, not from code.
		return ( res.getStringArray( R.array.activity_000_classes ) );
	}
	
	@Override
	protected boolean isDetailActivity ()
	{
		return ( false );
	}
	
	@Override
	protected boolean isParentReachable ()
	{
		// Delegates to the shared static parentChecker, which is passed this activity and the
		// "material" key.
		return ( parentChecker.isReachable( this, "material" ) );
	}
	
	@Override
	protected boolean isToolbarEnabled ()
	{
		return ( true );
	}
	
	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
		// 50 is the request code requestWriteSettingsPermission uses when it opens the system
		// write-settings screen. If the user granted access there, the stored command resumes
		// through setRingtoneWithPermission, which may still ask for the storage permission.
		if ( requestCode == 50 ) {
		// Returned from the write settings screen
			if ( canWriteSettings() ) {
			// Execute the pending command
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
					setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
			}
			else {
			// Reset pending variables
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		// super is called for every request code, including 50, so the base class still sees all
		// results.
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the view id. A null view is ignored so a stray call cannot crash on getId.
	 */
	@Override
	public void onClick ( View view )
	{
		if ( view == null )
			return;

		int id = view.getId();
		if ( id == R.id.play ) {
			// Play needs a bound service; before onServiceConnected a tap does nothing. The
			// service receives this playlist and starts at its current index, or at 0 when there
			// is no playlist.
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.galravik.californiaradio.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.galravik.californiaradio.extra.PLAYER_TYPE", 3 );
				startService( intent );
			
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				// Pause and stop only send an action to the service. The UI updates later, when
				// the STATE_CHANGED broadcast arrives.
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == R.id.stop ) {
		// Start the stop intent
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == R.id.prev ) {
		// A player is running
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else {
				if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ( id == R.id.next ) {
		// A player is running
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else {
				if ( playlist != null ) {
					// Advancing with reason MANUAL lets the playlist tell this step apart from an
					// automatic advance at track end.
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ( id == R.id.indicator_shuffle ) {
		// Toggle the shuffle mode
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat ) {
		// Cycle through the repeat modes
			Playlist.RepeatMode repeatNow = Playlist.RepeatMode.OFF;
			if ( ( playlist != null ) && ( playlist.repeatMode != null ) )
				repeatNow = playlist.repeatMode;
			switch ( repeatNow ) {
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
	
	/**
	 * The item id is the playlist position and the group id picks the action. 1 ringtone, 2
	 * notification, 3 alarm, 4 share and 6 track info come from onCreateItemContextMenu. 11 to 19 are
	 * handled below. Any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected ( MenuItem item )
	{
		// Items whose id is -1 carry no playlist position, so they go straight to the base class.
		int position = item.getItemId();
		if ( position == -1 )
			return ( super.onContextItemSelected( item ) );

		AudioItem audioItem;

	// Handle the selected menu item
		switch ( item.getGroupId() ) {
		case 6 :
		// Track info
			if ( playlist == null )
				break;
			
			audioItem = playlist.getItem( position );
			if ( audioItem == null )
				break;
			
			// pendingItem must be set before showDialog, because onPrepareDialog for the progress
			// dialog reads it to decide which lookup task to start.
			pendingItem = audioItem;
			showDialog( DIALOG_TRACK_INFO_PROGRESS );
			
			break;	
		case 1 :
		// Set as ringtone
			if ( ringtoneAllowed ) {
				// On API 23 and later, changing system sounds needs write-settings access. Without
				// it, requestWriteSettingsPermission stores the command and asks the user, and
				// onActivityResult resumes it.
				if ( canWriteSettings() )
					setRingtoneWithPermission( 1, position );
				else
					requestWriteSettingsPermission( 1, position );
			}
			break;
		case 2 :
		// Set as notification sound
			if ( notificationAllowed ) {
				if ( canWriteSettings() )
					setRingtoneWithPermission( 2, position );
				else
					requestWriteSettingsPermission( 2, position );
			}
			break;
		case 3 :
		// Set as alarm sound
			if ( alarmAllowed ) {
				if ( canWriteSettings() )
					setRingtoneWithPermission( 3, position );
				else
					requestWriteSettingsPermission( 3, position );
			}
			break;
		case 4 :
		// Share this song
			if ( shareAllowed ) {
			// Set the text to share
				Intent shareIntent = null;
				if ( playlist != null ) {
					AudioItem shareItem = playlist.getItem( position );
					if ( shareItem != null ) {
						// The share text is built from the selected item. If it comes out empty,
						// the station name is shared instead.
						String text = buildNowPlayingText( shareItem );
						if ( text.length() == 0 )
							text = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
						
						shareIntent = new Intent( Intent.ACTION_SEND );
						shareIntent.setType( PLAIN_TEXT );
						shareIntent.putExtra( Intent.EXTRA_TEXT, text );
					}
					else {
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if ( shareIntent != null )
					startActivity( shareIntent );
			}
			break;
		// The do/while(false) block lets each failed check leave with break and still reach the
		// common break below. Live streams and items that cannot be downloaded are skipped.
		case 11:
			// Play now (download and play)
			do {
			// Check playlist and position
				if ( playlist == null )
					break;

				audioItem = playlist.getItem( position );
				if ( audioItem == null )
					break;
				
			// Don't allow playing live streams
				if ( !audioItem.isDownloadable() || audioItem.type.isLiveStream() )
					break;
				
			// Create the intent to play
			// Unique request code for each pending intent
				int requestCode = RequestCodes.next();
				Playlist playlistNow = playlist;
				String itemTitle = audioItem.title;
				Intent actionIntent = new Intent( "com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class );
				actionIntent.putExtra( "com.galravik.californiaradio.extra.TRACK_INDEX", position );
				actionIntent.putExtra( "com.galravik.californiaradio.extra.PLAYER_TYPE", 3 );
				if ( playlistNow != null )
					actionIntent.putExtra( "com.galravik.californiaradio.extra.PLAYLIST_ID", playlistNow.id );
				actionIntent.putExtra( "com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94176_PlaylistManager.getPrefix() );
				if ( itemTitle != null && !itemTitle.isEmpty() )
					actionIntent.putExtra( "com.galravik.californiaradio.extra.TITLE", itemTitle );
				// The load intent lets whoever fires the play intent also have the playlist
				// reloaded from PLAYLIST_FILENAME.
				Intent loadIntent = Radio94176_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
				actionIntent.putExtra( "com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
				PendingIntent actionPendingIntent = PendingIntent.getService( this, requestCode, actionIntent, 0 );
				// Without a PendingIntent the download could not trigger playback, so the user is
				// told and nothing is downloaded.
				if ( actionPendingIntent == null ) {
					Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}

				// A bound cache service takes the request directly. Otherwise an explicit DOWNLOAD
				// intent starts the service with autoplay on and the same pending intent.
				if ( audioCacheService != null ) {
					audioCacheService.downloadItem( audioItem.uri, false, true, actionPendingIntent );
				}
				else {
				// Start AudioCacheService so it asynchronously calls autoplay intent
					Intent intent = new Intent( "com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.galravik.californiaradio.extra.FROM_URI", audioItem.uri );
					intent.putExtra( "com.galravik.californiaradio.extra.AUTOPLAY", true );
					intent.putExtra( "com.galravik.californiaradio.extra.AUTOPLAY_INTENT", actionPendingIntent );
					startService( intent );
				}
			
				getEventName();
				getActivityTitleForAnalytics();
			} while ( false );
			
			break;

	// Download in the background
		case 12:
			// This is the same download as group 11 but without autoplay: the bound service starts
			// it directly, or the DOWNLOAD intent carries AUTOPLAY false.
			do {
			// Check playlist and position
				if ( playlist == null )
					break;

				audioItem = playlist.getItem( position );
				if ( audioItem == null )
					break;
				
			// Don't allow downloading live streams
				if ( !audioItem.isDownloadable() || audioItem.type.isLiveStream() )
					break;
				
				if ( audioCacheService != null ) {
					audioCacheService.startDownload( audioItem.uri );
				}
				else  {
				// Start AudioCacheService so it downloads asynchronously
					Intent intent = new Intent( "com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.galravik.californiaradio.extra.FROM_URI", audioItem.uri );
					intent.putExtra( "com.galravik.californiaradio.extra.AUTOPLAY", false );
					startService( intent );
				}
			} while ( false );
			break;
			
		case 13:
			do {
			// Check playlist and position
				if ( playlist == null )
					break;
			
				// Cancelling needs the bound cache service; there is no intent fallback, so
				// without it nothing happens.
				if ( audioCacheService == null )
					break;

				audioItem = playlist.getItem( position );
				if ( audioItem == null )
					break;

				audioCacheService.cancelDownload( audioItem.uri );
			} while ( false );
			break;
			
		case 14:
		case 15:
			// Both groups simply play the chosen track, the same as tapping its row.
			playTrack( position );
			getEventName();
			getActivityTitleForAnalytics();
			break;
			
	// Pause the current track
		case 16:
			do {
				// Pause runs only when the service holds this playlist and the chosen row is its
				// current track. Auto start is turned off first so the service does not resume on
				// its own.
				if ( audioService == null )
					break;
				if ( playlist == null )
					break;
				if ( !( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) )
					break;

				audioService.playerType = 3;
				audioService.setAutoStart( false );
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			} while ( false );
			break;
			
	// Stop the current track
		case 17:
			do {
				// Stop uses the same guards as pause: the service must hold this playlist and the
				// chosen row must be its current track.
				if ( audioService == null )
					break;
				if ( playlist == null )
					break;
				if ( !( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) )
					break;

				audioService.playerType = 3;
				audioService.setAutoStart( false );
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			} while ( false );
			break;
			
		case 18:
			if ( audioService != null && playlist != null ) {
				boolean changed = false;
				// For the current track of the active playlist, playback is reset and its stored
				// progress is zeroed. For any other row only the stored progress, keyed by
				// getItemKey, is zeroed. The list is redrawn only when something changed.
				if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					audioService.resetPlayback();
					if ( audioCacheService != null )
						audioCacheService.setItemProgress( playlist.getItemKey( position ), 0 );
					changed = true;
				}
				else if ( audioCacheService != null ) {
					audioCacheService.setItemProgress( playlist.getItemKey( position ), 0 );
					changed = true;
				}
				if ( changed ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
			
	// Delete this file from the cache
		case 19:
			do {
				if ( playlist == null )
					break;
	
				audioItem = playlist.getItem( position );
				if ( audioItem == null )
					break;
				
				// Deletion goes through the bound cache service when there is one; otherwise a
				// DELETE intent starts the service to remove the file.
				if ( audioCacheService != null ) {
					audioCacheService.deleteItem( audioItem.uri );
				}
				else  {
				// Start AudioCacheService so it deletes the file asynchronously
					Intent intent = new Intent( "com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.galravik.californiaradio.extra.FROM_URI", audioItem.uri );
					startService( intent );
				}
			} while ( false );
			break;
		default :
			return ( super.onContextItemSelected( item ) );
		}

		// Every handled group returns true, even when a guard above broke out early without doing
		// anything.
		return ( true );
	}
	
	@Override
	protected Dialog onCreateDialog ( int id )
	{
		Dialog dialog;
		// These are managed dialogs. DIALOG_TRACK_INFO is built once and reused, and
		// onPrepareDialog fills in its content each time it is shown.
		switch ( id ) {
		case DIALOG_TRACK_INFO :
		// Inflate the dialog view and set up the dialog
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog = new AlertDialog.Builder( this )
				.setView( trackInfoView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick ( DialogInterface dialogInterface, int which )
						{
							// Dismissing with OK or cancelling clears showingTrackInfo, so the
							// dialog is neither refilled nor counted as showing in the saved
							// state.
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel ( DialogInterface dialogInterface )
						{
							showingTrackInfo = false;
						}
				}
				)
				.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS :
			// The indeterminate progress dialog stays up while a lookup task runs; wrapUpTrackInfo
			// or the track info helpers remove it.
			ProgressDialog progressDialog = new ProgressDialog( this );
			dialog = progressDialog;
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel ( DialogInterface dialogInterface )
					{
						// Cancelling aborts the running task and drops the pending item.
						// removeDialog discards the managed instance so it is not restored after a
						// configuration change.
						if ( infoTask != null ) {
							infoTask.cancel( true );
							infoTask = null;
							pendingItem = null;
							removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
			});
			break;
		default :
			dialog = super.onCreateDialog( id );
			break;
		}
		return ( dialog );
	}
	
	@Override
	public boolean onCreateOptionsMenu ( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		// The share item is pinned to the toolbar with an icon when shareVisible is set, and
		// removed otherwise.
		inflater.inflate( R.menu.radio_list_options_menu, menu );

	// Set icon for share action
		if ( shareVisible ) {
			MenuItem menuItem = menu.findItem( R.id.share );
			if ( menuItem != null ) {
				menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( menuItem != null ) {
					menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					menuItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		// refreshItem is kept only when the refresh action can appear. show/hideRefreshAction use
		// it, and a progress request made before the menu existed (progressPending) is replayed
		// here.
		if ( refreshNeeded ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( progressPending )
				showRefreshAction();
		}
		else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return ( super.onCreateOptionsMenu( inflater, menu, false ) );
	}
	
	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad();
	
		// A delayed ad load refills the same content ad container that onCreate used.
		AdLoader.load( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}
	
	@Override
	public void onDestroy ()
	{
	// Clear async tasks
		if ( infoTask != null ) {
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingItem = null;

	// Clear object references
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item )
	{
		// handled starts true. Cases that want the base class to see the item set it false, and
		// the return falls through to super in that case.
		boolean handled = true;

		switch ( item.getItemId() ) {
		case R.id.goto_current_track :
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh :
		// Expand the playlist - this wipes out whatever you had before
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all :
			if ( playlist != null )
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
			else
				handled = false;
			break;
		case R.id.repeat_mode_off :
			if ( playlist != null )
				setRepeatMode( Playlist.RepeatMode.OFF, null );
			else
				handled = false;
			break;
		case R.id.repeat_mode_single :
			if ( playlist != null )
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
			else
				handled = false;
			break;
		case R.id.share :
		{
		// Set the text to share
			String text = "";
			// The share text prefers the service's now playing text, skipping the no_track
			// placeholder, and appends the current item's URI when it can be shared. Without a
			// service track it uses the local current item, and if everything is empty it names
			// the station.
			if ( audioService != null && audioService.hasTrack() ) {
			// Get the now playing text from the audio service
				String trackText = audioService.getNowPlayingText();
				if ( ( trackText != null ) && ( trackText.length() > 0 ) && ( trackText.equals( getString( R.string.no_track ) ) == false ) )
					text = getString( R.string.listening_to, trackText );
	            
			// Append the URI if the item allows it
				AudioItem playingItem = audioService.getCurrentItem();
				if ( playingItem != null && playingItem.hasShareableUri() ) {
					if ( text.length() > 0 )
						text += " ";
					text += playingItem.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				text = buildNowPlayingText( playlist.getCurrentItem() );
			}
			if ( text.length() == 0 )
				text = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
			
			Intent shareIntent = new Intent( Intent.ACTION_SEND );
			shareIntent.setType( PLAIN_TEXT );
			shareIntent.putExtra( Intent.EXTRA_TEXT, text );
			startActivity( shareIntent );
			break;
		}
		case R.id.shuffle_mode_off :
			// Both shuffle items act and then report unhandled, so super.onOptionsItemSelected
			// also runs for them.
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			handled = false;
			break;
		case R.id.shuffle_mode_on :
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			handled = false;
			break;
		case R.id.stop :
			if ( audioService != null ) {
			// Send a STOP action to the audio player
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			break;
		default :
			handled = false;
			break;
		}

		return ( handled || super.onOptionsItemSelected( item ) );
	}
	
	@Override
	public void onPause ()
	{
		// The first fully visible row is saved each time the activity pauses, so
		// restoreListPosition has a recent value. configChanging is set again in
		// onRetainCustomNonConfigurationInstance.
		super.onPause();

	// Save the list position
		saveListPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog ( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

	// Set the text for the track info
		if ( id == DIALOG_TRACK_INFO ) {
			// The info fields are filled only while the dialog is meant to be showing; otherwise
			// the dialog keeps whatever it held before.
			if ( !showingTrackInfo || trackInfoView == null )
				return;
			
		// Set the info for the track
			TextView info = (TextView) trackInfoView.findViewById( R.id.title_text );
			if ( info != null ) {
				// The title section is always visible, falling back to a placeholder string when
				// the title is empty.
				info.setText( ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) ) ?
								  trackInfoTitle : getString( R.string.track_has_no_title ) );
			}
			
		// Artist
			View heading = trackInfoView.findViewById( R.id.artist_heading );
			// Each optional section, made of a heading, a divider line and a text, is shown with
			// its text when the field is non-empty and hidden as a whole when it is empty. The
			// same pattern repeats for album, year, stream metadata and description.
			View line = trackInfoView.findViewById( R.id.artist_line );
			info = (TextView) trackInfoView.findViewById( R.id.artist_text );
			if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) ) {
				if ( heading != null )
					heading.setVisibility( View.VISIBLE );
				if ( line != null )
					line.setVisibility( View.VISIBLE );
				if ( info != null ) {
					info.setText( trackInfoArtist );
					info.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility( View.GONE );
				if ( line != null )
					line.setVisibility( View.GONE );
				if ( info != null )
					info.setVisibility( View.GONE );
			}

		// Album
			heading = trackInfoView.findViewById( R.id.album_heading );
			line = trackInfoView.findViewById( R.id.album_line );
			info = (TextView) trackInfoView.findViewById( R.id.album_text );
			if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) ) {
				if ( heading != null )
					heading.setVisibility( View.VISIBLE );
				if ( line != null )
					line.setVisibility( View.VISIBLE );
				if ( info != null ) {
					info.setText( trackInfoAlbum );
					info.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility( View.GONE );
				if ( line != null )
					line.setVisibility( View.GONE );
				if ( info != null )
					info.setVisibility( View.GONE );
			}
			
		// Year
			heading = trackInfoView.findViewById( R.id.year_heading );
			line = trackInfoView.findViewById( R.id.year_line );
			info = (TextView) trackInfoView.findViewById( R.id.year_text );
			if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) ) {
				if ( heading != null )
					heading.setVisibility( View.VISIBLE );
				if ( line != null )
					line.setVisibility( View.VISIBLE );
				if ( info != null ) {
					info.setText( trackInfoYear );
					info.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility( View.GONE );
				if ( line != null )
					line.setVisibility( View.GONE );
				if ( info != null )
					info.setVisibility( View.GONE );
			}

		// SHOUTcast metadata
			heading = trackInfoView.findViewById( R.id.shoutcast_heading );
			line = trackInfoView.findViewById( R.id.shoutcast_line );
			info = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
			if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) ) {
				if ( heading != null )
					heading.setVisibility( View.VISIBLE );
				if ( line != null )
					line.setVisibility( View.VISIBLE );
				if ( info != null ) {
					info.setText( trackInfoShoutcast );
					info.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility( View.GONE );
				if ( line != null )
					line.setVisibility( View.GONE );
				if ( info != null )
					info.setVisibility( View.GONE );
			}
			
		// Description
			heading = trackInfoView.findViewById( R.id.description_heading );
			line = trackInfoView.findViewById( R.id.description_line );
			info = (TextView) trackInfoView.findViewById( R.id.description_text );
			if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) ) {
				if ( heading != null )
					heading.setVisibility( View.VISIBLE );
				if ( line != null )
					line.setVisibility( View.VISIBLE );
				if ( info != null ) {
					info.setText( trackInfoDescription );
					info.setVisibility( View.VISIBLE );
					
				// Restore the saved scroll position
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
					if ( scroll != null ) {
						scroll.post(new Runnable() {
							@Override
							public void run ()
							{
								scroll.scrollTo( 0, trackInfoScrollY );
							}
						});
					}
				}
			}
			else {
				if ( heading != null )
					heading.setVisibility( View.GONE );
				if ( line != null )
					line.setVisibility( View.GONE );
				if ( info != null )
					info.setVisibility( View.GONE );
			}
		}
		else if ( id == DIALOG_TRACK_INFO_PROGRESS ) {
			// For a live stream, a lookup task is started only when the URI differs from
			// lastBadHtml. Otherwise the dialog shows at once with empty metadata, skipping the
			// network call.
			final AudioItem item = pendingItem;
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					if ( hasNewTrackHtml( item.uri ) ) {
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask( new Radio94176_TrackResultListener( this, item ) );
						infoTask = task;
						task.execute( new String[] { item.uri } );
						return;
					}
					wrapUpTrackInfo( item, ShoutcastInfo.empty() );
					return;
				}

				pendingItem = item;
				TrackInfoListener listener = new Radio94176_TrackInfoListener( this, item );
				// Asset items are opened through the asset manager, under the playlist folder when
				// it is non-empty. For example, folder "radio" and file "a.mp3" give
				// "radio/a.mp3".
				if ( item.isAsset() ) {
				// The item is a file in the assets
					AssetInfoTask task = new AssetInfoTask( listener );
					infoTask = task;
					try {
						String filename = item.uri;
						String subFolder = ( playlist != null ) ? playlist.folder : null;
						String path = ( ( subFolder != null ) && ( !"".equals( subFolder ) ) ) ? subFolder + "/" + filename : filename;
						task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
					} catch ( IOException e ) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if ( handler != null ) {
							handler.post( new Radio94176_ShowTrackInfoRunnable( this, item ) );
						}
					}
					return;
				}

			// Item is a remote file
				RemoteInfoTask task = new RemoteInfoTask( listener );
				infoTask = task;
				task.execute( new String[] { item.uri } );
				return;
			}

			// No pending item, for example after a restore with nothing to look up, leaves only an
			// error toast posted through the handler.
			if ( handler != null ) {
				handler.post( new Radio94176_ErrorToastRunnable( this ) );
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu ( Menu menu )
	{
		return ( super.onPrepareOptionsMenu( menu ) );
	}

	@Override
	public void onRequestPermissionsResult ( int requestCode, String permissions[], int[] grantResults )
	{
		// Request codes 1, 2 and 3 match the ringtone, notification and alarm command codes used
		// in setRingtoneWithPermission. An empty result array means the request was cancelled, so
		// nothing is set.
		switch ( requestCode ) {
		case 1 :
		// If request is cancelled, the result arrays are empty.
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
			break;
		case 2 :
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			break;
		case 3 :
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
			break;
		default :
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

	// Clear the pending action
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart ()
	{
		super.onRestart();

		// Only expandable playlists check back with the manager here. EXPANDED starts another
		// expansion, and SAVED reloads the file with the one-day max age.
		if ( playlistExpandable ) {
			AdLoader.refresh();
		// If the playlist manager finished while we were stopped, reload here
			PlaylistStatus status = Radio94176_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( PLAYLIST_MAX_AGE_MILLISECS );
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState ( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume ()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// The flag marks that the activity is being recreated for a configuration change; onPause
		// sets it back to false.
		configChanging = true;
		
		return ( super.onRetainCustomNonConfigurationInstance() );
	}
	
  @Override
  public void onSaveInstanceState ( Bundle outState )
  {
    // Every key here is read back in onCreate. The track info fields are saved even when empty, so
    // a restored dialog is refilled from them without another lookup.
    super.onSaveInstanceState( outState );

 // Save AudioItem that we are retrieving info for
    if ( pendingItem != null )
       outState.putParcelable( "GettingTrackInfo", pendingItem );

    outState.putString( "LastBad7Html", lastBadHtml );

 // Save properties which are needed to reconstruct the UI
    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    // The dialog scroll offset is read live from its scroll view only while the dialog is showing;
    // otherwise the last stored value is saved.
    if ( showingTrackInfo && ( trackInfoView != null ) ) {
       View view = trackInfoView.findViewById( R.id.scrollview );
       if ( view != null ) {
          trackInfoScrollY = view.getScrollY();
          outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
       }
    }
    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outState.putString( "TrackInfoDescription", trackInfoDescription );
    outState.putBoolean( "StartProgressWhenActionReady", progressPending );
    outState.putBoolean( "NeedRefreshAction", refreshNeeded );
    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
  }
  
  @Override
  public void onStart ()
  {
     // The player type is read from the podcast preferences each time the activity becomes
     // visible.
     super.onStart();
     
     // Get the source type
     sourceType = PodcastPreferences.getPlayerType( this );
     
     // Bind to the audio service
     if ( !serviceBound && ( serviceStarting == false ) )
     {
        // serviceStarting blocks a second bind while the first one is still connecting.
        // onServiceConnected sets serviceBound, and onStop clears both flags so the next onStart
        // binds again.
        serviceStarting = true;

        Intent intent = new Intent( "com.galravik.californiaradio.audio.action.START", null, this, AudioService.class );
        intent.putExtra( "com.galravik.californiaradio.extra.PLAYER_TYPE", 3 );
        bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
     }

     // Create the audio service receiver
     if ( audioReceiver == null )
     {
        // The null checks keep each receiver from being registered twice. onStop unregisters it
        // and nulls the field so the next onStart registers a fresh one.
        IntentFilter filter = new IntentFilter( "com.galravik.californiaradio.broadcast.STATE_CHANGED" );
        filter.addAction( "com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
        filter.addAction( "com.galravik.californiaradio.broadcast.POSITION_CHANGED" );
        filter.addAction( "com.galravik.californiaradio.broadcast.TRACK_CHANGED" );
        filter.addAction( "com.galravik.californiaradio.broadcast.ERROR" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        audioReceiver = new AudioServiceReceiver();
        if ( audioReceiver != null )
           broadcastManager.registerReceiver( audioReceiver, filter );
     }

  // Create the ringtone service receiver
     if ( ringtoneReceiver == null )
     {
        IntentFilter filter = new IntentFilter( "com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET" );
        filter.addAction( "com.galravik.californiaradio.SetRingtoneService.ERROR" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        ringtoneReceiver = new SetRingtoneReceiver();
        if ( ringtoneReceiver != null )
           broadcastManager.registerReceiver( ringtoneReceiver, filter );
     }

     // Create the playlist manager receiver
     if ( playlistReceiver == null )
     {
        IntentFilter filter = new IntentFilter( "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.PLAYLIST_LOADED" );
        filter.addAction( "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
        filter.addAction( "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        filter.addAction( "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
        filter.addAction( "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.ERROR" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        playlistReceiver = new PlaylistManagerReceiver();
        if ( playlistReceiver != null )
           broadcastManager.registerReceiver( playlistReceiver, filter );
     }

     // This only has an effect when the service is already bound and holds this playlist. On a
     // first start the same sync happens in onServiceConnected.
     syncPlayerState();
  }
  
  @Override
  public void onStop ()
  {
     super.onStop();
     
   // Save the playlist unless the playlist manager is already saving it
	   if ( playlistExpandable && ( Radio94176_PlaylistManager.isSavingOrExpanding( this ) == false ) )
		   savePlaylist();
	   
   // Cancel the cache sync task if it is running
	   if ( cacheTask != null ) {
	   	cacheTask.cancel( true );
	   	cacheTask = null;
	   }

     // Unbind from the audio service
     if ( serviceBound )
     {
         // Both bind flags are reset, so onStart rebinds and playTrack knows it has to bind again.
         unbindService( audioConnection );
         serviceBound = false;
         serviceStarting = false;
     }
     
	 if ( audioReceiver != null ) {
	 // Unregister the local broadcast receiver
	 	broadcastManager.unregisterReceiver( audioReceiver );
	 	audioReceiver = null;
	 }
	 	
	 if ( ringtoneReceiver != null ) {
	 // Unregister the local broadcast receiver
	 	broadcastManager.unregisterReceiver( ringtoneReceiver );
	 	ringtoneReceiver = null;
	 }
	 
	 if ( playlistReceiver != null ) {
	 // Unregister the local broadcast receiver
	 	broadcastManager.unregisterReceiver( playlistReceiver );
	 	playlistReceiver = null;
	 }
        
	 // The progress updater may be queued on either the time view or the seek bar, so it is
	 // removed from both to stop the one-second polling while the activity is hidden.
	 if ( timeCurrentView != null )
	 	timeCurrentView.removeCallbacks( progressUpdater );
	 if ( seekBar != null )
	 	seekBar.removeCallbacks( progressUpdater );

	 // Clearing the cached views forces a fresh lookup. A null trackTitleView also makes
	 // syncPlayerState set the title again.
	 trackTitleView = null;
	 seekBar = null;

	// Hide refresh action
	 hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady ( int swatchColor, int titleColor )
  {
  // Change colors if we find a swatch
     if ( swatchColor != -1 ) {
        toolbarColor = swatchColor;

    // Set the music controls color
       LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
       if ( layout != null )
          layout.setBackgroundColor( toolbarColor );
     }
     	
     applyThemeColor( titleColor );
  }

  @Override
  protected void onUserLeaveHint ()
  {
  }

  @Override
  protected void setContentView() {
    // The screen uses the shared audio_main layout, which holds the music_controls stub and the
    // recycler view that onCreate looks up.
    setContentView( R.layout.audio_main );
  }

// -------------------------------------------------------------------------
// Protected classes
// -------------------------------------------------------------------------

  public class SetRingtoneReceiver
     extends BroadcastReceiver
  {
     @Override
     public void onReceive ( Context context, Intent intent )
     {
        String action = intent.getAction();
        if ( !"com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
           "com.galravik.californiaradio.SetRingtoneService.ERROR".equals( action );
        }
     }
  }

  /**
   * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
   * one, NOT_LOADED falls back to expansion, and ERROR_EXPANDING hides the progress.
   */
  public class PlaylistManagerReceiver
     extends BroadcastReceiver
  {
     @Override
     public void onReceive ( Context context, Intent intent )
     {
        String action = intent.getAction();
        
    // Check for playlist loaded
        if ( "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
         // Sync this new playlist with the audio service
           boolean syncPlayback = !( ( audioService == null ) || 
        		   					( ( audioService.getPlaylist() != null ) &&
	                                  !audioService.getPlaylist().isSameAs( playlist ) ) );
           // syncPlayback above is computed against the old playlist, before it is replaced. It is
           // true when the service is bound and either has no playlist or already holds this one.
           // Example: a service playing another station's playlist gives false, so that playback
           // is left alone. Repeat is forced to OFF and shuffle comes from preferences.
           Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
           Playlist.ShuffleMode shuffle = getShuffleMode();
           Playlist loadedPlaylist = Radio94176_PlaylistManager.getCurrentPlaylist();
           if ( loadedPlaylist != null ) {
              playlist = loadedPlaylist;
              playlist.repeatMode = repeat;
              playlist.shuffleMode = shuffle;
              // syncPlaylist keeps the service's current track when the new playlist holds the
              // same item, and then the adapter shows the new list.
              syncPlaylist( playlist );
              refreshPlaylistAdapter();

           // Save playlist to restore state
              savePlaylist();
              
              // The loaded playlist was saved just above so its restored state persists; it goes
              // to the service only when syncPlayback allows.
              if ( syncPlayback ) {
                 audioService.setPlaylist( playlist );
                 audioService.playerType = 3;
              }
              syncPlayerState();
              
              // A paused player for this playlist makes the elapsed time blink, the same as after
              // a PAUSED state broadcast.
              if ( ( audioService != null ) && isPlayingThisPlaylist() ) {
              // If the audio player is paused, blink the time
                 if ( audioService.getPlayerState() == AudioService.PlayerState.Paused )
                    startBlinking();
              }
           }
           return;
       }
       
    // Check for playlist not loaded
       if ( "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
       // Expand the playlist
          expandPlaylist();
          // Expansion was requested above because the manager could not load the playlist; it
          // shows the refresh progress until PLAYLIST_EXPANDED or an expansion error hides it.
          return;
       }
       
    // Check for playlist expanded
       if ( "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
          // Handled like PLAYLIST_LOADED, except for saving: expandPlaylist asked the manager to
          // save after expanding, so no save is sent here. The refresh progress is hidden
          // afterwards.
          boolean syncPlayback = !( ( audioService == null ) || 
        		  					( ( audioService.getPlaylist() != null ) &&
	                                  !audioService.getPlaylist().isSameAs( playlist ) ) );
         // Sync this new playlist with the audio service
           Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
           Playlist.ShuffleMode shuffle = getShuffleMode();
           Playlist loadedPlaylist = Radio94176_PlaylistManager.getCurrentPlaylist();
           if ( loadedPlaylist != null ) {
              playlist = loadedPlaylist;
              playlist.repeatMode = repeat;
              playlist.shuffleMode = shuffle;
              syncPlaylist( playlist );
              refreshPlaylistAdapter();
              
              if ( syncPlayback ) {
                 audioService.setPlaylist( playlist );
                 audioService.playerType = 3;
              }
           }
           hideRefreshAction();
           return;
        }
        
    // Check for playlist error
        if ( !"com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
              && "com.galravik.californiaradio.Radio94176.PlaylistManager.broadcast.ERROR".equals( action ) ) {
           // The status travels as an enum name and is parsed with valueOf, which throws for a
           // name the enum does not define. Only ERROR_EXPANDING changes the UI, by hiding the
           // refresh progress.
           String statusString = intent.getStringExtra( "com.galravik.californiaradio.PlaylistManager.extra.STATUS" );
           if ( statusString != null ) {
              PlaylistStatus status = PlaylistStatus.valueOf( statusString );
              switch ( status ) {
                 case ERROR_EXPANDING :
                    hideRefreshAction();
                    break;
                 default :
                    break;
              }
           }
        }
     }
  }
  
  public class AudioCacheServiceReceiver
     extends BroadcastReceiver
  {
     @Override
     public void onReceive ( Context context, Intent intent )
     {
     }
  }

  /**
   * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
   * service holds this activity's playlist, so another station's player cannot change this screen.
   */
  public class AudioServiceReceiver
     extends BroadcastReceiver
  {
     @Override
     public void onReceive ( Context context, Intent intent )
     {
        String action = intent.getAction();
    // Ignore broadcasts when the player is not playing this playlist
        if ( !isPlayingThisPlaylist() )
            return;

     // Check for player state change
        if ( "com.galravik.californiaradio.broadcast.STATE_CHANGED".equals( action ) ) {
           String playerStateString = intent.getStringExtra( "com.galravik.californiaradio.extra.STATE" );
           intent.getIntExtra( "com.galravik.californiaradio.extra.PLAYER_TYPE", 0 );
           
           // valueOf throws for a missing or unknown state name, so the service is expected to
           // always send the STATE extra with this action.
           switch ( AudioService.PlayerState.valueOf( playerStateString ) ) {
              case Preparing :
                 // Preparing shows the now playing text, switches to the pause button, stops
                 // blinking and resets the progress to the start.
                 if ( audioService != null ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                 }
                 updatePlayButtons( true );
                 stopBlinking();
        	// Update progress bar 
                 if ( seekBar != null )
                    seekBar.setProgress( 0 );
                 setTimeText( "0:00" );
                 break;
                 
              case Stopped:
        	 // Reset progress bar and text components
                 resetProgress();
                 updatePlayButtons( false );
                 stopBlinking();
              // Clear the track title
                 if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    setTrackTitle( "" );
                 break;

              case Playing :
                 // syncPlayerState restarts the one-second progress updater when playback begins.
                 syncPlayerState();
                 updatePlayButtons( true );
                 stopBlinking();
                 break;
                 
              case Paused :
                 updatePlayButtons( false );
                 startBlinking();
                 break;
                 
              default :
                 break;
           }
           
        // Update the recyclerview with the new state
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              // The list is redrawn after every state change so rows can reflect the new player
              // state.
              if ( adapter != null )
                 adapter.notifyDataSetChanged();
           return;
        }
        
     // Check for position change
        if ( "com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals( action ) ) {
           
           if ( seekBar != null ) {
              // The seek position defaults to 0 when absent. It moves the bar when there is one
              // and always updates the time text.
              int position = intent.getIntExtra( "com.galravik.californiaradio.extra.SEEK_POSITION", 0 );
              seekBar.setProgress( position );
       
              setTimeText( TimeFormatter.format( position ) );
           }
           else {
              int position = intent.getIntExtra( "com.galravik.californiaradio.extra.SEEK_POSITION", 0 );
              setTimeText( TimeFormatter.format( position ) );
           }
       
           return;
        }
        
    // Check for now-playing-text changed
        if ( "com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
           // An empty text becomes the no_track placeholder. While the player is stopped, a real
           // text is blanked unless the current title is the placeholder. Example: stopped with
           // title "Song A" gives ""; stopped with the placeholder shown lets the new text
           // through.
           String text = intent.getStringExtra( "com.galravik.californiaradio.extra.NOW_PLAYING_TEXT" );
           if ( ( text == null ) || ( text.length() == 0 ) )
              text = getString( R.string.no_track );
           else {
           // Don't show the text while the player is stopped
              if ( ( audioService != null ) && ( audioService.getPlayerState() == AudioService.PlayerState.Stopped ) )
              {
                 if ( ( statusText != null ) && ( statusText.equals( getString( R.string.no_track ) ) == false ) )
                    text = "";
              }
           }
           setTrackTitle( text );
           return;
        }

     // Check for player error
        if ( !"com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals( action )
              && "com.galravik.californiaradio.broadcast.ERROR".equals( action ) ) {
           // An error message replaces the track title, and a broadcast without a message leaves
           // the title unchanged.
           String errorMessage = intent.getStringExtra( "com.galravik.californiaradio.extra.ERROR_MESSAGE" );
           if ( errorMessage != null ) {
           // Show error message in the text window
              setTrackTitle( errorMessage );
           }
        }
     }
  }

// =========================================================================
// Private constants
// =========================================================================

  private final static int DIALOG_TRACK_INFO = 2;
  /**
   * The ids are passed to showDialog and resolved in onCreateDialog and onPrepareDialog.
   */
  private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * One file name serves load, save, expand and the load intent inside the play-now pending
   * intent, so they all refer to the same stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Radio94176_playlist.json";
  private static final String PLAIN_TEXT = "text/plain";
  /**
   * 86400000 ms is 24 hours, the max age passed to the manager on a normal load.
   */
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

// =========================================================================
// Private methods
// =========================================================================

  private void loadPlaylist ( long maxAgeMillis )
  {
     // The load runs in the manager service. Its outcome comes back through the PLAYLIST_LOADED or
     // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     Intent intent = new Intent( "com.galravik.californiaradio.Radio94176.PlaylistManager.action.LOAD", null, this, Radio94176_PlaylistManager.class );
     intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
     intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
     startService( intent );
  }

  void wrapUpTrackInfo ( final AudioItem item, final ShoutcastInfo shoutcastInfo )
  {
      // The lookup state is cleared at once, and the UI work is posted to the handler, which runs
      // it on the main thread where the field was created.
      infoTask = null;
      pendingItem = null;
      if ( handler != null ) {
         handler.post( new Runnable() {
            @Override
            public void run ()
            {
               // The order matters: showingTrackInfo must be true before showDialog, because
               // onPrepareDialog fills the fields only when it is set. The scroll is reset so the
               // new info starts at the top.
               removeDialog( DIALOG_TRACK_INFO_PROGRESS );
               fillTrackInfo( item, shoutcastInfo );
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog( DIALOG_TRACK_INFO );
               hasNewTrackHtml( item.uri );
            }
         });
      }
  }

  /**
   * Called by the track info helpers right after the progress dialog is removed. The lookup is
   * over, so nothing is left pending for a later cancel or onSaveInstanceState.
   */
  void clearTrackInfoLookup ()
  {
     infoTask = null;
     pendingItem = null;
  }

  /**
   * Called by the track info helpers once the fields are set, so the new info starts at the top
   * of the dialog.
   */
  void resetTrackInfoScroll ()
  {
     trackInfoScrollY = 0;
  }

  /**
   * Called by the track info helpers just before the info dialog is shown; brings the controls
   * up to date with the player.
   */
  void setNoFocusable ()
  {
     syncPlayerState();
  }

  private void fillTrackInfo ( AudioItem item, ShoutcastInfo info )
  {
     String shoutcastText;
     // Metadata counts as present only when it is a different object from the one
     // ShoutcastInfo.empty() returns. Example: item title "Station" and song title "Tune" give
     // "Station", a blank line, then "Tune", followed by five status lines for online state,
     // listeners, peak, maximum and bitrate.
     if ( ( info != null ) && ( info != ShoutcastInfo.empty() ) ) {
        String lineSeparator = System.getProperty( "line.separator" );
        if ( info.getSongTitle().length() > 0 )
           trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
        else
           trackInfoTitle = item.title;
        shoutcastText = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator
           + getString( R.string.metadata_current_listeners, Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) + lineSeparator
           + getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners ) ) + lineSeparator
           + getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners ) ) + lineSeparator
           + getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ) );
     }
     else {
        trackInfoTitle = item.title;
        shoutcastText = "";
     }
     trackInfoShoutcast = shoutcastText;
     // Artist, album and year are always cleared here, so onPrepareDialog hides those sections for
     // both live and file items.
     trackInfoArtist = "";
     trackInfoAlbum = "";
     trackInfoYear = "";
     trackInfoDescription = item.description;
  }

  private boolean hasNewTrackHtml ( String html )
  {
     // Returns true for any non-null URI that differs from lastBadHtml; a null URI never counts as
     // new.
     return ( ( html != null ) && !html.equals( lastBadHtml ) );
  }

  private boolean isCacheFilePresent ( String fileName )
  {
     // A file is present only when the cache service is bound, the name is non-empty and the path
     // the service builds for it exists on disk.
     return ( ( audioCacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 ) &&
              new File( audioCacheService.getFilePath( fileName ) ).exists() );
  }
  
  private void setShuffleMode ( Playlist.ShuffleMode shuffleMode, String toastMessage )
  {
     // The mode is applied to both the local playlist and the service's playlist, which can be
     // separate objects, then persisted as PLAYLIST_MODE for getShuffleMode to read back. commit
     // writes synchronously.
     if ( playlist != null )
        playlist.shuffleMode = shuffleMode;
     Playlist servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
     if ( servicePlaylist != null )
        servicePlaylist.shuffleMode = shuffleMode;
     SharedPreferences sharedPrefs = getAppPreferences();
     if ( sharedPrefs != null )
     {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        if ( edit != null ) {
           edit.putString( "PLAYLIST_MODE", shuffleMode.name() );
           edit.commit();
        }
     }
     
     if ( ( toastMessage != null ) && ( toastMessage.length() > 0 ) )
        showToast( toastMessage );
  }
  
  private void setRepeatMode ( Playlist.RepeatMode repeatMode, String toastMessage )
  {
   // Set the audio service playlist repeat mode
   if ( audioService != null )
      audioService.setRepeatMode( repeatMode );
   if ( playlist != null )
      playlist.repeatMode = repeatMode;
   
   // Save the new repeat mode
   SharedPreferences sharedPrefs = getAppPreferences();
   if ( sharedPrefs != null )
   {
      SharedPreferences.Editor edit = sharedPrefs.edit();
      if ( edit != null )
      {
         edit.putString( "REPEAT_MODE", repeatMode.name() );
         edit.commit();
      }
   }
   
   if ( ( toastMessage != null ) && ( toastMessage.length() > 0 ) )
      showToast( toastMessage );
  }

  private void applyThemeColor ( int titleColor )
  {
     // With -1 the color comes from the toolbar theme's primary color. If the theme attribute does
     // not resolve, textColor keeps its previous value.
     if ( titleColor == -1 )
     {
        int themeResId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
        if ( themeResId != 0 )
        {
           titleColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeResId ) );
           textColor = titleColor;
        }
     }
     else
        textColor = titleColor;

     toolbarTextColor = textColor;
     // The toolbar text color becomes the theme's accent color, with textColor as the fallback
     // passed in.
     int themeResId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
     if ( themeResId != 0 )
        toolbarTextColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeResId ), textColor );
     
     // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text color.
     ImageView buttonMgr = (ImageView) findViewById( R.id.play );
     if ( buttonMgr != null )
        buttonMgr.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
     buttonMgr = (ImageView) findViewById( R.id.pause );
     if ( buttonMgr != null )
        buttonMgr.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
     TextView textMgr = (TextView) findViewById( R.id.track_title );
     if ( textMgr != null )
        textMgr.setTextColor( textColor );
     textMgr = (TextView) findViewById( R.id.time_current );
     if ( textMgr != null )
        textMgr.setTextColor( textColor );
     ImageView stopView = (ImageView) findViewById( R.id.stop );
     if ( stopView != null )
        stopView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
  }
  
  private void setRingtoneFromItem ( int trackIndex, int type )
  {
     // The checks run in order: storage mounted, playlist present, valid item, not a live stream,
     // then a phone for the ringtone type. Each failure ends with a toast that names the sound
     // type where it matters.
     if ( isExternalStorageMounted() == false )
     {
        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG).show();
        return;
     }

     if ( playlist == null )
     {
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
     }
     
     AudioItem item = null;
     if ( playlist.isValidIndex( trackIndex ) == true )
        item = playlist.getItem( trackIndex );
     if ( item == null )
     {
        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
     }
     
  // Don't allow live streams to be set as a ringtone
     if ( item.type.isLiveStream() )
     {
        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG).show();
        return;
     }
     
  // Ringtones need a phone
     if ( !hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE )
     {
        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
     }
     
     // SetRingtoneService receives the item, the playlist folder to resolve asset paths and the
     // RingtoneManager type. Its outcome is broadcast back as RINGTONE_SET or ERROR.
     Intent intent = new Intent( this, SetRingtoneService.class );
     intent.putExtra( "com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item );
     intent.putExtra( "com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
     intent.putExtra( "com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type );
     startService( intent );
  }
  
  private static boolean isExternalStorageMounted ()
  {
     return ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) );
  }
  
  private void syncPlaylist ( Playlist pl )
  {
   // Runs only when the service and the new playlist both exist. The current track index is
   // carried over only when the service already holds a playlist.
   if ( ( audioService != null ) && ( pl != null ) )
   {
      Playlist oldPlaylist = audioService.getPlaylist();
      if ( oldPlaylist != null )
      {
         Playlist.prepare();
         // When the service's playlist no longer matches the local field, the index is reconciled
         // only if it is the same playlist as pl; any other playlist returns early, and the
         // service's playlist is left in place.
         if ( !oldPlaylist.matches( (Object) playlist ) ) {
            if ( !oldPlaylist.isSameAs( pl ) )
               return;

         // Keep the current track index if it points to the track in the player
            int currentIndex = oldPlaylist.getCurrentIndex();
            // The old index is kept when it still points at the service's current item. Otherwise
            // the item is searched in the new list, first by equality and then by URI. Example:
            // playing item at old index 4 and found at 6 in the new list gives index 6.
            if ( currentIndex == -1 || !AudioItem.areSame( oldPlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
               AudioItem currentItem = audioService.getCurrentItem();
               if ( currentItem != null ) {
               // Look for the same item in the new playlist
                  currentIndex = pl.indexOf( currentItem );
                  if ( currentIndex == -1 ) {
                  // Try by URI instead
                     currentIndex = pl.indexOfUri( currentItem.uri );
                  }
               }
               else
                  currentIndex = -1;
            }
            if ( pl.isValidIndex( currentIndex ) )
               pl.setCurrentIndex( currentIndex );
         }
         // The new playlist takes the player's state before it replaces the service's playlist.
         pl.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist( pl );
      audioService.playerType = 3;
   }
  }
  
  private void playTrack ( int position )
  {
   // If we have a playlist, then tell it what the current track is
      if ( playlist != null )
         playlist.setCurrentIndex( position );

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = ( adapter != null ) ? (AudioItem) adapter.getItem( position ) : null;
      // The item comes from the adapter. Without an item or a bound service, nothing is sent.
      if ( audioItem == null || audioService == null )
         return;

   // Send this playlist to the audio player
      audioService.setPlaylist( playlist );
      audioService.playerType = 3;
      audioService.setAutoStart( false ); 

   // Create the intent to start the track
      Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
      intent.putExtra( "com.galravik.californiaradio.extra.TRACK_INDEX", position );
      
      startService( intent );
      
      // Clearing the cached title view makes syncPlayerState set the now playing title again.
      trackTitleView = null;
      
      // If not yet bound, the same play intent is used to bind. onServiceConnected then does the
      // syncing, so the method returns here.
      if ( serviceBound == false ) {
         serviceStarting = true;
         bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
         return;
      }
      syncPlayerState();
   }
   
   private void expandPlaylist ()
   {
   // Expand the playlist
      Intent intent = new Intent( "com.galravik.californiaradio.Radio94176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94176_PlaylistManager.class );
      // The manager is given a fresh playlist shell with this screen's path and modes, plus the
      // resource ids it expands from. SAVE_AFTER_EXPANDING makes it save the result, and the
      // refresh progress stays up until the EXPANDED or error broadcast hides it.
      Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander( this );
      pex.path = "Radio94176/radio_playlist_462573_504518_94176";
      pex.source = Playlist.PlaylistSource.AUTOMATIC;
      pex.shuffleMode = getShuffleMode();
      pex.repeatMode = Playlist.RepeatMode.OFF;
      pex.ownerClassName = getClass().getName();
   // save it to the current playlist
      Radio94176_PlaylistManager.setCurrentPlaylist( pex.build() );
      intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94176_track_files );
      intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94176_track_titles );
      intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94176_track_descriptions );
      intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94176_track_types );
      intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
      intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
      startService( intent );
      
      showRefreshAction();
   }
   
   private void refreshPlaylistAdapter ()
   {
      // The adapter is created once and later only handed the new playlist, which keeps the
      // recycler's adapter instance. The list then scrolls to the saved position.
      if ( recyclerView == null )
         return;
      
      if ( recyclerView.getAdapter() == null )
         recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio94176 ) );
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if ( adapter != null )
            adapter.setPlaylist( playlist );
      }
   
   // Move to the saved list position
      restoreListPosition();
      
      if ( ( playlist != null ) && ( audioService != null ) )
      {
      // Start the requested track
         if ( autoPlayTrack >= 0 )
         {
            boolean playlistMatches = playlist.isSameAs( audioService.getPlaylist() );
            if ( audioService.isStopped() || ( audioService.isPaused() && ( playlistMatches == false ) ) )
               playTrack( autoPlayTrack );
         // Reset autoPlayTrack so we don't start twice
            autoPlayTrack = -1;
         }
      // Otherwise check to see if we need to start with the first track
         else
         {
            if ( !autoStartPending )
               return;
            boolean playlistMatches = playlist.isSameAs( audioService.getPlaylist() );
            if ( audioService.isStopped() || ( audioService.isPaused() && ( playlistMatches == false ) ) )
               playTrack( 0 );
         }
      // Reset autoStartPending so we don't start twice
         autoStartPending = false;
      }
   }
   
   private SharedPreferences getAppPreferences ()
   {
      // A named preferences file for the shuffle and repeat modes, separate from the per-activity
      // preferences used for the list position.
      return ( getSharedPreferences( "com.galravik.californiaradio.AudioActivity", MODE_PRIVATE ) );
   }
   
   private Playlist.ShuffleMode getShuffleMode ()
   {
      SharedPreferences sharedPrefs = getAppPreferences();
      String saved = ( sharedPrefs != null ) ? sharedPrefs.getString( "PLAYLIST_MODE", null ) : null;
      // A saved mode name wins. Otherwise the playlist's mode, then the service's, then
      // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
      Playlist.ShuffleMode shuffleNow = ( saved != null ) ? Playlist.ShuffleMode.valueOf( saved ) : null;
      if ( shuffleNow == null ) {
    	  if ( playlist != null )
    		  shuffleNow = playlist.shuffleMode;
    	  else if ( audioService != null )
    		  shuffleNow = audioService.getShuffleMode();
    	  else
              shuffleNow = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return ( shuffleNow );
   }
   
   private void restoreListPosition ()
   {
      SharedPreferences sharedPrefs = getPreferences( MODE_PRIVATE );
      if ( sharedPrefs != null )
      {
         // The saved index defaults to 0, so a first visit starts at the top.
         int listIndex = sharedPrefs.getInt( "listIndex", 0 ); 
         if ( layoutManager != null )
            layoutManager.scrollToPosition( listIndex );
      }
   }
   
   private void saveListPosition ()
   {
      if ( layoutManager == null )
         return;
      
      // The first fully visible row is saved; NO_POSITION, for example from an empty list, is
      // stored as 0. The playlist's player state and current index are saved alongside it.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if ( firstVisiblePosition == RecyclerView.NO_POSITION )
         firstVisiblePosition = 0;
      
      SharedPreferences sharedPrefs = getPreferences( MODE_PRIVATE );
      if ( sharedPrefs != null )
      {
         SharedPreferences.Editor edit = sharedPrefs.edit();
         if ( edit != null )
         {
         // Save the scroll position
            edit.putInt( "listIndex", firstVisiblePosition );
            
            if ( playlist != null )
            {
               edit.putString( "playerState", playlist.playerState.name() );
               edit.putInt( "currentTrack", playlist.getCurrentIndex() );
            }
            edit.commit();
         }
      }
   }
   
   private boolean isPlayingThisPlaylist ()
   {
      // True whenever the service's playlist is this one, whether it is playing, paused or
      // stopped.
      return ( ( audioService != null ) && ( playlist != null ) &&
               playlist.isSameAs( audioService.getPlaylist() ) );
   }
   
   private static String getEventName ()
   {
      // Lowercasing "Radio" gives "radio_event".
      return ( "Radio".toLowerCase() + "_event" );
   }
   
   private boolean canWriteSettings ()
   {
      boolean canWrite = true;
      // Before API 23, write-settings access is granted at install, so the check counts as passed.
      if ( Build.VERSION.SDK_INT >= 23 )
         canWrite = Settings.System.canWrite( this );
      return ( canWrite );
   }

   private void requestWriteSettingsPermission ( final int requestCode, final int trackIndex )
   {
      // The command is stored before the dialog so onActivityResult can resume it. One listener
      // handles both buttons: negative and any other button clear the command, and positive opens
      // the write-settings screen for this package with request code 50.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      final String message = getString( R.string.write_settings_permission_request );
      DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick ( DialogInterface dialog, int whichButton )
         {
            switch ( whichButton )
            {
               case DialogInterface.BUTTON_NEGATIVE :
               // Clear commands so we don't try to run them later
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE :
               // Start the write settings activity
                  Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                  intent.setData( Uri.parse( "package:com.galravik.californiaradio" ) );
                  startActivityForResult( intent, 50 );
                  break;
               default :
               // Clear commands so we don't try to run them later
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }            
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel ( DialogInterface dialog )
         {
         // Clear commands so we don't try to run them later
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };
      showConfirmDialog( message, positiveButtonClickListener, cancelListener );
   }

   private String getRingtoneTypeName ( int type )
   {
      int resId;
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                 resId = R.string.ringtone;
                 break;
            case RingtoneManager.TYPE_NOTIFICATION:
                 resId = R.string.notification_sound;
                  break;
            case RingtoneManager.TYPE_ALARM:
                 resId = R.string.alarm_sound;
                 break;
            default:
                 // Only the three RingtoneManager types have names. Any other value throws, so
                 // callers pass just those.
                 throw new IllegalArgumentException( "Invalid type: " + type );
        }
        
        return ( getString( resId ) );
    }
   
   private void showRefreshAction ()
   {
      // If the menu item exists, its action view is expanded as a progress indicator. Otherwise
      // progressPending records the request, and onCreateOptionsMenu replays it.
      boolean pending = true;
      if ( refreshItem != null ) {
         MenuItemCompat.expandActionView( refreshItem );
         pending = false;
       }
      progressPending = pending;
   }
   
   private void showToast ( String text )
   {
      if ( ( text != null ) && ( text.length() > 0 ) ) {
         // One Toast is reused, so rapid mode changes replace the shown text instead of queueing
         // several toasts.
         if ( toast == null )
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         if ( toast != null ) {
            toast.setText( text );
            toast.show();
         }
      }
   }
   
   private void showConfirmDialog ( String message, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnCancelListener cancelListener )
   {
      // The same listener gets both buttons and tells them apart by the button constant. Back or
      // an outside tap goes to the cancel listener.
      new AlertDialog.Builder( this ).setMessage( message )
         .setPositiveButton( android.R.string.ok, positiveButtonClickListener ).setNegativeButton( android.R.string.cancel, positiveButtonClickListener ).setOnCancelListener( cancelListener ).create().show();
   }
   
   private void hideRefreshAction ()
   {
      if ( refreshItem != null ) {
         // Collapses the progress view and clears any request not yet replayed, so a later menu
         // rebuild does not show it again.
         MenuItemCompat.collapseActionView( refreshItem );
      }
      progressPending = false;
   }

   private boolean hasCellularPhone ()
   {
      // Without a TelephonyManager the device is assumed to have a phone. PHONE_TYPE_NONE means no
      // cellular radio, so ringtone options are withheld.
      boolean hasCellularPhone = true;
      
      TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
      if ( tm != null )
      {
         final int phoneType = tm.getPhoneType();
         hasCellularPhone = ( phoneType != TelephonyManager.PHONE_TYPE_NONE );
      }
      
      return ( hasCellularPhone );
   }

   private void setRingtoneWithPermission ( int requestCode, int trackIndex )
   {
      // The command is recorded first so the permission dialog and onRequestPermissionsResult can
      // find it. The request code passed to requestPermissions equals the command code, so 1, 2 or
      // 3 map back to the sound type.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // Without the storage permission, either an explanation dialog runs first or the permission
      // is requested directly; the command finishes in onRequestPermissionsResult.
      if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
      // Should we show an explanation?
         if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
            final String message = getString( R.string.file_save_permission_request );
            DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick ( DialogInterface dialog, int whichButton )
               {
                  switch ( whichButton )
                  {
                     case DialogInterface.BUTTON_NEGATIVE :
                     // Clear commands so we don't try to run them later
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE :
                     // Request the permission; the request code is passed to the result callback
                        ActivityCompat.requestPermissions( Radio94176.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                        break;
                     default :
                     // Clear commands so we don't try to run them later
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }            
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel ( DialogInterface dialog )
               {
               // Clear commands so we don't try to run them later
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };
            showConfirmDialog( message, positiveButtonClickListener, cancelListener );
         }
         else {
         // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
         }
         return;
      }

   // Permission has already been granted.
      switch ( requestCode )
      {
         case 1 :
            setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_RINGTONE );
            break;
         case 2 :
            setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
            break;
         case 3 :
            setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_ALARM );
            break;
         default :
            break;
      }
   // Clear the pending action
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }
   
   private void syncPlayerState ()
   {
      // Nothing changes unless the service holds this playlist. A position of -1 shows 0:00.
      if ( audioService != null && isPlayingThisPlaylist() )
      {
        // Get the current time position from the audio player
           if ( audioService.hasTrack() ) {
           // Set the track title
               if ( trackTitleView == null )
                  setTrackTitle( audioService.getNowPlayingText() );
              int position = audioService.getPosition();
              String text = ( position != -1 ) ? TimeFormatter.format( position ) : "0:00";
              setTimeText( text );
              if ( audioService.isPlaying() && ( timeCurrentView != null ) ) {
                 // Any queued updater is removed before the new one is posted one second later, so
                 // repeated syncs keep a single polling chain.
                 timeCurrentView.removeCallbacks( progressUpdater );
                 timeCurrentView.postDelayed( progressUpdater, 1000L );
              }
           }
           else
              setTimeText( "0:00" );
           
           // The play and pause buttons follow whether the service is playing.
           updatePlayButtons( audioService.isPlaying() );
      }
   }
   
   private void savePlaylist ()
   {
   // Save the playlist
      Intent intent = new Intent( "com.galravik.californiaradio.Radio94176.PlaylistManager.action.SAVE", null, this, Radio94176_PlaylistManager.class );
      // The manager saves its current playlist, so this one is set as current before the service
      // starts.
      intent.putExtra( "com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
      Radio94176_PlaylistManager.setCurrentPlaylist( playlist );
      startService( intent );
   }

  private String buildNowPlayingText ( AudioItem item )
  {
     String text = "";
     if ( item != null ) {
        String title = item.title;
        if ( ( title != null ) && ( title.length() > 0 ) ) {
           boolean hasAlbum   = ( item.album != null && item.album.length() > 0 );
           boolean hasArtist  = ( item.artist != null && item.artist.length() > 0 );
           boolean hasYear    = ( item.year != null && item.year.length() > 0);
           // The details in brackets are joined by commas in album, artist, year order, and a
           // shareable URI is appended after a space. Example: title "Song", artist "B", nothing
           // else gives "Song (B)"; album "A" and artist "B" give "Song (A, B)". With no title the
           // URI alone is used, and the result is always wrapped in the listening_to string.
           if ( hasAlbum || hasArtist || hasYear ) {
              text = title + " (";
              if ( hasAlbum )  {
                 text += item.album;
                 if ( hasArtist ) {
                    text += ", " + item.artist;
                 }
                 if ( hasYear ) {
                    text += ", " + item.year;
                 }
              } else if ( hasArtist ) {
                 text += item.artist;
                 if ( hasYear ) {
                    text += ", " + item.year;
                 }
              } else if ( hasYear ) {
                 text += item.year;
              }
              text += ")";
           } else {
              text = title;
           }
           if ( item.hasShareableUri() ) {
              if ( text.length() > 0 )
                 text += " ";
              text += item.uri;
           }
        }
        else {
           String uri = item.uri;
           if ( ( uri != null ) && ( uri.length() > 0 ) )
              text = item.uri;
        }
     }
     
     return ( getString( R.string.listening_to, text ) );
  }
  
  private void setTimeText ( String text )
  {
     // The time view is looked up on first use and after onStop, since other paths may run before
     // onCreate's lookups.
     if ( timeCurrentView == null )
         timeCurrentView = (TextView) findViewById( R.id.time_current );
     if ( timeCurrentView != null )
         timeCurrentView.setText( text );
  }
  
   private void updatePlayButtons ( boolean playing )
   {
      // The pause button shows only when playing and the service holds this playlist; otherwise
      // the play button shows. Exactly one of the two is visible whenever both exist.
      boolean start = ( ( playing == true ) && isPlayingThisPlaylist() );
      ImageButton buttonMgr = playButton;
      if ( buttonMgr == null )
         buttonMgr = playButton = (ImageButton) findViewById( R.id.play );
      if ( buttonMgr != null ) {
         if ( start )
            buttonMgr.setVisibility( View.GONE );
         else
            buttonMgr.setVisibility( View.VISIBLE );
      }
      buttonMgr = pauseButton;
      if ( buttonMgr == null )
         buttonMgr = pauseButton = (ImageButton) findViewById( R.id.pause );
      if ( buttonMgr != null ) {
         if ( start )
            buttonMgr.setVisibility( View.VISIBLE );
         else
            buttonMgr.setVisibility( View.GONE );
      }
   }
   
   private void setTrackTitle ( String text )
   {
      // statusText mirrors the title so onSaveInstanceState can restore it and the receivers can
      // compare against the no_track placeholder.
      statusText = text;
      if ( trackTitleView == null )
         trackTitleView = (TextView) findViewById( R.id.track_title );
      if ( trackTitleView != null )
         trackTitleView.setText( text );
   }

   private void startBlinking ()
   {
      if ( blinker != null )
         blinker.start();
   }

   private void stopBlinking ()
   {
      // Stopping leaves the time visible, since the blinker may have stopped while the view was
      // invisible.
      if ( ( blinker != null ) && ( timeCurrentView != null ) ) {
         blinker.stop();
         timeCurrentView.setVisibility( View.VISIBLE );
      }
   }

   private void resetProgress ()
   {
      // The seek bar is looked up lazily, because onStop clears it.
      if ( seekBar == null )
         seekBar = (SeekBar) findViewById( R.id.seekbar );
      if ( seekBar != null )
         seekBar.setProgress( 0 );
      setTimeText( "0:00" );
   }
   
// =========================================================================
// Private fields
// =========================================================================

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Package-private and -1 until onCreate picks the default station index.
   */
  int stationId = -1;

  private LocalBroadcastManager broadcastManager;
  /**
   * -1 in both fields means no ringtone command is waiting for a permission or settings result.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  // variables for the audio player service
  private AudioService audioService;
  private PlayerType sourceType = PlayerType.STREAM;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioCacheApi cacheMonitor;
  /**
   * The task reconciles the cache entries with the list in the background; onStop cancels it and
   * clears the field.
   */
  private Radio94176.CacheSyncTask cacheTask;
  
  /**
   * onServiceConnected may replace this with the service's own playlist instance, so both sides
   * then share its index and state.
   */
  private Playlist playlist;
  
  private Toast toast = null;
  
  private int toolbarColor;
  private int textColor = -536870913;
  private int toolbarTextColor = -536870913;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private String statusText;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * serviceStarting covers the gap between bindService and onServiceConnected; serviceBound is set
   * only once the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;

  // Whether the "Set As ..." and share context menu options are offered
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;

  // track info dialog state
  boolean showingTrackInfo;
  /**
   * volatile, so a write made on another thread is seen by the main thread that compares against
   * it.
   */
  volatile String lastBadHtml;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is saved across restarts, and a non-null value means
   * a lookup is in progress.
   */
  AudioItem pendingItem;
  TrackInfoTask infoTask;
  private View trackInfoView;
  /**
   * Scroll offset of the info text, saved in the state bundle and reapplied after layout in
   * onPrepareDialog.
   */
  int trackInfoScrollY;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem;

  /**
   * Set when a refresh progress display was requested before the refresh menu item existed.
   */
  private boolean progressPending;
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  private boolean configChanging;
  /**
   * Armed only on a fresh launch. It is cleared once auto start has been checked with both a
   * playlist and a service.
   */
  private boolean autoStartPending;
  
  /**
   * Created with the activity, so posted runnables run on the main thread even when the poster is
   * a background callback.
   */
  private final Handler handler = new Handler();

  private boolean blinkVisible = false;
  
  private int rotation = -1;

  /**
   * Track to start once both the playlist and the service are ready; -1 means none.
   */
  private int autoPlayTrack = -1;
  
  // variables for android widgets
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  // Blinks the elapsed time while the player is paused
  private BlinkTimer blinker = new BlinkTimer(
		  new Runnable() {
			@Override
			public void run () {
				// Each tick flips the time view between visible and invisible, making it blink
				// while paused.
				if ( timeCurrentView != null ) {
					timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
					blinkVisible = !blinkVisible;
				}
			}
		});

  private Runnable progressUpdater = new Runnable()
  {
     @Override
     public void run()
     {
        // Set the current time elapsed text and progress bar position
        // Run at regular interval while player is active
        if ( audioService != null ) {
           // The seek bar is updated when present; otherwise only the time text. A position of -1
           // is passed to the bar, which clamps it to its minimum, and the text shows 0:00.
           if ( seekBar != null ) {
              int position = audioService.getPosition();
              if ( position != -1 ) {
                 seekBar.setProgress( position );
                 setTimeText( TimeFormatter.format( position ) );
              }
              else {
                 seekBar.setProgress( position );
                 setTimeText( "0:00" );
              }
           
              // The updater reposts itself every second only while the service is playing, so
              // pausing or stopping ends the chain.
              if ( audioService.isPlaying() )
                 seekBar.postDelayed( progressUpdater, 1000L );
              return;
           }

           int position = audioService.getPosition();
           if ( position != -1 )
              setTimeText( TimeFormatter.format( position ) );
           else
              setTimeText( "0:00" );
       
           if ( audioService.isPlaying() )
              timeCurrentView.postDelayed( progressUpdater, 1000L );
        }
     }
  };

// -------------------------------------------------------------------------
// Private classes
// -------------------------------------------------------------------------

  private ServiceConnection audioConnection = new ServiceConnection()
  {
     @Override
     public void onServiceConnected ( ComponentName service, IBinder binder )
     {
        // The binder is cast to ServiceBinder and the service taken from its serviceRef. The state
        // sync and blinking are done before the playlist is reconciled below.
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;
        syncPlayerState();
        if ( ( audioService != null ) && isPlayingThisPlaylist() && ( audioService.getPlayerState() == AudioService.PlayerState.Paused ) )
        {
           // If the audio player is paused, blink the time
           startBlinking();
        }
        
     // If we got a playlist, sync it with the audio service
        if ( ( playlist != null ) && ( audioService != null ) )
        {
           Playlist oldPlaylist = audioService.getPlaylist();
           // If the service has a non-empty playlist that is the same as this one, the activity
           // adopts the service's instance so both share position and state. A different non-empty
           // playlist is left alone. An empty or missing one is replaced by this activity's
           // playlist.
           if ( oldPlaylist != null && oldPlaylist.size() != 0 )
           {
              if ( playlist.isSameAs( oldPlaylist ) ) {
              // This is the same playlist - point to the service's playlist
                 playlist = oldPlaylist;
                 audioService.playerType = 3;
                 audioService.setAutoStart( false );
                 PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                 if ( adapter != null )
                    adapter.setPlaylist( oldPlaylist );
              }
           }
           else {
              audioService.setPlaylist( playlist );
              audioService.playerType = 3;
              audioService.setAutoStart( false );
           }
           
           // The same auto-play rules as refreshPlaylistAdapter: a requested track first, then
           // auto start, each only when the service is stopped or paused on another playlist. Both
           // flags are cleared so the check runs once.
           if ( autoPlayTrack >= 0 ) {
              boolean playlistMatches = playlist.isSameAs( audioService.getPlaylist() );
              if ( audioService.isStopped() || ( audioService.isPaused() && ( playlistMatches == false ) ) )
                 playTrack( autoPlayTrack );
              autoPlayTrack = -1;
              autoStartPending = false;
              return;
           }
           if ( autoStartPending ) {
              boolean playlistMatches = playlist.isSameAs( audioService.getPlaylist() );
              if ( audioService.isStopped() || ( audioService.isPaused() && ( playlistMatches == false ) ) )
                 playTrack( 0 );
              autoStartPending = false;
           }
        }
     }

     @Override
     public void onServiceDisconnected ( ComponentName className )
     {
        // Only the flag is cleared; the audioService reference stays until onDestroy.
        serviceBound = false;
     }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
     @Override
     public void onServiceConnected ( ComponentName service, IBinder binder )
     {
        // On connection, the shared cache file becomes the active one and this screen's own cache
        // file is merged into it and deleted.
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheBound = true;
        audioCacheService.setActiveFile( "audio_cache.dat" );
        audioCacheService.mergeAndDelete( "Radio94176_cache.dat" );
     }

     @Override
     public void onServiceDisconnected ( ComponentName className )
     {
        // cacheMonitor is dropped on disconnect, while the audioCacheService reference remains
        // set.
        cacheBound = false;
        cacheMonitor = null;
     }
  };

   /**
    * A background task that checks every playlist item against the cache entries, fixes entries
    * whose files are gone or whose playback ended, and returns whether anything changed so
    * onPostExecute can redraw the list.
    */
   final class CacheSyncTask
    extends AsyncTask
 {
	 Radio94176 activity;
	 
    @Override
    protected final Object doInBackground ( Object arguments[] )
    {
       boolean changed = false;
       
       if ( activity.playlist != null && activity.audioCacheService != null ) {
          boolean autoCache = CachePreferences.isCachingEnabled();
          boolean startDownloading = CachePreferences.isAutoDownloadEnabled();
          if ( activity.audioService != null ) {
             // With the service bound, the item the player is on is known only when it holds this
             // playlist; otherwise AudioItem.empty() stands for no current item.
             boolean playerIsPlayingThisPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
             AudioItem currentItem = playerIsPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
             int size = activity.playlist.size();
             for ( int i = 0; i < size; i++ )
             {
                // Cancellation is checked before each item, so onStop's cancel ends the loop early
                // with the changes made so far.
                if ( isCancelled() )
                   return ( changed );
                AudioItem item = activity.playlist.getItem( i );
                if ( item != null ) {
                   String fromUri = item.uri;
                   boolean currentItemMatches = item.isSameAs( currentItem );
                // First see if we have anything in the database
                   if ( activity.audioCacheService.isAvailable( fromUri ) ) {
                   // Check if the cache file associated with this item still exists
                      CacheItem audioCacheItem = activity.audioCacheService.getItem( fromUri );
                      // A flagged entry stays flagged only when auto caching is on and its file
                      // exists. A downloaded, unflagged entry becomes flagged if its file exists,
                      // and otherwise is reset to NONE.
                      if ( audioCacheItem.flagged ) {
                         if ( !( autoCache && activity.isCacheFilePresent( audioCacheItem.fileName ) ) ) {
                            activity.audioCacheService.setItemFlag( fromUri, false );
                            changed = true;
                         }
                      }
                      else if ( audioCacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                         if ( autoCache && activity.isCacheFilePresent( audioCacheItem.fileName ) )
                            activity.audioCacheService.setItemFlag( fromUri, true );
                         else
                            activity.audioCacheService.setItemStatus( fromUri, CacheItem.CacheState.NONE );
                         changed = true;
                      }
                      // state is the value read before the updates above. QUEUED items restart
                      // their download when auto download is on. PLAYING or STREAMING items that
                      // are not the player's current item are set to STOPPED.
                      CacheItem.CacheState state = audioCacheItem.state;
                   // Continue downloading in the background if a download was queued
                      if ( startDownloading && ( state == CacheItem.CacheState.QUEUED ) )
                      {
                         if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                            activity.audioCacheService.startDownload( item.uri );
                         }
                      }
                   // No longer playing the item
                      else if ( ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) ) &&
                                ( !playerIsPlayingThisPlaylist || !currentItemMatches ) ) {
                         activity.audioCacheService.setItemStatus( fromUri, CacheItem.CacheState.STOPPED );
                         changed = true;
                      }
                   }
                // Mark the item the player is on with the player's state
                   if ( playerIsPlayingThisPlaylist && currentItemMatches ) {
                      CacheItem.CacheState playerState;
                      if ( activity.audioService.isPlaying() ) {
                         if ( activity.audioService.isStreaming() )
                            playerState = CacheItem.CacheState.STREAMING;
                         else
                            playerState = CacheItem.CacheState.PLAYING;
                      }
                      else {
                         if ( !activity.audioService.isPaused() )
                            continue;
                         playerState = CacheItem.CacheState.PAUSED;
                      }
                      activity.audioCacheService.setItemStatus( fromUri, playerState );
                      changed = true;
                   }
                }
             }
          }
          else
          {   // Player is not running
             // Without a player, only the cache flags are checked. Flagged entries lose the flag
             // when the file is gone or auto caching is off, and downloaded ones are flagged or
             // reset to NONE.
             int size = activity.playlist.size();
             for ( int i = 0; i < size; i++ )
             {
                if ( isCancelled() )
                   return ( changed );
                AudioItem item = activity.playlist.getItem( i );
                if ( item != null ) {
                   String fromUri = item.uri;
                // If we have anything in the database, check to see if the file still exists
                   if ( activity.audioCacheService.isAvailable( fromUri ) ) {
                      CacheItem audioCacheItem = activity.audioCacheService.getItem( fromUri );
                      if ( audioCacheItem.flagged ) {
                         if ( autoCache && activity.isCacheFilePresent( audioCacheItem.fileName ) )
                            continue;
                         activity.audioCacheService.setItemFlag( fromUri, false );
                      }
                      else {
                         if ( audioCacheItem.state != CacheItem.CacheState.DOWNLOADED )
                            continue;
                         if ( autoCache && activity.isCacheFilePresent( audioCacheItem.fileName ) )
                            activity.audioCacheService.setItemFlag( fromUri, true );
                         else
                            activity.audioCacheService.setItemStatus( fromUri, CacheItem.CacheState.NONE );
                      }
                      changed = true;
                   }
                }
             }
          }
       }
       
       return ( changed );
    }

    @Override
    protected final void onPostExecute ( Object result )
    {
       // The result is the Boolean from doInBackground. The list is redrawn only when the task
       // finished without cancellation and something changed.
       Boolean changed = (Boolean) result;
       
       if ( ( isCancelled() == false ) && changed && ( activity.recyclerView != null )) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if ( adapter != null )
             adapter.notifyDataSetChanged();
       }
    }

    @Override
    protected final void onCancelled ()
    {
    }
 }
}
