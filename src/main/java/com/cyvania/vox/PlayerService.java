/*
 * Plays the selected recording in the foreground from VoxApp.position and, while it plays, keeps
 * VoxApp.position and duration current for MainActivity's refresh timer. It is VoxApp.player while
 * it runs; at the end of the file position is set to duration, state to 0 and the service stops.
 */
package com.cyvania.vox;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener {

    VoxApp voxApp;
    MediaPlayer mediaPlayer;
    final Handler handler = new Handler();
    final Runnable tracker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return;
            voxApp.position = mediaPlayer.getCurrentPosition();
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        voxApp = (VoxApp) getApplication();
        voxApp.player = this;
        startForeground(4, voxApp.notification(R.string.playing, "SHOW_PLAYER", 4)
                .addAction(0, getString(R.string.pause), voxApp.openIntent("SHOW_PLAYER", "STOP_ACTION", 5))
                .build());
        play(voxApp.currentPath);
        return START_NOT_STICKY;
    }

    public void play(String path) {
        release();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(this);
            voxApp.duration = mediaPlayer.getDuration();
            mediaPlayer.seekTo(voxApp.position);
            mediaPlayer.start();
            handler.post(tracker);
        }
        catch (Exception e) {
            e.printStackTrace();
            voxApp.state = 0;
            stop();
        }
    }

    public void seekTo(int ms) {
        if (mediaPlayer != null) mediaPlayer.seekTo(ms);
    }

    /**
     * Stops playing and keeps the position, so the next play goes on from there.
     */
    public void pause() {
        if (mediaPlayer != null) voxApp.position = mediaPlayer.getCurrentPosition();
        stop();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        voxApp.position = voxApp.duration;
        voxApp.state = 0;
        stop();
    }

    void stop() {
        release();
        voxApp.player = null;
        stopForeground(true);
        stopSelf();
    }

    void release() {
        handler.removeCallbacks(tracker);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
