package com.garvilor.openapp.lightopple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric (its Application, then MainActivity, against the stand-ins' data
 * file) and prints what the home screen shows. Not part of the test suite (Surefire's default
 * names do not match it): the README's start command runs it with -Dtest=LaunchApp, and it fails
 * unless both lists show rows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void show() throws Exception {
        // setup() runs create, start, resume and visible, so the Application and MainActivity go
        // through the same lifecycle as at a real launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Sign-in, then the device list from the cloud.
        waitForRows(activity, R.id.listview_home_devList, 10000);
        // Fragment2 saves the default modes when the account has none and shows them once saved;
        // a resume loads them again.
        for (int i = 0; i < 10 && rowCount(activity, R.id.listview_fragment2) == 0; i++) {
            // At most 10 pause/resume rounds, each waiting up to 1 s. The loop stops as soon as
            // the mode list has rows.
            controller.pause().resume();
            waitForRows(activity, R.id.listview_fragment2, 1000);
        }

        ListView devices = (ListView) activity.findViewById(R.id.listview_home_devList);
        System.out.println("Devices" + hiddenMark(devices) + ":");
        for (int i = 0; i < rowCount(activity, R.id.listview_home_devList); i++) {
            // A null convertView builds a new row for each position, so rows that are off screen
            // are printed too.
            View row = devices.getAdapter().getView(i, null, devices);
            System.out.println("  " + text(row, R.id.textview_homelist_name)
                    + " | " + text(row, R.id.textview_homelist_status));
        }
        ListView modes = (ListView) activity.findViewById(R.id.listview_fragment2);
        System.out.println("Modes" + hiddenMark(modes) + ":");
        for (int i = 0; i < rowCount(activity, R.id.listview_fragment2); i++) {
            View row = modes.getAdapter().getView(i, null, modes);
            System.out.println("  " + text(row, R.id.textview_modelist_name));
        }

        // Visibility is checked as well as the row count, so a list that holds rows but is hidden
        // still fails.
        assertTrue("the device list shows no devices",
                devices.getVisibility() == View.VISIBLE && rowCount(activity, R.id.listview_home_devList) > 0);
        assertTrue("the mode list shows no modes",
                modes.getVisibility() == View.VISIBLE && rowCount(activity, R.id.listview_fragment2) > 0);
    }

    /** Runs the main looper, with short sleeps for background work, until the list has rows. */
    private static void waitForRows(MainActivity activity, int listId, long timeoutMs) throws InterruptedException {
        // On timeout this returns instead of failing; the asserts at the end of show decide the
        // result.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (rowCount(activity, listId) > 0 || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static int rowCount(MainActivity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        // A list that is missing, or has no adapter yet, counts as 0 rows.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private static String hiddenMark(View list) {
        return list != null && list.getVisibility() == View.VISIBLE ? "" : " (hidden)";
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }
}
