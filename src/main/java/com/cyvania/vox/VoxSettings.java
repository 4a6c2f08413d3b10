/*
 * The app's settings: the recording format chosen on the Settings page, kept in SharedPreferences
 * across launches, the free space below which the recorder refuses to go on, and the prompt rules
 * handed to the kernel's PromptHelper.
 */
package com.cyvania.vox;

import android.content.Context;
import android.content.SharedPreferences;

public class VoxSettings {

    /**
     * 1 records 16-bit mono WAV from AudioRecord, 0 records AAC into .m4a with MediaRecorder.
     */
    public int recordingFormat;
    public long minFreeBytes = 1024 * 1024;
    public String promptConfig = "";
    SharedPreferences prefs;

    public VoxSettings(Context context) {
        prefs = context.getSharedPreferences("vox_settings", Context.MODE_PRIVATE);
        recordingFormat = prefs.getInt("recordingFormat", 0);
    }

    public void save() {
        prefs.edit().putInt("recordingFormat", recordingFormat).apply();
    }
}
