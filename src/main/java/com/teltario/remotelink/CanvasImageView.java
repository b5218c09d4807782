/*
 * Works as a one-finger scribble control. After `init`, it waits for the first layout with a
 * non-zero size and records the view's bounds. It then draws line segments into an offscreen ARGB
 * bitmap as the finger moves inside those bounds, and reports each down, move and up to the owner
 * through `onCtrlCallbackEvent` with its button id. `mTouchState` gates which touch events are
 * accepted. `mLastPaintingPos` links each event to the previous point, so consecutive points are
 * joined into a stroke. The owner can read the state, the last point and the pen colour, the
 * colour also in BGR order, and `clearCanvas` throws the drawing away.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public class CanvasImageView extends CustomCtrlView {
	
	private static int mFirstButtonId = 0;
	private CallbackEvent mOwnerView;
	private int mButtonId = 0;
	/**
	 * It starts at 1 (up), so the first event the listener accepts must be `ACTION_DOWN`.
	 */
	private int mTouchState = 1; // 0: down, 1: up, 2: move
	private Rect mRectAbs = new Rect(0, 0, 0, 0);
	private Rect mRectRel = new Rect(0, 0, 0, 0);
	private Bitmap mBitmap = null;
	private Paint mPaint = new Paint();
	/**
	 * The value (-1,-1) means no stroke is in progress, so the next in-bounds event only records
	 * its point and draws no line.
	 */
	private Point mLastPaintingPos = new Point(-1, -1); // paint on canvas when point is valid

	public CanvasImageView(Context context) {
		super(context);
	}

	public CanvasImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CanvasImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The touch listener is attached only here, so touches are handled only after `init`. `init`
	 * also resets the control to up, sets a red pen and empties the canvas.
	 */
	public void init(CallbackEvent view, int buttonId) {
		mOwnerView = view;
		mButtonId = buttonId;
		mTouchState = 1;
		setPaintingColor(Color.RED);
		clearCanvas();

		setOnTouchListener(mOnTouch);
		
		// Wait for getWidth() and getHeight() be ready
		ViewTreeObserver observer = getViewTreeObserver();
	    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	// The listener stays registered until a layout reports a non-zero width or height.
	        	// Until then `mRectRel` is empty, so `contains` is false for every touch and
	        	// nothing is drawn.
	        	if (getWidth() != 0 || getHeight() != 0) {
					mRectAbs.set(getLeft(), getTop(), getRight(), getBottom());
					mRectRel.set(0, 0, getWidth(), getHeight());
					Log.w("ninepin", "onGlobalLayout: mButtonRectRel=(" + mRectRel.left + "," + mRectRel.top + "," + mRectRel.right + "," + mRectRel.bottom + ")");
					ViewTreeObserver observer = getViewTreeObserver();
					observer.removeGlobalOnLayoutListener(this);
	        	}
	        }
	    });
	}

	public int getCtrlType() {
		return 2;
	}

	public int getState() {
		return mTouchState;
	}
	
	public void setButtonState(int state) {}
	
	// Scribble
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// After `clearCanvas` the bitmap is null, so only the base `ImageView` content is drawn.
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	private OnTouchListener mOnTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			int action = event.getAction();
			int eventX = (int)event.getX();
			int eventY = (int)event.getY();

			Log.w("ninepin", "CanvasImageView::onTouch: action=" + action);
			
			// The first three branches drop events that do not fit the current state: a second
			// down while down or moving, or anything but a down while up. Each returns false and
			// leaves the state unchanged.
			if (mTouchState == 0 &&
					action == MotionEvent.ACTION_DOWN)
			{ // Drop this event.
				handled = false;
			}
			else if (mTouchState == 2 &&
					action == MotionEvent.ACTION_DOWN)
			{ // Drop this event.
				handled = false;
			}
			else if (mTouchState == 1 &&
					action != MotionEvent.ACTION_DOWN)
			{ // Drop this event.
				handled = false;
			}
			else if (event.getPointerCount() > 1) {
				// Processed and no callback
			}
			else if (mRectRel.contains(eventX, eventY))
			{ // Inside click regime
				// The bitmap takes the size of `mRectRel`. It is created lazily, so `clearCanvas`
				// can discard it and the next touch starts blank.
				if (mBitmap == null) // create the canvas bitmap on first paint
					mBitmap = Bitmap.createBitmap(mRectRel.width(), mRectRel.height(), Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(mBitmap);
				// A segment is drawn only when a previous point exists. For example, a down at
				// (10,10) only stores that point, and a move to (20,15) then draws the line from
				// (10,10) to (20,15). The line is drawn before the switch, so an up event also
				// draws its final segment.
				if (mLastPaintingPos.x >= 0 && mLastPaintingPos.y >= 0)
					canvas.drawLine(mLastPaintingPos.x, mLastPaintingPos.y, eventX, eventY, mPaint);
				mLastPaintingPos.set(eventX, eventY);
				invalidate();
				
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mTouchState = 0;
					mOwnerView.onCtrlCallbackEvent(mButtonId);
					Log.w("ninepin", "CanvasImageView::onTouch: Down (" + eventX + "," + eventY + ")");
					break;
				case MotionEvent.ACTION_MOVE:
					mTouchState = 2;
					mOwnerView.onCtrlCallbackEvent(mButtonId);
					Log.w("ninepin", "CanvasImageView::onTouch: Move (" + eventX + "," + eventY + ")");
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Up, pointer-up and cancel all end the stroke. Resetting the point keeps the
					// next down from joining onto this stroke.
					mTouchState = 1;
					mOwnerView.onCtrlCallbackEvent(mButtonId);
					Log.w("ninepin", "CanvasImageView::onTouch: Up (" + eventX + "," + eventY + ")");
					mLastPaintingPos.set(-1, -1);
					break;
				default:
					break;
				}
				
				handled = true;
			}
			else
			{
				// A finger that leaves the bounds mid-stroke is reported once as up, and its point
				// is reset. Later moves are then dropped by the state-1 branch until a new down
				// arrives.
				if (mLastPaintingPos.x >= 0 && mLastPaintingPos.y >= 0) {
					Log.w("ninepin", "CanvasImageView::onTouch: action=" + action + ", pos=(" + eventX + "," + eventY + ")");
					mTouchState = 1;
					mOwnerView.onCtrlCallbackEvent(mButtonId);
					Log.w("ninepin", "CanvasImageView::onTouch: Up (" + eventX + "," + eventY + ")");
				}
				mLastPaintingPos.set(-1, -1);
			}

			// The result is true only for in-bounds single-pointer events that passed the state
			// checks.
			return handled;
		} 
	};
	
	public void setPaintingColor(int color) {
		mPaint.setColor(color);
	}
	
	public int getPaintingColor() {
		return mPaint.getColor();
	}
	
	/**
	 * The alpha is dropped and red and blue are swapped. For example, `Color.RED` (0xFFFF0000)
	 * becomes 0x0000FF, which is 255. The byte casts sign-extend values of 0x80 and above, such as
	 * 0xFF becoming -1, so `byteToInt` masks them back to the range 0 to 255.
	 */
	public int getPaintingColorBgr() {
		int color = mPaint.getColor() & 0x00FFFFFF;
		byte r, g, b;
		r = (byte) ((color & 0x00FF0000) >> 16);
		g = (byte) ((color & 0x0000FF00) >> 8);
		b = (byte) ((color & 0x000000FF) >> 0);
		color = (byteToInt(b) << 16) + (byteToInt(g) << 8) + byteToInt(r);
		Log.w("ninepin", "getPaintingColorBgr: color=" + color);
		return color;
	}
	
	public int byteToInt(byte b) {
		return b & 0x000000FF;
	}
	
	/**
	 * Drops the bitmap and the stroke point. A new bitmap is made on the next in-bounds touch.
	 */
	public void clearCanvas() {
		mBitmap = null;
		mLastPaintingPos.set(-1, -1);
		invalidate();
	}
	
	/**
	 * Returns the field itself, so callers see later updates, and changing it changes where the
	 * next segment starts.
	 */
	public Point getLastPaintingPos() {
		return mLastPaintingPos;
	}
}
