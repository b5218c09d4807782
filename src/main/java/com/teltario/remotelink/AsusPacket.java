/*
 * Builds fixed-size, little-endian binary packets for a remote-control link, sends them, and runs
 * the worker threads that read the replies. A caller fills one payload object through a set...Data
 * method. Each set...Packet method then sends an 8-byte header with status START, followed by the
 * full packet (header plus payload) with status STOP or PROCESS. A mode/status state machine in
 * setHeaderData, setCurrentMode and setCurrentStatus guards each exchange. buildAndSendPacket
 * serializes into reused buffers through DataTypeToBytes and hands them to the service's BT_send.
 * The inner threads poll media state, repeat control commands, and pull chunked slides, playlists,
 * covers, icons and notes through BT_receive, acknowledge each chunk through a second instance,
 * and post results to views as Message objects.
 */
package com.teltario.remotelink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance serves the one payload type chosen in its constructor. Only that payload object
 * and a packet buffer of matching size are allocated, so the other set...Data calls do nothing.
 * buildAndSendPacket must be called with that type or PAYLOAD_TYPE_HEADER, because it dereferences
 * the matching payload object and fills m_byPacketToBytes. Worker threads build extra instances,
 * such as TRANSFER_ACK ones, so their acknowledgements run through a separate mode/status pair and
 * do not disturb the outer exchange.
 */
@SuppressLint("NewApi")
public class AsusPacket {	

	private static final String TAG = "@@@ AsusPacket";
	private static final boolean DEBUG = true;		// for debugging 
	
	// payload type for sender
	public static final int PAYLOAD_TYPE_NONE             	= -1;
	/**
	 * These values go out as the first header byte and are also stored in m_iCurrentMode.
	 * PAYLOAD_TYPE_NONE serves only as the starting value of the threads' byType fields.
	 * PAYLOAD_TYPE_HEADER (99) is not a packet kind; it tells buildAndSendPacket to send the
	 * 8-byte header alone.
	 */
	public static final int PAYLOAD_TYPE_TOUCHPAD          	=  0;
	public static final int PAYLOAD_TYPE_FILE_TRANSFER     	=  1;
	public static final int PAYLOAD_TYPE_USER_INFO			=  2;
	public static final int PAYLOAD_TYPE_CONTROL_INFO 		=  3;
	public static final int PAYLOAD_TYPE_KEYBOARD_INFO 		=  4;
	public static final int PAYLOAD_TYPE_SPOTLIGHT 			=  5;
	public static final int PAYLOAD_TYPE_PASSWORD 			=  6;
	public static final int PAYLOAD_TYPE_GESTURE 			=  7;
	public static final int PAYLOAD_TYPE_LAUNCH_CMD 		=  8;
	public static final int PAYLOAD_TYPE_LAUNCH_ICON 		=  9;
	public static final int PAYLOAD_TYPE_SYNC_SLIDE 		= 10;
	public static final int PAYLOAD_TYPE_TRANSFER_ACK 		= 12;
	public static final int PAYLOAD_TYPE_MEDIA_SYNC_DIR 	= 13;
	public static final int PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST = 14;
	public static final int PAYLOAD_TYPE_MEDIA_PLAY_ITEM 	= 15;
	public static final int PAYLOAD_TYPE_PPT_HIGHLIGH_INFO 	= 16;
	public static final int PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW 	= 17;
	public static final int PAYLOAD_TYPE_PPT_OPEN_FILE 		= 18;
	public static final int PAYLOAD_TYPE_HEADER 	        = 99;
	
	// header status for sender
	public static final byte HEADER_STATUS_START        	= 0;
	/**
	 * setCurrentStatus and setCurrentMode compare these statuses numerically, in the order START 0
	 * < PROCESS 1 < STOP 2 < CANCEL 3 < SYNC 4. Any status of STOP or above counts as idle, which
	 * lets a new mode be taken, so new values must keep this ordering.
	 */
	public static final byte HEADER_STATUS_PROCESS        	= 1;
	public static final byte HEADER_STATUS_STOP          	= 2;
	public static final byte HEADER_STATUS_CANCEL   		= 3;
	public static final byte HEADER_STATUS_SYNC   			= 4;
	
	/**
	 * Private file of icon names, each followed by a comma. LaunchThread.getIconList reads it,
	 * updateIconList appends to it, and replaceIconList rewrites it after a delete.
	 */
	public static final String ICON_LIST_FILE = "icon_list";
	/**
	 * Static and shared by all instances. Every constructor call resets it to the cache dir plus
	 * "/RemoteLink/save_ppt", and it stays null until the first instance exists. writeSlideFile
	 * stores ppt<idx>.jpg files here.
	 */
	public static String PTT_SLIDE_FOLDER = null;
	
    // DATA TYPE size for sender
	private static final int DATA_TYPE_LENGTH_BYTE	= 1;
	/**
	 * These are the widths returned by the getDataTypeLen overloads. DataTypeToBytes switches on
	 * them, so 1, 2 and 4 bytes are the only field widths the serializers can emit.
	 */
	private static final int DATA_TYPE_LENGTH_SHORT = 2;
	private static final int DATA_TYPE_LENGTH_INT 	= 4;
	
	// thread flow control
	private static final int THREAD_READ_SLEEP_MS = 200;	// ms
	/**
	 * Pauses in milliseconds: ReadThread waits THREAD_READ_SLEEP_MS between play-info polls, and
	 * RepeatThread waits THREAD_REPEAT_SLEEP_MS between repeated control packets.
	 */
	private static final int THREAD_REPEAT_SLEEP_MS = 100;	// ms	
	private static boolean m_bAtomicExe = false;
	/**
	 * Static, so pauseThreadByPlaylist on any instance pauses the ReadThread of every instance.
	 * ReadThread checks it together with its own bPauseControl flag.
	 */
	private static boolean m_bPausePlaylist = false;
	
	/**
	 * One touch point as TouchToBytes writes it: tag (1 byte), status (1), x (4), y (4), which
	 * gives iBytes = 10.
	 */
	public class Payload_Point {
		static final int iBytes = 10;

		byte  byTagId;
		byte  byStatus;
		int   loRawX;
		int   loRawY;

		public Payload_Point() {
		}

		public void setData (byte tagId, byte status, int rawX, int rawY, byte pressure) {
			byTagId    = tagId;
			byStatus   = status;
			loRawX     = rawX;
			loRawY	   = rawY;
		}
	}

	/**
	 * iBytes 43 = 4 points × 10 bytes + a 2-byte point count + a 1-byte button code. TouchToBytes
	 * writes all four point slots whatever shPointNum holds, so stale points stay in the packet
	 * until overwritten.
	 */
	public class Payload_Touch {

		static final	int MAX_TOUCH_POINT_NUM	= 4;
		static final	int	iBytes  = 43;

		// LR Button
		static final	int BTN_NONE			= 0;
		static final	int BTN_L_DOWN			= 1;
		static final	int BTN_L_UP			= 2;
		static final	int BTN_R_DOWN			= 3;
		static final	int BTN_R_UP			= 4;
		static final	int BTN_L_DOWN_ONLY   	= 5;
		static final	int BTN_L_UP_ONLY   	= 6;
		static final	int BTN_FAKE_SCROLL		= 99;

		/**
		 * Filled by the constructor, so setPointData can index the array directly; its pointID
		 * must therefore be 0 to 3.
		 */
		Payload_Point[] points = new Payload_Point[MAX_TOUCH_POINT_NUM];
		short  	shPointNum  	= 0;
		byte	byLRbutton		= 0;


		public Payload_Touch() {
			for (int i = 0; i < MAX_TOUCH_POINT_NUM; i++)
			{
				points[i] = new Payload_Point();
			}
		}

		public void setData (byte pointNum, byte LRbutton) {

			shPointNum  	= (short)pointNum;
			byLRbutton		= LRbutton;
		}
	}

	/**
	 * iBytes 130 = mode byte + picture flag byte + 128-byte name buffer.
	 */
	public class Payload_UserInfo {

		static final	int MAX_BUFFER_SIZE = 128;
		static final	int iBytes  = 2+MAX_BUFFER_SIZE;

		static final	byte CM_SMART_GESTURE_PLUS       = 0;
		static final	byte CM_LOGIN					 = 1;

		byte 	byMode 			 = 0;
		byte 	byPictureExist   = 0;
		byte[]  byUserName       = new byte[MAX_BUFFER_SIZE];

		public Payload_UserInfo() {
		}

		/**
		 * Zero-filling first stops a shorter name from keeping the tail of a longer earlier one. A
		 * sourceData longer than 128 bytes makes arraycopy throw IndexOutOfBoundsException.
		 */
		public void setData (byte mode, byte pictureExist, byte[] sourceData) {

			byMode 	= mode;
			byPictureExist = pictureExist;
			Arrays.fill(byUserName, (byte)0);
			System.arraycopy(sourceData, 0, byUserName, 0, sourceData.length);
		}
	}

	/**
	 * iBytes 962 = 2-byte percent + 960 bytes of data. FileTransferToBytes copies only the
	 * caller's length of byBinary into the packet.
	 */
	public class Payload_FileTransfer {

		static final	int MAX_BUFFER_SIZE = 960;
		static final	int iBytes  = 2+MAX_BUFFER_SIZE;

		short	shPercent  	= 0;
		byte[]  byBinary 	= new byte[MAX_BUFFER_SIZE];

		public Payload_FileTransfer() {
		}

		/**
		 * Clears byBinary, then copies the source. The source must be at most 960 bytes, or
		 * arraycopy throws.
		 */
		public void setData (short percent, byte[] sourceData) {
			shPercent = percent;
			Arrays.fill(byBinary, (byte)0);
			System.arraycopy(sourceData, 0, byBinary, 0, sourceData.length);
		}
	}

	/**
	 * iBytes 7 = mode byte + 2-byte control item + 4-byte argument, written in that order by
	 * ControlInfoToBytes.
	 */
	public class Payload_ControlInfo {

		static final	byte MODE_PPT                    = 0;
		static final	byte MODE_MEDIA                  = 1;
		static final	byte MODE_POWER				 = 2;
		static final	byte MODE_SERVER			 	 = 3;
		static final	int	iBytes  = 7;

		byte	byMode  		= 0;
		short	shControlItem	= 0;
		/**
		 * Argument carried with the control item, for example the slide id that SyncPptNotesThread
		 * sends with CONTROL_PPT_GET_SLIDE_NOTES. It is 0 when the three-argument
		 * setControlInfoPacket overload is used.
		 */
		int		iReadData		= 0;

		static final short CONTROL_SPOTLIGHT_ON		    	=  0;
		static final short CONTROL_SPOTLIGHT_OFF	    	=  1;
		static final short CONTROL_FULL_SCREEN_ON     	    =  2;
		static final short CONTROL_FULL_SCREEN_OFF        =  3;
		static final short CONTROL_PRE_PAGE               =  4;
		static final short CONTROL_NEXT_PAGE              =  5;		
		static final short CONTROL_START				    =  6;
		static final short CONTROL_PAUSE				  	=  7;
		static final short CONTROL_STOP				   	=  8;
		static final short CONTROL_VOLUME_UP              =  9;
		static final short CONTROL_VOLUME_DOWN            = 10;
		static final short CONTROL_FORWARD                = 11;
		static final short CONTROL_BACKWAR                = 12;
		static final short CONTROL_PRE_TRACK              = 13;
		static final short CONTROL_NEXT_TRACK             = 14;
		static final short CONTROL_SET_MEDIA_POS          = 15;
		static final short CONTROL_GET_MEDIA_POS          = 16;
		static final short CONTROL_SET_MEDIA_VOLUME       = 17;
		static final short CONTROL_GET_MEDIA_VOLUME       = 18;
		static final short CONTROL_ZOOM_OUT               = 19;
		static final short CONTROL_ZOOM_IN                = 20;
		static final short CONTROL_GET_MEDIA_DURATION     = 21;
		static final short CONTROL_LAUNCH                 = 22;
		static final short CONTROL_SWITCH_SLIDE           = 23;
		static final short CONTROL_MEDIA_PLAY_ITEM        = 24;
		static final short CONTROL_MEDIA_GET_PLAY_INFO    = 25;
		static final short CONTROL_MEDIA_LOOP_ON          = 26;
		static final short CONTROL_MEDIA_LOOP_OFF         = 27;
		static final short CONTROL_MEDIA_SHUFFLE_ON       = 28;
		static final short CONTROL_MEDIA_SHUFFLE_OFF      = 29;
		static final short CONTROL_MEDIA_PLUGIN_ENABLE    = 30;
		static final short CONTROL_SET_MEDIA_VOLUME_MUTE  = 31;
		static final short CONTROL_PPT_GET_SLIDE_NOTES    = 32;
		static final short CONTROL_PPT_GET_SLIDE_COUNT    = 33;
		static final short CONTROL_PPT_GET_SLIDE_INDEX    = 34;

		// MODE_POWER: 2
		static final short CONTROL_POWER_SLEEP			   	= 35;
		static final short CONTROL_POWER_HIBERNATE	      	= 36;
		static final short CONTROL_POWER_SHUTDOWN	      	= 37;
		static final short CONTROL_POWER_RESTART		    	= 38;
		static final short CONTROL_POWER_LOGOFF			   	= 39;
		
		// MODE_SERVER: 3
		static final short CONTROL_SERVER_GET_VERSION	    = 40;
		static final short CONTROL_SERVER_I_AM_READY      = 41;
		static final short CONTROL_SERVER_CONNECTIVITY	  = 42;
		static final short CONTROL_SERVER_MACHINE_UUID	  = 43;
		
		static final short CONTROL_PPT_BLACK_SCREEN_ON  	  = 44;
		static final short CONTROL_PPT_BLACK_SCREEN_OFF 	  = 45;		
		static final short CONTROL_PPT_WHITE_SCREEN_ON  	  = 46;
		static final short CONTROL_PPT_WHITE_SCREEN_OFF 	  = 47;

		public Payload_ControlInfo() {
		}

		public void setData (byte mode, short controlItem, int readData) {
			byMode        = mode;
			shControlItem = controlItem;
			iReadData	  = readData;
		}

		/**
		 * buildAndSendPacket reads this to keep a CONTROL_MEDIA_GET_PLAY_INFO packet from
		 * resetting the screen-dim timer.
		 */
		public short getControlItem() {
			return shControlItem;
		}
	}

	/**
	 * iBytes 515 = key type byte + 2-byte function key + 512-byte text buffer.
	 */
	public class Payload_KeyboardInfo {

		static final	int	iBytes  = 3+512;
		static final	int BUFFER_SIZE = 512;

		static final	byte STANDARD_KEY           = 1;
		static final	int	FUNCTION_KEY           = 0;
		static final	int	FUNCTION_ENTER 		 = 0;
		static final	int	FUNCTION_SPACE         = 1;
		static final	int	FUNCTION_BACKSPACE     = 2;

		byte  byKeyType 	= STANDARD_KEY;
		short shFunctionKey = FUNCTION_KEY;
		byte[] byBuffer	= new byte[BUFFER_SIZE];

		public Payload_KeyboardInfo() {
		}

		/**
		 * Copies at most 512 bytes. For example, a 600-byte source keeps its first 512 bytes, and
		 * the rest of the buffer stays zero from the fill.
		 */
		public void setData (byte keyType, short functionKey, byte[] sourceData) {

			int dataLen = sourceData.length;
			if (dataLen > byBuffer.length) {
				dataLen = byBuffer.length;
			}

			byKeyType 	 = keyType;
			shFunctionKey  = functionKey;
			Arrays.fill(byBuffer, (byte)0);
			System.arraycopy(sourceData, 0, byBuffer, 0, dataLen);
		}
	}

	/**
	 * Two signed 16-bit offsets, 4 bytes in all.
	 */
	public class Payload_Spotlight {

		static final	int	iBytes  = 4;

		short shOffsetX = 0;
		short shOffsetY = 0;

		public Payload_Spotlight() {
		}

		public void setData (short offsetX, short offsetY) {

			shOffsetX        = offsetX;
			shOffsetY        = offsetY;
		}
	}

	/**
	 * iBytes 830 = 702 + 128, but setData fills only byPassword, and PasswordToBytes copies only
	 * the caller's length from it.
	 */
	public class Payload_Password {

		static final	int PW_LEN            	= 702;
		static final	int PW_V_LEN           	= 128;
		static final	int	iBytes  			= PW_LEN+PW_V_LEN;
		static final	byte ACK_CORRECT        = (byte)0xa3;
		static final	byte ACK_INCORRECT      = (byte)0xa4;
		static final	byte ACK_RECEIVED       = (byte)0xa2;

