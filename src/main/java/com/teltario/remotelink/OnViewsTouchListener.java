/*
 * Callback that receives one integer index through onViewsTouch.
 */
package com.teltario.remotelink;

public interface OnViewsTouchListener {
	void onViewsTouch(int PcActivity_Index);
}
