/*
 * Starts MainActivity under Robolectric and checks three things: the first screen, how the ad
 * banner's visibility follows pause and resume, and what back does on the home screen. Time is
 * moved forward with ShadowLooper.idleMainLooper, which runs the main-looper tasks that fall due
 * in that span, so delays are tested without real waiting.
 */
package com.belvano.pencil.sketch;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.belvano.pencil.sketch.features.FragmentHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host: README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeAndTheBannerWhileResumed() {
        // setup() takes the activity through create, start and resume, so the banner timing below
        // counts from a resumed activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View adView = activity.findViewById(R.id.adView);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentHome);
        // The banner is hidden right after start and shown once 100 ms of main-looper time have
        // run, so its showing is a delayed post of at most 100 ms.
        assertEquals(View.GONE, adView.getVisibility());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(View.VISIBLE, adView.getVisibility());

        controller.pause();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(View.GONE, adView.getVisibility());

        // Back within a second of pausing, the banner stays shown.
        controller.resume();
        // Pause, wait half a second, then resume: the hiding that a pause schedules must not take
        // effect once the activity is back.
        controller.pause();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        controller.resume();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    @Test
    public void startedWithNoNetworkTheBannerStaysGone() {
        PSApplication application = PSApplication.getInstance();
        // The active network is cleared and the application's onCreate is run again before any
        // activity is built, so the app reads connectivity after the network is gone.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        application.onCreate();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void backOnHomeLeavesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With home shown, back is expected to finish the activity instead of going to another
        // screen.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
