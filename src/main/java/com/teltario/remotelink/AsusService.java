/*
 * A bound service that only logs its lifecycle calls; onBind hands every client the same binder,
 * whose executeTask just logs.
 */
package com.teltario.remotelink;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class AsusService extends Service {

	public static final String TAG = "AsusService";
	/**
	 * One binder per service instance, shared by all bound clients.
	 */
	private MyBinder mBinder = new MyBinder();
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind()");
		return mBinder;
	}
	
	class MyBinder extends Binder {
		public void executeTask(){
			Log.i(TAG, "executeTask()");
		}
	}
}
