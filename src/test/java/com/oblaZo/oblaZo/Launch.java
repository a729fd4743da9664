/*
 * Starts MainActivity once under Robolectric with a Documents folder in external storage. It then
 * prints the URL its WebView last loaded and the storage root, and keeps the test running so the
 * served page can be used before the activity is taken down.
 */
package com.oblaZo.oblaZo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

// The start: MainActivity made as Android would, its page served for -Dlaunch.seconds.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws InterruptedException {
        ShadowEnvironment.addExternalDir(Environment.DIRECTORY_DOCUMENTS);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView view = app.get().findViewById(R.id.view);
        System.out.println("oblaZo is at " + shadowOf(view).getLastLoadedUrl() + ", showing "
                + Environment.getExternalStorageDirectory());
        // The wait comes from the system property launch.seconds. Without that property the sleep
        // is zero and the test ends at once.
        Thread.sleep(1000L * Integer.getInteger("launch.seconds", 0));
        // Pause, stop and destroy run in the order Android uses when the app is left.
        app.pause().stop().destroy();
    }
}
