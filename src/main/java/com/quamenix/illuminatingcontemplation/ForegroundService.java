/*
 * Runs playback as a foreground service. Each start command posts a low-importance notification,
 * builds an ExoPlayer, publishes it through MainActivity.player, and streams
 * MainActivity.audioUrlDomain plus MainActivity.SONG. A player listener sends a local broadcast
 * once the player is ready. When a track ends, the listener advances MainActivity's shared
 * position, song and page, then plays again. Destroying the service releases the player and clears
 * the shared reference.
 */
package com.quamenix.illuminatingcontemplation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/** Plays MainActivity.SONG in the foreground, then the songs after it in MainActivity.items. */
public class ForegroundService extends Service {

    static final String CHANNEL_ID = "ForegroundServiceChannel";

    private SimpleExoPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName("Playback").build());
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(intent.getStringExtra("inputExtra"))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .build());

        player = new SimpleExoPlayer.Builder(this).build();
        MainActivity.player = player;
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    LocalBroadcastManager.getInstance(ForegroundService.this)
                            .sendBroadcast(new Intent("com.osmosis.buffer_stop"));
                } else if (state == Player.STATE_ENDED) {
                    playNext();
                }
            }
        });
        play();
        return START_NOT_STICKY;
    }

    private void play() {
        player.setMediaItem(MediaItem.fromUri(MainActivity.audioUrlDomain + MainActivity.SONG));
        player.prepare();
        player.play();
    }

    private void playNext() {
        int next = MainActivity.musicListPosition + 1;
        // With three songs at position 2, next is 3; looping wraps it to 0, and otherwise the
        // check below stops the service. With an empty list even the wrapped 0 is out of range, so
        // the service stops as well.
        if (next >= MainActivity.items.size() && MainActivity.shouldLoopList) {
            next = 0;
        }
        if (next >= MainActivity.items.size()) {
            stopSelf();
            return;
        }
        MainActivity.musicListPosition = next;
        // play() builds its URI from MainActivity.SONG, so the field must be updated before play()
        // is called.
        MainActivity.SONG = MainActivity.items.get(next);
        MainActivity.musicInfoJsonToLayout(MainActivity.SONG);
        play();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            // Cleared so the static field never points at a released player.
            MainActivity.player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
