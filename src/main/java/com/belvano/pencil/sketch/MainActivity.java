/*
 * Hosts the app's screens as one fragment at a time in the fragment container, and is the callback
 * target those fragments use to switch screens, show toasts and check storage access. The fragment
 * last built by showFragment is kept so each back press can be offered to it first. A banner ad
 * starts hidden. A main-thread handler loads the banner shortly after each resume and pauses and
 * hides it after each pause. Pending posts are cleared on resume and on destroy. Ads load only
 * when the application reports both a live connection and finished ad initialization.
 */
package com.belvano.pencil.sketch;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvano.pencil.sketch.entities.MyFragment;
import com.belvano.pencil.sketch.features.FragmentHome;
import com.belvano.pencil.sketch.features.FragmentProcess;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity implements MyFragment.MyFragmentCallBacks {
    /**
     * Separate request codes sent with the write and read permission prompts.
     */
    private static final int PERMISSION_REQUEST_CODE_EX_WRITE = 1021;
    private static final int PERMISSION_REQUEST_CODE_EX_READ = 1022;
    private AdView myAdView;
    /**
     * Bound to the main looper, so loading and closing the ad run on the UI thread. Every pending
     * ad task sits on this one handler, which lets onResume and onDestroy cancel them all with a
     * single call.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by every showFragment call and read by onBackPressed. It is non-null after onCreate
     * because the home screen is shown there.
     */
    private MyFragment currentShowingFragmentObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myAdView = findViewById(R.id.adView);
        // Stays hidden until loadAds actually starts a request.
        myAdView.setVisibility(View.GONE);

        showFragment(MyFragment.MyFragmentNames.HOME_FRAGMENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner is paused and hidden 1000 ms after pausing. onResume cancels that if it is
        // still pending and schedules loading after 100 ms.
        adHandler.postDelayed(this::closeAds, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing null removes every pending runnable on this handler, including a closeAds still
        // waiting from onPause. A quick pause followed by a resume therefore leaves the banner
        // loading instead of hidden.
        adHandler.removeCallbacksAndMessages(null);
        adHandler.postDelayed(this::loadAds, 100);
    }

    @Override
    protected void onDestroy() {
        // Pending ad tasks are removed before the view is destroyed, so none of them runs against
        // a destroyed AdView.
        adHandler.removeCallbacksAndMessages(null);
        myAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A fragment that returns true has consumed the press; the processing screen does this by
        // showing a confirm dialog. When it returns false, the default back handling runs.
        if (!currentShowingFragmentObject.handleBackButtonPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void showFragment(MyFragment.MyFragmentNames fragmentName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Empties the back stack so the new fragment is the only screen. popBackStackImmediate
        // pops synchronously, so the count falls on each pass of the loop.
        while (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStackImmediate();

        // Each call builds a fresh fragment instance, so no screen state survives a switch. For
        // example, returning home discards the processing screen along with its views.
        switch (fragmentName) {
            case HOME_FRAGMENT:
                currentShowingFragmentObject = new FragmentHome();
                break;
            case PROCESSING_FRAGMENT:
                currentShowingFragmentObject = new FragmentProcess();
                break;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, currentShowingFragmentObject);
        fragmentTransaction.show(currentShowingFragmentObject);
        fragmentTransaction.commit();
    }

    @Override
    public void showToastMessage(final String message, final boolean isForShortTime) {
        // Going through runOnUiThread lets fragments call this from worker threads, which they do
        // for error toasts and after saving.
        runOnUiThread(() -> Toast.makeText(MainActivity.this, message, isForShortTime ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show());
    }

    private void loadAds() {
        adHandler.post(() -> {
            boolean internetAvailableForLoadingAd = PSApplication.getInstance().isInternetAvailable();
            boolean isMobileAdsInitialized = PSApplication.getInstance().isMobileAdsInitialized();
            // Both flags come from the application object. If either is false, the banner stays
            // hidden until the next resume tries again.
            if (internetAvailableForLoadingAd && isMobileAdsInitialized) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Resumes the view that closeAds paused, then requests a new ad and shows the
                // banner.
                myAdView.resume();
                myAdView.loadAd(adRequest);
                myAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void closeAds() {
        if (myAdView != null) {
            myAdView.pause();
            myAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isReadStoragePermissionGranted() {
        // Below API 23, permissions are granted at install time, so this returns true without
        // prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // If the user has declined before, a long toast points them to App Settings.
                // Otherwise the system prompt starts. False is returned in both cases, so the
                // caller has to try again after access is granted.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "To import file we need Read External Storage permission. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_EX_READ);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean isWriteStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // Same flow as the read check: a settings hint after an earlier refusal, otherwise
                // a prompt, and false either way.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Write External Storage permission allows us to save files. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_EX_WRITE);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean isExternalStorageWritable() {
        // True only for a read-write mount; a read-only mount reports a different state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
