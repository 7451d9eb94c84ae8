package com.oblavia.android.apps.live.integration;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Weather;

/**
 * Keeps the user's places and visits (Tech149Place) in step with the fixes LocationTracker
 * accepts: a fix inside the fence of the place with the open visit continues that visit; any other
 * fix ends it and starts a visit at the stored place around the fix, or at a new place whose
 * address comes from ReverseGeocoding. The first fix and each change of place are published as
 * "event_newPlace".
 */
class Tech149LocationHandler {
	private static final Object lock = new Object();

	/**
	 * Called from the location listeners on the main thread; the work runs in the background.
	 */
	static void handleLocation(Context ctx, final Location loc, final boolean first) {
		final Context appContext = ctx.getApplicationContext();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				handleBlockingLocation(appContext, loc, first);
			}
		});
	}

	/**
	 * Runs on the calling thread, which must not be the main thread (the reverse geocode is a
	 * server request).
	 */
	static void handleBlockingLocation(Context ctx, Location loc, boolean first) {
		Tech149Session session = Tech149Session.getActiveSession();
		if (session == null || loc == null)
			return;

		long userId = session.getUserId();
		boolean changed = false;
		long placeId;

		synchronized (lock) {
			Tech149Place place = Tech149Place.findLastPlace(ctx, userId, true);
			if (place != null && place.isNear(loc)) {
				placeId = place.getId();
			} else {
				long now = System.currentTimeMillis();
				int distanceMoved = 0;
				if (place != null) {
					distanceMoved = (int) place.distanceFrom(loc);
					place.endVisitAt(ctx, now);
				}

				placeId = Tech149Place.findNearestPlaceId(ctx, userId, loc);
				Tech149Place next = (placeId != -1) ? Tech149Place.findPlaceById(ctx, userId, placeId, true) : null;
				if (next == null) {
					next = new Tech149Place(userId, loc);
					next.updateAddress(new ReverseGeocoding(loc).lookup());
				}
				next.continueOrStartVisit(ctx, now, distanceMoved);
				placeId = next.getId();
				changed = true;
			}
		}

		DebugLog.log(DebugLog.LogCategory.LOCATION, "Tech149LocationHandler",
				"handleLocation placeId=" + placeId + " changed=" + changed + " first=" + first);

		if (changed || first) {
			Tech149Weather.invalidateDefaultPlace();
			EventBus.publish("event_newPlace");
		}
	}
}
