/*
 * Plays a Playlist one track at a time through a MediaPlayer made anew for each track. Start
 * intents carry the play, pause, stop, previous and next actions, and the playlist is handed over
 * through setPlaylist. playCurrent releases the old player, sets the data source and prepares
 * asynchronously; onPrepared, onCompletion and onError carry on from there. The state field
 * changes only in setState, which mirrors it into the playlist and broadcasts it with the player
 * type.
 */
package com.selvolor.allbirdsoundsready;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed with a MediaPlayer: asset tracks from the app's
 * assets (under the list's folder when it has one), files and remote tracks by their URI. It is
 * driven by the intents of its getXxxAction methods and reports through broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.selvolor.allbirdsoundsready.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.selvolor.allbirdsoundsready.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.selvolor.allbirdsoundsready.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.selvolor.allbirdsoundsready.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.selvolor.allbirdsoundsready.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.selvolor.allbirdsoundsready.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.selvolor.allbirdsoundsready.extra.PLAYER_TYPE";

    /**
     * How many tracks the player has moved on through since the list was last handed over.
     */
    public int orderPosition;

    /**
     * Play, previous and next do nothing while this is null; pause and stop still work.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next release; position, duration and seek check it so
     * they never touch a player that is missing or still preparing.
     */
    private boolean prepared;
    /**
     * Read by onPrepared to decide whether the prepared track starts or stays paused.
     */
    private boolean playWhenReady;
    private AudioItem currentItem;
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // A start intent without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Resumes in place only when paused after preparing and the request names no track
            // (-1) or the current one. For example, paused on index 2, PLAY with 2 resumes, while
            // PLAY with 3 starts track 3 from the beginning.
            if (state == PlayerState.Paused && prepared && playlist != null
                    && (index == -1 || index == playlist.currentIndex())) {
                playWhenReady = true;
                player.start();
                setState(PlayerState.Playing);
            } else if (playlist != null) {
                // An index the list accepts is jumped to; otherwise, if the current index is not
                // valid, the list is advanced once as a manual step before playing.
                if (playlist.isValidIndex(index)) {
                    playlist.setIndex(index);
                } else if (!playlist.isValidIndex(playlist.currentIndex())) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                playCurrent();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Cleared even while preparing, so onPrepared then leaves the track paused instead of
            // starting it.
            playWhenReady = false;
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false the current track is not replayed.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void playCurrent() {
        // The old player is released first, so at most one MediaPlayer is held at a time.
        release();
        AudioItem item = playlist != null ? playlist.currentItem() : null;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        currentItem = item;
        playWhenReady = true;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks open from the app's assets under the playlist's folder; every other
                // kind goes to setDataSource as a parsed URI.
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource has
                    // returned.
                    fd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing and the track-change broadcasts go out before prepareAsync, so receivers
            // learn the new title while it loads.
            setState(PlayerState.Preparing);
            broadcast(new Intent("com.selvolor.allbirdsoundsready.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("com.selvolor.allbirdsoundsready.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.selvolor.allbirdsoundsready.extra.NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An asset that cannot be opened or a rejected data source ends in fail, which stops
            // and broadcasts the error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Counted before advancing, even when the list ends and playback stops.
        orderPosition++;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * The current track cannot be played: the player stops and says so.
     */
    private void fail() {
        // Uses the field, not getCurrentItem, which yields null once stopped.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent("com.selvolor.allbirdsoundsready.broadcast.ERROR")
                .putExtra("com.selvolor.allbirdsoundsready.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play, title)));
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when no player existed, so the position and duration getters answer -1
        // afterwards.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.selvolor.allbirdsoundsready.broadcast.STATE_CHANGED")
                .putExtra("com.selvolor.allbirdsoundsready.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a track that finishes preparing starts at once; a play request sets it.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * Position in the current track in milliseconds, -1 when none is loaded.
     */
    public int getCurrentPosition() {
        // Before onPrepared this gives -1 instead of asking a player that is still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in milliseconds, -1 when none is loaded.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // The broadcast carries the requested position, not the one the player settles on.
            player.seekTo(millis);
            broadcast(new Intent("com.selvolor.allbirdsoundsready.broadcast.POSITION_CHANGED")
                    .putExtra("com.selvolor.allbirdsoundsready.extra.SEEK_POSITION", millis));
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The current track comes over the network.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Download and live-stream tracks count as streaming; asset and file tracks do not.
        return item != null && (item.isDownloadable() || item.stream.isLive());
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    /**
     * The track the player holds, null while stopped.
     */
    public AudioItem getCurrentItem() {
        // currentItem itself survives a stop; only this getter hides it.
        return state != PlayerState.Stopped ? currentItem : null;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // Without a playlist the defaults are sequential order and repeat off.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * The action strings are private, so clients build start intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
