/*
 * Runs the keyboard screen of a remote-control activity: it draws a plain background, inflates a
 * layout with a text field, a send button and four mode buttons, and turns typing into keyboard
 * packets. onAttachedToWindow does the one-time setup: it fetches the Bluetooth service, creates
 * two packet objects and calls initUnsaved. initUnsaved runs again whenever the window becomes
 * visible and the inner layout can no longer be found. Button presses come back through
 * onCtrlCallbackEvent, which either switches the activity to another mode view or sends the
 * field's text. Menu actions and redraws are queued through ProcessHandler, and speech results
 * arrive later through onRequestReceived.
 */
package com.teltario.remotelink.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/*=============================================================*\
//
//		Keyboard Mode View Class
//
\*=============================================================*/

public class KeyboardView extends GeneralView implements CallbackEvent
{
//-------------------------------------------------------------
//	Common Parameters
//-------------------------------------------------------------
	private HashMap<Integer, ImageObject> mImgHash = new HashMap<Integer, ImageObject>();
	
//-------------------------------------------------------------
//	service
//-------------------------------------------------------------
	private KeyboardView mThis = this;
	/**
	 * Set from the activity at the first attach; BT_send forwards to it, so calling BT_send before
	 * attachment would dereference null.
	 */
	private AsusBluetoothService	m_BTservice = null;		
	
	/**
	 * Host activity, cast from the constructor's Context, so both constructors throw
	 * ClassCastException inside any other activity.
	 */
	private AsusMainActivity mContext;
	/**
	 * Guards the one-time setup in onAttachedToWindow, and lets onWindowVisibilityChanged rebuild
	 * the layout only after that setup has run.
	 */
	private boolean mInit = false;

//-------------------------------------------------------------
//	view packages
//-------------------------------------------------------------
	private int mPreservedBeforeInnerLayoutHeight = 0;
	/**
	 * Kept across re-adds so the layout is inflated once; resetParameters nulls it, so the next
	 * initUnsaved inflates again and reapplies the margin shifts.
	 */
	private RelativeLayout mKeyboardLayout = null;
	/**
	 * Indeterminate, non-cancelable dialog built at the first attach; nothing in this class shows
	 * or dismisses it.
	 */
	private ProgressDialog mPleaseWaitDlg = null;
	private AsusPacket 	m_PacketControl = null;
	/**
	 * The only packet object this class sends through; every keyboard packet below passes mThis as
	 * the first argument.
	 */
	private AsusPacket 	m_PacketKeyboard = null;	
	
//-------------------------------------------------------------
//	Ctrl Process Handler
//-------------------------------------------------------------
	private Handler ProcessHandler = new Handler()
	{
		// Runs on the looper that was current when the view was built. Code 0 redraws, the other
		// handled code routes arg1 to processMenuItem, and any other code is dropped.
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg); 
			int nWhat = msg.what;

			int nArg1 = msg.arg1;

