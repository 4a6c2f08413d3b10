/*
 * Tests the player page against three empty recording files whose durations are registered with
 * the media shadows, which gives the list, the seek bar and the clock real numbers to show.
 * Playback runs through PlayerService: MainActivity asks for it, and startService builds it from
 * that last start intent. tick and idle then move the refresh timer and the media clock forward
 * manually. The ringtone test walks the WRITE_SETTINGS grant round trip. The last test replays the
 * extras that a widget and the player notification send.
 */
package com.cyvania.vox;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player page and its launch extras: the list, playback and the ringtone. */
public class PlayerTest extends VoxTestCase {

    /**
     * Paths of the recordings addRecordings creates, in list order.
     */
    String a, b, c;

    /**
     * Durations are 5 s, 3 s and 65 s. The 65000 ms of c is what the list shows as 1:05 and what
     * app.duration holds once next reaches it.
     */
    void addRecordings() throws Exception {
        a = addRecording("a.wav", 5000);
        b = addRecording("b.wav", 3000);
        c = addRecording("c.m4a", 65000);
    }

    /**
     * Passes no convertView, so every call builds a new row that reflects the selection at the
     * time of the call.
     */
    View row(int position) {
        return activity.recordingAdapter.getView(position, null, activity.recordingList);
    }

    @Test
    public void listShowsTheRecordingsAndATappedRowPlays() throws Exception {
        addRecordings();
        launch(true);
        // With recordings present, launch selects the first one before anything plays.
        assertEquals(a, app.currentPath);
        assertEquals(3, activity.recordingAdapter.getCount());
        assertEquals("c.m4a", ((TextView) row(2).findViewById(R.id.tvRowName)).getText().toString());
        assertEquals("1:05", ((TextView) row(2).findViewById(R.id.tvRowDuration)).getText().toString());

        // Tapping row 1 selects and plays b (state 3), and MainActivity asks for PlayerService.
        activity.recordingList.performItemClick(row(1), 1, 1);
        assertEquals(b, app.currentPath);
        assertEquals(3, app.state);
        assertEquals(PlayerService.class.getName(), started(PlayerService.class).getComponent().getClassName());
        // The selected row's background colour differs from an unselected row's.
        assertTrue(((ColorDrawable) row(1).getBackground()).getColor() != ((ColorDrawable) row(0).getBackground()).getColor());
    }

    @Test
    public void playFollowsThePositionPausesAndEnds() throws Exception {
        addRecordings();
        launch(true);
        activity.onClickPlay(null);
        assertEquals(3, app.state);
        assertEquals(View.VISIBLE, activity.pauseImageButton.getVisibility());
        // The notification's content intent opens the player via SHOW_PLAYER, and its first action
        // carries STOP_ACTION.
        Notification notification = shadowOf(startService(PlayerService.class)).getLastForegroundNotification();
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("SHOW_PLAYER", false));
        assertTrue(shadowOf(notification.actions[0].actionIntent).getSavedIntent().getBooleanExtra("STOP_ACTION", false));

        // After 2 s of the 5 s file: progress is 2000 / 5000 = 40 %, elapsed shows 0:02 and
        // remaining 5 − 2 = 3 s shows -0:03. tick is needed because launch stopped the refresh
        // timer.
        idle(2000);
        tick();
        assertEquals(2000, app.position);
        assertEquals(40, activity.progressSeekBar.getProgress());
        assertEquals("0:02", activity.currentTimeText.getText().toString());
        assertEquals("-0:03", activity.remainingTimeText.getText().toString());

        // Pause releases app.player and returns state to 0. The position stays frozen at or past
        // 2000 through another second of idling.
        activity.onClickPause(null);
        int paused = app.position;
        idle(1000);
        assertEquals(0, app.state);
        assertTrue(paused >= 2000);
        assertEquals(paused, app.position);
        assertNull(app.player);

