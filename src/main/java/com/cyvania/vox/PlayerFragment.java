/*
 * Page 1: the list of recordings and the player's controls, which call MainActivity's onClickPlay,
 * onClickPause, onClickPrev and onClickNext; its two side buttons open the other pages.
 */
package com.cyvania.vox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

/**
 * Every view is stored in a MainActivity field, so MainActivity's update methods reach the views
 * of the latest onCreateView; a recreated view replaces the old ones.
 */
public class PlayerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        // Final so the click listener below can capture it; the host must be MainActivity or the
        // cast throws.
        final MainActivity activity = (MainActivity) getActivity();
        activity.playerLayout = view.findViewById(R.id.layPlayer);
        activity.playImageButton = view.findViewById(R.id.btnPlay);
        activity.pauseImageButton = view.findViewById(R.id.btnPause);
        activity.prevButton = view.findViewById(R.id.btnPrev);
        activity.nextButton = view.findViewById(R.id.btnNext);
        activity.progressSeekBar = view.findViewById(R.id.sbProgress);
        activity.currentTimeText = view.findViewById(R.id.tvCurrentTime);
        activity.remainingTimeText = view.findViewById(R.id.tvRemainingTime);
        activity.recordingList = view.findViewById(R.id.lvRecordings);
        activity.recordingAdapter = new RecordingListAdapter(activity);
        activity.recordingList.setAdapter(activity.recordingAdapter);
        // A tapped row is selected and played from its start.
        activity.recordingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // position indexes voxApp.recordings, the list the adapter draws rows from, and
                // selectRecording resets position to 0.
                activity.voxApp.selectRecording(activity.voxApp.recordings.get(position).path);
                activity.onClickPlay(null);
            }
        });
        // Runs after every field is assigned, so the new controls show the current state at once.
        activity.updatePlayerUi();
        return view;
    }

    /**
     * Needs the fragment attached, since getActivity() is null otherwise; it redraws the controls,
     * then scrolls the list to the playing row.
     */
    public void refreshPlayer() {
        MainActivity activity = (MainActivity) getActivity();
        activity.updatePlayerUi();
        activity.scrollListToPlaying();
    }

    /**
     * The adapter reads voxApp.recordings on each call, so notifying it is enough after that list
     * changes.
     */
    public void reloadList() {
        ((MainActivity) getActivity()).recordingAdapter.notifyDataSetChanged();
    }
}