			switch(nWhat)
			{

			// Message from ourself
			case 0:		// Draw view
				updateDrawView();
			    break;
			// arg1 carries the selected menu item id, matching the ids added in drawMenuItem.
			case 16776960:		// Process menu item
				processMenuItem(nArg1);
				break;
			default:
			    return;
			}
		}
	};

	  /**
	   * Both constructors store the activity cast and make the view focusable, so it can take key
	   * focus.
	   */
	  public KeyboardView(Context context)                //創建文件布局的時候需要
	    { 
	    	   super(context);    
	           mContext=(AsusMainActivity) context;  
	           setFocusable(true);  
	    }
	  
	    public KeyboardView(Context context, AttributeSet attr) {   //創建繼承View的時候，必須要添加此構造函數    
	            super(context, attr); 
	            mContext=(AsusMainActivity) context;  
	            setFocusable(true);
	    }
	  
	//================= PROCESS ==================
	public void processMenuItem(int nItem)
	{
		Log.w("ninepin", "processMenuItem(): item = " + nItem);
		switch (nItem)
		{
		// Request code 1 is the one onRequestReceived checks before reading speech results.
		case 8:		// Voice input
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			try 
			{
				mContext.startActivityForResult(intent, 1);
			} 
			catch (ActivityNotFoundException e) 
			{
				// If no activity can handle speech recognition, a short toast is shown instead and
				// nothing else changes.
				Toast t = Toast.makeText(mContext,"Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
				t.show();
			}
			
			break;
		// Hides the soft keyboard before handing control back to the previous view, then calls
		// updateCtrlPanel, which requests focus on the field and asks for the keyboard again.
		case android.R.id.home:
			Log.w("ninepin", "processMenuItem: android.R.id.home");
			
			hideKeyboard();	
			mContext.setLastFunctionView();
			updateCtrlPanel();
			invalidate();
			break;
			
		}
	}
//-------------------------------------------------------------
//	onKeyDownProcess
//-------------------------------------------------------------
	public boolean onKeyDownProcess(int keyCode, KeyEvent event)
	{
		// The field's text is read on every key event, both down and up; getBytes uses the
		// platform default charset.
		EditText ediText = (EditText) mContext.findViewById(R.id.editTextInput);
		byte[] byTextBuffer = ediText.getText().toString().getBytes();
		boolean bRet = false;
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			Log.w("ninepin", "*** onKeyDownProcess(): keyCode = " + keyCode);
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_ENTER:
					// With text in the field nothing is sent and bRet stays false, so the EditText
					// handles Enter itself. With an empty field, a packet with subtype 0 and an
					// empty buffer is sent and the event is consumed.
					if(byTextBuffer.length > 0);
				    else
				    {
				    	Log.w("ninepin", "*** FUNCTION_ENTER");
				    	m_PacketKeyboard.setKeyboardInfoPacket(mThis, (byte) 0, (short) 0, byTextBuffer);
				    	bRet = true;
				    }
					break;
				case KeyEvent.KEYCODE_DEL:
					// Delete on an empty field sends subtype 2, so a backspace still reaches the
					// remote side. With text present, the field deletes locally and the event is
					// not consumed.
					if(byTextBuffer.length == 0)
					{
						m_PacketKeyboard.setKeyboardInfoPacket(mThis, (byte) 0, (short) 2, byTextBuffer);
					}
					break;
				default:
					break;
			}
		}
		else if(event.getAction() == KeyEvent.ACTION_UP)
		{
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_ENTER:
					// Every Enter release is consumed, whether or not the press sent a packet.
					bRet = true;
					break;
				default:
					break;
			}
		}
		
		return bRet;
	}
//-------------------------------------------------------------
//	onAttachedToWindow
//-------------------------------------------------------------
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// onAttachedToWindow fires on each reattach; the flag keeps the service lookup, the packet
		// objects and the dialog from being rebuilt.
		if(!mInit)
		{
			Log.w("ninepin", "onAttachedToWindow: Initialize");
			m_BTservice = mContext.getBTservice();
			m_PacketControl = new AsusPacket(3, mContext);
			m_PacketKeyboard = new AsusPacket(4, mContext);
			
			mPleaseWaitDlg = new ProgressDialog(mContext);
			mPleaseWaitDlg.setTitle("");
			mPleaseWaitDlg.setMessage("Please wait...");
			mPleaseWaitDlg.setIndeterminate(true);
			mPleaseWaitDlg.setCancelable(false);
		
			// The vertical offset is the status bar plus the action bar, the same amount
			// onTouchEvent adds to y.
			ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight() + mContext.getActionBarHeight());
			
			initUnsaved();
			
			mInit = true;
		}
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		
		if(visibility == View.VISIBLE)
		{
			if(mInit)
			{
				Log.w("ninepin", "onWindowVisibilityChanged: Check if innerlayout is null");
				// A missing inner layout means the inflated content is no longer in the activity's
				// hierarchy, so it is added again and scaling is reset.
				RelativeLayout innerlayout = (RelativeLayout) mContext.findViewById(R.id.keyboardInnerLayout);;
				if(innerlayout == null)
				{
					Log.w("ninepin", "onWindowVisibilityChanged: Call initUnsaved");
					initUnsaved();
					ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight() + mContext.getActionBarHeight());
					invalidate();
				}
			}
		}
		
	}
