/*
 * Runs a music-player screen for a fixed set of audio tracks. It is the front end to a bound
 * AudioService that plays the tracks and a bound AudioCacheService that keeps track of downloaded
 * copies. The playlist is either built from resource arrays or loaded from a saved JSON file
 * through Audio250999_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver before the activity hands the same list to the player service. Player
 * state reaches the UI through AudioServiceReceiver broadcasts and a once-per-second progress
 * runnable, while shuffle and repeat choices live in shared preferences and are applied to both
 * the activity's and the service's playlists. Row context menus lead to a metadata dialog,
 * sharing, cache actions, or setting a track as a sound after write-settings and storage
 * permission steps.
 */
package com.selvolor.allbirdsoundsready;

import android.Manifest;
import android.app.Dialog;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Handles its own transport and indicator buttons as a click listener, and row taps and row
 * context-menu creation from PlaylistAdapter; refreshList builds that adapter with this activity
 * passed as each of its listeners.
 */
public class Audio250999
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.OnTrackMenuListener {

    //----------------------------------------------------------------------------------------------

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; in the code shown it is consulted only by
     * isParentReachable, to ask whether the material theme is supported.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Position of this class in the activity_000_classes array, searched once in onCreate; it
     * stays -1 when no entry matches and is passed to ActivityTitles.getTitle to build fallback
     * share text.
     */
    int activityIndex = -1;

    //
    // Preferences
    //
    
    private static final String PREFS_AUDIO_ACTIVITY = "com.selvolor.allbirdsoundsready.AudioActivity";
    /**
     * The shuffle and repeat keys live in the named preferences file PREFS_AUDIO_ACTIVITY and hold
     * enum constant names; playbackOrder() and repeatMode() read them, and setPlaybackOrder() and
     * setRepeatMode() write them.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go into getPreferences(), the activity's own private file, which is
     * separate from PREFS_AUDIO_ACTIVITY; savePreferences writes all three and refreshList reads
     * back only the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    //
    // Bundle keys for save/restore instance
    //

    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keeps lastBadHtml across recreation; onPrepareDialog skips the remote metadata fetch for a
     * live stream whose URI equals that value.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * These two flags carry a pending refresh animation and the presence of the refresh menu item
     * across recreation, because onCreateOptionsMenu reads both when it builds the menu again.
     */
    private static final String STATE_START_PROGRESS_WHEN_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    //----------------------------------------------------------------------------------------------

    //
    // Dialogs
    //    
    
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism: the progress dialog is
     * shown while metadata is fetched and is then removed and replaced by the track info dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    //----------------------------------------------------------------------------------------------

	//
    // Request codes
    //    

    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    //----------------------------------------------------------------------------------------------

    //
    // Theme data
    //
    
    private int swatchColor;
    /**
     * Tints used for the controls until applyToolbarColor replaces them; activeColor is used for
     * the transport buttons and time text, and inactiveColor for the shuffle and repeat indicators
     * while those modes are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    //----------------------------------------------------------------------------------------------
    
    //
    // Player UI
    //
    
    protected RecyclerView recycler;
    
    /**
     * Looked up lazily and cached; updatePlayPauseButtons makes one of the two visible and sets
     * the other to GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView titleView;
    /**
     * Last text passed to setTitle; it is saved in the instance bundle so the title line comes
     * back after recreation, and it is compared against the no_track string to tell a custom
     * status text from the default.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * True while the track info dialog should be up; it is set when the dialog is shown and
     * cleared by its OK button or cancel. It is saved with the info strings and infoScrollY so
     * onPrepareDialog can refill the same content after recreation.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Content view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoView;

    /**
     * Created on the first showToast call and reused afterwards; each later message is set on the
     * same toast before it is shown.
     */
    private Toast toast = null;
    /**
     * Visibility the next blink tick applies; it starts false, so the first tick hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post work to the main thread: the swap from progress dialog to info dialog after
     * metadata arrives or after an asset fails to open, and removal of a progress dialog with no
     * pending track.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    //----------------------------------------------------------------------------------------------

    private AudioService service;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once
     * onServiceConnected runs; onStart checks both, so a second bind is not issued while the first
     * is still connecting. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created and registered in onStart and unregistered and set to null in onStop, so one
     * registration at most exists between those two calls.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    //----------------------------------------------------------------------------------------------

    protected LinearLayoutManager layoutManager;
	
    //----------------------------------------------------------------------------------------------
    
    // App state data
    
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel, onDestroy, or a failed
     * asset open can cancel or drop it; showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Compared by differsFromLastHtml and kept across recreation through the instance bundle.
     */
    volatile String lastBadHtml;
    
    /**
     * True when a saved playlist exists, as Playlist.hasSaved reports. It decides whether onStop
     * saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Checked in onServiceConnected and refreshList, which start track 0 once both the playlist
     * and the service are ready; each clears it after use, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;

    //----------------------------------------------------------------------------------------------

    //
    // Action bar
    //

    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation that came before the refresh MenuItem
     * existed; onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be refreshed through the PlaylistManager; onCreateOptionsMenu
     * removes the refresh item when this is false.
     */
    private boolean needRefresh;
    
    //----------------------------------------------------------------------------------------------

    //
    // Caching
    //
    
    private boolean cacheBound;
    /**
     * A new task is started from cacheConnection each time the cache service binds, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;

    //----------------------------------------------------------------------------------------------

    //
    // Playlists
    //
    
    private Playlist playlist;

    /**
     * Both are created in onStart and released in onStop, the same way as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    //----------------------------------------------------------------------------------------------

    private boolean ringtoneEnabled = true;
    /**
     * Each switch gates both the matching entry added in onCreateTrackMenu and the handling of
     * that entry in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    //----------------------------------------------------------------------------------------------

    private int pendingType = -1;
    /**
     * The sound request that waits on a permission step: pendingType is 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingIndex is the track index. A value of -1 in both means
     * nothing is pending; they are reset when the request completes, is refused or is cancelled.
     */
    private int pendingIndex = -1;

    //----------------------------------------------------------------------------------------------

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs once the bind from onStart or playTrack completes. It takes the service from the
        // binder, then aligns the seek bar, the blinking time, the playlist and the mode icons
        // with what the service already has.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
        	ServiceBinder serviceBinder = (ServiceBinder)binder;    
            service = (AudioService)serviceBinder.service.get();
        	serviceBound = true;
        	updateSeekBar();
        	// A service that is already paused gets the blinking current time at once, without
        	// waiting for a STATE_CHANGED broadcast.
        	if (service.getPlayerState() == AudioService.PlayerState.Paused) {
	        	startBlinking();
        	}
            
            // With no playlist yet, for instance while the manager is still loading one, the
            // service's list is left untouched and autoplay waits for refreshList.
            if (playlist != null && service != null) {
                Playlist serviceList = service.getPlaylist();
                // An empty service gets this activity's list without starting playback. A service
                // holding a matching list keeps its own instance and the activity adopts it, so
                // both refer to one Playlist object and the adapter shows the service's current
                // index. A service holding a different list is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    service.setPlaylist(playlist);
                    service.orderPosition = 0;
                    service.setPlayWhenReady(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    
                    // Restart from the beginning of the track order when the activity rebinds.
                    service.orderPosition = 0;
                    service.setPlayWhenReady(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Autoplay is served here because playTrack needs a bound service; the flag is
                // cleared so it happens once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons come from the stored preferences through playbackOrder() and repeatMode(),
            // not from the service's playlist.
            updateShuffleIcon(playbackOrder());
            updateRepeatIcon(repeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// Only the flag changes here; the service reference is kept until onDestroy clears it.
        	serviceBound = false;
        }
    };

    //----------------------------------------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once the cache service is bound, this makes it load this screen's cache file and then
        // starts CacheSyncTask to reconcile cache entries with the playlist and the player.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
        	ServiceBinder serviceBinder = (ServiceBinder)binder;    
            cacheService = (AudioCacheService)serviceBinder.service.get();
        	cacheBound = true;
            
            String fileName = "Audio250999_cache.dat";
            if (fileName.length() > 0) {
                // Three cases: no file loaded, so load this one now; a different file loaded, so
                // put this name in queuedLoadFileName and save the loaded one; this file already
                // loaded, so clear any queued name.
                if (cacheService.loadedFileName == null || cacheService.loadedFileName.length() == 0) {
                    cacheService.loadCache(fileName);
                } else if (!fileName.equals(cacheService.loadedFileName)) {
                    cacheService.queuedLoadFileName = fileName;
                    cacheService.saveCache(cacheService.loadedFileName);
                } else {
                    cacheService.queuedLoadFileName = "";
                }
            }
            // The activity reference is assigned before execute because doInBackground reads
            // playlist, service and cacheService through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio250999.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService keeps its reference; only the bound flag and the store reference are
            // dropped.
            cacheStore = null;
        }
    };

    //----------------------------------------------------------------------------------------------

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view. Starting with blinkVisible false, tick 1 hides
        // the view and sets the flag true, and tick 2 shows it and sets the flag false again.
        // Nothing changes until setCurrentTime has looked the view up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //----------------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        // Reads the service's position and updates the seek bar and the current time, then posts
        // itself again after 1000 ms while the service reports playing. The loop therefore ends on
        // its own once playback stops or pauses; updateSeekBar starts it.
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int currentPosition = service.getCurrentPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(Audio250999.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    
    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when themeHelper reports the material theme
        // as supported.
        return themeHelper.isSupported(this, "material"); 
    }

    //----------------------------------------------------------------------------------------------

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    //----------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    //----------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio250999_activity_title);
	}

    //----------------------------------------------------------------------------------------------

	@Override
	public String[] getParentClassNamesArray() {
		// This is the same array onCreate scans to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    //----------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void onTrackClick(int which) {
        // Negative indexes from the adapter are ignored.
        if (which >= 0) {
            playTrack(which);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int which) {
        // Every entry uses the track index as its item id and a group number as the action, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. Nothing is added when there is no playlist or the index is out of range, and an
        // index with no item gets the generic header and no info entry.
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.itemAt(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a device that hasPhone reports as
            // having phone capability.
            if (ringtoneEnabled) {
                if (hasPhone()) {
                    menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list and restores dialog and refresh state from the bundle.
        // It then either asks the PlaylistManager to load a saved playlist, builds one from
        // resources, or waits for a load or expand already in progress.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio250999_activity_title);
        
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it with
            // an inflated id from the stub.
            musicStub.setInflatedId(View.NO_ID);
            View musicControls = musicStub.inflate();
            if (musicControls == null) {
               	musicStub.setVisibility(View.GONE);       		
            }
        }
        
        // The null checks let this work with a layout that lacks some of these controls; each
        // listener is attached only when its view exists.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }    
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }    

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recycler.setHasFixedSize(true); 

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Look up the index of this activity in the activity class list
        if (activityIndex == -1) {
            // Compares the full class name with the package name, a dot, and each entry. For
            // example, an entry "Audio250999" matches when getClass().getName() is the package
            // name followed by ".Audio250999". activityIndex stays -1 when nothing matches.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            final String PREFIX = getPackageName() + ".";
            for (int i = 0, len = activityClasses.length; i < len; ++i) {
                if (activityClassName.equals(PREFIX + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // gettingTrackInfo is true when a metadata fetch was in progress at save time, which a
        // saved pendingTrack shows.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            pendingTrack = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrack != null);

            infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Restoring the status text through setTitle both stores it and writes it to the title
            // view.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_REFRESH_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        
        // The manager is checked first so that no second load or expand starts while one is
        // running; the result of the running one reaches PlaylistManagerReceiver.
        pendingAutoPlay = false;
        if (!Audio250999_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                // Saved playlist
                needRefresh = true;
                // The max age is 86,400,000 ms, which is 24 hours, in the normal case, and 0 when
                // a track info dialog is being shown or fetched.
                final long MAX_AGE = (showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
                loadPlaylist(MAX_AGE);
            } else {
                // No saved playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist gives the same id to the placeholder list it passes to the
                // manager.
                final String PLAYLIST_ID = "Audio250999/playlist_731987_647262_250999";
                builder.id = PLAYLIST_ID;
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources r = getResources();
                // Builds the list from the four track resource arrays, with the order and repeat
                // mode taken from preferences, and shows it at once.
                builder.setTracks(
                    r.getStringArray(R.array.Audio250999_track_files),
                    r.getStringArray(R.array.Audio250999_track_titles),
                    r.getStringArray(R.array.Audio250999_track_descriptions),
                    r.getStringArray(R.array.Audio250999_track_types));
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.initialOrder = playbackOrder();
                builder.initialRepeatMode = repeatMode();
                builder.sourceName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The PlaylistManager is loading or expanding the list; the result arrives by broadcast.
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the refresh state comes from whether
                // a saved list exists; after recreation the restored values are kept.
                playlistExpandable = Playlist.hasSaved(this);
                needRefresh = playlistExpandable;
            }
            // An expand in progress shows the refresh animation; if the menu isn't built yet,
            // startRefreshAnimation only records the request.
            if (Audio250999_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

	    // The hardware volume keys control the music stream while this screen has focus.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdManager.attach(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the active color from the toolbar theme, if one is
        // set.
        applyToolbarColor(-1);
    }
    
    //----------------------------------------------------------------------------------------------
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the track whose metadata is being fetched, the dialog
        // contents and scroll, the refresh flags, expandability and the status text.
        super.onSaveInstanceState(outState);

        // pendingTrack is written only when it is set, so its absence on restore means no fetch
        // was in progress.
        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the dialog's ScrollView only while the dialog is
        // showing; otherwise no value is written and the restore falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_REFRESH_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    
    //----------------------------------------------------------------------------------------------
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks retention before the base class returns its instance; onPause clears the flag.
    	retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a screen with a saved playlist, the list is brought up to date through the
        // manager: an EXPANDED status triggers a new expand, and a SAVED status triggers a reload
        // with a 24-hour max age. Other statuses do nothing, and the ad is refreshed in the same
        // case.
        if (playlistExpandable) {
	        AdManager.refresh();
            PlaylistStatus status = Audio250999_PlaylistManager.readStatus(this); 
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long MAX_AGE = 86400000L;
                loadPlaylist(MAX_AGE);
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list's scroll position, player state and current track on every pause, so
        // refreshList can scroll back to the same row.
        savePreferences();
        
        retaining = false;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and drops any outstanding metadata fetch, then clears the pending track and the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        service = null;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update playlist shuffle mode preference, if any
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the radio entry that matches the stored modes each time the menu is shown; any
        // order other than SEQUENTIAL counts as shuffle on.
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                boolean enabled = (playbackOrder() != Playlist.PlaybackOrder.SEQUENTIAL);
                MenuItem order = shuffleMenu.findItem(enabled ? R.id.shuffle_mode_on 
                        : R.id.shuffle_mode_off);
                if (order != null) {
                    order.setChecked(true);
                }
            }
        }
        
        // Update playlist repeat mode preference, if any
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Unknown modes fall back to showing repeat off.
                Playlist.RepeatMode mode = repeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem repeat = repeatMenu.findItem(id);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // With shareInMenu, the share item is forced onto the toolbar with its icon; otherwise it
        // is removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for startRefreshAnimation and stopRefreshAnimation. When no refresh
        // is possible, the item is removed and the reference cleared, so those methods then only
        // change the pending flag.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Serves an animation request that came before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the already inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        // Items not handled here, and any case that leaves handled false, are passed on to the
        // superclass.
        switch (item.getItemId()) {
            // This entry shows the no_current_track message whenever it is chosen.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Preferences are saved before the list is replaced by the expand.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle cases change the mode and leave handled false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // Stop is sent through startService with the service's own stop action.
            case R.id.stop:
                // Stop current track
                if (service != null) {
                    startService(new Intent(service.getStopAction(),
                            null, this, service.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text priority: first the service's now-playing text plus the playing
                // file's URI when a prepared track exists, then the playlist's current item, then
                // the activity title. For example, now-playing text "T" with a file at URI U gives
                // the listening_to text for "T", then a space and U.
                String textToShare = "";
                if (service != null && service.isPrepared()) {
                    String title = service.getNowPlayingText();
                    String defaultName = getString(R.string.no_track);
                    if (title != null && title.length() > 0 && !title.equals(defaultName)) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = service.getCurrentItem();
                    if (playingItem != null && playingItem.hasFile()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare += playingItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem currentItem = playlist.currentItem();
                    textToShare = formatListeningTo(currentItem);
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, 
                        ActivityTitles.getTitle(this, activityIndex));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                startActivity(share);
                handled = true;
                break;
            }
        }
            
        return handled || super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // Item ids are track indexes and group ids choose the action, as onCreateTrackMenu sets
        // them up; an id of -1 goes straight to the superclass.
        int which = item.getItemId();
        if (which != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Track info: the item is remembered and the progress dialog shown, and that
                // dialog's onPrepareDialog starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(which);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Sound groups 1, 2 and 3: with write-settings access already granted, the request
                // moves on to the storage permission step; otherwise that access is asked for
                // first. The group number becomes pendingType and later the permission request
                // code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, which);
                        } else {
                            requestSettingsPermission(1, which);
                        }
                    }
                    break;  
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, which);
                        } else {
                            requestSettingsPermission(2, which);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, which);
                        } else {
                            requestSettingsPermission(3, which);
                        }
                    }
                    break;
                // Shares one row, falling back to the activity title for the text; a missing item
                // or playlist is reported with a toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(which);
                            if (audioItem != null) {
                                String textToShare = formatListeningTo(audioItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a downloadable, non-live track, either
                // directly through the bound cache service or by an intent to AudioCacheService
                // when it isn't bound. The two differ only in the last boolean argument and the
                // AUTOPLAY extra: true for 11 and false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(which);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.selvolor.allbirdsoundsready.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.selvolor.allbirdsoundsready.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.selvolor.allbirdsoundsready.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(which);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                                 if (cacheService != null) {
                                     cacheService.download(audioItem.uri, false, false);
                                 } else {
                                     Intent serviceIntent = new Intent("com.selvolor.allbirdsoundsready.AudioCache.action.DOWNLOAD",
                                             null, getApplicationContext(), AudioCacheService.class);
                                     serviceIntent.putExtra("com.selvolor.allbirdsoundsready.extra.FROM_URI", audioItem.uri);
                                     serviceIntent.putExtra("com.selvolor.allbirdsoundsready.extra.AUTOPLAY", false);
                                     startService(serviceIntent);
                                 }
                            }
                        }
                    }
                    break;
                // Cancels a download only while its cache status is DOWNLOADING, by sending a
                // cancel intent to FileDownloader through the cache service's own context; queued
                // entries and other states are left as they are.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(which);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState status = cacheService.cache.getStatus(uri);
                                if (status != CacheItem.CacheState.QUEUED) {
                                    if (status == CacheItem.CacheState.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.selvolor.allbirdsoundsready.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.selvolor.allbirdsoundsready.extra.FROM_URI", uri);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service isn't bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(which);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.selvolor.allbirdsoundsready.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selvolor.allbirdsoundsready.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                    playTrack(which);
                    break;
                case 15:
                    playTrack(which);
                    break;
                // Pause (16) and stop (17) act only when the row is the now-playing track of a
                // service that holds this playlist; both reset the order position and clear
                // play-when-ready before sending the action.
                case 16:
                    if (service != null && playlist != null && playlist.matches(service.getPlaylist())
                            && playlist.isNowPlaying(which)) {
                        service.orderPosition = 0;
                        service.setPlayWhenReady(false);
                        startService(new Intent(service.getPauseAction(),
                                null, this, service.getClass()));
                    }
                    break;

                case 17:
                    if (service != null && playlist != null && playlist.matches(service.getPlaylist())
                            && playlist.isNowPlaying(which)) {
                        service.orderPosition = 0;
                        service.setPlayWhenReady(false);
                        startService(new Intent(service.getStopAction(),
                                null, this, service.getClass()));
                    }
                    break;
                // Rewind: seeks to 0 when the row is the playing track, and resets the cached
                // progress for the row's URI when the cache service is bound. The list is redrawn
                // if either of these happened.
                case 18:
                    if (service != null && playlist != null) {
                        boolean stopAndRewind = playlist.matches(service.getPlaylist())
                                && playlist.isNowPlaying(which);
                        if (stopAndRewind) {
                            service.orderPosition = 0;
                            service.setPlayWhenReady(false);
                            service.seekTo(0);
                        }
                        boolean progressReset = cacheService != null;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(which), 0);
                        }
                        if (stopAndRewind || progressReset) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Any other group goes to the superclass, and its result becomes the return value.
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }    

    //----------------------------------------------------------------------------------------------
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this activity's playlist to the service and asks it to play the current
            // index, or 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.orderPosition = 0;
                    Intent intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                    intent.putExtra("com.selvolor.allbirdsoundsready.extra.TRACK_INDEX", 
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.selvolor.allbirdsoundsready.extra.PLAYER_TYPE", 0);
                    startService(intent); 
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(),
                            null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(),
                            null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isCurrentPlaying()) {
                    startService(new Intent(service.getPreviousAction(),
                            null, this, service.getClass()));  
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(service.getNextAction(),
                            null, this, service.getClass()));  
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle switches between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (playbackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = repeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once here; the framework then reuses it through onPrepareDialog
        // until removeDialog discards it.
        Dialog dialog = null;
        switch (id) {
            // infoView is kept so onPrepareDialog can fill in the fields. Both OK and cancel clear
            // showingTrackInfo, so the saved state no longer asks for the dialog after recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Indeterminate progress while metadata loads. Cancelling it stops the running task,
            // forgets the track, and removes the dialog so it is built fresh next time; with no
            // task running, cancel changes nothing here.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(this.getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                 dialog = super.onCreateDialog(id);
                 break;
        }
        return dialog;
    }
    
    //----------------------------------------------------------------------------------------------
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown, including after recreation: it fills the info dialog
        // from the info fields, or starts the metadata fetch for the progress dialog.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView tv = null;
                // Set info title - Always shown
                tv = (TextView)infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // The title row is always shown and uses track_has_no_title when the title is
                    // null or empty; each later section, heading and divider included, is hidden
                    // when its text is null or empty.
                    if (infoTitle == null || infoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(infoTitle);
                    }
                }
                // Set artist info, if any
                View ah = infoView.findViewById(R.id.artist_heading);
                View al = infoView.findViewById(R.id.artist_line);
                tv = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist == null || infoArtist.length() <= 0) {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Set album info, if any
                ah = infoView.findViewById(R.id.album_heading);
                al = infoView.findViewById(R.id.album_line);
                tv = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum == null || infoAlbum.length() <= 0) {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Set year info, if any
                ah = infoView.findViewById(R.id.year_heading);
                al = infoView.findViewById(R.id.year_line);
                tv = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear == null || infoYear.length() <= 0) {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Set shoutcast stream info, if any
                ah = infoView.findViewById(R.id.shoutcast_heading);
                al = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Set description info, if any
                ah = infoView.findViewById(R.id.description_heading);
                al = infoView.findViewById(R.id.description_line);
                tv = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription == null || infoDescription.length() <= 0) {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the text is set
                        final ScrollView scroll = 
                            (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the stored offset is applied after the new text has been
                            // laid out; infoScrollY is 0 for a dialog opened through showTrackInfo
                            // and the saved value after recreation.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the metadata source by track kind: a live stream queries its URI unless it
            // equals lastBadHtml, an asset is opened from the app's assets, and anything else is
            // read from its URI. Each path ends in showTrackInfo.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                if (item.stream.isLive()) {
                    // A live stream whose URI matches lastBadHtml shows the dialog at once, with
                    // no stream metadata.
                    if (differsFromLastHtml(item.uri)) {
                        RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.none());
                    }
                } else {
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            // A restored dialog can come back before the saved list has loaded.
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset path:
                            // folder "f" and URI "a.mp3" open "f/a.mp3". A null or empty folder,
                            // or no playlist, uses the URI as it is.
                            String path = assetFolderName != null && !"".equals(assetFolderName)
                                    ? assetFolderName + "/" + assetPath : assetPath;
                            task.execute(this.getAssets().openFd(path));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(item, StreamMetadata.none());
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending track, the progress dialog has nothing to wait for, so it is
                // removed on a later pass of the main loop.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
		// The request codes are the pendingType values 1, 2 and 3, so the code alone chooses
		// ringtone, notification or alarm, and the stored pendingIndex chooses the track. A
		// refused or empty result does nothing beyond clearing the pending request.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			    } 
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			    } 
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    	setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			    } 
				break;
	        default: 
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
		}
		// Cleared after every request code, including those passed to the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

    //----------------------------------------------------------------------------------------------
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen: if access is now granted, the pending
		// request moves on to the storage permission step; otherwise it is dropped. The superclass
		// is called after this switch for every request code.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestStoragePermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// BIND_AUTO_CREATE creates the player service if needed; the START action and player type
		// 0 travel in the bind intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            Intent serviceIntent = new Intent("com.selvolor.allbirdsoundsready.audio.action.START",
                    null, Audio250999.this, AudioService.class);
            serviceIntent.putExtra("com.selvolor.allbirdsoundsready.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache service is bound on each start where it isn't already bound; cacheConnection
		// then loads the cache file and starts CacheSyncTask.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
	    
        //
        // Register for broadcasts
        //
        
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error. The
            // null check keeps a single registration even if onStart runs again without an onStop
            // in between.
            IntentFilter intentFilter = new IntentFilter(
                    "com.selvolor.allbirdsoundsready.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selvolor.allbirdsoundsready.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        // Load, save, expand and error results from the PlaylistManager arrive through this
        // receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
      
        // Aligns the seek bar with the service if it is already bound; otherwise
        // onServiceConnected does this later.
        updateSeekBar();
	}

	//----------------------------------------------------------------------------------------------
	
	@Override
	protected void onStop() {
		super.onStop();
		
	    // Saves the playlist on leaving the screen when it is a saved-file playlist and the
	    // manager isn't already saving or expanding.
	    if (playlistExpandable && !Audio250999_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
	    }

        // The sync task is cancelled before the cache service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
	    // Unbinding resets both binding flags, so the next onStart binds again.
	    if (serviceBound) {
	    	unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
	    if (cacheBound) {
	    	unbindService(cacheConnection);
	    	cacheBound = false;
	    }
        
        //
        // Unregister from broadcasts
        // 

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
	}

    //----------------------------------------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        // -1 means no swatch; otherwise the swatch colors the background of the music controls.
        // The toolbar color is applied to the control tints in both cases.
        if (swatch != -1) {
            swatchColor = swatch;
	        LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
	        if (controls != null) {
	    		controls.setBackgroundColor(swatchColor);
	        }
        }
        applyToolbarColor(toolbarColor);
	}

	//----------------------------------------------------------------------------------------------

    private void applyToolbarColor(int toolbarColor) {
        
        // Use the given color, otherwise the color of the toolbar theme. The inactive color is
        // derived from the toolbar theme if present, otherwise it matches the active color.
        // With -1, the active color comes from the toolbar theme, if one is set. Otherwise the
        // previous value stays.
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        // The toolbar theme is resolved again for inactiveColor, so the inactive tint follows the
        // theme even when an explicit color was given above.
        int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.adjustColor(ThemeUtils.themeFor(this, toolbarThemeId), activeColor);
        }
        
        // The transport buttons and time text take activeColor; the shuffle and repeat indicators
        // get inactiveColor here, and updateShuffleIcon and updateRepeatIcon switch them to
        // activeColor when those modes are on.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators use the inactive color; the active color marks them as toggled on.

        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }        
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }        
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        
        /**
         * Updates the player UI from service broadcasts, but returns early unless the service
         * holds this activity's playlist, so playback of another list leaves this screen alone.
         * The STATE extra must hold the name of a PlayerState constant, because valueOf does not
         * accept other strings.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.selvolor.allbirdsoundsready.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selvolor.allbirdsoundsready.extra.STATE");
                // Preparing shows the now-playing text and the pause button and resets progress;
                // Stopped resets the seek bar and buttons; Playing starts progress polling again
                // through updateSeekBar; Paused shows play and blinks the time. The list is
                // redrawn after any state change.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (service != null) {
                            setTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:                      
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear a custom status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvolor.allbirdsoundsready.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar directly, to 0 when the extra is missing.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.selvolor.allbirdsoundsready.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.selvolor.allbirdsoundsready.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.selvolor.allbirdsoundsready.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a custom status
                // text is showing, a new text is replaced with an empty title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                	if (service != null && service.getPlayerState() == AudioService.PlayerState.Stopped
                	        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                	    nowPlaying = "";
                    }                	
                }
                setTitle(nowPlaying);
            } else if ("com.selvolor.allbirdsoundsready.broadcast.ERROR".equals(action)) {
                // Set status text using error message supplied by service.
                String message = intent.getStringExtra("com.selvolor.allbirdsoundsready.extra.ERROR_MESSAGE");
                if (message != null) {
                	setTitle(message);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object> {
        
        //------------------------------------------------------------------------------------------
        
        Audio250999 activity;
        
        //------------------------------------------------------------------------------------------
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields directly; nothing happens
            // without both a playlist and a bound cache service.
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage counts as usable when mounted read-write or read-only; when it is
                // neither, every downloaded entry is treated as missing.
                String state = Environment.getExternalStorageState();
                boolean mounted = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean online = ConnectivityCheck.isOnline();
                if (activity.service != null) {
                    // isCurrent means the service holds this playlist; only then is the service's
                    // current item used to find the playing row.
                    boolean isCurrent = activity.playlist.matches(activity.service.getPlaylist());
                    AudioItem playingItem;
                    if (isCurrent) {
                        playingItem = activity.service.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // A row matches the playing item when their normalized URIs are equal
                        // ignoring case.
                        boolean isMatch = playingItem != null && item.uri != null && playingItem.uri != null
                            && AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(playingItem.uri));
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Check that a downloaded file is actually there
                            if (cacheItem.downloaded && !(mounted && activity.isCached(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                dirty = true;
                            }
                            CacheItem.CacheState status = cacheItem.status;
                            // While online, queued entries for downloadable, non-live tracks are
                            // started as downloads; a PLAYING or STREAMING entry that is not the
                            // service's current item in this playlist is set back to STOPPED.
                            if (online && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.stream.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isMatch)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The playing row gets STREAMING or PLAYING depending on how the service
                        // plays it, or PAUSED; a service in another state leaves that row's status
                        // as it is.
                        if (isCurrent && isMatch) {
                            if (activity.service.isPlaying()) {
                                if (activity.service.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    dirty = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                            } else if (activity.service.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }	
                } else {
                    // Without the player service, only the downloaded flags are checked.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                && !(mounted && activity.isCached(uri))) {
                            activity.cacheService.setDownloaded(uri, false);
                            dirty = true;
                        }
                    }
                }
            }
            // dirty tells whether any entry changed; onPostExecute redraws the list only in that
            // case.
            return dirty;
        }
    
        //------------------------------------------------------------------------------------------
        
        @Override
        protected final void onCancelled() {
        }
        
        //------------------------------------------------------------------------------------------

        @Override
        protected final void onPostExecute(Object result) {
            // Skipped after cancellation; the Boolean cast relies on doInBackground returning its
            // autoboxed flag.
            if (!isCancelled() && (Boolean)result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    private boolean hasPhone() {
		// Counts as having a phone when there is no TelephonyManager or its phone type is anything
		// other than PHONE_TYPE_NONE; the ringtone entry and setAsSound both rely on this.
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    //----------------------------------------------------------------------------------------------
    
    private void startRefreshAnimation() {
	    // Before the menu item exists, the request is stored in startProgressWhenReady for
	    // onCreateOptionsMenu to serve.
	    if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
		    startProgressWhenReady = false;
	    } else {
		    startProgressWhenReady = true;
	    }
	}
	
    //----------------------------------------------------------------------------------------------
    
	private void stopRefreshAnimation() {
	    // Clears any pending request even when the menu item is missing.
	    if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
	    }
		startProgressWhenReady = false;
	}

    //----------------------------------------------------------------------------------------------

    private void startBlinking() {
        // The running flag prevents a second post of the blink task while one is active; the first
        // tick comes after blinkTimer.interval.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    private void stopBlinking() {
        // Removes pending blink ticks and leaves the time visible; when setCurrentTime hasn't
        // looked up the view yet, nothing changes.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void resetSeekBar() {
        // Looks the seek bar up if it was dropped in onStop, then shows position 0 and 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
	
    //----------------------------------------------------------------------------------------------

    private String formatListeningTo(AudioItem item) {
        // Builds share text for one track: the title, then artist, album and year in parentheses,
        // joined by commas with empty parts skipped, then the URI for file-backed tracks. For
        // example, title "T", artist "A", no album and year "Y" with a file at U gives "T (A, Y)
        // U". With no title only the URI is used, and the result is placed in the listening_to
        // string.
        String s = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                s = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.hasFile()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }
    
    //----------------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {
        // Asks the PlaylistManager service to load the saved JSON playlist, sending the max age
        // with the request; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent = new Intent("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.action.LOAD",
                null, this, Audio250999_PlaylistManager.class);
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.FILENAME",
                "Audio250999_playlist.json");
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // Rebuilds the list from the track resource arrays inside the PlaylistManager and saves it
        // afterwards. The manager receives a playlist with this screen's id, expand policy and
        // preferred modes through setLoadedPlaylist, and the array resource ids in the intent;
        // completion arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio250999_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio250999/playlist_731987_647262_250999";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.initialOrder = playbackOrder();
        builder.initialRepeatMode = repeatMode();
        builder.sourceName = getClass().getName();
        // Handed over through a static setter before startService is called, so the manager
        // already has it when it handles the EXPAND action.
        Audio250999_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio250999_track_files);
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio250999_track_titles);
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio250999_track_descriptions);
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio250999_track_types);
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.FILENAME",
                "Audio250999_playlist.json");
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    //----------------------------------------------------------------------------------------------

    private void savePlaylist() {
        // Saves the current playlist to the JSON file through the manager; as in expandPlaylist,
        // the list is set on the manager just before the SAVE intent is sent.
        Intent intent = new Intent("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.action.SAVE",
                null, this, Audio250999_PlaylistManager.class);
        intent.putExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.FILENAME",
                "Audio250999_playlist.json");
        Audio250999_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------

    private void refreshList() {
        // Creates the adapter on first use, with this activity as all three of its listeners, or
        // swaps the playlist into the existing adapter; it then scrolls to the row saved by
        // savePreferences, or row 0 if none was saved.
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // Pending autoplay starts track 0 when the service is stopped, or when it is paused on
            // a different list; the flag is cleared either way.
            if (pendingAutoPlay && playlist != null && service != null) {
                boolean isMatch = playlist.matches(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !isMatch) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    // Passes the loaded playlist to the service, keeping the track that the service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no list in the service, the new list is handed over as it is. Otherwise same tells
        // whether the service's list is the activity's current list, by identity or by comparing
        // every field. If it is not the same, the new list is handed over only when it matches the
        // service's list, and it takes over the index of the service's current item.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                boolean same;
                if (playlist == servicePlaylist) {
                    same = true;
                } else if (playlist != null) {
                    same = ObjectUtils.equal(servicePlaylist.id, playlist.id)
                            && ObjectUtils.equal(servicePlaylist.name, playlist.name)
                            && ObjectUtils.equal(servicePlaylist.sourceName, playlist.sourceName)
                            && ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            && ObjectUtils.equal(servicePlaylist.playbackOrder, playlist.playbackOrder)
                            && ObjectUtils.equal(servicePlaylist.sortOrder, playlist.sortOrder)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.expandPolicy, playlist.expandPolicy)
                            && ObjectUtils.equal(servicePlaylist.items, playlist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                } else {
                    same = false;
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Index lookup: the service list's current index is kept when its item matches
                    // the service's current item; otherwise the new list is searched by equals,
                    // then by URI ignoring case. For example, with the service list's index at -1,
                    // a current item URI of "B.mp3" and a new list ["a.mp3", "b.mp3"], the result
                    // is index 1.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.matches(servicePlaylist.itemAt(index), service.getCurrentItem())) {
                        AudioItem current = service.getCurrentItem();
                        index = -1;
                        if (current != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (current.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = current.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is not valid for the new list, -1 included, is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setIndex(index);
                    }
                }
                // The new list takes the service's player state whenever the service already had a
                // list.
                newPlaylist.playerState = service.getPlayerState();
            }
            // Every handover resets the service's order position to 0.
            service.setPlaylist(newPlaylist);
            service.orderPosition = 0;
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    private void savePreferences() {
        
        // Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
        // player state name and current index; nothing is saved without a layout manager. commit()
        // writes synchronously on the calling thread.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
        
            // Save scroll location           
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
                    } 
                    editor.commit();
                }
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    private Playlist.PlaybackOrder playbackOrder() {
        // The stored name wins, and its default is SEQUENTIAL, so the playlist and service
        // fallbacks apply only when no preferences object is returned. valueOf throws if the
        // stored name is not a PlaybackOrder constant.
        Playlist.PlaybackOrder order = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            order = Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (service != null) {
                order = service.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    //----------------------------------------------------------------------------------------------
    
    private Playlist.RepeatMode repeatMode() {
        // Same rule as playbackOrder(), with OFF as the default name and the fallback.
        Playlist.RepeatMode mode = null;   
        
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        } 
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    //----------------------------------------------------------------------------------------------
    
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
        // Applies the order to the activity's list, reshuffling it for SHUFFLE, then to the
        // service's separate list, then updates the icon and stores the choice. The toast is shown
        // only for a non-empty message, so menu choices pass null.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service keeps its own playlist, so update it too.
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                // Reuse the activity's shuffle order if it fits the service's track list,
                // otherwise shuffle the service's list.
                boolean shuffled = false;
                // The activity's shuffle order is copied when the service list is empty or the
                // same length, for example 8 shuffled indexes for an 8-item list; a length
                // mismatch, or no shuffle order, reshuffles the service list instead. The copy is
                // a separate ArrayList, so later changes to one list leave the other as it is.
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if ((servicePlaylist.items == null 
                                || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffled = true;
                        }
                    }
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(order);
        // Update the preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which playbackOrder() reads back.
                editor.putString(PREF_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //----------------------------------------------------------------------------------------------
    
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The repeat mode goes to the service through setRepeatMode and straight onto the
        // activity's list; the icon and the preference follow, and the toast is shown only for a
        // non-empty message.
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }               
        updateRepeatIcon(mode);
        // Update the preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    //----------------------------------------------------------------------------------------------

    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (order) {
                // SHUFFLE changes only the tint; SEQUENTIAL and any other value reset the drawable
                // and use the inactive tint.
                case SHUFFLE:
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            // OFF uses the plain repeat icon with the inactive tint, ALL_TRACKS the plain icon
            // with the active tint, and ONE_TRACK the repeat-one icon with the active tint.
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    private void setTitle(String s) {
        // Remember the text in case the activity is restarted
        statusText = s;
        // statusText is stored even when the title view can't be found, so it can still be saved
        // and restored.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    //----------------------------------------------------------------------------------------------
    
    private void setCurrentTime(String s) {
        // Looks up and caches the view on first use; once found, blinkTimer and stopBlinking can
        // act on it as well.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }        
    }
    
    //----------------------------------------------------------------------------------------------

    private void playTrack(int index) {
        // Selects the index in the activity's list and reads that row from the adapter's list. If
        // both the item and the service exist, it hands this list to the service and asks it to
        // play that index; nothing is sent when the row is missing or the service isn't bound yet.
        if (playlist != null) {
            playlist.setIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.orderPosition = 0;
            service.setPlayWhenReady(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.selvolor.allbirdsoundsready.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar write the now-playing text, because it sets
            // the title only when titleView is null.
            titleView = null;
            // If the service isn't bound yet, the play intent is also used to bind it, and
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    private void updateSeekBar() {
        // The seek bar is looked up again on every call. It is enabled only when the service holds
        // this playlist; a prepared player then sets the max to the duration, shows the position
        // and total, and starts the one-second progressUpdater while playing.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    if (titleView == null) {
                        setTitle(service.getNowPlayingText());
                    }
                    int currentPosition = service.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = service.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (service != null) {
                                if (isCurrentPlaying()) {
                                    service.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; for
        // example, playing=true with another screen's list still shows the play button.
        boolean showPause = (playing && isCurrentPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);    
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    private boolean isCurrentPlaying() {
        // True whenever the service holds a playlist matching this one, whether or not it is
        // actually playing.
        return service != null && playlist != null && playlist.matches(service.getPlaylist());
    }
    
    //----------------------------------------------------------------------------------------------
    
    private boolean canWriteSettings() {
    	// Before API 23 (M), write-settings access counts as granted.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    //----------------------------------------------------------------------------------------------

    private boolean isCached(String uri) {
        // Checks that a file exists on disk at the path the cache service gives for the URI; false
        // without a bound cache service or with a null or empty URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }
    
    //----------------------------------------------------------------------------------------------
    
    private String typeName(int type) {
    	// Display name for a RingtoneManager type, used in error toasts; any other type throws
    	// IllegalArgumentException.
    	String name;
    	switch (type) {
    		case RingtoneManager.TYPE_RINGTONE: 
    			name = getString(R.string.ringtone);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			name = getString(R.string.notification_sound);
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			name = getString(R.string.alarm_sound);
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return name;
    }

    //----------------------------------------------------------------------------------------------

    private void setAsSound(int index, int type) {
        // Checks, in order, that external storage is mounted, a playlist exists, the index is
        // valid, the track is not a live stream, and a phone exists when the type is ringtone;
        // each failure has its own toast. On success it starts SetRingtoneService with the item,
        // the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvolor.allbirdsoundsready.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selvolor.allbirdsoundsready.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvolor.allbirdsoundsready.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    
    private void requestSettingsPermission(int type, int index) {
    	// Records the pending request, then asks the user before opening the system write-settings
    	// screen for this package; the result returns to onActivityResult with
    	// REQUEST_WRITE_SETTINGS. Cancel or the negative button drops the pending request.
    	pendingType = type;
    	pendingIndex = index;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), 
    			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
		    		case DialogInterface.BUTTON_POSITIVE:
		                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                settings.setData(Uri.parse("package:com.selvolor.allbirdsoundsready"));
		                startActivityForResult(settings, REQUEST_WRITE_SETTINGS);
		    			break;
		    		case DialogInterface.BUTTON_NEGATIVE:           			
					default:
						pendingType = -1;
						pendingIndex = -1;
					break;
				}		
			}
    		}, 
    		new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingType = -1;
					pendingIndex = -1;
				}
    		});
	}

    //----------------------------------------------------------------------------------------------

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
    		DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by its which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
	}

    //----------------------------------------------------------------------------------------------

    private void requestStoragePermission(int type, int index) {
    	// Final permission step. Without WRITE_EXTERNAL_STORAGE it asks for it, first showing an
    	// explanation when the system says a rationale should be shown, with the type as the
    	// request code so onRequestPermissionsResult can finish the job. With the permission
    	// already held, it calls setAsSound directly and clears the pending request.
    	pendingType = type;
    	pendingIndex = index;
    	if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	showConfirmDialog(getString(R.string.file_save_permission_request), 
	        		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
					    		case DialogInterface.BUTTON_POSITIVE:
					    			// pendingType holds the type passed in, since it was set at
					    			// the top of this method.
					    			ActivityCompat.requestPermissions(Audio250999.this,
					            			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                        pendingType);
					    			break;
					    		case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingIndex = -1;
								break;
							}		
						}
		        		}, 
		        		new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingIndex = -1;
							}
		        		});
	        } else {
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
	        }
    	} else {
    		// Types 1, 2 and 3 map to ringtone, notification and alarm; other values do nothing.
    		switch (type) {
				case 1:
			    	setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
			    	setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
				    setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			    default:
			    	break;
		    	}
	    	pendingType = -1;
	    	pendingIndex = -1;
    	}
	}

    //----------------------------------------------------------------------------------------------

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called from the metadata task's listener. It clears the task and the pending track at
        // once, then posts the dialog swap to the main thread: remove the progress dialog, fill
        // the info fields, reset the scroll, and show the info dialog.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
            		removeDialog(DIALOG_GETTING_TRACK_INFO);
            		setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // With real metadata, the title gains the stream title after a blank line, as in "T",
        // lineEnd, lineEnd, "S", and the stream statistics text lists online status, listeners,
        // peak, maximum and bitrate on separate lines. Without metadata, only the item's title is
        // used and the statistics text is empty. Artist, album and year are cleared in both cases,
        // so onPrepareDialog hides those sections.
        if (metadata != null && metadata != StreamMetadata.none()) {
            String lineEnd = System.getProperty("line.separator");
            // An empty stream title leaves the item's own title unchanged.
            if (metadata.getTitle().length() > 0) {
                infoTitle = item.title + lineEnd + lineEnd + metadata.getTitle();
            } else {
                infoTitle = item.title;
            }
            infoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                + lineEnd
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + lineEnd
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + lineEnd
                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + lineEnd
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    //----------------------------------------------------------------------------------------------

    private boolean differsFromLastHtml(String htmlUri) {
        // True for a non-null URI that differs from lastBadHtml; when lastBadHtml is null, any
        // non-null URI differs.
        return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    //----------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        
        /**
         * Applies PlaylistManager results: LOADED and EXPANDED replace the activity's list with
         * the manager's, NOT_LOADED falls back to expanding from resources, and an ERROR with
         * status ERROR_EXPANDING stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isMatch = true;
            String action = intent.getAction();
            
            if ("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isMatch is worked out against the list held before the replacement: it is false
                // without a service, or when the service holds a list that doesn't match. It stays
                // true when the service has no list, and it can be true only when a service is
                // present.
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().matches(playlist)) {
                    isMatch = false;
                }
                
                // The stored preference modes override any modes saved in the loaded list.
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.PlaybackOrder playbackOrder = playbackOrder();
                
                Playlist loadedPlaylist = Audio250999_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    
                    // The list is handed to the service, shown, and saved back to the file; a
                    // matching service then gets it again with order position 0.
                    syncServicePlaylist(playlist);
                    refreshList();
	                updateShuffleIcon(playbackOrder());
	                updateRepeatIcon(repeatMode());
                    savePlaylist();
                    
                    if (isMatch) {
                        service.setPlaylist(playlist);
                        service.orderPosition = 0;
                    }
                    updateSeekBar();
                    
                    if (service != null && isCurrentPlaying()
                            && service.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from resources, and
                // expandPlaylist asks the manager to save it afterwards.
                expandPlaylist();
            } else if ("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().matches(playlist)) {
                    isMatch = false;
                }
                
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.PlaybackOrder playbackOrder = playbackOrder();
                
                Playlist loadedPlaylist = Audio250999_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(playbackOrder());
                    updateRepeatIcon(repeatMode());

                    if (isMatch) {
                        service.setPlaylist(playlist);
                        service.orderPosition = 0;
                    }
                }
                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.selvolor.allbirdsoundsready.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The STATUS extra must hold the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;                                
                    }
                }
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    //----------------------------------------------------------------------------------------------
    
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
