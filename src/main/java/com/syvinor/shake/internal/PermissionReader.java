/*
 * Lists the app's manifest permissions that fall in a fixed set of sensitive groups, with whether
 * each is granted. It also asks the user for a missing permission at runtime and turns permission
 * constants into readable labels. getRequestedPermissions filters through isSupportedPermission,
 * while requestPermissionIfNeeded checks through hasPermission.
 */
package com.syvinor.shake.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.syvinor.shake.internal.data.Permission;

import java.util.ArrayList;
import java.util.Locale;

public class PermissionReader {

    public static ArrayList<Permission> getRequestedPermissions(Context context) {
        ArrayList<Permission> permissions = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getApplicationInfo().packageName,
                    PackageManager.GET_PERMISSIONS
            );

            // requestedPermissions and requestedPermissionsFlags are parallel arrays, so index i
            // pairs a name with its grant bits. If the manifest requests nothing,
            // requestedPermissions is null and the exception is caught below, giving an empty
            // list.
            for (int i = 0; i < packageInfo.requestedPermissions.length; ++i) {
                String value = packageInfo.requestedPermissions[i];

                if (!isSupportedPermission(value)) continue;

                // read required permissions from manifest
                Permission permission = new Permission(value);
                // Granted is true when the REQUESTED_PERMISSION_GRANTED bit is set in the flags,
                // whatever other bits hold.
                permission.setGranted((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0);
                permissions.add(permission);
            }
        } catch (Exception e) {
            // A failure part way returns the permissions collected before it instead of throwing.
            e.printStackTrace();
        }

        return permissions;
    }

    /**
     * Request permission from user when it is not granted yet.
     */
    public static void requestPermissionIfNeeded(Activity activity, String requestedPermission) {
        // verify that the version of the Android is Marshmallow or newer
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && !hasPermission(requestedPermission)) {
            // Runtime requests exist only from API 23 on, hence the version check above; request
            // code 1 is what the activity's onRequestPermissionsResult receives.
            activity.requestPermissions(
                    new String[]{requestedPermission},
                    1
            );
        }
    }

    public static boolean hasPermission(String permission) {
        Application app = AppConfig.getApplication();
        // Uses the application held by AppConfig rather than a caller's context, so AppConfig must
        // hold it before any call.
        return (app.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isSupportedPermission(String value) {
        // Only permissions in these groups are reported; any other name returns false and is
        // skipped by getRequestedPermissions.
        switch (value) {
            // Calendar permissions
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                return true;
            // Call Log permissions
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.WRITE_CALL_LOG:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                return true;
            // Camera permission
            case Manifest.permission.CAMERA:
                return true;
            // Contacts permissions
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
                return true;
            // Location permissions
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return true;
            // Microphone permission
            case Manifest.permission.RECORD_AUDIO:
                return true;
            // Phone permissions
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.READ_PHONE_NUMBERS:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.ANSWER_PHONE_CALLS:
            case Manifest.permission.ADD_VOICEMAIL:
            case Manifest.permission.USE_SIP:
                return true;
            // Sensors permission
            case Manifest.permission.BODY_SENSORS:
                return true;
            // SMS permissions
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
            case Manifest.permission.RECEIVE_WAP_PUSH:
            case Manifest.permission.RECEIVE_MMS:
                return true;
            // Storage permissions
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return true;
            default:
                return false;
        }
    }

    public static String formatPermissionName(String permissionName) {
        String[] split = permissionName.split("\\.");
        // Example: android.permission.READ_CONTACTS splits on dots to READ_CONTACTS, then becomes
        // read contacts.
        String nameFormatted = split[split.length - 1].replace("_", " ").toLowerCase(Locale.ENGLISH);
        // Upper-cases the first letter, so read contacts becomes Read contacts.
        nameFormatted = nameFormatted.substring(0, 1).toUpperCase() + nameFormatted.substring(1);
        return nameFormatted;
    }

}
