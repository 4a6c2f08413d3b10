/*
 * Page 0: the clock, status line, waveform, pulse and the record, stop and pause buttons, which
 * call MainActivity's onClickRecord, onClickStop and onClickPauseResume.
 */
package com.cyvania.vox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class RecorderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the views in MainActivity's fields, where updateRecordButtons and the other
        // update methods find them; each new view replaces the previous set.
        View view = inflater.inflate(R.layout.fragment_recorder, container, false);
        MainActivity activity = (MainActivity) getActivity();
        activity.recorderLayout = view.findViewById(R.id.layRecorder);
        activity.recordFab = view.findViewById(R.id.fabRecord);
        activity.stopFab = view.findViewById(R.id.fabStop);
        activity.pauseResumeFab = view.findViewById(R.id.fabPauseResume);
        activity.waveImage = view.findViewById(R.id.ivWave);
        activity.pulseImage = view.findViewById(R.id.ivPulse);
        activity.statusText = view.findViewById(R.id.tvStatus);
        activity.hoursText = view.findViewById(R.id.tvHours);
        activity.minutesText = view.findViewById(R.id.tvMinutes);
        activity.secondsText = view.findViewById(R.id.tvSeconds);
        // Called only after all fields are set, so the buttons match VoxApp.state on first
        // display.
        activity.updateRecordButtons();
        return view;
    }

    /**
     * Must run while attached, because getActivity() is null otherwise.
     */
    public void refreshRecorder() {
        ((MainActivity) getActivity()).updateRecordButtons();
    }
}
