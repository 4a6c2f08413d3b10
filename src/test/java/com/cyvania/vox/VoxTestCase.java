/*
 * What the tests share: MainActivity launched under Robolectric as the launcher starts it, the
 * main looper moved on by hand, recordings with the media facts the shadows need, and a microphone
 * that hands over the samples a test feeds it.
 */
package com.cyvania.vox;

import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class VoxTestCase {

    VoxApp app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpApp() {
        app = (VoxApp) RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity with the given true extras; its refresh timer is ticked by hand. */
    MainActivity launch(boolean granted, String... extras) {
        return launch(granted, intent(extras));
    }

    MainActivity launch(boolean granted, Intent intent) {
        if (granted) shadowOf(app).grantPermissions(VoxApp.PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        activity.stopRefreshTimer();
        idle(0);
        return activity;
    }

    Intent intent(String... extras) {
        Intent intent = new Intent(app, MainActivity.class);
        for (String extra : extras) intent.putExtra(extra, true);
        return intent;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One refresh tick of those that also update the buttons and clock. */
    void tick() {
        activity.tickCount = 0;
        activity.new RefreshTimerTask().run();
        idle(0);
    }

    /** Lets a button's click animation end, past the 1 s debounce of record and stop. */
    void afterClick() {
        activity.lastClickTime = 0;
        idle(400);
    }

    /** The last start of that service that MainActivity asked for, or null. */
    Intent started(Class<?> service) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName())) found = intent;
        return found;
    }

    /** Creates and starts the service as the system would for MainActivity's last start of it. */
    <T extends Service> T startService(Class<T> service) {
        return Robolectric.buildService(service, started(service)).create().startCommand(0, 1).get();
    }

    String addRecording(String name, int duration) throws Exception {
        File file = new File(app.getRecordingsDir(), name);
        file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return file.getPath();
    }

    /** A microphone whose reads return the chunks fed to it, and nothing in between. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final LinkedBlockingQueue<short[]> chunks = new LinkedBlockingQueue<>();
        volatile int reads;

        Microphone() {
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
            reads++;
            try {
                short[] chunk = chunks.poll(10, TimeUnit.MILLISECONDS);
                if (chunk == null) return 0;
                System.arraycopy(chunk, 0, audioData, offset, chunk.length);
                return chunk.length;
            }
            catch (InterruptedException e) { return 0; }
        }

        /** Feeds a chunk and waits until the reader has handled it and reads again. */
        void feed(int... samples) throws InterruptedException {
            short[] chunk = new short[samples.length];
            for (int i = 0; i < samples.length; i++) chunk[i] = (short) samples[i];
            chunks.add(chunk);
            while (!chunks.isEmpty()) Thread.sleep(1);
            int read = reads;
            while (reads == read) Thread.sleep(1);
        }
    }
}
