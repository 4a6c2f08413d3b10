/*
 * One audio file of the recordings folder, with its duration in ms as the media framework reads it
 * (0 when it can't be read).
 */
package com.cyvania.vox;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Locale;

public class RecordingItem {

    public String path, name;
    public int duration;

    public RecordingItem(String path) {
        this.path = path;
        name = new File(path).getName();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Gives m:ss, so 65,000 ms is "1:05"; a negative value keeps its minus sign: -5,000 is "-0:05".
     */
    public static String formatDuration(int ms) {
        int sec = Math.abs(ms) / 1000;
        return String.format(Locale.US, "%s%d:%02d", ms < 0 ? "-" : "", sec / 60, sec % 60);
    }
}
