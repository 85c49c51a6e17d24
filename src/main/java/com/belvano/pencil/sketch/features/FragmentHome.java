/*
 * Home screen that lets the user pick an image and passes it on to the processing screen. A tap
 * checks read permission, then write permission, then writable storage, and stops with a toast at
 * the first failure. Only after all three pass does it open the system picker for any image type.
 * The picked image is decoded into a bitmap and stored in the processing fragment's static field,
 * and then the activity is asked to switch screens.
 */
package com.belvano.pencil.sketch.features;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvano.pencil.sketch.R;
import com.belvano.pencil.sketch.entities.MyFragment;

import java.io.IOException;
import java.io.InputStream;

public class FragmentHome extends MyFragment {
    /**
     * Matched in onActivityResult to recognize the picker's result.
     */
    private static final int PICK_PHOTO_REQUEST_CODE = 1000;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        view.findViewById(R.id.TextViewForSelectingFile).setOnClickListener(v -> selectFileClicked());
        return view;
    }

    /* button clicked*/
    private void selectFileClicked() {

        if (!myFragmentCallBacks.isReadStoragePermissionGranted()) {
            // The toast callback posts itself to the UI thread, so starting it from a new thread
            // still shows it.
            new Thread(() -> myFragmentCallBacks.showToastMessage("Provide read permission", false)).start();
            return;
        }
        if (!myFragmentCallBacks.isWriteStoragePermissionGranted()) {
            new Thread(() -> myFragmentCallBacks.showToastMessage("Provide write permission", false)).start();
            return;
        }

        if (!myFragmentCallBacks.isExternalStorageWritable()) {
            new Thread(() -> myFragmentCallBacks.showToastMessage("Storage not writeable", false)).start();
            return;
        }


        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, meaning any result code other than RESULT_OK, is ignored without a
        // message.
        if (requestCode == PICK_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // now the photo is at data.getData()
            if (data == null || data.getData() == null || getContext() == null) {
                new Thread(() -> myFragmentCallBacks.showToastMessage("Invalid file", true)).start();
            }
            else {
                try (InputStream inputStream = getContext().getContentResolver().openInputStream(data.getData())) {
                    Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
                    // A file that does not decode as an image is refused like one that cannot be
                    // opened.
                    if (myBitmap == null)
                        throw new IOException("Not an image: " + data.getData());
                    // The bitmap has to be stored before the switch, because the processing screen
                    // reads it while building its view.
                    FragmentProcess.setSelectedBitmap(myBitmap);
                    myFragmentCallBacks.showFragment(MyFragmentNames.PROCESSING_FRAGMENT);
                } catch (IOException e) {
                    e.printStackTrace();
                    new Thread(() -> myFragmentCallBacks.showToastMessage("Invalid file", true)).start();
                }
            }
        }
    }

    @Override
    public boolean handleBackButtonPressed() {
        // Returning false leaves the back press to the activity's default handling.
        return false;
    }
}