		byte[] byPassword  				= new byte[PW_LEN];
		byte[] byVisiblePassword  		= new byte[PW_V_LEN];

		public Payload_Password() {
		}

		/**
		 * The source must not exceed PW_LEN (702) bytes. The buffer is not cleared, so a shorter
		 * source leaves earlier bytes past its end.
		 */
		public void setData (byte[] sourceData) {

			System.arraycopy(sourceData, 0, byPassword, 0, sourceData.length);
		}
	}

	/**
	 * iBytes 129 = command byte + 128-byte path. LaunchThread reads incoming commands in the same
	 * layout: byte 0 is the command and bytes 1 to 128 hold a zero-terminated name.
	 */
	public class Payload_LaunchCMD {

		static final	int	BUFFER_SIZE = 128;
		static final	int	iBytes  = 1+BUFFER_SIZE;

		static final	byte CMD_SYNC                = 0;
		static final	byte CMD_SEND_FILE_NAME		  	= 1;
		static final	byte CMD_FILE_EXIST				= 2;
		static final	byte CMD_FILE_NOT_EXIST		  	= 3;
		static final	byte CMD_LAUNCH_FILE			= 4;
		static final	byte CMD_DELETE_FILE			= 5;
		static final	byte CMD_SEND_FILE_FAILED		= 6;
		static final	byte CMD_SYNC_END				= 7;

		byte  byCommand 	= CMD_SYNC;
		byte[] byOpenPath	= new byte[BUFFER_SIZE];

		public Payload_LaunchCMD() {
		}

		/**
		 * A null source keeps the previous path. The buffer is not cleared first, but LaunchThread
		 * passes its full 128-byte byOpenPath, which overwrites all of it.
		 */
		public void setData (byte command, byte[] sourceData) {

			byCommand = command;
			if (sourceData != null) {
				System.arraycopy(sourceData, 0, byOpenPath, 0, sourceData.length);
			}
		}
	}

	/**
	 * Layout of each received chunk, 963 bytes: a status byte, a little-endian 16-bit size in
	 * bytes 1 and 2, then 960 data bytes from offset 3. The receive loops keep reading chunks
	 * while the status is HEADER_STATUS_PROCESS.
	 */
	public class Payload_ReceiveFile {

		static final	int BUFFER_SIZE = 960;
		static final 	short COUNT = 2;
		static final	int	iBytes  = COUNT+1+BUFFER_SIZE;

		byte  byStatus 	= 0;
		int iSize	 	= 0;
		byte[] byBinary	= new byte[BUFFER_SIZE];

		public Payload_ReceiveFile() {
		}

		/**
		 * The size arrives already decoded by the caller. The copy always takes 960 bytes starting
		 * at offset 3, so sourceData must be at least 963 bytes long; every caller allocates
		 * iBytes.
		 */
		public void setData (byte status, int size, byte[] sourceData) {
			byStatus 	= status;
			iSize 		= size;
			System.arraycopy(sourceData, COUNT+1, byBinary, 0, byBinary.length);
		}
		
		/**
		 * Little-endian 16-bit value from bytes 0 and 1. For example, 0x2C, 0x01 gives 0x012C =
		 * 300.
		 */
		public int getDataLength(byte[] data) {
			return byteToInt(data[0]) | byteToInt(data[1])<<8;
		}

		public byte[] getBinaryBuffer() {
			return byBinary;
		}
		public byte getStatus() {
			return byStatus;
		}
		public int getSize() {
			return iSize;
		}
	}
	
	/**
	 * Outgoing payload: a command byte and a 2-byte slide id, 3 bytes. The reply to CMD_START_SYNC
	 * is SYNC_DATA_SIZE (130) bytes: a 2-byte slide count followed by a 128-byte name, which
	 * SyncSlideThread.processSyncData parses.
	 */
	public class Payload_SyncSlide {

		static final	int BUFFER_SIZE = 960;
		static final	int	FILE_NAME_SIZE = 128;
		static final	int	iBytes  = 1+2;
		static final	int	SYNC_DATA_SIZE  = FILE_NAME_SIZE+2;

		static final	byte CMD_START_SYNC      	 = 0;
		static final	byte CMD_GET_SLIDE_BY_ID	 = 1;
		static final	byte CMD_END_SYNC			 = 2;

		byte  byCommand 	=  0;
		short shSlideID	=	0;

		public Payload_SyncSlide() {
		}

		public void setData (byte command, short slideID) {

			byCommand = command;
			shSlideID = slideID;
		}
	}
	
	/**
	 * iBytes 8 = type + command + playlist id + start + end. The reply to CMD_START_SYNC is a
	 * 2-byte count (SYNC_DATA_SIZE).
	 */
	public class Payload_MediaPlaylist {

		static final	int SYNC_DATA_SIZE  	=  2;
		static final	int iBytes  			=  1+1+2+2+2; 

		static final	byte CMD_START_SYNC      	 = 0;
		static final	byte CMD_GET_LIST_BY_RANGE	 = 1;
		static final	byte CMD_END_SYNC			 = 2;

		byte  byType		=  0;
		byte  byCommand 	=  0;
		short shPlaylistID	=  0;
		short shStartPos	=  0;
		short shEndPos		=  0;

		public Payload_MediaPlaylist() {
		}

		public void setData (byte type, byte command, short playlistID, short start, short end) {

			byType 		= type;
			byCommand	= command;
			shPlaylistID	= playlistID;
			shStartPos  	= start;
			shEndPos	  	= end;
		}
	}
	
	/**
	 * A single ack byte. The sync threads send one after each received chunk, through their own
	 * TRANSFER_ACK instance.
	 */
	public class Payload_TransferACK {

		static final	int iBytes = 1; 
		
		static final	int ACK_CANCEL      	= 0xA0;
		static final	int ACK_OK	            = 0xA1;
		static final	int ACK_OK_PPT          = 0xA5;

		byte  byACK 	=  0;

		public Payload_TransferACK() {
		}

		public void setData (byte ack) {
			byACK = ack;
		}
	}
	
	/**
	 * iBytes 6 = type + command + 2-byte start item + 2-byte end item. As with the playlist, the
	 * START reply is a 2-byte item count.
	 */
	public class Payload_MediaSyncDir {

		static final	int SYNC_DATA_SIZE  	=  2;
		static final	int iBytes  			=  1+1+2*SYNC_DATA_SIZE; 

		static final	int	CMD_START_SYNC      	= 0;
		static final	int	CMD_GET_LIST_BY_RANGE	= 1;
		static final	int	CMD_GET_COVER_BY_ID		= 2;
		static final	int	CMD_END_SYNC			= 3;

		byte  byType		=  0;
		byte  byCommand 	= (byte)CMD_START_SYNC;
		short shStartItem	=  0;
		short shEndItem	=  0;

		public Payload_MediaSyncDir() {
		}

		public void setData (byte type, byte command, short startItem, short endItem) {

			byType = type;
			byCommand	= command;
			shStartItem 	= startItem;
			shEndItem	= endItem;
		}
	}
	
	/**
	 * iBytes 5 = type byte + 2-byte playlist id + 2-byte item index.
	 */
	public class Payload_MediaPlayItem {
		
		static final	int iBytes = 1+2+2;

		byte  byType 		= 0;
		short shPlaylistID 	= 0;
		short shItem 		= 0;

		public Payload_MediaPlayItem() {
		}

		public void setData (byte type, short playlistID, short item) {
			byType 		= type;
			shPlaylistID  = playlistID;
			shItem 		= item;
		}
	}
	
	public class Payload_PptHighlightInfo {
		static final byte	TYPE_PEN     	= 0;
		static final byte	TYPE_MOUSE     	= 1;
		static final byte	TYPE_ERASER   	= 2;
		static final byte	TYPE_ERASER_ALL = 3;
		static final byte	TYPE_LASER_PEN	= 4;
		
		static final byte	MOUSE_NONE     	= 0;
		static final byte	MOUSE_MOVE	   	= 1;
		static final byte	MOUSE_DOWN     	= 2;
		static final byte	MOUSE_UP       	= 4;	
		
		/**
		 * iBytes 13 = pen type byte + three 4-byte ints (value, slide width, slide height).
		 */
		static final	int iBytes = 1+4+4+4;

		byte  byPenType 	=  0;
		int	iValue		=  0;
		int	iSlideWidth	=  0;
		int	iSlideHeight  =  0;

		public Payload_PptHighlightInfo() {
		}

		public void setData (byte penType, int value, int slideWidth, int slideHeight) {

			byPenType 		= penType;
			iValue    		= value;
			iSlideWidth	= slideWidth;
			iSlideHeight  	= slideHeight;
		}
	}	
	
	/**
	 * iBytes 8: two 4-byte coordinates. The mouse action for these packets travels in the header
	 * width field instead.
	 */
	public class Payload_PptHighlightDraw {
		
		static final	int iBytes = 4+4;

		int	iPosX	=  0;
		int	iPosY	=  0;

		public Payload_PptHighlightDraw() {
		}

		public void setData (int posX, int posY) {

			iPosX   = posX;
			iPosY   = posY;
		}
	}
	
	public class Payload_PptOpenFile {

		static final	int	BUFFER_SIZE = 260;
		static final	int	iBytes  = BUFFER_SIZE;

		byte[] byOpenPath	= new byte[BUFFER_SIZE];

		public Payload_PptOpenFile() {
		}

		/**
		 * A null source keeps the previous path. Otherwise the buffer is cleared and the source
		 * copied, so the source must be at most 260 bytes.
		 */
		public void setData (byte[] sourceData) {

			if (sourceData != null) {
				Arrays.fill(byOpenPath, (byte)0);
				System.arraycopy(sourceData, 0, byOpenPath, 0, sourceData.length);
			}
		}
	}

	/**
	 * Inbound play-state reply of 19 bytes: index (0 to 3), type (4), duration (5 to 8), position
	 * (9 to 12), dirty flag (13), status bits (14), volume (15 to 18). Every int is little-endian.
	 */
	public class Payload_ReceiveMediaPlayInfo {	

		static final	int iBytes  = 4+1+4+4+1+1+4;

		int		loCurIdx  		= 0;
		byte	byCurType  		= 0;
		int		loCurDur  		= 0;
		int		loCurPos  		= 0;
		byte	byIsPlaylistDirty  = 0;
		byte	byStatus  		= 0;		// 1.Loop Status, 2.Shuffle Status, 4.Mute Status.
		int		iVolume			= 0;

		public Payload_ReceiveMediaPlayInfo() {
		}

		/**
		 * Each int is built low byte first, with byteToInt masking out sign extension. For
		 * example, bytes 5 to 8 of 0x10, 0x27, 0x00, 0x00 give loCurDur 0x2710 = 10000.
		 */
		public void setData (byte[] data) {
			loCurIdx  		= byteToInt(data[3])<<24|byteToInt(data[2])<<16|byteToInt(data[1])<<8|byteToInt(data[0]);
			byCurType    	= (byte)byteToInt(data[4]);
			loCurDur   	= byteToInt(data[8])<<24|byteToInt(data[7])<<16|byteToInt(data[6])<<8|byteToInt(data[5]);
			loCurPos  		= byteToInt(data[12])<<24|byteToInt(data[11])<<16|byteToInt(data[10])<<8|byteToInt(data[9]);
			byIsPlaylistDirty	= (byte)byteToInt(data[13]);
			byStatus  	= (byte)byteToInt(data[14]);
			iVolume			= byteToInt(data[18])<<24|byteToInt(data[17])<<16|byteToInt(data[16])<<8|byteToInt(data[15]);
		}
		/**
		 * Returns the received index plus one, so a wire value of 0 is reported as 1.
		 */
		public int getCurIdx() {
			return loCurIdx+1;
		}
		public int getCurType() {
			return byCurType;
		}
		public int getCurDur() {
			return loCurDur;
		}
		public int getCurPos() {
			return loCurPos;
		}
		public int getDirtyFlag() {
			return byIsPlaylistDirty;
		}
		public int getVolume() {
			return iVolume;
		}
		/**
		 * The three getters each pull one bit of byStatus. For example, 0x06 gives loop 0, shuffle
		 * 1, mute 1.
		 */
		public byte getLoopStatus() {
			return (byte)(byStatus&0x01);
		}
		public byte getShuffleStatus() {
			return (byte)((byStatus&0x02)>>1);
		}
		public byte getMuteStatus() {
			return (byte)((byStatus&0x04)>>2);
		}
	}

	/**
	 * Eight bytes: type (0), state (1), 16-bit length (2–3), width (4–5), height (6–7). Every
	 * set...Packet method passes m_iPacketLen as the length, so a control-info header carries 8 +
	 * 7 = 15.
	 */
	public class Header {

		static final	int iBytes = 8;

		byte  byType 	= 0;
		byte  byState 	= 0;
		short shDataLen = 0;
		short shWidth   = 0;
		short shHeight  = 0;

		public Header() {
		}

		public void setData (byte type, byte status, short dataLen, short width, short height, byte orientation) {

			byType    = type;
			byState   = status;
			shDataLen = dataLen;
			shWidth   = width;
			shHeight  = height;
		}
	}

	/**
	 * The constructor casts its Context to this activity type, so any other Context throws
	 * ClassCastException. The activity supplies the services, cache dir, private files and
	 * preferences used here.
	 */
	private AsusMainActivity		m_AsusMainActivity	= null;
	/**
	 * Reassigned on every buildAndSendPacket according to m_SendToSocket2. The worker threads here
	 * that receive through m_BTservice use whichever service was picked last.
	 */
	private AsusBluetoothService    m_BTservice      	= null;

	/**
	 * A mode of -1 with status STOP means no exchange is in progress. setHeaderData,
	 * setCurrentMode, setCurrentStatus and resetCurrentStatus are the only writers.
	 */
	private int     		  	m_iCurrentMode           	= -1;
	private short			m_shCurrentStatus          	= HEADER_STATUS_STOP;
	/**
	 * These buffers are reused by every build. getHeaderRawBytes and getPacketRawBytes hand out
	 * these same arrays, so their contents change with the next build.
	 */
	private byte[]  			m_byHeaderToBytes          	= null;
	private byte[]			m_byPacketToBytes          	= null;
	private short			m_iPacketLen         	   	= 0;

	// thread for self-defined packet
	private RepeatThread   			m_RepeatThread          = null;
	private ReadThread   			m_ReadThread          	= null;
	private LaunchThread 			m_LaunchThread			= null;
	private SyncSlideThread   		m_SyncSlideThread     	= null;
	private SyncPlaylistThread  		m_SyncPlaylistThread  	= null;
	private MediaSyncDirThread  		m_MediaSyncDirThread  	= null;
	private SyncPptNotesThread  		m_SyncPptNotesThread  	= null;

	/**
	 * m_ThreadLock serializes creating and stopping the read and launch threads. m_HeaderLock
	 * keeps the mode/status check and the header update in setHeaderData together as one step.
	 */
	private Lock m_ThreadLock 			  = null;
	private Lock m_HeaderLock 			  = null;

	private Header            		m_Header                = null;
	private Payload_Touch       	m_PayloadTouch          = null;
	private Payload_UserInfo    	m_PayloadUserInfo       = null;
	private Payload_FileTransfer  	m_PayloadFileTransfer   = null;
	private Payload_ControlInfo  	m_PayloadControlInfo    = null;
	private Payload_KeyboardInfo 	m_PayloadKeyboardInfo	= null;
	private Payload_Spotlight 		m_PayloadSpotlight  	= null;
	private Payload_Password     		m_PayloadPassword     	= null;
	private Payload_LaunchCMD     	m_PayloadLaunchCMD		= null;
	private Payload_SyncSlide     	m_PayloadSyncSlide    	= null;
	private Payload_MediaPlaylist   	m_PayloadMediaPlaylist  = null;
	private Payload_TransferACK		m_PayloadTransferACK  	= null;
	private Payload_MediaSyncDir    	m_PayloadMediaSyncDir  	= null;
	private Payload_MediaPlayItem  	m_PayloadMediaPlayItem	= null;
	private Payload_PptHighlightInfo   m_PayloadPptHighlightInfo = null;
	private Payload_PptHighlightDraw   m_PayloadPptHighlightDraw = null;
	private Payload_PptOpenFile	  	m_PayloadPptOpenFile  	= null;
	
