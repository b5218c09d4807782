/*
 * Callback that takes each Wearable MessageEvent passed to an implementer.
 */
package com.teltario.remotelink;

import com.google.android.gms.wearable.MessageEvent;

public interface OnAsusWearServiceListener {

	void onMessageReceived(MessageEvent messageEvent);

}
