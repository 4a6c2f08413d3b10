/*
 * Page 2: the choice of recording format, WAV (1) or AAC .m4a (0), saved in VoxSettings.
 */
package com.cyvania.vox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {

    RadioGroup formatGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        formatGroup = view.findViewById(R.id.rgFormat);
        // Runs before the listener is attached, so showing the saved choice does not fire a save.
        refreshSettings();
        formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                VoxSettings settings = ((MainActivity) getActivity()).voxApp.settings;
                // Any id other than rbWav means AAC.
                settings.recordingFormat = checkedId == R.id.rbWav ? 1 : 0;
                settings.save();
            }
        });
        return view;
    }

    /**
     * Needs onCreateView to have set formatGroup and the fragment to be attached.
     */
    public void refreshSettings() {
        formatGroup.check(((MainActivity) getActivity()).voxApp.settings.recordingFormat == 1 ? R.id.rbWav : R.id.rbAac);
    }
}
