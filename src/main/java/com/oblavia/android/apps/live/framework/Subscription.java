/*
 * Pairs a subscriber name with an event name and an optional listener for EventBus. Both names
 * must be non-empty, and equality uses only the two names, which is how EventBus finds and
 * replaces earlier entries.
 */
package com.oblavia.android.apps.live.framework;

import android.os.Bundle;

public class Subscription {
	
	private String subscriberName;
	private String eventName;
	private Listener listener;
	
	/**
	 * Rejecting empty names here guarantees that equals can dereference both fields.
	 */
	public Subscription(String _subscriberName, String _eventName) 
	{
		if (Utility.isEmpty(_subscriberName) || Utility.isEmpty(_eventName))
		{
			throw new IllegalArgumentException("Invalid subscriberName or eventName provided."); 
		}
		subscriberName = _subscriberName;
		eventName = _eventName;
	}
	
	public Listener getListener()
	{
		return listener;
	}
	
	public String getEventName()
	{
		return eventName;
	}
	
	public String getSubscriberName()
	{
		return subscriberName;
	}
	
	public void setListener(Subscription.Listener _listener)
	{
		listener = _listener;
	}
	
	public interface Listener
	{
		void onEvent(String event, Bundle bundle);
	}
	
	/**
	 * Ignores the listener, so two subscriptions with the same names but different callbacks are
	 * equal.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if ((other != null) && (other instanceof Subscription)) {
			Subscription otherSub = (Subscription)other;
			result = otherSub.subscriberName.equals(this.subscriberName) && otherSub.eventName.equals(this.eventName);
		}
		return result;
	}

}
