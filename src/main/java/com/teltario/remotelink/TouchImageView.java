/*
 * An image button whose behaviour depends on a numeric type and whose state, 0 to 3, picks one of
 * four drawables. init must be called before use: it stores the owner, id, type and drawables,
 * installs the touch listener and waits for the first sized layout to record the bounds. The
 * listener lets one button own a gesture at a time and routes down, move and up events to
 * handlers. Those handlers change the state and call the owner's onCtrlCallbackEvent with the
 * button id. Two static fields are shared by every instance, so disabling touch or claiming a
 * gesture affects all buttons.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

/* 
 * 繼承自CustomCtrlView
 * 本類別延伸於ImageView，可由CustomCtrlView對本類別所建構出與事件處理有關的元件
 */
public class TouchImageView extends CustomCtrlView {
	// Button types: 1 = normal, 2 = toggle, 4 = inter, 5 = g-sensor, 7 = mouse right key
	// Button states: 0 = normal, 1 = click, 2 = active, 3 = active click
	
	private static boolean mDisableTouch = false;
	/**
	 * Set by init; the touch handlers call it, so init must run before any touch arrives.
	 */
	private CallbackEvent mOwnerView = null;
	private int mButtonId = 0;
	private int mButtonType = 1;
	private int mButtonState = 0;
	private int mRidNormal = 0;
	private int mRidClick = 0;
	private int mRidToggle = 0;
	private int mRidToggleClick = 0;
	/**
	 * Bounds in the parent's coordinates, recorded after layout.
	 */
	private Rect mButtonRectAbs = new Rect(0, 0, 0, 0);
	/**
	 * Bounds in the view's own coordinates, matching MotionEvent getX and getY. The rect is empty
	 * until layout, and an empty Rect contains no point, so a release before then fires no
	 * callback where the handlers test the bounds.
	 */
	private Rect mButtonRectRel = new Rect(0, 0, 0, 0);
	
	/**
	 * Static id of the button that took the current gesture, or 0 when none; shared by all
	 * instances.
	 */
	private static int mFirstButtonId = 0;

