package com.belvano.pencil.sketch.entities;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * This is the overall abstract class which extends Fragment type to all of the other custom fragments
 */
public abstract class MyFragment extends Fragment {

    /**
     * Define the name of all the Fragments used
     * All the unique Fragments names should be added to this enum
     */
    public enum MyFragmentNames {
        /**
         * Each value needs a matching case in MainActivity.showFragment.
         */
        HOME_FRAGMENT,
        PROCESSING_FRAGMENT
    }

    /**
     * Call Backs Function to talk to the MainActivity class
     * Every single method that needs to talk to the MainActivity should be added as method here
     */
    public interface MyFragmentCallBacks {

        /**
         * Use to call the fragment using enum MyFragmentNames
         *
         * @param fragmentName is of type MyFragmentNames
         */
        void showFragment(MyFragmentNames fragmentName);

        /**
         * Used to show the message via Toast
         *
         * @param message         is of type String get for showing
         * @param isForShortTime  is of type boolean to specify whether to display for short time
         */
        void showToastMessage(final String message, final boolean isForShortTime);

        /**
         * Use for knowing whether read storage permission is granted
         * Also automatically starts the permission request for Read Storage if already not granted
         *
         * @return boolean telling whether read storage permission is granted
         */
        boolean isReadStoragePermissionGranted();

        /**
         * Use for knowing whether write storage permission is granted
         * Also automatically starts the permission request for Write Storage if already not granted
         *
         * @return boolean telling whether write storage permission is granted
         */
        boolean isWriteStoragePermissionGranted();

        /**
         * Use for knowing whether storage is writable
         *
         * @return boolean telling whether storage is writeable
         */
        boolean isExternalStorageWritable();
    }


    // Defining object for using call back functions
    protected MyFragmentCallBacks myFragmentCallBacks;


    /**
     * onAttach override
     * Used to get the instance of the call back which is used for communication between the Fragment and Activity
     *
     * @param context is of type Context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context has to implement MyFragmentCallBacks, otherwise attaching throws.
        setMyFragmentCallBacks(context);
    }


    /**
     * onDetach override
     * Used to clean the instance of MyFragmentCallBacks
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, any worker thread that still uses the callbacks sees null.
        myFragmentCallBacks = null;
    }


    /**
     * Used to initialize the MyFragmentCallBacks object which is used for communication between the fragment and activity
     *
     * @param context is of type Context
     */
    private void setMyFragmentCallBacks(Context context) {
        // This fails fast, so a host that lacks the interface shows up at attach time rather than
        // at the first callback.
        if (context instanceof MyFragmentCallBacks)
            myFragmentCallBacks = (MyFragmentCallBacks) context;
        else
            throw new RuntimeException("Must implement MyFragmentCallBacks");
    }


    /**
     * Handle the tasks to be done if back button pressed while this fragment is being used
     * @return boolean which indicates whether back pressed has been handled inside this method
     */
    public abstract boolean handleBackButtonPressed();
}
