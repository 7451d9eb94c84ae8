/*
 * A static publish/subscribe registry keyed by event name. Subscriptions are held in one list
 * under a shared lock; publish walks the list and posts each matching listener's callback to the
 * main looper, so listeners always run on the UI thread. A single pending event can be parked with
 * setPendingEvent and later published by flushPendingEvent. init must run before any publish
 * reaches a listener, because dispatch posts through mainHandler.
 */
package com.oblavia.android.apps.live.framework;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventBus {
	
	/**
	 * Guards subscribers and pendingEvent together.
	 */
	private static final Object lock = new Object();
	private static List<Subscription> subscribers = new ArrayList<Subscription>();
	private static Handler mainHandler;


	private static class PendingEvent {
		private PendingEvent(String _name, Bundle _bundle) {
			name = _name;
			bundle = _bundle;
		}

		String name;
		Bundle bundle;
	}

	/**
	 * Holds at most one event; a second setPendingEvent replaces the first.
	 */
	private static PendingEvent pendingEvent = null;

	public static boolean hasPendingEvent(String _name) {
		synchronized (lock) {
			if (pendingEvent == null) {
				return false;
			}

			return Utility.stringEquals(pendingEvent.name, _name);
		}
	}

	public static void init() {
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * A subscription without a listener is matched but nothing is posted.
	 */
	private static void dispatch(final Subscription.Listener listener, final String event, final Bundle bundle) {
		if (listener != null) {
			// Post event to queue to avoid multi-threading in the callback.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onEvent(event, bundle);
				}
			});
		}
	}

	public static void publish(String event) {
		publish(event, null);
	}

	/**
	 * Delivery is asynchronous: callbacks run later on the main thread, after this method and its
	 * lock have been released.
	 */
	public static void publish(String event, Bundle bundle) {
		synchronized (lock) {
			DebugLog.log(LogCategory.EVENTBUS, "AppEventBus", "Publishing event " + event);
			for (Iterator<Subscription> it = subscribers.iterator(); it.hasNext();) {
				Subscription subscription = it.next();
				if (subscription.getEventName().equals(event)) {
					dispatch(subscription.getListener(), event, bundle);
					DebugLog.log(LogCategory.EVENTBUS, "AppEventBus", "Publishing to " + subscription.getSubscriberName()
							+ " Event " + event);
				}
			}
		}
	}

	/**
	 * Copies the event under the lock and publishes it outside the lock, then clears the slot; an
	 * event with a null name is left in place.
	 */
	public static void flushPendingEvent() {
		String pendingEventName = null;
		Bundle pendingEventBundle = null;
		synchronized (lock) {
			if ((pendingEvent == null) || (pendingEvent.name == null)) {
				return;
			}

			pendingEventName = pendingEvent.name;
			pendingEventBundle = pendingEvent.bundle;
		}

		publish(pendingEventName, pendingEventBundle);

		synchronized (lock) {
			pendingEvent = null;
		}
	}

	public static void setPendingEvent(String _name, Bundle _bundle) {
		synchronized (lock) {
			pendingEvent = new PendingEvent(_name, _bundle);
		}
	}

	/*
	 * Subscribe to an event by name, replacing any previous entry of the same
	 * subscriber for that event.
	 */
	public static void subscribe(Subscription subscription) {
		if (subscription == null) {
			return;
		}

		// Replaces rather than duplicates: Subscription.equals compares subscriber and event
		// names, so a re-subscription swaps in the new listener.
		synchronized (lock) {
			try {
				// Single responsibility, one subscription per subscriber per
				// event
				// <subscriber, event>
				for (Iterator<Subscription> it = subscribers.iterator(); it.hasNext();) {
					Subscription s = it.next();
					if (subscription.equals(s)) {
						it.remove();
						DebugLog.log(LogCategory.EVENTBUS, "AppEventBus",
								"subscribe: Removed previous entry sub=" + subscription.getSubscriberName() + " event="
										+ subscription.getEventName());
					}
				}
			} catch (Exception e) {
				DebugLog.log(LogCategory.LIFECYCLE, "AppEventBus", "subscribe: EXCEPTION e=" + e);
				return;
			}
			subscribers.add(subscription);
			DebugLog.log(LogCategory.EVENTBUS, "AppEventBus", "subscribe: added sub=" + subscription.getSubscriberName()
					+ " event=" + subscription.getEventName());
		}
	}

	public static void unsubscribe(Subscription subscription) {
		if (subscription == null) {
			return;
		}

		removeSubscriber(subscription.getSubscriberName(), subscription.getEventName());
	}

	/**
	 * Decrements n after each removal so the index bound follows the shrinking list.
	 */
	private static void removeSubscriber(String subscriberName, String eventName) {
		synchronized (lock) {
			for (int i = 0, n = subscribers.size(); i < n; ++i) {
				Subscription subscriber = subscribers.get(i);
				if (subscriber.getSubscriberName().equals(subscriberName) && subscriber.getEventName().equals(eventName)) {
					subscribers.remove(subscriber);
					n--;
					DebugLog.log(LogCategory.EVENTBUS, "AppEventBus", "Removing Subscriber " + subscriberName
							+ " for Event " + eventName);
				}
			}
		}
	}

}
