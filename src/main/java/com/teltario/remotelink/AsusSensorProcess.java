package com.teltario.remotelink;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Laser pointer from the gyroscope: while the sensor mode is 1 (set by
 * AsusPacket.setSpotlightPacket), a timer turns the rotation rate into pointer offsets and sends
 * them through PptView.setSpotlightPacket on a work thread.
 */
public class AsusSensorProcess implements SensorEventListener {

	private static final String TAG = "@@@ AsusSensorProcess";
	/** Milliseconds between two fused offsets. */
	static final int FUSE_TIME_INTERVAL = 30;
	/** Pointer pixels per radian of rotation. */
	static final float PIXELS_PER_RADIAN = 800f;

	private AsusMainActivity m_AsusMainActivity = null;
	private SensorManager m_SensorManager = null;
	private Sensor m_Gyroscope = null;
	private Timer m_FuseTimer = null;
	private HandlerThread m_WorkThread = null;
	private Handler m_WorkHandler = null;
	/**
	 * Volatile because the timer thread and the work thread read it outside the lock.
	 */
	private volatile int m_SensorMode = 0;
	private boolean m_bLogging = false;

	// Latest rotation rate (rad/s) and the fraction of a pixel not yet sent
	private final float[] m_Rate = new float[3];
	private float m_RestX = 0;
	private float m_RestY = 0;

	public AsusSensorProcess(AsusMainActivity activity) {
		m_AsusMainActivity = activity;
		m_SensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		if (m_SensorManager != null)
			m_Gyroscope = m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}

	public boolean isGyroAvailable() {
		return m_Gyroscope != null;
	}

	public void setSensorMode(int mode) {
		m_SensorMode = mode;
	}

	public int getSensorMode() {
		return m_SensorMode;
	}

	/**
	 * Clears the last rate and the unsent fractions, so motion from an earlier session does not
	 * carry into the first offsets.
	 */
	public synchronized void initData() {
		m_Rate[0] = m_Rate[1] = m_Rate[2] = 0;
		m_RestX = m_RestY = 0;
		m_bLogging = true;
	}

	public synchronized void disableLogging() {
		m_bLogging = false;
	}

	public synchronized void startFuseTimer() {
		// Without a gyroscope there is nothing to fuse. A running timer is kept as it is, so a
		// second call does not register the listener twice.
		if (m_Gyroscope == null || m_FuseTimer != null)
			return;
		m_SensorManager.registerListener(this, m_Gyroscope, SensorManager.SENSOR_DELAY_GAME);
		// The work thread outlives stopFuseTimer and is reused by the next start; only
		// stopWorkThread ends it.
		if (m_WorkThread == null) {
			m_WorkThread = new HandlerThread("SensorWorkThread");
			m_WorkThread.start();
			m_WorkHandler = new Handler(m_WorkThread.getLooper());
		}
		m_FuseTimer = new Timer();
		// Fixed rate, because fuse takes every step as exactly 30 ms long.
		m_FuseTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				fuse();
			}
		}, FUSE_TIME_INTERVAL, FUSE_TIME_INTERVAL);
	}

	/**
	 * The work thread keeps running; offsets already posted are still delivered.
	 */
	public synchronized void stopFuseTimer() {
		if (m_FuseTimer == null)
			return;
		m_FuseTimer.cancel();
		m_FuseTimer = null;
		m_SensorManager.unregisterListener(this);
	}

	public synchronized void stopWorkThread() {
		if (m_WorkThread != null) {
			m_WorkThread.quit();
			m_WorkThread = null;
			m_WorkHandler = null;
		}
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
			System.arraycopy(event.values, 0, m_Rate, 0, 3);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * One timer step: turning the phone left or right (about its z axis) moves the pointer
	 * along x, tilting it up or down (about its x axis) moves it along y.
	 */
	private void fuse() {
		final short offsetX, offsetY;
		synchronized (this) {
			if (m_SensorMode != 1 || m_WorkHandler == null)
				return;
			float dt = FUSE_TIME_INTERVAL / 1000f;
			// dt = 0.03 s. A rate of 0.5 rad/s about z gives 0 - 0.5 * 0.03 * 800 = -12 px along
			// x.
			float x = m_RestX - m_Rate[2] * dt * PIXELS_PER_RADIAN;
			float y = m_RestY - m_Rate[0] * dt * PIXELS_PER_RADIAN;
			// The cast cuts toward zero, and the remainder is kept for the next step. At 0.05
			// rad/s: -1.2 gives -1 with -0.2 left over, then -1.4 gives -1 with -0.4 left over,
			// and so on.
			offsetX = (short) x;
			offsetY = (short) y;
			m_RestX = x - offsetX;
			m_RestY = y - offsetY;
			// An all-zero step sends nothing, but its fractions stay in m_RestX and m_RestY.
			if (offsetX == 0 && offsetY == 0)
				return;
			if (m_bLogging)
				Log.i(TAG, "spotlight offset (" + offsetX + ", " + offsetY + ")");
		}
		// Posted outside the lock, so sending a packet never blocks onSensorChanged.
		m_WorkHandler.post(new Runnable() {
			@Override
			public void run() {
				PptView pptView = m_AsusMainActivity.getPptView();
				// Mode is checked again, since it may have left 1 between the post and the run.
				if (pptView != null && m_SensorMode == 1)
					pptView.setSpotlightPacket(offsetX, offsetY);
			}
		});
	}
}
