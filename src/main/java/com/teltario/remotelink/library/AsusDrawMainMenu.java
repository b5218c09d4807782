/*
 * Draws the main menu (background, circle, center button, tutorial and setting buttons) and turns
 * a press on the center button into a Bluetooth device search. A touch down over a button stores
 * its pressed bitmap index as the draw component, and a touch up stores the normal index again;
 * drawView paints that bitmap over the normal layer. Drawing the center button's normal index
 * opens the search dialog. Device names reach the dialog's list through addDeviceToList, and
 * picking one asks the Bluetooth service to connect by list position.
 */
package com.teltario.remotelink.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

public class AsusDrawMainMenu extends AsusDrawView
{
    // Constant Definition
    private final static String TAG = "@@@ AsusDrawMainMenu";
    private final static boolean DEBUG = true;
    
    // Center button
    private static final int BTN_POSITION_PIC_Y = 367;
    /**
     * Top-left corner (90, 367) at which both the circle and the center button bitmaps are drawn.
     */
    private static final int BTN_POSITION_PIC_X = 90;
    /**
     * Clickable span of the center button, measured from that corner before scaling: 245 to 655 on
     * each axis.
     */
    private static final int BTN_POSITION_REAL_Y_START = 245;
    private static final int BTN_POSITION_REAL_Y_END = 655;
    private static final int BTN_POSITION_REAL_X_START = 245;
    private static final int BTN_POSITION_REAL_X_END = 655;
    
    //Tutorial button
    private static final int BTN_TUTORIAL_X = 40;
    private static final int BTN_TUTORIAL_Y = 1668;
    private static final int BTN_TUTORIAL_SETTING_WIDTH_HEIGHT = 80;
    
    //Setting button
    private static final int BTN_SETTING_X = 958;
    private static final int BTN_SETTING_Y = 1668;
      
    // Bitmap resource list
    private final static int BMP_BG = 0;
    /**
     * Indices into m_iMainScreenResource and m_Bitmap_MainScreen. Each pressed index is its normal
     * index plus one, which onTouchEvent relies on.
     */
    private final static int BMP_CIRCLE = 1;
    private final static int BMP_CENTER_BTN_NORMAL = 2;
    private final static int BMP_CENTER_BTN_CLICK = 3;    
    private final static int BMP_BTN_TUTORIAL_NORMAL = 4;
    private final static int BMP_BTN_TUTORIAL_CLICK = 5;
    private final static int BMP_BTN_SETTING_NORMAL = 6;
    private final static int BMP_BTN_SETTING_CLICK = 7;
    
    private static final int HEIGHT_OFFSET = 140;
    
    // The component reference mapping to bitmap resources
    private final int[] m_iComponent =
    {
            BMP_CENTER_BTN_NORMAL, 
            BMP_BTN_TUTORIAL_NORMAL, 
            BMP_BTN_SETTING_NORMAL,
    };
    
    /**
     * The order must match the BMP_ indices above, since one index selects both the resource and
     * its decoded bitmap.
     */
    private final int[] m_iMainScreenResource =
    {
            R.drawable.bg,
            R.drawable.circle,
            R.drawable.center_btn_normal,
            R.drawable.center_btn_click,
            R.drawable.btn_tutorial_normal,
            R.drawable.btn_tutorial_click,
            R.drawable.btn_setting_normal,
            R.drawable.btn_setting_click,
    };
    
    // Variable Definition
    private AsusMainActivity m_AsusMainActivity = null;
    private AsusBluetoothService m_BTservice = null;
    private Paint m_PaintBitmap = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Slots start null and are decoded on the first drawView call.
     */
    private Bitmap[] m_Bitmap_MainScreen = new Bitmap[m_iMainScreenResource.length];
    private AlertDialog.Builder m_BuilderDiscovery = null;
    private AlertDialog m_DialogDiscovery = null;
    /**
     * Backs the discovery dialog's list; a position picked in it is what connectDevice receives.
     */
    private ArrayAdapter<String> m_ArrayAdapter = null;
    
