/*
 * A ring-shaped volume dial. A knob travels along a 270-degree arc that starts at 135 degrees, in
 * screen angles that run clockwise because y grows downward, and leaves a 90-degree gap at the
 * bottom. onSizeChanged derives the centre, radii, pens and arc rectangle from the view size, and
 * onDraw depends on all of them. A press on the ring starts a drag, and each move is turned into
 * an angle from 0 to 270 in angVolume, redrawn and reported to the owner with this view's id. The
 * owner is told once more on release.
 */
package com.teltario.remotelink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TouchedRotaryWheelView extends CustomCtrlView {

	private int 		mId;
	/**
	 * Set through setCallBackView and called whenever a drag starts, moves or ends.
	 */
	private CallbackEvent mOwnerView;
	
	private Bitmap moonNormal, moonOnDrag;

	private float	orbitRadius, moonRadius;

	private float	orbitWidth = 0;
	private float	outerOrbitRadius, innerOrbitRadius;
	private PointF 	central = new PointF();

	RectF	orbitArea;

	private Paint orbitPen, moonPen;

	private boolean isDragged = false;
	/**
	 * True only from a press on the ring until the next move or release; while it is true,
	 * calculateValidAngle lets the knob jump straight to the touched spot.
	 */
	private boolean enJumped = false;

	/**
	 * Knob position in degrees clockwise from the arc start; touch results are kept within 0..270
	 * by calculateValidAngle, but resetVolume does not clamp.
	 */
	private float angVolume = 0;

	public TouchedRotaryWheelView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	public TouchedRotaryWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TouchedRotaryWheelView(Context context) {
		super(context);

	}

	public void setCallBackView(CallbackEvent v) {
		mOwnerView = v;
		mId = getId();
	}

	/**
	 * Worked example for a 400x300 view: minLength = (int)(0.9*300) = 270, centre (200,150),
	 * orbitWidth 20.25, outer radius 135, inner 114.75, orbitRadius 124.875, moonRadius 23.625;
	 * the knob's edge then reaches 148.5, inside the 150 half-height.
	 */
	private void autoConfig(int width, int height) {

		double realWidth  = width;
		double realHeight = height;

		int minLength = (int) (0.9 * Math.min(realWidth, realHeight));

		central.x = (float) (realWidth * 0.5);
		central.y = (float) (realHeight * 0.5);

		orbitWidth = (float) (0.075 * minLength);

		outerOrbitRadius = (float) (0.5 * minLength);
		innerOrbitRadius = outerOrbitRadius - orbitWidth;
		orbitRadius = (float) (0.5 * (outerOrbitRadius + innerOrbitRadius));

		moonRadius = (float) (0.175 * outerOrbitRadius);

		/* Event handling */
		setOnTouchListener(mOnTouch);

		orbitPen = new Paint();
		orbitPen.setAntiAlias(true);
		orbitPen.setStyle(Paint.Style.STROKE);

		moonPen = new Paint();
		moonPen.setAntiAlias(true);
		moonPen.setStyle(Paint.Style.FILL);
	}

	/**
	 * Runs on every size change, after autoConfig has set the radii and centre for the new size.
	 */
	private void adaptiveness() {
		orbitPen.setStrokeWidth(orbitWidth);
		// Inset by half the stroke width because a stroke is centred on its path; with the example
		// numbers the rectangle's radius is 124.875, so the 20.25-wide stroke covers 114.75 to
		// 135. Corners are truncated to whole pixels.
		orbitArea = new RectF(
			(int) (central.x - outerOrbitRadius + 0.5 * orbitWidth),
			(int) (central.y - outerOrbitRadius + 0.5 * orbitWidth),
			(int) (central.x + outerOrbitRadius - 0.5 * orbitWidth),
			(int) (central.y + outerOrbitRadius - 0.5 * orbitWidth)
		);

		/* Prepare Bitmap */
		moonNormal = BitmapFactory.decodeResource(getResources(),
			R.drawable.btn_volpoint_normal);
		moonNormal = Bitmap.createScaledBitmap(moonNormal,
			(int) (2 * moonRadius), (int) (2 * moonRadius),false);
		moonOnDrag = BitmapFactory.decodeResource(getResources(),
			R.drawable.btn_volpoint_click);
		moonOnDrag = Bitmap.createScaledBitmap(moonOnDrag,
			(int) (2 * moonRadius), (int) (2 * moonRadius),false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The geometry follows every size change; the listener and pens are made again with it.
		autoConfig(w, h);
		adaptiveness();
		redrawCanvas();
	}

	/**
	 * 270 degrees divided by 2.7 gives a 0..100 scale; the cast truncates, so 134.9 degrees reads
	 * as 49.
	 */
	public int getVolume() {
		return (int) (angVolume / 2.7);
	}

	/**
	 * Inverse of getVolume, e.g. 50 gives 135 degrees, the top of the dial; no redraw is requested
	 * here.
	 */
	public void resetVolume(int vol) {
		angVolume = (float) (2.7 * vol);
	}

	private OnTouchListener mOnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {

			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press off the ring leaves isDragged false, so the rest of this gesture neither
				// moves the knob nor calls the owner.
				int chk = finggerStab(e.getX(), e.getY());
				/* Touched the orbit ring */
				if (chk == 2) {
					isDragged = true;
					enJumped = true;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				if (isDragged == true) {
					isDragged = false;
					enJumped = false;
					// Called after isDragged is cleared, so getState returns 0 here and the owner
					// can tell a release from a move.
					mOwnerView.onCtrlCallbackEvent(mId);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Clearing this before the angle update puts every move after the press under the
				// 75-degree limit in calculateValidAngle.
				enJumped = false;
				break;
			default:
				break;
			}

			if (isDragged == true) {
				float ang = (float) getAngleByPos(e.getX(), e.getY());
				// getAngleByPos gives 0..360 clockwise from the positive x axis; subtracting 135
				// moves the arc start to 0, e.g. a touch straight left of centre gives 180, so 45.
				angVolume = calculateValidAngle(ang - 135);
				mOwnerView.onCtrlCallbackEvent(mId);
				Log.w("[RotaryWheel]", "Ang: " + angVolume);
			}

			redrawCanvas();
			return false;
		}
	};

	/*
	 * Ret val: 0 - Not Concerned, 2 - Touched the orbit ring
	 */
	private int finggerStab(float fposx, float fposy) {
		int iRet = 0;
		float judge;
		float X = fposx - central.x, Y = fposy - central.y;
		
		/* Check whether the point lies between the inner and outer bounds of the ring */
		judge = (X*X + Y*Y - (outerOrbitRadius + moonRadius) * (moonRadius + outerOrbitRadius)) * 
				(X*X + Y*Y - ((innerOrbitRadius - moonRadius) * (innerOrbitRadius - moonRadius)));
		if (judge < 0.0) {
			iRet = 2;
		}
		return iRet;
	}

	private void redrawCanvas() {
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/* Draw periphery of volume control */
		orbitPen.setColor(0x4D2C94C9);
		canvas.drawArc(orbitArea, 135 + angVolume, 270 - angVolume, false,orbitPen);

		// Covers the bottom gap from 47 to 133 degrees, leaving 45..47 and 133..135 for the end
		// marks drawn below.
		canvas.drawArc(orbitArea, 47, 86, false, orbitPen);

		//Line at the end
		orbitPen.setColor(0xFF84CCC9); //Dark
		// The filled part starts 2 degrees early at 133 to meet the start mark; the marks are
		// drawn afterwards so they stay on top.
		canvas.drawArc(orbitArea, 133, angVolume + 2, false, orbitPen);
		orbitPen.setColor(0xFFACE5E2); //Light
		canvas.drawArc(orbitArea, 133, 2, false, orbitPen);
		canvas.drawArc(orbitArea, 45, 2, false, orbitPen);

		/* Draw moon */
		float x_moon = (float) (central.x + orbitRadius
				* Math.cos(degree2Radians(angVolume + 135)));
		float y_moon = (float) (central.y + orbitRadius
				* Math.sin(degree2Radians(angVolume + 135)));
		
		// While dragging, a full-size circle is drawn behind the knob; the white core at 0.7 of
		// the radius is drawn in both states.
		if (isDragged == true) {
			moonPen.setColor(0xFF84CCC9);
			canvas.drawCircle(x_moon, y_moon, moonRadius, moonPen);
		}
		
		moonPen.setColor(0xFFFFFFFF);
		canvas.drawCircle(x_moon, y_moon, (float) (moonRadius*0.7), moonPen);
	}

	/**
	 * Worked cases: -45 becomes 315, which falls in the bottom gap and snaps to 0 if angVolume is
	 * at most 135, otherwise to 270. With angVolume 100 and no jump allowed, 200 is rejected
	 * (difference 100 > 75) and the knob stays at 100.
	 */
	private float calculateValidAngle(float angVal) {

		if (angVal < 0) angVal += 360;
		if (angVal > 270) {
			if (angVolume <= 135) {
				angVal = 0;
			} else {
				angVal = 270;
			}
		} else {
			if (!enJumped && (Math.abs(angVal - angVolume) > 75 ))  {
				angVal = angVolume;
			}
		}
		return angVal;
	}

	/**
	 * The branches widen asin's -90..90 to a full circle: right of centre and below gives 0..90,
	 * right and above gives 270..360, and the left half is 180 minus asin, e.g. (-1,-1) gives
	 * 180+45 = 225.
	 */
	private double getAngleByPos(double x, double y) {

		x = x - (double) central.x;
		y = y - (double) central.y;

		double ret = 0;

		if (x >= 0 && y >= 0) {
			ret = Math.asin(y/Math.hypot(x, y)) * 180 / Math.PI;
		}
		else if (x >= 0 && y < 0) {
			ret = 360 + Math.asin(y/Math.hypot(x, y)) * 180 / Math.PI;
		}
		else {
			ret = 180 - Math.asin(y/Math.hypot(x, y)) * 180 / Math.PI;
		}
		
		return ret;
	}

	private double degree2Radians(double degree) {
		double ret = Math.PI * degree / 180.0f;
		return ret;
	}

	@Override
	protected int getCtrlType() {
		return 1;
	}

	@Override
	public int getState() {
		// 1 while a drag is in progress, 0 otherwise.
		return (isDragged ? 1 : 0);
	}

}