	/**
	 * Name of the last synced presentation. SyncSlideThread.processSyncData compares the incoming
	 * name against it to decide whether to clear and refetch slides, and resetPptParam nulls it so
	 * the next sync refetches.
	 */
	private String m_PptFileName = null;
	/**
	 * While true, buildAndSendPacket sends through getCommonService() instead of getBTservice().
	 * enableSendToSocket2 sets it.
	 */
	private boolean m_SendToSocket2 = false;
	/**
	 * Static cover root, reset by each constructor. Covers live at <root>/<type>/<name>.jpg, and
	 * MEDIA_COVER_MAX is the number of slots in the ring of cover entries kept in preferences.
	 */
	public static String MEDIA_COVER_FOLDER = null;
	public static final int MEDIA_COVER_MAX = 1000;
	/**
	 * KEY_MEDIA_LIST_INDEX stores the next ring slot. KEY_MEDIA_LIST_PATH plus a slot number
	 * stores the relative path of the cover held in that slot, so the old file can be deleted when
	 * the slot is reused.
	 */
	private static final String KEY_MEDIA_LIST_INDEX = "media_list_index";
	private static final String KEY_MEDIA_LIST_PATH = "media_list_path";


	public AsusPacket(int payload, Context context) {

		m_AsusMainActivity = (AsusMainActivity)context;
		PTT_SLIDE_FOLDER = m_AsusMainActivity.getCacheDir().toString()+"/RemoteLink/save_ppt";
		MEDIA_COVER_FOLDER = m_AsusMainActivity.getCacheDir().toString()+"/RemoteLink/media_cover";
		m_BTservice   	 = m_AsusMainActivity.getBTservice();
		m_Header         = new Header();
		m_byHeaderToBytes      = new byte[Header.iBytes];
		m_ThreadLock      	 = new ReentrantLock();
		m_HeaderLock      = new ReentrantLock();
		
		// Each case sizes the packet as header plus payload: for example TOUCHPAD 8 + 43 = 51,
		// FILE_TRANSFER 8 + 962 = 970, PASSWORD 8 + 830 = 838. The default case, which includes
		// PAYLOAD_TYPE_HEADER, leaves m_byPacketToBytes null.
		switch (payload) {
		case PAYLOAD_TYPE_TOUCHPAD:
			m_iPacketLen = (short)(Header.iBytes+Payload_Touch.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadTouch = new Payload_Touch();
			break;

		case PAYLOAD_TYPE_FILE_TRANSFER:
			m_iPacketLen = (short)(Header.iBytes+Payload_FileTransfer.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadFileTransfer = new Payload_FileTransfer();
			break;

		case PAYLOAD_TYPE_USER_INFO:
			m_iPacketLen = (short)(Header.iBytes+Payload_UserInfo.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadUserInfo = new Payload_UserInfo();
			break;

		case PAYLOAD_TYPE_CONTROL_INFO:
			m_iPacketLen = (short)(Header.iBytes+Payload_ControlInfo.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadControlInfo = new Payload_ControlInfo();
			break;

		case PAYLOAD_TYPE_KEYBOARD_INFO:
			m_iPacketLen = (short)(Header.iBytes+Payload_KeyboardInfo.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadKeyboardInfo = new Payload_KeyboardInfo();
			break;

		case PAYLOAD_TYPE_SPOTLIGHT:
			m_iPacketLen = (short)(Header.iBytes+Payload_Spotlight.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadSpotlight = new Payload_Spotlight();
			break;

		case PAYLOAD_TYPE_PASSWORD:
			m_iPacketLen = (short)(Header.iBytes+Payload_Password.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadPassword = new Payload_Password();
			break;

		case PAYLOAD_TYPE_LAUNCH_CMD:
			m_iPacketLen = (short)(Header.iBytes+Payload_LaunchCMD.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadLaunchCMD = new Payload_LaunchCMD();
			break;

		case PAYLOAD_TYPE_SYNC_SLIDE:
			m_iPacketLen = (short)(Header.iBytes+Payload_SyncSlide.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadSyncSlide = new Payload_SyncSlide();
			break;
			
		case PAYLOAD_TYPE_MEDIA_SYNC_DIR:
			m_iPacketLen = (short)(Header.iBytes+Payload_MediaSyncDir.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadMediaSyncDir = new Payload_MediaSyncDir();
			break;

		case PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST:
			m_iPacketLen = (short)(Header.iBytes+Payload_MediaPlaylist.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadMediaPlaylist = new Payload_MediaPlaylist();
			break;	
			
		case PAYLOAD_TYPE_TRANSFER_ACK:
			m_iPacketLen = (short)(Header.iBytes+Payload_TransferACK.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadTransferACK = new Payload_TransferACK();
			break;
			
		case PAYLOAD_TYPE_MEDIA_PLAY_ITEM:
			m_iPacketLen = (short)(Header.iBytes+Payload_MediaPlayItem.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadMediaPlayItem = new Payload_MediaPlayItem();
			break;
			
		case PAYLOAD_TYPE_PPT_HIGHLIGH_INFO:
			m_iPacketLen = (short)(Header.iBytes+Payload_PptHighlightInfo.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadPptHighlightInfo = new Payload_PptHighlightInfo();
			break;
			
		case PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW:
			m_iPacketLen = (short)(Header.iBytes+Payload_PptHighlightDraw.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadPptHighlightDraw = new Payload_PptHighlightDraw();
			break;
			
		case PAYLOAD_TYPE_PPT_OPEN_FILE:
			m_iPacketLen = (short)(Header.iBytes+Payload_PptOpenFile.iBytes);
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadPptOpenFile = new Payload_PptOpenFile();
			break;	

		default:
			break;
		}
	}

	/**
	 * Writes the static flag, so it affects every instance's ReadThread, not just this one.
	 */
	public void pauseThreadByPlaylist(boolean pause) {
		m_bPausePlaylist = pause;
	}
	
	public void setTouchData(int pointNum, int LRbutton) {

		if (m_PayloadTouch != null)
		{
			m_PayloadTouch.setData((byte) pointNum, (byte) LRbutton);
		}
	}

	/**
	 * Returns false when the state machine rejects the step, and the header is then left
	 * unchanged. For example, with spotlight in PROCESS (mode 5), a CONTROL_INFO START is refused:
	 * setCurrentMode keeps mode 5 because the status is below STOP, and setCurrentStatus sees
	 * START below PROCESS for a type outside its exception.
	 */
	public boolean setHeaderData(byte type, byte status, short dataLen, short width, short height, byte orientation) {
		
		m_HeaderLock.lock();

		boolean bRet = false;
		if (m_Header != null)
		{
			// The mode must be updated before the status check, because setCurrentStatus compares
			// the type against the mode that a START from idle has just installed.
			setCurrentMode(type, status);
			if (setCurrentStatus(type, status)) {

				m_Header.setData(type, status, dataLen, width, height, orientation);
				bRet = true;
			}
		}
		if (bRet == false) {
			Log.i(TAG, "*** setHeaderData() failed ...\n");
		}

		m_HeaderLock.unlock();
		return bRet;
	}

	/**
	 * pointID must be 0 to 3. No check is made when m_PayloadTouch exists.
	 */
	public void setPointData(int pointID, byte tagId, byte status, int rawX, int rawY, byte pressure) {

		if (m_PayloadTouch != null)
		{
			m_PayloadTouch.points[pointID].setData(tagId, status, rawX, rawY, pressure);
		}
	}

	public void setUserInfoData(byte mode, byte pictureExist, byte[] sourceData) {

		if (m_PayloadUserInfo != null)
		{
			m_PayloadUserInfo.setData(mode, pictureExist, sourceData);
		}
	}

	public void setFileTransferData(short percent, byte[] sourceData) {

		if (m_PayloadFileTransfer != null)
		{
			m_PayloadFileTransfer.setData(percent, sourceData);
		}
	}

	public void setControlInfoData(byte mode, short controlItem, int readData) {

		if (m_PayloadControlInfo != null) {
			m_PayloadControlInfo.setData(mode, controlItem, readData);
		}
	}

	public void setKeyboardInfoData(byte keyType,short functionKey, byte[] sourceData) {

		if (m_PayloadKeyboardInfo != null) {
			m_PayloadKeyboardInfo.setData(keyType, functionKey, sourceData);
		}
	}

	public void setSpotlightData(short offsetX ,short offsetY) {

		if (m_PayloadSpotlight != null) {
			m_PayloadSpotlight.setData(offsetX ,offsetY);
		}
	}

	public void setPasswordData(byte[] sourceData) {

		if (m_PayloadPassword != null) {
			m_PayloadPassword.setData(sourceData);
		}
	}

	public void setLaunchCMDData(byte command, byte[] sourceData) {

		if (m_PayloadLaunchCMD != null) {
			m_PayloadLaunchCMD.setData(command, sourceData);
		}
	}

	public void setSyncSlideData(byte command, short slideID) {

		if (m_PayloadSyncSlide != null) {
			m_PayloadSyncSlide.setData(command, slideID);
		}
	}
	
	public void setMediaPlaylistData(byte type, byte command, short playlistID, short start, short end) {

		if (m_PayloadMediaPlaylist != null) {
			m_PayloadMediaPlaylist.setData(type, command, playlistID, start, end);
		}
	}
	
	public void setTransferACKData(byte ack) {

		if (m_PayloadTransferACK != null) {
			m_PayloadTransferACK.setData(ack);
		}
	}
	
	public void setMediaSyncDirData(byte type, byte command, short startItem, short endItem) {

		if (m_PayloadMediaSyncDir != null) {
			m_PayloadMediaSyncDir.setData(type, command, startItem, endItem);
		}
	}
	
	public void setMediaPlayItemData(byte type, short playlistID, short item) {

		if (m_PayloadMediaPlayItem != null) {
			m_PayloadMediaPlayItem.setData(type, playlistID, item);
		}
	}
	
	public void setPptHighlightInfoData(byte penType, int value, int slideWidth, int slideHeight) {

		if (m_PayloadPptHighlightInfo != null) {
			m_PayloadPptHighlightInfo.setData(penType, value, slideWidth, slideHeight);
		}
	}
	
	public void setPptHighlightDrawData(int posX, int posY) {

		if (m_PayloadPptHighlightDraw != null) {
			m_PayloadPptHighlightDraw.setData(posX, posY);
		}
	}
	
	public void setPptOpenFileData(byte[] sourceData) {

		if (m_PayloadPptOpenFile != null) {
			m_PayloadPptOpenFile.setData(sourceData);
		}
	}
	
	/**
	 * Java picks the overload from the static type of the argument, so a byte field gives 1, a
	 * short 2 and an int 4. Casting a field before the call changes how many bytes get written.
	 */
	public int getDataTypeLen(byte data) {
		return DATA_TYPE_LENGTH_BYTE; 
	}

	public int getDataTypeLen(short data) {

		return DATA_TYPE_LENGTH_SHORT; 
	}

	public int getDataTypeLen(int data) {

		return DATA_TYPE_LENGTH_INT; 
	}

	/**
	 * Writes the value low byte first at desBuf[curPos]. For example, short 0x1234 gives 0x34 then
	 * 0x12, and int 0x01020304 gives 04 03 02 01. The boxed type of data must match dataLen or the
	 * cast throws ClassCastException, and srcBuf must hold at least dataLen bytes.
	 */
	public <T> void DataTypeToBytes(T data, int dataLen, int curPos, byte[] srcBuf, byte[] desBuf) { // Little Endian
				
		// to temp buffer
		switch(dataLen)
		{
		case DATA_TYPE_LENGTH_BYTE:
			byte byData = (Byte)data;
			srcBuf[0]   = (byte)(byData & 0x000000FF);
			break;			
		case DATA_TYPE_LENGTH_SHORT:
			short shData = (Short)data;
			srcBuf[0]   = (byte)(shData & 0x000000FF);
			srcBuf[1]   = (byte)((shData >> 8) & 0x000000FF);
			break;
		case DATA_TYPE_LENGTH_INT:
			int iData = (Integer)data;
			srcBuf[0]   = (byte)(iData & 0x000000FF);
			srcBuf[1]   = (byte)((iData >> 8) & 0x000000FF);
			srcBuf[2]   = (byte)((iData >> 16) & 0x000000FF);
			srcBuf[3]   = (byte)((iData >> 24) & 0x000000FF);
			break;
		}
		
		// to destination place
		if (srcBuf != null && desBuf != null)
		{
			int iCopyPos = curPos;
			System.arraycopy(srcBuf, 0, desBuf, iCopyPos, dataLen);
		}
	}

	/**
	 * Writes at offset 0 of the given buffer, so the same method fills the 8-byte header buffer
	 * and the head of the packet buffer. A 2-byte scratch buffer is enough because the widest
	 * header field is a short.
	 */
	public void HeaderToBytes(byte[] packetBytes) {

		int iCurPos = 0;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];

		DataTypeToBytes(m_Header.byType, getDataTypeLen(m_Header.byType), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_Header.byType);
		if (DEBUG) Log.e(TAG, "--- HeaderToBytes(byType) ---");

		DataTypeToBytes(m_Header.byState, getDataTypeLen(m_Header.byState), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_Header.byState);
		if (DEBUG) Log.e(TAG, "--- HeaderToBytes(byState) ---");

		DataTypeToBytes(m_Header.shDataLen, getDataTypeLen(m_Header.shDataLen), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_Header.shDataLen);

		DataTypeToBytes(m_Header.shWidth, getDataTypeLen(m_Header.shWidth), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_Header.shWidth);

		DataTypeToBytes(m_Header.shHeight, getDataTypeLen(m_Header.shHeight), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_Header.shHeight);
	}

	/**
	 * Each point i starts at startPos + 10·i, the count at startPos + 40 and the button at
	 * startPos + 42. With startPos 8, point 3 sits at 38 to 47, the count at 48 and 49, and the
	 * button at 50, the last of the 51 bytes.
	 */
	public void TouchToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_INT];

		for (int i = 0; i < 4 ; i++) {

			DataTypeToBytes(m_PayloadTouch.points[i].byTagId, getDataTypeLen(m_PayloadTouch.points[i].byTagId), iCurPos, bySrc, packetBytes);
			iCurPos += getDataTypeLen(m_PayloadTouch.points[i].byTagId);

			DataTypeToBytes(m_PayloadTouch.points[i].byStatus, getDataTypeLen(m_PayloadTouch.points[i].byStatus), iCurPos, bySrc, packetBytes);
			iCurPos += getDataTypeLen(m_PayloadTouch.points[i].byStatus);

			DataTypeToBytes(m_PayloadTouch.points[i].loRawX, getDataTypeLen(m_PayloadTouch.points[i].loRawX), iCurPos, bySrc, packetBytes);
			iCurPos += getDataTypeLen(m_PayloadTouch.points[i].loRawX);

			DataTypeToBytes(m_PayloadTouch.points[i].loRawY, getDataTypeLen(m_PayloadTouch.points[i].loRawY), iCurPos, bySrc, packetBytes);
			iCurPos += getDataTypeLen(m_PayloadTouch.points[i].loRawY);
		}

		DataTypeToBytes(m_PayloadTouch.shPointNum, getDataTypeLen(m_PayloadTouch.shPointNum), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadTouch.shPointNum);

		DataTypeToBytes(m_PayloadTouch.byLRbutton, getDataTypeLen(m_PayloadTouch.byLRbutton), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadTouch.byLRbutton);
	}

	/**
	 * The name goes in after the two flag bytes, at startPos + 2. dataLen comes from the caller's
	 * data.length and must not exceed 128.
	 */
	public void UserInfoToBytes(byte[] packetBytes, int startPos, int dataLen) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_BYTE];	

		DataTypeToBytes(m_PayloadUserInfo.byMode, getDataTypeLen(m_PayloadUserInfo.byMode), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadUserInfo.byMode);

		DataTypeToBytes(m_PayloadUserInfo.byPictureExist, getDataTypeLen(m_PayloadUserInfo.byPictureExist), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadUserInfo.byPictureExist);
		
		System.arraycopy(m_PayloadUserInfo.byUserName, 0, packetBytes, iCurPos, dataLen);
	}

	/**
	 * The percent takes startPos and startPos + 1, followed by dataLen bytes of data, at most 960.
	 */
	public void FileTransferToBytes(byte[] packetBytes, int startPos, int dataLen) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];	

		DataTypeToBytes(m_PayloadFileTransfer.shPercent, getDataTypeLen(m_PayloadFileTransfer.shPercent), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadFileTransfer.shPercent);
		
		System.arraycopy(m_PayloadFileTransfer.byBinary, 0, packetBytes, iCurPos, dataLen);
	}
	
	/**
	 * Layout: mode at startPos, item at +1 and +2, argument at +3 to +6. A 4-byte scratch buffer
	 * fits the int.
	 */
	public void ControlInfoToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_INT];	

		DataTypeToBytes(m_PayloadControlInfo.byMode, getDataTypeLen(m_PayloadControlInfo.byMode), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadControlInfo.byMode);

		DataTypeToBytes(m_PayloadControlInfo.shControlItem, getDataTypeLen(m_PayloadControlInfo.shControlItem), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadControlInfo.shControlItem);
		
		DataTypeToBytes(m_PayloadControlInfo.iReadData, getDataTypeLen(m_PayloadControlInfo.iReadData), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadControlInfo.iReadData);
	}

	public void KeyboardInfoToBytes(byte[] packetBytes, int startPos, int dataLen) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];	

		DataTypeToBytes(m_PayloadKeyboardInfo.byKeyType, getDataTypeLen(m_PayloadKeyboardInfo.byKeyType), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadKeyboardInfo.byKeyType);

		DataTypeToBytes(m_PayloadKeyboardInfo.shFunctionKey, getDataTypeLen(m_PayloadKeyboardInfo.shFunctionKey), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadKeyboardInfo.shFunctionKey);
		
		// Same 512-byte cap as setData, so a longer caller length cannot copy past the key buffer
		// or the 523-byte packet.
		if (dataLen > Payload_KeyboardInfo.BUFFER_SIZE) {
			dataLen = Payload_KeyboardInfo.BUFFER_SIZE;
		}
		System.arraycopy(m_PayloadKeyboardInfo.byBuffer, 0, packetBytes, iCurPos, dataLen);
	}

	public void SpotlightToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];

		if (m_PayloadSpotlight != null)
		{
			DataTypeToBytes(m_PayloadSpotlight.shOffsetX, getDataTypeLen(m_PayloadSpotlight.shOffsetX), iCurPos, bySrc, packetBytes);
			iCurPos += getDataTypeLen(m_PayloadSpotlight.shOffsetX);

			DataTypeToBytes(m_PayloadSpotlight.shOffsetY, getDataTypeLen(m_PayloadSpotlight.shOffsetY), iCurPos, bySrc, packetBytes);
			iCurPos += getDataTypeLen(m_PayloadSpotlight.shOffsetY);
		}
	}

	/**
	 * No field prefix: password bytes start right after the header, and dataLen must be at most
	 * 702.
	 */
	public void PasswordToBytes(byte[] packetBytes, int startPos, int dataLen) {

		int iCurPos = startPos;
		
		System.arraycopy(m_PayloadPassword.byPassword, 0, packetBytes, iCurPos, dataLen);
	}

	/**
	 * The command byte sits at startPos, followed by dataLen path bytes; LaunchThread's calls pass
	 * 128, the whole buffer.
	 */
	public void LaunchCMDToBytes(byte[] packetBytes, int startPos, int dataLen) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_BYTE];	

		DataTypeToBytes(m_PayloadLaunchCMD.byCommand, getDataTypeLen(m_PayloadLaunchCMD.byCommand), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadLaunchCMD.byCommand);
		
		System.arraycopy(m_PayloadLaunchCMD.byOpenPath, 0, packetBytes, iCurPos, dataLen);
	}