    public AsusDrawMainMenu(Context context)
    {
        super(context);
        
        m_AsusMainActivity = (AsusMainActivity) context;
        m_BTservice = m_AsusMainActivity.getBTservice();
        m_ArrayAdapter = new ArrayAdapter<String>(m_AsusMainActivity, R.layout.bt_custom_list);
    }

    @Override
    protected void drawView(Canvas canvas, int component)
    {
        int iX = 0;
        int iY = 0;
        boolean bUpdate = true;
        
        if (DEBUG)
        {
            Log.i(TAG, "drawView()");
        }
        
        // Loads any bitmap slot that is still null; after the first draw this does nothing.
        allocateBitmapResources(m_Bitmap_MainScreen, m_iMainScreenResource);

        // Draw background
        canvas.drawBitmap(m_Bitmap_MainScreen[BMP_BG], 0, 0, m_PaintBitmap);

        // Draw center button
        canvas.drawBitmap(m_Bitmap_MainScreen[BMP_CIRCLE], BTN_POSITION_PIC_X, BTN_POSITION_PIC_Y, m_PaintBitmap);
        canvas.drawBitmap(m_Bitmap_MainScreen[BMP_CENTER_BTN_NORMAL], BTN_POSITION_PIC_X, BTN_POSITION_PIC_Y, m_PaintBitmap);
        
        // Draw tutorial button
        canvas.drawBitmap(m_Bitmap_MainScreen[BMP_BTN_TUTORIAL_NORMAL], BTN_TUTORIAL_X, BTN_TUTORIAL_Y, m_PaintBitmap);
        
        // Draw setting button
        canvas.drawBitmap(m_Bitmap_MainScreen[BMP_BTN_SETTING_NORMAL], BTN_SETTING_X, BTN_SETTING_Y, m_PaintBitmap);

        // The normal and pressed indices of a button share its position. For example, a touch down
        // on the center button stores 3, so the pressed center bitmap is drawn at (90, 367) over
        // the normal one.
        switch (component)
        {
            // onTouchEvent stores this index on touch up. Reaching it opens the discovery dialog
            // and then falls through to take the center position.
            case BMP_CENTER_BTN_NORMAL:
                discoverDevice();
            case BMP_CENTER_BTN_CLICK:
                iX = BTN_POSITION_PIC_X;
                iY = BTN_POSITION_PIC_Y;
                break;
                
            case BMP_BTN_TUTORIAL_NORMAL:
            case BMP_BTN_TUTORIAL_CLICK:
                iX = BTN_TUTORIAL_X;
                iY = BTN_TUTORIAL_Y;
                break;
                
            case BMP_BTN_SETTING_NORMAL:
            case BMP_BTN_SETTING_CLICK:
                iX = BTN_SETTING_X;
                iY = BTN_SETTING_Y;
                break;
                
            // Index 0 lands here. It is the base class's starting component, as is the circle's
            // index. So the first draw paints only the normal layer.
            default:
                bUpdate = false;
                break;        
        }
        
        if (bUpdate)
        {
            canvas.drawBitmap(m_Bitmap_MainScreen[component], iX, iY, m_PaintBitmap);
        }
    }