//-------------------------------------------------------------
//	initUnsaved
//-------------------------------------------------------------
	void initUnsaved()
	{
		boolean bInit = false;
		// bInit is true only when the layout is freshly inflated. The margin shifts below are
		// applied only then, so repeated calls don't subtract the navigation bar height again.
		if(mKeyboardLayout == null)
		{
			bInit = true;
			mKeyboardLayout = (RelativeLayout) mContext.getLayoutInflater().inflate(R.layout.layout_keyboard, null);
		}
		
		int nNavHeight = mContext.getNavigationBarHeight();

		// Called on every initUnsaved, including when the existing mKeyboardLayout is reused.
		mContext.addContentView(mKeyboardLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		EditText ediText = (EditText) mContext.findViewById(R.id.editTextInput);
		ediText.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Routes every key event from the field to onKeyDownProcess, whose return value
				// decides whether the field still handles it.
				return onKeyDownProcess(keyCode,event);
			}
			
		});
		
		ediText.addTextChangedListener(new TextWatcher()
		{
			EditText ediText = (EditText) mContext.findViewById(R.id.editTextInput);
			// Both fields are evaluated once, when the watcher is created, so byTextBuffer holds
			// the text from that moment and not the current text.
			byte[] byTextBuffer = ediText.getText().toString().getBytes();
		
			@Override
			public void afterTextChanged(Editable arg0) 
			{
					
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) 
			{
				
			}

			@Override
			public void onTextChanged(CharSequence text, int start ,int before ,int count)
			{
				Log.w("ninepin", "onTextChanged(): " + text + ", count = " + count + ", start = " + start + ", before = " + before );
				// Acts only when a one-character insert leaves the field's whole content as
				// exactly " ". Clearing the field fires onTextChanged again with count 0, so the
				// branch does not repeat. It then sends subtype 1 with the captured buffer.
				if (count==1)
				{
					if(text.toString().equals(" "))
					{
						Log.w("ninepin", "enter space !");
						ediText.getText().clear();
						m_PacketKeyboard.setKeyboardInfoPacket(mThis, (byte) 0, (short) 1, byTextBuffer);						
					}
				}
			}
		});
		
		if(bInit)
		{
			ImageView imgCpLine = (ImageView) mContext.findViewById(R.id.imageViewCpLine);
			RelativeLayout.LayoutParams imgParamsCpTP = (RelativeLayout.LayoutParams) imgCpLine.getLayoutParams();
			// Lifts the line by the navigation bar height; for example, a top margin of 500 with a
			// 96 px bar becomes 404.
			imgParamsCpTP.topMargin -= nNavHeight;
			imgCpLine.setLayoutParams(imgParamsCpTP);
		}
		
		TouchImageView imggSend = (TouchImageView) mContext.findViewById(R.id.imageViewSend);
		// The send button reports through onCtrlCallbackEvent with this view as the callback and
		// R.id.imageViewSend as its rid.
		imggSend.init(this, R.id.imageViewSend, 1, R.drawable.btn_send_normal, R.drawable.btn_send_click, 0, 0);

		TouchImageView imgCpTP = (TouchImageView) mContext.findViewById(R.id.imageViewCpTouchpad);
		imgCpTP.init(this, R.id.imageViewCpTouchpad, 5, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_on, 0);
		if(bInit)
		{
			RelativeLayout.LayoutParams imgParamsCpTP = (RelativeLayout.LayoutParams) imgCpTP.getLayoutParams();
			imgParamsCpTP.topMargin -= nNavHeight;
			imgCpTP.setLayoutParams(imgParamsCpTP);
		}
		
		TouchImageView imgCpPpt = (TouchImageView) mContext.findViewById(R.id.imageViewCpPpt);
		imgCpPpt.init(this, R.id.imageViewCpPpt, 5, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_on, 0);
		if(bInit)
		{
			RelativeLayout.LayoutParams imgParamsCpPpt = (RelativeLayout.LayoutParams) imgCpPpt.getLayoutParams();
			imgParamsCpPpt.topMargin -= nNavHeight;
			imgCpPpt.setLayoutParams(imgParamsCpPpt);
		}
		
		TouchImageView imgCpMedia = (TouchImageView) mContext.findViewById(R.id.imageViewCpMedia);
		imgCpMedia.init(this, R.id.imageViewCpMedia, 5, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_on, 0);
		if(bInit)
		{
			RelativeLayout.LayoutParams imgParamsCpMedia = (RelativeLayout.LayoutParams) imgCpMedia.getLayoutParams();
			imgParamsCpMedia.topMargin -= nNavHeight;
			imgCpMedia.setLayoutParams(imgParamsCpMedia);
		}
		
		TouchImageView imgCpKeyboard = (TouchImageView) mContext.findViewById(R.id.imageViewCpKeyboard);
		imgCpKeyboard.init(this, R.id.imageViewCpKeyboard, 5, R.drawable.btn_keyboard_off, R.drawable.btn_keyboard_off, R.drawable.btn_keyboard_on, 0);
		// The keyboard button starts in state 2, the same state value that onCtrlCallbackEvent
		// acts on for the mode buttons.
		imgCpKeyboard.setButtonState(2);
		if(bInit)
		{
			RelativeLayout.LayoutParams imgParamsKeyboard = (RelativeLayout.LayoutParams) imgCpKeyboard.getLayoutParams();
			imgParamsKeyboard.topMargin -= nNavHeight;
			imgCpKeyboard.setLayoutParams(imgParamsKeyboard);
		}
		
		// The spacer height is resolved once from the theme's actionBarSize. If the attribute
		// cannot be resolved it stays 0, and the spacer keeps its layout height.
		if(mPreservedBeforeInnerLayoutHeight == 0)
		{
			TypedValue tv = new TypedValue();
			if(mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				// Converts the complex dimension to pixels; for example, 56dp at density 2.0 gives
				// 112 px.
				mPreservedBeforeInnerLayoutHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
			}
		}
		
		
		if(mPreservedBeforeInnerLayoutHeight != 0)
		{
			LinearLayout preInnerLayout = (LinearLayout) mContext.findViewById(R.id.preservedBeforeInnerLayout);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preInnerLayout.getLayoutParams();
			params.height = mPreservedBeforeInnerLayoutHeight;
			preInnerLayout.setLayoutParams(params);
			Log.w("ninepin", "initUnsaved: The height of preservedBeforeInnerLayout is " + params.height);
		}
	}

