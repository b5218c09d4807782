/*
 * Gathers app-wide codes for modes, states, menus, messages and media-library views, plus layout
 * sizes and key strings, with static helpers for loading scaled bitmaps and converting between
 * seconds and clock text. Both resizeImage overloads share one scheme: read the image bounds, pick
 * a power-of-two sample size from the limits, then decode again at that size. StrTolongSec reads
 * only the fully zero-padded HH:MM:SS layout.
 */
package com.teltario.remotelink.library;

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

public class Globals
{
	/**
	 * Read once, when the class is first initialized.
	 */
	final static String PHONE_ROOT_PATH = Environment.getExternalStorageDirectory().toString();
	final static String APP_NAME = "RemoteLink";
	final static int MAX_RESOLUTION_16_9_CX = 480;
	final static int MAX_RESOLUTION_16_9_CY = 800;
	/**
	 * 480 * 3 / 4 = 360 in integer arithmetic.
	 */
	final static int USER_PROFILE_PIC_MAX_WIDTH = MAX_RESOLUTION_16_9_CX*3/4;
	final static int CTRL_MODE_MAINMENU = 0;
	final static int CTRL_MODE_TOUCHPAD = 1;
	final static int CTRL_MODE_PPT = 2;
	final static int CTRL_MODE_MEDIA = 3;
	final static int CTRL_MODE_KB = 4;
	final static int CTRL_MODE_TUTORIAL = 10;
	final static int REQUEST_ID_CHOOSER = 0;
	final static int REQUEST_SPEECH_TO_TEXT = 1;
	final static int PPT_NORMAL_MODE = 0;
	final static int PPT_SYNCED_MODE = 1;
	final static int PPT_PAINTING_MODE = 2;
	final static int MC_STATE_DROP = 0;
	final static int MC_STATE_DRAG = 1;
	final static int MC_STATE_CLICK = 2;
	final static int IMGOBJ_STATE_NORMAL = 0;
	final static int IMGOBJ_STATE_CLICK = 1;
	final static int IMGOBJ_STATE_TOGGLE = 2;
	final static int IMGOBJ_STATE_TOGGLE_CLICK = 3;
	final static int IMGOBJ_TYPE_IMAGE = 0; 
	final static int IMGOBJ_TYPE_BUTTON = 1; 
	final static int IMGOBJ_TYPE_TOGGLE = 2; 
	final static int IMGOBJ_TYPE_TOGGLE_BUTTON = 3; 
	final static int IMGOBJ_TYPE_TOUCH_BUTTON = 4;
	final static int IMGOBJ_TYPE_RADIO = 5;
	final static int IMGOBJ_TYPE_2BMP_IMAGE = 6;
	final static int IMGOBJ_TYPE_BUTTON_LIGHTPEN = 7;
	final static int MENU_DISCONNECT = 1;
	final static int MENU_MEDIA_LAUNCH = 7;
	final static int MENU_MEDIA_FULLSCREEN = 6;
	final static int MENU_MEDIA_PLAYLIST = 5;
	final static int MENU_PPT_REFRESH = 4;
	final static int MENU_PPT_LAUNCH = 3;
	final static int MENU_PPT_FULLSCREEN = 2;
	final static int MENU_PPT_PAINTING = 10;
	final static int MENU_KEYBOARD_VOICE = 8;
	final static int MENU_KEYBOARD_BACK = 9;
	/**
	 * These reuse the values 1 and 2 already held by MENU_DISCONNECT and MENU_PPT_FULLSCREEN.
	 */
	final static int MENU_ITEM_ABOUT = 1;
	final static int MENU_ITEM_QUIT = 2;
	final static int MEDIA_NORMAL_MODE = 0;
	final static int MEDIA_LIBRARY_MODE = 1;
	final static int MEDIA_LIBRARY_MUSIC_BY_ARTIST = 1;
	final static int MEDIA_LIBRARY_MUSIC_BY_ALBUM = 2;
	final static int MEDIA_LIBRARY_MUSIC_BY_GENRE = 3;
	final static int MEDIA_LIBRARY_ALL_PLAYLISTS = 0;
	final static int MEDIA_LIBRARY_SPECIFIED_PLAYLIST = 10;
	final static int MEDIA_LIBRARY_DEFAULT_PLAYLIST = 9;
	final static int MEDIA_LIBRARY_CURRENT_PLAYLIST = 101;
	final static int MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ARTIST = 11;
	final static int MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ALBUM = 12;
	final static int MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_GENRE = 13;
	final static int MEDIA_LIBRARY_ALL_VIDEO = 14;
	final static int MEDIA_LIBRARY_ALL_PICTURES = 15;
	final static int MEDIA_LIBRARY_ROOT = 100;
	final static int MEDIA_PLUGIN_FAIL = 3;
	final static int MEDIA_PLUGIN_DISABLE = 2;
	final static int MEDIA_PLAYLIST_NEED_UPDATE = 1;
	final static int IMGOBJ_ID_FINGER_0 = 0; 
	final static int IMGOBJ_ID_FINGER_1 = 1; 
	final static int IMGOBJ_ID_FINGER_2 = 2; 
	final static int IMGOBJ_ID_FINGER_3 = 3; 
	final static int IMGOBJ_ID_FINGER_4 = 4;
	final static int IMGOBJ_ID_MEDIA_LOADER_FME = 5;
	final static int IMGOBJ_ID_LAUNCH_PPT = 6;
	final static int IMGOBJ_ID_LAUNCH_MEDIA = 7;
	final static int IMGOBJ_ID_TP_BTN_LEFT = 8;
	final static int IMGOBJ_ID_TP_BTN_RIGHT = 9;
	final static int IMGOBJ_ID_LAUNCHER_ITEMS_BEGIN = 11;
	final static int IMGOBJ_ID_LAUNCHER_ITEMS_END = 30;
	final static int LAUNCHER_CX = 5;
	final static int LAUNCHER_CY = 4;
	final static int MSG_DRAW_INVALIDATE = 0;
	final static int MSG_SYNC_SLIDE_START = 1;
	final static int MSG_SYNC_SLIDE_PROCESS = 3;
	final static int MSG_SYNC_SLIDE_INDEX = 4;
	final static int MSG_SYNC_SLIDE_END = 2;
	final static int MSG_SYNC_PLAYLIST_MAX = -1;
	/**
	 * Ids from 0xFF00 (65280) up are offsets from this base, distinct from the slide-sync ids 0 to
	 * 4; the offsets below cover 1 to 0xF once each, declared out of numeric order.
	 */
	final static int MSG_SYNC_PLAYLIST_START = 0xFF00;
	final static int MSG_SYNC_PLAYLIST_PROCESS = MSG_SYNC_PLAYLIST_START + 2;
	final static int MSG_MEDIA_INFO = MSG_SYNC_PLAYLIST_START + 5;
	final static int MSG_SYNC_PLAYLIST_END = MSG_SYNC_PLAYLIST_START + 1;
	final static int MSG_MEDIA_LIST_ONLICK = MSG_SYNC_PLAYLIST_START + 6;
	final static int MSG_UPDATE_PLAYLIST = MSG_SYNC_PLAYLIST_START + 3;
	final static int MSG_CLEAR_PLAYLIST = MSG_SYNC_PLAYLIST_START + 4;
	final static int MSG_MEDIA_SYNC_DIR = MSG_SYNC_PLAYLIST_START + 7;
	final static int MSG_SYNC_DIR_START = MSG_SYNC_PLAYLIST_START + 8;
	final static int MSG_SYNC_DIR_END = MSG_SYNC_PLAYLIST_START + 0xB;
	final static int MSG_SYNC_DIR_PROCESS = MSG_SYNC_PLAYLIST_START + 9;
	final static int MSG_SYNC_COVER_PROCESS = MSG_SYNC_PLAYLIST_START + 0xA;
	final static int MSG_MEDIA_PLUGIN_ENABLE = MSG_SYNC_PLAYLIST_START + 0xC;
	final static int MSG_SYNC_PPT_NOTES_START = MSG_SYNC_PLAYLIST_START + 0xD;
	final static int MSG_SYNC_PPT_NOTES_END = MSG_SYNC_PLAYLIST_START + 0xF;
	final static int MSG_SYNC_PPT_NOTES_PROCESS = MSG_SYNC_PLAYLIST_START + 0xE;  
	/**
	 * Several values differ from what the names suggest: MSG_DIR holds "dirty" and MSG_KEY holds
	 * "song".
	 */
	final static String MSG_IDX = "index";
	final static String MSG_POS = "pos";
	final static String MSG_LOP = "loop";
	final static String MSG_DIR = "dirty";
	final static String MSG_SHU = "shuffle";
	final static String MSG_MUT = "mute";
	final static String MSG_VOL = "volume";
	final static String MSG_DUR = "duration";
	final static String MSG_KEY = "song";
	final static int MSG_MENU_ITEM = 0xFFFF00;
	final static int MEDIA_LOADER_SECTORS = 1000;
	final static int MEDIA_LOADER_WIDTH_M = 1;
	/**
	 * 1 * 20 = 20; the extended height below doubles it to 40.
	 */
	final static int MEDIA_LOADER_WIDTH_FE = MEDIA_LOADER_WIDTH_M * 20;
	final static int MEDIA_LOADER_EXTENED_HEIGHT = MEDIA_LOADER_WIDTH_FE * 2;
	final static boolean ACTION_BAR_IS_OVERLAPPED = true;
	final static boolean SHOW_ACTION_BAR_IN_MAIN_MENU = false;
	final static boolean SHOW_ACTION_BAR_IN_FUNCTION = true;
	final static boolean SHOW_STATUS_BAR_IN_MAIN_MENU = true;
	final static boolean SHOW_STATUS_BAR_IN_FUNCTION = false;
	final static boolean DS_FILE_BY_CUSTOM_UI = true;
	final static int CTRL_CLS_TOUCH_IMG_VIEW = 0;
	final static int CTRL_CLS_VOLUME_WHEEL = 1;
	final static int CTRL_CLS_CANVAS_IMG_VIEW = 2;
    /**
     * Mutable map shared by every caller for the life of the process; it starts empty and nothing
     * in this class adds entries.
     */
    public static HashMap<Integer, ImageSpec> SPEC_INFO = new HashMap<Integer, ImageSpec>();
	
