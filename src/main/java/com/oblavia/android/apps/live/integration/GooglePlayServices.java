/*
 * Checks whether Google Play services are available and shows the library's error dialog when they
 * are not. The dialog is wrapped in a DialogFragment so the support fragment manager can show it.
 * Results of the resolution activities, request codes 226 to 229, are kept in a single static
 * pendingRequest, which the caller takes once with takePendingRequest.
 */
package com.oblavia.android.apps.live.integration;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.framework.DebugLog;

public class GooglePlayServices {
    private static ResolutionRequest pendingRequest = null;

    /**
     * onCreateDialog returns whatever setDialog stored, so setDialog must be called before the
     * fragment is shown.
     */
    public static class ErrorDialogFragment extends androidx.fragment.app.DialogFragment {
        private Dialog dialog = null;

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return this.dialog;
        }
    }

    public static class ResolutionRequest {
        public int requestCode;
        public int resultCode;

        public ResolutionRequest() {
            this.requestCode = -1;
            this.resultCode = -1;
        }

        public ResolutionRequest(ResolutionRequest request) {
            this.requestCode = request.requestCode;
            this.resultCode = request.resultCode;
        }
    }

    /**
     * Returns a copy and clears the shared slot, so each stored result is handed out only once; it
     * returns null when nothing is stored.
     */
    public static ResolutionRequest takePendingRequest() {
        ResolutionRequest request = pendingRequest;
        if (request == null) {
            return null;
        }
        ResolutionRequest copyReq = new ResolutionRequest(request);
        pendingRequest = null;
        return copyReq;
    }

    /**
     * Treats any non-zero result, or an exception from the library, as unavailable.
     */
    public static boolean isGooglePlayAvailable(Context appContext) {
        try {
            int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
            return result == 0;
        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GooglePlay", "isAvailable EXCEPTION e=" + e);
            return false;
        }
    }

    /**
     * A result of 0 means available. Any other code can be passed to showErrorDialog, and rCode is
     * the request code the error dialog starts its resolution with.
     */
    public static boolean checkGooglePlayAvailable(androidx.fragment.app.FragmentActivity activity, boolean showErrDialog, int rCode) {
        int result = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (result == 0) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "GooglePlay", "Google Play available");
            return true;
        }
        DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GooglePlay", "Google Play not available, rc=" + result);
        if (showErrDialog) {
            showErrorDialog(result, activity, rCode);
        }
        return false;
    }

    // Keeps the result of Google Play resolution requests for later pickup
    public static boolean storeActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
        // A newer result overwrites an earlier one that was not yet taken; returning true tells
        // the caller the result was consumed here.
        if (requestCode == 226 || requestCode == 227 || requestCode == 228 || requestCode == 229) {
            if (pendingRequest == null) {
                pendingRequest = new ResolutionRequest();
            }
            pendingRequest.requestCode = requestCode;
            pendingRequest.resultCode = resultCode;
            return true;
        }
        return false;
    }

    /**
     * Shows nothing when the library gives no dialog for the error code.
     */
    public static void showErrorDialog(int errorCode, androidx.fragment.app.FragmentActivity activity, int rCode) {
        Dialog dialog = com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(errorCode, activity, rCode);
        if (dialog != null) {
            ErrorDialogFragment errDialogFrag = new ErrorDialogFragment();
            errDialogFrag.setDialog(dialog);
            errDialogFrag.show(activity.getSupportFragmentManager(), "149 Live");
        }
    }
}
