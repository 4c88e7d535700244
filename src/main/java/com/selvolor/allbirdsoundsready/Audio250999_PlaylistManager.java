/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist from a private file,
 * expands the loaded playlist with track data from string-array resources, and saves a playlist to
 * a private file. Each job writes its progress to a status value kept in SharedPreferences, so
 * other components can poll it through the static helpers, and each job ends with a broadcast. The
 * current playlist lives in a static field that LOAD and EXPAND replace on success and SAVE writes
 * out. Cancel requests are handled on the main thread in onStartCommand by setting volatile flags
 * and states, which the worker checks once its current step returns.
 */
package com.selvolor.allbirdsoundsready;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues start intents and hands them one at a time to onHandleIntent on a single
 * worker thread, so a LOAD, EXPAND and SAVE sent in that order run in that order.
 */
public class Audio250999_PlaylistManager extends IntentService {

    /**
     * Actions accepted by this service; ACTION_CANCEL is the only one acted on when it arrives
     * rather than when its queued turn comes.
     */
    public  static final String ACTION_EXPAND  = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.action.EXPAND";
    public  static final String ACTION_LOAD    = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.action.LOAD";
    public  static final String ACTION_SAVE    = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.action.SAVE";
    public  static final String ACTION_CANCEL  = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry
     * EXTRA_STATUS with the name of the status at the time of sending.
     */
    public  static final String BROADCAST_ERROR             = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.ERROR";
    public  static final String BROADCAST_PLAYLIST_EXPANDED = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_LOADED   = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_SAVED    = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Private preferences file whose single STATUS key holds the name of a PlaylistStatus
     * constant.
     */
    private static final String PREFS_FILE    = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager";
    private static final String PREFS_STATUS  = "STATUS";

    /**
     * Intent extras; resource IDs read as 0 when absent, and a missing EXTRA_MAX_AGE_MILLISECS
     * means 86400000 ms, which is 24 hours.
     */
    public  static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_FILENAME              = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.FILENAME";
    public  static final String EXTRA_FILES_RES_ID          = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_MAX_AGE_MILLISECS     = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_PLAYLIST_ID           = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.PLAYLIST_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_STATUS                = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_TITLES_RES_ID         = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID    = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives each service instance while the process runs and is shared with any
     * code that calls getLoadedPlaylist or setLoadedPlaylist.
     */
    static  private Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile     playlistFile;
    private volatile Playlist.PlaylistBuilder  expansion;
    /**
     * Set only in onStartCommand and never cleared here, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;

    /**
     * The string names the worker thread.
     */
    public Audio250999_PlaylistManager() {
        super("Audio250999_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a Playlist only when the file finishes loading without error and passes the age
     * check; every other outcome returns null and records the reason through updateStatus. With
     * maxAge 86400000 and a file stamped 90000000 ms before start, delta is 90000000, which is
     * above maxAge, so the status becomes STALE. A maxAge of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename,final long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load so the time the load itself takes does not count toward the
                // playlist's age.
                final long start = System.currentTimeMillis();
                playlistFile.load(this,filename);
                final boolean error = (playlistFile.state == Playlist.PlaylistFile.State.ERROR);
                // If the file is still active after load, the playlist stays null and the status
                // is not changed here, so it keeps the value the caller set (LOADING). A load that
                // ended in ERROR leaves the playlist null with the status ERROR_LOADING.
                if (!playlistFile.isActive() && !error) {
                    // a playlist older than maxAge (or stamped in the future) is rejected as stale
                    final long delta = start - playlistFile.timestamp;
                    if (maxAge>0 && (delta<0 || delta>maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile,this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (error) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from opening or writing the file sets the file state to ERROR and
     * is rethrown to the outer catch, which also falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null  &&  filename != null  &&  !filename.equals("")) {
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    // The file state goes SAVING, then SAVED or ERROR, so a cancel from the main
                    // thread sees where the write stands.
                    playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                    DataOutputStream dataOut = null;
                    try {
                        dataOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(dataOut);
                        playlistFile.state = Playlist.PlaylistFile.State.SAVED;
                    }
                    catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.State.ERROR;
                        throw e;
                    }
                    finally {
                        if (dataOut != null) {
                            try {
                                dataOut.flush();
                            } finally {
                                dataOut.close();
                            }
                        }
                    }
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio250999_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio250999_PlaylistManager.EXTRA_FILENAME,filename);
                    sendBroadcast(broadcast);
                }
                // Leaves the method so the ERROR_SAVING path below runs only on failure.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * commit writes the preferences synchronously, so a readStatus call from another component
     * sees the new value once this returns.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist ID extras are added only when non-null, so receivers must handle
     * either being absent.
     */
    private void broadcastError(final String fileName,final String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME,fileName);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistID);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These checks read the persisted status rather than the in-memory field, so callers need only
     * a Context, not this service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
    }

