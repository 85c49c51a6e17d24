/*
 * Drives the home screen as a user would: tap the text, answer the picker, and check what follows.
 * Its static helpers for starting with storage ready, picking a picture, finding the shown
 * fragment and waiting on worker results are also used by FragmentProcessTest. Tests that start
 * with startWithStorage pass every check before the picker. Tests that skip it, or change the
 * storage state afterwards, show which check stops the flow and which toast it leaves.
 */
package com.belvano.pencil.sketch.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.belvano.pencil.sketch.MainActivity;
import com.belvano.pencil.sketch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Picking a picture on the home screen, with the checks that come before the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeTest {

    /**
     * Starts the app with read and write granted and the storage mounted.
     */
    static MainActivity startWithStorage() {
        // Permissions are granted on the application before the activity exists, so the check at
        // tap time finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Taps the home screen's text and answers the picker with a picture served by the content
     * resolver.
     */
    static void pickPicture(MainActivity activity, Bitmap picture) {
        // The bitmap is encoded losslessly as PNG, so the decoded picture keeps its exact pixels
        // and size.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pictures/picked.png");
        // The content resolver returns these bytes for the URI. The stream is single-use, so each
        // pick needs its own registration.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        activity.findViewById(R.id.TextViewForSelectingFile).performClick();
        // Taking the started activity off the queue both proves the picker was opened and lets
        // receiveResult answer that exact request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Decoding finishes off the main thread, so the helper only returns once the processing
        // screen has replaced home.
        waitFor(() -> shown(activity) instanceof FragmentProcess);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Runs the main looper until what the worker threads post there makes the condition true.
     */
    static void waitFor(BooleanSupplier condition) {
        // A 20-second deadline bounds the loop. Sleeping 10 ms between rounds gives the workers
        // time to post to the main looper.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle() runs only what is already queued. The loop repeats it so results posted later
            // are also delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The deadline is checked after the condition, so a result that arrives in the last
            // round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        // Passes on the latest toast only. With no toast yet, the text is null and equals gives
        // false, so the wait continues.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedPictureIsShownOnTheProcessingScreen() {
        MainActivity activity = startWithStorage();
        // At 30 by 20 the picture is far under the 1000-pixel limit, so the width of 30 that is
        // checked shows it was not resized.
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);

        pickPicture(activity, picture);

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ImageViewForShowingProcessedImage)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(5, 5));
    }

    @Test
    public void readPermissionDeniedStopsBeforeThePicker() {
        // Built without startWithStorage, so no storage permission is granted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.TextViewForSelectingFile).performClick();

        waitForToast("Provide read permission");
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The one activity started is the permission request, not the picker.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // After the permission request is taken off the queue nothing else was started, so the
        // picker never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storageNotWritableStopsBeforeThePicker() {
        MainActivity activity = startWithStorage();
        // The storage state is changed after start, which shows the writable check happens at tap
        // time.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);

        activity.findViewById(R.id.TextViewForSelectingFile).performClick();

        waitForToast("Storage not writeable");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickerResultWithoutAPictureIsAnInvalidFileAndCancelIsIgnored() {
        MainActivity activity = startWithStorage();
        activity.findViewById(R.id.TextViewForSelectingFile).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A cancelled picker gives no toast and leaves home in place.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof FragmentHome);

        activity.findViewById(R.id.TextViewForSelectingFile).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data URI is treated as an invalid file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        waitForToast("Invalid file");
        assertTrue(shown(activity) instanceof FragmentHome);

        Uri text = Uri.parse("content://pictures/notes.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("no picture".getBytes()));
        activity.findViewById(R.id.TextViewForSelectingFile).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(text));
        // The unreadable file likely gives the same toast text as before, so waiting on that text
        // would pass at once on the old toast. The count of two toasts proves a second one came.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(shown(activity) instanceof FragmentHome);
    }
}
