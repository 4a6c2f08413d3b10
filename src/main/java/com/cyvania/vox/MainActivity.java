/*
 * Hosts the voice recorder's three swipeable pages (recorder, player, settings) and drives them
 * from the shared VoxApp object, whose integer state the code treats as 0 idle, 1 ready to record,
 * 2 recording, 3 playing and 4 recording paused. Button handlers change that state and start
 * services. A 100 ms timer task then reads it back on the UI thread to redraw the waveform, pulse,
 * clocks and player controls. onResume starts the timer and onPause stops it, so the screen only
 * polls while visible. Launch intents from notifications or widgets are routed in handleIntent.
 * Ads, prompts and permission flows are layered around these paths.
 */
package com.cyvania.vox;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.cyvania.kernel.AdHelper;
import com.cyvania.kernel.BaseActivity;
import com.cyvania.kernel.ExitAdHelper;
import com.cyvania.kernel.InterstitialHelper;
import com.cyvania.kernel.PermissionListener;
import com.cyvania.kernel.PromptHelper;

import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    // Member Properties ---------------------------------------------------------------------------------------------------------
    public VoxApp voxApp;
    /**
     * Built in onCreate and released in onDestroy.
     */
    AdHelper adHelper;

    /**
     * Only recordFab is shown while idle; stopFab and pauseResumeFab replace it while state is 2
     * or 4.
     */
    FloatingActionButton recordFab, stopFab, pauseResumeFab;
    ImageView waveImage, pulseImage;
    TextView statusText, hoursText, minutesText, secondsText;
    /**
     * The roots of the player and recorder pages, bound by their fragments.
     */
    RelativeLayout playerLayout, recorderLayout;
    /**
     * playImageButton and pauseImageButton are always shown one at a time, chosen by whether state
     * is 3.
     */
    ImageButton playImageButton, pauseImageButton, prevButton, nextButton;
    SeekBar progressSeekBar;
    TextView currentTimeText, remainingTimeText;
    ListView recordingList;
    RecordingListAdapter recordingAdapter;
    /**
     * Both are null whenever polling is stopped; startRefreshTimer relies on that to avoid a
     * second timer.
     */
    Timer refreshTimer;
    RefreshTimerTask refreshTask;
    /**
     * Created in onCreate; redPaint copies bluePaint's settings and differs only in color.
     */
    Paint redPaint, bluePaint;
    com.google.android.gms.ads.AdView bannerAd;

    /**
     * One instance per page, kept for the activity's life, so the pager adapter always hands back
     * the same objects.
     */
    RecorderFragment recorderFragment = new RecorderFragment();
    PlayerFragment playerFragment = new PlayerFragment();
    SettingsFragment settingsFragment = new SettingsFragment();
    /**
     * Self reference assigned in onCreate and passed to WriteSettingsHelper from callbacks.
     */
    MainActivity mainActivity = null;
    /**
     * previousTab is written when a tab is unselected and currentTab when one is selected; the
     * select callback compares them to detect moving to a tab on the left.
     */
    public int previousTab = 0, currentTab = 0;

    TabLayout tabLayout = null;
    public ViewPager viewPager = null;
    TabPagerAdapter pagerAdapter = null;
    public int previousPosition, tabcount = 3, startTab = 1;

    /**
     * Scale used by the previous pulse; the next tick reads it to decide whether to lift a quiet
     * pulse to 0.4.
     */
    float pulseScale = 0;
    /**
     * Counts 100 ms refresh ticks, and only in record or play states, so even values pace work to
     * five times a second.
     */
    public int tickCount = 0;
    /**
     * Time of the last accepted record or stop tap, read by isClickAllowed.
     */
    long lastClickTime = 0;
    HashSet<String> pathSet = new HashSet<>();
    public MainPermissionListener permissionListener = new MainPermissionListener();
    /**
     * Path that was playing at the last tick; a change triggers one list refresh and scroll
     * instead of one per tick.
     */
    String lastPlayedPath = "";
    ExitAdHelper exitAdHelper = null;
    /**
     * State seen by updatePlayerUi on its previous call, used to spot the moment playback leaves
     * state 3.
     */
    int lastPlayerState = 0;
    @Override
    public void loadBannerAd()
    {
        // Any failure while loading the banner is printed and ignored, so the activity keeps
        // running without it.
        try {
            voxApp.loadBanner(R.id.layAdMain, voxApp.str(R.string.ad_id_main), bannerAd, this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void askPermissions() {
        // Request code 10 must match the case in onRequestPermissionsResult and the one used by
        // the denied dialog.
        voxApp.askForPermissions(
                new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionListener, this, 10);
    }

    public void requestWriteSettings()
    {
        // On API 23+ writing system settings needs a separate grant; below that, or when already
        // granted, the pending item is applied at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            voxApp.showDialog(
                    voxApp.str(R.string.perm_write_setts_rationale_msg),
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After the user leaves for the system screen, this runnable polls
                            // once a second. When the grant appears it relaunches MainActivity.
                            // Otherwise it re-posts itself while voxApp.writeSettingsAttempts is
                            // under 60, which gives about a minute of polling. The counter lives
                            // on voxApp, so it carries across calls.
                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (Settings.System.canWrite(MainActivity.this)){
                                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                        MainActivity.this.startActivity(intent);
                                        return;
                                    }
                                    else {
                                        if (voxApp.writeSettingsAttempts < 60){
                                            handler.postDelayed(this, 1000);
                                        }
                                        else voxApp.writeSettingsAttempts = 0;
                                    }
                                    // Reached only while permission is still missing, since the
                                    // granted branch returns first.
                                    voxApp.writeSettingsAttempts += 1;
                                }
                            };

                            // Request code 108 is handled in onActivityResult, which applies or
                            // rejects the pending item when the user comes back.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 108);
                            handler.postDelayed(runnable, 1000);
                        }
                    });
        }
        else {
            new WriteSettingsHelper(voxApp, mainActivity).apply(voxApp.pendingSettingsItem);
        }
    }

    boolean isClickAllowed(){
        // Debounce for record and stop: a tap counts only if more than 1000 ms passed since the
        // last accepted one; for example, 1200 ms later passes and 800 ms later is dropped.
        long now = System.currentTimeMillis();
        return (now-lastClickTime) > 1000;
    }

    /**
     * Renders voxApp.amplitudes as vertically centred bars on a bitmap that is waveformWidth wide
     * and 128 bar units tall. Bar heights are scaled between getAmplitudeMin and getAmplitudeMax.
     * If anything throws, a blank bitmap of the sizes reached so far is returned instead.
     */
    public Bitmap drawWaveform(){
        Bitmap bitmap = null;
        int width = 0, height = 0;
        try {
            width = voxApp.waveformWidth;
            height = 128 * voxApp.barUnit;
            float corner = voxApp.barUnit * 2;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // The span between max and min is the divisor that maps each sample to a 0..128 bar
            // height.
            int maxLevel = voxApp.getAmplitudeMax();
            int minLevel = voxApp.getAmplitudeMin();
            int range = maxLevel - minLevel;

            // Each stored sample carries a highlight flag as +1000, so 1060 means a red bar at
            // level 60. With min 10, max 110 and barUnit 2, that gives 50/100 = 0.5, barHeight 64,
            // and a bar from y 64 to 192 in a 256-pixel bitmap.
            for(int i = voxApp.amplitudes.size() - 1; i >= 0; i--) {
                int level = voxApp.amplitudes.get(i);
                boolean isHighlighted = (level >= 1000);
                level = level % 1000;
                level = level - minLevel;
                // Levels at or below the minimum are clamped to 1, so every sample still draws a
                // thin bar.
                level = (level > 0 ? level : 1);
                double ratio = (double) level / range;
                int barHeight = (int) (128  * ratio);
                int lineTop = (height/2) - ((voxApp.barUnit * barHeight)/2);
                int lineBot = lineTop + voxApp.barUnit * barHeight;
                // Each slot is twice the bar width plus a one-pixel gap. For example, with barUnit
                // 2, barWidth 3 and i 4: ((4*2)*3+4)*2 = 56, and the bar spans x 56 to 62.
                int lineLeft = ((i * voxApp.barUnit)*voxApp.barWidth + i)*2;
                int lineRight = lineLeft + voxApp.barUnit * voxApp.barWidth;

                if (isHighlighted) {
                    // Rounded corners need the float drawRoundRect overload from API 21; older
                    // devices get square bars.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        canvas.drawRoundRect(lineLeft, lineTop, lineRight, lineBot, corner, corner, redPaint);
                    else canvas.drawRect(lineLeft, lineTop, lineRight, lineBot, redPaint);
                }
                else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        canvas.drawRoundRect(lineLeft, lineTop, lineRight, lineBot, corner, corner, bluePaint);
                    else canvas.drawRect(lineLeft, lineTop, lineRight, lineBot, bluePaint);
                }
            }
            return bitmap;
        }
        catch (Exception e) {
            e.printStackTrace();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    /**
     * Page count comes from tabcount (3). Positions 0, 1 and 2 map to recorder, player and
     * settings, and an unknown position falls back to the recorder fragment.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        // Page count
        @Override
        public int getCount() {
            return tabcount;
        }

        // Page title
        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are returned because setupTabs puts custom views with their own text on
            // each tab.
            return null;
        }

        // Page fragment
        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0 : return recorderFragment;
                case 1 : return playerFragment;
                case 2 : return settingsFragment;
            }
            return recorderFragment;
        }

        /**
         * Icon for a selected tab; any position outside 0..2 yields 0.
         */
        public int getActiveIcon(int position){
            switch(position) {
                case 0 : return R.drawable.ic_tab_rec;
                case 1 : return R.drawable.ic_tab_pla;
                case 2 : return R.drawable.ic_tab_set;
            }
            return 0;
        }

        /**
         * Faded icon for a tab that is not selected; any position outside 0..2 yields 0.
         */
        public int getInactiveIcon(int position){
            switch(position) {
                case 0 : return R.drawable.ic_tab_rec_trans;
                case 1 : return R.drawable.ic_tab_pla_trans;
                case 2 : return R.drawable.ic_tab_set_trans;
            }
            return 0;
        }
    }

    /**
     * Can be called more than once: existing pager and tab views are released and the fields
     * nulled before the layout views are looked up and wired again.
     */
    void setupTabs(){
        if (viewPager != null) { viewPager.clearOnPageChangeListeners(); viewPager.removeAllViews(); viewPager = null; }
        if (tabLayout != null) { tabLayout.clearOnTabSelectedListeners(); tabLayout.removeAllTabs(); tabLayout = null; }

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Tab 0 starts with the active icon and tabs 1 and 2 with faded ones. This matches the
        // pager's first page, before any select callback has run.
        View view = getLayoutInflater().inflate(R.layout.custom_tab, null);
        final ImageView iv0 = view.findViewById(R.id.ivCustomTab);
        iv0.setImageResource(pagerAdapter.getActiveIcon(0));
        TextView tv0 = view.findViewById(R.id.tvCustomTab);
        tv0.setText(R.string.recorder);

        View vi1 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ImageView iv1 = vi1.findViewById(R.id.ivCustomTab);
        iv1.setImageResource(pagerAdapter.getInactiveIcon(1));
        TextView tv1 = vi1.findViewById(R.id.tvCustomTab);
        tv1.setText(R.string.player);

        View vi2 = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ImageView iv2 = vi2.findViewById(R.id.ivCustomTab);
        iv2.setImageResource(pagerAdapter.getInactiveIcon(2));
        TextView tv2 = vi2.findViewById(R.id.tvCustomTab);
        tv2.setText(R.string.settings);

        tabLayout.getTabAt(0).setCustomView(view);
        tabLayout.getTabAt(1).setCustomView(vi1);
        tabLayout.getTabAt(2).setCustomView(vi2);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Tab selected
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    // Keeps the pager on the tapped tab, swaps in the bright icon, then refreshes
                    // the fragment now shown.
                    viewPager.setCurrentItem(tab.getPosition());
                    ImageView imageView = tab.getCustomView().findViewById(R.id.ivCustomTab);
                    imageView.setImageResource(pagerAdapter.getActiveIcon(tab.getPosition()));
                    //Switching to a tab on the left
                    if (tab.getPosition() < previousTab) showTabChangePromptOrAd();
                    currentTab = tab.getPosition();
                    if (currentTab == 0) recorderFragment.refreshRecorder();
                    else if (currentTab == 1) playerFragment.refreshPlayer();
                    else if (currentTab == 2) settingsFragment.refreshSettings();
                }
                catch (Exception e) { e.printStackTrace(); }
            }

            // Tab unselected
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                try {
                    ImageView imageView = tab.getCustomView().findViewById(R.id.ivCustomTab);
                    imageView.setImageResource(pagerAdapter.getInactiveIcon(tab.getPosition()));
                    // Remembered so the select callback can tell the direction of the switch.
                    previousTab = tab.getPosition();
                }
                catch (Exception e) { e.printStackTrace(); }
            }

            // Tab reselected
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Runs 250 ms after a recording is stopped (posted by onClickStop). It reloads the list,
     * selects and registers the newest file, moves to the player page and then highlights the new
     * row.
     */
    public void showNewRecording()
    {
        voxApp.loadRecordings();
        voxApp.refreshRecordings();

        updatePlayerUi();
        playerFragment.reloadList();

        final String path = voxApp.getLastRecordingPath();
        // A null or empty path skips selection, and the later animation then looks up
        // indexOfRecording for that path.
        if (path != null && path.length() > 0) {
            voxApp.selectRecording(path);
            voxApp.registerRecording(path);
        }

        viewPager.setCurrentItem(1, true);

        //Animate the new item in the Player
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 500 ms delay gives the list time to lay out its rows. If no view exists
                    // at that child index, nothing is animated.
                    View v = recordingList.getChildAt(voxApp.indexOfRecording(path));
                    if (v != null) {
                        Animation anim = AnimationUtils.loadAnimation(
                                getApplicationContext(), R.anim.new_recording);
                        v.startAnimation(anim);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * Syncs the player controls with voxApp's state, duration and position. Any exception is
     * printed and the UI is left as far as it got.
     */
    public void updatePlayerUi() {
        try {
            if (voxApp.state == 3) {
                playImageButton.setVisibility(View.GONE);
                pauseImageButton.setVisibility(View.VISIBLE);
            }
            else {
                playImageButton.setVisibility(View.VISIBLE);
                pauseImageButton.setVisibility(View.GONE);
            }

            // A duration of 0 or less, or a formatted position containing a minus sign, resets
            // both clocks and the bar to zero.
            if(voxApp.duration > 0) {
                String elapsed = RecordingItem.formatDuration(voxApp.position);
                if(elapsed.indexOf("-") < 0) {
                    currentTimeText.setText(elapsed);
                    remainingTimeText.setText("-" + RecordingItem.formatDuration(voxApp.duration - voxApp.position));
                    progressSeekBar.setMax(100);
                    // Progress is a whole percentage: position 30000 in a 120000 ms file shows 25.
                    progressSeekBar.setProgress(voxApp.position * 100 / voxApp.duration);
                }
                else {
                    currentTimeText.setText("0:00");
                    remainingTimeText.setText("0:00");
                    progressSeekBar.setMax(100);
                    progressSeekBar.setProgress(0);
                }
            }
            else {
                currentTimeText.setText("0:00");
                remainingTimeText.setText("0:00");
                progressSeekBar.setMax(100);
                progressSeekBar.setProgress(0);
            }

            // Fires once on the transition out of playback (state 3 to anything else), and may then
            // show an interstitial.
            if (lastPlayerState == 3 && voxApp.state != 3)
                showInterstitialWhenIdle();
            lastPlayerState = voxApp.state;
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void updateTimeDisplay() {
        // While paused (state 4) the clock freezes at the pausedElapsed snapshot taken on pause.
        long mills = voxApp.getRecordingMillis();
        if (voxApp.state == 4) mills = voxApp.pausedElapsed;

        if (voxApp.state == 2 || voxApp.state == 4){
            // When the recorder has not set its start or update time yet, the labels are left
            // unchanged rather than showing a wrong value.
            if (voxApp.recordStartTime == 0 || voxApp.recordUpdateTime == 0) return;
        }
        else mills = 0;

        // Example: 3,725,000 ms gives hour 1, min 2, sec 5, shown as "1", "02", "05". Hours wrap
        // after 24.
        long sec = mills / 1000 % 60;
        long min = mills / (60 * 1000) % 60;
        long hour = mills / (60 * 60 * 1000) % 24;

        hoursText.setText("" + hour);
        minutesText.setText((min < 10 ? "0" : "") + min);
        secondsText.setText((sec < 10 ? "0" : "") + sec);

        voxApp.updateSizes();
        // The size line is only rewritten while actively recording, and the recorded size is shown
        // once it exceeds 1000 bytes.
        if(voxApp.state == 2)
            statusText.setText(
                    (voxApp.recordedBytes > 1000 ? (voxApp.str(R.string.recorded) + ": " + VoxApp.formatSize(voxApp.recordedBytes) + " ") : "")
                            + voxApp.str(R.string.free) + ": " + VoxApp.formatSize(voxApp.freeBytes));

        updatePauseButton();
    }

    /**
     * Switches the FABs between the record button and the stop and pause pair, and refreshes the
     * clock whenever a recording is active or paused.
     */
    public void updateRecordButtons(){
        try {
            if (voxApp.state == 2 || voxApp.state == 4) {
                recordFab.setVisibility(View.GONE);
                stopFab.setVisibility(View.VISIBLE);
                pauseResumeFab.setVisibility(View.VISIBLE);
                updateTimeDisplay();
            } else {
                recordFab.setVisibility(View.VISIBLE);
                stopFab.setVisibility(View.GONE);
                pauseResumeFab.setVisibility(View.GONE);
                statusText.setText(R.string.press_btn_to_rec);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Scheduled every 100 ms by startRefreshTimer. All work is posted to the UI thread because the
     * Timer runs on its own thread and the code touches views.
     */
    public class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //Check for out of free memory situation
                        if (voxApp.outOfMemory){
                            // The flag is cleared before stopping, so one low-memory event
                            // triggers a single warning and stop.
                            voxApp.outOfMemory = false;
                            voxApp.showWarning(voxApp.str(R.string.not_enough_memory) + " (" + VoxApp.formatSize(voxApp.freeBytes) + ")");
                            onClickStop(null);
                        }

                        switch (voxApp.state) {

                            //We are recording
                            case 1: //REC_READY
                            case 2: //REC_IN_PROGRESS
                            case 4: //REC_IN_PROGRESS (paused)
                                //Draw Waveform
                                if (voxApp.state != 4) {
                                    if (waveImage != null) {
                                        waveImage.setImageBitmap(drawWaveform());
                                    }

                                    //Calculate pulse scale
                                    if (pulseImage != null) {
                                        // Amplitude maps linearly to a pulse scale capped at 1, so
                                        // 45 gives 0.5 and 180 gives 1.
                                        float scale = voxApp.amplitude / 90.0f;
                                        if (scale > 1) scale = 1;
                                        if (tickCount % 2 == 0) { // Every second tick => 5 times per second
                                            // On even ticks a quiet pulse is lifted to 0.4 when
                                            // the last one was also under 0.4. Anything under 0.5
                                            // then gets up to 29 * 0.005 = 0.145 of random jitter:
                                            // amplitude 18 gives 0.2, then 0.4, then between 0.4
                                            // and 0.545.
                                            if (scale < 0.4 && pulseScale < 0.4)
                                                scale = 0.4f;

                                            if (scale < 0.5) {
                                                Random r = new Random(System.currentTimeMillis());
                                                scale += r.nextInt(30) * 0.005f;
                                            }
                                        }
                                        pulseScale = scale;
                                        // From and to values are equal, so the image holds a fixed
                                        // size for 800 ms instead of growing. A new animation is
                                        // started every tick.
                                        ScaleAnimation pulse = new ScaleAnimation(
                                                scale, scale, scale, scale,
                                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                                        pulse.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation){
                                                pulseImage.setVisibility(View.VISIBLE);
                                            }
                                            @Override
                                            public void onAnimationEnd(Animation animation){
                                                pulseImage.setVisibility(View.GONE);
                                            }
                                            @Override
                                            public void onAnimationRepeat(Animation animation) { }
                                        });

                                        pulse.setDuration(800);
                                        pulseImage.startAnimation(pulse);
                                    }
                                }

                                // Every second tick, so the buttons and clock refresh five times a
                                // second.
                                if (tickCount % 2 == 0){
                                    updateRecordButtons();
                                }
                                break;

                            //We are playing
                            case 3: //PLAY_IN_PROGRESS
                                updatePlayerUi();
                                // The list is only refreshed and scrolled when the playing path
                                // changes, not on every tick.
                                if (!lastPlayedPath.equals(voxApp.currentPath)) {
                                    recordingAdapter.notifyDataSetChanged();
                                    recordingList.smoothScrollToPosition(voxApp.getCurrentIndex());
                                }
                                lastPlayedPath = voxApp.currentPath;
                                break;

                            case 0: //NON_RECORDING
                            default:
                                updatePlayerUi();
                                updateRecordButtons();
                                // Returns before tickCount is incremented, so idle ticks do not
                                // advance the counter.
                                return;
                        }
                        tickCount += 1;
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            });
        }
    }

    /**
     * Handles the outcome of the permission request with code 10.
     */
    class MainPermissionListener implements PermissionListener {
        @Override
        public void onDenied() {
            voxApp.showNotice(R.string.perms_main_rejected_msg);
            // The denial dialog repeats the same three permissions and request code 10 as
            // askPermissions.
            voxApp.showPermissionsDeniedDialog(
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    getString(R.string.vox_app_name),
                    getString(R.string.perms_main_rationale_msg),
                    "Go to Settings->Permissions and allow audio recording (microphone) and access storage to use Voice Recorder.",
                    getHost(),
                    10);
        }

        @Override
        public void onGranted() {
            voxApp.onPermissionsGranted();
            // Restarts the activity with its original intent so onCreate runs again now that
            // permissions are present.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    void scrollListToPlaying(){

        // Skips the scroll when there are no recordings.
        if(voxApp.recordings.size() > 0) {
            recordingList.smoothScrollToPosition(voxApp.indexOfRecording(voxApp.currentPath));
        }
    }

    public void updatePauseButton() {
        // Pause is offered only for recordingFormat 1 or on API 24+, the same test that
        // onClickPauseResume uses to refuse a pause. In state 4 the icon swaps with
        // voxApp.pauseBlink so the button blinks.
        if(voxApp.settings.recordingFormat == 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (voxApp.state == 2)
                pauseResumeFab.setImageResource(R.drawable.btn_pause_resume);
            else if (voxApp.state == 4)
                pauseResumeFab.setImageResource(voxApp.pauseBlink ? R.drawable.btn_pause_resume : R.drawable.btn_pause_resume_odd);
            // Shown here for any state once the test passes; callers that leave recording hide it
            // afterwards, as onClickStop does.
            pauseResumeFab.setVisibility(View.VISIBLE);
        }
        else
            pauseResumeFab.setVisibility(View.GONE);
    }

    public void showInterstitialWhenIdle(){
        // Shows an interstitial only when neither recording (2) nor playing (3), so an ad never
        // interrupts either.
        if(voxApp.state != 2 && voxApp.state != 3) voxApp.showInterstitial(voxApp.settings, this);
    }

    public void showTabChangePromptOrAd(){
        if(voxApp.state != 2 && voxApp.state != 3) {
            PromptHelper prompts = new PromptHelper();
            // A tab-change prompt takes priority; the interstitial is tried only when no prompt
            // was shown.
            if (!prompts.showOnTabChange(this, voxApp, voxApp.settings, voxApp.settings.promptConfig))
                voxApp.showInterstitial(voxApp.settings, this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode()== KeyEvent.KEYCODE_BACK){

            // Back is handled on key release: an exit prompt first, then an exit ad, and finish
            // only if neither appears. The release is always consumed, so the default back
            // handling that runs on key-up never runs.
            if (event.getAction() == KeyEvent.ACTION_UP){
                PromptHelper prompts = new PromptHelper();
                if (!prompts.showOnExit(this, voxApp, voxApp.settings, voxApp.settings.promptConfig))
                    if (!exitAdHelper.tryShow(voxApp, voxApp.settings))
                        finish();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The theme has to be set before super.onCreate inflates any views.
            setTheme(R.style.VoxTheme);
            super.onCreate(savedInstanceState);
            voxApp = (VoxApp) getApplication();
            voxApp.setActivity(this);
            setContentView(R.layout.activity_main);
            mainActivity = this;

            // Must come before handleIntent, which posts work on viewPager.
            setupTabs();

            //Height of bar in waveform is 1/128 of waveform height
            voxApp.barUnit = voxApp.dpToPx(1);

            //Width of waveform is equal to display width
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // The waveform bitmap is as wide as the display in pixels.
            display.getSize(size);
            voxApp.waveformWidth = size.x;

            bluePaint = new Paint();
            bluePaint.setAntiAlias(true);
            bluePaint.setHinting(Paint.HINTING_ON);
            bluePaint.setDither(true);
            bluePaint.setStrokeWidth(1);
            bluePaint.setColor(voxApp.getColorCompat(R.color.WaveFormBlue));
            bluePaint.setStyle(Paint.Style.FILL);
            bluePaint.setStrokeJoin(Paint.Join.BEVEL);

            redPaint = new Paint(bluePaint);
            redPaint.setColor(voxApp.getColorCompat(R.color.WaveFormRed));

            voxApp.loadRecordings();
            voxApp.refreshRecordings();

            handleIntent(getIntent());

            // These flags keep the screen on and let the activity show over the lock screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            voxApp.loadBanner(R.id.layAdMain, voxApp.str(R.string.ad_id_main), bannerAd, this);

            setupKernel(voxApp, voxApp.settings, InterstitialHelper.prepare(voxApp, voxApp.settings));
            // Without permissions the request flow runs and a grant restarts the activity; with
            // them, the interstitial is preloaded now.
            if (!voxApp.hasPermissions()) askPermissions();
            else voxApp.loadInterstitial(R.string.ad_id_interstitial, voxApp.settings);

            adHelper = new AdHelper(voxApp, this);
            exitAdHelper = new ExitAdHelper(this, voxApp, voxApp.settings, getString(R.string.ad_id_native_exit_advanced));

            // The first interstitial attempt is delayed 750 ms after creation; its close callback
            // goes to onInterstitialClosed.
            new Handler().postDelayed(new Runnable() {
            public void run() {
                InterstitialHelper interstitial = new InterstitialHelper();
                interstitial.show(MainActivity.this, voxApp, voxApp.settings, new InterstitialHelper.Callback() {
                    @Override
                    public void onClosed() {
                        onInterstitialClosed();
                    }
                });
            }
        }, 750);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad helper and kernel before the base class tears down.
        adHelper.destroy();
        destroyKernel();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch while this activity already exists is routed the same way as the first one.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Routes launch extras to a page and an action. Only the first matching branch runs, and each
     * acts 500 ms later on viewPager so the pager is ready. Actions triggered from a notification
     * set fromNotification first, and afterNotificationAction runs once they finish.
     */
    void handleIntent(final Intent intent) {
        String itemPath = intent.getStringExtra("WIDGET_ITEM_PATH");
        // A missing path is treated like an empty one, which does not select a recording.
        if (itemPath == null) itemPath = "";
        final boolean hasPath = (itemPath.length() > 0);

        if (intent.getBooleanExtra("SHOW_PLAYER", false) ||
            intent.getBooleanExtra("WIDGET_LIST_ITEM_MORE_CLICKED", false) ||
            hasPath) {
            // Selection happens at once, while the page switch and play wait for the delay.
            if(hasPath) voxApp.selectRecording(itemPath);
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(1);
                    // From the player page a stop action pauses playback rather than stopping a
                    // recording.
                    if (intent.getBooleanExtra("STOP_ACTION", false)) {
                        voxApp.fromNotification = true;
                        onClickPause(null);
                        voxApp.afterNotificationAction();
                    }
                    else if (hasPath) onClickPlay(null);
                }
            }, 500);

        }
        else if (intent.getBooleanExtra("SHOW_RECORDER", false)) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(0);
                    if (intent.getBooleanExtra("STOP_ACTION", false)) {
                        voxApp.fromNotification = true;
                        onClickStop(null);
                    }
                    else if (intent.getBooleanExtra("PAUSE_RESUME_ACTION", false)) {
                        voxApp.fromNotification = true;
                        onClickPauseResume(null);
                    }
                    else return;
                    voxApp.afterNotificationAction();
                }
            }, 500);
        }
        else if (intent.getBooleanExtra("SHOW_CLOSE_STATUS_BAR_TIP", false)) {
            Toast.makeText(this, R.string.status_bar_close_settings_tip, Toast.LENGTH_LONG).show();
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(2);
                }
            }, 500);
        }
        else if (intent.getBooleanExtra("START_RECORDING", false)) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(0);
                    // onClickRecord checks permissions itself and asks for them when missing.
                    onClickRecord(null); //Record Permission Is Handled Within The Method
                }
            }, 500);
        }

    }

    public void startRefreshTimer() {
        // Guarded so repeated calls, such as onResume after a dialog, never stack a second polling
        // timer.
        if (refreshTimer == null && refreshTask == null) {
            refreshTimer = new Timer();
            refreshTask = new RefreshTimerTask();
            // No initial delay, then every 100 ms.
            refreshTimer.schedule(refreshTask, 0, 100);
        }
    }

    public void stopRefreshTimer() {
        // A cancelled Timer cannot be scheduled again, so both objects are dropped and
        // startRefreshTimer builds new ones.
        if (refreshTask != null)
            refreshTask.cancel();
        refreshTask = null;

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        refreshTimer = null;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Marks the activity visible and lets voxApp react before polling starts.
            voxApp.activityVisible = true;
            voxApp.onVisibilityChanged();
            if(voxApp.hasPermissions()) {
                switch (voxApp.state) {
                    // Idle becomes ready-to-record, which starts polling and the ListenerService.
                    // onPause turns state 1 back to 0, so a resume normally arrives here rather
                    // than at 1.
                    case 0: //Non Recording
                        voxApp.state = 1;
                        startRefreshTimer();
                        startService(new Intent(this, ListenerService.class));
                        break;

                    // Active sessions only need polling restarted, because their services are
                    // already running.
                    case 2: //Rec
                    case 4: //Rec (Paused)
                    case 3: //Playback
                        startRefreshTimer();
                        break;
                }
            }

            // A settings change waiting on the write permission is applied once it is allowed.
            // This happens 250 ms after resume, with the pager moved to page 1 first.
            if (voxApp.pendingSettingsItem != null && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true )){
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    viewPager.setCurrentItem(1);
                    new WriteSettingsHelper(voxApp, mainActivity).apply(voxApp.pendingSettingsItem);
                    }
                }, 250);
            }

            resumeKernel();
        }
        catch (Exception e) { e.printStackTrace(); }
    }


    @Override
    protected void onPause() {
        super.onPause();
        voxApp.activityVisible = false;
        voxApp.onVisibilityChanged();
        stopRefreshTimer();
        // Dropping ready-to-record back to idle makes the next onResume restart the listener
        // service.
        if(voxApp.state == 1) voxApp.state = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case 10:
                    // Only the first result is checked; an empty result array counts as a denial.
                    if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        permissionListener.onGranted();
                    else {
                        permissionListener.onDenied();
                    }
                    break;

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onClickRecord(View v) {
        try {
            // Without permissions the tap only triggers the request, and no recording starts.
            if (!voxApp.hasPermissions()) { askPermissions(); return; }

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
            final Context context = this;
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isClickAllowed()) {
                        // Refuses to start when free space is below the configured minimum.
                        if (voxApp.freeBytes < voxApp.settings.minFreeBytes){
                            voxApp.showWarning(voxApp.str(R.string.not_enough_memory) + " (" + VoxApp.formatSize(voxApp.freeBytes) + ")");
                            return;
                        }

                        // Leaves ready mode or stops playback before recording takes over.
                        switch (voxApp.state) {
                            case 1: //Rec Ready
                                voxApp.stopListening();
                                break;
                            case 3: //Play
                                onClickPause(null);
                                break;
                        }

                        // Clears all timing fields so the clock and pause arithmetic start from
                        // zero for the new file.
                        voxApp.recordStartTime = 0;
                        voxApp.recordUpdateTime = 0;
                        voxApp.pauseStartTime = 0;
                        voxApp.pausedTotal = 0;
                        voxApp.pausedElapsed = 0;
                        voxApp.state = 2;

                        // FABs are swapped immediately rather than waiting for the next timer
                        // tick; the null check covers views not bound yet.
                        if (recordFab != null && stopFab != null && pauseResumeFab != null){
                            recordFab.setVisibility(View.GONE);
                            stopFab.setVisibility(View.VISIBLE);
                            pauseResumeFab.setVisibility(View.VISIBLE);
                        }

                        lastClickTime = System.currentTimeMillis();
                        voxApp.stopListening();
                        // RecorderService is started only after state is already 2, so the next
                        // refresh tick treats the session as recording.
                        ContextCompat.startForegroundService(context, new Intent(context, RecorderService.class));
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            recordFab.startAnimation(anim);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickStop(View v) {
        try {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
            final Context context = this;
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Same 1000 ms debounce as recording, shared through lastClickTime.
                    if (isClickAllowed()) {
                        lastClickTime = System.currentTimeMillis();

                        voxApp.recordStartTime = 0;
                        voxApp.recordUpdateTime = 0;
                        voxApp.pauseStartTime = 0;
                        voxApp.pausedTotal = 0;
                        voxApp.pausedElapsed = 0;
                        updateTimeDisplay();

                        // State goes back to ready before the recorder stops, and ListenerService
                        // is started again for ready mode.
                        voxApp.state = 1;
                        voxApp.stopRecording();
                        startService(new Intent(context, ListenerService.class));

                        // Hidden after updateTimeDisplay, which can make pauseResumeFab visible
                        // through updatePauseButton.
                        stopFab.setVisibility(View.GONE);
                        pauseResumeFab.setVisibility(View.GONE);
                        recordFab.setVisibility(View.VISIBLE);

                        // The 250 ms delay comes before the list is reloaded and the new file
                        // selected.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showNewRecording();
                            }
                        }, 250);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            stopFab.startAnimation(anim);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickPauseResume(View v) {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Where pausing is not supported, the user gets a notice and a snackbar whose
                    // action opens the settings page (index 2).
                    if(voxApp.settings.recordingFormat != 1 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                        voxApp.showNotice(R.string.pause_disabled_info_2);
                        Snackbar.make(
                                findViewById(R.id.layCoordinator),
                                R.string.change_settings,
                                Snackbar.LENGTH_LONG)
                                .setAction(R.string.settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewPager.setCurrentItem(2);
                                    }
                                })
                                .show();
                        return;
                    }

                    // Pausing stores the pause start and freezes the elapsed time for the clock.
                    // For recordingFormat 1 no recorder call is made here; only the state changes.
                    if (voxApp.state == 2) {
                        voxApp.state = 4;
                        voxApp.showInfo(R.string.recording_paused);

                        voxApp.pauseStartTime = System.currentTimeMillis();
                        voxApp.pausedElapsed = voxApp.getRecordingMillis();

                        if (voxApp.settings.recordingFormat != 1) voxApp.recorder.pause();
                    } else if (voxApp.state == 4) {
                        voxApp.state = 2;
                        voxApp.showInfo(R.string.recording_resumed);

                        // Resuming adds the pause length to pausedTotal: paused at 10,000 ms and
                        // resumed at 13,500 ms adds 3,500. It then clears the pause fields.
                        voxApp.pausedTotal += (System.currentTimeMillis() - voxApp.pauseStartTime);
                        voxApp.pauseStartTime = 0;
                        voxApp.pausedElapsed = 0;

                        if (voxApp.settings.recordingFormat != 1) voxApp.recorder.resume();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        pauseResumeFab.startAnimation(anim);
    }


    public void onClickSwipeLeft(View v) {
        viewPager.setCurrentItem(0);
    }

    public void onClickSwipeRight(View v) {
        viewPager.setCurrentItem(2);
    }


    public void onClickPrev(View v) {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                int newItem;
                // Like a CD player's back button: more than 1 s into a playing file it rewinds to
                // 0. Otherwise a position under 1 s moves to the previous file, wrapping from
                // index 0 to the last. Other cases re-select the current file.
                if(voxApp.state == 3 && voxApp.position > 1000) {
                    voxApp.position = 0;
                    voxApp.player.seekTo(voxApp.position);
                    progressSeekBar.setProgress(0);
                }
                else {
                    newItem = voxApp.getCurrentIndex();

                    if (voxApp.position < 1000) {
                        newItem = voxApp.getCurrentIndex() - 1;
                        // On an empty list this yields -1; the get in playRecordingAt then throws
                        // and is caught there.
                        if (newItem < 0) newItem = voxApp.recordings.size() - 1;
                    }
                    playRecordingAt(newItem);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        prevButton.startAnimation(anim);
    }

    void playRecordingAt(int position) {
        try {
            // Always starts the target file from the beginning. The file is actually played only
            // when state is 3; otherwise it is just selected.
            voxApp.position = 0;
            RecordingItem ri = voxApp.recordings.get(position);
            voxApp.selectRecording(ri.path);
            recordingAdapter.notifyDataSetChanged();
            updatePlayerUi();
            recordingList.smoothScrollToPosition(position);
            if (voxApp.state == 3) voxApp.player.play(ri.path);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void onClickNext(View v) {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_clicked);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Moves forward and wraps from the last file to index 0; with 5 recordings, index
                // 4 goes to 0.
                int newItem = voxApp.getCurrentIndex() + 1;
                if (newItem > voxApp.recordings.size() - 1) newItem = 0;
                playRecordingAt(newItem);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        nextButton.startAnimation(anim);
    }

    public void onClickPlay(View v) {
        // Playback is refused while a recording is active or paused.
        if (voxApp.state == 2 || voxApp.state == 4) voxApp.showInfo(R.string.stop_rec_before_play);
        else {
            playImageButton.setVisibility(View.GONE);
            pauseImageButton.setVisibility(View.VISIBLE);
            voxApp.state = 3;
            // A file that finished (position equal to duration) restarts from the beginning.
            if (voxApp.duration == voxApp.position) voxApp.position = 0;

            // PlayerService is started with state already 3, so the refresh tick treats it as
            // playing.
            ContextCompat.startForegroundService(this, new Intent(this, PlayerService.class));
            recordingAdapter.notifyDataSetChanged();
        }
    }

    public void onClickPause(View v) {
        try {
            playImageButton.setVisibility(View.VISIBLE);
            pauseImageButton.setVisibility(View.GONE);
            voxApp.pausePlayback();
            // State goes to idle rather than ready, so the listener service is not restarted here.
            voxApp.state = 0;
            recordingAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            switch (requestCode) {
                // Result of the write-settings screen opened by requestWriteSettings. If allowed,
                // the pending item is applied; otherwise a rejection dialog with no action is
                // shown.
                case 108:
                    if (Settings.System.canWrite(this))
                        new WriteSettingsHelper(voxApp, mainActivity).apply(voxApp.pendingSettingsItem);
                    else {
                        voxApp.showDialog(
                                voxApp.str(R.string.perm_write_setts_rejected_msg),
                                this,
                                null
                        );
                    }
                    break;
            }
        }
    }
}
