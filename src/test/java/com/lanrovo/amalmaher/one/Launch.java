/*
 * Launches the Audio271761 activity under Robolectric and prints each item of its
 * android.R.id.list ListView on its own line, so the titles the screen lists can be read from the
 * console.
 */
package com.lanrovo.amalmaher.one;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): `mvn -q test -Dtest=Launch` launches Audio271761 with Robolectric
 * playing the device, and prints the titles that the screen lists. Left out of the suite's run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Device.start();
        Audio271761 activity = Robolectric.buildActivity(Audio271761.class).setup().get();
        // Runs between setup() and reading the list, so what the activity started while being
        // created has run before its items are printed.
        Device.runStartedServices();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) System.out.println(list.getItemAtPosition(i));
    }
}
