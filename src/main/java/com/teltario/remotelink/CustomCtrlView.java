/*
 * Abstract `ImageView` base for controls, each reporting a control type code and a current state.
 * `CanvasImageView` returns 2 and its touch state.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

abstract public class CustomCtrlView extends ImageView {
	
	public CustomCtrlView(Context context) {
		super(context);
	}
	
	public CustomCtrlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomCtrlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	abstract protected int getCtrlType();
	abstract protected int getState();
}