        // Resuming needs the service built again from the new start intent. After the remaining 3
        // s the file ends: state returns to 0 at position 5000, and the next tick shows the play
        // button and a full bar.
        activity.onClickPlay(null);
        startService(PlayerService.class);
        tick();
        idle(3000);
        assertEquals(0, app.state);
        assertEquals(5000, app.position);
        tick();
        assertEquals(View.VISIBLE, activity.playImageButton.getVisibility());
        assertEquals(100, activity.progressSeekBar.getProgress());
    }

    @Test
    public void previousAndNextWrapAroundAndPreviousRewinds() throws Exception {
        addRecordings();
        launch(true);
        // Previous from the first recording wraps to the last one, and next from the last wraps to
        // the first. Each idle(400) lets the change settle.
        activity.onClickPrev(null);
        idle(400);
        assertEquals(c, app.currentPath);
        activity.onClickNext(null);
        idle(400);
        assertEquals(a, app.currentPath);
        activity.onClickNext(null);
        idle(400);
        assertEquals(b, app.currentPath);

        activity.onClickPlay(null);
        PlayerService player = startService(PlayerService.class);
        // After 1.5 s of play, previous rewinds the current recording instead of moving back: the
        // path stays b and the position drops under 1 s. Next then moves to c, loads its 65 s
        // duration and keeps playing.
        idle(1500);
        activity.onClickPrev(null);
        idle(400);
        assertEquals(b, app.currentPath);
        assertTrue(app.position < 1000);
        activity.onClickNext(null);
        idle(400);
        assertEquals(c, app.currentPath);
        assertEquals(65000, app.duration);
        assertTrue(player.mediaPlayer.isPlaying());
    }

    @Test
    public void playIsRefusedWhileRecording() throws Exception {
        addRecordings();
        launch(true);
        // Forcing state 2, the recording state, makes play refuse with a toast, leave the state
        // alone and start no service.
        app.state = 2;
        activity.onClickPlay(null);
        assertEquals(2, app.state);
        assertEquals(app.getString(R.string.stop_rec_before_play), ShadowToast.getTextOfLatestToast());
        assertNull(started(PlayerService.class));
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid: MODE_ALLOWED when allowed, otherwise
     * MODE_ERRORED.
     */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneIsSetOnceWritingSettingsIsAllowed() throws Exception {
        addRecordings();
        launch(true);
        allowWriteSettings(false);
        // Without the permission, the ringtone button stores b as pendingSettingsItem. It also
        // shows a dialog whose positive button starts ACTION_MANAGE_WRITE_SETTINGS for result,
        // with request code 108.
        row(1).findViewById(R.id.btnRowRingtone).performClick();
        assertEquals(b, app.pendingSettingsItem.path);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(108, request.requestCode);

        // A cancelled result shows perm_write_setts_rejected_msg and sets no ringtone.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.perm_write_setts_rejected_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With the op now allowed, pause and resume make MainActivity check again and apply the
        // pending item. The refresh timer is stopped so that only this work runs during idle(250);
        // afterwards the ringtone is b's file URI and the pending item is cleared.
        allowWriteSettings(true);
        controller.pause().resume();
        activity.stopRefreshTimer();
        idle(250);
        assertEquals(Uri.fromFile(new File(b)), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(app.pendingSettingsItem);
    }

    @Test
    public void launchExtrasPlayAFileAndPauseIt() throws Exception {
        addRecordings();
        // WIDGET_ITEM_PATH selects c at once. After 500 ms the pager shows the player and c is
        // playing.
        launch(true, intent().putExtra("WIDGET_ITEM_PATH", c));
        assertEquals(c, app.currentPath);
        idle(500);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(3, app.state);
        startService(PlayerService.class);

        // SHOW_PLAYER with STOP_ACTION, the pair the notification's stop action sends, stops
        // playback, releases the player and moves the task to the back.
        controller.newIntent(intent("SHOW_PLAYER", "STOP_ACTION"));
        idle(500);
        assertEquals(0, app.state);
        assertNull(app.player);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
