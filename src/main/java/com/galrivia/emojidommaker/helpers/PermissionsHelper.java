/*
 * Static helpers around runtime permissions. Each has-check reports true when
 * AppInfo.hasMarshmallow is false, and otherwise asks ActivityCompat whether the permission is
 * granted. The askPermission(s)OnceMore methods request again only when the platform says a
 * rationale should be shown. Otherwise they send the user to this app's details page in system
 * settings, where permissions can be changed by hand.
 */
package com.galrivia.emojidommaker.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.galrivia.emojidommaker.util.AppInfo;

/**
 * This is an utility class wrapping the access to Android M permission system,
 * and available Android permission prerequisites.
 */
public class PermissionsHelper {

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasCameraPermission(Context context) {
        // The check short-circuits before hasPermission, so the runtime check runs only on
        // Marshmallow and later; the other has-methods follow the same pattern.
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.CAMERA);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasReadExternalStoragePermission(Context context) {
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasWriteExternalStoragePermission(Context context) {
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasReadContactsPermission(Context context) {
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasWriteContactsPermission(Context context) {
        return !AppInfo.hasMarshmallow() || hasPermission(context, Manifest.permission.WRITE_CONTACTS);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasPermission(Context context, String permission) {
        // Compares the current grant state with PERMISSION_GRANTED; a denied permission gives
        // false.
        return ActivityCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A shortcut implementation for reacting upon an onRequestPermissionsResult().
     */
    public static boolean isGranted(@NonNull int[] grantResults) {
        // An empty array, which a cancelled request produces, gives false; only the first result
        // is read, so with several permissions the rest are ignored.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void askPermissionOnceMore(Activity activity, String permission, int requestCode) {
        // shouldShowRequestPermissionRationale returns false both for a permission never asked
        // before and after a denial with "don't ask again"; both cases lead to the settings page
        // here.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            activity.requestPermissions(new String[]{ permission }, requestCode);
        } else {
            startAppDetailsSettingsPage(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void askPermissionsOnceMore(Activity activity, String[] permissions, int requestCode) {
        // The settings page is chosen if any one permission lacks a rationale; an empty array
        // keeps this flag true and goes to requestPermissions.
        boolean allShouldShowRequestPermissionRationale = true;
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                allShouldShowRequestPermissionRationale = false;
                break;
            }
        }

        if (allShouldShowRequestPermissionRationale) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            startAppDetailsSettingsPage(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void askPermissionOnceMore(Fragment fragment, String permission, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission)) {
            // Requesting through the fragment delivers the result to the fragment's
            // onRequestPermissionsResult, while the rationale check uses its hosting activity.
            fragment.requestPermissions(new String[]{ permission }, requestCode);
        } else {
            startAppDetailsSettingsPage(fragment);
        }
    }
    
    private static void startAppDetailsSettingsPage(Activity activity) {
        activity.startActivity(getIntent(activity));
    }

    private static void startAppDetailsSettingsPage(Fragment fragment) {
        fragment.startActivity(getIntent(fragment.getActivity()));
    }

    @NonNull
    private static Intent getIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package Uri built from the context's package name targets this app's own details
        // screen.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }


}
