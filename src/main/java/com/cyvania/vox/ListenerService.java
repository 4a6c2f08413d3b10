/*
 * Ready mode: while state is 1 it listens to the microphone and feeds each read's level to the
 * waveform as a blue bar. It ends on VoxApp.stopListening or once state leaves 1.
 */
package com.cyvania.vox;

import android.app.Service;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.IBinder;

public class ListenerService extends Service implements Runnable {

    VoxApp voxApp;
    Thread thread;
    volatile boolean running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        voxApp = (VoxApp) getApplication();
        if (thread == null || !thread.isAlive()) {
            begin();
            running = true;
            thread = new Thread(this);
            thread.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs before the thread starts.
     */
    void begin() {
        voxApp.listener = this;
    }

    @Override
    public void run() {
        AudioRecord audio = voxApp.openMicrophone();
        short[] samples = new short[2048];
        while (running && voxApp.state == 1) {
            int count = audio.read(samples, 0, samples.length);
            if (count > 0) voxApp.addLevel(VoxApp.peak(samples, count), false);
        }
        audio.stop();
        audio.release();
        stopSelf();
    }

    /**
     * Stops listening and waits until the microphone is released.
     */
    void finish() {
        running = false;
        try { thread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
