/*
 * Abstract base view whose touchpad width and height default to 0, as short values that subclasses
 * may override.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

abstract public class GeneralView extends View {
	public GeneralView(Context context) {
		super(context);
	}
	public GeneralView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public short getTouchpadWidth() {
		return 0;
	}
	
	public short getTouchpadHeight() {
		return 0;
	}
	
}
