/*
 * Starts the app: launches MainActivity under Robolectric with the launcher intent, lets it settle
 * and prints what the screen shows, the current page and its texts. Extras come from -Dextras, as
 * NAME (a true flag) or NAME=value, comma-separated; -Dgrant=true grants the permissions first.
 * Not a test: run it with `mvn -q test -Dtest=Start [-Dextras=SHOW_PLAYER]`.
 */
package com.cyvania.vox;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        if (Boolean.getBoolean("grant"))
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VoxApp.PERMISSIONS);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (String extra : System.getProperty("extras", "").split(","))
            if (extra.contains("=")) intent.putExtra(extra.split("=", 2)[0], extra.split("=", 2)[1]);
            else if (!extra.isEmpty()) intent.putExtra(extra, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.stopRefreshTimer();
        System.out.println("Page: " + activity.viewPager.getCurrentItem() + " ("
                + activity.pagerAdapter.getItem(activity.viewPager.getCurrentItem()).getClass().getSimpleName() + ")");
        System.out.println("Tabs:");
        print(activity.tabLayout, "  ");
        System.out.println("Page texts:");
        print(activity.pagerAdapter.getItem(activity.viewPager.getCurrentItem()).getView(), "  ");
    }

    static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
    }
}