	/**
	 * Layout: command at startPos, slide id at +1 and +2.
	 */
	public void SyncSlideToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];	

		DataTypeToBytes(m_PayloadSyncSlide.byCommand, getDataTypeLen(m_PayloadSyncSlide.byCommand), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadSyncSlide.byCommand);

		DataTypeToBytes(m_PayloadSyncSlide.shSlideID, getDataTypeLen(m_PayloadSyncSlide.shSlideID), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadSyncSlide.shSlideID);
	}
	
	/**
	 * Five fields in order (type, command, id, start, end) at offsets 0, 1, 2, 4 and 6 from
	 * startPos.
	 */
	public void MediaPlaylistToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];	

		DataTypeToBytes(m_PayloadMediaPlaylist.byType, getDataTypeLen(m_PayloadMediaPlaylist.byType), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaPlaylist.byType);
		
		DataTypeToBytes(m_PayloadMediaPlaylist.byCommand, getDataTypeLen(m_PayloadMediaPlaylist.byCommand), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaPlaylist.byCommand);

		DataTypeToBytes(m_PayloadMediaPlaylist.shPlaylistID, getDataTypeLen(m_PayloadMediaPlaylist.shPlaylistID), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaPlaylist.shPlaylistID);

		DataTypeToBytes(m_PayloadMediaPlaylist.shStartPos, getDataTypeLen(m_PayloadMediaPlaylist.shStartPos), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaPlaylist.shStartPos);

		DataTypeToBytes(m_PayloadMediaPlaylist.shEndPos, getDataTypeLen(m_PayloadMediaPlaylist.shEndPos), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaPlaylist.shEndPos);
	}
	
	public void TransferACKToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_BYTE];	

		DataTypeToBytes(m_PayloadTransferACK.byACK, getDataTypeLen(m_PayloadTransferACK.byACK), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadTransferACK.byACK);
	}
	
	/**
	 * Layout: type, command, start item, end item at offsets 0, 1, 2 and 4 from startPos.
	 */
	public void MediaSyncDirToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];	

		DataTypeToBytes(m_PayloadMediaSyncDir.byType, getDataTypeLen(m_PayloadMediaSyncDir.byType), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaSyncDir.byType);
		
		DataTypeToBytes(m_PayloadMediaSyncDir.byCommand, getDataTypeLen(m_PayloadMediaSyncDir.byCommand), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaSyncDir.byCommand);

		DataTypeToBytes(m_PayloadMediaSyncDir.shStartItem, getDataTypeLen(m_PayloadMediaSyncDir.shStartItem), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaSyncDir.shStartItem);

		DataTypeToBytes(m_PayloadMediaSyncDir.shEndItem, getDataTypeLen(m_PayloadMediaSyncDir.shEndItem), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaSyncDir.shEndItem);
	}
	
	public void MediaPlayItemToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];	

		DataTypeToBytes(m_PayloadMediaPlayItem.byType, getDataTypeLen(m_PayloadMediaPlayItem.byType), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaPlayItem.byType);
		
		DataTypeToBytes(m_PayloadMediaPlayItem.shPlaylistID, getDataTypeLen(m_PayloadMediaPlayItem.shPlaylistID), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaPlayItem.shPlaylistID);

		DataTypeToBytes(m_PayloadMediaPlayItem.shItem, getDataTypeLen(m_PayloadMediaPlayItem.shItem), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadMediaPlayItem.shItem);
	}
	
	/**
	 * Pen type at startPos, then three ints at +1, +5 and +9.
	 */
	public void PptHighlightInfoToBytes(byte[] packetBytes, int startPos) {

		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_INT];	

		DataTypeToBytes(m_PayloadPptHighlightInfo.byPenType, getDataTypeLen(m_PayloadPptHighlightInfo.byPenType), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadPptHighlightInfo.byPenType);
		
		DataTypeToBytes(m_PayloadPptHighlightInfo.iValue, getDataTypeLen(m_PayloadPptHighlightInfo.iValue), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadPptHighlightInfo.iValue);
		
		DataTypeToBytes(m_PayloadPptHighlightInfo.iSlideWidth, getDataTypeLen(m_PayloadPptHighlightInfo.iSlideWidth), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadPptHighlightInfo.iSlideWidth);
		
		DataTypeToBytes(m_PayloadPptHighlightInfo.iSlideHeight, getDataTypeLen(m_PayloadPptHighlightInfo.iSlideHeight), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadPptHighlightInfo.iSlideHeight);
	}
	
	public void PptHighlightDrawToBytes(byte[] packetBytes, int startPos) {
	
		int iCurPos = startPos;
		byte[] bySrc = new byte[DATA_TYPE_LENGTH_INT];	

		DataTypeToBytes(m_PayloadPptHighlightDraw.iPosX, getDataTypeLen(m_PayloadPptHighlightDraw.iPosX), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadPptHighlightDraw.iPosX);
		
		DataTypeToBytes(m_PayloadPptHighlightDraw.iPosY, getDataTypeLen(m_PayloadPptHighlightDraw.iPosY), iCurPos, bySrc, packetBytes);
		iCurPos += getDataTypeLen(m_PayloadPptHighlightDraw.iPosY);
	}	
	
	/**
	 * Copies dataLen path bytes straight after the header; the caller passes filePath.length.
	 */
	public void PptOpenFileToBytes(byte[] packetBytes, int startPos, int dataLen) {

		int iCurPos = startPos;
		
		System.arraycopy(m_PayloadPptOpenFile.byOpenPath, 0, packetBytes, iCurPos, dataLen);
	}
	
	/**
	 * Synchronized on this instance, so repeat, read and sync threads cannot interleave builds.
	 * length is used only by the variable-size payloads: file transfer, user info, keyboard,
	 * password, launch command and open file.
	 */
	public synchronized void buildAndSendPacket(int payload, int length) {

		boolean bSupported = true;
		boolean bResetScreenDimTimer = true;
		byte[] bufHeader = m_byHeaderToBytes;
		byte[] bufPacket = m_byPacketToBytes;

		// Clearing both buffers makes unwritten fields, and bytes past length in variable
		// payloads, go out as zeros instead of leftovers from the last packet.
		Arrays.fill(m_byHeaderToBytes, (byte)0);
		Arrays.fill(m_byPacketToBytes, (byte)0);	
		
		// The service is picked on every call, so the flag takes effect from the next build
		// without a reconnect.
		if (m_SendToSocket2) {
			m_BTservice = m_AsusMainActivity.getCommonService();
		} else {
			m_BTservice = m_AsusMainActivity.getBTservice();
		}

		switch(payload)
		{
		// Payload_Touch
		case PAYLOAD_TYPE_TOUCHPAD:
			HeaderToBytes(bufPacket);
			TouchToBytes(bufPacket, Header.iBytes);
			// Touchpad and spotlight packets, and a header sent while the mode is TOUCHPAD, call
			// setSendPacketQueued(true) on the service before BT_send.
			m_BTservice.setSendPacketQueued(true);
			break;

		case PAYLOAD_TYPE_FILE_TRANSFER:
			HeaderToBytes(bufPacket);
			FileTransferToBytes(bufPacket, Header.iBytes, length);
			break;

		case PAYLOAD_TYPE_USER_INFO:
			HeaderToBytes(bufPacket);
			UserInfoToBytes(bufPacket, Header.iBytes, length);
			break;

		case PAYLOAD_TYPE_CONTROL_INFO:
			HeaderToBytes(bufPacket);
			ControlInfoToBytes(bufPacket, Header.iBytes);
			// Excluding CONTROL_MEDIA_GET_PLAY_INFO keeps the 200 ms poll in ReadThread from
			// resetting the screen-dim timer after each send below.
			if (Payload_ControlInfo.CONTROL_MEDIA_GET_PLAY_INFO == m_PayloadControlInfo.getControlItem()) {
				bResetScreenDimTimer = false;
			}
			break;
			
		case PAYLOAD_TYPE_KEYBOARD_INFO:
			HeaderToBytes(bufPacket);
			KeyboardInfoToBytes(bufPacket, Header.iBytes, length);
			break;

		case PAYLOAD_TYPE_SPOTLIGHT:
			HeaderToBytes(bufPacket);
			SpotlightToBytes(bufPacket, Header.iBytes);
			m_BTservice.setSendPacketQueued(true);
			break;

		case PAYLOAD_TYPE_PASSWORD:
			HeaderToBytes(bufPacket);
			PasswordToBytes(bufPacket, Header.iBytes, length);
			break;

		case PAYLOAD_TYPE_LAUNCH_CMD:
			HeaderToBytes(bufPacket);
			LaunchCMDToBytes(bufPacket, Header.iBytes, length);
			break;
			
		case PAYLOAD_TYPE_SYNC_SLIDE:
			HeaderToBytes(bufPacket);
			SyncSlideToBytes(bufPacket, Header.iBytes);
			break;
			
		case PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST:
			HeaderToBytes(bufPacket);
			MediaPlaylistToBytes(bufPacket, Header.iBytes);
			break;
			
		case PAYLOAD_TYPE_MEDIA_SYNC_DIR:
			HeaderToBytes(bufPacket);
			MediaSyncDirToBytes(bufPacket, Header.iBytes);
			break;
			
		case PAYLOAD_TYPE_TRANSFER_ACK:
			HeaderToBytes(bufPacket);
			TransferACKToBytes(bufPacket, Header.iBytes);
			break;	
			
		case PAYLOAD_TYPE_MEDIA_PLAY_ITEM:
			HeaderToBytes(bufPacket);
			MediaPlayItemToBytes(bufPacket, Header.iBytes);
			break;
			
		case PAYLOAD_TYPE_PPT_HIGHLIGH_INFO:
			HeaderToBytes(bufPacket);
			PptHighlightInfoToBytes(bufPacket, Header.iBytes);
			break;
			
		case PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW:
			HeaderToBytes(bufPacket);
			PptHighlightDrawToBytes(bufPacket, Header.iBytes);
			break;
			
		case PAYLOAD_TYPE_PPT_OPEN_FILE:
			HeaderToBytes(bufPacket);
			PptOpenFileToBytes(bufPacket, Header.iBytes, length);
			break;	

		// Only the 8-byte header buffer is filled and sent; the packet buffer stays zeroed.
		case PAYLOAD_TYPE_HEADER:
			Log.i(TAG, "*** getCurrentMode() = " + getCurrentMode());
			HeaderToBytes(bufHeader);
			if (getCurrentMode() == PAYLOAD_TYPE_TOUCHPAD) {
				m_BTservice.setSendPacketQueued(true);
			}			
			break;

		default:
			bSupported = false;
			break;
		}
		
		if (bSupported) {
			// send
			try {
				// A header-only send sleeps 5 ms after BT_send. The catch handles the
				// InterruptedException from that sleep.
				if (payload == PAYLOAD_TYPE_HEADER) {
					if (DEBUG) Log.i(TAG, "--- status before sending = "+getCurrentStatus()+" ---");
					m_BTservice.BT_send(bufHeader);	
					Thread.sleep(5);
				} else {
					
					// After a packet with status STOP, this returns the mode to -1 so a new
					// exchange of any type can start. For control info: the header with START sets
					// mode 3, the payload with STOP is built, and setCurrentMode(-1, START) then
					// succeeds because the status is STOP.
					if (getCurrentStatus() == HEADER_STATUS_STOP) {
						setCurrentMode(-1, HEADER_STATUS_START);
					}
					if (DEBUG) Log.i(TAG, "--- status before sending = "+getCurrentStatus()+" ---");
					m_BTservice.BT_send(bufPacket);	
				
					if (bResetScreenDimTimer) {
						m_AsusMainActivity.resetScreenDimTimer();
					}
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void buildAndSendPacket(int payload) {
		buildAndSendPacket(payload, 0);
	}

	public byte[] getHeaderRawBytes() {

		return m_byHeaderToBytes;
	}

	public byte[] getPacketRawBytes() {

		return m_byPacketToBytes;
	}

	public short getPacketLen() {

		return m_iPacketLen;
	}

	/**
	 * Switches the mode only when the instance is idle (status STOP or higher) and a START is
	 * requested. At any other time it returns false and leaves the mode as it is.
	 */
	public boolean setCurrentMode(int mode, byte status) {
		boolean bRet = false;
		if (getCurrentStatus() >= HEADER_STATUS_STOP && status == HEADER_STATUS_START) {
			if (DEBUG) Log.e(TAG, "*** setCurrentMode(): " + mode);
			m_iCurrentMode = mode;
			bRet = true;
		}
		return bRet;
	}

	public int getCurrentMode() {
		if (DEBUG) Log.e(TAG, "*** getCurrentMode(): " + m_iCurrentMode);
		return m_iCurrentMode;
	}

	/**
	 * Transition rules: a type other than the current mode is refused unless it is a START. From
	 * START or PROCESS, only PROCESS or higher is accepted, except that spotlight, file transfer
	 * and highlight draw may START again. From STOP or CANCEL, only START is accepted. From SYNC,
	 * anything is accepted. The status is stored only when the step is accepted.
	 */
	public boolean setCurrentStatus(byte type, byte status) {
		boolean bRet = true;

		if (type != getCurrentMode() && status != HEADER_STATUS_START) {
			bRet = false;
		} else {
			switch (getCurrentStatus()) {
			case HEADER_STATUS_START:
			case HEADER_STATUS_PROCESS:
				// spotlight, file transfer and highlight draw may restart while in progress
				if ((type == PAYLOAD_TYPE_SPOTLIGHT || type == PAYLOAD_TYPE_FILE_TRANSFER || type == PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW)
						&& status == HEADER_STATUS_START) {
				} else {
					if (status < HEADER_STATUS_PROCESS) {
						bRet = false;
					}
				}
				break;
			case HEADER_STATUS_STOP:
			case HEADER_STATUS_CANCEL:
				if (status > HEADER_STATUS_START) {
					bRet = false;
				}
				break;
			}

			if (bRet) {
				m_shCurrentStatus = status;				
			}
		}
		return bRet;
	}

	/**
	 * Logs on every call, including the many internal checks made per packet.
	 */
	public short getCurrentStatus() {
		Log.i(TAG, "*** getCurrentStatus() = " + m_shCurrentStatus);
		return m_shCurrentStatus;
	}
	
	/**
	 * Forces the idle state whatever exchange was in progress, after which any type may START.
	 */
	public void resetCurrentStatus() {
	    Log.i(TAG, "*** resetCurrentStatus()");
		m_iCurrentMode = -1;
		m_shCurrentStatus = HEADER_STATUS_STOP;
	}

	/**
	 * Any running RepeatThread is stopped first, so calling with repeat false only stops
	 * repetition. With repeat true, the thread resends the item every 100 ms until stopped or
	 * disconnected.
	 */
	public void setControlInfoPacket(GeneralView generalView, byte mode, short controlItem, boolean repeat) {

		if (m_RepeatThread != null) {
			m_RepeatThread.stopThread();
			m_RepeatThread = null;
		}

		if (repeat) {
			m_RepeatThread = new RepeatThread(generalView, mode, controlItem);
			m_RepeatThread.start();
		}
	}

	public boolean setControlInfoPacket(GeneralView generalView, byte mode, short controlItem) {
		return setControlInfoPacket(generalView, mode, controlItem, 0);
	}
	
	/**
	 * A full exchange: a START header, then the payload with status STOP, which also returns the
	 * mode to -1. It returns true only if both steps passed. Width and height are 0 when
	 * generalView is null.
	 */
	public synchronized boolean setControlInfoPacket(GeneralView generalView, byte mode, short controlItem, int setData) {
		short width = 0;
		short height = 0;
		boolean bRet = false;
		
		if (generalView != null) {
			width = generalView.getTouchpadWidth();
			height = generalView.getTouchpadHeight();
		}
		if (setHeaderData((byte)PAYLOAD_TYPE_CONTROL_INFO, HEADER_STATUS_START, m_iPacketLen, width, height, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
			if (DEBUG) Log.i(TAG, "*** setControlInfoPacket(): HEADER_STATUS_START\n");
			// The mode is checked again because setHeaderData can succeed without this type
			// holding the mode, for example after a SYNC status.
			if (getCurrentMode() == PAYLOAD_TYPE_CONTROL_INFO) {
				if (setHeaderData((byte)PAYLOAD_TYPE_CONTROL_INFO, HEADER_STATUS_STOP, m_iPacketLen, width, height, (byte)0)) {
					setControlInfoData(mode, controlItem, setData);
					buildAndSendPacket(PAYLOAD_TYPE_CONTROL_INFO);
				    bRet = true;
					if (DEBUG) {
					    Log.i(TAG, "*** setControlInfoPacket(): controlItem = " + controlItem + "\n");
						Log.i(TAG, "*** setControlInfoPacket(): HEADER_STATUS_STOP\n");
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * Unlike the control-info variant, the payload step still runs after a refused header,
	 * provided the mode is already KEYBOARD_INFO. sourceData.length is passed as the copy length
	 * and is capped at 512.
	 */
	public void setKeyboardInfoPacket(TouchpadView touchpadView, byte keyType, short functionKey, byte[] sourceData) {

		short width = touchpadView.getTouchpadWidth();
		short height = touchpadView.getTouchpadHeight();

		if (setHeaderData((byte)PAYLOAD_TYPE_KEYBOARD_INFO, HEADER_STATUS_START, m_iPacketLen, width, height, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_KEYBOARD_INFO) {
			if (setHeaderData((byte)PAYLOAD_TYPE_KEYBOARD_INFO, HEADER_STATUS_STOP, m_iPacketLen, width, height, (byte)0)) {
				setKeyboardInfoData(keyType, functionKey, sourceData);
				buildAndSendPacket(PAYLOAD_TYPE_KEYBOARD_INFO, sourceData.length);
			}
		}
	}
	
	/**
	 * Counts accepted follow-up spotlight packets. Nothing in this class reads or resets it.
	 */
	int count = 0;
	/**
	 * Follow-up packets go out only while a spotlight exchange holds the mode, each with status
	 * PROCESS; outside an exchange the call does nothing.
	 */
	public void setSpotlightPacket(GeneralView generalView, short offsetX ,short offsetY) {

		short width = generalView.getTouchpadWidth();
		short height = generalView.getTouchpadHeight();

		if (getCurrentMode() == PAYLOAD_TYPE_SPOTLIGHT) {
			// follow up packet
			if (setHeaderData((byte)PAYLOAD_TYPE_SPOTLIGHT, HEADER_STATUS_PROCESS, m_iPacketLen, width, height, (byte)0)) {

				setSpotlightData(offsetX, offsetY);
				buildAndSendPacket(PAYLOAD_TYPE_SPOTLIGHT);

				count++;
			}
		}
	}

	/**
	 * The start path sends a header, then a START payload; the second START is allowed by the
	 * spotlight exception in setCurrentStatus. Because the status is not STOP, the mode stays
	 * SPOTLIGHT for the follow-up packets. The end path runs only when sensor mode is 1, and its
	 * STOP payload returns the mode to -1.
	 */
	public boolean setSpotlightPacket(GeneralView generalView, boolean start, boolean sensorFlag) {
		
		short width = generalView.getTouchpadWidth();
		short height = generalView.getTouchpadHeight();
		
		boolean bRet = false;
		
		if (DEBUG) Log.i(TAG, "*** enter setSpotlightPacket() ...\n");

		if (start) {
			// start packet
			if (setHeaderData((byte)PAYLOAD_TYPE_SPOTLIGHT, HEADER_STATUS_START, m_iPacketLen, width, height, (byte)0)) {
				buildAndSendPacket(PAYLOAD_TYPE_HEADER);
				if (setHeaderData((byte)PAYLOAD_TYPE_SPOTLIGHT, HEADER_STATUS_START, m_iPacketLen, width, height, (byte)0)) {	
					buildAndSendPacket(PAYLOAD_TYPE_SPOTLIGHT);

					if (sensorFlag) {
						m_AsusMainActivity.getSensorProcess().initData();
					}
					m_AsusMainActivity.getSensorProcess().setSensorMode(1);

					bRet = true;
					Log.i(TAG, "*** setSpotlightPacket(start) success!\n");
				}
			}
		} else {
			// end packet
			if (m_AsusMainActivity.getSensorProcess().getSensorMode() == 1) {
				m_AsusMainActivity.getSensorProcess().setSensorMode(0);
				
				if (setHeaderData((byte)PAYLOAD_TYPE_SPOTLIGHT, HEADER_STATUS_STOP, m_iPacketLen, width, height, (byte)0)) {
					buildAndSendPacket(PAYLOAD_TYPE_SPOTLIGHT);

					m_AsusMainActivity.getSensorProcess().disableLogging();

					bRet = true;
					Log.i(TAG, "*** setSpotlightPacket(end) success!\n");
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Same two-step shape as the other single-shot packets. data.length sets the copy length, so
	 * data must be non-null and at most 702 bytes.
	 */
	public void setPasswordPacket(byte[] data) {

		if (setHeaderData((byte)PAYLOAD_TYPE_PASSWORD, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_PASSWORD) {
			if (setHeaderData((byte)PAYLOAD_TYPE_PASSWORD, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setPasswordData(data);
				buildAndSendPacket(PAYLOAD_TYPE_PASSWORD, data.length);
			}
		}
	}
	
	/**
	 * Under m_ThreadLock, a start call creates the thread once and afterwards only clears its
	 * control pause. A stop call waits up to about 1 s for the current poll and then drops the
	 * reference.
	 */
	public void setMediaReadThread(MediaView mediaView, boolean start) {

		m_ThreadLock.lock();
		Log.i(TAG, "*** setMediaReadThread(" + start + ")");
		if (start) {
			if (m_ReadThread == null) {
				// thread not created yet, start thread
				m_ReadThread = new ReadThread(mediaView);	
				m_ReadThread.start();	
			} else {
				// thread created, but is paused, resume thread
				pauseMediaReadThread(false, PAYLOAD_TYPE_CONTROL_INFO, false);
			}
		} else {
			if (m_ReadThread != null) {
				m_ReadThread.stopThread();
				m_ReadThread = null;
			}
		}
		m_ThreadLock.unlock();
	}
	
	/**
	 * For CONTROL_INFO, returns whether the ReadThread has reached its idle point, or false if
	 * there is none. The playlist type sets the shared static flag and returns true without
	 * waiting. Any other type returns false.
	 */
	public boolean pauseMediaReadThread(boolean pause, int type, boolean wait) {
		
        boolean bRet = false;
		switch (type) {
		case AsusPacket.PAYLOAD_TYPE_CONTROL_INFO:
			if (m_ReadThread != null) {
				bRet = m_ReadThread.pauseThreadByControl(pause, wait);
			}
			break;
		case AsusPacket.PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST:
			pauseThreadByPlaylist(pause);
			bRet = true;
			break;
		default:
			break;
		}
		return bRet;
	}
	
	/**
	 * These getters return the last parsed values, or 0 when no ReadThread exists.
	 * getMediaCurrentIndex is already one-based through getCurIdx.
	 */
	public int getMediaDuration() {
		return (m_ReadThread != null) ? m_ReadThread.getDuration() : 0;
	}
	
	public int getMediaCurrentPos() {
		return (m_ReadThread != null) ? m_ReadThread.getCurrentPos() : 0;
	}
	
	public int getMediaCurrentIndex() {
		return (m_ReadThread != null) ? m_ReadThread.getCurrentIdx() : 0;
	}

    /**
     * data.length is the copy length, so data must be non-null and at most 128 bytes.
     */
    public void setUserInfoPacket(byte mode, byte pictureExist, byte[] data) {

		if (setHeaderData((byte)PAYLOAD_TYPE_USER_INFO, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_USER_INFO) {
			if (setHeaderData((byte)PAYLOAD_TYPE_USER_INFO, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setUserInfoData(mode, pictureExist, data);
				buildAndSendPacket(PAYLOAD_TYPE_USER_INFO, data.length);
			}
		}
	}
	
	/**
	 * data.length is the copy length, at most 128 bytes. LaunchThread passes its full 128-byte
	 * buffer.
	 */
	public void setLaunchCMDPacket(byte command, byte[] data) {

		if (setHeaderData((byte)PAYLOAD_TYPE_LAUNCH_CMD, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_LAUNCH_CMD) {
			if (setHeaderData((byte)PAYLOAD_TYPE_LAUNCH_CMD, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setLaunchCMDData(command, data);
				buildAndSendPacket(PAYLOAD_TYPE_LAUNCH_CMD, data.length);
			}
		}
	}
	
	/**
	 * Starts a LaunchThread only if none is running. The thread nulls the field itself when it
	 * finishes.
	 */
	public void setLaunchThread() {

		m_ThreadLock.lock();
		Log.i(TAG, "*** setLaunchThread()");
		if (m_LaunchThread == null) {
			// thread not created yet, start thread
			m_LaunchThread = new LaunchThread();
			m_LaunchThread.start();
		}
		m_ThreadLock.unlock();
	}
	
	/**
	 * Calls enableSendToSocket2 first, so this instance sends through the common service from now
	 * on. Returns true only if the STOP payload was built and sent; SyncSlideThread stops its sync
	 * on false.
	 */
	public boolean setSyncSlidePacket(byte command, short slideID) { 
		
		boolean bRet = false;
		enableSendToSocket2();
		if (setHeaderData((byte)PAYLOAD_TYPE_SYNC_SLIDE, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
			if (getCurrentMode() == PAYLOAD_TYPE_SYNC_SLIDE) {
				if (setHeaderData((byte)PAYLOAD_TYPE_SYNC_SLIDE, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
					setSyncSlideData(command, slideID);
					buildAndSendPacket(PAYLOAD_TYPE_SYNC_SLIDE);
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Synchronized, and doSleep keeps this object's monitor, so while the previous thread finishes
	 * (up to 400 × 5 ms = 2 s) stopPptSyncThread and isPptSyncThreadRunning block. If the old
	 * thread is still set after that, the view gets message 2 with -1 through it instead of a new
	 * sync. A targetIndex of 0 or more fetches one slide; otherwise it fetches from startIndex.
	 */
	public synchronized void setSyncSlideThread(PptView pptView, int targetIndex, int startIndex, byte[] fileName, int fullscreen) { 

		int count = 0;
		while (m_SyncSlideThread != null && count<400) {
			Log.e(TAG, "*** setSyncSlideThread(), m_SyncSlideThread is still running !!");
			count++;
			doSleep(5);
		}
		if (m_SyncSlideThread == null) {
			Log.i(TAG, "*** setSyncSlideThread()");
			if (targetIndex >= 0) {
				m_SyncSlideThread = new SyncSlideThread(pptView, targetIndex, -1, fileName, fullscreen);
			} else {
				m_SyncSlideThread = new SyncSlideThread(pptView, -1, startIndex, fileName, fullscreen);
			}

			m_SyncSlideThread.start();	
		} else {
			Log.i(TAG, "*** setSyncSlideThread(), m_SyncSlideThread is still running !!");
			m_SyncSlideThread.sendMessage(2, -1);
		}
	}
	
	public void setMediaPlaylistPacket(byte type, byte command, short playlistID, short start, short end) {

		if (setHeaderData((byte)PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}

		if (getCurrentMode() == PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST) {
			if (setHeaderData((byte)PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setMediaPlaylistData(type, command, playlistID, start, end);
				buildAndSendPacket(PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST);
			}
		}
	}
	
	/**
	 * stopThread only clears a flag, so a replaced thread may still finish its current receive.
	 * Its run end nulls the field only if it is still current, so the new thread's reference
	 * survives.
	 */
	public void setSyncPlaylistThread(MediaView mediaView, byte type, short playlistID, short start, short end) { 
		
		Log.i(TAG, "*** setSyncPlaylistThread()");

		if (m_SyncPlaylistThread == null) {
			m_SyncPlaylistThread = new SyncPlaylistThread(mediaView, type, playlistID, start, end);
			m_SyncPlaylistThread.start();	
		} else {
			Log.i(TAG, "*** m_SyncPlaylistThread is not null !");
			m_SyncPlaylistThread.stopThread();
			m_SyncPlaylistThread = new SyncPlaylistThread(mediaView, type, playlistID, start, end);
			m_SyncPlaylistThread.start();	
		}
	}
	
	/**
	 * ACK_OK_PPT moves this instance onto the common service before sending, matching the service
	 * SyncSlideThread reads slides from.
	 */
	public void setTransferACKPacket(byte ack) {
		if (ack == (byte)Payload_TransferACK.ACK_OK_PPT) {
			enableSendToSocket2();
		}
		if (setHeaderData((byte)PAYLOAD_TYPE_TRANSFER_ACK, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_TRANSFER_ACK) {
			if (setHeaderData((byte)PAYLOAD_TYPE_TRANSFER_ACK, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setTransferACKData(ack);
				buildAndSendPacket(PAYLOAD_TYPE_TRANSFER_ACK);
			}
		}
	}
	
	public void setMediaSyncDirPacket(byte type, byte command, short startItem, short endItem) {

		if (setHeaderData((byte)PAYLOAD_TYPE_MEDIA_SYNC_DIR, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_MEDIA_SYNC_DIR) {
			if (setHeaderData((byte)PAYLOAD_TYPE_MEDIA_SYNC_DIR, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setMediaSyncDirData(type, command, startItem, endItem);
				buildAndSendPacket(PAYLOAD_TYPE_MEDIA_SYNC_DIR);
			}
		}
	}
	
	/**
	 * Only one MediaSyncDirThread runs at a time; a call while one is active is ignored.
	 */
	public void setMediaSyncDirThread(MediaView mediaView, byte type, boolean getCover, short start, short end) { 

		if (m_MediaSyncDirThread == null) {
			Log.i(TAG, "*** setMediaSyncDirThread()");
			m_MediaSyncDirThread = new MediaSyncDirThread(mediaView, type, getCover, start, end);
			m_MediaSyncDirThread.start();	
		}
	}
	
	public void setMediaPlayItemPacket(byte type, short playlistID, short item) {

		if (setHeaderData((byte)PAYLOAD_TYPE_MEDIA_PLAY_ITEM, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_MEDIA_PLAY_ITEM) {
			if (setHeaderData((byte)PAYLOAD_TYPE_MEDIA_PLAY_ITEM, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setMediaPlayItemData(type, playlistID, item);
				buildAndSendPacket(PAYLOAD_TYPE_MEDIA_PLAY_ITEM);
			}
		}
	}
	
	/**
	 * RGB travels in the payload's iValue field.
	 */
	public void setPptHighlightInfoPacket(byte penType, int RGB, int slideWidth, int slideHeight) {

		if (setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_INFO, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_PPT_HIGHLIGH_INFO) {
			if (setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_INFO, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setPptHighlightInfoData(penType, RGB, slideWidth, slideHeight);
				buildAndSendPacket(PAYLOAD_TYPE_PPT_HIGHLIGH_INFO);
			}
		}
	}
	
	/**
	 * Follow-up points go out only while a draw exchange holds the mode. mouseAction rides in the
	 * header width field.
	 */
	public void setPptHighlightDrawPacket(int posX, int posY, int mouseAction) {

		if (getCurrentMode() == PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW) {
			if (setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW, HEADER_STATUS_PROCESS, m_iPacketLen, (short)mouseAction, (short)0, (byte)0)) {
				setPptHighlightDrawData(posX, posY);
				buildAndSendPacket(PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW);
			}
		}
	}
	
	public void enablePptHighlightDraw(boolean enable, int posX, int posY) {
		enablePptHighlightDraw(enable, posX, posY, 0);
	}

	/**
	 * Enabling sends a header and then a START payload with the first point; the restart exception
	 * in setCurrentStatus permits the second START. Disabling sends a STOP payload, which returns
	 * the mode to -1.
	 */
	public void enablePptHighlightDraw(boolean enable, int posX, int posY, int mouseAction) {
		if (enable) {
			if (setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW, HEADER_STATUS_START, m_iPacketLen, (short)mouseAction, (short)0, (byte)0)) {
				buildAndSendPacket(PAYLOAD_TYPE_HEADER);
				if (setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW, HEADER_STATUS_START, m_iPacketLen, (short)mouseAction, (short)0, (byte)0)) {
					setPptHighlightDrawData(posX, posY);
					buildAndSendPacket(PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW);
				}
			}
		} else {
			if (getCurrentMode() == PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW) {
				if (setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW, HEADER_STATUS_STOP, m_iPacketLen, (short)mouseAction, (short)0, (byte)0)) {
					setPptHighlightDrawData(posX, posY);
					buildAndSendPacket(PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW);
				}
			}
		}
	}
	
	/**
	 * Waits in 5 ms steps with no limit until the previous notes thread clears its field. wait
	 * releases this object's monitor, so other synchronized methods can run meanwhile.
	 */
	public synchronized void setSyncPptNotesThread(PptView view, int slideID) { 

		while (m_SyncPptNotesThread != null) {
			Log.e(TAG, "*** setSyncPptNotesThread(), m_SyncPptNotesThread is still running !!");
			try {
				wait(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (m_SyncPptNotesThread == null) {
			Log.i(TAG, "*** setSyncPptNotesThread()");
			m_SyncPptNotesThread = new SyncPptNotesThread(view, slideID);
			m_SyncPptNotesThread.start();	
		}
	}

	/**
	 * Switches this instance to the common service. filePath must be non-null and at most 260
	 * bytes.
	 */
	public void setPptOpenFilePacket(byte[] filePath) {
	    enableSendToSocket2();
		if (setHeaderData((byte)PAYLOAD_TYPE_PPT_OPEN_FILE, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			buildAndSendPacket(PAYLOAD_TYPE_HEADER);
		}
		if (getCurrentMode() == PAYLOAD_TYPE_PPT_OPEN_FILE) {
			if (setHeaderData((byte)PAYLOAD_TYPE_PPT_OPEN_FILE, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				setPptOpenFileData(filePath);
				buildAndSendPacket(PAYLOAD_TYPE_PPT_OPEN_FILE, filePath.length);
			}
		}
	}

	/**
	 * Masks off sign extension: (byte)0xF0 becomes 240 instead of -16, so the shifted bytes can be
	 * ORed into larger values.
	 */
	public int byteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Little-endian 32-bit value. For example, 0x10, 0x00, 0x00, 0x00 gives 16.
	 */
	public int getReadDataInt(byte[] data) {
		return (byteToInt(data[0])			)|
				(byteToInt(data[1])<<8		)|
				(byteToInt(data[2])<<16	   )|
				(byteToInt(data[3])<<24	   );
	}
	
	public void Set_Atomic_Execution(boolean atomic) {
		m_bAtomicExe = atomic;
	}
	
	// To store private data
	public void savePrivateData(String key, String value) {
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(
				m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
		SharedPreferences.Editor shardeditor = sharedPref.edit();
		shardeditor.putString(key, value);
		shardeditor.commit();
	}
	
	/**
	 * An absent key yields "", which updateCoverFileTable reads as an empty ring slot.
	 */
	public String getPrivateData(String key) {
		String strRet = "";
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(
				m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
		strRet = sharedPref.getString(key, "");
				
		return strRet;				
	}
	
	public void savePrivateDataInt(String key, int value) {
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(
				m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
		SharedPreferences.Editor shardeditor = sharedPref.edit();
		shardeditor.putInt(key, value);
		shardeditor.commit();
	}
	
	/**
	 * An absent key yields 0, so the cover ring starts at slot 0.
	 */
	public int getPrivateDataInt(String key) {
		int iRet;
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(
				m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
		iRet = sharedPref.getInt(key, 0);

		return iRet;
	}
	
	public void resetPptParam() {
		m_PptFileName = null;
	}
	
	public String getPptFileName() {
		return m_PptFileName;
	}
	
	/**
	 * Only sets the thread's stop flag. The thread notices at its next slide or next received
	 * chunk, then reports mmErrorCode -1.
	 */
	public synchronized void stopPptSyncThread(boolean reset) {
		if (m_SyncSlideThread != null) {
			Log.e(TAG, "*** stopPptSyncThread(), instance: " + m_SyncSlideThread);
			m_SyncSlideThread.stopThread();
		}
	}	
	
	public synchronized boolean isPptSyncThreadRunning() {
		return m_SyncSlideThread != null;
	}
	
	/**
	 * Sleeps the calling thread; an interrupt is logged and the wait ends early.
	 */
	private void doSleep(long time) {
		try {
			Thread.sleep(time);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void enableSendToSocket2() {
		m_SendToSocket2 = true;
	}	

	/**
	 * Resends a control item every 100 ms. bIsThreadStop is false only while a send is in
	 * progress, and stopThread waits on it so the last packet can finish first.
	 */
	private class RepeatThread extends Thread {
		private GeneralView generalView = null;
		private short shControlItem = 0;
		private byte byMode;
		private boolean bRunThread;
		private int iCurrentRatio;
		private byte[] byData;
		private boolean bIsThreadStop;

		public RepeatThread(GeneralView generalView, byte mode, short controlItem) {
			this.generalView = generalView;
			this.byMode = mode;
			bRunThread = true;
			this.shControlItem = controlItem;
			this.iCurrentRatio = 0;
			byData = new byte[4];
			bIsThreadStop = true;
		}
		
		public void run() {
			while (bRunThread) {
				bIsThreadStop = false;
				try {
					setControlInfoPacket(generalView, byMode, shControlItem);	
					// A lost connection ends the loop right after the send, without the stopThread
					// handshake.
					if (false == m_BTservice.BT_isConnected()) {
						bIsThreadStop = true;
						break;
					}
					sleep(THREAD_REPEAT_SLEEP_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				bIsThreadStop = true;
			}
			bIsThreadStop = true;
		}

		/**
		 * Spins in 5 ms steps with no limit until the loop is between sends. The sleep runs on the
		 * caller's thread.
		 */
		public void stopThread() {
			bRunThread = false;
			try {
				// if thread is not stop, keep sleeping
				while (bIsThreadStop == false) {
					sleep(5);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();								
			}
		}
	}

	/**
	 * Handles the launch-icon sync. It sends CMD_SYNC, then answers each incoming command: names
	 * already listed get CMD_FILE_EXIST, while new names are appended to the list and their icon
	 * data is fetched into <name>.ico. Deletes remove "name," from the list.
	 */
	private class LaunchThread extends Thread {
		private byte[] byRecvCMD = null;
		private byte[] byOpenPath = null;
		private byte[] byRecvIcon = null;
		private String  strIconList = null;
		private String  strIconName = null;
		private Payload_ReceiveFile launchIcon = null;
		private String separator = ",";
		private boolean bIsDone = false;
		private boolean bRunThread = false;

		public LaunchThread() {			
			bRunThread = false;
			byRecvCMD = new byte[Payload_LaunchCMD.iBytes];
			byOpenPath = new byte[Payload_LaunchCMD.BUFFER_SIZE];	
			byRecvIcon = new byte[Payload_ReceiveFile.iBytes];
			launchIcon = new Payload_ReceiveFile();
		}

		@Override 
		public void run() {
			bIsDone = false;
			
			strIconList = getIconList();
			setLaunchCMDPacket(Payload_LaunchCMD.CMD_SYNC, byOpenPath);
			
			// The loop continues only after CMD_SEND_FILE_NAME or CMD_DELETE_FILE. CMD_SYNC_END or
			// any other byte ends the sync.
			do {
				bRunThread = false;
				// Blocks until a 129-byte command arrives; byte 0 selects the case and bytes 1 to
				// 128 hold the name.
				m_BTservice.BT_receive(byRecvCMD);	

				switch (byRecvCMD[0])
				{
				case Payload_LaunchCMD.CMD_SYNC_END: // 0x7
					Log.i(TAG, "*** Payload_LaunchCMD.CMD_SYNC_END ");
					break;

				case Payload_LaunchCMD.CMD_SEND_FILE_NAME: // 0x1
					strIconName = getIconName();
					if (strIconList != null && strIconList.indexOf(strIconName) != -1) {
						setLaunchCMDPacket(Payload_LaunchCMD.CMD_FILE_EXIST, byOpenPath);
						Log.i(TAG, "*** CMD_FILE_EXIST !!");
					} else {
						updateIconList(strIconName);
					}
					bRunThread = true;
					break;

				case Payload_LaunchCMD.CMD_DELETE_FILE: // 0x5
					strIconName = getIconName();
					if (strIconList != null) {
						strIconList = strIconList.replace(strIconName + separator, "");
						replaceIconList(strIconList);
					}
					bRunThread = true;
					break;

				default:
					break;
				}
			} while (bRunThread);
			
			// Nulling the field lets setLaunchThread start a new sync later.
			bIsDone = true;
			m_LaunchThread = null;
		}
		
		public boolean isDone() {
			return bIsDone;
		}

		/**
		 * Reads up to 1024 bytes and returns null if the file cannot be opened. The String is
		 * built from the whole buffer, so unused bytes become NUL characters after the names.
		 */
		public String getIconList() {
			byte[] byBuf = new byte[1024];
			String strBuf = null;
			
			FileInputStream fis = m_AsusMainActivity.createPrivateReadFile(ICON_LIST_FILE);	

			if (fis != null) {
				Arrays.fill(byBuf, (byte)0);
				m_AsusMainActivity.readPrivateData(fis, byBuf);
				m_AsusMainActivity.closePrivateFile(fis);
				strBuf = new String(byBuf);
				Log.i(TAG, "***  icon_list: " + strBuf);
			}
			
			return strBuf;
		}
		
		/**
		 * MODE_PRIVATE truncates the file, so the list is rewritten in full. It returns true only
		 * if both the write and the close succeed.
		 */
		public boolean replaceIconList(String iconList) {

			boolean bRet = false;
			FileOutputStream fos = m_AsusMainActivity.createPrivateWriteFile(ICON_LIST_FILE, Context.MODE_PRIVATE);		
			if (m_AsusMainActivity.writePrivateData(fos, iconList.getBytes(), 0, iconList.getBytes().length) &&
					m_AsusMainActivity.closePrivateFile(fos)) {				
				bRet = true;
			}
			return bRet;
		}

		/**
		 * Appends the name and a comma with MODE_APPEND. The icon file is fetched only after the
		 * list update succeeded.
		 */
		public boolean updateIconList(String iconName) {

			boolean bRet = false;
			FileOutputStream fos = m_AsusMainActivity.createPrivateWriteFile(ICON_LIST_FILE, Context.MODE_APPEND);		
			if (m_AsusMainActivity.writePrivateData(fos, iconName.getBytes(), 0, iconName.getBytes().length) &&
					m_AsusMainActivity.writePrivateData(fos, separator.getBytes(), 0, separator.getBytes().length) &&
					m_AsusMainActivity.closePrivateFile(fos)) {	
				
				writeIconFile(iconName, byOpenPath);
				bRet = true;
				Log.i(TAG, "***  write: " + iconName);
			}
			return bRet;
		}
		
		/**
		 * Sends CMD_FILE_NOT_EXIST, then writes chunks to <name>.ico until the status leaves
		 * PROCESS, the link drops, or a size is outside 1 to 960. For example, size bytes 0xC0,
		 * 0x03 give 960, a full chunk.
		 */
		public void writeIconFile(String iconName, byte[] openPath) {
			
			FileOutputStream fos = m_AsusMainActivity.createPrivateWriteFile(iconName + ".ico", Context.MODE_PRIVATE);
			if (fos != null) {
				setLaunchCMDPacket(Payload_LaunchCMD.CMD_FILE_NOT_EXIST, openPath);
				do {
					Arrays.fill(byRecvIcon, (byte)0);
					m_BTservice.BT_receive(byRecvIcon);
					launchIcon.setData(byRecvIcon[0], 
									   byteToInt(byRecvIcon[2])<<8|byteToInt(byRecvIcon[1]), 
									   byRecvIcon);
					Log.i(TAG, "*** launchIcon.getSize() = " + launchIcon.getSize());
					if (launchIcon.getSize() > 0 && launchIcon.getSize() <= Payload_ReceiveFile.BUFFER_SIZE) {
						m_AsusMainActivity.writePrivateData(fos, launchIcon.getBinaryBuffer(), 0, launchIcon.getSize());
					} else {
						break;
					}
				} while (m_BTservice.BT_isConnected() && launchIcon.getStatus() == HEADER_STATUS_PROCESS);
				
				m_AsusMainActivity.closePrivateFile(fos);
			}			
		}
			
		/**
		 * Takes the 128 name bytes after the command byte and cuts at the first NUL. The name must
		 * end in a zero byte within those bytes; otherwise indexOf returns -1 and substring throws
		 * StringIndexOutOfBoundsException.
		 */
		public String getIconName() {
			System.arraycopy(byRecvCMD, 1, byOpenPath, 0, byOpenPath.length);
			String iconName = null;
			String utf8Str = null;
			try {
				utf8Str = new String(byOpenPath, "utf-8");
				iconName = utf8Str.substring(0, utf8Str.indexOf(0));
				Log.i(TAG, "*** iconName: " + iconName + ", iconName.length() = " + iconName.length());

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return iconName;
		}
	}
	/**
	 * Retry limit for the ReadThread waits: 200 × 5 ms is about 1 s for stopThread, and three
	 * times that for pauseThreadByControl.
	 */
	private static final int THREAD_TRY_TIMES = 200;
	/**
	 * Polls play state every 200 ms while running and unpaused. bIsThreadStop marks the idle point
	 * between a request and its reply, which is what stopThread and pauseThreadByControl wait for.
	 */
	private class ReadThread extends Thread {
		private MediaView   mediaView  			= null;
		private boolean bRunThread  				= false;
		private boolean bPauseControl 		= false;
		private boolean bIsThreadStop		= false;
		private byte[]  byData   				= new byte[Payload_ReceiveMediaPlayInfo.iBytes];
		private int iDuration 					= 0;
		private Payload_ReceiveMediaPlayInfo mediaInfo = new Payload_ReceiveMediaPlayInfo();
		private int iCount 						= THREAD_TRY_TIMES;

		public ReadThread(MediaView mediaView) {
			this.mediaView = mediaView;
			bRunThread = true;
			bPauseControl = false;
			bIsThreadStop = false;
		}

		@Override	
		public void run() {			
			while (bRunThread) {	
				if (bPauseControl == false && m_bPausePlaylist == false)	{
					Log.i(TAG, "*** ReadThread() is running !");
					bIsThreadStop = false;
					// The flags are checked again after bIsThreadStop is lowered, so a pause or
					// stop that arrived in between is honoured before a request goes out.
					if (bRunThread && !bPauseControl && !m_bPausePlaylist) {
						// A reply is read only when both the header and the payload were sent.
						// Otherwise no request is pending and the loop just sleeps.
						if (setControlInfoPacket(mediaView, Payload_ControlInfo.MODE_MEDIA, Payload_ControlInfo.CONTROL_MEDIA_GET_PLAY_INFO)) {
							m_BTservice.BT_receive(byData);	
							mediaInfo.setData(byData);
							Log.i(TAG, "---------------------------------------");
							Log.i(TAG, "*** mediaInfo.getCurIdx() = " + mediaInfo.getCurIdx());
							Log.i(TAG, "*** mediaInfo.getCurType() = " + mediaInfo.getCurType());
							Log.i(TAG, "*** mediaInfo.getCurDur() = " + mediaInfo.getCurDur());
							Log.i(TAG, "*** mediaInfo.getCurPos() = " + mediaInfo.getCurPos());
							Log.i(TAG, "*** mediaInfo.getDirtyFlag() = " + mediaInfo.getDirtyFlag());				
							Log.i(TAG, "*** mediaInfo.getVolume() = " + mediaInfo.getVolume());
							Log.i(TAG, "*** mediaInfo.getLoopStatus() = " + mediaInfo.getLoopStatus());
							Log.i(TAG, "*** mediaInfo.getShuffleStatus() = " + mediaInfo.getShuffleStatus());
							Log.i(TAG, "*** mediaInfo.getMuteStatus() = " + mediaInfo.getMuteStatus());
							Log.i(TAG, "---------------------------------------");
							// a lost connection stops the thread
							if (m_BTservice.BT_isConnected()){
								sendMessage(65285, mediaInfo.getCurPos(),
																		   mediaInfo.getCurDur(),
																		   mediaInfo.getCurIdx(),
																		   mediaInfo.getVolume(),
																		   mediaInfo.getLoopStatus(),
																		   mediaInfo.getShuffleStatus(),
																		   mediaInfo.getMuteStatus(),	
																		   mediaInfo.getDirtyFlag());

								// Dirty flag values 1 and 2 trigger different
								// syncMediaPlaylistDirty calls; any other value triggers none.
								switch (mediaInfo.getDirtyFlag()) {
								case 1:
									mediaView.syncMediaPlaylistDirty(65283,
																	 9,
																	 0);
									break;
								case 2:
									mediaView.syncMediaPlaylistDirty(65284,
																	 0,
																	 0);
									break;
								default:
									break;
								}
							} else {
								bIsThreadStop = true;
								break;
							}
						}
					}
					bIsThreadStop = true;
				}
				try {
					sleep(THREAD_READ_SLEEP_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
		}

		/**
		 * Waits at most about 1 s (200 × 5 ms) for an in-flight poll. After that the caller
		 * continues even if a receive is still blocked.
		 */
		public void stopThread() {
			bRunThread = false;
			iCount = THREAD_TRY_TIMES;
			try {
				// if thread is not stop, keep sleeping
				while (bIsThreadStop == false && iCount-- > 0) {
					sleep(5);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();								
			}
			bRunThread = false;
		}
		
		/**
		 * Setting pause true with wait=true waits up to about 3 s for the idle point. The result
		 * is bIsThreadStop at return, so without waiting it reports only the current state.
		 */
		public boolean pauseThreadByControl(boolean pause, boolean wait) {
			bPauseControl = pause;
			iCount = THREAD_TRY_TIMES*3;
			if (bPauseControl) {
				if (wait) {
					try {
						// if thread is not stop, keep sleeping
						while (bIsThreadStop == false && iCount-- > 0) {
							sleep(5);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();		
					}
				}
			}
			return bIsThreadStop;
		}
		
		public int getDuration() {
			return mediaInfo.getCurDur();
		}
		
		public int getCurrentPos() {
			return mediaInfo.getCurPos();
		}
		
		public int getCurrentIdx() {
			return mediaInfo.getCurIdx();
		}

		/**
		 * The view receives the play state in a Bundle under the keys pos, duration, index,
		 * volume, loop, shuffle, mute and dirty.
		 */
		public void sendMessage(int what, int pos, int duration, int index, int volume, byte loop, byte shuffle, byte mute, int dirty) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("pos",pos);
			data.putInt("duration",duration);
			data.putInt("index",index);
			data.putInt("volume",volume);
			data.putByte("loop",loop);
			data.putByte("shuffle",shuffle);
			data.putByte("mute",mute);
			data.putInt("dirty",dirty);
			msg.what=what;
			msg.setData(data);
			mediaView.sendMessage(msg);
		}

		public void sendMessage(int what) {
			Message msg = new Message();
			msg.what=what;
			mediaView.sendMessage(msg);
		}
	}
	
	/**
	 * Fetches presentation slides as JPEG files. It starts a sync, or opens a file, reads the
	 * slide count and name, waits for the view to notify, then downloads either every slide from
	 * iStartID or just iTargetID. It ends the sync, and the view gets message 2 with the result or
	 * an error code.
	 */
	private class SyncSlideThread extends Thread {
		private PptView pptView = null;
		private AsusBluetoothService mmBTservice = null;
		/**
		 * Reported with message 2 on failure: -2 by default, or -1 when stopThread cut the sync
		 * short.
		 */
		private int mmErrorCode = -2;
		private boolean bRunThread = false;
		private int iTotalNum = 0;
		private String strFileName = null;
		private Payload_ReceiveFile SlideFile = null;
		private AsusPacket TransferACK = null;
		private AsusPacket mmPacketPptOpenFIle = null;
		private int iTargetID = -1;
		private int iStartID = 1;
		private byte[] byFileName = null;
		private byte[] byRead = new byte[4];
		private boolean bRet = false;
		private boolean bNeedUpdate = false;
		private int mFullscreen = 1;

		public SyncSlideThread(PptView pptView) {
			this(pptView, -1, 1, null, 1);
		}

		/**
		 * Reads from getCommonService(). Two helper instances handle the chunk acknowledgements
		 * and the open-file request, so the outer instance's sync-slide exchange is untouched.
		 */
		public SyncSlideThread(PptView pptView, int targetIndex, int startIndex, byte[] fileName, int fullscreen) {
			this.pptView = pptView;
			mmBTservice = m_AsusMainActivity.getCommonService();
			bRunThread = true;
			iTargetID = targetIndex;
			iStartID = startIndex;
			SlideFile = new Payload_ReceiveFile();
			TransferACK = new AsusPacket(PAYLOAD_TYPE_TRANSFER_ACK, pptView.getContext());
			mmPacketPptOpenFIle = new AsusPacket(PAYLOAD_TYPE_PPT_OPEN_FILE, pptView.getContext());
			byFileName = fileName;
			mFullscreen = fullscreen;
		}

		public void run() {
			byte[] bySyncData = new byte[Payload_SyncSlide.SYNC_DATA_SIZE];
			// Clearing the read buffer first keeps stale bytes from being parsed as the 130-byte
			// sync reply.
			mmBTservice.emptyReadBuffer();
			// The labelled do/while(false) lets any step jump to the shared failure and cleanup
			// code after the loop.
			sync: do {
				if (byFileName == null) {
					if (!setSyncSlidePacket(Payload_SyncSlide.CMD_START_SYNC, (short)mFullscreen)) {
						break;
					}
				} else {
					mmPacketPptOpenFIle.setPptOpenFilePacket(byFileName);
				}
				
				bNeedUpdate = false;
				Arrays.fill(bySyncData, (byte)0);
				// A receive result of 0 is treated as failure and skips straight to cleanup.
				if (mmBTservice.BT_receive(bySyncData) != 0) {
					processSyncData(bySyncData);
				} else {
					break;
				}
				// Counts above 500 are refused and reported as failure with the current
				// mmErrorCode.
				if (iTotalNum > 500) {
					break;
				}
				
				sendMessage(1, iTotalNum);
				// Blocks until the view calls notify on its sync object after handling message 1,
				// so slide transfer starts only once the view is ready.
				Object syncPptObj = pptView.getSyncPptObj();
				synchronized(syncPptObj) {
					try{
						Log.e(TAG, "SyncSlideThread(), syncPptObj.wait()");
						syncPptObj.wait();
					}	
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	

				if (iTargetID < 0) {
					for (int idx = iStartID; idx <= iTotalNum; idx++)	{
						if (!bRunThread) {
							mmErrorCode = -1;
							break sync;
						}
						if (bNeedUpdate) {
							if (!setSyncSlidePacket(Payload_SyncSlide.CMD_GET_SLIDE_BY_ID, (short)idx)) {
								// A plain break only leaves the for loop, so END_SYNC is still
								// sent. break sync skips END_SYNC and goes straight to the failure
								// path.
								break;
							}
							if (!writeSlideFile(SlideFile, idx)) {
								Log.e(TAG, "writeSlideFile() failed...(instance: " + this + ")");
								break sync;
							}
						}
						if (mmBTservice.BT_isConnected()) {
							sendMessage(3, idx);
						} else {
							break;
						}
					}
				} else {
					if (!bRunThread) {
						mmErrorCode = -1;
						break;
					}
					if (bNeedUpdate) {
						if (!setSyncSlidePacket(Payload_SyncSlide.CMD_GET_SLIDE_BY_ID, (short)iTargetID)) {
							break;
						}
						if (!writeSlideFile(SlideFile, iTargetID)) {
							Log.e(TAG, "writeSlideFile() failed...");
							break;
						}
					}
					sendMessage(5, iTargetID);
				}

				// The 4-byte reply to END_SYNC is decoded little-endian and passed with message 2.
				// A reply of 0 bytes leaves bRet false.
				if (setSyncSlidePacket(Payload_SyncSlide.CMD_END_SYNC, (short)0)) {						
					Arrays.fill(byRead, (byte)0);
					if (mmBTservice.BT_receive(byRead) != 0) {
						sendMessage(2, getReadDataInt(byRead));
						bRet = true;
					}
				}
			} while (false);
			if (!bRet) {
				Log.e(TAG, "*** connection lost, send MSG_SYNC_SLIDE_END, mmErrorCode = " + mmErrorCode + " (instance: " + this + ")");
				mmBTservice.emptyReadBuffer();
				sendMessage(2, mmErrorCode);
			}

			// Nulling the field under its own monitor lets setSyncSlideThread start the next sync.
			synchronized(m_SyncSlideThread) {
				m_SyncSlideThread = null;
			}
		}

		public void stopThread() {
			bRunThread = false;
		}
		
		/**
		 * Reads the 2-byte count and the name from offset 2, cut at the first NUL. A change of
		 * name or count resets iStartID to 1, records the name and clears the slide dir. A thread
		 * starts with iTotalNum 0, so any nonzero count takes that first branch.
		 */
		public void processSyncData(byte[] data) {
			byte[] byTemp = new byte[Payload_SyncSlide.FILE_NAME_SIZE];
			String strUTF8;
			int iTotalNum_tmp = byteToInt(data[0])|byteToInt(data[1])<<8;
			System.arraycopy(data, Payload_SyncSlide.SYNC_DATA_SIZE-Payload_SyncSlide.FILE_NAME_SIZE, byTemp, 0, byTemp.length);

			try {
				strUTF8 =  new String(byTemp, "utf-8");
				int end = strUTF8.indexOf(0);
				Log.i(TAG, "*** processSyncData(), end = " + end + ", strUTF8.length() = " + strUTF8.length());
				// If the name starts with NUL (end 0) or has none (end -1), the whole decoded
				// string is kept.
				if (end > 0) {
					strFileName = strUTF8.substring(0, end);
				} else {
					strFileName = strUTF8;
				}
				if (!strFileName.equals(m_PptFileName) || iTotalNum_tmp != iTotalNum) {
					Log.i(TAG, "*** processSyncData(), bNeedUpdate is true");
					iStartID = 1;
					m_PptFileName = strFileName;
					bNeedUpdate = true;
					pptView.clearPptDir();
				} else {
					if (pptView.getSyncCount() != 0) {
						bNeedUpdate = true;
						pptView.clearPptDir(iStartID - 1);
						
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			iTotalNum = iTotalNum_tmp;
		}
		
		public int getTotalNumber() {
			return iTotalNum;
		}

		public String getFileName() {
			return strFileName;
		}

		/**
		 * Writes PTT_SLIDE_FOLDER/ppt<idx>.jpg from chunks until the status leaves PROCESS. It
		 * returns false if the thread was stopped, a receive returned 0, or a size was outside 1
		 * to 960; the file is closed in every case that leaves the loop.
		 */
		public boolean writeSlideFile(Payload_ReceiveFile slide, int idx) {
			byte[] bySlideFile = new byte[Payload_ReceiveFile.iBytes];
			boolean ret = true;

			File dir = new File(PTT_SLIDE_FOLDER);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			try {	
				FileOutputStream fos = new FileOutputStream(PTT_SLIDE_FOLDER + "/ppt" + idx + ".jpg");
				Log.i(TAG, "*** writeSlideFile(), writing file: " + PTT_SLIDE_FOLDER + "/ppt" + idx + ".jpg(instance: " + this + ")");
				do {
					if (bRunThread == false) {
						Log.e(TAG, "*** writeSlideFile(), bRunThread is false (instance: " + this + ")");
						mmErrorCode = -1;
						ret = false;
						break;
					}
					Arrays.fill(bySlideFile, (byte)0);
					int readBytes = mmBTservice.BT_receive(bySlideFile);
					if (readBytes == 0) {
						Log.e(TAG, "*** ---------- writeSlideFile(), BT_receive failed(instance: " + this + ")");
						ret = false;
						break;
					} else if (readBytes < bySlideFile.length) {			
						Log.e(TAG, "*** writeSlideFile(), packet size is not correct, readBytes1 = " + readBytes);
						readBytes = mmBTservice.BT_receive(bySlideFile, readBytes, bySlideFile.length - readBytes);
						Log.e(TAG, "*** writeSlideFile(), packet size is not correct, readBytes2 = " + readBytes);
					} 
					// Each chunk is acknowledged before it is parsed.
					TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK_PPT);
					slide.setData(bySlideFile[0], 
							byteToInt(bySlideFile[2])<<8|byteToInt(bySlideFile[1]), 
							bySlideFile);
					Log.i(TAG, "*** writeSlideFile(), readBytes = " + readBytes +", slide.getSize() = " + slide.getSize() + " (instance: " + this + ")");
					if (slide.getSize() > 0 && slide.getSize() <= Payload_ReceiveFile.BUFFER_SIZE) {
						fos.write(slide.getBinaryBuffer(), 0, slide.getSize());
					} else {
						ret = false;
						break;
					}
				} while (slide.getStatus() == HEADER_STATUS_PROCESS);

				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return ret;
		}

		public void sendMessage(int what, int arg) {
			Message msg = new Message();
			msg.what=what;
			msg.arg1=arg;
			pptView.sendMessage(msg);
		}
	}
	
	/**
	 * Downloads one playlist's entries. It sends START and reads the 2-byte count, requests the
	 * clamped range if the count is above zero, posts each newline-separated entry, and then sends
	 * END.
	 */
	private class SyncPlaylistThread extends Thread {
		private MediaView mediaView = null;
		
		private int iTotalNum = 0;
		private Payload_ReceiveFile PlayList = null;
		private AsusPacket TransferACK = null;
		
		byte byType = PAYLOAD_TYPE_NONE;
		short shPlaylistID = 0;
		private short shStart = 0;
		private short shEnd = 0;
		private boolean bRunThread = true;

		public SyncPlaylistThread(MediaView mediaView, byte type, short playlistID, short start, short end) {
			this.mediaView = mediaView;
			iTotalNum = 0;
			byType = type;
			shPlaylistID = playlistID;
			shStart = start;
			shEnd = end;			
			PlayList = new Payload_ReceiveFile();
			TransferACK = new AsusPacket(PAYLOAD_TYPE_TRANSFER_ACK, mediaView.getContext());
		}

		public void run() {
			byte[] bySyncData = new byte[Payload_MediaPlaylist.SYNC_DATA_SIZE];
			
			// start sync
			setMediaPlaylistPacket(byType, Payload_MediaPlaylist.CMD_START_SYNC, shPlaylistID, (short)0, (short)0);
			Arrays.fill(bySyncData, (byte)0);
			m_BTservice.BT_receive(bySyncData);
			processSyncData(bySyncData);
			
			sendMessage(65280, iTotalNum);
			
			// The end is clamped to the last item. With 25 items, an end of 99 or -1 becomes 24.
			if (shEnd > (iTotalNum-1) || shEnd == -1) {
				shEnd = (short)(iTotalNum-1);
			}
			
			if (iTotalNum > 0) {
				// get list
				setMediaPlaylistPacket(byType, Payload_MediaPlaylist.CMD_GET_LIST_BY_RANGE, shPlaylistID, shStart, shEnd);
				getPlaylistData(PlayList);
			}	
			
			// end sync
			setMediaPlaylistPacket(byType, Payload_MediaPlaylist.CMD_END_SYNC, shPlaylistID, (short)0, (short)0);
			
			sendMessage(65281, 0);	
			// A replacement thread may already own the field, so it is nulled only if this thread
			// is still current.
			if (m_SyncPlaylistThread == this) {
				m_SyncPlaylistThread = null;
			}
		}
		
		public void processSyncData(byte[] data) {
			iTotalNum = byteToInt(data[0])|byteToInt(data[1])<<8;
			Log.i(TAG, "*** iTotalNum = " + iTotalNum);
		}
		
		/**
		 * Each chunk is acknowledged with ACK_OK, cut at its first NUL and split on newlines.
		 * Every line goes to the view as message 65282 under "song". The loop ends on a size
		 * outside 1 to 960, a non-PROCESS status, or stopThread.
		 */
		public void getPlaylistData(Payload_ReceiveFile list) {
			byte[] bySlideFile = new byte[Payload_ReceiveFile.iBytes];
			String strUTF8;
			int iTotal = 0;
			int iIdx = 0;

			do {	
				m_BTservice.BT_receive(bySlideFile);
				TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
				list.setData(bySlideFile[0], 
						byteToInt(bySlideFile[2])<<8|byteToInt(bySlideFile[1]), 
						bySlideFile);
				Log.i(TAG, "*** getPlaylistData(), list.getSize() = " + list.getSize());
				if (list.getSize() > 0 && list.getSize() <= Payload_ReceiveFile.BUFFER_SIZE) {
					String[] listArray;
					try {
						strUTF8 =  new String(list.getBinaryBuffer(), "utf-8");
						listArray = strUTF8.substring(0, strUTF8.indexOf(0)).split("\n");

						for (iIdx=0; iIdx<listArray.length; iIdx++) {				
							Log.i(TAG, "*** getPlaylistData(), listArray("+iIdx+"): " + listArray[iIdx]);

							sendMessage(65282, listArray[iIdx]);	
						}
						iTotal += iIdx;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			} while (bRunThread && list.getStatus() == HEADER_STATUS_PROCESS);
			
		}

		public void stopThread() {
			bRunThread = false;
		}
	
		public void sendMessage(int what, String song) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("song",song);
			msg.what=what;
			msg.setData(data);
			mediaView.sendMessage(msg);
		}
		
		public void sendMessage(int what, int arg) {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg;
			mediaView.sendMessage(msg);
		}
	}
	
	/**
	 * Syncs a media directory list, and optionally covers. Entries are kept in listCover, with the
	 * cover file name taken from the text before the first tab. Missing covers are fetched into a
	 * ring of MEDIA_COVER_MAX slots whose paths live in preferences, so a reused slot deletes its
	 * older file.
	 */
	private class MediaSyncDirThread extends Thread {
		private MediaView mediaView = null;
		
		private int iTotalNum = 0;
		private byte byType = PAYLOAD_TYPE_NONE;
		private boolean bGetCover = false;
		private short shStart = 0;
		private short shEnd = 0;
		private Payload_ReceiveFile recvData = null;
		private AsusPacket TransferACK = null;
		private byte[] byGetCover;
		private ArrayList<String> listCover = new ArrayList<String>(); 

		public MediaSyncDirThread(MediaView mediaView, byte type, boolean getCover, short start, short end) {
			this.mediaView = mediaView;
			iTotalNum = 0;
			byType = type;
			bGetCover = getCover;
			shStart = start;
			shEnd = end;			
			recvData = new Payload_ReceiveFile();
			TransferACK = new AsusPacket(PAYLOAD_TYPE_TRANSFER_ACK, mediaView.getContext());
			byGetCover = new byte[1];
		}

		public void run() {
			byte[] bySyncData = new byte[Payload_MediaSyncDir.SYNC_DATA_SIZE];
			
			// start sync
			setMediaSyncDirPacket(byType, (byte)Payload_MediaSyncDir.CMD_START_SYNC, (short)0, (short)0);
			Arrays.fill(bySyncData, (byte)0);
			m_BTservice.BT_receive(bySyncData);
			processSyncData(bySyncData);
			
			sendMessage(65288, iTotalNum);
			
			if (shEnd > (iTotalNum-1) || shEnd == -1) {
				shEnd = (short)(iTotalNum-1);
			}
			
			if (iTotalNum > 0) {
				Log.i(TAG, "*** iTotalNum = " + iTotalNum);
				// get list
				setMediaSyncDirPacket(byType, (byte)Payload_MediaSyncDir.CMD_GET_LIST_BY_RANGE, shStart, shEnd);
				getPlaylistData(recvData);	
			
				if (bGetCover) {
					int coverIndex = getPrivateDataInt(KEY_MEDIA_LIST_INDEX);
					// idx runs from shStart over the received entries, and idx - shStart is the
					// position within listCover.
					for (short idx=shStart; idx-shStart<listCover.size(); idx++) {
						File coverFile = getCoverFile(byType,(short)(idx-shStart));

						if (coverFile.exists()) {
							sendMessage(65290, idx);
						} else {
							// The one-byte reply says whether cover data follows; only a 1 makes
							// the thread read chunks into the file.
							setMediaSyncDirPacket(byType, (byte)Payload_MediaSyncDir.CMD_GET_COVER_BY_ID, idx, (short)0);
							m_BTservice.BT_receive(byGetCover);
							if (byGetCover[0] == 1) {
								Log.i(TAG, "*** current coverIndex = " + coverIndex);
								// The slot wraps after MEDIA_COVER_MAX - 1: a coverIndex of 1000
								// becomes 0, reusing the slot stored under "media_list_path0".
								if (coverIndex > (MEDIA_COVER_MAX-1)) {
									coverIndex = 0;
								}
								updateCoverFileTable(coverIndex, byType, (short)(idx-shStart));
								sendMessage(65290, idx);
								writeCoverFile(recvData, byType, idx-shStart);
								coverIndex++;
							}
						}						
					}
					Log.i(TAG, "*** set coverIndex = " + coverIndex);
					if (coverIndex > 0) {
						savePrivateDataInt(KEY_MEDIA_LIST_INDEX, coverIndex);
					}
				}
			}	
			// The list is cleared so the next sync starts empty.
			listCover.clear();
			// end sync
			setMediaSyncDirPacket(byType, (byte)Payload_MediaSyncDir.CMD_END_SYNC, (short)0, (short)0);
			
			sendMessage(65291, 0);	
			m_MediaSyncDirThread = null;
		}
		
		public void processSyncData(byte[] data) {
			if (data.length > 0) {
				iTotalNum = byteToInt(data[0])|byteToInt(data[1])<<8;
			} else {
				iTotalNum = 0;
			}
			Log.i(TAG, "*** iTotalNum = " + iTotalNum);
		}
		
		public void getPlaylistData(Payload_ReceiveFile list) {
			byte[] bySlideFile = new byte[Payload_ReceiveFile.iBytes];
			String strUTF8;
			int iTotal = 0;
			int iIdx = 0;

			do {
				Log.i(TAG, "*** getPlaylistData() start");
				m_BTservice.BT_receive(bySlideFile);
				TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
				list.setData(bySlideFile[0], 
						byteToInt(bySlideFile[2])<<8|byteToInt(bySlideFile[1]), 
						bySlideFile);
				Log.i(TAG, "*** getPlaylistData(), list.getSize() = " + list.getSize());
				if (list.getSize() > 0 && list.getSize() <= Payload_ReceiveFile.BUFFER_SIZE) {
					String[] listArray;
					try {
						strUTF8 =  new String(list.getBinaryBuffer(), "utf-8");
						listArray = strUTF8.substring(0, strUTF8.indexOf(0)).split("\n");

						for (iIdx=0; iIdx<listArray.length; iIdx++) {				
							Log.i(TAG, "*** getPlaylistData(), listArray("+iIdx+"): " + listArray[iIdx]);
							listCover.add(listArray[iIdx]);
							sendMessage(65289, listArray[iIdx]);	
						}
						iTotal += iIdx;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			} while (list.getStatus() == HEADER_STATUS_PROCESS);				
		}
		
		/**
		 * Chunks are read and acknowledged even when the path is rejected, and their data is
		 * discarded, so the stream stays aligned for the next request.
		 */
		public void writeCoverFile(Payload_ReceiveFile cover, byte type, int idx) {
			byte[] byCoverFile = new byte[Payload_ReceiveFile.iBytes];
			String dirPath = MEDIA_COVER_FOLDER + "/" + type;
			String filePath = "";
			int index = listCover.get(idx).indexOf(0x9, 0);
			filePath = dirPath + "/" + listCover.get(idx).substring(0, index) + ".jpg";
			
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			try {	
				FileOutputStream fos = null;
				if (isInCoverFolder(new File(filePath))) {
					fos = new FileOutputStream(filePath);
					Log.i(TAG, "*** writing file: " + filePath);
				} else {
					Log.e(TAG, "*** cover file name rejected: " + filePath);
				}
				do {
					m_BTservice.BT_receive(byCoverFile);
					TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
					cover.setData(byCoverFile[0], 
							byteToInt(byCoverFile[2])<<8|byteToInt(byCoverFile[1]), 
							byCoverFile);
					Log.i(TAG, "*** cover.getSize() = " + cover.getSize());
					
					if (cover.getSize() > 0 && cover.getSize() <= Payload_ReceiveFile.BUFFER_SIZE) {
						if (fos != null) {
							fos.write(cover.getBinaryBuffer(), 0, cover.getSize());
						}
					} else {
						break;
					}
				} while (cover.getStatus() == HEADER_STATUS_PROCESS);

				if (fos != null) {
					fos.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns File("") when the entry has no tab at a position above 0 or its path leaves the
		 * cover folder. That File does not exist, so the caller requests the cover.
		 */
		public File getCoverFile(byte type, short idx) {
			String dirPath = MEDIA_COVER_FOLDER + "/" + type;
			String filePath = "";
			if (idx < listCover.size()) {
				int index = listCover.get(idx).indexOf(0x9, 0);
				if (index > 0) {
					filePath = dirPath + "/" + listCover.get(idx).substring(0, index) + ".jpg";
					if (!isInCoverFolder(new File(filePath))) {
						filePath = "";
					}
				}
			}
			File file = new File(filePath);
			
			return file;
		}

		/**
		 * Compares canonical paths against the root plus a separator. For example,
		 * <root>/3/../../x.jpg resolves outside the root and is refused, and the separator keeps a
		 * sibling folder whose name merely starts with the root's from matching.
		 */
		private boolean isInCoverFolder(File file) {
			try {
				String base = new File(MEDIA_COVER_FOLDER).getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Deletes the file recorded for this slot, if any and if inside the cover folder, then
		 * records the new relative path "/<type>/<name>.jpg" under the same key.
		 */
		public void updateCoverFileTable(int Storeindex, byte type, short CoverIdx) {
			String coverKey = KEY_MEDIA_LIST_PATH + Storeindex;
			String coverStorePath = getPrivateData(coverKey);
			String dirPath = MEDIA_COVER_FOLDER;
			// Delete Cover
			if (!coverStorePath.isEmpty()) {
				Log.i(TAG, "*** updateCoverFileTable(), delete file: " + dirPath + coverStorePath);
				File storeFile = new File(dirPath + coverStorePath);
				if (isInCoverFolder(storeFile)) {
					storeFile.delete();
				}
			}
			int name = listCover.get(CoverIdx).indexOf(0x9, 0);
			String coverCurrentPath = "/" + type + "/" + listCover.get(CoverIdx).substring(0, name) + ".jpg";
			savePrivateData(coverKey, coverCurrentPath);
			Log.i(TAG, "*** updateCoverFileTable(), savePrivateData(): " + coverCurrentPath);
		}		
	
		/**
		 * Every message from this thread uses what 65287, with the command in arg1 and the entry
		 * string under "song".
		 */
		public void sendMessage(int command, String song) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("song",song);
			msg.what = 65287;
			msg.arg1 = command;
			msg.setData(data);
			mediaView.sendMessage(msg);
		}
		
		public void sendMessage(int command, int arg) {
			Message msg = new Message();
			msg.what = 65287;
			msg.arg1 = command;
			msg.arg2 = arg;
			mediaView.sendMessage(msg);
		}
	}
	
	/**
	 * Requests the notes of one slide through a CONTROL_PPT_GET_SLIDE_NOTES control packet. It
	 * reads a 2-byte length and streams chunk text to the view.
	 */
	private class SyncPptNotesThread extends Thread {
		private PptView pptView = null;
		private int iTotalNum = 0;
		int shSlideID = 0;
		private Payload_ReceiveFile Notes = null;
		private AsusPacket TransferACK = null;

		public SyncPptNotesThread(PptView view, int slideID) {
			this.pptView = view;
			iTotalNum = 0;
			shSlideID = slideID;

			Notes = new Payload_ReceiveFile();
			TransferACK = new AsusPacket(PAYLOAD_TYPE_TRANSFER_ACK, pptView.getContext());
		}

		public void run() {
			byte[] bySyncData = new byte[2];
			Log.i(TAG, "*** notes, shSlideID = " + shSlideID);
		
			setControlInfoPacket(pptView, Payload_ControlInfo.MODE_PPT, Payload_ControlInfo.CONTROL_PPT_GET_SLIDE_NOTES, shSlideID);

			Arrays.fill(bySyncData, (byte)0);
			m_BTservice.BT_receive(bySyncData);
			// A length of 0 skips the chunk loop, so the view receives only the length message and
			// the end message.
			iTotalNum = Notes.getDataLength(bySyncData);
			sendMessage(65293, iTotalNum);

			if (iTotalNum > 0) {
				getNotesData(Notes);
			}
			
			sendMessage(65295, 0);	
			synchronized(m_SyncPptNotesThread) {
				m_SyncPptNotesThread = null;
			}
		}
		
		/**
		 * Each chunk is acknowledged, then the whole 960-byte buffer is decoded, so a partial
		 * chunk carries trailing NUL characters into the posted string. The loop ends on a size
		 * outside 1 to 960 or a non-PROCESS status.
		 */
		public void getNotesData(Payload_ReceiveFile notes) {
			byte[] byNotesData = new byte[Payload_ReceiveFile.iBytes];
			String strUTF8;

			do {	
				m_BTservice.BT_receive(byNotesData);
				TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
				notes.setData(byNotesData[0], 
						byteToInt(byNotesData[2])<<8|byteToInt(byNotesData[1]), 
						byNotesData);
				Log.i(TAG, "*** notes.getSize() = " + notes.getSize());
				if (notes.getSize() > 0 && notes.getSize() <= Payload_ReceiveFile.BUFFER_SIZE) {
					try {
						strUTF8 =  new String(notes.getBinaryBuffer(), "utf-8");
						sendMessage(65294, strUTF8);	
						Log.i(TAG, "*** notes, strUTF8 = " + strUTF8);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				} else {
					break;
				}
			} while (notes.getStatus() == HEADER_STATUS_PROCESS);				
		}
			
		/**
		 * Notes text goes under the same "song" key the media threads use.
		 */
		public void sendMessage(int what, String song) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("song",song);
			msg.what=what;
			msg.setData(data);
			pptView.sendMessage(msg);
		}
		
		public void sendMessage(int what, int arg) {
			Message msg = new Message();
			msg.what=what;
			msg.arg1=arg;
			pptView.sendMessage(msg);
		}
	}
}
