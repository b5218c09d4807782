/*
 * Relays wearable data-layer events inside the app as local broadcasts whose value sits under
 * Globals.EVENT_KEY. Data item URIs go out as changed or deleted actions, while message paths and
 * peer connect or disconnect markers share ACTION_RPC_RECEIVED. A start-activity message launches
 * MainActivity with the last page path received, held in pageInfo between messages. An is-asus
 * query is answered through a GoogleApiClient that is connected for each send and disconnected in
 * that send's result callback.
 */
package com.teltario.remotelink.full;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

/**
 * Listens to DataItems and Messages from the wearable data layer.
 */
public class DataLayerListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "DataLayerListenerService";

    /**
     * These actions are package-private so receivers in this package can build intent filters that
     * match what this service broadcasts.
     */
    static final String ACTION_DATA_CHANGED = "com.example.android.wearable.datalayer.ACTION_DATA_CHANGED";
    static final String ACTION_DATA_DELETED = "com.example.android.wearable.datalayer.ACTION_DATA_DELETED";
    static final String ACTION_RPC_RECEIVED = "com.example.android.wearable.datalayer.ACTION_RPC_RECEIVED";

    /**
     * Holds the full path of the latest message containing MSG_PPT_PAGE. It stays null until such
     * a message arrives, and as an instance field it lasts only as long as this service object.
     */
    private String pageInfo = null;

    private LocalBroadcastManager mBroadcastManager;
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // The client is only built here; sendMessage connects it for each send.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                        // Optional, but useful to report the connection status
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        Log.i(TAG, "onDataChanged: " + dataEventBuffer);
        try {
            // Handle the received data here !
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEventBuffer);

            // Each data event becomes its own broadcast carrying the data item's URI.
            for (DataEvent event : events) {
                final Intent intent = new Intent();
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    intent.setAction(ACTION_DATA_CHANGED);
                    intent.putExtra(Globals.EVENT_KEY, event.getDataItem().getUri());
                } else if (event.getType()  == DataEvent.TYPE_DELETED) {
                    intent.setAction(ACTION_DATA_DELETED);
                    intent.putExtra(Globals.EVENT_KEY, event.getDataItem().getUri());
                }
                mBroadcastManager.sendBroadcast(intent);
            }

        } catch (Exception e) {
            // An exception during conversion or broadcasting ends the loop, so any remaining
            // events are not broadcast and the error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Matching is case-insensitive and by substring on either field, so a brand of "ASUS" or a
     * manufacturer containing "asus" gives true.
     */
    public boolean isASUSUnit() {
        Log.i(TAG, "Build.BRAND = " + Build.BRAND + ", Build.MANUFACTURER = " + Build.MANUFACTURER);
        return (android.os.Build.BRAND.toLowerCase().contains("asus") || android.os.Build.MANUFACTURER.toLowerCase().contains("asus"));
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.i(TAG, "onMessageReceived: " + messageEvent +
                ", getRequestId() = " + messageEvent.getRequestId() +
                ", getSourceNodeId() = " + messageEvent.getSourceNodeId() +
                ", getData() = " + messageEvent.getData() +
                ", getPath() = " + messageEvent.getPath());

        // Every message path is broadcast before the path-specific branches below, so receivers
        // see start, exit, page and is-asus messages alike.
        Intent i = new Intent(ACTION_RPC_RECEIVED);
        i.putExtra(Globals.EVENT_KEY, messageEvent.getPath());
        mBroadcastManager.sendBroadcast(i);

        // Start and exit paths must match exactly, while page and is-asus paths match with
        // contains because extra text follows their prefix.
        if (messageEvent.getPath().equals(Globals.MSG_START_ACTIVITY)) {

            try {
                // This blocks the callback thread for one second before MainActivity starts; an
                // interrupt just cuts the wait short.
                Thread.sleep(1*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Intent startIntent = new Intent(this, MainActivity.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than from an activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra(Globals.PAGE_INFO, pageInfo);
            startActivity(startIntent);
        } else if (messageEvent.getPath().equals(Globals.MSG_EXIT_ACTIVITY)) {
            // Nothing to do here
        } else if(messageEvent.getPath().contains(Globals.MSG_PPT_PAGE)) {
            // Only the latest page path is kept, and each new one overwrites the previous one.
            pageInfo = messageEvent.getPath();
            Log.i(TAG, "putExtra: " + pageInfo);
        } else if(messageEvent.getPath().contains(Globals.MSG_IS_ASUS)) {
            Log.i(TAG, "MSG_IS_ASUS !");
            if(isASUSUnit()) {
                // The reply path is the query prefix plus the answer, giving "/is-asus:YES" or
                // "/is-asus:NO".
                sendMessage(Globals.MSG_IS_ASUS + "YES");
            } else {
                sendMessage(Globals.MSG_IS_ASUS + "NO");
            }
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        Log.d(TAG, "onPeerConnected: " + peer);
        // Peer events reuse the RPC action, so receivers tell them apart from message paths only
        // by the MSG_CONNECTED or MSG_DISCONNECTED value.
        final Intent i = new Intent(ACTION_RPC_RECEIVED);
        i.putExtra(Globals.EVENT_KEY, Globals.MSG_CONNECTED);
        mBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.d(TAG, "onPeerDisconnected: " + peer);
        final Intent i = new Intent(ACTION_RPC_RECEIVED);
        i.putExtra(Globals.EVENT_KEY, Globals.MSG_DISCONNECTED);
        mBroadcastManager.sendBroadcast(i);
    }

    public long getPrivateData(String key) {
        SharedPreferences settings = getSharedPreferences("saveTimer", Context.MODE_PRIVATE);
        // Reads from the "saveTimer" preferences file and returns 0 when the key is absent.
        return settings.getLong(key, 0);
    }

    public void sendMessage(String message) {
        Log.i(TAG, "Generating RPC: ");
        // Because each send connects the client and its result callback disconnects it, the client
        // stays connected only while a send is pending.
        mGoogleApiClient.connect();

        // Send the RPC
        String node = "fakenode";
        // The message string is sent as the path, with a null payload.
        Wearable.MessageApi.sendMessage(mGoogleApiClient, node,
                message, null).setResultCallback(
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                        // A failed send is only logged, with no retry, and the client is
                        // disconnected in both branches.
                        if (!sendMessageResult.getStatus().isSuccess()) {
                            Log.i(TAG, "Failed to connect to Google Api Client with status: "
                                    + sendMessageResult.getStatus());

                        } else {
                            Log.i(TAG, "send Message success");
                        }

                        // Disconnect the client once the send has completed
                        mGoogleApiClient.disconnect();
                    }
                }
        );
    }

    /**
     * The connection callbacks below only log; nothing waits on them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "onConnected()");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "onConnectionSuspended()");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "onConnectionFailed()");
    }
}
