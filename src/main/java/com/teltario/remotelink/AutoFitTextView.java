package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that keeps shrinking its text until it fits on a single line.
 */
public class AutoFitTextView extends TextView {
    public AutoFitTextView(Context paramContext)
    {
        super(paramContext);
    }

    public AutoFitTextView(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }

    public AutoFitTextView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(paramContext, paramAttributeSet, paramInt);
    }

    protected void onDraw(Canvas paramCanvas)
    {
        super.onDraw(paramCanvas);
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
