/*
 * Robolectric test that starts the app the way the launcher does and saves PNG screenshots.
 * startFromLauncher resolves the package's launch intent to an activity class and runs it through
 * setup. screenshot draws that activity's decor view into a bitmap under target/screenshots. The
 * test first checks which screen opens, then links AudioService's binder, taps the first list
 * entry and renders the screen that entry opens.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher entry and writes a screenshot of what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    static Activity startFromLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails the test when the manifest declares no launcher activity.
        assertNotNull("no launcher activity", launch);
        // asSubclass throws if the launch component is not an Activity.
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so it is laid out
        // before any screenshot.
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so the decor view must already
        // have been measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the test's working directory.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launcherStartsHomeScreen() throws Exception {
        Activity home = startFromLauncher();
        assertEquals(HomeActivity.class, home.getClass());
        // The first entry of activity_000_classes must name the launcher activity's class.
        assertEquals(home.getResources().getStringArray(R.array.activity_000_classes)[0],
                home.getClass().getName());
        screenshot(home, "home");

        // Robolectric binds a service only to a binder it is given.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Without this mapping, a bindService call for AudioService from the next screen would
        // never connect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, AudioService.class), service.onBind(null));
        // Taps row 0 of the home list; getNextStartedActivity returns the intent that tap started,
        // or null if it started none.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(0);
        Intent open = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        // Runs work waiting on the main looper, such as posted view or connection callbacks,
        // before the second screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(screen, "screen");
    }
}