    /*===========
    * SERVICE OBJECT LIFECYCLE
    *==========*/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the file state is left as it is; otherwise a file still in LOADING or
        // SAVING is marked CANCELLED.
        if (status != PlaylistStatus.SAVING  &&  playlistFile != null) {
            boolean wasWorking = (playlistFile.state == Playlist.PlaylistFile.State.LOADING
                    ||  playlistFile.state == Playlist.PlaylistFile.State.SAVING);
            if (wasWorking) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // Only a builder whose source is ASSET or FILE is told to cancel.
        if (expansion != null) {
            boolean wasWorking = (expansion.source == Playlist.PlaylistBuilder.BuilderSource.ASSET
                    ||  expansion.source == Playlist.PlaylistBuilder.BuilderSource.FILE);
            if (wasWorking) {
                expansion.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startID) {
        // Runs on the main thread before the intent joins the queue, so a cancel takes effect
        // during a job already running on the worker. The cancel intent is still passed to super
        // and queued, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if (playlistFile != null) {
                        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                    }
                    if (expansion != null) {
                        expansion.cancel();
                    }
                    // stopSelf stops the service, which leads to onDestroy.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (ACTION_LOAD.equals(action)) {
                    // Set before loading because loadPlaylist leaves the status untouched when the
                    // file is still active afterwards.
                    updateStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                    if (filename != null  &&  !filename.equals("")) {
                        final Playlist playlist = loadPlaylist(filename,maxAge);
                        // A set cancel flag, or a file or builder still active after loadPlaylist
                        // returns, counts as an interrupted load. CANCELLED_LOADING then replaces
                        // whatever status loadPlaylist recorded.
                        if (cancelled  ||  (playlistFile != null && playlistFile.isActive()) || (expansion != null && expansion.isActive())) {
                            updateStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio250999_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Audio250999_PlaylistManager.EXTRA_STATUS,status.name());
                            broadcast.putExtra(Audio250999_PlaylistManager.EXTRA_FILENAME,filename);
                            sendBroadcast(broadcast);
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio250999_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers that call
                            // getLoadedPlaylist get the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(Audio250999_PlaylistManager.EXTRA_FILENAME,filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A missing or empty filename is reported as a load error without touching
                        // any file.
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename,null);
                    }
                }
                else if (ACTION_EXPAND.equals(action)) {
                    updateStatus(PlaylistStatus.EXPANDING);
                    // Copied to a local so the whole job works on one playlist even if the static
                    // field is replaced meanwhile.
                    final Playlist playlist = loadedPlaylist;
                    if (playlist != null) {
                        final String playlistID = playlist.id;
                        int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // True only when the save extra is true and the filename is not empty. A
                        // null filename passes this test, and savePlaylist then reports
                        // ERROR_SAVING.
                        boolean writeFile = (!"".equals(filename)  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        Playlist expandedPlaylist = null;
                        // A cancel that arrived before this point ends the job without building
                        // anything.
                        if (cancelled) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null,playlist.id);
                        }
                        else {
                            final Resources res = getResources();
                            if (res != null) {
                                expansion = new Playlist.PlaylistBuilder(playlist.id,playlist.name);
                                if (expansion != null) {
                                    final String[] files = res.getStringArray(filesResID);
                                    final String[] titles = res.getStringArray(titlesResID);
                                    final String[] descriptions = res.getStringArray(descriptionsResID);
                                    final String[] types = res.getStringArray(typesResID);
                                    // Source, prefix, path and extra are copied so the expanded
                                    // playlist keeps the settings of the one it replaces.
                                    expansion.playlistSource = playlist.source;
                                    expansion.prefix = playlist.prefix;
                                    expansion.path = playlist.path;
                                    expansion.extra= playlist.extra;
                                    // The four arrays go to setTracks side by side, one entry per
                                    // track.
                                    expandedPlaylist = expansion.setTracks(files,titles,descriptions,types).build();
                                }
                            }
                        }
                        // A builder still active after build returns means the expansion was
                        // interrupted, so it is reported as cancelled rather than as a result.
                        if (expansion!=null && expansion.isActive()) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null,playlistID);
                        }
                        else if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio250999_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist before the broadcast; the save, when
                            // requested, follows the EXPANDED broadcast, so receivers get EXPANDED
                            // first and then SAVED or an error.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(Audio250999_PlaylistManager.EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                            sendBroadcast(broadcast);
                            if (writeFile) {
                                savePlaylist(expandedPlaylist,filename);
                            }
                        }
                        else if (!cancelled) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistID);
                        }
                    }
                    else {
                        // EXPAND needs a playlist from an earlier LOAD or from setLoadedPlaylist,
                        // and with none there is no ID to report.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,null);
                    }
                }
                else if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again, or ERROR_SAVING at once when the playlist or
                    // filename is missing.
                    updateStatus(PlaylistStatus.SAVING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves whatever playlist is loaded when this intent's turn comes, so a LOAD
                    // or EXPAND queued earlier decides what is written.
                    savePlaylist(loadedPlaylist,filename);
                }
                else if (ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
                }
            }
        }
    }
}
