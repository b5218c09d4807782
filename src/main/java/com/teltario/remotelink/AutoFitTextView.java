package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that keeps shrinking its text until it fits on a single line.
 */
public class AutoFitTextView extends TextView {
    public AutoFitTextView(Context context)
    {
        super(context);
    }

    public AutoFitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Runs after drawing, so each size change triggers a further layout and draw before the
        // new line count is seen.
        shrinkTextToFit();
    }

    protected void shrinkTextToFit()
    {
        if (getLineCount() > 1 && getTextSize() > 2.0F)
        {
            float textSize = getTextSize();
            // Unit 0 is pixels; each step removes 2px, and text that never fits on one line keeps
            // shrinking until one more step would leave no positive size.
            setTextSize(0, textSize - 2.0F);
            shrinkTextToFit();
        }
    }
}
