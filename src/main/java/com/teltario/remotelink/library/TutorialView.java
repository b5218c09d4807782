/*
 * Shows a paged tutorial over the hosting activity and returns to the main menu when the user
 * closes or skips it. initUnsaved inflates the layout, loads the page texts and animations, and
 * wires up the buttons and a swipe listener on the ViewFlipper. Taps, swipes and direct calls all
 * go through commander, which flips the page and then syncs the previous and next buttons, the
 * skip and close buttons, the indicator and the title and body text with the page now shown.
 * onAttachedToWindow builds the layout once, and onWindowVisibilityChanged rebuilds it if it has
 * gone.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class TutorialView extends RelativeLayout{

	/**
	 * Each constructor casts the context, so the view only works inside the main activity class.
	 */
	private AsusMainActivity context = null;
	private boolean mInit = false;
	/**
	 * All four animations stay null until initUnsaved loads them.
	 */
	private Animation mAnimeLeftIn;
	private Animation mAnimeLeftOut;
	private Animation mAnimeRightIn;
	private Animation mAnimeRightOut;
	/**
	 * Indexed by the flipper's child position, so both arrays need at least as many entries as the
	 * flipper has pages.
	 */
	private String[] ContentString;
	private String[] TitleString;
	
	public TutorialView(Context context) {
		super(context);
		
		this.context = (AsusMainActivity)context;
	}
	
	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);

        this.context = (AsusMainActivity)context;
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
        this.context = (AsusMainActivity)context;
	}	
	/**
	 * Acts only on ACTION_UP and always returns false, because commander never sets its result, so
	 * the view's own touch handling still runs.
	 */
	private OnTouchListener m_touchListener = new OnTouchListener() {
		public boolean onTouch (View view, MotionEvent event) {
			boolean bRet = false;
			if( event.getAction() == MotionEvent.ACTION_UP ) {
				bRet = commander( view.getId() );
			}
			return bRet;
		}
	};
	
	public boolean commander( int vid ){
		boolean 		bRet = false;
		boolean			bIsImgChanged = false;
		ViewFlipper 	flipperView = (ViewFlipper)context.findViewById(R.id.tutorial_image);  
		
		// Previous does nothing on the first page and next does nothing on the last; close and
		// skip leave without flipping, and any other id is ignored.
		if( vid == R.id.tutorial_btn_previous && flipperView.getCurrentView() != flipperView.getChildAt(0)){
			// The animation pair is set before each flip because the flipper is shared by both
			// directions, which use opposite pairs.
			flipperView.setInAnimation(mAnimeLeftIn);
			flipperView.setOutAnimation(mAnimeRightOut);
			flipperView.showPrevious();
			bIsImgChanged = true;
		}else if( vid == R.id.tutorial_btn_next && flipperView.getCurrentView() != flipperView.getChildAt(flipperView.getChildCount()-1)){
			flipperView.setInAnimation(mAnimeRightIn);
			flipperView.setOutAnimation(mAnimeLeftOut);
			flipperView.showNext();
			bIsImgChanged = true;
		}else if( vid == R.id.tutorial_btn_close || vid == R.id.tutorial_btn_skip){
			closeView();
		}
		
		// Once the page has changed, the controls follow it: previous is off only on the first
		// page, next is off only on the last, and on the last page close replaces skip. For
		// example, with four pages, moving from index 2 to 3 disables next and shows close.
		if( bIsImgChanged ){
			View			navButton;
			navButton = context.findViewById(R.id.tutorial_btn_previous);
			Button closeBtn = (Button) context.findViewById(R.id.tutorial_btn_close);
			Button skipBtn = (Button) context.findViewById(R.id.tutorial_btn_skip);
			if (flipperView.getCurrentView() != flipperView.getChildAt(0)) {
				navButton.setEnabled(true);
			} else {
				navButton.setEnabled(false);
			}

			navButton = context.findViewById(R.id.tutorial_btn_next);
			if (flipperView.getCurrentView() != flipperView.getChildAt(flipperView.getChildCount() - 1)) {
				navButton.setEnabled(true);
				
				skipBtn.setVisibility(View.VISIBLE);
				closeBtn.setVisibility(View.INVISIBLE);
			} else {
				navButton.setEnabled(false);
				
				skipBtn.setVisibility(View.INVISIBLE);
				closeBtn.setVisibility(View.VISIBLE);
			}

			RelativeLayout rLayout  = (RelativeLayout) context.findViewById(R.id.tutorial_indicator);
			// The indicator's children match the pages by index, so it needs one child per page;
			// the current page's child is disabled and the others enabled.
			for (int i = 0; i < flipperView.getChildCount(); i++) {
				if (flipperView.getCurrentView() == flipperView.getChildAt(i)) {
					rLayout.getChildAt(i).setEnabled(false);
					TextView titleView = (TextView) context.findViewById(R.id.tutorial_title);
					titleView.setText(TitleString[i]);
					TextView contentView = (TextView) context.findViewById(R.id.tutorial_content);
					contentView.setText(ContentString[i]);
				} else {
					rLayout.getChildAt(i).setEnabled(true);
				}
			}
		}
		return bRet;
	}
	
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
		if( !mInit ){
			ImageObject.init( context.getRatioX(), context.getRatioY(), 0, context.getStatusBarHeight()+context.getActionBarHeight());
			initUnsaved();
			mInit = true;
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged (int visibility) {
		super.onWindowVisibilityChanged (visibility);
			
		if (visibility == View.VISIBLE && mInit) {
			Log.w("ninepin", "onWindowVisibilityChanged: Check if innerlayout is null");
			// The skip button is used as a probe: if the activity cannot find it, the overlay is
			// gone and is rebuilt.
			Button innerlayout = (Button) context.findViewById(R.id.tutorial_btn_skip);
			if (innerlayout == null) {
				Log.w("ninepin", "onWindowVisibilityChanged: Call initUnsaved");
				initUnsaved();
				ImageObject.init( context.getRatioX(), context.getRatioY(), 0, context.getStatusBarHeight()+context.getActionBarHeight());
				invalidate();
			}
		}
	}
	
	private void initUnsaved(){

		String[] Title = new String[] {context.getString(R.string.TUTORIAL_TITLE1),
				  					   context.getString(R.string.TUTORIAL_TITLE2),
				  					   context.getString(R.string.TUTORIAL_TITLE3),
				  					   context.getString(R.string.TUTORIAL_TITLE4)};
		this.TitleString = Title;
		String[] Content = new String[] {context.getString(R.string.TUTORIAL_CONTENT1),
										 context.getString(R.string.TUTORIAL_CONTENT2),
										 context.getString(R.string.TUTORIAL_CONTENT3),
										 context.getString(R.string.TUTORIAL_CONTENT4)};
		this.ContentString = Content;
		// These must be loaded before any flip, because commander passes them to the flipper.
		mAnimeLeftIn = AnimationUtils.loadAnimation(context, R.animator.push_left_in);
		mAnimeLeftOut = AnimationUtils.loadAnimation(context, R.animator.push_left_out);
		mAnimeRightIn = AnimationUtils.loadAnimation(context, R.animator.push_righ_in);
		mAnimeRightOut = AnimationUtils.loadAnimation(context, R.animator.push_right_out);
        
		// Added on top of the activity's content, like the settings screen, so later findViewById
		// calls reach its widgets.
		RelativeLayout tutorialLayout = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.layout_tutorial_view, null);
		// add main layout
		context.addContentView( tutorialLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Pad the layout by the system status bar height when none is reported
		if (context.getStatusBarHeight() == 0) {
			int result = 0;
			// The platform dimension is looked up by name; if it is not found, result stays 0 and
			// no padding is added.
			int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = this.getResources().getDimensionPixelSize(resourceId);
			}
			
			RelativeLayout layout = (RelativeLayout) context.findViewById(R.id.relativeLayoutTutorial);
			layout.setPadding(0, result, 0, 0);
		}			
		
		ViewFlipper flipperView = (ViewFlipper)context.findViewById(R.id.tutorial_image);
		flipperView.setOnTouchListener(new OnTouchListener() {
			// Holds the x of the last ACTION_DOWN. Returning true on down is what lets the up
			// event reach this listener.
			private float preX = 0;
			@Override
			public boolean onTouch (View view, MotionEvent event) {
				boolean bRet = false;
				
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					preX = event.getX();
					bRet = true;
				}else if( event.getAction() == MotionEvent.ACTION_UP ) {
					// A leftward swipe moves forward: down at 300 and up at 120 gives -180, which
					// goes to the next page. An equal x does nothing.
					if( event.getX() - preX < 0){
						commander(R.id.tutorial_btn_next);
					}else if( event.getX() - preX > 0){
						commander(R.id.tutorial_btn_previous);
					}
					preX = 0;
				}
				return bRet;
			}
		});

		RelativeLayout rLayout  = (RelativeLayout) context.findViewById(R.id.tutorial_indicator);
		// At the start the first page is current, so its indicator child and the previous button
		// are disabled.
		rLayout.getChildAt(0).setEnabled(false);
			
		ImageView previousButton = (ImageView) context.findViewById(R.id.tutorial_btn_previous);
		previousButton.setOnTouchListener(m_touchListener);
		previousButton.setEnabled(false);
		
		ImageView nextButton = (ImageView) context.findViewById(R.id.tutorial_btn_next);
		nextButton.setOnTouchListener(m_touchListener);
			
		Button closeButton = (Button) context.findViewById(R.id.tutorial_btn_close);
		closeButton.setOnTouchListener(m_touchListener);

		Button skipButton = (Button) context.findViewById(R.id.tutorial_btn_skip);
		skipButton.setOnTouchListener(m_touchListener);
			
		TextView titleView = (TextView) context.findViewById(R.id.tutorial_title);
		// Page 0's texts are shown first; later pages get their texts only through commander.
		titleView.setText(TitleString[0]);
		TextView contentView = (TextView) context.findViewById(R.id.tutorial_content);
		contentView.setText(ContentString[0]);
	}
	
	/**
	 * Hands control back to the main menu and always returns false.
	 */
	private boolean closeView(){
		context.setMainMenuView(false);
		 
		return false;
	}

	/**
	 * Back behaves like close and skip, and nothing else is saved.
	 */
	public void onBackPressed () {
		closeView();
	}

}
