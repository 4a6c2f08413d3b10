/*
 * Tests the VoxApp and RecordingItem helpers the pages depend on: time and size formatting, the
 * bounded waveform history, the recording clock, and how the current selection falls back. Most
 * tests call app methods directly. The clock test launches only to reach the activity's text
 * views.
 */
package com.cyvania.vox;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** The rules the pages rest on: short formats, the waveform row, the recording clock, the selection. */
public class VoxAppTest extends VoxTestCase {

    @Test
    public void durationsAndSizesAreShort() {
        // Durations print as m:ss, with a leading minus when negative. Sizes switch units at
        // powers of 1024: 1572864 / 1048576 = 1.5 MB.
        assertEquals("0:00", RecordingItem.formatDuration(0));
        assertEquals("1:05", RecordingItem.formatDuration(65000));
        assertEquals("-0:05", RecordingItem.formatDuration(-5000));
        assertEquals("512 B", VoxApp.formatSize(512));
        assertEquals("1.0 KB", VoxApp.formatSize(1024));
        assertEquals("1.5 MB", VoxApp.formatSize(1572864));
    }

    @Test
    public void waveformRowKeepsTheNewestLevelsWithTheirRecordedFlag() {
        app.waveformWidth = 60; // a bar and its gap take (1 * 2 + 1) * 2 = 6 pixels: 10 bars
        // Level i is i × 2560, which is i × 10 after dividing by 256. Only the newest 10 stay, i =
        // 2 to 11. Index 0 (i = 2, level 20, recorded) reads back as 1020, while index 9 (i = 11,
        // level 110, not recorded) reads 110; min and max report 20 and 110.
        for (int i = 0; i < 12; i++) app.addLevel(i * 2560, i % 2 == 0);
        assertEquals(10, app.amplitudes.size());
        assertEquals(1020, (int) app.amplitudes.get(0));
        assertEquals(110, (int) app.amplitudes.get(9));
        assertEquals(110, app.amplitude);
        assertEquals(20, app.getAmplitudeMin());
        assertEquals(110, app.getAmplitudeMax());

        app.amplitudes.clear();
        // 32767 / 256 gives 127 and 1280 / 256 gives 5.
        app.addLevel(32767, true);
        app.addLevel(1280, false);
        assertEquals(127, app.getAmplitudeMax());
        assertEquals(5, app.getAmplitudeMin());
        app.amplitudes.remove(0);
        assertEquals(37, app.getAmplitudeMax());
    }

    @Test
    public void recordingClockLeavesOutPausesAndFreezesWhilePaused() {
        launch(true);
        app.state = 2;
        // Elapsed is recordUpdateTime − recordStartTime − pausedTotal = 3725000 ms, which is 1 h 2
        // min 5 s.
        app.recordStartTime = 1000;
        app.pausedTotal = 3500;
        app.recordUpdateTime = 1000 + 3500 + 3725000;
        activity.updateTimeDisplay();
        assertEquals("1:02:05", activity.hoursText.getText() + ":" + activity.minutesText.getText() + ":" + activity.secondsText.getText());

        // In state 4 the clock shows pausedElapsed instead: 65000 ms is 0:01:05.
        app.state = 4;
        app.pausedElapsed = 65000;
        activity.updateTimeDisplay();
        assertEquals("0:01:05", activity.hoursText.getText() + ":" + activity.minutesText.getText() + ":" + activity.secondsText.getText());
    }

    @Test
    public void selectionFallsBackToTheFirstRecordingWhenItsFileIsGone() throws Exception {
        String a = addRecording("a.wav", 1000), b = addRecording("b.m4a", 2000);
        // A non-audio file in the directory is left out, so only two recordings load.
        new File(app.getRecordingsDir(), "notes.txt").createNewFile();
        app.loadRecordings();
        assertEquals(2, app.recordings.size());
        app.selectRecording(b);
        assertEquals(1, app.getCurrentIndex());
        assertEquals(2000, app.duration);
        app.refreshRecordings();
        assertEquals(b, app.currentPath);

        // With b's file gone, refreshing falls back to the first recording. With no recordings
        // left, the path becomes empty and the duration 0.
        new File(b).delete();
        app.loadRecordings();
        app.refreshRecordings();
        assertEquals(a, app.currentPath);
        assertEquals(1000, app.duration);

        new File(a).delete();
        app.loadRecordings();
        app.refreshRecordings();
        assertEquals("", app.currentPath);
        assertEquals(0, app.duration);
    }
}
