/*
 * The rows of the Player page, one a recording of VoxApp.recordings: its name and duration, the
 * selected one marked, and a Ringtone button that asks to make it the phone's ringtone.
 */
package com.cyvania.vox;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class RecordingListAdapter extends BaseAdapter {

    /**
     * Rows are read live from activity.voxApp.recordings, with no copy of the list.
     */
    MainActivity activity;

    public RecordingListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Counted on each call, so notifyDataSetChanged is enough after the list changes.
        return activity.voxApp.recordings.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.voxApp.recordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused, so every part of it is set again below.
        if (view == null) view = activity.getLayoutInflater().inflate(R.layout.recording_row, parent, false);
        final RecordingItem item = activity.voxApp.recordings.get(position);
        ((TextView) view.findViewById(R.id.tvRowName)).setText(item.name);
        ((TextView) view.findViewById(R.id.tvRowDuration)).setText(RecordingItem.formatDuration(item.duration));
        // Rows other than the selected one are reset to transparent, so a recycled row loses an
        // old highlight.
        view.setBackgroundColor(item.path.equals(activity.voxApp.currentPath) ? 0x331E88E5 : Color.TRANSPARENT);
        // Replaced on each bind, so the listener captures this row's item and not a recycled
        // one's.
        view.findViewById(R.id.btnRowRingtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in VoxApp across the request; WriteSettingsHelper.apply clears it after
                // setting the ringtone.
                activity.voxApp.pendingSettingsItem = item;
                activity.requestWriteSettings();
            }
        });
        return view;
    }
}
