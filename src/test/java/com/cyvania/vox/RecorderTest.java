/*
 * Tests the recorder page by feeding samples through a Microphone that the AudioRecord shadow
 * reads, then checking the state, the waveform bitmap and the written file. Native graphics mode
 * gives the waveform bitmap real pixels to compare by colour. ListenerService and RecorderService
 * read on their own threads. Microphone.feed blocks until the reader has taken each chunk and
 * asked again, so asserts after it see that chunk handled. record and afterClick clear
 * lastClickTime, because record and stop drop a tap within 1 s of the previous one.
 */
package com.cyvania.vox;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recorder page and its launch extras: ready mode, recording and its format. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderTest extends VoxTestCase {

    /**
     * Built with each test instance; its constructor makes it the AudioRecord source, so a test
     * reads only what it feeds.
     */
    Microphone microphone = new Microphone();

    /**
     * Scans every pixel for the exact colour of colorId. The tests expect blue in ready mode and
     * red once recorded levels are drawn.
     */
    boolean waveformShows(int colorId) {
        Bitmap bitmap = ((BitmapDrawable) activity.waveImage.getDrawable()).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == app.getColorCompat(colorId)) return true;
        return false;
    }

    /**
     * Taps record and clears the debounce while the click settles. It then builds RecorderService
     * from the start MainActivity asked for.
     */
    RecorderService record() {
        activity.onClickRecord(null);
        afterClick();
        return startService(RecorderService.class);
    }

    @Test
    public void readyModeDrawsTheMicrophoneInBlueUntilTheScreenIsLeft() throws Exception {
        launch(true);
        // A granted launch enters ready mode, state 1, where ListenerService shows the microphone
        // level.
        assertEquals(1, app.state);
        ListenerService listener = startService(ListenerService.class);
        // The largest sample, 16384, gives 16384 / 256 = 64, both as the current amplitude and as
        // the newest waveform entry.
        microphone.feed(16384, -100);
        assertEquals(64, app.amplitude);
        assertEquals(64, (int) app.amplitudes.get(app.amplitudes.size() - 1));
        tick();
        assertTrue(waveformShows(R.color.WaveFormBlue));
        assertFalse(waveformShows(R.color.WaveFormRed));

        // Pausing the activity leaves ready mode: state returns to 0 and the listener thread ends.
        controller.pause();
        assertEquals(0, app.state);
        assertFalse(listener.thread.isAlive());
    }

    @Test
    public void recordPauseResumeAndStopKeepTheSamplesHeardOutsideThePause() throws Exception {
        // Format 1 records WAV, so the file can be parsed byte by byte below.
        app.settings.recordingFormat = 1;
        launch(true);
        RecorderService recorder = record();
        assertEquals(2, app.state);
        // The recording notification opens the recorder and carries two actions, stop then
        // pause/resume.
        Notification notification = shadowOf(recorder).getLastForegroundNotification();
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("SHOW_RECORDER", false));
        assertTrue(shadowOf(notification.actions[0].actionIntent).getSavedIntent().getBooleanExtra("STOP_ACTION", false));
        assertTrue(shadowOf(notification.actions[1].actionIntent).getSavedIntent().getBooleanExtra("PAUSE_RESUME_ACTION", false));

        // Two samples heard while recording. The tick then draws them in red and fills the
        // free-space status and the clock.
        microphone.feed(1000, 2000);
        tick();
        assertTrue(waveformShows(R.color.WaveFormRed));
        assertTrue(activity.statusText.getText().toString().startsWith("Free: "));
        assertEquals("00", activity.minutesText.getText().toString());

        // Pause enters state 4, and the 3000 fed meanwhile must not reach the file. Resume returns
        // to state 2 and adds the pause's length to pausedTotal.
        activity.onClickPauseResume(null);
        idle(400);
        assertEquals(4, app.state);
        microphone.feed(3000);
        activity.onClickPauseResume(null);
        idle(400);
        assertEquals(2, app.state);
        assertTrue(app.pausedTotal > 0);
        microphone.feed(4000);

        // Stop returns to ready mode, ends the recorder thread and starts the listener again.
        // After 300 ms it opens the player on the new file.
        activity.onClickStop(null);
        afterClick();
        assertEquals(1, app.state);
        assertFalse(recorder.thread.isAlive());
        assertNotNull(started(ListenerService.class));
        idle(300);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(app.recordingFile.getPath(), app.currentPath);

        // The file is a 44-byte header plus three 16-bit samples, 50 bytes in all. The RIFF size
        // is 50 − 8 = 42 and the data size at offset 40 is 3 × 2 = 6. Then come 1000, 2000 and
        // 4000, without the paused 3000.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(app.recordingFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(50, wav.limit());
        assertEquals(0x46464952, wav.getInt(0)); // "RIFF"
        assertEquals(42, wav.getInt(4));
        assertEquals(VoxApp.SAMPLE_RATE, wav.getInt(24));
        assertEquals(6, wav.getInt(40));
        assertEquals(1000, wav.getShort(44));
        assertEquals(2000, wav.getShort(46));
        assertEquals(4000, wav.getShort(48));
    }

    @Test
    public void recordingIsRefusedUnderTheFreeSpaceFloor() {
        launch(true);
        // A floor of Long.MAX_VALUE free bytes can never be met, so record is refused with a toast
        // and no service start.
        app.settings.minFreeBytes = Long.MAX_VALUE;
        activity.onClickRecord(null);
        afterClick();
        assertEquals(1, app.state);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.not_enough_memory)));
        assertNull(started(RecorderService.class));
    }

    @Test
    public void runningOutOfSpaceStopsTheRecording() throws Exception {
        app.settings.recordingFormat = 1;
        launch(true);
        RecorderService recorder = record();
        activity.onClickStop(null);
        idle(400);
        assertEquals(2, app.state); // a stop within 1 s of the record tap is dropped
        // Raising the floor mid-recording makes the next chunk read set outOfMemory. The next
        // tick, with the debounce cleared, stops the recording, clears the flag and ends the
        // thread.
        app.settings.minFreeBytes = Long.MAX_VALUE;
        microphone.feed(1);
        assertTrue(app.outOfMemory);
        activity.lastClickTime = 0;
        tick();
        assertEquals(1, app.state);
        assertFalse(app.outOfMemory);
        assertFalse(recorder.thread.isAlive());
    }

    @Test
    public void wavChosenInSettingsIsKeptAcrossStartsAndRecorded() throws Exception {
        launch(true);
        // Opens Settings, where AAC is checked on a fresh launch, then picks WAV.
        activity.onClickSwipeRight(null);
        idle(0);
        assertEquals(R.id.rbAac, activity.settingsFragment.formatGroup.getCheckedRadioButtonId());
        activity.findViewById(R.id.rbWav).performClick();
        // Running app.onCreate again reloads the settings, so format 1 here shows the choice was
        // stored.
        app.onCreate();
        assertEquals(1, app.settings.recordingFormat);
        launch(true);
        record();
        assertTrue(app.recordingFile.getName().endsWith(".wav"));
        // Ends the recording so its thread does not run past the test.
        app.stopRecording();
    }

    @Test
    public void launchExtrasStartPauseAndStopARecording() throws Exception {
        app.settings.recordingFormat = 1;
        // START_RECORDING stays on the recorder page and starts recording after its delay.
        // afterClick clears the debounce, so the stop that follows is not dropped.
        launch(true, "START_RECORDING");
        idle(500);
        afterClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(2, app.state);
        startService(RecorderService.class);

        // The notification's pause action pauses (state 4), clears fromNotification and sends the
        // task to the back. Its stop action then returns to ready mode.
        controller.newIntent(intent("SHOW_RECORDER", "PAUSE_RESUME_ACTION"));
        idle(500);
        afterClick();
        assertEquals(4, app.state);
        assertFalse(app.fromNotification);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        controller.newIntent(intent("SHOW_RECORDER", "STOP_ACTION"));
        idle(500);
        afterClick();
        assertEquals(1, app.state);
    }
}
