package com.oblavia.android.apps.live.calutil;

import android.util.Patterns;

import com.oblavia.android.apps.live.framework.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * A web address found in free text; start and end are inclusive character positions in that
 * text. A link with a scheme or a leading "www." is clickable; a bare domain is kept only so that
 * contact names inside it are not matched.
 */
public class DetectedLink extends TextSpan
{
	private final String url;
	private final boolean clickable;

	private DetectedLink(String text, int start, int end)
	{
		super(start, end);

		String lower = text.toLowerCase(Locale.US);
		this.clickable = lower.contains("://") || lower.startsWith("www.");
		this.url = lower.contains("://") ? text : "http://" + text;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isClickable()
	{
		return clickable;
	}

	/**
	 * Every web address in text, in text order. A null or empty text gives an empty list.
	 */
	static List<DetectedLink> findLinks(String text)
	{
		List<DetectedLink> links = new ArrayList<>();

		if (Utility.isEmpty(text))
			return links;

		Matcher m = Patterns.WEB_URL.matcher(text);
		while (m.find())
		{
			links.add(new DetectedLink(m.group(), m.start(), m.end() - 1));
		}
		return links;
	}

	static boolean containsClickable(List<DetectedLink> links)
	{
		if (links == null)
			return false;

		for (DetectedLink link : links)
		{
			if (link.isClickable())
				return true;
		}
		return false;
	}

	/**
	 * True when start..end (inclusive) overlaps no link, so a match there is not part of a web
	 * address. A null list has no links.
	 */
	static boolean isValidRange(List<DetectedLink> links, int start, int end)
	{
		if (links == null)
			return true;

		for (DetectedLink link : links)
		{
			if (link.getStart() <= end && link.getEnd() >= start)
				return false;
		}
		return true;
	}
}
