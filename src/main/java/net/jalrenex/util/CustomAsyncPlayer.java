/*
 * Plays one stream at a time through a MediaPlayer set up on a single worker thread. play and stop
 * only queue tasks, so the tasks run in call order, and a stop after a play releases that play's
 * player. The player field is shared by the worker and the MediaPlayer callbacks and is read or
 * changed only under the object's lock. Errors during set-up or while streaming end in
 * onCompletion(null), so completion listeners must accept a null player.
 */
package net.jalrenex.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Like android.media.AsyncPlayer: play and stop run in order on a worker thread. The two listeners are set on
 * the MediaPlayer; a stream that cannot be started or fails reports onCompletion(null).
 */
public class CustomAsyncPlayer {

    private final String tag;
    private final MediaPlayer.OnCompletionListener onCompletionListener;
    private final MediaPlayer.OnPreparedListener onPreparedListener;
    /**
     * One thread with an unbounded queue keeps the tasks in order; the thread ends after 5 s idle,
     * and a new one starts for the next task.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /** The current player; guarded by this. */
    private MediaPlayer player;

    public CustomAsyncPlayer(String tag, MediaPlayer.OnCompletionListener onCompletionListener,
            MediaPlayer.OnPreparedListener onPreparedListener) {
        this.tag = tag;
        this.onCompletionListener = onCompletionListener;
        this.onPreparedListener = onPreparedListener;
        worker.allowCoreThreadTimeOut(true);
    }

    /** Starts streaming uri, stopping whatever played before. */
    public void play(final Context context, final Uri uri, final boolean looping, final int stream) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                startSound(context, uri, looping, stream);
            }
        });
    }

    public void stop() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    private void startSound(Context context, Uri uri, boolean looping, int stream) {
        // The previous player is released first, so at most one player exists at a time.
        release();
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(stream);
            mp.setDataSource(context, uri);
            mp.setLooping(looping);
            mp.setOnCompletionListener(onCompletionListener);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer prepared) {
                    synchronized (CustomAsyncPlayer.this) {
                        // A player that was released or replaced before it became ready is not
                        // started; the check and start hold the same lock as release, so neither
                        // can slip between them.
                        if (prepared != player) {
                            return;
                        }
                        prepared.start();
                    }
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(prepared);
                    }
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer failed, int what, int extra) {
                    LogService.log(tag, "stream error " + what + "/" + extra);
                    failed();
                    // Returning true means MediaPlayer does not also call the completion listener,
                    // so failed() reports the end only once.
                    return true;
                }
            });
            synchronized (this) {
                // Set before prepareAsync so the onPrepared check already sees this player as the
                // current one.
                player = mp;
            }
            mp.prepareAsync();
        } catch (Exception e) {
            LogService.err(tag, "cannot play " + uri, e);
            synchronized (this) {
                // Cleared only if it is still this player, because the exception may come after
                // the assignment above.
                if (player == mp) {
                    player = null;
                }
            }
            mp.release();
            failed();
        }
    }

    private synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void failed() {
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(null);
        }
    }
}
