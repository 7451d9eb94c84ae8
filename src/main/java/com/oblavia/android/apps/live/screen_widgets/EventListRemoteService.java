package com.oblavia.android.apps.live.screen_widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * This service creates the list of events for the event widget.
 */
public class EventListRemoteService extends RemoteViewsService {
  /**
   * A new factory per request, built on the application context.
   */
  @Override public RemoteViewsFactory onGetViewFactory(final Intent intent) {
    return new EventListRemoteViewsFactory(getApplicationContext(), intent);
  }
}
