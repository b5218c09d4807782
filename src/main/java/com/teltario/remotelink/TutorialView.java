/*
 * A full-screen tutorial overlay built on top of the hosting activity. On the first attach it sets
 * up ImageObject from the activity's scale ratios and bar heights. initUnsaved then loads four
 * titles and texts and the slide animations, inflates the tutorial layout over the activity's
 * content, and wires the buttons and the swipe handler. Previous, next and swipes all go through
 * commander, which flips pages and refreshes the arrows, skip and close buttons, indicator dots
 * and text. Close, skip and back lead to closeView. Child views are looked up through the
 * activity's findViewById, not this view's.
 */
package com.teltario.remotelink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class TutorialView extends RelativeLayout {
	
	/**
	 * Each constructor casts the given context to the activity type, so building this view from
	 * any other context throws ClassCastException.
	 */
	private AsusMainActivity context		= null;
	
	/**
	 * Set after the first setup so that a later attach does not inflate the layout a second time.
	 */
	private boolean 	mInit				= false;

	/**
	 * Both arrays are indexed by the flipper's child position and hold four pages, so commander
	 * can only show text for flipper pages 0 to 3.
	 */
	private String[]	TitleString	= null;
	private String[]	ContentString		= null;

	/**
	 * Loaded in initUnsaved; moving back pairs left-in with right-out, and moving forward pairs
	 * right-in with left-out.
	 */
	private Animation	mAnimeLeftIn		= null;
	private Animation	mAnimeLeftOut		= null;
	private Animation	mAnimeRightIn		= null;
	private Animation	mAnimeRightOut		= null;
	
	
	/*##########################################################
	####################									####################
	####################  General View Methods  ####################
	####################									####################
	##########################################################*/
	public TutorialView(Context context) {
		super(context);
		this.context = (AsusMainActivity) context;
	}
	
	public TutorialView(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);	
		this.context = (AsusMainActivity) context;
	}
	
	public TutorialView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = (AsusMainActivity) context;
	}
	
	@SuppressLint("NewApi")
	public void fixedBug_virtualButton(){
		
		// When the activity reports a navigation bar, the page image loses that much height, the
		// arrows rise by half of it and the baseline, title, content, skip and close rise by all
		// of it. Example: a 96-pixel bar shrinks the flipper by 96 and lifts the arrows by 48.
		int navHeight = context.getNavigationBarHeight();
		
		if(navHeight > 0){
			
			ViewFlipper flipperView = (ViewFlipper)context.findViewById(R.id.tutorial_image);
			RelativeLayout.LayoutParams hi  = (RelativeLayout.LayoutParams) flipperView.getLayoutParams();
			hi.height -= navHeight;
			flipperView.setLayoutParams(hi);
			
			ImageView imgView = (ImageView)context.findViewById(R.id.tutorial_btn_previous);
			RelativeLayout.LayoutParams marP = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
			marP.topMargin = (int)(marP.topMargin - 0.5 * navHeight);
			imgView.setLayoutParams(marP);
			
			ImageView imgView1 = (ImageView)context.findViewById(R.id.tutorial_btn_next);
			RelativeLayout.LayoutParams marP1 = (RelativeLayout.LayoutParams) imgView1.getLayoutParams();
			marP1.topMargin = (int)(marP1.topMargin - 0.5 * navHeight);
			imgView1.setLayoutParams(marP1);
			
			View view = (View)context.findViewById(R.id.tutorial_title_bgbaseline);
			RelativeLayout.LayoutParams marP2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
			marP2.topMargin -= navHeight;
			view.setLayoutParams(marP2);
			
			TextView txtView = (TextView)context.findViewById(R.id.tutorial_title);
			RelativeLayout.LayoutParams marP3 = (RelativeLayout.LayoutParams) txtView.getLayoutParams();
			marP3.topMargin -= navHeight;
			txtView.setLayoutParams(marP3);
			
			ScrollView vContainer = (ScrollView)context.findViewById(R.id.tutorial_content_container);
			RelativeLayout.LayoutParams marP4 = (RelativeLayout.LayoutParams) vContainer.getLayoutParams();
			marP4.topMargin -= navHeight;
			vContainer.setLayoutParams(marP4);
			
			Button btn = (Button)context.findViewById(R.id.tutorial_btn_skip);
			RelativeLayout.LayoutParams marP5 = (RelativeLayout.LayoutParams) btn.getLayoutParams();
			marP5.topMargin -= navHeight;
			btn.setLayoutParams(marP5);
			
			Button btn1 = (Button)context.findViewById(R.id.tutorial_btn_close);
			RelativeLayout.LayoutParams marP6 = (RelativeLayout.LayoutParams) btn1.getLayoutParams();
			marP6.topMargin -= navHeight;
			btn1.setLayoutParams(marP6);
		}
	}
	
	/**
	 * Back behaves exactly like close or skip.
	 */
	public void onBackPressed() {
		closeView();
	}
	
	/*###################################################################
	####################											####################
	####################     	Control Section		####################
	####################											####################
	####################################################################*/
	private View.OnTouchListener m_touchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
			// Only the release of a press navigates; commander's result becomes the listener's
			// return value.
			if(event.getAction() == MotionEvent.ACTION_UP){
				bRet = commander(v.getId());
			}
			return bRet;
		}
	};

	/**
	 * Returns false on every path, either because nothing was closed or because closeView itself
	 * returns false. Moves are refused at the ends, so previous on the first page and next on the
	 * last change nothing.
	 */
	public boolean commander(int vid){		

		boolean bRet = false;
		boolean bIsImgChanged = false;

		// Flipper View configuration
		ViewFlipper flipperView = (ViewFlipper)context.findViewById(R.id.tutorial_image);
		if(vid == R.id.tutorial_btn_previous && flipperView.getCurrentView() != flipperView.getChildAt(0)){
			// Change to previous
			flipperView.setInAnimation(mAnimeLeftIn);
			flipperView.setOutAnimation(mAnimeRightOut);
			flipperView.showPrevious();
			bIsImgChanged = true;
		}
		else if(vid == R.id.tutorial_btn_next && 
				flipperView.getCurrentView() != flipperView.getChildAt(flipperView.getChildCount()-1)){
			// Change to next
			flipperView.setInAnimation(mAnimeRightIn);
			flipperView.setOutAnimation(mAnimeLeftOut);
			flipperView.showNext();
			bIsImgChanged = true;
		}
		else if(vid == R.id.tutorial_btn_close || 
				vid == R.id.tutorial_btn_skip)
		{
			// close the tutorial and go back to the main menu
			bRet = closeView();
		}
		
		// Other views configuration
		if(bIsImgChanged)
		{			
			Button closeBtn = (Button)context.findViewById(R.id.tutorial_btn_close);
			Button skipBtn = (Button)context.findViewById(R.id.tutorial_btn_skip);
			
			View view = null;	
			view = (View)context.findViewById(R.id.tutorial_btn_previous);
			// Previous is disabled on the first page; on the last page next is disabled and skip
			// gives way to close.
			if(flipperView.getCurrentView() != flipperView.getChildAt(0)){
				view.setEnabled(true);
			}else{
				view.setEnabled(false);
			}
			
			view = (View)context.findViewById(R.id.tutorial_btn_next);
			if(flipperView.getCurrentView() != flipperView.getChildAt(flipperView.getChildCount()-1)){
				view.setEnabled(true);
				skipBtn.setVisibility(View.VISIBLE);
				closeBtn.setVisibility(View.INVISIBLE);
			}else{
				view.setEnabled(false);
				skipBtn.setVisibility(View.INVISIBLE);
				closeBtn.setVisibility(View.VISIBLE);
			}
			
			// Relative View configuration
			RelativeLayout rLayout = (RelativeLayout)context.findViewById(R.id.tutorial_indicator);			
			// For the current page the indicator child is disabled to mark it, and the title and
			// content take that page's strings; every other indicator is enabled. The indicator
			// layout needs a child for each flipper page.
			for(int i=0; i < flipperView.getChildCount(); i++){
				if(flipperView.getCurrentView() == flipperView.getChildAt(i)){
					rLayout.getChildAt(i).setEnabled(false);
					TextView tView = 
							(TextView)context.findViewById(R.id.tutorial_title);
					tView.setText(TitleString[i]);
					tView = 
							(TextView)context.findViewById(R.id.tutorial_content);
					tView.setText(ContentString[i]);
				}
				else{
					rLayout.getChildAt(i).setEnabled(true);
				}
			}
		}
		
		return bRet;
	}

	@Override
  	protected void onAttachedToWindow (){
		super.onAttachedToWindow ();
		// One-time setup; the vertical offset passed to ImageObject is the status bar height plus
		// the action bar height.
		if(!mInit){
			
			ImageObject.init(
					context.getRatioX(), context.getRatioY(),
					0, (context.getStatusBarHeight() + context.getActionBarHeight()));
			initUnsaved();
			mInit = true;
		}
	}
  	
  	@Override
  	protected void onWindowVisibilityChanged (int visibility){
  		super.onWindowVisibilityChanged(visibility);
  		if(visibility == View.VISIBLE){
  			if(mInit){
  				Log.w("TutorialTag", "onWindowVisibilityChanged: Check if innerlayout is null");
  				// A missing skip button means the inflated tutorial layout is no longer in the
  				// activity, so the layout is rebuilt and ImageObject is set up again.
  				Button innerlayout = (Button)context.findViewById(R.id.tutorial_btn_skip);
  				if(innerlayout ==null){
  					Log.w("TutorialTag", "onWindowVisibilityChanged: Call initUnsaved");
  					initUnsaved();
  					ImageObject.init(
  							context.getRatioX(), context.getRatioY(),
  							0, (context.getStatusBarHeight() + context.getActionBarHeight()));
  					invalidate();
  				}
  			}
  		}
  	}
  	
  	/**
  	 * Builds the whole overlay and can run more than once; commander relies on the strings and
  	 * animations loaded here. Text and button states start on page 0.
  	 */
  	private void initUnsaved() {
  		
  		/*#############################################################
  		###			prepare string to will be used			###
		#############################################################*/
		TitleString = new String[] {
				context.getString(R.string.TUTORIAL_TITLE1),
				context.getString(R.string.TUTORIAL_TITLE2),
				context.getString(R.string.TUTORIAL_TITLE3),
				context.getString(R.string.TUTORIAL_TITLE4),
		};
		
		ContentString = new String[] {
				context.getString(R.string.TUTORIAL_CONTENT1),
				context.getString(R.string.TUTORIAL_CONTENT2),
				context.getString(R.string.TUTORIAL_CONTENT3),
				context.getString(R.string.TUTORIAL_CONTENT4),
		};
  		
		/*#############################################################
  		###			prepare the animation views				###
		#############################################################*/
		mAnimeLeftIn 	= AnimationUtils.loadAnimation(context, R.anim.push_left_in);
		mAnimeLeftOut	= AnimationUtils.loadAnimation(context, R.anim.push_left_out);
		mAnimeRightIn 	= AnimationUtils.loadAnimation(context, R.anim.push_righ_in);
		mAnimeRightOut	= AnimationUtils.loadAnimation(context, R.anim.push_right_out);
		
		/*#############################################################
  		###			prepare layout object					###
		#############################################################*/
		// add layout to main view 

		LayoutInflater inflater = context.getLayoutInflater();
		// Inflated without a parent and added to the activity at full width and height, so it
		// covers the existing content.
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.layout_tutorial_view, null);
		context.addContentView(layout, 
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT));
		
		// When the activity reports no status bar height, the platform's status_bar_height
		// dimension is read instead. If that resource is not found, the padding and the grey strip
		// stay at 0 pixels.
		if(context.getStatusBarHeight() == 0)
		{
			int result = 0;
	        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            result = getResources().getDimensionPixelSize(resourceId);
	        }
			
			
			RelativeLayout rLayout = (RelativeLayout)context.findViewById(R.id.relativeLayoutTutorial);
			rLayout.setPadding(0, result, 0, 0);
			
			TextView txtView = (TextView)context.findViewById(R.id.tutorial_statusbar_bg);
			txtView.setHeight(result);
			txtView.setBackgroundColor(Color.parseColor("#c8c8c8"));
			txtView.setVisibility(View.VISIBLE);
		}
		
		
		ViewFlipper flipperView = (ViewFlipper)context.findViewById(R.id.tutorial_image);
		// The press records its x and returns true so that the release is delivered here. A
		// leftward drag (negative difference) goes to the next page and a rightward one to the
		// previous page. For example, down at 300 and up at 120 gives -180 and moves forward;
		// equal positions do nothing.
		flipperView.setOnTouchListener(new View.OnTouchListener() {
			
			private float preX = 0;			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					preX = event.getX();
					bRet = true;
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if((event.getX()-preX) < 0){
						commander(R.id.tutorial_btn_next);
					}
					else if((event.getX()-preX) > 0){
						commander(R.id.tutorial_btn_previous);
					}
					preX = 0;
				}				
				return bRet;
			}
		});
		
		//set initial indicate view setting
		RelativeLayout rLayout = (RelativeLayout)context.findViewById(R.id.tutorial_indicator);
		// Page 0 starts marked as current in the indicator.
		rLayout.getChildAt(0).setEnabled(false);
		
		/*#############################################################
  		###			prepare button object					###
		#############################################################*/
		ImageView view = (ImageView)context.findViewById(R.id.tutorial_btn_previous);
		view.setOnTouchListener(m_touchListener);
		// The first page has nothing before it, so previous starts disabled; next keeps the state
		// given by the layout.
		view.setEnabled(false);
		view = (ImageView)context.findViewById(R.id.tutorial_btn_next);
		view.setOnTouchListener(m_touchListener);
		
		Button btn = (Button)context.findViewById(R.id.tutorial_btn_close);
		btn.setOnTouchListener(m_touchListener);
		btn = (Button)context.findViewById(R.id.tutorial_btn_skip);
		btn.setOnTouchListener(m_touchListener);
		
		TextView tView = (TextView)context.findViewById(R.id.tutorial_title);
		tView.setText(TitleString[0]);
		
		tView = (TextView)context.findViewById(R.id.tutorial_content);
		tView.setText(ContentString[0]);
		
		// Runs last, after the layout is attached, because it finds its views through the
		// activity.
		fixedBug_virtualButton();
	}
  	
  	
  	/**
  	 * Shows AboutDialog, then calls the activity's setMainMenuView with false. The false it
  	 * returns is what commander hands back to the touch listener.
  	 */
  	private boolean closeView() {
  		new AboutDialog(context).show();
  		context.setMainMenuView(false);
  		return false;
  	}
}