    // Decodes the image, halving it until it fits within cx/cy (0 means no limit)
    public static Bitmap resizeImage(int cx, int cy, Context context, Uri uriImage)
	{
		Bitmap bmpScaled = null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Bounds-only decode fills outWidth and outHeight without allocating pixels; it consumes
		// the stream, so the image is opened a second time below.
		opt.inJustDecodeBounds = true;
		try
		{
			InputStream in = context.getContentResolver().openInputStream(uriImage);
			BitmapFactory.decodeStream(in, null, opt);
			if (in != null) in.close();

			int width = opt.outWidth;
			int height = opt.outHeight;
			int scale = 1;
			// Halving continues only while every nonzero limit is exceeded, so it stops once
			// either side fits. Example: 1600x1200 with limits 106x80 goes 800x600, 400x300,
			// 200x150, 100x75, where width 100 no longer exceeds 106, giving scale 16. Both limits
			// 0 keep scale 1.
			if (cx != 0 || cy != 0)
			{
				while (true)
				{
					if ((cx == 0 || width > cx) && (cy == 0 || height > cy))
					{
						width /= 2;
						height /= 2;
						scale *= 2;
					}
					else
					{
						break;
					}
				}
			}

			opt = new BitmapFactory.Options();
			// Fresh options drop the bounds-only flag; scale is always a power of two, so each
			// side decodes at about 1/scale.
			opt.inSampleSize = scale;
			in = context.getContentResolver().openInputStream(uriImage);
			bmpScaled = BitmapFactory.decodeStream(in, null, opt);
			if (in != null) in.close();
		}
		catch (IOException e)
		{
			// An open or close failure, including FileNotFoundException, is printed and null is
			// returned; decodeStream also returns null for data it cannot decode.
			e.printStackTrace();
		}

		return bmpScaled;
	}

