/*
 * Builds and runs the main menu screen of the remote-link app. It inflates the menu layout on top
 * of the activity content and wires the search button, the quick-connect checkbox and the
 * Wi-Fi/Bluetooth radio group to the connection service held by the hosting activity. It also
 * paints the version name on a black canvas. m_BTservice and m_ArrayAdapter are re-read from the
 * activity after a mode switch and in the checkbox handler, so those handlers act on the current
 * service. Discovery shows a dialog list backed by the service's adapter, which addDeviceToList
 * fills; picking a row passes its position to connectDevice. Menu items, dialogs and a
 * fast-gesture counter save their choices through the activity's private data.
 */
package com.teltario.remotelink;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint({ "NewApi", "NewApi", "NewApi" })
public class MainMenuView extends View implements CallbackEvent, OnAsusGestureListener {
    private static final String TAG = "@@@ AsusDrawMainMenu";
    private static final boolean DEBUG = true;
    // Keys for the per-mode quick-connect choice, stored as the strings "true" or "false" and read
    // back by getQCIsHooked.
    private static final String QC_BT = "qc_bt";
    private static final String QC_WIFI = "qc_wifi";
    public static final String SERVER_LINK = "http://remotelink.example";
    // Anchor markup around SERVER_LINK; promptDialog swaps the plain link text in a dialog message
    // for this markup.
    public static final String SERVER_LINK_HTML = "<a href=\"" + SERVER_LINK + "\">" + SERVER_LINK + "</a>";
    // Hosting activity; the constructor casts its context to this type, so the view can only be
    // built from that activity.
    private AsusMainActivity m_AsusMainActivity = null;
    private AsusBluetoothService m_BTservice = null;
    private Paint m_PaintBitmap = new Paint(Paint.FILTER_BITMAP_FLAG);

    private AlertDialog.Builder m_BuilderDiscovery = null;
    private AlertDialog m_DialogDiscovery = null;
    // Device-name list taken from the connection service; the discovery dialog's ListView shows
    // it, so a row position matches the service's device order.
    private ArrayAdapter<String> m_ArrayAdapter = null;

    // Guards the one-time setup in onAttachedToWindow; onWindowVisibilityChanged only rebuilds
    // once this is set.
    private boolean mInit = false;
    // ImageObjects keyed by id, filled by putImgHashItem.
    private HashMap<Integer, ImageObject> mImgHash = new HashMap<Integer, ImageObject>();
    // Drawn by onDraw if the package lookup in the constructor fails.
    private String mVersionName = "Unknown Version";
    // Attached to the menu icon in initUnsaved only if it is already non-null when that method
    // runs.
    private AsusGestureListener mAsusGestureListener = null;
    private Toast mMagicToast = null;
    // Number of consecutive fast gestures counted by onGestureProcess; a slow gesture or
    // resetParameters sets it back to 0.
    private int mMagicCount = 0;
    // Public flag read by onDraw: when set, the next draw shows the greeting dialog and clears the
    // flag, so it appears once per setting.
    public boolean bAskRating = false;

    private LinearLayout mBorder_pos = null;
    private TextView mBtn_pos = null;

    // Set by disableBTConnection and read only in initUnsaved, so it must be set before the layout
    // is built to take effect.
    private boolean m_bBTDisabled = false;

