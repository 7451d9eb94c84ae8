package com.oblavia.android.apps.live.calutil;

import android.telephony.PhoneNumberUtils;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone number found in free text; sP and eP are inclusive character positions in that text.
 */
public class TextEntityPhoneNumber extends TextSpan
{
	private String	rawNumber;	// number as found in the text, including parentheses and separators
	private String	dialableNumber;

	private TextEntityPhoneNumber(String phoneNumber, int sP, int eP)
	{
		super(sP, eP);

		this.rawNumber = phoneNumber;
		normalizeNumber();
		
		DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "TextEntityPhoneNumber", "TextEntityPhoneNumber=" + rawNumber + " sP=" + sP + " eP=" + eP + " nT=" + dialableNumber);
	}

	/**
	 * Keeps only dialable characters plus ',' and ';', dropping brackets, spaces, hyphens and
	 * dots. An empty or null raw number gives "".
	 */
	private void normalizeNumber()
	{
		if (!Utility.isEmpty(rawNumber))
		{
			StringBuilder sb = new StringBuilder();
			
			final int len = rawNumber.length();
			char c;
			
			for (int i=0; i < len; i++)
			{
				c = rawNumber.charAt(i);
				
				// keep dialable characters and the pause/wait separators
				if (PhoneNumberUtils.isReallyDialable(c) || c == ',' || c == ';')
				{
					sb.append(c);
				}
			}
			
			dialableNumber = sb.toString();
		}
		else
		{
			dialableNumber = "";
		}
	}

	/**
	 * Texts shorter than 8 characters cannot hold the 8 digits a match needs.
	 */
	static List<TextEntityPhoneNumber> extractPhoneNumbers(String text)
	{
		List<TextEntityPhoneNumber> phoneNumbers = new ArrayList<>();
		
		if (Utility.isEmpty(text) || text.length() < 8) // ignore too short texts
		{
			return phoneNumbers;
		}
		
		StringBuilder sb = new StringBuilder();
		
		int digitCount = 0;
		int sP = 0;
		final int len = text.length();
		Character c;
		boolean lastChar;
		boolean isDigit;
		boolean dialable;
		boolean dataCollected;
	
		for (int i=0; i < len; i++)
		{
			c = text.charAt(i);
			lastChar = (i == len - 1);
			isDigit = Character.isDigit(c);
			dialable = PhoneNumberUtils.isReallyDialable(c);
			dataCollected = sb.length() > 0; // all stop chars must follow numbers or dialable chars
			
			if (isDigit || dialable || c == '(' || c == ')' || c == '-' || c == ' ')
			{
				if ((c == ' ' || c == '-') && !dataCollected)
				{
					continue; // don't start new phone number with a space or -
				}
				
				if (isDigit)
				{
					digitCount++;
				}
				
				if (!dataCollected)
				{
					sP = i;
				}
				
				sb.append(c);
			}
			else if (c == '.' || c == ',' || c == ';')
			{
				if (!dataCollected) continue;
				
				// A '.', ',' or ';' ends a number only at the end of the text or before a space;
				// otherwise it stays inside the number.
				if (lastChar || text.charAt(i+1) == ' ')
				{
					// stop char at the end of the text or followed by a space -> complete current phone number
					
					flushCandidate(sb, phoneNumbers, digitCount, sP, i - 1);
					digitCount = 0;
				}
				else
				{
					sb.append(c);
				}
			}
			else
			{
				// Example: in "Call 0891 234 567 now", 'n' flushes "0891 234 567 " with eP on the
				// trailing space, and the flush trims that space.
				flushCandidate(sb, phoneNumbers, digitCount, sP, i - 1);
				digitCount = 0;
			}
		}
		
		flushCandidate(sb, phoneNumbers, digitCount, sP, text.length() - 1);
		return phoneNumbers;
	}

	/**
	 * A candidate with fewer than 8 digits is dropped, but the buffer is always cleared; the
	 * caller resets digitCount.
	 */
	private static void flushCandidate(StringBuilder sb, List<TextEntityPhoneNumber> phoneNumbers, int digitCount, int sP, int eP)
	{
		int len = sb.length();
		
		// flush current phone number candidate if there are more than 7 digits
		if (digitCount >= 8)
		{
			// delete appended spaces and dots
			while (len > 0 && (sb.charAt(len - 1) == ' ' || sb.charAt(len - 1) == '.'))
			{
				sb.deleteCharAt(len - 1);
				len = sb.length();
				// Keeps eP on the last kept character as trailing characters are trimmed.
				eP--;
			}
			
			phoneNumbers.add(new TextEntityPhoneNumber(sb.toString(), sP, eP));
		}
		
		if (len > 0)
		{
			sb.setLength(0);
		}
	}
	
	public String getDialableNumber()
	{
		return dialableNumber;
	}
}
