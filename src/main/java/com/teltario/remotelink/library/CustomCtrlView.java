/*
 * Base for ImageView controls that report a numeric control type and a current touch state, which
 * each subclass supplies through the two abstract methods.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class CustomCtrlView extends ImageView {

	public CustomCtrlView(Context context) {
		super(context);
	}

	public CustomCtrlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCtrlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract int getCtrlType();
	protected abstract int getState();

}