    public MainMenuView(Context context) {
        super(context);
        m_AsusMainActivity = (AsusMainActivity) context;

        // The adapter is taken from the service current at construction; initUnsaved and the radio
        // listener replace both references later.
        m_BTservice = m_AsusMainActivity.getBTservice();
        m_ArrayAdapter = m_BTservice.getArrayAdapter();

        try {
            mVersionName = m_AsusMainActivity.getPackageManager().getPackageInfo(m_AsusMainActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // ImageObject.init receives the activity's X/Y scale ratios and a vertical offset of
        // status bar plus action bar height, and runs before the layout is added.
        if (!mInit) {
            ImageObject.init(m_AsusMainActivity.getRatioX(), m_AsusMainActivity.getRatioY(), 0, m_AsusMainActivity.getStatusBarHeight() + m_AsusMainActivity.getActionBarHeight());
            initUnsaved();
            mInit = true;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Once set up, a visible window whose search button is missing means the menu layout is no
        // longer in the content, so it is added again and the image objects re-initialised before
        // a redraw.
        if (visibility == VISIBLE && mInit) {
            // Re-create the layout and the image objects if the layout is gone.
            Log.w("devtrace", "onWindowVisibilityChanged: Check if innerlayout is null");
            Button innerlayout = (Button) m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice);
            if (innerlayout == null) {
                Log.w("devtrace", "onWindowVisibilityChanged: Call initUnsaved");
                initUnsaved();
                ImageObject.init(m_AsusMainActivity.getRatioX(), m_AsusMainActivity.getRatioY(), 0, m_AsusMainActivity.getStatusBarHeight() + m_AsusMainActivity.getActionBarHeight());
                invalidate();
            }
        }
    }

    // initialize items while onAttachedToWindow or onWindowVisibilityChanged
    void initUnsaved() {
        // The inflated menu is added over the existing content with explicit fill-parent params,
        // since it was inflated without a parent.
        RelativeLayout layout = (RelativeLayout) m_AsusMainActivity.getLayoutInflater().inflate(R.layout.layout_main_menu, null);
        m_AsusMainActivity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        Button button = (Button) m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("devtrace", "buttonSearchDevice: onClick");
                String connectionType;
                // The label is chosen by the service's runtime class: a BluetoothService gives
                // "(BT)", any other service "(WiFi)".
                if (m_BTservice instanceof BluetoothService) {
                    Log.w("devtrace", "connectionType = BT");
                    connectionType = "(BT)";
                } else {
                    Log.w("devtrace", "connectionType = WiFi");
                    connectionType = "(WiFi)";
                }
                CheckBox cb = (CheckBox) m_AsusMainActivity.findViewById(R.id.checkMainMenuQC);
                // A checked quick-connect box initialises the service and connects straight to the
                // remembered device; otherwise the discovery dialog opens.
                if (cb.isChecked()) {
                    m_AsusMainActivity.trackerSendEventData("Button", "Quick connect" + connectionType, "Click");
                    m_BTservice.BT_init();
                    m_BTservice.BT_quick_connect();
                }
                else {
                    m_AsusMainActivity.trackerSendEventData("Button", "Search device" + connectionType, "Click");
                    discoverDevice();
                }
            }
        });

        CheckBox cb = (CheckBox) m_AsusMainActivity.findViewById(R.id.checkMainMenuQC);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // refresh the current connection service
                m_BTservice = m_AsusMainActivity.getBTservice();
                
                CheckBox cb = (CheckBox) m_AsusMainActivity.findViewById(R.id.checkMainMenuQC);
                // The box can stay checked only when the service has a remembered device name; the
                // search button then shows that name. Otherwise the box is cleared, the button
                // gets its default label, and "false" is saved for the current mode.
                if (cb.isChecked() && !m_BTservice.getDeviceName().isEmpty()) {
                    Button button = (Button) m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice);
                    button.setText(m_BTservice.getDeviceName());
                                    
