/*
 * Turns one entry of Globals.SPEC_INFO into an on-screen image control that draws itself and
 * reacts to touches. The constructor decodes the spec's resources, scales them and the position by
 * the shared static ratios, and fixes the hit rectangle. drawOnCanvas picks one of up to four
 * bitmaps from the type code and current state. onTouchEvent sends down, move and up events to
 * per-type state machines, which report changes through the view's onCtrlCallbackEvent with this
 * object's key. init must run before any object is built, because the constructor reads the
 * ratios.
 */
package com.teltario.remotelink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ImageObject {
	// static
	private static float mScalingRatioX = 1;
	private static float mScalingRatioY = 1;
	private static int mOffsetX = 0;
	private static int mOffsetY = 0;

	// member
	private Bitmap mBmp1; // default bitmap
	private Bitmap mBmp2; // alternate bitmap, depends on type and state
	private Bitmap mBmp3; // alternate bitmap, depends on type and state
	private Bitmap mBmp4; // alternate bitmap, depends on type and state
	/**
	 * mType picks the touch state machine and the bitmap table, and mState is the step that
	 * machine has reached; both handlers and drawOnCanvas must agree on the same numbering.
	 */
	private int mType;
	private int mState;
	private int mX;
	private int mY;
	private int mWidth; // specific value of bmp
	private int mHeight; // specific value of bmp
	/**
	 * Kept in the unshifted coordinates of mX/mY, so touch points passed in must not have the
	 * static offset applied.
	 */
	private Rect mRect = new Rect();
	private int mAlpha; // transparent
	private int mKey;
	private CallbackEvent mView;
	/**
	 * Updated on every down, move or up, even when the event falls outside the rectangle.
	 */
	private Point mTouchPos; // last touch pos

	/**
	 * Affects only objects constructed afterwards; existing bitmaps and positions are not
	 * rescaled.
	 */
	public static void init(float scalingx, float scalingy, int offsetx, int offsety) {
		Log.w("ninepin", "ImageObject: init, scaling=(" + scalingx + "," + scalingy + "), offset=(" + offsetx + "," + offsety + ")");
		mScalingRatioX = scalingx;
		mScalingRatioY = scalingy;
		mOffsetX = offsetx;
		mOffsetY = offsety;
	}
	/**
	 * The new bitmap is used as given, without scaling, and the rectangle is resized to it.
	 */
	public void setBmp1(Bitmap bmp1) {
		mBmp1 = bmp1;
		updateBmpSize(bmp1.getWidth(), bmp1.getHeight());
	}
	public void setBmp2(Bitmap bmp2) {
		mBmp2 = bmp2;
	}
	public int getType() {
		return mType;
	}
	public int getState() {
		return mState;
	}
	public void setState(int state) {
		mState = state;
	}
	public int getX() {
		return mX;
	}
	public int getY() {
		return mY;
	}
	public int getWidth() {
		return mWidth;
	}
	public int getHeight() {
		return mHeight;
	}
	/**
	 * view must also be an android View, because its resources are used for decoding.
	 */
	public ImageObject(CallbackEvent view, int key) {
		Bitmap bmp1 = null;
		Bitmap bmp2 = null;
		Bitmap bmp3 = null;
		Bitmap bmp4 = null;
		ImageSpec spec = Globals.SPEC_INFO.get(key);

		if (spec.mRid1 != 0) bmp1 = BitmapFactory.decodeResource(((View)view).getResources(), spec.mRid1);
		if (spec.mRid2 != 0) bmp2 = BitmapFactory.decodeResource(((View)view).getResources(), spec.mRid2);
		if (spec.mRid3 != 0) bmp3 = BitmapFactory.decodeResource(((View)view).getResources(), spec.mRid3);
		if (spec.mRid4 != 0) bmp4 = BitmapFactory.decodeResource(((View)view).getResources(), spec.mRid4);

		// Type 0 is static artwork, so only the default bitmap is kept; types 1, 2 and 4 to 7 need
		// a second image, and type 3 needs four.
		if (spec.mType == 0) {
			Log.w("ninepin", "ImageObject: Constructor, bmpSize=(" + bmp1.getWidth() + "," + bmp1.getHeight() + ")");
			mBmp1 = Bitmap.createScaledBitmap(bmp1, (int)(bmp1.getWidth() * mScalingRatioX), (int)(bmp1.getHeight() * mScalingRatioY), true);
			Log.w("ninepin", "ImageObject: Constructor, createScaledBitmap ok");
		} else if ((spec.mType == 1) ||
		           (spec.mType == 2) ||
		           (spec.mType == 4) ||
		           (spec.mType == 5) ||
		           (spec.mType == 6) ||
		           (spec.mType == 7)) {
			mBmp1 = Bitmap.createScaledBitmap(bmp1, (int)(bmp1.getWidth() * mScalingRatioX), (int)(bmp1.getHeight() * mScalingRatioY), true);
			mBmp2 = Bitmap.createScaledBitmap(bmp2, (int)(bmp2.getWidth() * mScalingRatioX), (int)(bmp2.getHeight() * mScalingRatioY), true);
		} else if (spec.mType == 3) {
			mBmp1 = Bitmap.createScaledBitmap(bmp1, (int)(bmp1.getWidth() * mScalingRatioX), (int)(bmp1.getHeight() * mScalingRatioY), true);
			mBmp2 = Bitmap.createScaledBitmap(bmp2, (int)(bmp2.getWidth() * mScalingRatioX), (int)(bmp2.getHeight() * mScalingRatioY), true);
			mBmp3 = Bitmap.createScaledBitmap(bmp3, (int)(bmp3.getWidth() * mScalingRatioX), (int)(bmp3.getHeight() * mScalingRatioY), true);
			mBmp4 = Bitmap.createScaledBitmap(bmp4, (int)(bmp4.getWidth() * mScalingRatioX), (int)(bmp4.getHeight() * mScalingRatioY), true);
		}
		mKey = key;
		mType = spec.mType;
		mState = 0;
		// Both coordinates are set before updateBmpSize, which builds the rectangle from them.
		mX = (int)(spec.mX * mScalingRatioX);
		mY = (int)(spec.mY * mScalingRatioY);
		updateBmpSize(mBmp1.getWidth(), mBmp1.getHeight());
		mAlpha = 255;
		mView = view;
		mTouchPos = new Point(0, 0);
	}
	public Rect getRect() {
		return mRect;
	}
	public Point getTouchPos() {
		return mTouchPos;
	}
	/**
	 * Centering uses the already scaled size before the scaling step; e.g. x=101, width 40, center
	 * gives 81, then ratio 1.5 gives 121.5, truncated to 121.
	 */
	public void setPos(int x, int y, boolean center, boolean scaling) {
		x = center ? (x - mWidth / 2) : x;
		y = center ? (y - mHeight / 2) : y;
		if (scaling) {
			x *= mScalingRatioX;
			y *= mScalingRatioY;
		}
		mX = x;
		mY = y;
		mRect.set(mX, mY, mX + mWidth, mY + mHeight);
	}
	public void setPosOffset(int offsetx, int offsety, boolean scaling) {
		if (scaling) {
			mX += (int)(offsetx * mScalingRatioX);
			mY += (int)(offsety * mScalingRatioY);
		} else {
			mX += offsetx;
			mY += offsety;
		}
		mRect.set(mX, mY, mX + mWidth, mY + mHeight);
	}
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}
	private void updateBmpSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		mRect.set(mX, mY, mX + mWidth, mY + mHeight);
	}

	public void drawOnCanvas(Canvas canvas) {
		drawOnCanvas(canvas, true);
	}
	/**
	 * With offset true, the image is shifted left and up by the shared offsets, while its
	 * rectangle stays unshifted.
	 */
	public void drawOnCanvas(Canvas canvas, boolean offset) {
		if (canvas == null) return;

		// pick the bitmap for the current type and state
		Bitmap bmpToDraw = mBmp1;
		// Type 6 has no touch handling in this class, so its alternate image appears only after
		// setState(2).
		if (mType == 1) {
			if (mState == 1) bmpToDraw = mBmp2;
		} else if (mType == 2) {
			if (mState == 2) bmpToDraw = mBmp2;
		} else if (mType == 3) {
			if (mState == 1) bmpToDraw = mBmp2;
			else if (mState == 2) bmpToDraw = mBmp3;
			else if (mState == 3) bmpToDraw = mBmp4;
		} else if (mType == 4) {
			if (mState == 1) bmpToDraw = mBmp2;
		} else if (mType == 5) {
			if (mState == 2) bmpToDraw = mBmp2;
		} else if (mType == 6) {
			if (mState == 2) bmpToDraw = mBmp2;
		} else if (mType == 7) {
			if (mState == 1) bmpToDraw = mBmp2;
		}

		// alpha 0 draws nothing visible, and onTouchEvent then ignores all input.
		Paint paint = new Paint();
		paint.setAlpha(mAlpha);
		if (offset) {
			canvas.drawBitmap(bmpToDraw, mX - mOffsetX, mY - mOffsetY, paint);
		} else {
			canvas.drawBitmap(bmpToDraw, mX, mY, paint);
		}
	}

	// return true if image object handle event
	public boolean onTouchEvent(int action, int x, int y) {
		boolean ret = false;

		if (mAlpha == 0) return false;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// first finger
				mTouchPos.set(x, y);
				ret = onTouchDown(x, y);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			// A secondary finger lifting is handled as a full release of this control.
			case MotionEvent.ACTION_POINTER_UP:
				// finger released or gesture cancelled
				mTouchPos.set(x, y);
				ret = onTouchUp(x, y);
				break;

			case MotionEvent.ACTION_MOVE:
				// move
				mTouchPos.set(x, y);
				ret = onTouchMove(x, y);
				break;

			default:
				break;
		}

		return ret;
	}

	/**
	 * Callbacks fire on press for types 1, 4 and 7; types 2, 3 and 5 only arm the press here.
	 */
	public boolean onTouchDown(int x, int y) {
		if (mType == 1) {
			if ((mState == 0) && mRect.contains(x, y)) {
				mState = 1;
				mView.onCtrlCallbackEvent(mKey);
				return true;
			}
		} else if (mType == 2) {
			// Toggle: 0 arms to 1 and 2 arms to 3, but false is returned, unlike type 3.
			if (mRect.contains(x, y)) {
				if (mState == 0) mState = 1;
				else if (mState == 2) mState = 3;
			}
		} else if (mType == 3) {
			if (mRect.contains(x, y)) {
				if (mState == 0) {
					mState = 1;
					return true;
				} else if (mState == 2) {
					mState = 3;
					return true;
				}
			}
		} else if (mType == 4) {
			if ((mState == 0) && mRect.contains(x, y)) {
				mState = 1;
				mView.onCtrlCallbackEvent(mKey);
				return true;
			}
		} else if (mType == 5) {
			// Once a type 5 control reaches state 2, no touch returns it to 0.
			if (mRect.contains(x, y) && (mState == 0)) {
				mState = 1;
			}
		} else if (mType == 7) {
			if ((mState == 0) && mRect.contains(x, y)) {
				mState = 1;
				mView.onCtrlCallbackEvent(mKey);
				return true;
			}
		}
		return false;
	}
	/**
	 * Dragging outside the rectangle disarms a press; only type 4 reports that through the
	 * callback.
	 */
	public boolean onTouchMove(int x, int y) {
		if (mType == 1) {
			if ((mState == 1) && (!mRect.contains(x, y))) {
				mState = 0;
				return true;
			}
		} else if (mType == 2) {
			// 1 falls back to 0 and 3 to 2, so the toggle keeps its previous latched value.
			if (!mRect.contains(x, y)) {
				if (mState == 1) mState = 0;
				else if (mState == 3) mState = 2;
			}
		} else if (mType == 3) {
			if (!mRect.contains(x, y)) {
				if (mState == 1) {
					mState = 0;
					return true;
				} else if (mState == 3) {
					mState = 2;
					return true;
				}
			}
		} else if (mType == 4) {
			if ((mState == 1) && (!mRect.contains(x, y))) {
				mState = 0;
				mView.onCtrlCallbackEvent(mKey);
				return true;
			}
		} else if (mType == 5) {
			if (!mRect.contains(x, y) && (mState == 1)) {
				mState = 0;
			}
		}
		return false;
	}
	/**
	 * A release commits only if it lands inside the rectangle, except for type 7, which releases
	 * wherever the finger lifts.
	 */
	public boolean onTouchUp(int x, int y) {
		if (mType == 1) {
			if ((mState == 1) && mRect.contains(x, y)) {
				mState = 0;
				mView.onCtrlCallbackEvent(mKey);
				return true;
			}
		} else if (mType == 2) {
			// Toggle cycle: 0, down 1, up 2, down 3, up 0, with a callback on each completed
			// release.
			if (mRect.contains(x, y)) {
				if (mState == 1) {
					mState = 2;
					mView.onCtrlCallbackEvent(mKey);
					return true;
				} else if (mState == 3) {
					mState = 0;
					mView.onCtrlCallbackEvent(mKey);
					return true;
				}
			}
		} else if (mType == 3) {
			if (mRect.contains(x, y)) {
				if (mState == 1) {
					mState = 2;
					mView.onCtrlCallbackEvent(mKey);
					return true;
				} else if (mState == 3) {
					mState = 0;
					mView.onCtrlCallbackEvent(mKey);
					return true;
				}
			}
		} else if (mType == 4) {
			if ((mState == 1) && mRect.contains(x, y)) {
				mState = 0;
				mView.onCtrlCallbackEvent(mKey);
				return true;
			}
		} else if (mType == 5) {
			// Latches into state 2, which selects the alternate bitmap.
			if (mRect.contains(x, y) && (mState == 1)) {
				mState = 2;
				mView.onCtrlCallbackEvent(mKey);
				return true;
			}
		} else if (mType == 7) {
			// released anywhere
			if (mState == 1) {
				// Type 7 reports both the press and this release.
				mState = 0;
				mView.onCtrlCallbackEvent(mKey);
				return true;
			}
		}
		return false;
	}
}
