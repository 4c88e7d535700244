package com.selvolor.allbirdsoundsready;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheStore {
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheStore.StatusListener listener;

    private boolean loading;
    private String pendingLoadFileName;
    private boolean saving;
    private String pendingSaveFileName;
    String loadedFileName = "";
    String queuedLoadFileName = "";
    @Override
    public final CacheItem getItem(final String key) { return (cache != null) ? cache.getItem(key) : CacheItem.empty(); }
    @Override
    public final String getCacheDirectory() { return (cache != null) ? cache.getCacheDirectory() : ""; }
    @Override
    public final void setListener(AudioCacheStore.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Tracks the one save this service is waiting for, matched by file name. Whatever the outcome,
     * it clears the pending state and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast was received: see if it from an action we are interested in.
            final String action = intent.getAction();

            if ("com.selvolor.allbirdsoundsready.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // get the name for file-saved that started the action
                String file = intent.getStringExtra(EXTRA_FILENAME);

                // name found?
                if (file != null) {
                    // is it the request we were waiting for?
                    if (file.equals(pendingSaveFileName)) {
                        // we're done with this save no matter what else
                        saving = false;
                        pendingSaveFileName = "";

                        // let everyone know that the save is complete from us
                        Intent sent = new Intent();
                        sent.setAction(AudioCacheService_Saved_Intent);
                        sent.addCategory(Intent.CATEGORY_DEFAULT);
                        sent.putExtra(EXTRA_FILENAME, file);
                        sendBroadcast(sent);

                        // load the queued cache file, if any
                        if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                            loadCache(queuedLoadFileName);
                            // Cleared here as well as inside loadCache, because loadCache can
                            // return early (no cache, or that file is already pending) without
                            // clearing it. Either way the queued name is used once and then
                            // dropped.
                            queuedLoadFileName = "";
                        }
                    }
                }
            }
            else if ("com.selvolor.allbirdsoundsready.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // get the name for file-saved that started the action
                String file = intent.getStringExtra(EXTRA_FILENAME);

                // name found?
                if (file != null) {
                    // is it the request we were waiting for?
                    if (file.equals(pendingSaveFileName)) {
                        // let everyone else know that save was cancelled
                        broadcastCancelled(file);

                        // we're done with this save no matter what else
                        saving = false;
                        pendingSaveFileName = "";

                        // load the queued cache file, if any
                        if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                            loadCache(queuedLoadFileName);
                            queuedLoadFileName = "";
                        }
                    }
                }
            }
            else if ("com.selvolor.allbirdsoundsready.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // get the name for file-saved that started the action
                String file = intent.getStringExtra(EXTRA_FILENAME);

                // name found?
                if (file != null) {
                    // is it the request we were waiting for?
                    if (file.equals(pendingSaveFileName)) {
                        // let everyone know that we had an error
                        broadcastError();

                        // we're done with this save no matter what else
                        saving = false;
                        pendingSaveFileName = "";

                        // load the queued cache file, if any
                        if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                            loadCache(queuedLoadFileName);
                            queuedLoadFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the one load this service is waiting for, matched by file name. A successful load
     * swaps in the parcelled cache, while a cancel or error leaves the current cache in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast was received: see if it from an action we are interested in.
            final String action = intent.getAction();

            if ("com.selvolor.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // get the name of the file that started the action
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // did we find the file name we are looking for?
                if (file != null && file.equals(pendingLoadFileName)) {
                    // yes, this is the notice we have been waiting for so
                    // note the file name that was loaded
                    loadedFileName = file;
                    // The loaded map replaces the in-memory cache wholesale, so the status
                    // listener has to be attached to the new map right after. Without it, status
                    // changes from the loaded entries would reach neither the STATUS_CHANGE
                    // broadcast nor the bound listener.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.selvolor.allbirdsoundsready.extra.AUDIO_CACHE");

                    // clear the queued load if it is this one
                    if (file.equals(queuedLoadFileName)) {
                        queuedLoadFileName = "";
                    }

                    // register for status changes
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String file, CacheItem.CacheState status) {
                            broadcastStatusChange(file,status);
                            if (listener != null) {
                                listener.onStatusChanged(file, status);
                            }
                        }
                    });

                    // post and leave
                    Intent sent = new Intent();
                    sent.setAction(AudioCacheService_Loaded_Intent);
                    sent.addCategory(Intent.CATEGORY_DEFAULT);
                    sent.putExtra(EXTRA_FILENAME, file);
                    sendBroadcast(sent);

                    // we're done with this load no matter what else
                    loading = false;
                    // The pending state is cleared only after LOADED is broadcast. Until then, a
                    // second loadCache for the same name is still ignored as a duplicate.
                    pendingLoadFileName = "";
                }
            }
            else if ("com.selvolor.allbirdsoundsready.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // get the name of the file that started the action
                String file = intent.getStringExtra(EXTRA_FILENAME);

                // Was this notice associated with our file that we are waiting on?
                if (file != null && file.equals(pendingLoadFileName)) {
                    broadcastCancelled(file);
                    loading = false;
                    pendingLoadFileName = "";
                }
            }
            else if ("com.selvolor.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Was this error associated with our file that we are waiting on?
                if (file != null && file.equals(pendingLoadFileName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadFileName = "";
                }
            }
        }
    }

    // Broadcast Intents: Event names for the Action Sent.
    public static final String AudioCacheService_Loaded_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.LOADED";
    public static final String AudioCacheService_Saved_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.SAVED";
    public static final String AudioCacheService_Cancelled_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.CANCELLED";
    public static final String AudioCacheService_Error_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.ERROR";
    public static final String AudioCacheService_Downloading_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.DOWNLOADING";
    public static final String AudioCacheService_Downloaded_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.DOWNLOADED";
    public static final String AudioCacheService_Deleted_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.DELETED";
    public static final String AudioCacheService_StatusChange_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.STATUS_CHANGE";
    public static final String AudioCacheService_AlreadyInCache_Intent = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Extras sent with the intents
    public static final String EXTRA_FILENAME = "com.selvolor.allbirdsoundsready.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.selvolor.allbirdsoundsready.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.selvolor.allbirdsoundsready.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.selvolor.allbirdsoundsready.extra.AUTOPLAY";
    public static final String EXTRA_STATUS = "com.selvolor.allbirdsoundsready.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.selvolor.allbirdsoundsready.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.selvolor.allbirdsoundsready.extra.FILE";

    /**
     * Returns true when the file is already present (ALREADY_IN_CACHE is broadcast) or when the
     * downloader was started. Returns false for a null cache, a null or empty uri, or no
     * connectivity, and in those cases nothing is broadcast.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // reuse the file already on disk unless asked to overwrite it
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);

                    // Notify our observers that the file is already cached
                    Intent sent = new Intent();
                    sent.setAction(AudioCacheService_AlreadyInCache_Intent);
                    sent.addCategory(Intent.CATEGORY_DEFAULT);
                    sent.putExtra(EXTRA_FROM_URI, uri);
                    sent.putExtra(EXTRA_TO_PATH, path);
                    sent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(sent);
                    return true;
                }
            }

            if (ConnectivityCheck.isConnected()) {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The directory must exist before the downloader writes to the path. mkdirs
                // returning false because the directory already exists is harmless.
                new File(cache.getCacheDirectory()).mkdirs();
                String path = cache.generatePath(uri);
                cache.setPath(uri, path);

                // start the service to download the file
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                downloadIntent.putExtra("com.selvolor.allbirdsoundsready.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The caller's overwrite flag only decides whether the existing-file shortcut
                // above is skipped. The downloader is always sent false.
                downloadIntent.putExtra("com.selvolor.allbirdsoundsready.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.selvolor.allbirdsoundsready.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    final void broadcastError() {
        // let everyone else know that we had an error
        Intent sent = new Intent();
        sent.setAction(AudioCacheService_Error_Intent);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is always empty here, so receivers of this error cannot tell which file or
        // request it belongs to.
        sent.putExtra(EXTRA_FILE, "");
        sendBroadcast(sent);
    }

    // send broadcast when a cache file changes status
    final void broadcastStatusChange(String file, CacheItem.CacheState status) {
        // let everyone else know where we are at
        Intent sent = new Intent();
        sent.setAction(AudioCacheService_StatusChange_Intent);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so receivers have to map it back with
        // CacheState.valueOf.
        sent.putExtra(EXTRA_STATUS, status.name());
        sent.putExtra(EXTRA_FILE, file);
        sendBroadcast(sent);
    }

    @Override
    public final boolean contains(String file) {
        if (cache != null) {
            return cache.contains(file);
        }
        return false;
    }

    @Override
    public final boolean isCached(String file) {
        if (cache != null) {
            return cache.isCached(file);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String file) {
        if (cache != null) {
            return cache.getStatus(file);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final void setProgress(String file, int progress) {
        if (cache != null) {
            cache.setProgress(file,progress);
        }
    }

    @Override
    public final String getPath(String file) {
        if (cache != null) {
            return cache.getPath(file);
        }
        return "";
    }

    @Override
    public final String getTempPath(String file) {
        if (cache != null) {
            return cache.getTempPath(file);
        }
        return "";
    }

    @Override
    public final String generatePath(String file) {
        if (cache != null) {
            return cache.generatePath(file);
        }
        return "";
    }

    @Override
    public final void setStatus(String file, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(file, progress, status);
        }
    }

    @Override
    public final void setStatus(String file, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(file,status);
        }
    }

    @Override
    public final void setPath(String file, String path) {
        if (cache != null) {
            cache.setPath(file,path);
        }
    }

    @Override
    public final void setDownloaded(String file, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(file,downloaded);
        }
    }

    final void saveCache(String filename) {
        // if no name is given, do nothing
        if (filename == null || filename.length() == 0)
            return;

        // if we have no cache, do nothing
        if (cache == null)
            return;

        // if a save of this file is already pending, do nothing
        if (filename.equals(pendingSaveFileName))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The field is typed as the AudioCacheStore interface, but the extra needs the Parcelable
        // AudioCacheMap. Every assignment to cache in this class uses an AudioCacheMap, which is
        // why the cast holds.
        saveIntent.putExtra("com.selvolor.allbirdsoundsready.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        saving = true;
        pendingSaveFileName = filename;
        startService(saveIntent);
    }

    final void loadCache(String filename) {
        // if no name is given, do nothing
        if (filename == null || filename.length() == 0)
            return;

        // if we have no cache, do nothing
        if (cache == null)
            return;

        // if a load of this file is already pending, do nothing
        if (filename.equals(pendingLoadFileName))
            return;

        // start the service to load the cache
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // The flags are set before the loader is started, so its broadcast can never arrive ahead
        // of the pending name it is matched against.
        loading = true;
        pendingLoadFileName = filename;
        startService(loadIntent);

        // clear the queued load if it is this one
        if (filename.equals(queuedLoadFileName)) {
            queuedLoadFileName = "";
        }
    }

    public final boolean deleteCachedFile(String file) {
        // Returns false without touching anything if there is no cache, the name is empty, the
        // device is offline, or the entry is not cached. From here on it returns true, even when
        // the stored path is empty and nothing is done.
        if (cache == null || file == null || file.length() == 0 || !ConnectivityCheck.isConnected() || !cache.isCached(file)) {
            return false;
        }

        final String uri = file;
        final String path = cache.getPath(file);

        if (path != null && path.length() > 0) {
            // build file object for delete
            File toDelete = new File(path);
            if (toDelete.exists()) {
                // build file delete task callback
                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        // This runs after the delete task finishes, not inside deleteCachedFile.
                        // The entry stays in the cache marked as not downloaded, with status READY
                        // rather than NONE.
                        if (deleted) {
                            // Mark it as no longer downloaded in the AudioCache
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);

                            // Notify our observers that the delete is done
                            Intent sent = new Intent();
                            sent.setAction(AudioCacheService_Deleted_Intent);
                            sent.addCategory(Intent.CATEGORY_DEFAULT);
                            sent.putExtra(EXTRA_FROM_URI, uri);
                            sent.putExtra(EXTRA_TO_PATH, path);
                            sendBroadcast(sent);
                        } else {
                            // Problems deleting this file: notify our observers
                            String msg = getString(R.string.unable_to_delete_file, path);

                            // Notify that we've run into a problem
                            Intent sent = new Intent();
                            sent.setAction(AudioCacheService_Error_Intent);
                            sent.addCategory(Intent.CATEGORY_DEFAULT);
                            sent.putExtra(EXTRA_ERROR_MESSAGE, msg);
                            sent.putExtra(EXTRA_FILE, uri);
                            sendBroadcast(sent);
                        }
                    }
                };

                // send over a file and wait for our callback when done
                FileDeleteTask task = new FileDeleteTask(callback);
                task.execute(path);
            } else {
                // File not found, just let the AudioCache know
                cache.setDownloaded(uri,false);
                cache.setStatus(uri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    final void broadcastCancelled(String file) {
        // Notify our observers that the save or load has been cancelled
        Intent sent = new Intent();
        sent.setAction(AudioCacheService_Cancelled_Intent);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        sent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(sent);
    }

    /**
     * Mirrors downloader progress into the cache status and rebroadcasts it under this service's
     * own action names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast was received: see if it from an action we are interested in.
            final String action = intent.getAction();

            if ("com.selvolor.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Download broadcasts only update uris that already have an entry in the cache.
                // Entries are created through download() before the downloader is started.
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                    // Notify our observers that file is being downloaded
                    Intent sent = new Intent();
                    sent.setAction(AudioCacheService_Downloading_Intent);
                    sent.addCategory(Intent.CATEGORY_DEFAULT);
                    sent.putExtra(EXTRA_FROM_URI, uri);
                    sent.putExtra(EXTRA_TO_PATH, path);
                    sendBroadcast(sent);
                }
            }

            // Downloaded event
            if ("com.selvolor.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setDownloaded(uri,true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay is taken from the downloader's broadcast, which echoes the flag
                    // download() sent, and defaults to false.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    // Notify our observers that download is complete
                    Intent sent = new Intent();
                    sent.setAction(AudioCacheService_Downloaded_Intent);
                    sent.addCategory(Intent.CATEGORY_DEFAULT);
                    sent.putExtra(EXTRA_FROM_URI, uri);
                    sent.putExtra(EXTRA_TO_PATH, path);
                    sent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(sent);
                }
            }
            else if ("com.selvolor.allbirdsoundsready.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancelled download only changes the status. Any observer learns of it through
                // the status listener, not a dedicated broadcast.
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.selvolor.allbirdsoundsready.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.contains(uri)) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null && msg.length() > 0) {
                        // Notify that we've run into a problem
                        Intent sent = new Intent();
                        sent.setAction(AudioCacheService_Error_Intent);
                        sent.addCategory(Intent.CATEGORY_DEFAULT);
                        sent.putExtra(EXTRA_ERROR_MESSAGE, msg);
                        sent.putExtra(EXTRA_FILE, uri);
                        sendBroadcast(sent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    AudioCacheStore cache = new AudioCacheMap();

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a receiver registered at run time can be given an export flag.
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Build a fresh audio source cache if there is none of our own yet
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change is both broadcast and passed to the bound listener, in that order.
        // The listener may be null when nothing has called setListener.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState status) {
                broadcastStatusChange(uri,status);
                if (listener != null) {
                    listener.onStatusChanged(uri,status);
                }
            }
        });

        // register for file download broadcast events
        if (fileDownloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selvolor.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.selvolor.allbirdsoundsready.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.selvolor.allbirdsoundsready.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.selvolor.allbirdsoundsready.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, broadcastFilter);
            }
        }

        // register for object saved broadcasts events
        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selvolor.allbirdsoundsready.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.selvolor.allbirdsoundsready.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.selvolor.allbirdsoundsready.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, broadcastFilter);
                // Pending state is reset when the receiver is registered, so a name left over from
                // an earlier registration can never match a new broadcast.
                saving = false;
                pendingSaveFileName = "";
            }
        }

        // register for object loader broadcast events
        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selvolor.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.selvolor.allbirdsoundsready.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.selvolor.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, broadcastFilter);
                loading = false;
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.selvolor.allbirdsoundsready.AudioCache.action.START")) {
        } else if (action.equals("com.selvolor.allbirdsoundsready.AudioCache.action.SAVE_CACHE")) {
            // get the name that was requested for saving
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // if no filename was given, use the default cache file name
            if (filename == null || filename.length() == 0) {
                // Save and load fall back to the same default name, so a default save can be read
                // back by a default load.
                filename = "com.selvolor.allbirdsoundsready_cache.dat";
            }
            // start the service to save the cache
            saveCache(filename);
        } else if (action.equals("com.selvolor.allbirdsoundsready.AudioCache.action.LOAD_CACHE")) {
            // get the name that was requested for loading
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // if no filename was given, use the default cache file name
            if (filename == null || filename.length() == 0) {
                filename = "com.selvolor.allbirdsoundsready_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.selvolor.allbirdsoundsready.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.selvolor.allbirdsoundsready.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra("com.selvolor.allbirdsoundsready.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overwrite, autoplay);
        } else if (action.equals("com.selvolor.allbirdsoundsready.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // unregister from the file download service
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unregister from the AudioCacheSaver service
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFileName = "";
        }

        // unregister from the AudioCacheLoader service
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFileName = "";
        }

        // call save to save the cache to disk before we unload the objects from memory
        saveCache(loadedFileName);

        // unregister our listener before clearing ourselves out
        if (cache != null) {
            // The listener is detached so that status changes from the map after destruction no
            // longer broadcast or call the bound listener.
            cache.setListener(null);
        }

        cache = null;
    }
}
