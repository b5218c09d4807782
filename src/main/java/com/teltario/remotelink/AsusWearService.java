/*
 * Keeps one Google Play services client on the Wearable API for the watch link. startConnect
 * connects it, and onConnected registers this object for incoming messages and keeps the id of the
 * first connected node, which every send then targets. A suspension, a failure or stopConnect
 * clears that id, and sends are only logged until a later connect picks a node again.
 */
package com.teltario.remotelink;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

/**
 * The phone side of the watch link: a GoogleApiClient on the Wearable API that sends message
 * paths to the connected watch and hands the watch's messages to the listener (PptView).
 */
public class AsusWearService implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener {

	private static final String TAG = "@@@ AsusWearService";

	private GoogleApiClient m_GoogleApiClient = null;
	private boolean m_bSupportWear = false;
	/**
	 * Written by the node query's callback and cleared by the connection callbacks while senders
	 * read it; volatile so each thread sees the latest id.
	 */
	private volatile String m_NodeId = null;
	private OnAsusWearServiceListener m_Listener = null;

	public AsusWearService(AsusMainActivity activity) {
		// Checked once here; the client is built either way, and isSupportWear only reports this
		// result.
		m_bSupportWear = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
		m_GoogleApiClient = new GoogleApiClient.Builder(activity)
				.addApi(Wearable.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	public boolean isSupportWear() {
		return m_bSupportWear;
	}

	public boolean isConnectedToWear() {
		// The client connects before the node query answers, so for a short time it is connected
		// without a node and this still answers false.
		return m_GoogleApiClient.isConnected() && m_NodeId != null;
	}

	public void setOnWearServiceListener(OnAsusWearServiceListener listener) {
		m_Listener = listener;
	}

	public void startConnect() {
		// Avoids a second connect while one is pending or already done.
		if (!m_GoogleApiClient.isConnected() && !m_GoogleApiClient.isConnecting())
			m_GoogleApiClient.connect();
	}

	public void stopConnect() {
		// The listener is removed only while connected; clearing the node id makes
		// isConnectedToWear false at once.
		if (m_GoogleApiClient.isConnected())
			Wearable.MessageApi.removeListener(m_GoogleApiClient, this);
		m_GoogleApiClient.disconnect();
		m_NodeId = null;
	}

	public void sendMessage(String path) {
		// Timeout 0: the result is awaited without a time limit.
		sendMessage(path, 0);
	}

	/**
	 * Sends path to the watch; with a timeout (ms) the send is given up after it.
	 */
	public void sendMessage(final String path, int timeout) {
		// Read once into a local so the check and the send use the same id even if a callback
		// clears the field meanwhile.
		String node = m_NodeId;
		if (!m_GoogleApiClient.isConnected() || node == null) {
			Log.i(TAG, "sendMessage(" + path + "): no watch connected");
			return;
		}
		ResultCallback<MessageApi.SendMessageResult> callback = new ResultCallback<MessageApi.SendMessageResult>() {
			@Override
			public void onResult(MessageApi.SendMessageResult result) {
				if (!result.getStatus().isSuccess())
					Log.i(TAG, "sendMessage(" + path + ") failed: " + result.getStatus());
			}
		};
		// Only a positive timeout bounds the wait for the result. The message carries just the
		// path with no payload, and a failure is logged, not retried.
		if (timeout > 0)
			Wearable.MessageApi.sendMessage(m_GoogleApiClient, node, path, null).setResultCallback(callback, timeout, TimeUnit.MILLISECONDS);
		else
			Wearable.MessageApi.sendMessage(m_GoogleApiClient, node, path, null).setResultCallback(callback);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "onConnected()");
		Wearable.MessageApi.addListener(m_GoogleApiClient, this);
		Wearable.NodeApi.getConnectedNodes(m_GoogleApiClient).setResultCallback(
				new ResultCallback<NodeApi.GetConnectedNodesResult>() {
					@Override
					public void onResult(NodeApi.GetConnectedNodesResult result) {
						// Only the first node returned is kept; with none, m_NodeId stays null and
						// sends stay refused.
						for (Node node : result.getNodes()) {
							m_NodeId = node.getId();
							break;
						}
					}
				});
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "onConnectionSuspended(): " + cause);
		m_NodeId = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(TAG, "onConnectionFailed(): " + result.getErrorCode());
		m_NodeId = null;
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		// Messages that arrive before a listener is set are dropped.
		if (m_Listener != null)
			m_Listener.onMessageReceived(messageEvent);
	}
}
