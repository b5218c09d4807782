/*
 * Callback taking a single string message through onMaigicFunctionProcess.
 */
package com.teltario.remotelink;

public interface OnKeyboardViewListener {
	public void onMaigicFunctionProcess(String msg);
}
