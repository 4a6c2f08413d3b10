/*
 * Records a new, time-named file into the recordings folder in the foreground, in the format of
 * settings.recordingFormat: 1 writes 16-bit mono PCM WAV from AudioRecord, skipping what is heard
 * while state is 4, and completes its header on stop; 0 records AAC into .m4a with the
 * MediaRecorder kept in VoxApp.recorder, which MainActivity pauses and resumes. Its thread runs as
 * ListenerService's does; every read moves the recording clock, adds a red bar and checks the free
 * space.
 */
package com.cyvania.vox;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecorderService extends ListenerService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        voxApp = (VoxApp) getApplication();
        startForeground(1, voxApp.notification(R.string.recording, "SHOW_RECORDER", 1)
                .addAction(0, getString(R.string.stop), voxApp.openIntent("SHOW_RECORDER", "STOP_ACTION", 2))
                .addAction(0, getString(R.string.pause), voxApp.openIntent("SHOW_RECORDER", "PAUSE_RESUME_ACTION", 3))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void begin() {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        voxApp.recordingFile = new File(voxApp.getRecordingsDir(), name + (voxApp.settings.recordingFormat == 1 ? ".wav" : ".m4a"));
        voxApp.recorderService = this;
    }

    @Override
    public void run() {
        try {
            if (voxApp.settings.recordingFormat == 1) recordWav(voxApp.recordingFile);
            else recordAac(voxApp.recordingFile);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    void recordWav(File file) throws Exception {
        AudioRecord audio = voxApp.openMicrophone();
        short[] samples = new short[2048];
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.write(new byte[44]);
        while (running) {
            int count = audio.read(samples, 0, samples.length);
            if (count <= 0) continue;
            if (voxApp.state == 2) {
                bytes.clear();
                bytes.asShortBuffer().put(samples, 0, count);
                out.write(bytes.array(), 0, count * 2);
            }
            update(VoxApp.peak(samples, count));
        }
        audio.stop();
        audio.release();

        // The RIFF header, now that the size of the data is known.
        int data = (int) out.length() - 44;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(VoxApp.SAMPLE_RATE).putInt(VoxApp.SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        out.seek(0);
        out.write(header.array());
        out.close();
    }

    void recordAac(File file) throws Exception {
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(file.getPath());
        recorder.prepare();
        recorder.start();
        voxApp.recorder = recorder;
        while (running) {
            Thread.sleep(100);
            update(recorder.getMaxAmplitude());
        }
        voxApp.recorder = null;
        recorder.stop();
        recorder.release();
    }

    /**
     * After each read: the clock, the level (or the blinking pause button) and the free space.
     */
    void update(int peak) {
        long now = System.currentTimeMillis();
        if (voxApp.recordStartTime == 0) voxApp.recordStartTime = now;
        voxApp.recordUpdateTime = now;
        if (voxApp.state == 4) voxApp.pauseBlink = (now / 500) % 2 == 0;
        else voxApp.addLevel(peak, true);
        voxApp.updateSizes();
        if (voxApp.freeBytes < voxApp.settings.minFreeBytes) voxApp.outOfMemory = true;
    }

    /**
     * Stops recording, waits until the file is complete and leaves the foreground.
     */
    @Override
    void finish() {
        super.finish();
        stopForeground(true);
        stopSelf();
    }
}
