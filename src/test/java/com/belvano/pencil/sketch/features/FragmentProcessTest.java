/*
 * Each test starts on the processing screen with a 1200 by 800 picture picked by the @Before
 * method. The left half is blue and the right half red. One button walks through the steps named
 * by processing_step_1, 2 and 3: converting to a sketch, then saving, then going home.
 * tapAndWaitFor taps it and waits until the next step's text appears and the button is enabled
 * again. The swatches and back are tapped directly, and the other tests reuse FragmentHomeTest's
 * helpers for waiting on toasts and screens.
 */
package com.belvano.pencil.sketch.features;

import static com.belvano.pencil.sketch.features.FragmentHomeTest.pickPicture;
import static com.belvano.pencil.sketch.features.FragmentHomeTest.shown;
import static com.belvano.pencil.sketch.features.FragmentHomeTest.startWithStorage;
import static com.belvano.pencil.sketch.features.FragmentHomeTest.waitFor;
import static com.belvano.pencil.sketch.features.FragmentHomeTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.belvano.pencil.sketch.MainActivity;
import com.belvano.pencil.sketch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The processing screen: sketch, background, save, home and back, each tapped as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentProcessTest {
    private MainActivity activity;

    @Before
    public void pickAPicture() {
        activity = startWithStorage();
        // Columns x < 600 get rgb(20, 20, 200) and the rest keep rgb(200, 40, 40). The two halves
        // differ in brightness, so their gray levels should differ too.
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        for (int x = 0; x < 600; x++)
            for (int y = 0; y < 800; y++)
                picture.setPixel(x, y, Color.rgb(20, 20, 200));
        pickPicture(activity, picture);
    }

    private Button button() {
        return activity.findViewById(R.id.ButtonForProcessing);
    }

    private void tapAndWaitFor(int nextStep) {
        String next = activity.getString(nextStep);
        button().performClick();
        // Waiting on both text and enabled state means the next tap only lands once the button
        // accepts it again.
        waitFor(() -> next.equals(button().getText().toString()) && button().isEnabled());
    }

    @Test
    public void convertShowsTheResizedGraySketch() {
        assertEquals(activity.getString(R.string.processing_step_1), button().getText().toString());

        tapAndWaitFor(R.string.processing_step_2);

        Bitmap sketch = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ImageViewForShowingProcessedImage)).getDrawable()).getBitmap();
        // The longest side is scaled to 1000: 1200 to 1000, and 800 × 1000 / 1200 = 666.67, which
        // becomes 666.
        assertEquals(1000, sketch.getWidth());
        assertEquals(666, sketch.getHeight());
        // x = 100 maps back to 120 in the source (left, blue) and x = 900 to 1080 (right, red).
        int left = sketch.getPixel(100, 300), right = sketch.getPixel(900, 300);
        // Gray means the channels match. Red and blue within 3 of each other allows for rounding.
        assertTrue(Math.abs(Color.red(left) - Color.blue(left)) <= 3);
        assertTrue(Math.abs(Color.red(right) - Color.blue(right)) <= 3);
        assertTrue(Color.red(left) != Color.red(right));
    }

    @Test
    public void eachSwatchSetsItsColourBehindThePicture() {
        int[] swatches = {R.id.ViewForSelectingBG1, R.id.ViewForSelectingBG2, R.id.ViewForSelectingBG3,
                R.id.ViewForSelectingBG4, R.id.ViewForSelectingBG5, R.id.ViewForSelectingBG6, R.id.ViewForSelectingBG7,
                R.id.ViewForSelectingBG8, R.id.ViewForSelectingBG9, R.id.ViewForSelectingBG10};
        int[] colours = {R.color.background_choose_1, R.color.background_choose_2, R.color.background_choose_3,
                R.color.background_choose_4, R.color.background_choose_5, R.color.background_choose_6,
                R.color.background_choose_7, R.color.background_choose_8, R.color.background_choose_9,
                R.color.background_choose_10};
        // Running backwards, each click follows a different swatch, so every check sees the
        // background move to that swatch's colour.
        for (int i = swatches.length - 1; i >= 0; i--) {
            activity.findViewById(swatches[i]).performClick();
            ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.RelativeLayoutForHoldingProcessedImage).getBackground();
            assertEquals(activity.getColor(colours[i]), background.getColor());
        }
    }

    @Test
    public void saveWritesATimestampedJpegAndAsksForAMediaScan() throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        tapAndWaitFor(R.string.processing_step_2);

        tapAndWaitFor(R.string.processing_step_3);

        File[] saved = pictures.listFiles();
        // Exactly one file is expected, named with 14 digits and .JPG, the yyyyMMddHHmmss pattern
        // the next test relies on.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{14}\\.JPG"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, which is enough to read the format and size without building
        // the bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // 1000 is the sketch width from the resize, so the saved file is the converted picture.
        assertEquals(1000, options.outWidth);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast must be the media scan, and its data must be the saved file's
        // file: URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        waitForToast("Save Successful");
    }

    @Test
    public void saveThatCannotWriteTellsOfAPermissionProblemAndCanBeRetried() {
        tapAndWaitFor(R.string.processing_step_2);
        // Folders stand under the names of the next minute's saves, so no JPEG can be written.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The pattern matches the saved names. Folders for each of the next 60 seconds mean any
        // save in that minute finds its name taken.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        for (long second = 0; second < 60; second++)
            assertTrue(new File(pictures, format.format(new Date(System.currentTimeMillis() + second * 1000)) + ".JPG").mkdir());

        button().performClick();

        waitForToast("Permission problem occurs");
        // After the failure the button comes back enabled with step 2's text, so the save can be
        // tapped again.
        waitFor(() -> button().isEnabled());
        assertEquals(activity.getString(R.string.processing_step_2), button().getText().toString());
    }

    @Test
    public void afterSavingTheButtonGoesHome() {
        tapAndWaitFor(R.string.processing_step_2);
        tapAndWaitFor(R.string.processing_step_3);

        // Third tap, on step 3, returns to home.
        button().performClick();

        waitFor(() -> shown(activity) instanceof FragmentHome);
    }

    @Test
    public void backAsksBeforeGoingHome() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the dialog and keeps the processing screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(shown(activity) instanceof FragmentProcess);

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(activity) instanceof FragmentHome);
        // Unlike back on home in MainActivityTest, confirming here goes home and keeps the
        // activity open.
        assertFalse(activity.isFinishing());
    }
}
