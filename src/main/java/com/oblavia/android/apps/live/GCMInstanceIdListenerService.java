package com.oblavia.android.apps.live;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.oblavia.android.apps.live.util.AppLog;
import com.oblavia.android.apps.live.util.LogCategory;
import com.oblavia.android.apps.live.integration.GCMRegistrationIntentService;

/**
 * Listens for InstanceID token changes and passes each refresh on to GCMRegistrationIntentService.
 */
public class GCMInstanceIdListenerService extends InstanceIDListenerService {
	/**
	 * Called if InstanceID token is updated.
	 */
	@Override
	public void onTokenRefresh() {
		AppLog.log(LogCategory.LIFECYCLE, "GCMInstanceIdListenerService",
				"onTokenRefresh");

		// Let the registration service handle the refreshed token
		Intent intent = new Intent(this, GCMRegistrationIntentService.class);
		// Registration has to run again with the new token; this listener only starts that service
		// and never handles the token itself.
		startService(intent);
	}
}
