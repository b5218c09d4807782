/*
 * Starts MainActivity on any broadcast it receives; the intent carries no page_info extra, so
 * MainActivity takes its launch-from-watch path.
 */
package com.teltario.remotelink.full;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemoteLinkKnockKnockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e("RemoteLinkKnockKnockReceiver", "RemoteLinkKnockKnockReceiver, " + intent.getAction());

		//Start my app when Watch receives the message.
		Intent i = new Intent(context, MainActivity.class);
		// A receiver's context has no task of its own.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
