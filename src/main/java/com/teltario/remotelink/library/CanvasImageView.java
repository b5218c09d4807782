/*
 * Single-finger drawing control: while a finger stays inside the view, each event draws a line
 * from the previous point into an offscreen bitmap that onDraw paints over the image. Each
 * accepted down, move and up also calls the owner's CallbackEvent with this control's id. init
 * must run once before use, since it sets the owner, the colour and the touch listener. A one-shot
 * layout listener records the view bounds that hit testing needs.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
	 * Touch states reported by getState: 0 down, 1 up, 2 move.
	 */
	private int mTouchState = 1; // up
	private Rect mRectAbs = new Rect(0, 0, 0, 0);
	private Rect mRectRel = new Rect(0, 0, 0, 0);
	private Bitmap mBitmap = null;
	private Paint mPaint = new Paint();
	/**
	 * (-1,-1) means no stroke is in progress, so the next in-bounds point starts a new line
	 * instead of joining the last one.
	 */
	private Point mLastPaintingPos = new Point(-1, -1);

	private OnTouchListener mOnTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			boolean bRet = false;
			int action = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();

			Log.w("ninepin", "CanvasImageView::onTouch: action=" + action);

			// touch states: 0 = down, 1 = up, 2 = move
			if (mTouchState == 0 && action == MotionEvent.ACTION_DOWN) {
				// ignored
			} else if (mTouchState == 2 && action == MotionEvent.ACTION_DOWN) {
				// ignored
			} else if (mTouchState == 1 && action != MotionEvent.ACTION_DOWN) {
				// ignored
			} else if (event.getPointerCount() > 1) {
				// ignored
			} else if (mRectRel.contains(x, y)) {

				// The bitmap is created at the view's size on the first touch, and again after
				// clearCanvas drops it.
				if (mBitmap == null) {
					mBitmap = Bitmap.createBitmap(mRectRel.width(), mRectRel.height(), Bitmap.Config.ARGB_8888);
				}
				Canvas c = new Canvas(mBitmap);
				if (mLastPaintingPos.x >= 0 && mLastPaintingPos.y >= 0) {
					c.drawLine(mLastPaintingPos.x, mLastPaintingPos.y, x, y, mPaint);
				}
				mLastPaintingPos.set(x, y);
				invalidate();

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mTouchState = 0;
					mOwnerView.onCtrlCallbackEvent(mButtonId);
					Log.w("ninepin", "CanvasImageView::onTouch: Down (" + x + "," + y + ")");
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mTouchState = 1;
					mOwnerView.onCtrlCallbackEvent(mButtonId);
					Log.w("ninepin", "CanvasImageView::onTouch: Up (" + x + "," + y + ")");
					mLastPaintingPos.set(-1, -1);
					break;
				case MotionEvent.ACTION_MOVE:
					mTouchState = 2;
					mOwnerView.onCtrlCallbackEvent(mButtonId);
					Log.w("ninepin", "CanvasImageView::onTouch: Move (" + x + "," + y + ")");
					break;
				default:
					break;
				}

				bRet = true;
			} else if (mLastPaintingPos.x >= 0 && mLastPaintingPos.y >= 0) {

				Log.w("ninepin", "CanvasImageView::onTouch: action=" + action
						+ ", pos=(" + x
						+ "," + y + ")");
				mTouchState = 1;
				mOwnerView.onCtrlCallbackEvent(mButtonId);
				Log.w("ninepin", "CanvasImageView::onTouch: Up (" + x + "," + y + ")");
				mLastPaintingPos.set(-1, -1);
			} else {
				mLastPaintingPos.set(-1, -1);
			}

			return bRet;
		}
	};

	public CanvasImageView(Context context) {
		super(context);
	}

	public CanvasImageView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public CanvasImageView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
	}

	public void init(CallbackEvent owner, int id) {

		mOwnerView = owner;
		mButtonId = id;
		mTouchState = 1;

		setPaintingColor(0xffff0000);

		clearCanvas();

		setOnTouchListener(mOnTouch);

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				// This runs once layout gives a non-zero size and then removes itself. Until then
				// mRectRel is empty, so no touch counts as inside and none is drawn.
				if (getWidth() != 0 || getHeight() != 0) {

					mRectAbs.set(
							getLeft(),
							getTop(),
							getRight(),
							getBottom());
					mRectRel.set(
							0,
							0,
							getWidth(),
							getHeight());

					Log.w("ninepin", "onGlobalLayout: mButtonRectRel=(" +
							mRectRel.left + "," +
							mRectRel.top + "," +
							mRectRel.right + "," +
							mRectRel.bottom + ")");

					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	@Override
	public int getCtrlType() {
		return 2;
	}

	@Override
	public int getState() {
		return mTouchState;
	}

	public void setButtonState(int state) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	//--------------------------------------------------------------------------------------------

	public void setPaintingColor(int c) {
		mPaint.setColor(c);
	}

	public int getPaintingColor() {
		return mPaint.getColor();
	}

	/**
	 * Reorders the 0xRRGGBB colour as 0xBBGGRR and drops alpha. Example: red 0xffff0000 masks to
	 * 0xff0000, giving r=0xff and g=b=0, so the result is 0x0000ff (255).
	 */
	public int getPaintingColorBgr() {

		int ret = 0;
		int c = mPaint.getColor() & 0xffffff; // 0xrrggbb

		byte r = (byte) ((c & 0xff0000) >> 16);
		byte g = (byte) ((c & 0x00ff00) >> 8);
		byte b = (byte) (c & 0x0000ff);

		ret = byteToInt(r) << 0;
		ret += byteToInt(g) << 8;
		ret += byteToInt(b) << 16;

		Log.w("ninepin", "getPaintingColorBgr: color=" + ret);

		return ret;
	}

	//--------------------------------------------------------------------------------------------

	public int byteToInt(byte b) {
		// Undoes byte sign extension, so (byte)0xff gives 255 rather than -1.
		return b & 0xff;
	}

	//--------------------------------------------------------------------------------------------

	public void clearCanvas() {

		// Dropping the bitmap erases the drawing, and the next stroke makes a fresh one.
		mBitmap = null;
		mLastPaintingPos.set(-1, -1);
		invalidate();
	}

	public Point getLastPaintingPos() {
		// This returns the field itself, so callers see later updates to it.
		return mLastPaintingPos;
	}

}
