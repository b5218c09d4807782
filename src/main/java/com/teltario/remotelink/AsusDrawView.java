/*
 * Base class for full-screen views drawn with bitmaps. onDraw scales the canvas by the activity's
 * ratios and passes the selected component number to the subclass's drawView. The updateDrawView
 * methods store a new component and request a redraw. Subclasses keep parallel arrays of resource
 * IDs and bitmap slots; allocateBitmapResources fills them lazily and deallocateBitmapResources
 * recycles them.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.InputStream;

public abstract class AsusDrawView extends View
{    
    // Constant Definition
    private final static String TAG = "@@@ AsusDrawView";
    private final static boolean DEBUG = true;

    public final static int FULL_HD_WIDTH = 1080;
    public final static int FULL_HD_HEIGHT = 1920;     
    public final static int SCREEN_DRAW_WIDTH = 1080;
    public final static int SCREEN_DRAW_HEIGHT = 1920;    
    public final static int TITLE_HEIGHT = 0;

    private static final int COLOR_BG = Color.LTGRAY;
    
    // Variable Definition
    private AsusMainActivity m_AsusMainActivity = null;
    /**
     * Component number passed to drawView on each draw; it starts at 0 and changes only through
     * setDrawComponent.
     */
    private int m_iComponent = 0;
    
    public AsusDrawView(Context context)
    {
        super(context);
        // The cast throws ClassCastException unless the view is created with an AsusMainActivity
        // as its context.
        m_AsusMainActivity = (AsusMainActivity) context;
    }
    
    @Override
    public void onDraw (Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Scaling first lets drawView place bitmaps at fixed pixel positions; subclasses apply the
        // same ratios when hit-testing touch coordinates.
        canvas.scale(m_AsusMainActivity.getRatioX(), 
                m_AsusMainActivity.getRatioY());
        
        drawView(canvas, m_iComponent);
    }
    
    public void allocateBitmapResources (Bitmap[] bitmap, int[] resource)
    {
        // Slots are matched by index with the resource array, so bitmap must be at least as long
        // as resource. Only null slots are decoded, so calling this on every draw decodes each
        // image once.
        for (int i = 0; i < resource.length; i++)
        {
            if (bitmap[i] == null)
            {
                bitmap[i] = getBitmapFromResource(resource[i]);
            }
        }
    }
    
    public void deallocateBitmapResources(Bitmap[] bitmap, int[] resource)
    {
        for (int i = 0; i < resource.length; i++)
        {
            // Recycled slots are cleared, so a later allocate call reloads them.
            if (null != bitmap[i])
            {
                bitmap[i].recycle();
                bitmap[i] = null;
            }
        }
    }

    protected abstract void drawView (Canvas canvas, int component);
    protected abstract boolean isItemClicked(int component, int x, int y);
        
    public Bitmap getBitmapFromResource(int iResourceID)
    {
        Bitmap bitmap = null;
        
        InputStream is = getResources().openRawResource(iResourceID);
        // A sample size of 1 decodes the image at full resolution.
        BitmapFactory.Options options = getBitmapOptions(1);
        bitmap =  BitmapFactory.decodeStream(is,
                null,
                options);
        
        return bitmap;
    }

    public BitmapFactory.Options getBitmapOptions(int iSampleSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = iSampleSize;
        
        return options;
    }
    
    public void setDrawComponent (int iComponent)
    {
        m_iComponent = iComponent;
    }

    public void updateDrawView()
    {
        invalidate();
    }
    
    public void updateDrawView(int iComponent)
    {
        setDrawComponent(iComponent);
        invalidate();
    }
    
    public void updateDrawView(int iComponent, int topLeftX, int topLeftY,
            int bottomRightX, int bottomRightY)
    {
        setDrawComponent(iComponent);
        // Only this rectangle is marked dirty, and its coordinates are used as given, without the
        // scale that onDraw applies.
        invalidate(topLeftX, topLeftY, bottomRightX, bottomRightY);
    }
}