    @Override
    protected boolean isItemClicked(int component, int x, int y)
    {
        int left = 0; 
        int right = 0;
        int top = 0;
        int bottom = 0;
        
        // Only the center button has bounds. For any other component all four edges stay 0, so the
        // test below is false for every point.
        switch (component)
        {
            case BMP_CENTER_BTN_NORMAL:
                // Bounds are the clickable span shifted by the draw corner and multiplied by the
                // activity ratios. With ratios of 1.0 the box is x 335 to 745 and y 612 to 1022;
                // with 0.5 it is x 167 to 372 and y 306 to 511.
                left = (int) ((BTN_POSITION_REAL_X_START + BTN_POSITION_PIC_X) * m_AsusMainActivity.getRatioX());
                right = (int) ((BTN_POSITION_REAL_X_END + BTN_POSITION_PIC_X) * m_AsusMainActivity.getRatioX());
                top = (int) ((BTN_POSITION_REAL_Y_START + BTN_POSITION_PIC_Y) * m_AsusMainActivity.getRatioY());
                bottom = (int) ((BTN_POSITION_REAL_Y_END + BTN_POSITION_PIC_Y) * m_AsusMainActivity.getRatioY());
                break;
            
            default:
                break;
        }
        
        if (DEBUG)
        {
            Log.i(TAG, "left = " + left + ", right = " + right + ", top = " + top + ", bottom = " + bottom);
        }
        
        // Edges are exclusive, so a point exactly on a border is not a hit.
        return  (x > left && x < right && y > top && y < bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int iPointCount = event.getPointerCount();
        int iEvent = event.getAction();
        // Only the first pointer's position is used; any other fingers are ignored.
        int iX = (int) event.getX(0);
        int iY = (int) event.getY(0);
        
        if (DEBUG)
        {
            Log.i(TAG, "iPointCount = " + iPointCount 
                    + ", iEvent = " + iEvent 
                    + ", iX = " + iX
                    + ", iY = " + iY);
        }
        
        // getAction is compared whole, so pointer-down and pointer-up events of a second finger
        // fall to default.
        switch (iEvent)
        {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < m_iComponent.length; i++)
                {
                    if (isItemClicked(m_iComponent[i], iX, iY))
                    {
                        // +1 for changing current component reference to click
                        updateDrawView(m_iComponent[i] + 1);
                    }
                }
                break;
            // Releasing over the button restores the normal index, and for the center button that
            // index makes the next draw open the discovery dialog. Releasing elsewhere leaves the
            // pressed index stored.
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < m_iComponent.length; i++)
                {
                    if (isItemClicked(m_iComponent[i], iX, iY))
                    {
                        updateDrawView(m_iComponent[i]);
                    }
                }
                break;
            default:
                break;
        }
        
        // Returning true consumes every event, so this view keeps receiving the move and up events
        // that follow a down.
        return true;
    }
    
    @SuppressLint("NewApi")
    public void discoverDevice()
    {
        // A new builder and dialog are created on each call; earlier dialogs are not reused.
        m_BuilderDiscovery = new AlertDialog.Builder(m_AsusMainActivity, 
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        m_DialogDiscovery = null;
        
        m_BuilderDiscovery.setTitle("Search Device");
        
        // Cancel stops discovery and empties both the service's device list and the adapter, so
        // the next search starts from an empty list.
        m_BuilderDiscovery.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                m_BTservice.BT_cancelDiscovery();
                m_BTservice.clearDeviceList();
                m_ArrayAdapter.clear();
            }
        });
        
        m_BuilderDiscovery.setAdapter(m_ArrayAdapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {   
                String name = m_ArrayAdapter.getItem(which);
                Log.i(TAG, "which = " + which);
                dialog.dismiss();
                // The list position is passed on, then the adapter is cleared for the next search.
                m_BTservice.connectDevice(which);
                m_ArrayAdapter.clear();
            }
        });
        
        m_DialogDiscovery = m_BuilderDiscovery.create();
        m_DialogDiscovery.show();
        m_DialogDiscovery.getListView().setScrollbarFadingEnabled(false);
        
        // Change AlertDialog Property
        WindowManager.LayoutParams params = m_DialogDiscovery.getWindow().getAttributes(); 
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The dialog is half the screen height tall, its width wraps its content, and the window
        // is drawn at 85% opacity.
        params.height = (int)m_AsusMainActivity.getScreenHeight()/2;
        params.alpha = 0.85f;
        m_DialogDiscovery.getWindow().setAttributes(params);
        
        // Discover Bluetooth Devices
        m_BTservice.BT_init();
    }
    
    public void addDeviceToList(String name)
    {
        // notifyDataSetChanged refreshes the open dialog's list with the new name; a repeated name
        // is added as another row.
        m_ArrayAdapter.add(name);
        m_ArrayAdapter.notifyDataSetChanged();
    }
}
