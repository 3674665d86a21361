/*
 * Splash screen that gates startup on runtime permissions, then starts the media service and
 * location updates and checks for an app update before moving on. Without a network connection it
 * goes to the home screen after one second. Otherwise it asks the Play update API, and when an
 * immediate update is available it shows a dialog that can only be left by opening the store
 * listing. initialize runs either right away when all permissions are already held or from the
 * permission-result listener.
 */
package com.branofen.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.branofen.android.R;
import com.branofen.android.global.Utils;
import com.branofen.android.services.MyMediaService;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_splash);
        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtVersion, " v2.8.8");
        findViewById(R.id.txtVersion).setVisibility(View.GONE);

        if (checkPermissions() == true) {
            initialize();
        }
        // The listener ignores isGranted, so startup continues after the permission dialog even
        // when some permissions are refused.
        setMyRequestPermissionsResultListener((requestCode, isGranted) -> initialize());
    }

    private void initialize() {
        // Start media service
        Utils.startService(this, MyMediaService.class);

        // Start Location Update
        mApp.startLocationUpdates();

        checkUpdateTask();
    }

    private boolean checkPermissions() {
        // Before Android 6.0 permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        String[] necessaryPermissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        boolean checked = true;
        for (int i = 0; i < necessaryPermissions.length; i++) {
            if (checkSelfPermission(necessaryPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                checked = false;
                // One missing permission is enough to request the whole list.
                break;
            }
        }
        if (checked == false) {
            // Request code 1001; the reply is expected through the listener set in initView.
            requestPermissions(necessaryPermissions, 1001);
        }
        return checked;
    }

    private void showUpdateAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage("New version is available. Please update now.");
        builder.setPositiveButton("Update", ((dialogInterface, i) -> {
            String appPackageName = getPackageName();
            try {
                // Opens the store app; the catch falls back to the web listing when no app can
                // handle market: links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }));
        // Not cancelable and without a negative button, so the update is the only way past this
        // dialog.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    // private methods ----------------------------------------------------------------------------

    private void checkUpdateTask() {
        if (Utils.isConnectingToInternet(this) == false) {
            View rootView = findViewById(R.id.layoutRoot);
            // Without a connection the update check is skipped; the one-second delay keeps the
            // splash visible before moving on.
            rootView.postDelayed(this::gotoHomeActivity, 1000);
            return;
        }

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnCompleteListener(task -> {
            AppUpdateInfo appUpdateInfo = null;
            // A failed lookup leaves appUpdateInfo null and falls through to the home screen.
            if (task.isSuccessful() == true) {
                appUpdateInfo = task.getResult();
            }
            if (appUpdateInfo != null && appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))) {
                // The dialog appears only when an update exists and the immediate flow is allowed;
                // in every other case startup continues to the home screen.
                runOnUiThread(this::showUpdateAlertDialog);
            } else {
                gotoHomeActivity();
            }
        });
    }
}
