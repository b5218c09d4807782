/*
 * Draws a circular volume dial: a 270-degree track that starts at the lower left and runs
 * clockwise over the top to the lower right, with a knob dragged along it. Each size change
 * rebuilds the geometry, pens and touch listener. A touch that starts on the ring begins a drag,
 * and each later event turns the finger position into a clamped track angle stored in angVolume
 * before the owner is notified. getVolume and resetVolume convert that angle to and from a 0 to
 * 100 scale at 2.7 degrees per step.
 */
package com.teltario.remotelink.library;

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

public class TouchedRotaryWheelView extends CustomCtrlView 
{
	
	// define view-owner; for callback event
    private CallbackEvent  mOwnerView;
    private int         mId;

	private float orbitRadius, caseInnerOrbitRad, caseOuterOrbitRad, caseOrbitWidth=0;
	private float caseMoonRad;
	private PointF centralPoint = new PointF();

	RectF caseOrbitArea;
	private Paint caseOrbitPen, caseMoonPen;
	/**
	 * isDragged holds from a DOWN on the ring until the gesture ends. enJumped holds only for that
	 * DOWN and lets the knob jump straight to the finger.
	 */
	private boolean isDragged = false, enJumped = false;
	private float angVolume = 0;
	private Bitmap moonNormal, moonOnDrag; 
	
	private OnTouchListener mOnTouch = new OnTouchListener() {	
		@Override
		public boolean onTouch(View view, MotionEvent event) 
		{
			float touch_x, touch_y;
			switch (event.getAction())
			{					
				case MotionEvent.ACTION_DOWN:
					touch_x = event.getX();
					touch_y = event.getY();
					if( finggerStab( touch_x, touch_y ) == 2 ){
						isDragged = true;
						enJumped = true;
					}
				break;
				case MotionEvent.ACTION_MOVE:
					// Cleared before the angle below is computed, so from the first MOVE on,
					// calculateValidAngle limits each step.
					enJumped = false;
				break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
					// Only a drag that started on the ring is reported on release; isDragged is
					// then false, so the block below is skipped for this event.
					if( isDragged )
					{
					  isDragged = false; 
					  enJumped = false;
					  mOwnerView.onCtrlCallbackEvent(mId);
					}
				break;			
			}
			
			if( isDragged )
			{
				touch_x = event.getX();
				touch_y = event.getY();
				float ang = (float)( getAngleByPos( touch_x, touch_y ) );
				// Moves 0 to the start of the track. Examples: left of the centre 180 gives 45,
				// above it 270 gives 135 (volume about 50), right of it 0 gives -135, which
				// calculateValidAngle wraps to 225.
				ang -= 135f;
				angVolume = calculateValidAngle( ang );
				
				mOwnerView.onCtrlCallbackEvent(mId);
				Log.w( "[Snow]", "Ang: "+angVolume);
			}
			
			redrawCanvas();
			return false;
		}
	};
	
	public TouchedRotaryWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchedRotaryWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TouchedRotaryWheelView(Context context) {
		super(context);
	}
	
	/**
	 * Call after the view has its id and before any touch, since the listener reports through
	 * mOwnerView with the id read here.
	 */
	public void setCallBackView( CallbackEvent view ) {
        mOwnerView = view;
        mId = getId();
    }
	
	/**
	 * Example for 400 x 300: tmp = 270, centre (200, 150), track width 20.25, outer radius 135,
	 * inner 114.75, knob path 124.875, knob radius 23.625.
	 */
	private void autoConfig( int w, int h )
	{
		double portion;
		int tmp;
		tmp = Math.min( w, h );
		portion = 0.9;
		tmp = (int)(portion * tmp);
		
		centralPoint.x = (float)( w*0.5 );
		centralPoint.y = (float)( h*0.5 );
		caseOrbitWidth = (float)( 0.075 * tmp );
		caseOuterOrbitRad = (float)( 0.5 * tmp );
		caseInnerOrbitRad = caseOuterOrbitRad - caseOrbitWidth;
		orbitRadius = (float)( 0.5*(caseOuterOrbitRad+caseInnerOrbitRad) );
		caseMoonRad = (float)( 0.175 * caseOuterOrbitRad );
		
		setOnTouchListener( mOnTouch );
		caseOrbitPen = new Paint();
		caseOrbitPen.setAntiAlias( true );
		caseOrbitPen.setStyle( Paint.Style.STROKE );
		caseMoonPen = new Paint();
		caseMoonPen.setAntiAlias( true );
		caseMoonPen.setStyle( Paint.Style.FILL);
	}

	private void adaptiveness()
	{
		caseOrbitPen.setStrokeWidth( caseOrbitWidth );
		// Inset by half the stroke width, so the stroke, centred on this rect, fills the band from
		// the inner to the outer radius.
		caseOrbitArea = new RectF( 
				(int)(centralPoint.x - caseOuterOrbitRad + caseOrbitWidth*0.5),
				(int)(centralPoint.y - caseOuterOrbitRad + caseOrbitWidth*0.5),
				(int)(centralPoint.x + caseOuterOrbitRad - caseOrbitWidth*0.5),
				(int)(centralPoint.y + caseOuterOrbitRad - caseOrbitWidth*0.5)
				);
		
		moonNormal = BitmapFactory.decodeResource( getResources(), R.drawable.btn_volpoint_normal );
		moonNormal = Bitmap.createScaledBitmap( moonNormal, (int)(caseMoonRad*2), (int)(caseMoonRad*2), false );
		
		moonOnDrag = BitmapFactory.decodeResource( getResources() , R.drawable.btn_volpoint_click );
		moonOnDrag = Bitmap.createScaledBitmap( moonOnDrag, (int)(caseMoonRad*2), (int)(caseMoonRad*2), false );
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The geometry follows every size change; the listener and pens are made again with it.
		autoConfig( w, h );
		
		adaptiveness();
		redrawCanvas();
	}
	
