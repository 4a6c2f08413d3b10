/*
 * Makes a recording the phone's default ringtone, once the app may write system settings.
 */
package com.cyvania.vox;

import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;

public class WriteSettingsHelper {

    VoxApp voxApp;
    MainActivity activity;

    public WriteSettingsHelper(VoxApp voxApp, MainActivity activity) {
        this.voxApp = voxApp;
        this.activity = activity;
    }

    public void apply(RecordingItem item) {
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, Uri.fromFile(new File(item.path)));
        voxApp.showInfo(R.string.ringtone_set);
        voxApp.pendingSettingsItem = null;
    }
}