	public TouchImageView(Context context) {
		super(context);
    }

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }
	
	/**
	 * Writes a static flag, so this turns touch off or on for every TouchImageView.
	 */
	public void disableTouch(boolean disable) {
		mDisableTouch = disable;
	}
	
	public void init(CallbackEvent view, int id, int buttonType, int ridNormal, int ridClick, int ridToggle, int ridToggleClick) {
		mOwnerView = view;
		mButtonId = id;
		mButtonType = buttonType;
		mRidNormal = ridNormal;
		mRidClick = ridClick;
		mRidToggle = ridToggle;
		mRidToggleClick = ridToggleClick;
		// Resets the button to state 0 and shows the normal image.
		setButtonState(0);
		setOnTouchListener(mOnTouch);

		//The remaining steps need to be executed after the completion of the layout
		getViewTreeObserver().addOnGlobalLayoutListener(
	            new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            @SuppressWarnings("deprecation")
	    		public void onGlobalLayout() {
					// Layout passes that leave the view at 0 by 0 are ignored; the listener
					// removes itself after the first sized pass, so later resizes do not update
					// the rects.
					if (!(getWidth()==0 && getHeight()==0)) {
						//A，此座標乃相對於父元件
						mButtonRectAbs.set(getLeft(), getTop(), getRight(), getBottom());			
						//B，此座標乃相對於本物件本身的大小
						mButtonRectRel.set(0, 0, getWidth(), getHeight());		
						Log.w("ninepin", "onGlobalLayout: mButtonRectRel=(" + mButtonRectRel.left + ","+mButtonRectRel.top + "," + mButtonRectRel.right + ","+mButtonRectRel.bottom + ")");
						getViewTreeObserver().removeGlobalOnLayoutListener(this);					
					}
	            }
	        });
	}
	
	public int getNormalRid() {
		return mRidNormal;
	}
	
	public void setNormalRid(int rid) {
		mRidNormal = rid;
	}
	
	public int getClickRid() {
		return mRidClick;
	}
	
	public void setClickRid(int rid) {
		mRidClick = rid;
	}
	
	public int getToggleRid() {
		return mRidToggle;
	}
	
	public void setToggleRid(int rid) {
		mRidToggle = rid;
	}
	
	public int getToggleClickRid() {
		return mRidToggleClick;
	}
	
	public void setToggleClickRid(int rid) {
		mRidToggleClick = rid;
	}

	public int getCtrlType(){
		return 0;
	}
	
	public int getState(){
		return mButtonState;
	}
	
	//set button state,依相應的按鈕狀態設定button存設
	public void setButtonState(int state) {
		// A state outside 0 to 3 is stored but leaves the image unchanged.
		mButtonState = state;
		if(mButtonState == 0)	{ //常態
			setImageResource(mRidNormal);
		}else if( mButtonState == 1) {	//按下
			setImageResource(mRidClick);
		}else if( mButtonState == 2){	//toggle有亮時
			setImageResource(mRidToggle);
		}else if( mButtonState == 3){	//按下toggle有亮時
			setImageResource(mRidToggleClick);
		}	
	}

	//button觸碰時的控制設定
	private OnTouchListener mOnTouch = new OnTouchListener() {
		@SuppressWarnings("deprecation")
		public boolean onTouch(View view, MotionEvent event) {
			boolean result = false;
			int action = event.getAction();
			int touchPosX = (int)event.getX();
			int touchPosY = (int)event.getY();
			Log.w("ninepin", "onTouch: action=" + action + ", pos=(" + touchPosX + "," + touchPosY + ")");
			
			//A.處理多指觸控，防止多指觸控時互搶Callback
			if (!mDisableTouch) {
				// Example: button A is pressed and claims the gesture. A later DOWN on button B
				// finds mFirstButtonId set to A and is dropped, and so is every later B event,
				// until A's UP, CANCEL or POINTER_UP resets the id to 0.
				if (action== MotionEvent.ACTION_DOWN && mFirstButtonId == 0) {
					mFirstButtonId = mButtonId;
				} else if (mButtonId != mFirstButtonId) {
					return result;
				}
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
					mFirstButtonId = 0;
				}
				
				switch( action){
					case MotionEvent.ACTION_DOWN: //按下
						result = onTouchDown(touchPosX, touchPosY);
						break;
					case MotionEvent.ACTION_CANCEL:	//取消
					case MotionEvent.ACTION_UP: //放鬆
					case MotionEvent.ACTION_POINTER_UP: //放鬆
						result = onTouchUp(touchPosX, touchPosY);
						break;
					case MotionEvent.ACTION_MOVE: //滑動
						result = onTouchMove(touchPosX, touchPosY);
						break;
				}//end switch
			}
			return result;
		}
	};
	
	/**
	 * Returns true when the press is taken. Types 1, 4 and 7 show pressed and call back at once,
	 * and type 2 only changes the image. Type 5 shows pressed from state 0, calls back at once
	 * from state 2 and always returns false.
	 */
	private boolean onTouchDown(int x, int y) {
		boolean result = true;
		if (mButtonType==1) {
			if( mButtonState == 0 ) { //一般按鈕
				setButtonState(1);//設定按下去時的結果
				mOwnerView.onCtrlCallbackEvent(mButtonId);
			}else {
				result = false;
			}
		}else if (mButtonType==2) {
			if( mButtonState == 0 ) { //一般狀態
				setButtonState(1);//按下時先暫存
			}else if( mButtonState == 2 ) {	//按住不放follow，即常開 
				setButtonState(3);//切換
			}
		}else if (mButtonType==4) {
			if( mButtonState == 0 ) { //一般按鈕
				setButtonState(1);//設定按下去時的結果
				mOwnerView.onCtrlCallbackEvent(mButtonId);
			}else {
				result = false;
			}
		}else if (mButtonType==5) {
			if( mButtonState == 0 ) { //一般狀態
				setButtonState(1);//設定按下去時的結果
			}else if( mButtonState == 2 ) {	//按住不放follow，即常開 
				mOwnerView.onCtrlCallbackEvent(mButtonId);
			}
			result = false;
		}else if (mButtonType==7) {
			if( mButtonState == 0 ) { //一般按鈕
				setButtonState(1);//設定按下去時的結果
				mOwnerView.onCtrlCallbackEvent(mButtonId);
			}else {
				result = false;
			}
		}else {
			result = false;
		}
		return result;
	}
	
	
	/**
	 * Moving outside the bounds cancels a press. Types 1 and 5 fall back from state 1 to 0, and
	 * type 2 does the same and also falls back from 3 to 2. Type 4 falls back from 1 to 0 and
	 * calls back.
	 */
	private boolean onTouchMove(int x, int y) {
		boolean result = false;
		if (mButtonType==1) {
			if( mButtonState == 1 && !mButtonRectRel.contains(x, y)) { //一般按鈕
				setButtonState(0);//恢復至常態
				result = true;
			}
		}else if (mButtonType==2) {
			if(!mButtonRectRel.contains(x, y) ) { //畫面fling移出區域時取消切換
				if( mButtonState == 3 )	setButtonState(2);	//有按着有亮的變回有亮的
				else if( mButtonState == 1 ) setButtonState(0);	//沒按着有亮的變回沒有亮的
			}
		}else if (mButtonType==4) {
			if( mButtonState == 1 && !mButtonRectRel.contains(x, y)) { //一般按鈕
				setButtonState(0);//恢復至常態
				mOwnerView.onCtrlCallbackEvent(mButtonId);
				result = true;
			}
		}else if (mButtonType==5) {
			if(!mButtonRectRel.contains(x, y) ) { //畫面fling移出區域時取消切換
				if( mButtonState == 1 )	setButtonState(0);	//按下來有亮時，復位
			}
		}
		return result;
	}
	
	/**
	 * Type 2 toggles on a release inside: 1 becomes 2 and 3 becomes 0, each with a callback. Type
	 * 5 only turns on: 1 becomes 2 with a callback. Types 1 and 4 return to 0 and call back on a
	 * release inside, and type 7 does so wherever the release is.
	 */
	private boolean onTouchUp(int x, int y) {
		boolean result = true;
		if (mButtonType==1) {
			if( mButtonState == 1 && mButtonRectRel.contains(x, y)) { //一般按鈕
				setButtonState(0);//恢復至常態
				mOwnerView.onCtrlCallbackEvent(mButtonId);
			}else {
				result = false;
			}
		}else if (mButtonType==2) {
			if( mButtonRectRel.contains(x, y) ) { //畫面fling區域內時才會產生切換
				if( mButtonState == 1 ) { //切換至有亮的狀態
					setButtonState(2);
					mOwnerView.onCtrlCallbackEvent(mButtonId);
				}else if( mButtonState == 3) { //切換至沒有亮狀態
					setButtonState(0);
					mOwnerView.onCtrlCallbackEvent(mButtonId);
				}else {
					result = false;
				}
			}else {
				result = false;
			}
		}else if (mButtonType==4) {
			if( mButtonState == 1 && mButtonRectRel.contains(x, y)) { //一般按鈕
				setButtonState(0);//恢復至常態
				mOwnerView.onCtrlCallbackEvent(mButtonId);
			}else {
				result = false;
			}
		}else if (mButtonType==5) {
			if( mButtonRectRel.contains(x, y) ) { //畫面fling區域內時才會產生切換
				if( mButtonState == 1 ) { //切換至有亮的狀態
					setButtonState(2);
					mOwnerView.onCtrlCallbackEvent(mButtonId);
				}else {
					result = false;
				}
			}else {
				result = false;
			}
		}else if (mButtonType==7) {
			if( mButtonState == 1 ) { //一般按鈕
				setButtonState(0);//恢復至常態
				mOwnerView.onCtrlCallbackEvent(mButtonId);
			}else {
				result = false;
			}
		}else {
			result=false;
		}
		return result;
	}
}