	public int getVolume()
	{
		return (int)( angVolume/2.7 );
	}
	
	public void resetVolume( int vol )
	{
		angVolume = (float) (vol*2.7);
		redrawCanvas();
	}
	
	// returns 2 when the point lies within the ring band the knob can be grabbed on
	private int finggerStab( float x, float y )
	{
		
		int res=0;
		float offsetX = x - centralPoint.x;
		float offsetY = y - centralPoint.y;
		float p=0;
		
		// The product is negative exactly when the distance from the centre lies strictly between
		// the inner radius minus the knob radius and the outer radius plus the knob radius; in the
		// 400 x 300 example that is 91.125 to 158.625.
		p = ( (offsetX*offsetX + offsetY*offsetY) - (caseOuterOrbitRad+caseMoonRad)*(caseMoonRad+caseOuterOrbitRad) )
			*( (offsetX*offsetX + offsetY*offsetY) - (caseInnerOrbitRad-caseMoonRad)*(caseInnerOrbitRad-caseMoonRad) );
		
		if( p < 0 )
			res = 2;
		
		return res;
	}
	
	private void redrawCanvas()
	{
		invalidate();
	}
	
	@SuppressLint("DrawAllocation")
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float x_1, x_2, y_2;
		float ang;
		caseOrbitPen.setColor( 0x4D2C94C9);
		ang = angVolume;
		x_1 = 135f;
		// Unfilled track from the knob to the end, then the bottom gap between the ends, inset 2
		// degrees on each side.
		canvas.drawArc( caseOrbitArea, x_1+ang, 270f-ang, false, caseOrbitPen );
		canvas.drawArc( caseOrbitArea, 90f-45f+2f, 90f-2*2f, false, caseOrbitPen );
		
		caseOrbitPen.setColor( 0xFF84CCC9);
		// Filled track from the start to the knob, then 2-degree marks at both ends of the track.
		canvas.drawArc( caseOrbitArea, x_1-2f, ang+2f, false, caseOrbitPen );
		caseOrbitPen.setColor( 0xFFACE5E2 );
		canvas.drawArc( caseOrbitArea, x_1-2f, 2f, false, caseOrbitPen );
		canvas.drawArc( caseOrbitArea, 90f-45f, 2f, false, caseOrbitPen );
		
		
		x_2 = (float)( centralPoint.x + orbitRadius*Math.cos( degree2Radians( ang+x_1 ) ) );
		y_2 = (float)(centralPoint.y+orbitRadius*Math.sin( degree2Radians(ang+x_1) ) );
		if( this.isDragged )
		{
			caseMoonPen.setColor(0xFF84CCC9);
			canvas.drawCircle( x_2, y_2, caseMoonRad, caseMoonPen );
		}
		caseMoonPen.setColor( 0xFFFFFFFF);
		canvas.drawCircle( x_2, y_2, (float)(0.7*caseMoonRad), caseMoonPen );
	}

	private float calculateValidAngle( float ang )
	{
		float res = ang;
		if( res < 0 )
			res += 360;
		
		// Angles past 270 fall in the bottom gap, and the knob snaps to the end on its current
		// side: with angVolume 20 it goes to 0, with 200 to 270. Apart from the first DOWN, a step
		// over 75 degrees is ignored, so the knob cannot leap across the dial.
		if( res > 270 ) { 
			if( angVolume <= 135f )
				res = 0f;
			else
				res = 270f;
		} else if( !enJumped && Math.abs( res-angVolume ) > 75f )
			res = angVolume;
		
		return res;
	}
	
	private double getAngleByPos( double x, double y )
	{
		double res;
		x -= centralPoint.x;
		y -= centralPoint.y;
		
		// Returns degrees from the positive x axis, growing clockwise because y grows downward:
		// below the centre is 90, left is 180, above is 270. Left of the centre asin gives the
		// mirrored angle, hence 180 minus it.
		if( x>=0 && y>=0 ){
			res = Math.asin( y/Math.hypot( x, y) );
			res *= 180;
			res /= Math.PI;
		} else if( x>=0 && y<0 ) {
			res = Math.asin( y/Math.hypot( x, y) );
			res *= 180;
			res /= Math.PI;
			res += 360;
		} else {
			res = Math.asin( y/Math.hypot( x, y) );
			res *= 180;
			res /= Math.PI;
			res = 180 - res;
		}
		return res;
	}

	private double degree2Radians( double degree )
	{
		return Math.PI*degree/180;
	}
	
	@Override
	protected int getCtrlType() {
		return 1;
	}

	@Override
	public int getState() {
		return isDragged ? 1 : 0;
	}
}
