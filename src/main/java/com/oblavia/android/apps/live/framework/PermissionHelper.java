/*
 * Checks and requests Android runtime permissions by id: 1, 2, 4 and 8 for phone state, calendar,
 * contacts and location, and 6 for calendar plus contacts. hasPermission compares the live grant
 * state with a bit mask kept in Tech149Profile and rewrites the mask when they differ.
 * requestPermissionInternal answers at once when the permission is present. Otherwise it stores a
 * PermissionRequest under the id, optionally shows a rationale dialog, and asks the system with
 * the id as request code. handlePermissionResult then takes the stored request by that code and
 * tells its callback whether every result was granted. Below Android M, every check and request
 * answers true.
 */
package com.oblavia.android.apps.live.framework;

import android.Manifest.permission;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.HashMap;
import java.util.Map;

public class PermissionHelper {

    /**
     * Passing PERMISSION_GRANTED as the second result makes cp1 alone decide.
     */
    private static boolean checkPermission(Context appCtx, int permShift, int cp1) {
        return checkPermissionState(appCtx, permShift, cp1, PackageManager.PERMISSION_GRANTED);
    }

    /**
     * False if cp2 is denied, otherwise true only when both are granted; e.g. read granted but
     * write denied gives false.
     */
    private static boolean checkPermissionState(Context appCtx, int permShift, int cp1, int cp2) {
        boolean newValue = cp2 == PackageManager.PERMISSION_DENIED 
                ? false
                : (cp1 == PackageManager.PERMISSION_GRANTED)
                        && (cp2 == PackageManager.PERMISSION_GRANTED);

        int storedPerms = getStoredPermissions(appCtx);
        boolean hasPerm = Utility.hasFlag(storedPerms, permShift);
        if (newValue != hasPerm) {
            DebugLog.logFormatted(DebugLog.LogCategory.LIFECYCLE,
                    "Permissions", "havePermissions: permId=" + permShift + " newValue=" + newValue,
                    " cp1=" + cp1 + " cp2=" + cp2);
            // Runs only when the stored bit disagrees with newValue. XOR flips the id's bit, e.g.
            // mask 6 with id 2 becomes 4.
            Tech149Profile.setSystemString(appCtx, "androidPermissions", String.valueOf(storedPerms ^ permShift));
        }
        return newValue;
    }

    /**
     * Returns the stored bit mask of granted permissions.
     */
    private static int getStoredPermissions(Context appCtx) {
        int permMask = Tech149Profile.getInt(appCtx, "androidPermissions" , 0);
        return permMask;
    }

