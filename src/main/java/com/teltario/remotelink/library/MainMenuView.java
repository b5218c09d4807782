/*
 * Draws the main screen as a custom view that paints a black background with the app's version
 * name. On first attachment it lays an inflated overlay of buttons and text over the activity. The
 * overlay's search button opens a device picker dialog backed by the Bluetooth service's string
 * adapter, so addDeviceToList and the service fill the same list the dialog shows. Its help button
 * opens an instructions dialog with the support link appended. When the window becomes visible
 * again and the overlay can no longer be found, the overlay is rebuilt.
 */
package com.teltario.remotelink.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class MainMenuView extends View implements CallbackEvent {
  
  //////////////////////////////////////////////////
  // Constant                                     //
  //////////////////////////////////////////////////
  private static final String TAG = "@@@ AsusDrawMainMenu";
  private static final boolean DEBUG = true;

  // Indexes into the main screen bitmap resources
  private static final int BMP_BG = 0;
  private static final int BMP_CIRCLE = 1;
  private static final int BMP_CENTER_BTN_NORMAL = 2;
  private static final int BMP_CENTER_BTN_CLICK = 3;
  private static final int BMP_BTN_TUTORIAL_NORMAL = 4;
  private static final int BMP_BTN_TUTORIAL_CLICK = 5;
  private static final int BMP_BTN_SETTING_NORMAL = 6;
  private static final int BMP_BTN_SETTING_CLICK = 7;

  //////////////////////////////////////////////////
  // variable                                     //
  //////////////////////////////////////////////////
  private final int[] m_iComponent = {
      BMP_CENTER_BTN_NORMAL, 
      BMP_BTN_TUTORIAL_NORMAL, 
      BMP_BTN_SETTING_NORMAL
      };   // Initial the first state, which show in the main menu
  /**
   * Ordered so each BMP_ index constant selects its drawable; for example, BMP_CENTER_BTN_CLICK
   * (3) picks center_btn_click. The bitmap array below has one slot per entry, eight in all.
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
        R.drawable.btn_setting_click
     };

  private AsusMainActivity m_AsusMainActivity = null;
  private AsusBluetoothService m_BTservice = null;
  private Paint m_PaintBitmap = new Paint(Paint.FILTER_BITMAP_FLAG);
  private Bitmap[] m_Bitmap_MainScreen = new Bitmap[m_iMainScreenResource.length];

  // Variable for Bluetooth searching
  private AlertDialog.Builder m_BuilderDiscovery = null;
  private AlertDialog m_DialogDiscovery = null;
  private ArrayAdapter<String> m_ArrayAdapter = null;

  // --- The position of the objects in the main screen
  private static final int BTN_TUTORIAL_X = 40;   // The place of LT corner in x axis
  private static final int BTN_TUTORIAL_Y = 1668; // The place of LT corner in y axis
  private static final int BTN_TUTORIAL_SETTING_WIDTH_HEIGHT = 80; // The width = height

  private static final int BTN_SETTING_X = 958;   // The place of LT corner in x axis
  private static final int BTN_SETTING_Y = 1668;  // The place of LT corner in y axis

  private static final int BTN_POSITION_PIC_X = 90;   // The place of LT corner in x axis
  private static final int BTN_POSITION_PIC_Y = 367;  // The place of LT corner in y axis
  /**
   * The real touch area spans 245 to 655 on each axis, a square of 410 units per side.
   */
  private static final int BTN_POSITION_REAL_X_START = (245); // The real space of LT corner in x axis
  private static final int BTN_POSITION_REAL_X_END = (655);   // The real space of RB corner in x axis
  private static final int BTN_POSITION_REAL_Y_START = (245); // The real space of LT corner in y axis
  private static final int BTN_POSITION_REAL_Y_END = (655);  // The real space of RB corner in y axis

  // --- The offset to original position when user touch the position
  private static final int HEIGHT_OFFSET = 140;

  private static final String SERVER_LINK = "http://support.example";
  private static final String SERVER_LINK_HTML = "<a href=\"http://support.example\">http://support.example</a>";

    /**
     * Set once the scaling setup and overlay have been built in onAttachedToWindow, so reattaching
     * does not build them again.
     */
    private boolean mInit = false;
    /**
     * Maps a resource id to the ImageObject registered for it; a second registration for the same
     * id replaces the first.
     */
    private HashMap<Integer, ImageObject> mImgHash = new HashMap<Integer, ImageObject>();
    /**
     * Shown on screen if the package lookup in the constructor fails.
     */
    private String mVersionName = "Unknown Version";

  //////////////////////////////////////////////////
  // Function                                     //
  //////////////////////////////////////////////////
  //-------------------------------------------------- 
  //  MainMenuView
  //--------------------------------------------------
  public MainMenuView(Context context) {
    super(context);
    // Throws ClassCastException unless the context is the main activity, which also supplies the
    // Bluetooth service and the screen metrics used throughout.
    m_AsusMainActivity = (AsusMainActivity)context;

    m_BTservice = m_AsusMainActivity.getBTservice();
    // The adapter comes from the service, so the dialog shows whatever is added to it there or
    // through addDeviceToList.
    m_ArrayAdapter = m_BTservice.getArrayAdapter();

    try {
        mVersionName = m_AsusMainActivity.getPackageManager().getPackageInfo
            (m_AsusMainActivity.getPackageName(), 0 ).versionName;
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
  }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!mInit){
            // Scales by the activity's X and Y ratios, with a vertical offset equal to the status
            // bar plus action bar height; onTouchEvent adds the same offset to touch y.
            ImageObject.init(m_AsusMainActivity.getRatioX(),m_AsusMainActivity.getRatioY(), 0,m_AsusMainActivity.getStatusBarHeight()+m_AsusMainActivity.getActionBarHeight());
            initUnsaved();
            mInit = true;
        }
    }
    //For unsaved items, like layouts with clicking functions
    @Override
    protected void onWindowVisibilityChanged(int visibility){
        super.onWindowVisibilityChanged(visibility);
        if(visibility == VISIBLE && mInit){
            Log.w("ninepin","onWindowVisibilityChanged: Check if innerlayout is null");
            /*To prevent creating unsaved instances twice, check if layouts have been created
             * by accessing one of their items.
             */
            Button innerlayout = (Button) m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice);
            if(innerlayout == null){
                Log.w("ninepin","onWindowVisibilityChanged: Call initUnsaved");
                initUnsaved();
                ImageObject.init(m_AsusMainActivity.getRatioX(),m_AsusMainActivity.getRatioY(), 0,m_AsusMainActivity.getStatusBarHeight()+m_AsusMainActivity.getActionBarHeight());
                invalidate();
            }
        }
    }
    void initUnsaved(){
        //For overlapped unsaved items
        RelativeLayout layout = (RelativeLayout) m_AsusMainActivity.getLayoutInflater()
                                        .inflate(R.layout.layout_main_menu, null);
        // Added on top of the existing content rather than replacing it, so the findViewById calls
        // below resolve into this overlay.
        m_AsusMainActivity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                                        ViewGroup.LayoutParams.MATCH_PARENT));
      Button button = (Button)(m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice));
      button.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
          Log.w("ninepin","buttonSearchDevice: onClick");
          discoverDevice();
        }
      });
      Button buttonHelp = (Button) m_AsusMainActivity.findViewById(R.id.buttonMainMenuHelp);
      buttonHelp.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          Log.w("ninepin","buttonMainMenuHelp: onClick");
          // The link is appended after two line breaks at the end of the instructions text.
          promptDialog(R.string.INSTALLATION, R.string.INSTALLATION_DLG, "\n\n"+SERVER_LINK);
        }
      });
      //For setting the proper position of Url to visit
      TextView textView = (TextView) m_AsusMainActivity.findViewById(R.id.textViewMainMenuPleaseMakeSure);
      String text = textView.getText().toString();
      Spanned link = Html.fromHtml(SERVER_LINK_HTML);
      text = text.replace(SERVER_LINK, link);
      textView.setText(text);
      
      //Move out of status bar
      RelativeLayout layoutTotal = (RelativeLayout) m_AsusMainActivity.findViewById(R.id.relativeLayoutMainMenu);
      // The cast expects FrameLayout parameters, as given when this layout sits directly in the
      // activity's content frame; any other parent makes it throw.
      ViewGroup.MarginLayoutParams lp = (FrameLayout.LayoutParams) layoutTotal.getLayoutParams();
      // Pulls the overlay up by the status bar height. Each fresh overlay gets this shift once,
      // since initUnsaved runs once per inflation.
      lp.topMargin -= m_AsusMainActivity.getStatusBarHeight();
      layoutTotal.setLayoutParams(lp);
      //Move out of navigation bar
      ImageView layoutBg = (ImageView) m_AsusMainActivity.findViewById(R.id.imageViewMainMenuBg);
      lp = (RelativeLayout.LayoutParams) layoutBg.getLayoutParams();
      // Shrinks the background's bottom margin by the navigation bar height. For example, a margin
      // of 0 and a bar of 96 gives -96, letting it reach past the parent's bottom edge by that
      // amount.
      lp.bottomMargin -= m_AsusMainActivity.getNavigationBarHeight();
      layoutBg.setLayoutParams(lp);
    }

  //-------------------------------------------------- 
  //  onDraw
  //--------------------------------------------------
  @Override
  protected void onDraw(Canvas canvas) {
      canvas.drawColor(Color.BLACK);

      Paint paint = new Paint();
      paint.setColor(Color.rgb(0xc7, 0xdd, 0xed));
      // Text size scales with the X ratio: a ratio of 1.5 gives 27 pixels.
      paint.setTextSize(18 * m_AsusMainActivity.getRatioX());
      paint.setFakeBoldText(true);
      paint.setTextAlign(Paint.Align.LEFT);

      Paint.FontMetrics fm = paint.getFontMetrics();
      float fontHeight = fm.bottom - fm.top;
      // Using bottom minus top as the baseline keeps the tallest glyphs inside the view; the text
      // starts 10 pixels from the left edge.
      canvas.drawText(mVersionName, 10, fontHeight, paint);
  }

  //-------------------------------------------------- 
  //  onTouchEvent
  //--------------------------------------------------
  @SuppressLint("NewApi")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
      final boolean updateUI = false;
      int action = event.getAction();
      int pointerCnt = event.getPointerCount();
      
      int x = (int)event.getX(0);
      // Adds the same bar heights that were passed to ImageObject.init.
      int y = (int)event.getY(0) + m_AsusMainActivity.getStatusBarHeight() + m_AsusMainActivity.getActionBarHeight();

      if (updateUI)
      {
          invalidate();
      }

      // Returning true consumes every event delivered to this view.
      return true;
  }

  //-------------------------------------------------- 
  //  discoverDevice
  //   - Search for the active Bluetooth device and display
  //   on connect_dilaog
  //--------------------------------------------------  
  @SuppressLint("NewApi")
  public void discoverDevice()
  {
    String PositiveBth_Str = m_AsusMainActivity.getString(R.string.MAINMENU_CONNECT_TO) + " ";
    // A new builder is made on each call and the previous dialog reference dropped, so each search
    // opens its own dialog.
    m_BuilderDiscovery = new AlertDialog.Builder(m_AsusMainActivity);
    m_DialogDiscovery = null;

    /********Builder: Dialog Info********/
    m_BuilderDiscovery.setTitle(R.string.MAINMENU_DIALOG_SELECT_DEVICE);
    /********Builder: Dialog Button******/
    m_BuilderDiscovery.setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        m_BTservice.BT_cancelDiscovery();
        m_BTservice.clearDeviceList();
        m_ArrayAdapter.clear();
      }
    });
    // get device name as the positive btn label
    if (!m_BTservice.getDeviceName().isEmpty())
      PositiveBth_Str = PositiveBth_Str.concat("\"" + m_BTservice.getDeviceName() + "\"");
    m_BuilderDiscovery.setPositiveButton(PositiveBth_Str, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        m_BTservice.BT_cancelDiscovery();
        m_BTservice.clearDeviceList();
        m_ArrayAdapter.clear();
        m_BTservice.BT_quick_connect();
      }
    });

    /********Builder: Setting Adapter********/
    m_BuilderDiscovery.setAdapter(m_ArrayAdapter, new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String info = m_ArrayAdapter.getItem(which);
          Log.i(TAG, "which = " + which);

          dialog.dismiss();

          // Attempt to connect to the device
          m_BTservice.connectDevice(which);
          m_BTservice.BT_cancelDiscovery();
          m_ArrayAdapter.clear();
        }
      }
    );
    
    /********Builder: Create Dialog********/
    m_DialogDiscovery = m_BuilderDiscovery.create();
    // Not cancelable, so back presses and outside touches leave it open; only a button or a row
    // closes it.
    m_DialogDiscovery.setCancelable(false);
    m_DialogDiscovery.show();
    
    /********Dialog: Setting dialog layout********/
    // Set the size of dialog
    m_DialogDiscovery.getListView().setScrollbarFadingEnabled(false);
    android.view.WindowManager.LayoutParams params_Dialog_Discovery = m_DialogDiscovery.getWindow().getAttributes();
    params_Dialog_Discovery.width = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
    params_Dialog_Discovery.height = (int) (m_AsusMainActivity.getScreenHeight() / 2);
    m_DialogDiscovery.getWindow().setAttributes(params_Dialog_Discovery);
    
    // BT_init runs only once the dialog and its adapter are on screen.
    m_BTservice.BT_init();
  }// end - discoverDevice():void
  
  //-------------------------------------------------- 
  //  addDeviceToList
  //   - add scanning device into device list
  //--------------------------------------------------
  public void addDeviceToList(String str)
  {
    // Appends without checking for duplicates, so the same string added twice shows as two rows;
    // the notify call refreshes the open dialog's list.
    m_ArrayAdapter.add(str);
    m_ArrayAdapter.notifyDataSetChanged();
  }

  /**Put Image spec information into Hash table
   */
  public void putImgHashItem(int rid, ImageSpec spec){
      // The spec is stored in the global table before the ImageObject for the same id is built.
      Globals.SPEC_INFO.put(rid, spec);
      ImageObject item = new ImageObject(this, rid);
      mImgHash.put(rid, item);
  }

  @Override
  public void onCtrlCallbackEvent(int iCtrlReturnValue) {
      ImageObject item = mImgHash.get(iCtrlReturnValue);
  }

  public void promptDialog(int strTitleId, int strMessageId) {
    // A null appendix makes the three-argument form use the message resource alone.
    promptDialog(strTitleId, strMessageId, null);
  }

  public void promptDialog(int strTitleId, int strMessageId, final String strMessageAppendix) {
    // dialog
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_AsusMainActivity);

    // Does nothing itself; the dialog button still dismisses the dialog when clicked.
    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      };
    };

    dialogBuilder.setTitle(strTitleId);
    if (strMessageAppendix != null) {
      String tmpStr = m_AsusMainActivity.getString(strMessageId);
      dialogBuilder.setMessage(tmpStr + strMessageAppendix);
    } else {
      dialogBuilder.setMessage(strMessageId);
    }
    dialogBuilder.setNegativeButton(R.string.BTN_OK, OkClick);
    Dialog dialog = dialogBuilder.create();
    // Not cancelable, so only the OK button closes it.
    dialog.setCancelable(false);
    dialog.show();
    // Autolink the server link
    TextView message = (TextView) dialog.findViewById(android.R.id.message);
    // The mask must be set before the setText below, because links are detected when the text is
    // set.
    message.setAutoLinkMask(Linkify.WEB_URLS);
    String text = message.getText().toString();
    Spanned link = Html.fromHtml(SERVER_LINK_HTML);
    text = text.replace(SERVER_LINK, link);
    message.setText(text);
  }
}
