/*
 * Abstract base view exposing touchpad width and height as shorts, both 0 unless a subclass
 * overrides them.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class GeneralView extends View
{
	public GeneralView(Context context)
	{
		super(context);
	}

	public GeneralView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public short getTouchpadWidth()
	{
		return 0;
	}

	public short getTouchpadHeight()
	{
		return 0;
	}	
}
