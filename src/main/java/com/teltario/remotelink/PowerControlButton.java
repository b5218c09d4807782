/*
 * ImageView button that swaps normal and pressed backgrounds on touch and, when attached, sizes
 * itself from the host activity's screen width. Styled attributes give the type, drawables and
 * fractions for width, margin and icon; computeLayoutParams turns them into RelativeLayout size,
 * margins and icon padding, and can move a referenced label below the icon. The context must be an
 * AsusMainActivity and the parent a RelativeLayout, since both are cast.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PowerControlButton extends ImageView {
	/**
	 * Both are multiples of the computed icon width: the icon's top padding and the label's top
	 * margin.
	 */
	private static final float mTopSpacing_Icon = 0.567f;
	private static final float mTopSpacing_Label = 1.878f;

	private AsusMainActivity mContext;
	private int mType, mId;
	private int mDrawable_Normal, mDrawable_Pressed, mDrawable_Icon;
	private float mWeight_Width, mWeight_Margin;
	private float mWeight_Icon;
	private int mTextRefer;

	public PowerControlButton(Context context) {
		super(context);

		mContext = (AsusMainActivity) context;
	}

	public PowerControlButton(final Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = (AsusMainActivity) context;
		mId = getId();

		TypedArray attrs_set = context.obtainStyledAttributes(attrs, R.styleable.powercontrol);
		mType = attrs_set.getInt(R.styleable.powercontrol_pcButton_Type, 0);
		// Type 0 defaults to the square drawables, any other value to the rectangle ones.
		mDrawable_Normal = attrs_set.getResourceId(R.styleable.powercontrol_pcButton_Normal, (mType == 0) ? R.drawable.pcbutton_bg_square_normal : R.drawable.pcbutton_bg_rectangle_normal);
		mDrawable_Pressed = attrs_set.getResourceId(R.styleable.powercontrol_pcButton_Pressed, (mType == 0) ? R.drawable.pcbutton_bg_square_clicked : R.drawable.pcbutton_bg_rectangle_clicked);
		mDrawable_Icon = attrs_set.getResourceId(R.styleable.powercontrol_pcButton_Icon, 0/*none*/);
		mWeight_Width = attrs_set.getFloat(R.styleable.powercontrol_pcButton_Weight_Width, 0.429f);

		mWeight_Margin = attrs_set.getFloat(R.styleable.powercontrol_pcButton_Weight_Margin, 0.006f);
		mWeight_Icon = attrs_set.getFloat(R.styleable.powercontrol_pcButton_Weight_Icon, 0.35f);
		mTextRefer = attrs_set.getResourceId(R.styleable.powercontrol_pcButton_TextRefer, 0/*none*/);
		attrs_set.recycle();

		setBackgroundResource(mDrawable_Normal);
		if (mDrawable_Icon != 0/*none*/)
			setImageResource(mDrawable_Icon);
		
		setClickable(true);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					setBackgroundResource(mDrawable_Pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
					setBackgroundResource(mDrawable_Normal);
					break;
				}
				// Returning false lets normal click handling still run after the background swap.
				return false;
			}
		});
	}


	@Override
	protected void onAttachedToWindow() {
		// Runs before super so the layout params already hold the computed size when the view is
		// first laid out.
		computeLayoutParams();
		super.onAttachedToWindow();
	}

	private void computeLayoutParams() {
		// With a 1080 px screen and default weights: btnWidth = (int)463.3+1 = 464, iconWidth =
		// (int)162.4+1 = 163, spacing = 6, iconTop = 92.
		int btnWidth = (int) (mContext.getScreenWidth() * mWeight_Width) + 1;
		int iconWidth = (int) (btnWidth * mWeight_Icon) + 1;

		int spacing = (int) (mContext.getScreenWidth() * mWeight_Margin);
		int iconTop = (int) (iconWidth * mTopSpacing_Icon);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.height = btnWidth;
		// A non-zero type spans two squares: (464+6)*2 = 940, which with its own 6 px margins
		// fills the same 952 px as two squares with theirs.
		params.width = (mType != 0) ? (btnWidth + spacing) * 2 : btnWidth;

		// For a 464 px square: side padding (464-163)/2 = 150, top 92, bottom 301-92 = 209.
		int padding_horizental = (params.width - iconWidth) / 2;
		int padding_vertical = params.height - iconWidth;

		this.setPadding(padding_horizental, iconTop, padding_horizental, padding_vertical - iconTop);

		params.bottomMargin = spacing;
		params.topMargin = spacing;
		params.rightMargin = spacing;
		params.leftMargin = spacing;

		// The label is found in the activity; for the example icon its top margin becomes
		// (int)(163*1.878) = 306.
		if (mTextRefer != 0/*none*/) {
			TextView label = (TextView) mContext.findViewById(mTextRefer);
			if (label != null) {
				int labelTop = (int) (iconWidth * mTopSpacing_Label);
				RelativeLayout.LayoutParams params_Label = (RelativeLayout.LayoutParams) label.getLayoutParams();
				params_Label.topMargin = labelTop;
			}
		}
	}
}
