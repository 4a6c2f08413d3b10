/*
 * The state that MainActivity, its pages and the services share: state (0 idle, 1 ready to record,
 * 2 recording, 3 playing, 4 recording paused), the settings, the recordings and the selected one,
 * the waveform levels, the recording clock and sizes, and the running services. The services write
 * it and MainActivity's refresh timer reads it back.
 */
package com.cyvania.vox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cyvania.kernel.InterstitialHelper;
import com.cyvania.kernel.PermissionListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VoxApp extends Application {

    public static final int SAMPLE_RATE = 44100;

    public volatile int state = 0;
    public VoxSettings settings;
    public MainActivity activity;
    public boolean activityVisible, fromNotification;
    public volatile boolean outOfMemory, pauseBlink;

    public final List<RecordingItem> recordings = new ArrayList<>();
    /**
     * The selected recording; duration and position are in ms.
     */
    public String currentPath = "";
    public int duration, position;

    /**
     * Bar levels 0..127, oldest first; a level taken while recording is stored +1000 so it draws
     * red. amplitude is the latest level.
     */
    public final List<Integer> amplitudes = Collections.synchronizedList(new ArrayList<Integer>());
    public volatile int amplitude;
    public int barUnit = 1, barWidth = 2, waveformWidth;

    public volatile long recordStartTime, recordUpdateTime;
    public long pauseStartTime, pausedTotal, pausedElapsed, recordedBytes, freeBytes;
    /**
     * The file being recorded, and once stopped the one the recorder finished last.
     */
    File recordingFile;

    public MediaRecorder recorder;
    public PlayerService player;
    RecorderService recorderService;
    ListenerService listener;

    public int writeSettingsAttempts = 0;
    public RecordingItem pendingSettingsItem;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new VoxSettings(this);
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void onVisibilityChanged() {
        if (!activityVisible && state == 1) stopListening();
    }

    public String str(int id) {
        return getString(id);
    }

    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public int getColorCompat(int id) {
        return ContextCompat.getColor(this, id);
    }

    // Recordings ----------------------------------------------------------------------------------

    public File getRecordingsDir() {
        return getExternalFilesDir("Recordings");
    }

    public void loadRecordings() {
        recordings.clear();
        File[] files = getRecordingsDir().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files)
                if (file.getName().endsWith(".wav") || file.getName().endsWith(".m4a"))
                    recordings.add(new RecordingItem(file.getPath()));
        }
        updateSizes();
    }

    /**
     * Keeps the selection valid: a current path that is no longer listed falls back to the first
     * recording, or to none.
     */
    public void refreshRecordings() {
        if (indexOfRecording(currentPath) < 0)
            selectRecording(recordings.size() > 0 ? recordings.get(0).path : "");
    }

    public void selectRecording(String path) {
        int index = indexOfRecording(path);
        currentPath = path;
        duration = index < 0 ? 0 : recordings.get(index).duration;
        position = 0;
    }

    public int indexOfRecording(String path) {
        for (int i = 0; i < recordings.size(); i++)
            if (recordings.get(i).path.equals(path)) return i;
        return -1;
    }

    public int getCurrentIndex() {
        return indexOfRecording(currentPath);
    }

    public String getLastRecordingPath() {
        return recordingFile == null ? null : recordingFile.getPath();
    }

    public void registerRecording(String path) {
        MediaScannerConnection.scanFile(this, new String[] {path}, null, null);
    }

    /**
     * Gives a short size: 512 is "512 B", 1,572,864 is "1.5 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    // Waveform and recording clock ----------------------------------------------------------------

    /**
     * The loudest of the first count samples, 0..32767.
     */
    public static int peak(short[] samples, int count) {
        int peak = 0;
        for (int i = 0; i < count; i++) peak = Math.max(peak, Math.abs((int) samples[i]));
        return Math.min(peak, 32767);
    }

    /**
     * Stores a peak (0..32767) as a level 0..127, +1000 when recorded, and drops the oldest levels
     * once the row of bars is wider than the waveform.
     */
    public void addLevel(int peak, boolean recorded) {
        amplitude = peak / 256;
        amplitudes.add(recorded ? amplitude + 1000 : amplitude);
        while (amplitudes.size() > waveformWidth / ((barUnit * barWidth + 1) * 2)) amplitudes.remove(0);
    }

    /**
     * The loudest stored level, and at least 32 over the quietest, so a quiet room keeps short bars.
     */
    public int getAmplitudeMax() {
        int max = 0;
        synchronized (amplitudes) {
            for (int level : amplitudes) max = Math.max(max, level % 1000);
        }
        return Math.max(max, getAmplitudeMin() + 32);
    }

    public int getAmplitudeMin() {
        int min = 127;
        synchronized (amplitudes) {
            for (int level : amplitudes) min = Math.min(min, level % 1000);
        }
        return min;
    }

    /**
     * The time recorded so far, less the pauses that are over.
     */
    public long getRecordingMillis() {
        return recordUpdateTime - recordStartTime - pausedTotal;
    }

    public void updateSizes() {
        recordedBytes = recordingFile == null ? 0 : recordingFile.length();
        freeBytes = getRecordingsDir().getUsableSpace();
    }

    // Services ------------------------------------------------------------------------------------

    AudioRecord openMicrophone() {
        AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audio.startRecording();
        return audio;
    }

    public void stopListening() {
        if (listener != null) listener.finish();
        listener = null;
    }

    public void stopRecording() {
        if (recorderService != null) recorderService.finish();
        recorderService = null;
    }

    public void pausePlayback() {
        if (player != null) player.pause();
    }

    /**
     * A notification of the foreground services; a tap opens MainActivity with the extra page set.
     */
    NotificationCompat.Builder notification(int title, String page, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("vox", str(R.string.vox_app_name), NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, "vox")
                .setSmallIcon(R.drawable.ic_tab_rec)
                .setContentTitle(str(title))
                .setContentIntent(openIntent(page, null, requestCode));
    }

    /**
     * Opens MainActivity with the page extra and, when given, the action extra; each distinct
     * intent needs its own request code.
     */
    PendingIntent openIntent(String page, String action, int requestCode) {
        Intent intent = new Intent(this, MainActivity.class).putExtra(page, true);
        if (action != null) intent.putExtra(action, true);
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Puts the activity back when it was opened from a notification only for its action.
     */
    public void afterNotificationAction() {
        if (fromNotification && activity != null) activity.moveTaskToBack(true);
        fromNotification = false;
    }

    // Messages, dialogs and permissions -----------------------------------------------------------

    public void showWarning(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showNotice(int id) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }

    public void showInfo(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    public void showDialog(String message, Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, listener).show();
    }

    static final String[] PERMISSIONS = {android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public boolean hasPermissions() {
        for (String permission : PERMISSIONS)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Requests the permissions; the activity's onRequestPermissionsResult hands the answer to the
     * listener.
     */
    public void askForPermissions(String[] permissions, PermissionListener listener, Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * While the system would still ask, the dialog explains and asks again with the same request
     * code; once it no longer asks, it tells where to allow them and opens the app's details.
     */
    public void showPermissionsDeniedDialog(final String[] permissions, String title, String rationale,
                                            String settingsHint, final Activity activity, final int requestCode) {
        boolean canAsk = false;
        for (String permission : permissions)
            canAsk |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
        if (canAsk)
            builder.setMessage(rationale).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            });
        else
            builder.setMessage(settingsHint).setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                }
            });
        builder.show();
    }

    public void onPermissionsGranted() {
        loadRecordings();
    }

    // Ads -----------------------------------------------------------------------------------------

    public void loadBanner(int layoutId, String adUnitId, AdView banner, Activity activity) {
        if (banner == null) banner = new AdView(activity);
        banner.setAdUnitId(adUnitId);
        ViewGroup layout = activity.findViewById(layoutId);
        layout.removeAllViews();
        layout.addView(banner);
    }

    public void loadInterstitial(int adUnitId, VoxSettings settings) {
        InterstitialHelper.prepare(this, settings).load(str(adUnitId));
    }

    public void showInterstitial(VoxSettings settings, final MainActivity activity) {
        new InterstitialHelper().show(activity, this, settings, new InterstitialHelper.Callback() {
            @Override
            public void onClosed() {
                activity.onInterstitialClosed();
            }
        });
    }
}
