/*
 * An image button whose look comes from XML attributes and whose size comes from the hosting
 * AsusMainActivity. The attribute constructor reads the type (0 square, anything else rectangle),
 * the drawables, the size weights and an optional label id, then installs a
 * PowerControlTouchListener. On attach, layoutButton() scales size, margins and padding from
 * getBaseSize() and places the label below the icon.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PowerControlButton extends ImageView {
    private int buttonType;
    private float iconWeight;
    private int iconRes;
    private int labelRes;
    private AsusMainActivity mainActivity;
    private float marginWeight;
    int normalBackgroundRes;
    int pressedBackgroundRes;
    private float widthWeight;
    private int viewId;

    public PowerControlButton(Context context)
    {
        super(context);
        this.mainActivity = ((AsusMainActivity)context);
    }

    public PowerControlButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The context must be an AsusMainActivity; any other context throws ClassCastException
        // here.
        this.mainActivity = ((AsusMainActivity)context);
        this.viewId = getId();
        TypedArray attrsSet = context.obtainStyledAttributes(attrs, R.styleable.powercontrol);
        this.buttonType = attrsSet.getInt(R.styleable.powercontrol_pcButton_Type, 0);
        int defaultNormal;
        if (this.buttonType == 0)
            defaultNormal = R.drawable.pcbutton_bg_square_normal;
        else
            defaultNormal = R.drawable.pcbutton_bg_rectangle_normal;
        this.normalBackgroundRes = attrsSet.getResourceId(R.styleable.powercontrol_pcButton_Normal, defaultNormal);
        int defaultPressed;
        if (this.buttonType == 0)
            defaultPressed = R.drawable.pcbutton_bg_square_clicked;
        else
            defaultPressed = R.drawable.pcbutton_bg_rectangle_clicked;
        this.pressedBackgroundRes = attrsSet.getResourceId(R.styleable.powercontrol_pcButton_Pressed, defaultPressed);
        this.iconRes = attrsSet.getResourceId(R.styleable.powercontrol_pcButton_Icon, 0);
        this.widthWeight = attrsSet.getFloat(R.styleable.powercontrol_pcButton_Weight_Width, 0.429F);
        this.marginWeight = attrsSet.getFloat(R.styleable.powercontrol_pcButton_Weight_Margin, 0.006F);
        this.iconWeight = attrsSet.getFloat(R.styleable.powercontrol_pcButton_Weight_Icon, 0.35F);
        this.labelRes = attrsSet.getResourceId(R.styleable.powercontrol_pcButton_TextRefer, 0);
        attrsSet.recycle();
        setBackgroundResource(this.normalBackgroundRes);
        if (this.iconRes != 0)
            setImageResource(this.iconRes);
        setClickable(true);
        setOnTouchListener(new PowerControlTouchListener(this));
    }

    private void layoutButton()
    {
        // Example with getBaseSize() 1000: size = 1 + 429 = 430, iconSize = 1 + (int)150.5 = 151,
        // margin = 6, topPadding = (int)85.6 = 85.
        int size = 1 + (int)(this.widthWeight * this.mainActivity.getBaseSize());
        int iconSize = 1 + (int)(size * this.iconWeight);
        int margin = (int)(this.marginWeight * this.mainActivity.getBaseSize());
        int topPadding = (int)(0.567F * iconSize);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        params.height = size;
        // A rectangle spans two squares plus the two margins between them: (430 + 6) * 2 = 872
        // wide.
        if (this.buttonType == 0)
            params.width = size;
        else
            params.width = (size + margin) * 2;
        // center the icon horizontally
        int sidePadding = (params.width - iconSize) / 2;
        // The bottom padding makes top padding, icon and bottom padding add up to the height (85 +
        // 151 + 194 = 430), so the content box is exactly iconSize square. Side padding is 139 for
        // a square and 360 for a rectangle.
        setPadding(sidePadding, topPadding, sidePadding, -iconSize + params.height - topPadding);
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.rightMargin = margin;
        params.leftMargin = margin;
        if (this.labelRes != 0)
        {
            // labelRes is looked up as a view id in the activity; if no such view exists, the
            // label is left as it is.
            TextView label = (TextView)this.mainActivity.findViewById(this.labelRes);
            if (label != null)
            {
                RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams)label.getLayoutParams();
                // The label's top margin scales with the icon, giving 283 for a 151 icon.
                labelParams.topMargin = ((int)(iconSize * 1.878F));
            }
        }
    }

    protected void onAttachedToWindow()
    {
        // Sizing is redone each time the view is attached, before the superclass handles the
        // attach.
        layoutButton();
        super.onAttachedToWindow();
    }
}
