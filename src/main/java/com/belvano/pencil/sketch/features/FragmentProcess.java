/*
 * Processing screen that shows the picked bitmap and drives a three-step button: convert, then
 * save, then return home. The bitmap lives in a static field that the home screen sets before this
 * fragment is shown. Conversion replaces that bitmap, so a later save writes the converted image.
 * Conversion and saving each run on a new thread with the button disabled. Each success changes
 * the button text on the UI thread, and that text is how processButtonClicked picks the next step.
 * Ten swatches change the backdrop color behind the image; the saved JPEG contains only the
 * bitmap.
 */
package com.belvano.pencil.sketch.features;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.belvano.pencil.sketch.R;
import com.belvano.pencil.sketch.entities.MyFragment;
import com.belvano.pencil.sketch.library.SketchMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class FragmentProcess extends MyFragment {
    /**
     * Static, so it outlives any one fragment instance; each new processing screen starts from
     * whatever bitmap was stored here last.
     */
    private static Bitmap selectedBitmap;


    private ImageView imageView;
    private RelativeLayout relativeLayoutForHoldingProcessedImage;
    private Button processingButton;

    static void setSelectedBitmap(Bitmap selectedBitmap) {
        FragmentProcess.selectedBitmap = selectedBitmap;
    }

    @Override
    public boolean handleBackButtonPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Go back to home");
        alertDialogBuilder.setMessage("Are you sure you want to go back to home?");
        alertDialogBuilder.setPositiveButton("YES", (dialog, which) -> {
            dialog.dismiss();
            myFragmentCallBacks.showFragment(MyFragmentNames.HOME_FRAGMENT);
        });

        alertDialogBuilder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.create().show();
        // Always returns true, so the activity never handles the press itself. Leaving happens
        // only when YES is tapped.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_process, container, false);

        relativeLayoutForHoldingProcessedImage = view.findViewById(R.id.RelativeLayoutForHoldingProcessedImage);
        // Starts on the first swatch color, so the backdrop matches choice one before any tap.
        relativeLayoutForHoldingProcessedImage.setBackgroundResource(R.color.background_choose_1);

        imageView = view.findViewById(R.id.ImageViewForShowingProcessedImage);

        imageView.setImageBitmap(selectedBitmap);

        view.findViewById(R.id.ViewForSelectingBG1).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_1));
        view.findViewById(R.id.ViewForSelectingBG2).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_2));
        view.findViewById(R.id.ViewForSelectingBG3).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_3));
        view.findViewById(R.id.ViewForSelectingBG4).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_4));
        view.findViewById(R.id.ViewForSelectingBG5).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_5));
        view.findViewById(R.id.ViewForSelectingBG6).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_6));
        view.findViewById(R.id.ViewForSelectingBG7).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_7));
        view.findViewById(R.id.ViewForSelectingBG8).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_8));
        view.findViewById(R.id.ViewForSelectingBG9).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_9));
        view.findViewById(R.id.ViewForSelectingBG10).setOnClickListener(v -> setImageBackgroundColor(R.color.background_choose_10));


        processingButton = view.findViewById(R.id.ButtonForProcessing);

        processingButton.setOnClickListener(v -> processButtonClicked());


        return view;
    }

    private void processButtonClicked() {
        // The button label acts as the state. The step 1 text starts conversion, the step 2 text
        // saves, and any other text, such as step 3 after a save, returns home.
        if (processingButton.getText().toString().equals(getResources().getString(R.string.processing_step_1))) {
            // Disabled before the thread starts so a second tap cannot launch another run; the
            // worker enables it again when it finishes.
            processingButton.setEnabled(false);
            new Thread(this::startImageProcessing).start();
        } else if (processingButton.getText().toString().equals(getResources().getString(R.string.processing_step_2))) {
            processingButton.setEnabled(false);
            new Thread(this::saveProcessedImage).start();
        } else {
            myFragmentCallBacks.showFragment(MyFragmentNames.HOME_FRAGMENT);
        }

    }

    private void setImageBackgroundColor(int backgroundColor) {
        relativeLayoutForHoldingProcessedImage.setBackgroundResource(backgroundColor);
    }

    private void startImageProcessing() {
        // Runs on a worker thread. The bitmap is resized first and then converted, and each result
        // replaces selectedBitmap.
        selectedBitmap = SketchMaker.getInstance().resizeBitmap(selectedBitmap, 1000);

        selectedBitmap = SketchMaker.getInstance().convert(getContext(), selectedBitmap, 1, 100, 100, 100);

        // If the fragment was detached during conversion, the result is not shown and the button
        // stays disabled.
        if (getActivity() == null)
            myFragmentCallBacks.showToastMessage("Restart App", true);
        else {
            getActivity().runOnUiThread(() -> {
                imageView.setImageBitmap(selectedBitmap);
                processingButton.setText(R.string.processing_step_2);
                processingButton.setEnabled(true);
            });

        }

    }


    private void saveProcessedImage() {
        // Writes into the shared public Pictures folder, the location that the home screen's
        // write-permission and storage checks cover.
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

        // The name is the current time in the generateFileName pattern plus .JPG, so two saves
        // within the same second target the same file.
        File file = new File(root, generateFileName() + ".JPG");
        try {
            //clearing file before using it
            new Formatter(file).close();

            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 is the highest JPEG quality setting.
                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            myFragmentCallBacks.showToastMessage("Permission problem occurs", true);
            // The button stays on step 2, so enabling it again lets the user retry the save.
            processingButton.post(() -> processingButton.setEnabled(true));
            return;
        }


        if (getActivity() == null)
            myFragmentCallBacks.showToastMessage("Restart App", true);
        else {
            getActivity().runOnUiThread(() -> {
                // Asks the media scanner to index the new file so gallery apps can list it.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                getActivity().sendBroadcast(intent);
                myFragmentCallBacks.showToastMessage("Save Successful", true);

                // With the step 3 text, the next tap returns home.
                processingButton.setText(R.string.processing_step_3);
                processingButton.setEnabled(true);
            });
        }
    }


    private String generateFileName() {
        // Three y letters still print the full year. It is followed by two-digit month, day,
        // 24-hour hour, minute and second, with no separators.
        return new SimpleDateFormat("yyyMMddHHmmss", Locale.getDefault()).format(new Date());
    }
}