//-------------------------------------------------------------
//	onDraw
//-------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Besides filling the background, every draw sets the activity's mode to 4, which
		// onCtrlCallbackEvent requires before it acts.
		canvas.drawColor(Color.rgb(46, 56, 74));
	    
		mContext.setCurrentMode(4);
	}
//-------------------------------------------------------------
//	onTouchEvent
//-------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int evtAction = event.getAction();
		
		int x = (int) ((int) event.getX(0));
		int y = (int) event.getY(0) + mContext.getStatusBarHeight() + mContext.getActionBarHeight();
	
		
		boolean bNeedInvalidate = false;
		if(bNeedInvalidate)
		{
			invalidate();
		}
		// Returning true claims every touch sequence for this view, whatever the action.
		return true;
	}
	//-------------------------------------------------------------
//	prePacketProcess
//-------------------------------------------------------------
	public boolean prePacketProcess(int rid)
	{
		// Hook that always allows packet processing; onCtrlCallbackEvent and onBackPressed call it
		// first.
		return true;
	}
//-------------------------------------------------------------
//	postPacketProcess
//-------------------------------------------------------------
	public boolean postPacketProcess()
	{
		return true;
	}

//-------------------------------------------------------------
//	onCtrlCallbackEvent
//-------------------------------------------------------------
	@Override
	public void onCtrlCallbackEvent(int rid)
	{
		// Looks the rid up in the activity. Events are ignored when no view is found or when the
		// current mode is not 4.
		TouchImageView obj = (TouchImageView) mContext.findViewById(rid);
		if(obj != null)
		{
			int state = obj.getState();
			Message msg = new Message();
			if(mContext.getCurrentMode() == 4)
			{
				Log.w("ninepin", "onCtrlCallbackEvent: KeyboardView, rid = " + rid + ", state = " + state);
				if(prePacketProcess(rid))
				{
					if(rid == R.id.imageViewCpTouchpad)
					{
						if(state == 2)
						{
							// A mode button in state 2 switches with a delay: the mode number is
							// set at once and the view swap is posted.
							switchCtrlMode(1, true);
						}
					}
					else if(rid == R.id.imageViewCpPpt)
					{
						if(state == 2)
						{
							switchCtrlMode(2, true);
						}
					}
					else if(rid == R.id.imageViewCpMedia)
					{
						if(state == 2)
						{
							switchCtrlMode(3, true);
						}
					}
					else if(rid == R.id.imageViewCpKeyboard)
					{
						if(state == 2)
						{
							showKeyboard();
						}
					}
					else if(rid == R.id.imageViewSend)
					{
						// Send fires in state 0. Line feeds become CR LF, so "a\nb" is sent as
						// "a\r\nb" with type byte 1, and then the field is cleared. An empty field
						// sends type 0 with subtype 0, the same packet as Enter on an empty field.
						if(state == 0)
						{
							Log.w("ninepin", "onCtrlCallbackEvent: imageViewSend");
							EditText ediText = (EditText) mContext.findViewById(R.id.editTextInput);
							String sendString = ediText.getText().toString();
							if(sendString.length() > 0)
							{	
								String temp = sendString.replace("\n", "\r\n");
								m_PacketKeyboard.setKeyboardInfoPacket(mThis, (byte) 1, (short) 0, temp.getBytes());
								ediText.getText().clear();
							}
							else
							{
								m_PacketKeyboard.setKeyboardInfoPacket(mThis, (byte) 0, (short) 0, sendString.getBytes());
							}	
						}
					}
					postPacketProcess();
				}
			}
		}
	}