	/**
	 * Same two-pass scheme as the Uri overload; a missing path makes the FileInputStream
	 * constructor throw FileNotFoundException, so null is returned.
	 */
	public static Bitmap resizeImage(int cx, int cy, String pathImage)
	{
		Bitmap bmpScaled = null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		try
		{
			FileInputStream in = new FileInputStream(pathImage);
			BitmapFactory.decodeStream(in, null, opt);
			in.close();

			int width = opt.outWidth;
			int height = opt.outHeight;
			int scale = 1;
			if (cx != 0 || cy != 0)
			{
				while (true)
				{
					if ((cx == 0 || width > cx) && (cy == 0 || height > cy))
					{
						width /= 2;
						height /= 2;
						scale *= 2;
					}
					else
					{
						break;
					}
				}
			}

			opt = new BitmapFactory.Options();
			opt.inSampleSize = scale;
			in = new FileInputStream(pathImage);
			bmpScaled = BitmapFactory.decodeStream(in, null, opt);
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return bmpScaled;
	}
	/**
	 * Formats seconds as HH:MM:SS; with zero hours the hour field and its colon become three
	 * spaces, keeping eight characters. Example: 3725 gives hr 1, min 2, sec 5 and "01:02:05"; 125
	 * gives "   02:05". Hours of 100 or more widen the field.
	 */
	public static String longSecToStr(long longSec)
	{
		int hr = (int)Math.floor(longSec / (double)3600);
		int min = (int)Math.floor((longSec % 3600) / (double)60);
		// Subtracting whole hours and minutes leaves longSec % 60 for nonnegative input.
		int sec = (int)(longSec - hr * 3600 - min * 60);
		String text = String.format("%02d:%02d:%02d", hr, min, sec);
		if (hr == 0)
		{
			text = "   " + text.substring(3);
		}
		Log.w("ninepin", "longSecToStr: hr=" + hr + ", min=" + min + ", sec=" + sec);
		Log.w("ninepin", "longSecToStr: longSec=" + longSec + ", string=" + text);

		return text;
	}

	/**
	 * Parses fixed positions 0-1, 3-4 and 6-7, so text needs at least eight characters; "01:02:05"
	 * gives 3600 + 120 + 5 = 3725. Integer.parseInt throws NumberFormatException on a non-digit
	 * field, such as the space-padded hours longSecToStr writes for zero hours.
	 */
	public static long StrTolongSec(String text)
	{
		long longSec = 0;
		longSec += Integer.parseInt(text.substring(0, 2)) * 3600;
		longSec += Integer.parseInt(text.substring(3, 5)) * 60;
		longSec += Integer.parseInt(text.substring(6, 8));

		return longSec;
	}
}
