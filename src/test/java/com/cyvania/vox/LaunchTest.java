/*
 * Drives MainActivity through its launch under Robolectric via VoxTestCase.launch, then checks the
 * tab bar, the pager, the permission request, the banner container and back handling. Permission
 * answers reach the activity through answerPermissions. It replies to the
 * ACTION_REQUEST_PERMISSIONS activity that the shadow records, so it must follow a launch(false)
 * that left such a request pending. Tab selection is checked through icon, which reads back the
 * resource each tab's icon was created from. The selected tab shows its plain drawable and every
 * other tab its _trans variant.
 */
package com.cyvania.vox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, permissions, tabs, page buttons, back and ads. */
public class LaunchTest extends VoxTestCase {

    /**
     * Returns the drawable resource the tab's custom icon view was created from. It needs the
     * custom tab views that launch builds, since getCustomView is dereferenced without a check.
     */
    int icon(int tab) {
        ImageView icon = activity.tabLayout.getTabAt(tab).getCustomView().findViewById(R.id.ivCustomTab);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsThreeTabsAndAsksForPermissions() {
        // launch(false) leaves the permissions ungranted, so MainActivity asks for them with
        // request code 10 and app.state stays 0 rather than the 1 a granted launch reaches.
        launch(false);
        assertEquals(3, activity.tabLayout.getTabCount());
        assertEquals("Player", ((TextView) activity.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tvCustomTab)).getText());
        // On a fresh launch page 0 is selected, so only its tab has the plain icon.
        assertEquals(R.drawable.ic_tab_rec, icon(0));
        assertEquals(R.drawable.ic_tab_pla_trans, icon(1));
        assertEquals(R.drawable.ic_tab_set_trans, icon(2));
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, app.state);
        assertTrue(activity.findViewById(R.id.layAdMain) instanceof android.view.ViewGroup);
        // The banner is an AdView placed as the first child of the layAdMain container.
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.layAdMain)).getChildAt(0) instanceof AdView);
        // Lets delayed launch work run on the main looper, so anything it throws fails this test.
        idle(800);
    }

    /** Answers MainActivity's pending permission request as the system does. */
    void answerPermissions(int result) {
        // The shadow records requestPermissions as a started activity, and this call consumes it,
        // so each answer needs a new request to have been made first.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // The same result goes to every requested name: three results, matched by index to
        // VoxApp.PERMISSIONS.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, VoxApp.PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result, result, result}));
    }

    @Test
    public void grantedPermissionsRestartTheActivity() {
        launch(false);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // A grant makes MainActivity finish and start a new MainActivity, so the app comes up
        // again with the permissions in place.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsAskAgainOrPointToSettings() {
        launch(false);
        // With a rationale to show, a denial toasts perms_main_rejected_msg and opens a dialog
        // whose positive button asks again. That new request is what the second answerPermissions
        // consumes.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.perms_main_rejected_msg), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the new permission request is recorded before it is
        // answered.
        idle(0);

        // Without a rationale, the denial dialog instead points to Settings, and its positive
        // button opens the app's details screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Go to Settings"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tabsAndSwipesMoveThePagerSwapIconsAndRefreshThePage() {
        launch(true);
        // Set before the Settings tab is selected, so the page refresh that selection triggers
        // shows it: format 1 checks the WAV button.
        app.settings.recordingFormat = 1;
        activity.tabLayout.getTabAt(2).select();
        idle(0);
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(R.drawable.ic_tab_set, icon(2));
        assertEquals(R.drawable.ic_tab_rec_trans, icon(0));
        assertEquals(R.id.rbWav, activity.settingsFragment.formatGroup.getCheckedRadioButtonId());

        // Moving the pager directly, as a swipe does, must also select the tab, swap both icons
        // and update currentTab.
        activity.viewPager.setCurrentItem(1);
        idle(0);
        TabLayout.Tab player = activity.tabLayout.getTabAt(1);
        assertTrue(player.isSelected());
        assertEquals(R.drawable.ic_tab_pla, icon(1));
        assertEquals(R.drawable.ic_tab_set_trans, icon(2));
        assertEquals(1, activity.currentTab);
    }

    @Test
    public void pageButtonsOpenRecorderAndSettings() {
        launch(true);
        // The page buttons accept a null View. Swipe right goes to Settings (2), and swipe left
        // goes back to the recorder (0).
        activity.onClickSwipeRight(null);
        assertEquals(2, activity.viewPager.getCurrentItem());
        activity.onClickSwipeLeft(null);
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    @Test
    public void launchExtrasOpenTheirPage() {
        // The extra moves the pager only after a delay, hence idle(600) before checking;
        // SHOW_PLAYER opens page 1.
        launch(true, "SHOW_PLAYER");
        idle(600);
        assertEquals(1, activity.viewPager.getCurrentItem());

        // newIntent delivers the extra to the running activity. SHOW_CLOSE_STATUS_BAR_TIP toasts
        // the tip and opens Settings, and WIDGET_LIST_ITEM_MORE_CLICKED returns to the player.
        controller.newIntent(intent("SHOW_CLOSE_STATUS_BAR_TIP"));
        assertEquals(app.getString(R.string.status_bar_close_settings_tip), ShadowToast.getTextOfLatestToast());
        idle(600);
        assertEquals(2, activity.viewPager.getCurrentItem());

        controller.newIntent(intent("WIDGET_LIST_ITEM_MORE_CLICKED"));
        idle(600);
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    @Test
    public void backFinishesWhenNoPromptOrAdShows() {
        launch(true);
        // Back acts only on key up: key down alone must leave the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!activity.isFinishing());
        // ExitAdHelper.tryShow returns false, so key up goes on to finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