//-------------------------------------------------------------
//	putImgHashItem
//-------------------------------------------------------------
	public void putImgHashItem(int rid, ImageSpec spec)
	{
		// Registers the spec in the shared global map under rid before building the ImageObject,
		// then keeps the object in mImgHash under the same rid.
		Globals.SPEC_INFO.put(rid,spec);	
		
		ImageObject Img = new ImageObject(this, rid);
		mImgHash.put(rid, Img);
	}
	//--------------------------------------------------------------
//	showKeyboard
//-------------------------------------------------------------
	public void showKeyboard()
	{
		EditText ediText = (EditText) mContext.findViewById(R.id.editTextInput);
		if(ediText!=null)
		{
	        // Focus is requested first because showSoftInput only opens the keyboard for the
	        // focused view.
	        ediText.requestFocus();
			Log.w("ninepin", "Show software keyboard");
		    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(ediText, 0);
		}
	}
//-------------------------------------------------------------
//	updateCtrlPanel
//-------------------------------------------------------------
	public void updateCtrlPanel()
	{
		
		showKeyboard();	
	}
//-------------------------------------------------------------
//	switchCtrlMode
//-------------------------------------------------------------
	void switchCtrlMode(int nMode, boolean bDlaySwitchMode)
	{
		// With a delay, the mode number changes immediately so onCtrlCallbackEvent stops acting as
		// mode 4. The view swap runs later on the current thread's looper, after the current
		// callback returns. Without a delay, the swap happens inline.
		switch(nMode)
		{
			case 1:		// Touchpad
				if(!bDlaySwitchMode)
				{
					mContext.setTouchpadView(); 	
				}
				else
				{
					mContext.setCurrentMode(1);
					new Handler().post(new Runnable() 
					{
						@Override
						public void run()
						{
							mContext.setTouchpadView();
						}
						
					});
				}
				break;
			case 2:		// PPT
				if(!bDlaySwitchMode)
				{
					mContext.setPptView(); 	
				}
				else
				{
					mContext.setCurrentMode(2);
					new Handler().post(new Runnable() 
					{
						@Override
						public void run()
						{
							mContext.setPptView();
						}
						
					});
				}
				break;
			case 3:		// Media
				if(!bDlaySwitchMode)
				{
					mContext.setMediaView(); 	
				}
				else
				{
					mContext.setCurrentMode(3);
					new Handler().post(new Runnable() 
					{
						@Override
						public void run()
						{
							mContext.setMediaView();
						}
						
					});
				}
				break;
			case 4:		// Keyboard
				if(!bDlaySwitchMode)
				{
					mContext.setKeyboardView(); 	
				}
				else
				{
					mContext.setCurrentMode(4);
					new Handler().post(new Runnable() 
					{

						@Override
						public void run()
						{
							mContext.setKeyboardView();
						}
						
					});
				}
				break;
			default:
				break;
		}
	}