    /**
     * Ids other than 1, 2, 4, 6 and 8 return true, as does any id below Android M.
     */
    public static boolean hasPermission(Context appCtx, int permId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cp1;
            switch (permId) {
                case 1:
                    cp1 = androidx.core.content.ContextCompat.checkSelfPermission(appCtx, permission.READ_PHONE_STATE);
                    return checkPermission(appCtx, permId, cp1);
                case 2:
                    cp1 = androidx.core.content.ContextCompat.checkSelfPermission(appCtx, permission.READ_CALENDAR);
                    int cp2 = androidx.core.content.ContextCompat.checkSelfPermission(appCtx, permission.WRITE_CALENDAR);
                    return checkPermissionState(appCtx, permId, cp1, cp2);
                case 4:
                    cp1 = androidx.core.content.ContextCompat.checkSelfPermission(appCtx, permission.READ_CONTACTS);
                    return checkPermission(appCtx, permId, cp1);
                case 8:
                    cp1 = androidx.core.content.ContextCompat.checkSelfPermission(appCtx, permission.ACCESS_FINE_LOCATION);
                    return checkPermission(appCtx, permId, cp1);
                // Id 6 holds only when both calendar permissions (id 2) and contacts (id 4) hold;
                // checking it updates both stored bits.
                case 6:
                    return hasPermission(appCtx, 2)
                            && hasPermission(appCtx, 4);
                default:
                    return true;
            }
        }
        return true;
    }

    /**
     * Pairs a callback with a pending request; pendingRequests holds it until the system result
     * arrives.
     */
    public static class PermissionRequest {
        private PermissionCallback callback = null;

        public interface PermissionCallback {
            void onResult(MainActivity activity, boolean userConsent);
        }

        public PermissionRequest(int permId, PermissionCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Requests waiting for a system result, keyed by permission id; read and written only under
     * pendingLock.
     */
    private final static Map<Integer, PermissionRequest> pendingRequests = new HashMap<>();
    private final static Object pendingLock = new Object();

    private final static String[] readPhoneStatePerms = { permission.READ_PHONE_STATE };

    private final static String[] fineLocationPerms = { permission.ACCESS_FINE_LOCATION };

    private final static String[] contactsPerms = { permission.READ_CONTACTS };

    private final static String[] calendarPerms = {permission.READ_CALENDAR, permission.WRITE_CALENDAR};

    private final static String[] calendarContactsPerms = { permission.READ_CALENDAR, permission.WRITE_CALENDAR, permission.READ_CONTACTS };

    /**
     * The id doubles as the request code, which comes back as requestCode in
     * handlePermissionResult and finds the stored request. Ids outside the five known ones request
     * nothing but are still logged as an event.
     */
    private static void requestPermission(MainActivity a, int permId) {
        DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE,"Permissions", "requestPermission: permId=" + permId);
        if (permId == 1) {
            androidx.core.app.ActivityCompat.requestPermissions(a, readPhoneStatePerms, permId);
        }
        if (permId == 8) {
            androidx.core.app.ActivityCompat.requestPermissions(a, fineLocationPerms, permId);
        }
        if (permId == 4) {
            androidx.core.app.ActivityCompat.requestPermissions(a, contactsPerms, permId);
        }
        if (permId == 2) {
            androidx.core.app.ActivityCompat.requestPermissions(a, calendarPerms, permId);
        }
        if (permId == 6) {
            androidx.core.app.ActivityCompat.requestPermissions(a, calendarContactsPerms, permId);
        }
        a.logItemEvent("Permissions", "permissions", "tech149_request", permissionName(permId));
    }

    public static void handlePermissionResult(MainActivity a, int requestCode,
                                              String[] permissions, int[] grantResults) {
        PermissionRequest request;
        synchronized (pendingLock) {
            // Removed before the results are checked, so each stored request is answered at most
            // once; an unknown code yields null and no callback.
            request = pendingRequests.remove(requestCode);
        }
        // An empty array counts as refused; otherwise every entry must be granted.
        boolean granted = grantResults != null && grantResults.length > 0;

        if (grantResults != null) {
            int pi = 0;
            int riLength = grantResults.length;
            int piLength = permissions.length;
            while (pi < riLength) {
                int ri = grantResults[pi];
                if (ri != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    // permissions may be shorter than grantResults, in which case the name is
                    // logged as "unkn".
                    String perm = (pi < piLength) ? permissions[pi] : "unkn";
                    DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE,"Permissions", "onRequestPermissionsResult: permId=" + requestCode + " grantResults=" + ri + " perm=" + perm);
                    break;
                }
                pi++;
            }
        } else {
            granted = false;
            DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE,"Permissions", "onRequestPermissionsResult: permId=" + requestCode + "grantResults=null");
        }
        a.logItemEvent("Permissions", "permissions", granted ?
                "tech149_granted" : "tech149_refused", permissionName(requestCode));

        if (request != null && request.callback != null) {
            request.callback.onResult(a, granted);
        }
    }

    private static void requestPermissionInternal(final MainActivity a, final int permission, int messageResId,
                                                  final PermissionRequest.PermissionCallback callback) {
        // Before Android M permissions are granted at install, so the callback is told yes
        // immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onResult(a, true);
            }
            return;
        }
        boolean havePerms = hasPermission(a, permission);

        if (havePerms) {
            DebugLog.logMessage(DebugLog.LogCategory.LIFECYCLE, "Permissions", "requestPermission: permId=" + permission + " havePerms=" + havePerms);
            if (callback != null) {
                callback.onResult(a, true);
            }
            return;
        }
        synchronized (pendingLock) {
            // Any earlier pending request for the same id is replaced, so only the newest callback
            // will be answered.
            pendingRequests.remove(permission);
            PermissionRequest request = new PermissionRequest(permission, callback);
            pendingRequests.put(permission, request);
        }
        // -1 means no rationale, so the system request is made at once; this is the path
        // requestPermissionNoRationale takes.
        if (messageResId == -1) {
            requestPermission(a, permission);
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(a, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(a.getResources().getString(R.string.permission_header));
        builder.setMessage(a.getResources().getString(messageResId));
        // Not cancelable. OK goes on to the system request, and Cancel answers the callback with
        // false.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(a, permission);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel answers the callback directly; the stored request stays in
                // pendingRequests until replaced or removed by a result.
                if (callback != null) {
                    callback.onResult(a, false);
                }
                a.logItemEvent("Permissions", "permissions", "tech149_refused", permissionName(permission));
            }
        });
        Dialog dialog = builder.create();
        // On large tablets the dialog is set to 450 dp wide and wraps its content height.
        if  (AppConfig.isLargeTablet(a)) {
            int wwd = Utility.dpToPx(450);
            dialog.getWindow().setLayout(wwd, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public static void requestPermissionNoRationale(MainActivity a, int permId, PermissionRequest.PermissionCallback callback) {
        requestPermissionInternal(a, permId, -1, callback);
    }

    /**
     * Labels used in the logged permission events; id 6 is labelled "setup".
     */
    public static String permissionName(int permId) {
        switch (permId) {
            case 2:
                return "calendar";
            case 4:
                return "contacts";
            case 8:
                return "location";
            case 1:
                return "phone_state";
            case 6:
                return "setup";
            default:
                return "unkn";
        }
    }

}
