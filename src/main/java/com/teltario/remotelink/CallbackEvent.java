package com.teltario.remotelink;

/**
 * Defines an interface for a callback listener.
 */
public interface CallbackEvent
{
	/**
	 * iButtonID is the id given to the control in init.
	 */
	public void onCtrlCallbackEvent(int iButtonID);
}