//-------------------------------------------------------------
//	updateDrawView
//-------------------------------------------------------------
	public void updateDrawView()
	{
		// Posts a redraw; onDraw then repaints the background and sets the mode to 4 again.
		invalidate();
	}
//-------------------------------------------------------------
//	BT_send request
//-------------------------------------------------------------
	public void BT_send(byte[] test_buffer)
	{
		// Passes the buffer unchanged to the service that was fetched in onAttachedToWindow.
		m_BTservice.BT_send(test_buffer);
	}

	public void onRequestReceived(int nRequestCode, int nResultCode, Intent resultData) 
	{
		// Only successful results for request code 1 are used. All matches are logged, and only
		// the first is appended to the field; no text is sent until Send or Enter.
		if (nResultCode == Activity.RESULT_OK && nRequestCode == 1) 
		{
			ArrayList<String> matches = resultData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			EditText ediText = (EditText) mContext.findViewById(R.id.editTextInput);
			
			for( int i = 0 ; i < matches.size() ; i++ )
			{
				Log.w("ninepin", "speech to text: " + matches.get(i) + ", size = " + matches.size());
			}
			ediText.append(matches.get(0));
		}
	}
//-------------------------------------------------------------
//	onBackPressed
//-------------------------------------------------------------

	public void onBackPressed()
	{
		prePacketProcess(0);
		// Back switches straight to the touchpad view, without the posted delay that the mode
		// buttons use.
		switchCtrlMode(1, false);
	}
//-------------------------------------------------------------
//	ProcessHandler sendMessage
//-------------------------------------------------------------
	public void sendMessage(Message msg)
	{
		ProcessHandler.sendMessage(msg);
	}
//-------------------------------------------------------------
//	resetParameters
//-------------------------------------------------------------
	public void resetParameters()
	{
		// Only the layout reference is dropped; mInit stays true, so the next visible window with
		// no inner layout triggers a fresh inflate.
		mKeyboardLayout = null;
	}
	public void hideKeyboard()
	{
		Log.w("ninepin", "hideKeyboard");
	    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Uses this view's window token, so it hides the soft keyboard for the window the view is
	    // attached to.
	    imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}
	public void addActionButton(MenuItem item, int nStringID)
	{
		
		// The id is passed to setIcon, so it is a drawable resource, and the item is always shown
		// on the action bar.
		item.setIcon(nStringID);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);				
	}
	//----------------------------------------------------------------------------------
	public void drawMenuItem(Menu menu)
	{		
		// Item 1 is the disconnect entry. Item 8 in group 1 is the voice button that
		// processMenuItem handles; the up-enabled home icon produces android.R.id.home.
		menu.add(0, 1, 0, R.string.MENU_DISCONNECT);						
		addActionButton(menu.add(1, 8, 0, R.string.KEYBOARD_MENU_VOICE), R.drawable.icon_actionbar_voice);
		//	draw tab and title in upper-left corner
		mContext.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		mContext.getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext.getActionBar().setIcon(R.drawable.icon_actionbar_controlrim);
		mContext.getActionBar().setTitle(R.string.KEYBOARD_ACTIONBAR_TITLE);

	}
}
