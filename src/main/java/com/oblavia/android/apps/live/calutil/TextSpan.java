/*
 * Stores a mutable start and end character offset in a text; TextEntityContact uses an inclusive
 * end and widens the range when overlapping name matches are merged.
 */
package com.oblavia.android.apps.live.calutil;

abstract class TextSpan
{
	private int start;
	private int end;
	
	// constructor
	TextSpan(int start, int end)
	{
		this.start = start;
		this.end = end;
	}
	
	// getters
	int getEnd()
	{
		return end;
	}
	
	int getStart()
	{
		return start;
	}
	
	// setters
	void setEnd(int end)
	{
		this.end = end;
	}
	
	void setStart(int start)
	{
		this.start = start;
	}
}