                    if (m_BTservice instanceof BluetoothService) {
                        m_AsusMainActivity.savePrivateData(QC_BT, "true");
                    } else {
                        m_AsusMainActivity.savePrivateData(QC_WIFI, "true");
                    }
                } else {
                    if (cb.isChecked()) {
                        cb.setChecked(false);
                    }
                    Button button = (Button) m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice);
                    button.setText(R.string.MAINMENU_SEARCH_DEVICE);
                    
                    if (m_BTservice instanceof BluetoothService) {
                        m_AsusMainActivity.savePrivateData(QC_BT, "false");
                    } else {
                        m_AsusMainActivity.savePrivateData(QC_WIFI, "false");
                    }
                }
            }
        });

        // Re-read here because the activity may have switched services since construction.
        m_BTservice = m_AsusMainActivity.getBTservice();
        m_ArrayAdapter = m_BTservice.getArrayAdapter();

        // The checkbox is shown only when a device name is remembered; INVISIBLE keeps its space
        // in the layout, and getQCIsHooked checks this visibility.
        if (!m_BTservice.getDeviceName().isEmpty()) {
            cb.setVisibility(VISIBLE);
        } else
            cb.setVisibility(INVISIBLE);

        TextView textView = (TextView) m_AsusMainActivity.findViewById(R.id.textViewMainMenuPleaseMakeSure);
        if (textView != null) {
            textView.setLinkTextColor(Color.parseColor("#086999"));

            CharSequence text = textView.getText();
            // Each URLSpan in the text is replaced by a WebSpan over the same range; e.g. two
            // links give two WebSpans with the same start and end offsets.
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) textView.getText();
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);

                // The copy starts with every span of the original, so clearing them leaves only
                // the WebSpans added below.
                style.clearSpans();
                for (URLSpan url : urls) {
                    WebSpan mySpan = new WebSpan(url.getURL());
                    style.setSpan(mySpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                textView.setText(style);
            }
        }

        RelativeLayout relativeLayout = (RelativeLayout) m_AsusMainActivity.findViewById(R.id.relativeLayoutMainMenu);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();
        // Moves the menu up by the status bar height; the cast needs the layout's parent to be a
        // FrameLayout, which holds for content views added with addContentView.
        layoutParams.topMargin -= m_AsusMainActivity.getStatusBarHeight();
        relativeLayout.setLayoutParams(layoutParams);

        if (mAsusGestureListener != null) {
            // attach the gesture listener to the icon
            ImageView imageViewPpt = (ImageView) m_AsusMainActivity.findViewById(R.id.imageViewMainMenuIcon);
            imageViewPpt.setOnTouchListener(mAsusGestureListener);
        }

        RadioGroup radio = (RadioGroup) m_AsusMainActivity.findViewById(R.id.tutorial_radiogroup);
        // The Wi-Fi button maps to mode 0x100 and Bluetooth to 0x200; the service and adapter are
        // re-read because switchConnMode can replace them.
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // switch connection mode
                if (checkedId == R.id.tutorial_btn_wifi) {
                    m_AsusMainActivity.switchConnMode(0x100);
                } else if (checkedId == R.id.tutorial_btn_bt) {
                    m_AsusMainActivity.switchConnMode(0x200);
                }

                m_BTservice = m_AsusMainActivity.getBTservice();
                m_ArrayAdapter = m_BTservice.getArrayAdapter();
            }
        });

        // if the country is China then set the text of wifi radiobutton to WLAN
        if(Locale.getDefault().getCountry().contentEquals("CN")){
        	RadioButton btn = (RadioButton)m_AsusMainActivity.findViewById(R.id.tutorial_btn_wifi);
        	btn.setText("WLAN");
        }
        
        // Selects the radio that matches the current service. radio.check fires the listener when
        // the selection changes, then getQCIsHooked restores that mode's quick-connect state.
        if (m_BTservice instanceof BluetoothService) {
            radio.check(R.id.tutorial_btn_bt);
            getQCIsHooked(0x200);
        } else {
            radio.check(R.id.tutorial_btn_wifi);
            getQCIsHooked(0x100);
        }

        // With Bluetooth disabled, its radio is greyed and struck through; if it was selected,
        // Wi-Fi is selected instead and its quick-connect state restored.
        if (m_bBTDisabled) {
            RadioButton btn = (RadioButton)m_AsusMainActivity.findViewById(R.id.tutorial_btn_bt);
            btn.setEnabled(false);
            btn.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            if (btn.isChecked()) {
                radio.check(R.id.tutorial_btn_wifi);
                getQCIsHooked(0x100);
            }
        }

        // Permissions are requested here only on later launches, not on the first opening.
        if (!m_AsusMainActivity.isFirstTimeOpening()) {
            m_AsusMainActivity.checkPermissions();
        }
    }

    public void disableBTConnection() {
        m_bBTDisabled = true;
    }

    // Mode 0x200 reads the Bluetooth flag and any other value the Wi-Fi flag. The box is checked
    // only if the flag is "true" and the box is visible. callOnClick then runs the checkbox
    // handler, which sets the button label and saves the flag again; e.g. a "true" Bluetooth flag
    // with no remembered device leaves the box hidden, so "false" is saved. getPrivateData must
    // not return null here, or equals throws.
    public boolean getQCIsHooked(int m_iConnectionMode) { // determine whether for BT or Wifi mode
        String history;
        if (m_iConnectionMode == 0x200) {
            history = m_AsusMainActivity.getPrivateData(QC_BT);
        } else {
            history = m_AsusMainActivity.getPrivateData(QC_WIFI);
        }
        CheckBox cb = (CheckBox) m_AsusMainActivity.findViewById(R.id.checkMainMenuQC);
        boolean bRet = false;
        if (history.equals("true") && cb.getVisibility() == VISIBLE)
            bRet = true;

        if (bRet)
            cb.setChecked(true);
        else
            cb.setChecked(false);
        cb.callOnClick();
        return bRet;
    }

    // Ids 20–23 are matched by processMenuItem. The order of adding sets the order shown (Suggest,
    // FAQ, Help, About), not the id order.
    public void drawMenuItem(Menu menu) {
        menu.add(Menu.NONE, 20, Menu.NONE, R.string.DLG_BTN_SUGGEST);
        menu.add(Menu.NONE, 23, Menu.NONE, R.string.MAINMENU_FAQ);
        menu.add(Menu.NONE, 21, Menu.NONE, R.string.MAINMENU_HELP);
        menu.add(Menu.NONE, 22, Menu.NONE, R.string.MAINMENU_ABOUT);
    }

    public void processMenuItem(int itemID) {
        switch (itemID) {
            case 20:
                m_AsusMainActivity.trackerSendEventData("Menu", "Suggestion", "Click");
                showRatDlg();
                break;
            case 21:
                m_AsusMainActivity.trackerSendEventData("Menu", "Help", "Click");
                // The help text is the installation message, a blank line, the update title and
                // SERVER_LINK; promptDialog later turns the link into a clickable span.
                promptDialog(R.string.MAINMENU_HELP, R.string.INSTALLATION_DLG, "\n\n" + getResources().getString(R.string.LIVEUPDATE_DIALOG_TITLE) + ":\n" + SERVER_LINK);
                break;
            case 22:
                m_AsusMainActivity.trackerSendEventData("Menu", "About", "Click");
                new AboutDialog(m_AsusMainActivity).show();
                break;
            case 23:
                m_AsusMainActivity.trackerSendEventData("Menu", "FAQ", "Click");

                // if local language is Chinese then load the Chinese version of FAQ, otherwise load English version
                if (Locale.getDefault().getLanguage().contains("zh")) {
                    m_AsusMainActivity.startActivity(new Intent ("android.intent.action.VIEW", Uri.parse("http://forum.example/tw/forum.php?mod=forumdisplay&fid=144&filter=typeid&typeid=300")));
                } else {
                    m_AsusMainActivity.startActivity(new Intent ("android.intent.action.VIEW", Uri.parse("http://forum.example/forum.php?mod=forumdisplay&fid=51&filter=typeid&typeid=96")));
                }
                break;
            default:
                break;
        }
    }

    public String getLocalCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);

        // Draw version
        Paint paint = new Paint();
        paint.setColor(Color.rgb(199, 221, 237));
        // Text size 18 scaled by the X ratio; e.g. a ratio of 1.5 gives 27 px. The baseline sits
        // one full font height from the top, so the text is not clipped.
        paint.setTextSize(18 * m_AsusMainActivity.getRatioX());
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fHeight = fontMetrics.bottom - fontMetrics.top;
        canvas.drawText(mVersionName, 10, fHeight, paint);

        if (bAskRating) {
            // The greeting is raised from drawing, then the flag is cleared so later redraws don't
            // open it again.
            showGreetingDlg();
            bAskRating = false;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean bRefresh = false;

        int nTouchAction = event.getAction();

        int nPointCount = event.getPointerCount();
        int x = (int) event.getX(0);
        int y = (int) event.getY(0) + m_AsusMainActivity.getStatusBarHeight() + m_AsusMainActivity.getActionBarHeight();

        if (bRefresh)
            invalidate();

        // Returns true, so this view consumes every touch that reaches it.
        return true;
    }

    // Feedback dialog. Text sizes are copied from views in the menu layout, so that layout must
    // already be in the activity or findViewById returns null. Padding is screen width / 40; e.g.
    // 1080 px gives 27 px.
    public void showRatDlg() {
        final Dialog rat = new Dialog(m_AsusMainActivity, R.style.RatingDialog);
        rat.setTitle(R.string.DLG_RAT_TITLE);

        LinearLayout ll = new LinearLayout(m_AsusMainActivity);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(m_AsusMainActivity);
        tv.setText(R.string.DLG_RAT_CONTENT);

        TextView refView = (TextView) m_AsusMainActivity.findViewById(R.id.textViewMainMenuRim);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, refView.getTextSize());

        int paddings = m_AsusMainActivity.getScreenWidth() / 40;
        tv.setPadding(paddings, paddings, paddings, 0);
        ll.addView(tv);

        // edit text
        final EditText et = new EditText(m_AsusMainActivity);
        TextView refView1 = (TextView) m_AsusMainActivity.findViewById(R.id.textViewMainMenuPleaseMakeSure);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, refView1.getTextSize());
        ll.addView(et);
        // The input is capped at one third of the screen width in height.
        et.setMaxHeight(m_AsusMainActivity.getScreenWidth() / 3);

        // button 1
        Button b1 = new Button(m_AsusMainActivity);
        b1.setText(R.string.DLG_BTN_SEND);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SENDTO with a mailto URI leaves the choice of mail app to the system; the typed
                // text becomes the body under a fixed subject.
                Intent data = new Intent(Intent.ACTION_SENDTO);
                data.setData(Uri.parse("mailto:feedback@mail.example"));
                data.putExtra(Intent.EXTRA_SUBJECT, "[ASUS Remote Link] Suggestions from users");
                data.putExtra(Intent.EXTRA_TEXT, et.getText().toString());
                m_AsusMainActivity.startActivity(data);
                rat.dismiss();
            }
        });
        ll.addView(b1);

        // button 2
        Button b2 = new Button(m_AsusMainActivity);
        b2.setText(R.string.BTN_CANCEL);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rat.dismiss();
            }
        });
        ll.addView(b2);
        rat.setContentView(ll);

        rat.show();
    }

    // Greeting dialog with a rate button and a remind-later button that only dismisses it.
    public void showGreetingDlg() {
        final Dialog greeting = new Dialog(m_AsusMainActivity, R.style.RatingDialog);
        greeting.setTitle(R.string.DLG_GREETING_TITLE);

        LinearLayout ll = new LinearLayout(m_AsusMainActivity);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(m_AsusMainActivity);
        tv.setText(R.string.DLG_GREETING_CONTENT);

        TextView refView = (TextView) m_AsusMainActivity.findViewById(R.id.textViewMainMenuRim);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, refView.getTextSize());

        int paddings = m_AsusMainActivity.getScreenWidth() / 40;
        tv.setPadding(paddings, paddings, paddings, 0);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(tv);

        // button 1
        Button b1 = new Button(m_AsusMainActivity);
        b1.setText(R.string.DLG_BTN_RATE);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the app's store page by package name; without a handler the exception
                    // is logged and the dialog still closes.
                    m_AsusMainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + m_AsusMainActivity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity to open the store page", e);
                }
                greeting.dismiss();
                // Only the rate button stores -3 as the usage count; the remind button leaves it
                // as it is.
                m_AsusMainActivity.savePrivateData("usagetimes", String.valueOf(-3));
            }
        });
        ll.addView(b1);

        // button 3
        Button b3 = new Button(m_AsusMainActivity);
        b3.setText(R.string.DLG_BTN_REMIND);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greeting.dismiss();
            }
        });
        ll.addView(b3);

        greeting.setContentView(ll);
        greeting.show();
    }

    @SuppressLint("NewApi")
    public void discoverDevice() {
        // The service is initialised before the list is shown, so results can be added to the
        // shared adapter while the dialog is open.
        m_BTservice.BT_init();

        final Dialog discovering = new Dialog(m_AsusMainActivity);
        discovering.setTitle(R.string.MAINMENU_DIALOG_SELECT_DEVICE);

        LinearLayout ll = new LinearLayout(m_AsusMainActivity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(Color.WHITE);

        ListView lv = new ListView(m_AsusMainActivity);
        // The list is one third of the screen height, with an always-visible scrollbar.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, m_AsusMainActivity.getScreenHeight() / 3);
        lv.setLayoutParams(params);
        lv.setScrollbarFadingEnabled(false);
        lv.setAdapter(m_ArrayAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes the shared adapter and is passed to the service as
                // is; the adapter is cleared only after connectDevice runs.
                discovering.dismiss();

                m_BTservice.connectDevice(position);

                m_ArrayAdapter.clear();
            }
        });

        ll.addView(lv);

        LinearLayout sub_ll = new LinearLayout(m_AsusMainActivity);
        sub_ll.setOrientation(LinearLayout.VERTICAL);
        sub_ll.setBackgroundColor(0);
        sub_ll.setPadding(10, 2, 10, 4);
        ll.addView(sub_ll);

        TextView view_neg = (Button) m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice);
        TextView btn_neg = new TextView(m_AsusMainActivity);
        btn_neg.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The bounds are in parent coordinates, and the touch point is shifted by left/top
                // into the same space; this amounts to 0 <= x < width and 0 <= y < height.
                Rect validArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
                    if (validArea.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        v.setBackgroundColor(0xff98D7F6); // highlight the button
                    } else {
                        // cancel highlighting the button
                        v.setBackgroundColor(0xffffffff);
                    }
                } else {
                    v.setBackgroundColor(0xffffffff);
                }
                // Returns false so the view still handles the click after changing the highlight.
                return false;
            }
        });

        btn_neg.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Button) m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice)).getTextSize());
        btn_neg.setTextColor(Color.BLACK);
        btn_neg.setBackgroundColor(Color.WHITE);
        btn_neg.setText(R.string.BTN_CANCEL);
        btn_neg.setGravity(Gravity.CENTER);
        btn_neg.setClickable(true);
        LinearLayout.LayoutParams params_btn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn_neg.setLayoutParams(params_btn);

        btn_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses the dialog, stops discovery and empties both the service's
                // device list and the adapter, so the next search starts empty.
                discovering.dismiss();

                m_BTservice.BT_cancelDiscovery();
                m_BTservice.clearDeviceList();

                m_ArrayAdapter.clear();
            }
        });

        LinearLayout border_neg = new LinearLayout(m_AsusMainActivity);
        border_neg.setBackgroundColor(Color.GRAY);
        border_neg.setPadding(2, 2, 2, 2);
        border_neg.addView(btn_neg);

        String message = m_AsusMainActivity.getString(R.string.MAINMENU_CONNECT_TO);

        TextView divider = new TextView(m_AsusMainActivity);
        divider.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        divider.setBackgroundColor(0x00000000);
        // 4 dp rounded to pixels; e.g. density 2.0 gives 8.5, cut to 8 px.
        divider.setHeight((int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f));
        sub_ll.addView(divider);
        sub_ll.addView(border_neg);

        discovering.setContentView(ll);
        discovering.show();

        // Uses the search button's current height as the cancel button's minimum; this is 0 if
        // that button has not been laid out yet.
        btn_neg.setMinHeight(m_AsusMainActivity.findViewById(R.id.buttonMainMenuSearchDevice).getHeight());
    }

    // Appends a device name to the list shown in the discovery dialog and refreshes it.
    public void addDeviceToList(String device) {
        m_ArrayAdapter.add(device);
        m_ArrayAdapter.notifyDataSetChanged();
    }

    // Stores the spec in the global map under the same id as the new ImageObject, which is then
    // kept in mImgHash.
    public void putImgHashItem(int id, ImageSpec spec) {
        Globals.SPEC_INFO.put(id, spec);
        ImageObject item = new ImageObject(this, id);
        mImgHash.put(id, item);
    }

    @Override
    public void onCtrlCallbackEvent(int oID) {
        ImageObject item = mImgHash.get(oID);
    }

    public void promptDialog(int title, int message) {
        promptDialog(title, message, null);
    }

    // Message text is the string resource plus extraInfo when given. The dialog cannot be
    // cancelled, so only OK closes it. The message view is looked up after show().
    public void promptDialog(int title, int message, String extraInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(m_AsusMainActivity, R.style.RatingDialog));
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        builder.setTitle(title);

        if (extraInfo != null) {
            String tmpStr = m_AsusMainActivity.getString(message);
            builder.setMessage(tmpStr + extraInfo);
        } else {
            builder.setMessage(message);
        }

        builder.setNegativeButton(R.string.BTN_OK, OkClick);
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        // The auto-link mask set before setText makes the new text get URLSpans for web addresses;
        // the block below then turns those spans into WebSpans.
        textView.setAutoLinkMask(Linkify.WEB_URLS);

        {
            String text = textView.getText().toString();
            Spanned html = Html.fromHtml(SERVER_LINK_HTML);
            // replace with a CharSequence uses its string form, so the result is plain text.
            text = text.replace(SERVER_LINK, html);
            textView.setText(text);
        }

        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) textView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);

            style.clearSpans();
            for (URLSpan url : urls) {
                WebSpan mySpan = new WebSpan(url.getURL());
                style.setSpan(mySpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textView.setText(style);
        }
    }

    // Clickable span that logs its stored URL and opens SERVER_LINK in a viewer activity; during
    // automated monkey runs it opens nothing.
    private class WebSpan extends ClickableSpan {

        private String mSpan = "";

        WebSpan(String span) {
            mSpan = span;
        }

        @Override
        public void onClick(View view) {
            Log.e("devtrace", "SERVER_LINK:" + mSpan);
            if (ActivityManager.isUserAMonkey()) {
            } else {
                Intent link = new Intent("android.intent.action.VIEW");
                link.setData(Uri.parse(SERVER_LINK));
                m_AsusMainActivity.startActivity(link);
            }
        }
    }

    // Reads "key_interval" from the bundle, 0 when the bundle is null. Type 3 with an interval
    // under 200 raises the count: counts 1–9 show a toast replacing the last one, count 10 saves
    // "asusnolimit" as "true". A slower gesture resets the count; e.g. 199 counts, 200 resets.
    @Override
    public void onGestureProcess(int gestureType, Bundle bd) {
        long lWndTime = 0;
        if (bd != null) {
            lWndTime = bd.getLong("key_interval");
        }

        switch (gestureType) {
            case 3:
                Log.i(TAG, "onGestureProcess(): " + lWndTime);

                if (lWndTime < 200) {
                    ++mMagicCount;
                    if (mMagicCount < 10) {
                        if (mMagicToast != null) {
                            mMagicToast.cancel();
                        }
                        mMagicToast = Toast.makeText(m_AsusMainActivity, "onDown: " + mMagicCount, Toast.LENGTH_SHORT);
                        mMagicToast.show();
                    }
                    if (mMagicCount == 10) {
                        m_AsusMainActivity.savePrivateData("asusnolimit", "true");
                        if (mMagicToast != null) {
                            mMagicToast.cancel();
                        }
                        Toast.makeText(m_AsusMainActivity, "magic key: no limit to your device!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    mMagicCount = 0;
                }
                break;
            default:
                break;
        }
    }

    public void resetParameters() {
        mMagicCount = 0;
    }

    // Accepts file names starting with "remotelinksetup" in any case, e.g. "RemoteLinkSetup.zip";
    // the directory argument is ignored.
    class DownloadFilter implements FilenameFilter {
        public boolean isRemoteLink(String filename) {
            boolean ret = false;
            Log.i(TAG, "DownloadFilter(): " + filename);

            if (filename.toLowerCase().startsWith("remotelinksetup")) {
                ret = true;
                Log.i(TAG, "*** is RemoteLinkSetup.zip");
            }

            return ret;
        }

        @Override
        public boolean accept(File arg0, String filename) {
            return isRemoteLink(filename);
        }
    }

    // Shows the stored border and button views, skipping whichever is still null.
    public void showQuickConnectBtn() {
        if (mBorder_pos != null)
            mBorder_pos.setVisibility(VISIBLE);
        if (mBtn_pos != null)
            mBtn_pos.setVisibility(VISIBLE);
    }
}
