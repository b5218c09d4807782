/*
 * Holds the app's shared integer codes, string keys and flags, plus a few static helpers used
 * across the program. The codes cover modes, image-object types, states and ids, handler messages,
 * menu items and media-library views. The string keys cover bundle extras, wear message paths and
 * preferences. The helpers are two resizeImage overloads and a pair of converters between a second
 * count and an "hh:mm:ss" string. The only mutable shared state is SPEC_INFO; PHONE_ROOT_PATH is
 * fixed when the class loads.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unused")
public class Globals {
	/**
	 * Each group of int codes below is numbered on its own, so the same value, such as 0, recurs
	 * across groups. A code only has meaning within the group it was read with.
	 */
	static final int MEDIA_NORMAL_MODE = 0;
	static final int MEDIA_PLAYLIST_NEED_UPDATE = 1;
	static final int MEDIA_PLUGIN_DISABLE = 2;
	static final int MEDIA_PLUGIN_FAIL = 3;
	static final int PPT_NORMAL_MODE = 0;
	static final int PPT_SYNCED_MODE = 1;
	static final int PPT_PAINTING_MODE = 2;
	static final int MC_STATE_DROP = 0;
	static final int MC_STATE_DRAG = 1;
	static final int MC_STATE_CLICK = 2;
	static final int CTRL_CLS_TOUCH_IMG_VIEW = 0;
	static final int CTRL_CLS_VOLUME_WHEEL = 1;
	static final int CTRL_CLS_CANVAS_IMG_VIEW = 2;
	static final int IMGOBJ_TYPE_IMAGE = 0;
	static final int IMGOBJ_TYPE_BUTTON = 1;
	static final int IMGOBJ_TYPE_TOGGLE = 2;
	static final int IMGOBJ_TYPE_TOGGLE_BUTTON = 3;
	static final int IMGOBJ_TYPE_TOUCH_BUTTON = 4;
	static final int IMGOBJ_TYPE_RADIO = 5;
	static final int IMGOBJ_TYPE_2BMP_IMAGE = 6;
	static final int IMGOBJ_TYPE_BUTTON_LIGHTPEN = 7;
	static final int IMGOBJ_STATE_NORMAL = 0;
	static final int IMGOBJ_STATE_CLICK = 1;
	static final int IMGOBJ_STATE_TOGGLE = 2;
	static final int IMGOBJ_STATE_TOGGLE_CLICK = 3;
	/**
	 * Ids 0 to 9 are fixed objects. The launcher range 11 to 30 holds 20 ids, the same count as
	 * LAUNCHER_CX times LAUNCHER_CY (5 × 4).
	 */
	static final int IMGOBJ_ID_FINGER_0 = 0;
	static final int IMGOBJ_ID_FINGER_1 = 1;
	static final int IMGOBJ_ID_FINGER_2 = 2;
	static final int IMGOBJ_ID_FINGER_3 = 3;
	static final int IMGOBJ_ID_FINGER_4 = 4;	
	static final int IMGOBJ_ID_MEDIA_LOADER_FME = 5;
	static final int IMGOBJ_ID_LAUNCH_PPT = 6;
	static final int IMGOBJ_ID_LAUNCH_MEDIA = 7;
	static final int IMGOBJ_ID_TP_BTN_LEFT = 8;
	static final int IMGOBJ_ID_TP_BTN_RIGHT = 9;	
	static final int IMGOBJ_ID_LAUNCHER_ITEMS_BEGIN = 11;
	static final int IMGOBJ_ID_LAUNCHER_ITEMS_END = 30;

	static final int CTRL_MODE_MAINMENU = 0;
	static final int CTRL_MODE_TOUCHPAD = 1;
	static final int CTRL_MODE_PPT = 2;
	static final int CTRL_MODE_MEDIA = 3;
	static final int CTRL_MODE_KB = 4;
	/**
	 * Tutorial and power-control modes sit at 10 and 11, apart from the 0 to 4 run, so a check for
	 * "mode below 5" excludes them.
	 */
	static final int CTRL_MODE_TUTORIAL = 10;
	
	static final int CTRL_MODE_POWCONTROL = 11;
	
	static final int LAUNCHER_CX = 5;
	static final int LAUNCHER_CY = 4;
	static final int MEDIA_LOADER_EXTENED_HEIGHT = 40;
	static final int MEDIA_LOADER_WIDTH_FE = 20;
	static final int MEDIA_LOADER_WIDTH_M = 1;
	static final int MEDIA_LOADER_SECTORS = 1000;
	static final int MAX_RESOLUTION_16_9_CX = 480;
	static final int MAX_RESOLUTION_16_9_CY = 800;	
	/**
	 * The two connection types are distinct single bits (0x100 and 0x200).
	 */
	static final int CONNECTION_BLUETOOTH = 0x200;
	static final int CONNECTION_WIFI = 0x100;
	static final int REQUEST_ID_CHOOSER = 0;
	static final int REQUEST_SPEECH_TO_TEXT = 1;
	/**
	 * These 0x0000FFxx codes are declared out of numeric order; for example 0xFF02 comes after
	 * 0xFF04. Check the hex values, not their position, before picking a new code.
	 */
	static final int MSG_SYNC_PLAYLIST_START = 0x0000FF00;
	static final int MSG_SYNC_PLAYLIST_END = 0x0000FF01;
	static final int MSG_UPDATE_PLAYLIST = 0x0000FF03;
	static final int MSG_CLEAR_PLAYLIST = 0x0000FF04;
	static final int MSG_SYNC_PLAYLIST_PROCESS = 0x0000FF02;
	static final int MSG_MENU_ITEM = 0x00FFFF00;
	static final int MSG_MAINMENU_SET = 0x6;
	static final int MSG_MEDIA_SYNC_DIR = 0x0000FF07;
	static final int MSG_SYNC_DIR_START = 0x0000FF08;
	static final int MSG_SYNC_DIR_PROCESS = 0x0000FF09;
	static final int MSG_SYNC_COVER_PROCESS= 0x0000FF0A;
	static final int MSG_SYNC_DIR_END = 0x0000FF0B;
	static final int MSG_MEDIA_PLUGIN_ENABLE= 0x0000FF0C;
	static final int MSG_MEDIA_LIST_ONLICK= 0x0000FF06;

	/**
	 * The MESSAGE_* handler codes live in their own 161 to 165 range, away from the 0xFFxx sync
	 * codes.
	 */
	public static final int MESSAGE_TOAST = 165;	
	static final int MEDIA_LIBRARY_ROOT = 100;
	static final int MEDIA_LIBRARY_CURRENT_PLAYLIST = 100+1;	
		
	static final int MEDIA_LIBRARY_MODE = 1;	
	/**
	 * Each "specified" view is its general view plus 10: artist 1 becomes 11, album 2 becomes 12,
	 * genre 3 becomes 13. All playlists 0 pairs with the specified playlist 10.
	 */
	static final int MEDIA_LIBRARY_ALL_PLAYLISTS = 0;
	static final int MEDIA_LIBRARY_MUSIC_BY_ARTIST = 1;
	static final int MEDIA_LIBRARY_MUSIC_BY_ALBUM = 2;
	static final int MEDIA_LIBRARY_MUSIC_BY_GENRE = 3;
	static final int MEDIA_LIBRARY_ALL_VIDEO = 14;
	static final int MEDIA_LIBRARY_ALL_PICTURES = 15;
	static final int MEDIA_LIBRARY_SPECIFIED_PLAYLIST = 10;
	static final int MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ARTIST = 11;
	static final int MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ALBUM = 12;
	static final int MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_GENRE = 13;
	static final int MEDIA_LIBRARY_DEFAULT_PLAYLIST = 9;	

	/**
	 * Bundle keys for media state values; a sender and a receiver must use the same constant.
	 */
	static final String MSG_KEY = "song";
	static final String MSG_IDX = "index";
	static final String MSG_DUR = "duration";
	static final String MSG_DIR = "dirty";
	static final String MSG_POS = "pos";
	static final String MSG_VOL = "volume";
	static final String MSG_LOP = "loop";
	static final String MSG_SHU = "shuffle";
	static final String MSG_MUT = "mute";
	static final String MSG_IS_ASUS = "/is-asus:";

	/**
	 * Path-style strings beginning with "/" for messages exchanged with the wearable side.
	 */
	static final String MSG_WEAR_PPT_PAGE = "/page:";
	static final String MSG_WEAR_PPT_NEXT = "/ppt-next";
	static final String MSG_WEAR_PPT_PREV = "/ppt-prev";
	static final String MSG_WEAR_CONNECTED = "/connected";
	static final String MSG_WEAR_DISCONNECTED = "/disconnected";
	static final String MSG_WEAR_EXIT_ACTIVITY = "/exit-activity";
	static final String MSG_WEAR_START_ACTIVITY = "/start-activity";
	static final String MSG_PPT_GET_PAGE_INFO = "/get-page-info";

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	public static final int MESSAGE_STATE_CHANGE = 161;
	public static final int MESSAGE_READ = 162;
	public static final int MESSAGE_WRITE = 163;
	public static final int MESSAGE_DEVICE_NAME = 164;

	static final int MENU_DISCONNECT = 1;
	static final int MENU_PPT_FULLSCREEN = 2;
	static final int MENU_PPT_LAUNCH = 3;
	static final int MENU_PPT_REFRESH = 4;
	static final int MENU_MEDIA_PLAYLIST = 5;
	static final int MENU_MEDIA_FULLSCREEN = 6;
	static final int MENU_MEDIA_LAUNCH = 7;
	static final int MENU_KEYBOARD_VOICE = 8;
	static final int MENU_KEYBOARD_BACK = 9;	
	static final int MENU_PPT_PAINTING = 10;
	static final int MENU_PPT_PAINTING_CANCEL = 11;
	static final int MENU_PPT_PAINTING_SAVE = 12;
	static final int MENU_RATE_APP = 13;
	static final int ADVERTISEMENT_REMOVE = 14;
	static final int MENU_SCREEN_DIM_TIMEOUT = 15;
	static final int MENU_SHARE = 16;
	static final int MENU_SCREEN_FILTER = 17;	
	static final int MENU_TOUCHPAD_ZOOMBAR = 18;
	static final int MENU_TOUCHPAD_KEYBOARD = 19;
	static final int MENU_MAINMENU_SUGGESTION = 20;
	static final int MENU_MAINMENU_HELP = 21;	
	static final int MENU_MAINMENU_ABOUT = 22;	
	static final int MENU_MAINMENU_FAQ = 23;	
	static final int MENU_PPT_SHOPPING = 24;	
	static final int MENU_RECOMMENDED_APPS = 25;		
	/**
	 * MENU_ITEM_ABOUT and MENU_ITEM_QUIT reuse 1 and 2, the same values as MENU_DISCONNECT and
	 * MENU_PPT_FULLSCREEN, so the two sets must not be handled in one switch.
	 */
	static final int MENU_ITEM_ABOUT = 1;	
	static final int MENU_ITEM_QUIT = 2;		
	
	static final String APP_NAME = "RemoteLink";
	static final int MSG_SYNC_SINGLESLIDE_PROCESS = 0x00000005;
	static final int MSG_SYNC_SLIDE_INDEX = 0x00000004;
	static final int MSG_SYNC_SLIDE_START = 0x00000001;
	static final int MSG_SYNC_SLIDE_PROCESS = 0x00000003;
	static final int MSG_SYNC_SLIDE_END = 0x00000002;
	/**
	 * As Java ints these are -1 (0xffffffff) and -2 (0xfffffffe). MSG_SYNC_PLAYLIST_MAX below is
	 * also -1.
	 */
	static final int MSG_SYNC_SLIDE_FAILED_STOPTHREAD = 0xffffffff;
	static final int MSG_SYNC_SLIDE_FAILED_DISCONNECT = 0xfffffffe;
	static final int MSG_MEDIA_INFO = 0x0000FF05;
	static final int MSG_SYNC_PLAYLIST_MAX = 0xffffffff;
	static final int MSG_SYNC_PPT_NOTES_START = 0x0000FF0D;
	static final int MSG_SYNC_PPT_NOTES_PROCESS = 0x0000FF0E;
	static final int MSG_SYNC_PPT_NOTES_END = 0x0000FF0F;
	static final int MSG_PPT_DISMISS_DIALOG = 0x0000FF11;
	static final int MSG_PPT_GET_INFO_DONE = 0x0000FF12;
    static final int MSG_PPT_CLEAR_IMAGE = 0x0000FF13;    
	static final int MSG_PPT_CLEAR_IMAGE_PAINT = 0x0000FF14;
	static final int MSG_START_WEAR_PPT = 0x0000FF10;	
	static final int MSG_PPT_SHOW_RECONNECT_DIALOG = 0x0000FF15;
	static final int MSG_DRAW_INVALIDATE = 0x00000000;	
	
	static final boolean SHOW_ACTION_BAR_IN_FUNCTION = true;
	static final boolean SHOW_ACTION_BAR_IN_MAIN_MENU = false;

	static final boolean SHOW_STATUS_BAR_IN_FUNCTION = false;
	static final boolean SHOW_STATUS_BAR_IN_MAIN_MENU = true;
	static final int USER_PROFILE_PIC_MAX_WIDTH = 360;
    static final boolean DS_FILE_BY_CUSTOM_UI = true;
    /**
     * Evaluated once at class initialization, so it keeps the external storage path as it was at
     * that moment.
     */
    static final String PHONE_ROOT_PATH = Environment.getExternalStorageDirectory().toString();
    static final String PREF_KEY_MAGIC_PPT_PAINT= "pptpaintmode";
	static final String PREF_KEY_MAGIC_ASUS_UNIT= "asusnolimit";
	static final String PREF_KEY_IS_ASUS_UNIT = "is-asus";
	static final String PREF_KEY_MAGIC_HEADER = "asushit:";

	static final boolean ACTION_BAR_IS_OVERLAPPED = true;
	/**
	 * Starts empty and is a plain HashMap, so access from more than one thread needs outside
	 * locking.
	 */
	public static HashMap<Integer, ImageSpec> SPEC_INFO = new HashMap<Integer, ImageSpec>();

    /**
     * Decodes in two passes: bounds first, then pixels with a power-of-two sample size. A limit of
     * 0 means no limit on that side, and with both at 0 the image decodes at full size. Returns
     * null if the first open or read throws IOException, and also if the second pass fails.
     */
    static public Bitmap resizeImage( int with, int height, Context context, Uri uriImage )
    {   
		Bitmap bmpScaled = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight and returns
		// no bitmap, so the size is known before any pixels are allocated.
		opt.inJustDecodeBounds = true;        
        try{			
            InputStream in = context.getContentResolver().openInputStream(uriImage);
            // The stream is closed in finally and is used up by this pass, which is why the second
            // pass opens a new one.
            try { BitmapFactory.decodeStream(in, null, opt); } finally { if (in != null) in.close(); }
        } catch(IOException e){
            e.printStackTrace();
            return bmpScaled;
        }

		// If the bounds pass cannot read the image, BitmapFactory leaves these at -1. The loop
		// test then fails at once and the sample size stays 1.
		final int height0 = opt.outHeight;
		final int width0 = opt.outWidth;
		int sampeSize = 1;
		// Example: a 4000×3000 image with limits 1000×1000 gives 2, then 4, and stops when 4000/4
		// = 1000 is not above 1000. The image decodes near 1000×750. The loop stops as soon as
		// either side fits: 4000×1500 with limits 1000×2000 keeps sample size 1.
		if ( with != 0 || height != 0 ) {
			// keep halving while both dimensions still exceed their limits
			while ((with == 0 || width0 / sampeSize > with) && (height == 0 || height0 / sampeSize > height))
			    sampeSize *= 2;
		}
		BitmapFactory.Options opt1 = new BitmapFactory.Options();
		// Only this option is set on the second pass, so pixels use the decoder's default config.
		opt1.inSampleSize = sampeSize;
		try {
			InputStream in = context.getContentResolver().openInputStream(uriImage);
			try { bmpScaled = BitmapFactory.decodeStream(in, null, opt1); } finally { if (in != null) in.close(); }
		} catch(IOException e) {
			e.printStackTrace();
		}

        return bmpScaled;
    }    

    /**
     * Same two-pass algorithm for a file path. A missing file throws FileNotFoundException, an
     * IOException, so the method returns null. The stream needs no null check because the
     * constructor either returns one or throws.
     */
    static public Bitmap resizeImage( int with, int height, String pathImage )
    {   
		Bitmap bmpScaled = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
        try{
            FileInputStream in = new FileInputStream(pathImage);
            try { BitmapFactory.decodeStream(in, null, opt); } finally { in.close(); }
        } catch(IOException e){
            e.printStackTrace();
            return bmpScaled;
        }

		final int height0 = opt.outHeight;
		final int width0 = opt.outWidth;
		int sampeSize = 1;
		if ( with != 0 || height != 0 ) {
			// keep halving while both dimensions still exceed their limits
			while ((with == 0 || width0 / sampeSize > with) && (height == 0 || height0 / sampeSize > height))
			    sampeSize *= 2;
		}
		BitmapFactory.Options opt1 = new BitmapFactory.Options();
		opt1.inSampleSize = sampeSize;
		try {
			FileInputStream in = new FileInputStream(pathImage);
			try { bmpScaled = BitmapFactory.decodeStream(in, null, opt1); } finally { in.close(); }
		} catch(IOException e) {
			e.printStackTrace();
		}

        return bmpScaled;
	}

    /**
     * Splits a second count into hours, minutes and seconds. Example: 3725 gives hr 1, min 2, sec
     * 5 and "01:02:05". Hours of 100 or more widen the first field beyond two digits. Each call
     * writes two warning-level log lines.
     */
    public static String longSecToStr(long longSec) {
    	int hr = (int)Math.floor(longSec / 3600.0);
    	int min = (int)Math.floor( (longSec % 3600) / 60.0);
    	// Seconds are the remainder after removing whole hours and minutes, e.g. 3725 - 3600 - 120
    	// = 5.
    	int sec = (int)(longSec - hr*3600 - min*60);

    	String str = String.format(Locale.US, "%02d:%02d:%02d", hr, min, sec);
    	if (hr == 0)
    		str = "   "+str.substring(3);
    	Log.w("ninepin", "longSecToStr: hr=" + hr + ", min=" + min + ", sec=" + sec);
    	Log.w("ninepin", "longSecToStr: longSec=" + longSec + ", string=" + str);
    	return str;
    }
	
    /**
     * Reads hours, minutes and seconds at the fixed offsets 0, 3 and 6 of an "hh:mm:ss" layout.
     * Each field is read only when the string is longer than 3, 6 or 7 characters. A non-digit in
     * a field that is read makes Integer.parseInt throw.
     */
    public static long StrTolongSec( String str) {
    	// Example: "01:02:05" has length 8, so all three fields are read: 1×3600 + 2×60 + 5 =
    	// 3725, the inverse of longSecToStr for that value.
    	long longSec = 0;
    	if ( str.length() > 3 )
    		longSec += Integer.parseInt(str.substring(0, 2))*3600;
    	if ( str.length() > 6 )
    		longSec += Integer.parseInt(str.substring(3, 5))*60;
    	// The seconds field is substring(6, 8), so this branch needs at least 8 characters. A
    	// 7-character string passes the minutes check but skips seconds.
    	if ( str.length() > 7 )
    		longSec += Integer.parseInt(str.substring(6, 8));
    	return longSec;
    }
};
