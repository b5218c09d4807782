/*
 * Builds fixed-layout, little-endian frames for one payload type per instance, sends them through
 * the BT service, and runs the worker threads that read the peer's replies. The payload type
 * passed to the constructor fixes the frame length and the single payload object that gets filled.
 * Most setXxxPacket methods send a header-only START frame and then a full frame, usually marked
 * STOP. Whether each header may go out is decided by a mode and status pair in static fields,
 * behind one static lock, so all instances on all threads share one exchange at a time. The media
 * polling, launcher icon, slide, playlist, cover and notes workers send requests through their
 * enclosing instance and block on receives. They store files and preference entries and post
 * results to views as Android messages.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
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

public class AsusPacket{
	private static final String TAG = "@@@ AsusPacket";
    /**
     * Gates most log calls. getCurrentMode, getCurrentStatus, setCurrentMode and several worker
     * logs print whatever its value.
     */
    private static final boolean DEBUG = true;
    
	/**
	 * writeSlideFile stores slides here as ppt<idx>.jpg, numbered from 1. The path is fixed once,
	 * when the class loads.
	 */
	public final static String PTT_SLIDE_FOLDER = Environment.getExternalStorageDirectory().toString() + "/" 
			  																	+ "RemoteLink" + "/save_ppt";
	/**
	 * Covers are written under one subfolder per media type, as <type>/<name>.jpg. isInCoverFolder
	 * checks candidate paths against <this folder>/<type>.
	 */
	public final static String MEDIA_COVER_FOLDER = Environment.getExternalStorageDirectory().toString() + "/" 
			  																	+ "RemoteLink" + "/media_cover";
	/**
	 * Name of the private file that lists received icon names, each followed by a comma.
	 */
	public final static String ICON_LIST_FILE = "icon_list";
	/**
	 * Number of slots in the cover ring kept in preferences. Once slot 999 has been used, the next
	 * index wraps to 0 and the file recorded in that slot is deleted.
	 */
	public final static int MEDIA_COVER_MAX = 1000;
    /**
     * Pause between media info polls. ReadThread also reuses this number as a count of 5 ms waits:
     * 200 in stopThread, about 1 s, and 600 in pauseThreadByControl, about 3 s.
     */
    private final static int THREAD_READ_SLEEP_MS = 200;
    private final static int THREAD_REPEAT_SLEEP_MS = 100;
    /**
     * Prefix of the preference keys for cover slots. Slot n is stored under this prefix followed
     * by n, as a path relative to MEDIA_COVER_FOLDER.
     */
    private final static String KEY_MEDIA_LIST_PATH = "media_list_path";
    /**
     * Preference key holding the next cover slot to fill. It is read at the start of a cover sync
     * and saved at the end.
     */
    private final static String KEY_MEDIA_LIST_INDEX = "media_list_index";
    
    //header status code
    public final static byte HEADER_STATUS_START = 0;
    public final static byte HEADER_STATUS_PROCESS = 1;
    /**
     * setCurrentMode only lets a new mode claim the link while the shared status is STOP or above,
     * which covers STOP, CANCEL and SYNC.
     */
    public final static byte HEADER_STATUS_STOP = 2;
    public final static byte HEADER_STATUS_CANCEL = 3;
    /**
     * setCurrentStatus has no case for SYNC as the current status, so it accepts any transition
     * out of it.
     */
    public final static byte HEADER_STATUS_SYNC = 4;
    
    //Payload type
    public final static int PAYLOAD_TYPE_TOUCHPAD = 0;
    /**
     * Each value is written as the first header byte. It also selects, in the constructor and in
     * buildAndSendPacket, which payload the instance serializes.
     */
    public final static int PAYLOAD_TYPE_FILE_TRANSFER = 1;
    public final static int PAYLOAD_TYPE_USER_INFO = 2;
    public final static int PAYLOAD_TYPE_CONTROL_INFO = 3;
    public final static int PAYLOAD_TYPE_KEYBOARD_INFO = 4;
    public final static int PAYLOAD_TYPE_SPOTLIGHT = 5;
    public final static int PAYLOAD_TYPE_PASSWORD = 6;
    public final static int PAYLOAD_TYPE_GESTURE = 7;
    public final static int PAYLOAD_TYPE_LAUNCH_CMD = 8;
    public final static int PAYLOAD_TYPE_LAUNCH_ICON = 9;
    public final static int PAYLOAD_TYPE_SYNC_SLIDE = 10;
    public static final int PAYLOAD_TYPE_MEDIA_SYNC_DIR = 13;
    public static final int PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST = 14;
    public static final int PAYLOAD_TYPE_MEDIA_PLAY_ITEM = 15;
    public static final int PAYLOAD_TYPE_PPT_HIGHLIGH_INFO = 16;
    public static final int PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW = 17;
    /**
     * The out-of-order value 12 is the byte sent in the header of the ACK frame that follows each
     * received chunk.
     */
    public final static int PAYLOAD_TYPE_TRANSFER_ACK = 12;
    /**
     * Not a payload on the wire. buildAndSendPacket uses it to send only the 10-byte header
     * buffer, and the constructor allocates no packet buffer or payload for it.
     */
    public final static int PAYLOAD_TYPE_HEADER = 99;
    public final static int PAYLOAD_TYPE_NONE = -1;
    
    //Data type length in byte
    private final static int DATA_TYPE_LENGTH_BYTE = 1;
    private final static int DATA_TYPE_LENGTH_SHORT = 2;
    private final static int DATA_TYPE_LENGTH_INT = 4;
    
    //Constant value start
    //Header
    public class Header{
    	/**
    	 * 1 + 1 + 2 + 2 + 2 + 2 = 10 bytes. Type and status sit at offsets 0 and 1, then data
    	 * length, width, height and orientation as 2-byte fields at offsets 2, 4, 6 and 8.
    	 */
    	final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_SHORT 
      						  + DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_SHORT;
        byte byType;
        //HEADER_STATUS_*
        byte byState;
        /**
         * Every caller passes m_iPacketLen here, so the field announces the whole frame length
         * including these 10 header bytes, e.g. 17 for a control info frame.
         */
        short shDataLen;
        short shWidth;
        short shHeight;
        /**
         * Declared short although setData takes a byte, so it is serialized as 2 bytes. That
         * matches the last 2-byte term of iBytes.
         */
        short byOrientation;
        
        public void setData(byte type, byte status, short dataLen, short width, short height, byte orientation){
            byType = type;
            byState = status;
            shDataLen = dataLen;
            shWidth = width;
            shHeight = height;
            byOrientation = orientation;
        }
    }//end class Header
    
    /* Payload type0 - touchpad */ 
    public class Payload_Point{
    	/**
    	 * 12 bytes per point: tag and status bytes, X and Y as 4-byte ints, and pressure as a
    	 * 2-byte field because byPressure is a short.
    	 */
    	final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_INT
    			                + DATA_TYPE_LENGTH_INT + DATA_TYPE_LENGTH_SHORT;
    	byte byTagId;
    	byte byStatus;
        int loRawX;
        int loRawY;
        short byPressure;
        public Payload_Point(){
        	
        }
        /**
         * Pressure arrives as a byte and is widened with its sign, so the byte -1 is sent as the
         * 2-byte value 0xFFFF.
         */
        public void setData(byte tagId, byte status, int rawX, int rawY, byte pressure){
    	    byTagId = tagId;
    	    byStatus = status;
    	    loRawX = rawX;
    	    loRawY = rawY;
    	    byPressure = pressure;
        }
    }//end class Payload_Point
    
    public class Payload_Touch{
    	/**
    	 * All five point slots are serialized whether used or not, so the size is fixed: 5 * 12 +
    	 * 2 + 1 = 63.
    	 */
    	final static int iBytes = Payload_Point.iBytes * 5 + DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_BYTE;   //63
    	final static int MAX_TOUCH_POINT_NUM = 5;
    	final static int BTN_NONE = 0;
    	final static int BTN_L_DOWN = 1;
    	final static int BTN_L_UP = 2;
    	final static int BTN_R_DOWN = 3;
    	final static int BTN_R_UP = 4;
    	final static int BTN_L_DOWN_ONLY = 5;
    	final static int BTN_L_UP_ONLY = 6;
    	/**
    	 * The constructor creates exactly five slots and setPointData indexes them directly, so a
    	 * point ID must be 0 to 4.
    	 */
    	Payload_Point[] points;
    	short shPointNum;
    	byte byLRbutton;
        public Payload_Touch(){
        	points = new Payload_Point[MAX_TOUCH_POINT_NUM];
        	shPointNum = 0;
        	byLRbutton = 0;
        	for(int i = 0; i < MAX_TOUCH_POINT_NUM; i++){
        		points[i] = new Payload_Point();
        	}
        }
        /**
         * The point count comes in as a byte but is stored in a short, so it is sent as 2 bytes
         * after the five points.
         */
        public void setData(byte pointNum, byte LRbutton){        	
    	    shPointNum = pointNum;
    	    byLRbutton = LRbutton;
        }
    }//end class Payload_Touch
    
    /* Payload type2 - user info */ 
    public class Payload_UserInfo{
    	final static byte CM_SMART_GESTURE_PLUS = 0;
    	final static byte CM_LOGIN = 1;
    	/**
    	 * Width of the fixed name field. setData requires sourceData to be at most this long.
    	 */
    	final static int MAX_BUFFER_SIZE = 128;
    	final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_BYTE + MAX_BUFFER_SIZE;   //130
    	byte byMode;
    	byte byPictureExist;
    	byte[] byUserName;
    	
        public Payload_UserInfo(){
        	byMode = 0;
        	byPictureExist = 0;
        	byUserName = new byte [MAX_BUFFER_SIZE];
        }
        
        /**
         * Clears the whole field before copying, so a shorter name leaves zeros rather than the
         * tail of an earlier one. sourceData longer than 128 bytes makes System.arraycopy throw
         * IndexOutOfBoundsException.
         */
        public void setData(byte mode, byte pictureExist, byte[] sourceData){
        	byMode = mode;
        	byPictureExist = pictureExist;
        	Arrays.fill(byUserName, (byte)0);
            System.arraycopy(sourceData, 0, byUserName, 0, sourceData.length);
        }
    }//end class Payload_UserInfo
    
    /* Payload type1 - file transfer */ 
    public class Payload_FileTransfer{
    	/**
    	 * Largest chunk that one file transfer frame carries. The frame is always sized for the
    	 * full 962-byte payload, and only dataLen bytes of this field are copied.
    	 */
    	final static int MAX_BUFFER_SIZE = 960;
    	final static int iBytes = DATA_TYPE_LENGTH_SHORT + MAX_BUFFER_SIZE;   //962
    	short shPercent;
    	byte[] byBinary;
    	
        public Payload_FileTransfer(){
        	shPercent = 0;
        	byBinary = new byte [MAX_BUFFER_SIZE];
        }
        
        /**
         * Zero-fills first, like the user info payload. sourceData must be at most 960 bytes.
         */
        public void setData(short percent, byte[] sourceData){
        	shPercent = percent;
        	
        	Arrays.fill(byBinary, (byte)0);
            System.arraycopy(sourceData, 0, byBinary, 0, sourceData.length);
        }
    }//end class Payload_FileTransfer
    
    /* Payload type3 - control info */
    public class Payload_ControlInfo{
    	/**
    	 * Written as the first control payload byte. ReadThread sends MODE_MEDIA and the notes
    	 * worker sends MODE_PPT.
    	 */
    	final static byte MODE_PPT = 0;
    	final static byte MODE_MEDIA = 1;
    	
    	final static short CONTROL_SPOTLIGHT_ON = 0;
    	final static short CONTROL_SPOTLIGHT_OFF = 1;
    	final static short CONTROL_FULL_SCREEN_ON = 2;
    	final static short CONTROL_FULL_SCREEN_OFF = 3;
    	final static short CONTROL_PRE_PAGE = 4;
    	final static short CONTROL_NEXT_PAGE = 5;
    	final static short CONTROL_START = 6;
    	final static short CONTROL_PAUSE = 7;
    	final static short CONTROL_STOP = 8;
    	final static short CONTROL_VOLUME_UP = 9;
    	final static short CONTROL_VOLUME_DOWN = 10;
    	final static short CONTROL_FORWARD = 11;
    	final static short CONTROL_BACKWAR = 12;
    	final static short CONTROL_PRE_TRACK = 13;
    	final static short CONTROL_NEXT_TRACK = 14;
    	/**
    	 * Only the numeric values are sent, so the order of these lines has no effect, while
    	 * changing a value changes what goes on the wire.
    	 */
    	final static short CONTROL_GET_MEDIA_POS = 16;
        final static short CONTROL_SET_MEDIA_POS = 15;
        final static short CONTROL_GET_MEDIA_VOLUME = 18;
        final static short CONTROL_SET_MEDIA_VOLUME = 17;
        final static short CONTROL_ZOOM_IN = 20;
        final static short CONTROL_ZOOM_OUT = 19;
        final static short CONTROL_LAUNCH = 22;
        final static short CONTROL_SWITCH_SLIDE = 23;
        final static short CONTROL_GET_MEDIA_DURATION = 21;
        final static short CONTROL_MEDIA_PLAY_ITEM = 24; 
        final static short CONTROL_MEDIA_GET_PLAY_INFO = 25; 
        final static short CONTROL_MEDIA_LOOP_ON = 26; 
        final static short CONTROL_MEDIA_LOOP_OFF = 27; 
        final static short CONTROL_MEDIA_SHUFFLE_ON = 28; 
        final static short CONTROL_MEDIA_SHUFFLE_OFF = 29; 
        final static short CONTROL_MEDIA_PLUGIN_ENABLE = 30; 
        final static short CONTROL_SET_MEDIA_VOLUME_MUTE = 31;
        final static short CONTROL_PPT_GET_SLIDE_NOTES = 32;
        
    	final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_INT;   //7
    	byte byMode;
    	short shControlItem;
    	/**
    	 * Free argument of the control item. The notes request puts the slide ID here, and the
    	 * two- and three-argument setControlInfoPacket calls send 0.
    	 */
    	int iReadData;
    	
        public Payload_ControlInfo(){

        }
        
        public void setData(byte mode, short controlItem, int readData){
        	byMode = mode;
        	shControlItem = controlItem;
        	iReadData = readData;
        }
    }//end class Payload_ControlInfo
    
    /* Payload type4 - keyboard info */
    public class Payload_KeyboardInfo{
    	/**
    	 * FUNCTION_KEY and FUNCTION_ENTER share the value 0, so they cannot be told apart by
    	 * value. The constructor defaults to STANDARD_KEY.
    	 */
    	final static int STANDARD_KEY = 1;
    	final static int FUNCTION_KEY = 0;
    	final static int FUNCTION_ENTER = 0;
    	final static int FUNCTION_SPACE = 1;
    	final static int FUNCTION_BACKSPACE = 2;
    	final static int BUFFER_SIZE = 512;
    	/**
    	 * 1 + 2 + 512 = 515 bytes. The buffer field always takes its full width in the frame, with
    	 * unused bytes left at zero.
    	 */
    	final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_SHORT + BUFFER_SIZE; 
    	byte byKeyType;
    	short shFunctionKey;
    	byte[] byBuffer;
    	
    	public Payload_KeyboardInfo(){
    		byKeyType = STANDARD_KEY;
    		shFunctionKey = FUNCTION_KEY;
    		byBuffer = new byte[BUFFER_SIZE];
    	}
    	
    	/**
    	 * Copies at most 512 bytes and drops the rest, so text longer than the buffer has to be
    	 * split by the caller. The buffer is cleared first.
    	 */
    	public void setData(byte keyType, short functionKey, byte[] sourceData){
    		int dataLen = sourceData.length;
    		if(dataLen > byBuffer.length) dataLen = byBuffer.length;
    		
    		byKeyType = keyType;
    		shFunctionKey = functionKey;
        	Arrays.fill(byBuffer, (byte)0);
            System.arraycopy(sourceData, 0, byBuffer, 0, dataLen);
    	}
    }//end class Payload_KeyboardInfo
    
    /* Payload type5 - spotlight */
    public class Payload_Spotlight{
    	final static int iBytes = DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_SHORT;   //4
    	short shOffsetX; 
    	short shOffsetY;
    	
    	public Payload_Spotlight(){
    		
    	}
    	
    	public void setData(short offsetX, short offsetY){
    		shOffsetX = offsetX;
    		shOffsetY = offsetY;
    	}
    }//End class Payload_Spotlight
    
    /* Payload type6 - password */
    public class Payload_Password{
    	/**
    	 * Only byPassword is copied into the frame, starting right after the header with no length
    	 * field.
    	 */
    	final static int PW_LEN = 702;
    	final static int PW_V_LEN = 128;
    	final static byte ACK_CORRECT = (byte)0xA3;
    	final static byte ACK_INCORRECT = (byte)0xA4;
    	final static byte ACK_RECEIVED = (byte)0xA2;
    	final static int iBytes = PW_LEN + PW_V_LEN;   //830
    	
    	byte[] byPassword;
    	byte[] byVisiblePassword;
    	
    	public Payload_Password(){
    		byPassword = new byte[PW_LEN]; 
        	byVisiblePassword = new byte[PW_V_LEN];  		
    	}
    	
    	/**
    	 * Copies sourceData over the start of the field without clearing it first. sourceData must
    	 * be at most 702 bytes.
    	 */
    	public void setData(byte[] sourceData){
            System.arraycopy(sourceData, 0, byPassword, 0, sourceData.length);
            
    	}
    }//End class Payload_Password
    
    /* Payload type8 - launch cmd */
    public class Payload_LaunchCMD{
    	/**
    	 * Command codes carried in byCommand. They also appear in the first byte of each command
    	 * frame that LaunchThread receives.
    	 */
    	final static int CMD_SYNC = 0;
    	final static int CMD_SEND_FILE_NAME = 1;
    	final static int CMD_FILE_EXIST = 2;
    	final static int CMD_FILE_NOT_EXIST = 3;
    	final static int CMD_LAUNCH_FILE = 4;
    	final static int CMD_DELETE_FILE = 5;
    	final static int CMD_SEND_FILE_FAILED = 6;
    	final static int CMD_SYNC_END = 7;
    	
    	final static int BUFFER_SIZE = 128;
    	/**
    	 * 1 + 128 = 129 bytes, which is also the size LaunchThread reads for each incoming command
    	 * frame.
    	 */
    	final static int iBytes = DATA_TYPE_LENGTH_BYTE + BUFFER_SIZE; 
    	
    	byte byCommand;
    	byte[] byOpenPath;
    	
    	public Payload_LaunchCMD(){
    		byOpenPath = new byte[BUFFER_SIZE];
    	}
    	
    	/**
    	 * A null sourceData leaves the previous path bytes in place. The buffer is not cleared,
    	 * and sourceData must be at most 128 bytes.
    	 */
    	public void setData(byte command, byte[] sourceData){
    		byCommand = command;

    		if(sourceData != null){
                System.arraycopy(sourceData, 0, byOpenPath, 0, sourceData.length);
    		}
    	}
    }//End class Payload_LaunchCMD
    
    /**
     * Parses incoming chunk frames rather than building outgoing ones. Byte 0 is a status, bytes 1
     * and 2 hold a little-endian size, and bytes 3 onward hold up to 960 bytes of data.
     */
    public class Payload_ReceiveFile{
    	final static int BUFFER_SIZE = 960;
    	/**
    	 * Width of the size field. setData copies data from offset COUNT + 1 = 3, just past the
    	 * status byte and this field.
    	 */
    	final static short COUNT = DATA_TYPE_LENGTH_SHORT;
    	/**
    	 * 1 + 960 + 2 = 963 bytes, the size every chunk reader allocates for one receive.
    	 */
    	final static int iBytes = DATA_TYPE_LENGTH_BYTE + BUFFER_SIZE + COUNT;
    	byte byStatus;
    	int iSize;    
    	byte[] byBinary;
    	
    	public Payload_ReceiveFile(){
    		byBinary = new byte[BUFFER_SIZE];
    	}
    	
    	/**
    	 * The caller parses the size and passes it in. This method copies all 960 data bytes
    	 * whatever that size is, so readers use getSize() to know how many are valid. sourceData
    	 * must hold at least 963 bytes.
    	 */
    	public void setData(byte status, int size, byte[] sourceData){
    		byStatus = status;
    		iSize = size;
    		System.arraycopy(sourceData, COUNT + 1, byBinary, 0, byBinary.length);
    	}
    	
    	/**
    	 * Reads a 2-byte little-endian length: bytes 0x2C, 0x01 give 0x012C = 300. byteToInt keeps
    	 * each byte unsigned before the shift.
    	 */
    	public int getDataLength(byte[] data){
    		return byteToInt(data[0]) | byteToInt(data[1]) << 8;
    	}
    	
    	/**
    	 * Returns the internal array itself, which the next setData overwrites.
    	 */
    	public byte[] getBinaryBuffer(){
    		return byBinary;
    	}
    	
    	public byte getStatus(){
    		return byStatus;
    	}
    	
    	public int getSize(){
    		return iSize;
    	}
    }//end class Payload_ReceiveFile
    
    public class Payload_SyncSlide{
    	/**
    	 * The reply to a start request is SYNC_DATA_SIZE bytes: a 2-byte slide count followed by a
    	 * 128-byte file name ended by a zero byte.
    	 */
    	final static int FILE_NAME_SIZE = 128;
    	final static int SYNC_DATA_SIZE = FILE_NAME_SIZE + DATA_TYPE_LENGTH_SHORT;   //130
    	final static int BUFFER_SIZE = 960;
    	final static int CMD_START_SYNC = 0;
    	final static int CMD_GET_SLIDE_BY_ID = 1;
    	final static int CMD_END_SYNC = 2;
    	final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_SHORT;   //3
    	byte byCommand;
    	short shSlideID;
    	
    	public Payload_SyncSlide(){
    		
    	}
    	
    	public void setData(byte command, short slideID){
    		byCommand = command;
    		shSlideID = slideID;
    	}
    }//end class Payload_SyncSlide
    
    public class Payload_MediaPlaylist{
    	final static int CMD_START_SYNC = 0;
        final static int CMD_GET_LIST_BY_RANGE = 1;
        final static int CMD_END_SYNC = 2;
        /**
         * The reply to a playlist start request is only the 2-byte item count.
         */
        final static int SYNC_DATA_SIZE = 2;
        final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_SHORT; // 8
        byte byType;
        byte byCommand;
        short shPlaylistID;
        short shStartPos;
        short shEndPos;

        public Payload_MediaPlaylist(){
        	
        }
        
        public void setData(byte type, byte command, short playlistID, short start, short end){
        	byType = type;
        	byCommand = command;
        	shPlaylistID = playlistID;
        	shStartPos = start;
        	shEndPos = end;
        }
    }
    
    public class Payload_MediaPlayItem{
        final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_SHORT; // 1 + 2 + 2
    	byte byType;
    	short shPlaylistID;
    	short shItem;
    	
    	public void setData(byte type, short playlistID, short item){
    		byType = type;
    		shPlaylistID = playlistID;
    		shItem = item;
    	}
    }
    
    public class Payload_TransferACK{
    	/**
    	 * These are ints above 127, so callers cast them to byte. 0xA1 becomes -95 in Java and is
    	 * still sent as the single byte 0xA1.
    	 */
    	final static int ACK_OK = 0xA1;
        final static int ACK_CANCEL = 0xA0;
        final static int iBytes = DATA_TYPE_LENGTH_BYTE; //1
    	byte byACK;

        public Payload_TransferACK(){
        	
        }
        
        public void setData(byte ack){
        	byACK = ack;
        }
    }
    
    public class Payload_MediaSyncDir{
    	final static int CMD_START_SYNC = 0;
        final static int CMD_GET_LIST_BY_RANGE = 1;
        final static int CMD_GET_COVER_BY_ID = 2;
        final static int CMD_END_SYNC = 3;
        /**
         * As with playlists, the reply to a directory start request is a 2-byte entry count.
         */
        final static int SYNC_DATA_SIZE = 2;
        final static int iBytes = DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_SHORT + DATA_TYPE_LENGTH_SHORT;   // 6
    	byte byType;
        byte byCommand;
        short shStartItem;
        short shEndItem;

        public Payload_MediaSyncDir(){
        	
        }
        
        public void setData(byte type, byte command, short startItem, short endItem){
        	byType = type;
        	byCommand = command;
        	shStartItem = startItem;
        	shEndItem = endItem;
        }
    }

	public class Payload_PptHighlightInfo {
		static final byte TYPE_PEN 	   = 0;
		static final byte TYPE_ARROW 	= 1;
		static final byte TYPE_ERASER 	= 2;
		static final byte TYPE_ERASER_ALL = 3;
		static final int iBytes = DATA_TYPE_LENGTH_BYTE  	//penType
				+ DATA_TYPE_LENGTH_INT 						//RGB
				+ DATA_TYPE_LENGTH_INT						//SlideWidth
				+ DATA_TYPE_LENGTH_INT;						//SlideHeight
		byte byPenType; 
		int iRGB;
		int iSlideWidth;
		int iSlideHeight;
		
		public void setData (byte penType, int RGB, int slideWidth, int slideHeight) {
			byPenType = penType;
			iRGB = RGB;
			iSlideWidth = slideWidth;
			iSlideHeight = slideHeight;
		}
	}
	
	public class Payload_PptHighlightDraw {
		static final int iBytes = DATA_TYPE_LENGTH_INT  	//PosX
				+ DATA_TYPE_LENGTH_INT;						//PosY
		int iPosX;
		int iPosY;
		
		public void setData (int posX, int posY) {
			iPosX = posX;
			iPosY = posY;
		}
	}

    /**
     * Parses the 19-byte reply to a media play info request, with each int little-endian. Index is
     * at 0-3, type at 4, duration at 5-8, position at 9-12, dirty flag at 13, status bits at 14
     * and volume at 15-18.
     */
    public class Payload_ReceiveMediaPlayInfo{
    	final static int iBytes = DATA_TYPE_LENGTH_INT + DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_INT +
    			DATA_TYPE_LENGTH_INT + DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_BYTE + DATA_TYPE_LENGTH_INT;   //19 
    	int loCurIdx;
    	byte byCurType;
    	int loCurDur;
    	int loCurPos;
    	byte byIsPlaylistDirty;
    	byte byStatus;
    	int iVolume;
    	
    	/**
    	 * data must hold at least 19 bytes. For example, bytes 0x10, 0x27, 0x00, 0x00 at offsets 5
    	 * to 8 give a duration of 0x2710 = 10000.
    	 */
    	public void setData(byte[] data){
    		loCurIdx = (byteToInt(data[3]) << 24) | (byteToInt(data[2]) << 16) | (byteToInt(data[1]) << 8) | byteToInt(data[0]);
    		byCurType = (byte)(byteToInt(data[4]));
    		loCurDur = (byteToInt(data[8]) << 24) | (byteToInt(data[7]) << 16) | (byteToInt(data[6]) << 8) | byteToInt(data[5]);
    		loCurPos = (byteToInt(data[12]) << 24) | (byteToInt(data[11]) << 16) | (byteToInt(data[10]) << 8) | byteToInt(data[9]);
    		byIsPlaylistDirty = (byte)byteToInt(data[13]);
    		byStatus = (byte)byteToInt(data[14]);
    		iVolume = (byteToInt(data[18]) << 24) | (byteToInt(data[17]) << 16) | (byteToInt(data[16]) << 8) | byteToInt(data[15]); 
    	}
    	
    	/**
    	 * Adds one to the received index, so a raw index of 0 is reported as 1. The other getters
    	 * return the parsed values unchanged.
    	 */
    	public int getCurIdx(){
    		return loCurIdx + 1;
    	}
    	
    	public int getCurType(){
    		return byCurType;
    	}
    	
    	public int getCurDur(){
    		return loCurDur;
    	}
    	
    	public int getCurPos(){
    		return loCurPos;
    	}
    	
    	public int getDirtyFlag(){
    		return byIsPlaylistDirty;
    	}
    	
    	public int getVolume(){
    		return iVolume;
    	}
    	
    	/**
    	 * Loop, shuffle and mute are bits 0, 1 and 2 of the status byte. A status of 0x05 gives
    	 * loop 1, shuffle 0 and mute 1.
    	 */
    	public byte getLoopStatus(){
    		return (byte)(byStatus & 0x01);
    	}
    	
    	public byte getShuffleStatus(){
    		return (byte)((byStatus & 0x02) >> 1);
    	}
    	
    	public byte getMuteStatus(){
    		return (byte)((byStatus & 0x04) >> 2);
    	}
    }
    
  //Const value end
  //---------------------------------------------------------------------------------------------------------------
      
    //headers
    private Header m_Header;
    //packet to bytes
    private byte[] m_byHeaderToBytes;
    /**
     * Frame buffer of m_iPacketLen bytes, reused and zeroed on every build. It stays null for
     * PAYLOAD_TYPE_HEADER and unknown types. The 10-byte header buffer above is used only for
     * header-only frames.
     */
    private byte[] m_byPacketToBytes;
    /**
     * Full frame length including the header. Every header also sends it as its data length field.
     */
    private short m_iPacketLen;
    
    //Payloads
    private Payload_Touch m_PayloadTouch;
    /**
     * Only the payload that matches the constructor's type is created; the others stay null. That
     * is why each setXxxData method checks for null and silently ignores calls meant for another
     * type.
     */
    private Payload_UserInfo m_PayloadUserInfo;
    private Payload_FileTransfer m_PayloadFileTransfer;
    private Payload_ControlInfo m_PayloadControlInfo;
    private Payload_KeyboardInfo m_PayloadKeyboardInfo;
    private Payload_Spotlight m_PayloadSpotlight;
    private Payload_Password m_PayloadPassword;
    private Payload_LaunchCMD m_PayloadLaunchCMD;
    private Payload_SyncSlide m_PayloadSyncSlide;
    private Payload_MediaPlaylist m_PayloadMediaPlaylist;
    private Payload_TransferACK m_PayloadTransferACK;
    private Payload_MediaSyncDir m_PayloadMediaSyncDir;
    private Payload_MediaPlayItem m_PayloadMediaPlayItem;
    private Payload_PptHighlightInfo m_PayloadPptHighlightInfo;
    private Payload_PptHighlightDraw m_PayloadPptHighlightDraw;
    /**
     * Static, so one mode and one status are shared by every instance, including the ACK instances
     * the workers create. A mode of -1 means no exchange owns the link.
     */
    private static int m_iCurrentMode = -1;
    private static short m_shCurrentStatus = HEADER_STATUS_STOP;
    
    private AsusMainActivity m_AsusMainActivity;
    private AsusBluetoothService m_BTservice;
    private RepeatThread m_RepeatThread;
    private ReadThread m_ReadThread;
    /**
     * The launch, slide, playlist, directory and notes workers set their own field back to null
     * when run ends. The matching setXxxThread method relies on that to start the next one.
     */
    private LaunchThread m_LaunchThread;
    private SyncSlideThread m_SyncSlideThread;
    private SyncPlaylistThread m_SyncPlaylistThread;
    private MediaSyncDirThread m_MediaSyncDirThread;
    private SyncPptNotesThread m_SyncPptNotesThread;
    
    /**
     * Per-instance lock that keeps the two frames of one control exchange together when several
     * threads share this instance.
     */
    private Lock m_ControlLock;
    /**
     * Guards starting and stopping of the read and launch workers.
     */
    private Lock m_ThreadLock;
    /**
     * Points at the static lock, so header updates from all instances run one at a time.
     */
    private Lock m_HeaderLock;
    private static final Lock s_HeaderLock = new ReentrantLock();
    /**
     * Static pause flag. Pausing through any instance stops the media polling of every ReadThread.
     */
    private static boolean m_bPausePlaylist = false;
    /**
     * Static flag set by Set_Atomic_Execution. While it is true, setCurrentMode refuses to change
     * the shared mode, so other senders fail their mode check during the slide sync's blocking
     * receives.
     */
    private static boolean m_bAtomicExe = false;
    
    /**
     * Name of the last synced slide deck. A different name in the next start reply makes
     * SyncSlideThread download every slide again; resetPptParam clears it.
     */
    private String m_pptName;
    
    //******************************************
    //
    //  AsusPacket Constructor
    //
    //******************************************
    public AsusPacket(int payload, Context context){
    	// The context must be the main activity, because the cast throws ClassCastException for
    	// any other context. The workers pass their view's context, so those views have to be
    	// hosted by that activity.
    	m_AsusMainActivity = (AsusMainActivity)context;
		m_BTservice = m_AsusMainActivity.getBTservice();
    	
    	m_RepeatThread = null;
    	m_ReadThread = null;
    	m_LaunchThread = null;
    	m_SyncSlideThread = null;
    	m_SyncPlaylistThread = null;
    	m_MediaSyncDirThread = null;
    	m_SyncPptNotesThread = null;
    	
    	m_Header = new Header();
    	m_byHeaderToBytes = new byte[Header.iBytes];
    	m_pptName = null;
    	
    	m_ControlLock = new ReentrantLock();
        m_ThreadLock = new ReentrantLock();
        m_HeaderLock = s_HeaderLock;
        
        // The payload type fixes the frame size and the one payload object. For example,
        // PAYLOAD_TYPE_CONTROL_INFO gives 10 + 7 = 17 bytes and PAYLOAD_TYPE_TOUCHPAD gives 10 +
        // 63 = 73.
        switch(payload){
        case PAYLOAD_TYPE_PASSWORD:
        	m_iPacketLen = Header.iBytes + Payload_Password.iBytes;
        	m_byPacketToBytes = new byte[m_iPacketLen];
        	m_PayloadPassword = new Payload_Password();	
        	break;
        	
        case PAYLOAD_TYPE_FILE_TRANSFER:
        	m_iPacketLen = Header.iBytes + Payload_FileTransfer.iBytes;
        	m_byPacketToBytes = new byte[m_iPacketLen];
        	m_PayloadFileTransfer = new Payload_FileTransfer();
        	break;
        	
        case PAYLOAD_TYPE_TOUCHPAD:
        	m_iPacketLen = Header.iBytes + Payload_Touch.iBytes;
        	m_byPacketToBytes = new byte[m_iPacketLen];
        	m_PayloadTouch = new Payload_Touch();
        	break;
        	
        case PAYLOAD_TYPE_USER_INFO:
        	m_iPacketLen = Header.iBytes + Payload_UserInfo.iBytes;
        	m_byPacketToBytes = new byte[m_iPacketLen];
        	m_PayloadUserInfo = new Payload_UserInfo();
        	break;

        case PAYLOAD_TYPE_CONTROL_INFO:
        	m_iPacketLen = Header.iBytes + Payload_ControlInfo.iBytes;
        	m_byPacketToBytes = new byte[m_iPacketLen];
        	m_PayloadControlInfo = new Payload_ControlInfo();
        	break;
        case PAYLOAD_TYPE_KEYBOARD_INFO:
        	m_iPacketLen = Header.iBytes + Payload_KeyboardInfo.iBytes;
        	m_byPacketToBytes = new byte[m_iPacketLen];
        	m_PayloadKeyboardInfo = new Payload_KeyboardInfo();
        	break;
        case PAYLOAD_TYPE_SPOTLIGHT:
        	m_iPacketLen = Header.iBytes + Payload_Spotlight.iBytes;
        	m_byPacketToBytes = new byte[m_iPacketLen];
        	m_PayloadSpotlight = new Payload_Spotlight();
        	break;
		case PAYLOAD_TYPE_LAUNCH_CMD:
			m_iPacketLen = Header.iBytes + Payload_LaunchCMD.iBytes;
    		m_byPacketToBytes = new byte[m_iPacketLen];
    		m_PayloadLaunchCMD = new Payload_LaunchCMD();
			break;
		case PAYLOAD_TYPE_SYNC_SLIDE:
			m_iPacketLen = Header.iBytes + Payload_SyncSlide.iBytes;
    		m_byPacketToBytes = new byte[m_iPacketLen];
    		m_PayloadSyncSlide = new Payload_SyncSlide();
			break;
		case PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST:
			m_iPacketLen = Header.iBytes + Payload_MediaPlaylist.iBytes;
    		m_byPacketToBytes = new byte[m_iPacketLen];
    		m_PayloadMediaPlaylist = new Payload_MediaPlaylist();
			break;
		case PAYLOAD_TYPE_TRANSFER_ACK:
			m_iPacketLen = Header.iBytes + Payload_TransferACK.iBytes;
    		m_byPacketToBytes = new byte[m_iPacketLen];
    		m_PayloadTransferACK = new Payload_TransferACK();
			break;
		case PAYLOAD_TYPE_MEDIA_SYNC_DIR:
			m_iPacketLen = Header.iBytes + Payload_MediaSyncDir.iBytes;
    		m_byPacketToBytes = new byte[m_iPacketLen];
    		m_PayloadMediaSyncDir = new Payload_MediaSyncDir();
			break;
		case PAYLOAD_TYPE_MEDIA_PLAY_ITEM:
			m_iPacketLen = Header.iBytes + Payload_MediaPlayItem.iBytes;
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadMediaPlayItem = new Payload_MediaPlayItem();
			break;
		case PAYLOAD_TYPE_PPT_HIGHLIGH_INFO:
			m_iPacketLen = Header.iBytes + Payload_PptHighlightInfo.iBytes;
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadPptHighlightInfo = new Payload_PptHighlightInfo();
			break;
		case PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW:
			m_iPacketLen = Header.iBytes + Payload_PptHighlightDraw.iBytes;
			m_byPacketToBytes = new byte[m_iPacketLen];
			m_PayloadPptHighlightDraw = new Payload_PptHighlightDraw();
			break;
        // Header-only and unknown types get neither a packet buffer nor a payload object.
        case PAYLOAD_TYPE_HEADER:
        default:
        	break;
        }
    }//end AsusPacket
    
    /**
     * Writes the static flag, so it pauses or resumes the polling of every ReadThread, not only
     * this instance's.
     */
    public void pauseThreadByPlaylist(boolean pause){
    	m_bPausePlaylist = pause;
    }
    
    public void setTouchData(int pointNum, int LRbutton){
    	if (m_PayloadTouch != null) {
    		m_PayloadTouch.setData((byte)pointNum, (byte)LRbutton);
    	}
    }
    
    /**
     * Returns true only when the shared state machine accepts the transition, and only then are
     * the header fields stored for the next HeaderToBytes. setCurrentMode runs first, so a START
     * on an idle link claims the mode before setCurrentStatus compares type against it.
     */
    public boolean setHeaderData(byte type, byte status, short dataLen, short width, short height, byte orientation){
    	// The lock is shared by all instances, so the mode and status check and the header update
    	// are one step for callers on different threads, like the shared mode and status.
    	m_HeaderLock.lock();
    	
    	boolean bRet = false;
    	if (m_Header != null) {
    		setCurrentMode((int)type, status);
    		if (setCurrentStatus(type, status)) {
    			m_Header.setData(type, status, dataLen, width, height, orientation);
    			bRet = true;
    		}
    	}

        if(DEBUG && !bRet){
        	Log.i(TAG, "*** setHeaderData() failed ...\n");
        }
    	
    	m_HeaderLock.unlock();
    	return bRet;
    }
    
    /**
     * pointID indexes the five fixed slots, so it must be 0 to 4. A call is ignored on instances
     * not built for the touchpad.
     */
    public void setPointData(int pointID, byte tagId, byte status, int rawX, int rawY, byte pressure){
    	if (m_PayloadTouch != null) {
    		m_PayloadTouch.points[pointID].setData(tagId, status, rawX, rawY, pressure);
    	}
    }
    
    public void setUserInfoData(byte mode, byte pictureExist, byte[] sourceData){
    	if (m_PayloadUserInfo != null) {
    		m_PayloadUserInfo.setData(mode, pictureExist, sourceData);
    	}
    }
    
    public void setFileTransferData(short percent, byte[] sourceData){
    	if (m_PayloadFileTransfer != null) {
    		m_PayloadFileTransfer.setData(percent, sourceData);
    	}
    }
    
    public void setControlInfoData(byte mode, short controlItem, int readData){
    	if (m_PayloadControlInfo != null) {
    		m_PayloadControlInfo.setData(mode, controlItem, readData);
    	}
    }
    
    public void setKeyboardInfoData(byte keyType, short functionKey, byte[] sourceData){
    	if (m_PayloadKeyboardInfo != null) {
        	m_PayloadKeyboardInfo.setData(keyType, functionKey, sourceData);
    	}
    }

    public void setSpotlightData(short offsetX, short offsetY){
    	if (m_PayloadSpotlight != null) { 
    		m_PayloadSpotlight.setData(offsetX, offsetY);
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

	public void setPptHighlightInfoData(byte penType, int RGB, int slideWidth, int slideHeight) {
		if (m_PayloadPptHighlightInfo != null) {
			m_PayloadPptHighlightInfo.setData(penType, RGB, slideWidth, slideHeight);
		}
	}

	public void setPptHighlightDrawData (int posX, int posY) {
		if (m_PayloadPptHighlightDraw != null) {
			m_PayloadPptHighlightDraw.setData(posX, posY);
		}
	}
	
    //********************************************************************
    //  Parse data from type to bytes
    //********************************************************************
    public int getDataTypeLen(byte data){
  	    // The overloads pick the field width from the argument's static type and ignore its value.
  	    // A byte field therefore gets width 1, which matches the Byte cast it meets in
  	    // DataTypeToBytes.
  	    int len = DATA_TYPE_LENGTH_BYTE;
  	    return len;
    }
      
    public int getDataTypeLen(short data){
  	    int len = DATA_TYPE_LENGTH_SHORT;
  	    return len;
    }
      
    public int getDataTypeLen(int data){
  	    int len = DATA_TYPE_LENGTH_INT;
  	    return len;
    }
    
    /**
     * Writes data little-endian into the scratch srcBuf, then copies dataLen bytes into desBuf at
     * curPos. data must box to the wrapper that matches dataLen (Byte, Short or Integer), or the
     * cast throws ClassCastException, and srcBuf must be at least dataLen long.
     */
    public <T> void DataTypeToBytes(T data, int dataLen, int curPos, byte[] srcBuf, byte[] desBuf){
    	switch(dataLen){
    	case DATA_TYPE_LENGTH_BYTE:
    		byte byData = (Byte)data;
    		srcBuf[0] = byData;
    		break;
    	case DATA_TYPE_LENGTH_SHORT:
    		short shData = (Short)data;
    		srcBuf[0] = (byte)(shData & 0xFF);
    		srcBuf[1] = (byte)((shData >> 8) & 0xFF); 
    		break;
    	// Example: 300 = 0x0000012C is written as 0x2C, 0x01, 0x00, 0x00.
    	case DATA_TYPE_LENGTH_INT:
    		int iData = (Integer)data;
    		srcBuf[0] = (byte)(iData & 0xFF);  
    		srcBuf[1] = (byte)((iData >> 8) & 0xFF); 
    		srcBuf[2] = (byte)((iData >> 16) & 0xFF);  
    		srcBuf[3] = (byte)((iData >> 24) & 0xFF);
    		break;
    	default:
    		break;
    	}
    	
    	if(srcBuf != null && desBuf != null){
    		System.arraycopy(srcBuf, 0, desBuf, curPos, dataLen);
    	}
    }
    
    /**
     * Always writes from offset 0 of the given buffer, using the fields that the last accepted
     * setHeaderData stored. A 2-byte scratch buffer is enough because no header field is wider
     * than a short.
     */
    public void HeaderToBytes(byte[] packetBytes){
        int iCurPos = 0;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];
        
        DataTypeToBytes(m_Header.byType, getDataTypeLen(m_Header.byType), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_Header.byType);
        if(DEBUG) Log.e(TAG, "--- HeaderToBytes(byType) ---");
        DataTypeToBytes(m_Header.byState, getDataTypeLen(m_Header.byState), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_Header.byState);
        if(DEBUG) Log.e(TAG, "--- HeaderToBytes(byState) ---");
        DataTypeToBytes(m_Header.shDataLen, getDataTypeLen(m_Header.shDataLen), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_Header.shDataLen);
        DataTypeToBytes(m_Header.shWidth, getDataTypeLen(m_Header.shWidth), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_Header.shWidth);
        DataTypeToBytes(m_Header.shHeight, getDataTypeLen(m_Header.shHeight), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_Header.shHeight);
        DataTypeToBytes(m_Header.byOrientation, getDataTypeLen(m_Header.byOrientation), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_Header.byOrientation);
    }
    
    /**
     * Writes five 12-byte points from startPos, then the point count and the button byte. With
     * startPos 10, the count lands at offsets 70 and 71 and the button at 72, filling the 73-byte
     * frame.
     */
    public void TouchToBytes(byte[] packetBytes, int startPos){
        int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_INT];
        
        for(int i = 0; i < Payload_Touch.MAX_TOUCH_POINT_NUM; i++){
            DataTypeToBytes(m_PayloadTouch.points[i].byTagId, getDataTypeLen(m_PayloadTouch.points[i].byTagId), iCurPos, bySrc, packetBytes);
            iCurPos += getDataTypeLen(m_PayloadTouch.points[i].byTagId);
            DataTypeToBytes(m_PayloadTouch.points[i].byStatus, getDataTypeLen(m_PayloadTouch.points[i].byStatus), iCurPos, bySrc, packetBytes);
            iCurPos += getDataTypeLen(m_PayloadTouch.points[i].byStatus);
            DataTypeToBytes(m_PayloadTouch.points[i].loRawX, getDataTypeLen(m_PayloadTouch.points[i].loRawX), iCurPos, bySrc, packetBytes);
            iCurPos += getDataTypeLen(m_PayloadTouch.points[i].loRawX);
            DataTypeToBytes(m_PayloadTouch.points[i].loRawY, getDataTypeLen(m_PayloadTouch.points[i].loRawY), iCurPos, bySrc, packetBytes);
            iCurPos += getDataTypeLen(m_PayloadTouch.points[i].loRawY);
            DataTypeToBytes(m_PayloadTouch.points[i].byPressure, getDataTypeLen(m_PayloadTouch.points[i].byPressure), iCurPos, bySrc, packetBytes);
            iCurPos += getDataTypeLen(m_PayloadTouch.points[i].byPressure);
        }
        DataTypeToBytes(m_PayloadTouch.shPointNum, getDataTypeLen(m_PayloadTouch.shPointNum), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadTouch.shPointNum);
        DataTypeToBytes(m_PayloadTouch.byLRbutton, getDataTypeLen(m_PayloadTouch.byLRbutton), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadTouch.byLRbutton);
    }
    
    /**
     * Copies dataLen bytes of the name field after the two flag bytes. dataLen must be at most
     * 128; setUserInfoPacket passes the source array length.
     */
    public void UserInfoToBytes(byte[] packetBytes, int startPos, int dataLen){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_BYTE];
        
        DataTypeToBytes(m_PayloadUserInfo.byMode, getDataTypeLen(m_PayloadUserInfo.byMode), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadUserInfo.byMode);
        DataTypeToBytes(m_PayloadUserInfo.byPictureExist, getDataTypeLen(m_PayloadUserInfo.byPictureExist), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadUserInfo.byPictureExist);
        System.arraycopy(m_PayloadUserInfo.byUserName, 0, packetBytes, iCurPos, dataLen);
    }
    
    /**
     * dataLen must be at most 960, the width of the binary field.
     */
    public void FileTransferToBytes(byte[] packetBytes, int startPos, int dataLen){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];
        
        DataTypeToBytes(m_PayloadFileTransfer.shPercent, getDataTypeLen(m_PayloadFileTransfer.shPercent), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadFileTransfer.shPercent);
        System.arraycopy(m_PayloadFileTransfer.byBinary, 0, packetBytes, iCurPos, dataLen);
    }
    
    /**
     * Places mode, item and argument at offsets 10, 11 and 13 of the 17-byte frame.
     */
    public void ControlInfoToBytes(byte[] packetBytes, int startPos){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_INT];
        
    	DataTypeToBytes(m_PayloadControlInfo.byMode, getDataTypeLen(m_PayloadControlInfo.byMode), iCurPos, bySrc, packetBytes);
    	iCurPos += getDataTypeLen(m_PayloadControlInfo.byMode);
        DataTypeToBytes(m_PayloadControlInfo.shControlItem, getDataTypeLen(m_PayloadControlInfo.shControlItem), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadControlInfo.shControlItem);
        DataTypeToBytes(m_PayloadControlInfo.iReadData, getDataTypeLen(m_PayloadControlInfo.iReadData), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadControlInfo.iReadData);
    }
    
    /**
     * dataLen is clamped to 512 here as well as in setData, so a longer source array length cannot
     * read past the buffer.
     */
    public void KeyboardInfoToBytes(byte[] packetBytes, int startPos, int dataLen){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];
        
        DataTypeToBytes(m_PayloadKeyboardInfo.byKeyType, getDataTypeLen(m_PayloadKeyboardInfo.byKeyType), iCurPos, bySrc, packetBytes);
    	iCurPos += getDataTypeLen(m_PayloadKeyboardInfo.byKeyType);
        DataTypeToBytes(m_PayloadKeyboardInfo.shFunctionKey, getDataTypeLen(m_PayloadKeyboardInfo.shFunctionKey), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadKeyboardInfo.shFunctionKey);
        if(dataLen > Payload_KeyboardInfo.BUFFER_SIZE){
        	dataLen = Payload_KeyboardInfo.BUFFER_SIZE;
        }
        System.arraycopy(m_PayloadKeyboardInfo.byBuffer, 0, packetBytes, iCurPos, dataLen);
    }
    
    /**
     * Writes nothing when this instance has no spotlight payload, which leaves zeros in those
     * bytes of the zeroed frame.
     */
    public void SpotlightToBytes(byte[] packetBytes, int startPos){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];
        
        if(m_PayloadSpotlight != null){
            DataTypeToBytes(m_PayloadSpotlight.shOffsetX, getDataTypeLen(m_PayloadSpotlight.shOffsetX), iCurPos, bySrc, packetBytes);
            iCurPos += getDataTypeLen(m_PayloadSpotlight.shOffsetX);
            DataTypeToBytes(m_PayloadSpotlight.shOffsetY, getDataTypeLen(m_PayloadSpotlight.shOffsetY), iCurPos, bySrc, packetBytes);
            iCurPos += getDataTypeLen(m_PayloadSpotlight.shOffsetY);
        }
    }
    
	/**
	 * Copies dataLen raw bytes straight after the header, with no length field. dataLen must be at
	 * most 702.
	 */
	public void PasswordToBytes(byte[] packetBytes, int startPos, int dataLen){
    	int iCurPos = startPos;
        System.arraycopy(m_PayloadPassword.byPassword, 0, packetBytes, iCurPos, dataLen);
	}
	
	/**
	 * Writes the command byte at offset 10, then dataLen bytes of the path from offset 11. dataLen
	 * must be at most 128.
	 */
	public void LaunchCMDToBytes(byte[] packetBytes, int startPos, int dataLen){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_BYTE];
        
        DataTypeToBytes(m_PayloadLaunchCMD.byCommand, getDataTypeLen(m_PayloadLaunchCMD.byCommand), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadLaunchCMD.byCommand);
        System.arraycopy(m_PayloadLaunchCMD.byOpenPath, 0, packetBytes, iCurPos, dataLen);
	}
	
	public void SyncSlideToBytes(byte[] packetBytes, int startPos){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_SHORT];
        
        DataTypeToBytes(m_PayloadSyncSlide.byCommand, getDataTypeLen(m_PayloadSyncSlide.byCommand), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadSyncSlide.byCommand);
        DataTypeToBytes(m_PayloadSyncSlide.shSlideID, getDataTypeLen(m_PayloadSyncSlide.shSlideID), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadSyncSlide.shSlideID);
	}
	
	/**
	 * Layout after the header is type, command, playlist ID, start and end, with the three shorts
	 * at offsets 12, 14 and 16.
	 */
	public void MediaPlaylistToBytes(byte[] packetBytes, int startPos){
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
	
	public void TransferACKToBytes(byte[] packetBytes, int startPos){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[1];
        
        DataTypeToBytes(m_PayloadTransferACK.byACK, getDataTypeLen(m_PayloadTransferACK.byACK), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadTransferACK.byACK);
	}
	
	public void MediaSyncDirToBytes(byte[] packetBytes, int startPos){
    	int iCurPos = startPos;
        byte[] bySrc = new byte[2];
        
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
	 * The casts set the boxed type that DataTypeToBytes expects. bySrc has 4 bytes because the
	 * widest field is an int.
	 */
	public void PptHighlightInfoToBytes(byte[] packetBytes, int startPos) {
		int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_INT];
        
        DataTypeToBytes((byte)m_PayloadPptHighlightInfo.byPenType, getDataTypeLen(m_PayloadPptHighlightInfo.byPenType), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadPptHighlightInfo.byPenType);
        DataTypeToBytes((int)m_PayloadPptHighlightInfo.iRGB, getDataTypeLen(m_PayloadPptHighlightInfo.iRGB), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadPptHighlightInfo.iRGB);
        DataTypeToBytes((int)m_PayloadPptHighlightInfo.iSlideWidth, getDataTypeLen(m_PayloadPptHighlightInfo.iSlideWidth), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadPptHighlightInfo.iSlideWidth);
        DataTypeToBytes((int)m_PayloadPptHighlightInfo.iSlideHeight, getDataTypeLen(m_PayloadPptHighlightInfo.iSlideHeight), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadPptHighlightInfo.iSlideHeight);
	}

	public void PptHighlightDrawToBytes(byte[] packetBytes, int startPos) {
		int iCurPos = startPos;
        byte[] bySrc = new byte[DATA_TYPE_LENGTH_INT];
        
        DataTypeToBytes((int)m_PayloadPptHighlightDraw.iPosX, getDataTypeLen(m_PayloadPptHighlightDraw.iPosX), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadPptHighlightDraw.iPosX);
        DataTypeToBytes((int)m_PayloadPptHighlightDraw.iPosY, getDataTypeLen(m_PayloadPptHighlightDraw.iPosY), iCurPos, bySrc, packetBytes);
        iCurPos += getDataTypeLen(m_PayloadPptHighlightDraw.iPosY);
	}
	
	// Build complete packet(s) and send them to the Bluetooth service
    public void buildAndSendPacket(int payloadType, int dataLen){
    	boolean bSupported = true;
    	byte[] bufHeader = m_byHeaderToBytes;
    	byte[] bufPacket = m_byPacketToBytes;
    	
    	// Both buffers are zeroed first, so skipped fields and the unused tail of variable-length
    	// fields go out as zeros rather than bytes left over from the previous frame.
    	Arrays.fill(m_byHeaderToBytes, (byte)0);
        Arrays.fill(m_byPacketToBytes, (byte)0);

        // The header must already have been accepted by setHeaderData. The writers below only read
        // the stored fields.
        switch(payloadType){
    	case PAYLOAD_TYPE_TOUCHPAD:    	
            HeaderToBytes(bufPacket);
            TouchToBytes(bufPacket, Header.iBytes);
    		break;
    	case PAYLOAD_TYPE_PASSWORD:
            HeaderToBytes(bufPacket);
            PasswordToBytes(bufPacket, Header.iBytes, dataLen);
    		break;
    	case PAYLOAD_TYPE_FILE_TRANSFER:
    		HeaderToBytes(bufPacket);
            FileTransferToBytes(bufPacket, Header.iBytes, dataLen);
    		break;
    	case PAYLOAD_TYPE_USER_INFO:
    		HeaderToBytes(bufPacket);
            UserInfoToBytes(bufPacket, Header.iBytes, dataLen);
    		break;
    	case PAYLOAD_TYPE_CONTROL_INFO:
    		HeaderToBytes(bufPacket);
            ControlInfoToBytes(bufPacket, Header.iBytes);
    		break;
    	case PAYLOAD_TYPE_KEYBOARD_INFO:
    		HeaderToBytes(bufPacket);
            KeyboardInfoToBytes(bufPacket, Header.iBytes, dataLen);
    		break;
    	case PAYLOAD_TYPE_SPOTLIGHT:
    		HeaderToBytes(bufPacket);
    		SpotlightToBytes(bufPacket, Header.iBytes);
    		break;
    	case PAYLOAD_TYPE_HEADER:
            HeaderToBytes(bufHeader);
    		break;
    	case PAYLOAD_TYPE_LAUNCH_CMD:
    		HeaderToBytes(bufPacket);
    		LaunchCMDToBytes(bufPacket, Header.iBytes, dataLen);
    		break;
		case PAYLOAD_TYPE_SYNC_SLIDE:
			HeaderToBytes(bufPacket);
			SyncSlideToBytes(bufPacket, Header.iBytes);
			break;
		case PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST:
			HeaderToBytes(bufPacket);
			MediaPlaylistToBytes(bufPacket, Header.iBytes);
			break;
		case PAYLOAD_TYPE_TRANSFER_ACK:
			HeaderToBytes(bufPacket);
			TransferACKToBytes(bufPacket, Header.iBytes);
			break;
		case PAYLOAD_TYPE_MEDIA_SYNC_DIR:
			HeaderToBytes(bufPacket);
			MediaSyncDirToBytes(bufPacket, Header.iBytes);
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
    	// Unknown types send nothing.
    	default:
    		bSupported = false;
    		break;
    	}
    	
        if (bSupported) {
        	// A header-only frame is the 10-byte header buffer. Every other frame is the whole
        	// packet buffer with the header at its start.
        	if(payloadType == PAYLOAD_TYPE_HEADER){
        		if(DEBUG) Log.i(TAG, "--- status before sending = " + getCurrentStatus() + " ---");
            	m_BTservice.BT_send(bufHeader);
            	// Short delay after sending the header
            	try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}else{
        		// When the frame just built is marked STOP, the shared mode goes back to -1 unless
        		// atomic execution is on. Later getCurrentMode() == type checks then fail until a
        		// new START claims the link.
        		if (getCurrentStatus() == HEADER_STATUS_STOP){
        			setCurrentMode(-1, HEADER_STATUS_START);
        		}
        		
        		if(DEBUG) Log.i(TAG, "--- status before sending = " + getCurrentStatus() + " ---");
        		m_BTservice.BT_send(bufPacket);
        	}
        }
    }
    
    /**
     * For fixed-size payloads, which ignore dataLen.
     */
    public void buildAndSendPacket(int payloadType){
    	buildAndSendPacket(payloadType, 0);
    }
    
    /**
     * Both getters return the internal buffers, which the next build overwrites.
     */
    public byte[] getHeaderRawBytes(){
    	return m_byHeaderToBytes;
    }
    
    public byte[] getPacketRawBytes(){
    	return m_byPacketToBytes;
    }
    
    public short getPacketLen(){
    	return m_iPacketLen;
    }
    
    /**
     * Changes the shared mode only when the shared status is STOP or above, the requested status
     * is START and atomic execution is off. Example: with status STOP, a START for type 3 sets
     * mode 3; while status is START, a START for type 4 leaves mode 3 and returns false.
     */
    public boolean setCurrentMode(int iMode, byte status) {
    	boolean bRet = false;
    	if (getCurrentStatus() >= HEADER_STATUS_STOP && status == HEADER_STATUS_START && !m_bAtomicExe) {
        	Log.e(TAG, "*** " + "setCurrentMode(): " + iMode);
    		m_iCurrentMode = iMode;
    		bRet = true;
    	}
    	return bRet;
    }
    
    /**
     * Logs on every call, even when DEBUG is false.
     */
    public int getCurrentMode(){
    	Log.e(TAG, "*** " + "getCurrentMode(): " + m_iCurrentMode);
    	return m_iCurrentMode;
    }
    
    /**
     * Stores status only when the change is accepted. Another type may send START only. From START
     * or PROCESS, PROCESS, STOP, CANCEL and SYNC are accepted, but START only for spotlight, file
     * transfer and highlight draw, whose exchanges open with two START frames. From STOP or CANCEL
     * only START is accepted, and from SYNC anything is.
     */
    public boolean setCurrentStatus(byte type, byte status){
    	boolean bRet = true;
    	if (type != getCurrentMode() && status != HEADER_STATUS_START) {
    		bRet = false;
    	}
    	else {
        	switch(getCurrentStatus()){
        	case HEADER_STATUS_START:
        	case HEADER_STATUS_PROCESS:
        		if (((type == PAYLOAD_TYPE_SPOTLIGHT || type == PAYLOAD_TYPE_FILE_TRANSFER || type == PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW) && status == HEADER_STATUS_START) || (status >= HEADER_STATUS_PROCESS)) {
        			
        		}
        		else {
        			bRet = false;
        		}
        		break;
        		
        	case HEADER_STATUS_STOP:
        	case HEADER_STATUS_CANCEL:
        		if (status > HEADER_STATUS_START) {
        			bRet = false;
        		}
        	}
        	
        	if (bRet) {
        		m_shCurrentStatus = status;
        	}
    	}
    	
    	return bRet;
    }
    
    /**
     * Logs on every call, which happens several times per frame.
     */
    public short getCurrentStatus(){
    	Log.i(TAG, "*** " + "getCurrentStatus() = " + m_shCurrentStatus);
    	return m_shCurrentStatus;
    }
    
    /**
     * Returns the shared state to idle, mode -1 and status STOP, without sending anything.
     */
    public static void resetCurrentStatus() {
    	m_iCurrentMode = -1;
    	m_shCurrentStatus = HEADER_STATUS_STOP;
    }
    
    /**********************************
     * 
     *   GeneralView Protocol
     * 
     **********************************/  

    public void setControlInfoPacket(GeneralView generalView, byte mode, short controlItem, boolean bRepeat){
    	// Any running repeat is stopped first, and the call waits until that thread's current send
    	// finishes, so each instance has at most one repeat. With bRepeat false the call only
    	// stops it and sends nothing.
    	if(m_RepeatThread != null){
    		m_RepeatThread.stopThread();
    		m_RepeatThread = null;
    	}
    	
    	if(bRepeat){
    		// The new thread sends its first frame at once, then one every 100 ms.
    		m_RepeatThread = new RepeatThread(generalView, mode, controlItem);
    		m_RepeatThread.start();
    	}
    }

    /**
     * Sends the control item with argument 0.
     */
    public boolean setControlInfoPacket(GeneralView generalView, byte mode, short controlItem){
    	return setControlInfoPacket(generalView, mode, controlItem, 0);
    }
    
    /**
     * Sends the header-only START frame, then, if this instance's control mode still owns the
     * link, the full frame marked STOP. Returns true only when both went out; false means the
     * shared state rejected a step, e.g. because another exchange holds the link.
     */
    public boolean setControlInfoPacket(GeneralView generalView, byte mode, short controlItem, int setData){
    	short width = generalView.getTouchpadWidth();
        short height = generalView.getTouchpadHeight();
        boolean bRet = false;
        
        // Held across both frames so two threads using this instance cannot interleave their START
        // and STOP.
        m_ControlLock.lock();
        
        // m_iPacketLen is the 17-byte control frame length only when this instance was built for
        // PAYLOAD_TYPE_CONTROL_INFO. Any other instance has no control payload to fill.
        if (setHeaderData((byte)PAYLOAD_TYPE_CONTROL_INFO, HEADER_STATUS_START, m_iPacketLen, width, height, (byte)0)) {
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
            if(DEBUG) Log.i(TAG, "*** setControlInfoPacket(): HEADER_STATUS_START\n");
            
            // The mode check covers a START that was accepted while another mode stayed in place,
            // e.g. while atomic execution kept the mode from changing.
            if (getCurrentMode() == PAYLOAD_TYPE_CONTROL_INFO && setHeaderData((byte)PAYLOAD_TYPE_CONTROL_INFO, HEADER_STATUS_STOP, m_iPacketLen, width, height, (byte)0)) {
                setControlInfoData(mode, controlItem, setData);
                buildAndSendPacket(PAYLOAD_TYPE_CONTROL_INFO);  

                if(DEBUG) Log.i(TAG, "*** setControlInfoPacket(): controlItem = " + controlItem + "\n");
                if(DEBUG) Log.i(TAG, "*** setControlInfoPacket(): HEADER_STATUS_STOP\n");
                bRet = true;
            }
        }
        
        m_ControlLock.unlock();
        
    	return bRet;
    }

    /**********************************
     * 
     *   KeyboardView Protocol
     * 
     **********************************/
    public void setKeyboardInfoPacket(KeyboardView keyboardView, byte keyType, short functionKey, byte[] sourceData){
    	// Unlike the control path, the payload step is tried even when the START step failed. The
    	// mode check then skips it unless the keyboard mode already owns the link. sourceData must
    	// not be null, since its length becomes the payload length.
    	short width = keyboardView.getTouchpadWidth();
    	short height = keyboardView.getTouchpadHeight();
    	
        if(setHeaderData((byte)PAYLOAD_TYPE_KEYBOARD_INFO, HEADER_STATUS_START, m_iPacketLen, width, height, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_KEYBOARD_INFO && setHeaderData((byte)PAYLOAD_TYPE_KEYBOARD_INFO, HEADER_STATUS_STOP, m_iPacketLen, width, height, (byte)0)) {
            setKeyboardInfoData(keyType, functionKey, sourceData);
            buildAndSendPacket(PAYLOAD_TYPE_KEYBOARD_INFO, sourceData.length);
        }
    }
    
    /**********************************
     * 
     *   PptView Protocol
     * 
     **********************************/
    public void setSpotlightPacket(GeneralView generalView, short offsetX, short offsetY){
    	// Sends one offset update marked PROCESS. It is dropped unless a spotlight exchange opened
    	// by the start call below still owns the link.
    	short width = generalView.getTouchpadWidth();
    	short height = generalView.getTouchpadHeight();
    	
        if (getCurrentMode() == PAYLOAD_TYPE_SPOTLIGHT && setHeaderData((byte)PAYLOAD_TYPE_SPOTLIGHT, HEADER_STATUS_PROCESS, m_iPacketLen, width, height, (byte)0)) {
            setSpotlightData(offsetX, offsetY);
            buildAndSendPacket(PAYLOAD_TYPE_SPOTLIGHT);
        }
    }
    
    /**
     * Start sends the header-only START frame, then a full spotlight frame also marked START,
     * which setCurrentStatus accepts for this type, and puts the sensor into mode 1. Stop runs
     * only in sensor mode 1: it sets mode 0 and sends the STOP frame, which also frees the shared
     * mode. Returns whether the start or stop frame was sent.
     */
    public boolean setSpotlightPacket(GeneralView generalView, boolean bStart, boolean bLockSensor){
    	short width = generalView.getTouchpadWidth();
    	short height = generalView.getTouchpadHeight();
    	boolean bRet = false;
    	
    	if(DEBUG) Log.i(TAG, "*** enter setSpotlightPacket() ...\n");
    	if(bStart){
			if(setHeaderData((byte)PAYLOAD_TYPE_SPOTLIGHT, HEADER_STATUS_START, m_iPacketLen, width, height, (byte)0)){
				buildAndSendPacket(PAYLOAD_TYPE_HEADER);
				if (setHeaderData((byte)PAYLOAD_TYPE_SPOTLIGHT, HEADER_STATUS_START, m_iPacketLen, width, height, (byte)0)) {
					buildAndSendPacket(PAYLOAD_TYPE_SPOTLIGHT);
					// initData runs only when the sensor is to be locked; the sensor mode is set
					// either way.
					if (bLockSensor) m_AsusMainActivity.getSensorProcess().initData();
					// sensor mode 1: spotlight
					m_AsusMainActivity.getSensorProcess().setSensorMode(1);
					bRet = true;
					if(DEBUG) Log.i(TAG, "*** setSpotlightPacket(start) success!\n"); 
				}
			}
    	}else{
	        if (m_AsusMainActivity.getSensorProcess().getSensorMode() == 1){
	        	m_AsusMainActivity.getSensorProcess().setSensorMode(0);
	        	if (setHeaderData((byte)PAYLOAD_TYPE_SPOTLIGHT, HEADER_STATUS_STOP, m_iPacketLen, width, height, (byte)0)) {
	        		buildAndSendPacket(PAYLOAD_TYPE_SPOTLIGHT);
	        		bRet = true;
	        		if(DEBUG) Log.i(TAG, "*** setSpotlightPacket(end) success!\n"); 
	        	}
	        }
    	}
    	
    	return bRet;
    }
    
    /**********************************
     * 
     *   Password Protocol
     * 
     **********************************/
	public void setPasswordPacket(byte[] sourceData) {
        // sourceData must be at most 702 bytes, because it is copied into the payload and its
        // length becomes the payload length.
        if(setHeaderData((byte)PAYLOAD_TYPE_PASSWORD, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_PASSWORD && setHeaderData((byte)PAYLOAD_TYPE_PASSWORD, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
            setPasswordData(sourceData);
            buildAndSendPacket(PAYLOAD_TYPE_PASSWORD, sourceData.length);
        }
	}
	
    /**********************************
     * 
     *   MediaView Protocol
     * 
     **********************************/
    public void setMediaReadThread(MediaView mediaView, boolean bStart){
    	// Under the thread lock, the first start creates the poller, and later starts only unpause
    	// it. Stop ends it, waiting up to about 1 s for the current poll, and drops it, so the
    	// next start makes a new thread.
    	m_ThreadLock.lock();
    	
    	if(DEBUG) Log.i(TAG, "*** setMediaReadThread(" + bStart +")");
    	if(bStart){
    		if(m_ReadThread == null){
    			m_ReadThread = new ReadThread(mediaView);
    			m_ReadThread.start();
    		}
    		else{
    			pauseMediaReadThread(false, PAYLOAD_TYPE_CONTROL_INFO);
    		}
    	}
    	else{
    		if(m_ReadThread != null){
    			m_ReadThread.stopThread();
    			m_ReadThread = null;
    		}
    	}
    	
    	m_ThreadLock.unlock();
    }
    
    /**
     * A control pause reaches only this instance's poller, while a playlist pause sets the static
     * flag and reaches every poller. Other modes are ignored.
     */
    public void pauseMediaReadThread(boolean bPause, int mode){
    	switch(mode){
    	case PAYLOAD_TYPE_CONTROL_INFO:
    		if(m_ReadThread != null){
        		m_ReadThread.pauseThreadByControl(bPause);
    		}
    		break;
    	case PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST:
    		pauseThreadByPlaylist(bPause);
    		break;
    	default:
    	}
    }
    
    /**
     * These three getters return 0 when no poller exists. Otherwise they return the values from
     * its last parsed reply, with the index already one-based.
     */
    public int getMediaDuration(){
    	int iRet = 0;
    	if(m_ReadThread != null){
    		iRet = m_ReadThread.getDuration();
    	}
    	return iRet;
    }
    public int getMediaCurrentPos(){
    	int iRet = 0;
    	if(m_ReadThread != null){
    		iRet = m_ReadThread.getCurrentPos();
    	}
    	return iRet;
    }
    
    public int getMediaCurrentIndex(){
    	int iRet = 0;
    	if(m_ReadThread != null){
    		iRet = m_ReadThread.getCurrentIdx();
    	}
    	return iRet;
    }
    
	/**
	 * sourceData must not be null and must be at most 128 bytes.
	 */
	public void setUserInfoPacket(byte mode, byte pictureExist, byte[] sourceData) {
        if(setHeaderData((byte)PAYLOAD_TYPE_USER_INFO, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_USER_INFO && setHeaderData((byte)PAYLOAD_TYPE_USER_INFO, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
            setUserInfoData(mode, pictureExist, sourceData);
            buildAndSendPacket(PAYLOAD_TYPE_USER_INFO, sourceData.length);
        }
	}
	
    /**********************************
     * 
     *   LauncView Protocol
     * 
     **********************************/
	public void setLaunchCMDPacket(byte command, byte[] sourceData) {
        // sourceData must not be null here, since its length is read, and must be at most 128
        // bytes.
        if(setHeaderData((byte)PAYLOAD_TYPE_LAUNCH_CMD, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_LAUNCH_CMD && setHeaderData((byte)PAYLOAD_TYPE_LAUNCH_CMD, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
        	setLaunchCMDData(command, sourceData);
            buildAndSendPacket(PAYLOAD_TYPE_LAUNCH_CMD, sourceData.length);
        }
	}
	
	/**
	 * Starts the launcher worker only if none is running. The worker clears the field when it
	 * ends, so a later call starts a new sync.
	 */
	public void setLaunchThread(){
    	m_ThreadLock.lock();
    	
    	if(DEBUG) Log.i(TAG, "*** setLaunchThread()");
    	if(m_LaunchThread == null){
    		m_LaunchThread = new LaunchThread();
    		m_LaunchThread.start();
    	}
    	
    	m_ThreadLock.unlock();
    }
	
	/**********************************
     * 
     *   PptView Protocol
     * 
     **********************************/
	public boolean setSyncSlidePacket(byte command, short slideID){
		// Same two-frame exchange as the control packet. It returns true only when the full STOP
		// frame was sent, and SyncSlideThread uses that result to decide whether a reply will
		// come.
		boolean bRet = false;
		
		if(setHeaderData((byte)PAYLOAD_TYPE_SYNC_SLIDE, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
            
            if (getCurrentMode() == PAYLOAD_TYPE_SYNC_SLIDE && setHeaderData((byte)PAYLOAD_TYPE_SYNC_SLIDE, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
            	setSyncSlideData(command, slideID);
                buildAndSendPacket(PAYLOAD_TYPE_SYNC_SLIDE);  
                bRet = true;
            }
        }
		
		return bRet;
	}
	
	/**
	 * While a sync is running, this only posts message 2 with argument 0 to that worker's view; no
	 * second sync starts.
	 */
	public void setSyncSlideThread(PptView pptView){
		if(m_SyncSlideThread == null){
			if(DEBUG) Log.i(TAG, "*** setSyncSlideThread()");
			m_SyncSlideThread = new SyncSlideThread(pptView);
			m_SyncSlideThread.start();
		}
		else{
			m_SyncSlideThread.sendMessage(2, 0);
		}
	}
	
	/**********************************
     * 
     *   MediaView Protocol
     * 
     **********************************/
	public void setMediaPlaylistPacket(byte type, byte command, short playlistID, short start, short end){
		if(setHeaderData((byte)PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST && setHeaderData((byte)PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
        	setMediaPlaylistData(type, command, playlistID, start, end);
            buildAndSendPacket(PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST);
        }
	}
	
	/**
	 * A running worker is interrupted and replaced at once. The call does not wait for it to end.
	 */
	public void setSyncPlaylistThread(MediaView mediaView, byte type, short playlistID, short start, short end){
		if(DEBUG) Log.i(TAG, "*** setSyncPlaylistThread()");
		
		if(m_SyncPlaylistThread == null){
			m_SyncPlaylistThread = new SyncPlaylistThread(mediaView, type, playlistID, start, end);
			m_SyncPlaylistThread.start();
		}
		else{
			Log.i(TAG, "*** m_SyncPlaylistThread is not null !");
			m_SyncPlaylistThread.interrupt();
			m_SyncPlaylistThread = new SyncPlaylistThread(mediaView, type, playlistID, start, end);
			m_SyncPlaylistThread.start();
		}
	}
	
	/**********************************
     * 
     *   ASUS Packet Protocol
     * 
     **********************************/
	public void setTransferACKPacket(byte ack){
		// The workers call this on their own ACK instances after each received chunk.
		if(setHeaderData((byte)PAYLOAD_TYPE_TRANSFER_ACK, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_TRANSFER_ACK && setHeaderData((byte)PAYLOAD_TYPE_TRANSFER_ACK, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
        	setTransferACKData(ack);
            buildAndSendPacket(PAYLOAD_TYPE_TRANSFER_ACK);
        }
	}
	
	public void setMediaSyncDirPacket(byte type, byte command, short startItem, short endItem){
		if(setHeaderData((byte)PAYLOAD_TYPE_MEDIA_SYNC_DIR, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_MEDIA_SYNC_DIR && setHeaderData((byte)PAYLOAD_TYPE_MEDIA_SYNC_DIR, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
        	setMediaSyncDirData(type, command, startItem, endItem);
            buildAndSendPacket(PAYLOAD_TYPE_MEDIA_SYNC_DIR);
        }
	}
	
	/**
	 * Ignored while a directory sync is running.
	 */
	public void setMediaSyncDirThread(MediaView mediaView, byte type, boolean bGetCover, short start, short end){
		if(m_MediaSyncDirThread == null){
			if(DEBUG) Log.i(TAG, "*** setMediaSyncDirThread()");
			m_MediaSyncDirThread = new MediaSyncDirThread(mediaView, type, bGetCover, start, end);
			m_MediaSyncDirThread.start();
		}
	}

	public void setMediaPlayItemPacket(byte type, short playlistID, short item) {
		if(setHeaderData((byte)PAYLOAD_TYPE_MEDIA_PLAY_ITEM, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_MEDIA_PLAY_ITEM && setHeaderData((byte)PAYLOAD_TYPE_MEDIA_PLAY_ITEM, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
        	setMediaPlayItemData(type, playlistID, item);
            buildAndSendPacket(PAYLOAD_TYPE_MEDIA_PLAY_ITEM);
        }
	}

	public void setPptHighlightInfoPacket(byte penType, int RGB, int slideWidth, int slideHeight) {
		if(setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_INFO, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)){
            buildAndSendPacket(PAYLOAD_TYPE_HEADER);
        }
        
        if (getCurrentMode() == PAYLOAD_TYPE_PPT_HIGHLIGH_INFO && setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_INFO, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
        	setPptHighlightInfoData(penType, RGB, slideWidth, slideHeight);
            buildAndSendPacket(PAYLOAD_TYPE_PPT_HIGHLIGH_INFO);
        }
	}

	/**
	 * Sends a point marked PROCESS only while a draw exchange opened by
	 * enablePptHighlightDraw(true, ...) still owns the link.
	 */
	public void setPptHighlightDrawPacket (int posX, int posY) {
		if (getCurrentMode() == PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW && setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW, HEADER_STATUS_PROCESS, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			setPptHighlightDrawData(posX, posY);
			buildAndSendPacket(PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW);
		}
	}

	/**
	 * Enabling sends a header-only START, then a full START frame carrying the first point, as
	 * spotlight does. Disabling sends the last point marked STOP, which also frees the shared
	 * mode.
	 */
	public void enablePptHighlightDraw (boolean bEnable, int posX, int posY) {
		if (bEnable) {
			if (setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
				buildAndSendPacket(PAYLOAD_TYPE_HEADER);

				if (setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW, HEADER_STATUS_START, m_iPacketLen, (short)0, (short)0, (byte)0)) {
					setPptHighlightDrawData(posX, posY);
					buildAndSendPacket(PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW);
				}
			}
		}
		else if (getCurrentMode() == PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW && setHeaderData((byte)PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW, HEADER_STATUS_STOP, m_iPacketLen, (short)0, (short)0, (byte)0)) {
			setPptHighlightDrawData(posX, posY);
			buildAndSendPacket(PAYLOAD_TYPE_PPT_HIGHLIGH_DRAW);
		}
	}

	/**
	 * As with the playlist worker, a running notes worker is interrupted and replaced without
	 * waiting for it.
	 */
	public void setSyncPptNotesThread(PptView pptView, int slideID){
		if(DEBUG) Log.i(TAG, "*** setSyncPptNotesThread()");
		
		if(m_SyncPptNotesThread == null){
			m_SyncPptNotesThread = new SyncPptNotesThread(pptView, slideID);
			m_SyncPptNotesThread.start();
		}
		else{
			Log.i(TAG, "*** m_SyncPptNotesThread is not null !");
			m_SyncPptNotesThread.interrupt();
			m_SyncPptNotesThread = new SyncPptNotesThread(pptView, slideID);
			m_SyncPptNotesThread.start();
		}
	}

	//********************************************************************
    //
    //          Receive Thread
    //
    //********************************************************************
	private class RepeatThread extends Thread{    		
    	/**
    	 * Resends one control item through the enclosing instance every 100 ms until stopThread is
    	 * called or the BT link reports disconnected.
    	 */
    	private GeneralView generalView;
    	private byte byMode;
    	private short shControlItem;
    	private int iCurrentRatio;
    	private byte[] byData;
    	private boolean bRunThread;
    	/**
    	 * True whenever the thread is not inside a send, so stopThread can wait for the current
    	 * send to finish.
    	 */
    	private boolean bIsThreadStop;

    	public RepeatThread(GeneralView generalView, byte mode, short controlItem) {
    		this.generalView = generalView;
    		byMode = mode;
    		bRunThread = true;
    		shControlItem = controlItem;
    		iCurrentRatio = 0;
    		byData = new byte[4];
    		bIsThreadStop = true;
    	}

    	/**
    	 * A rejected send is not retried early; the next try comes after the usual pause.
    	 */
    	@Override
    	public void run() {
    		while(bRunThread){
    			bIsThreadStop = false;
    			try{
    				setControlInfoPacket(generalView, byMode, shControlItem);

    				if(!m_BTservice.BT_isConnected()){
    					bIsThreadStop = true;
    					return;
    				}
    				sleep(THREAD_REPEAT_SLEEP_MS);
    			}catch(InterruptedException e) {
    				e.printStackTrace();
    			}
    			bIsThreadStop = true;
    		}
    	}

    	/**
    	 * Runs on the caller's thread. sleep here is the static Thread.sleep, so the caller waits
    	 * in 5 ms steps, with no time limit, until the loop marks itself stopped.
    	 */
    	public void stopThread(){
    		bRunThread = false;
    		
    		try{
    			while(!bIsThreadStop){
    				sleep(5);
    			}
    		}catch(InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
	};
	
	/**
	 * Polls media play info every 200 ms while neither pause flag is set. Each poll sends a
	 * GET_PLAY_INFO control exchange, blocks until the 19-byte reply arrives and posts the parsed
	 * values to the media view. Requests go through the enclosing instance, which has to be built
	 * for PAYLOAD_TYPE_CONTROL_INFO.
	 */
	private class ReadThread extends Thread{
		private MediaView mediaView;
		private byte[] byData;
		private boolean bRunThread;
    	private boolean bPauseControl;
    	private boolean bIsThreadStop;
    	private Payload_ReceiveMediaPlayInfo mediaInfo;
    	private int iDuration;
    	private int iCount;
    	
		public ReadThread(MediaView mediaView){
			this.mediaView = mediaView;
    		bRunThread = true;
    		bPauseControl = false;
    		bIsThreadStop = false;
    		byData = new byte[Payload_ReceiveMediaPlayInfo.iBytes];
    		iDuration = 0;
    		mediaInfo = new Payload_ReceiveMediaPlayInfo();
    		iCount = THREAD_READ_SLEEP_MS;
    	}

		@Override
		public void run() {
			while(bRunThread){
				try{
		    		if(!(bPauseControl || m_bPausePlaylist)){
		    			if(DEBUG) Log.i(TAG, "*** ReadThread() is running !");
		    			bIsThreadStop = false;
			    		
			    		// The pause flags are checked again right before sending, so a pause set
			    		// during the sleep takes effect before the next request.
			    		if(bRunThread && !(bPauseControl || m_bPausePlaylist) &&  setControlInfoPacket(mediaView, Payload_ControlInfo.MODE_MEDIA, Payload_ControlInfo.CONTROL_MEDIA_GET_PLAY_INFO)){
			    			// Reads exactly the 19 bytes that Payload_ReceiveMediaPlayInfo parses.
			    			m_BTservice.BT_receive(byData);
			    			
			    			mediaInfo.setData(byData);

			    			if(DEBUG){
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
			    			}

			    			// The thread ends itself when the BT link is down, and marks itself
			    			// stopped first so that waiters return.
			    			if(!m_BTservice.BT_isConnected()){
			    				bIsThreadStop = true;
			    				return;
			    			}

			    			// Message 65285 carries position, duration, one-based index, volume,
			    			// the three status bits and the dirty flag in its bundle.
			    			sendMessage(65285, mediaInfo.getCurPos(), mediaInfo.getCurDur(), mediaInfo.getCurIdx(), mediaInfo.getVolume(), 
			    					mediaInfo.getLoopStatus(), mediaInfo.getShuffleStatus(), mediaInfo.getMuteStatus(), mediaInfo.getDirtyFlag());

			    			// Dirty flags 1 and 2 each make the view resync with different
			    			// arguments. 0 and any other value do nothing.
			    			switch(mediaInfo.getDirtyFlag()){
		    					case 1:
		    						mediaView.syncMediaPlaylistDirty(65283, 9, 0);
		    						break;
		    					case 2:
		    						mediaView.syncMediaPlaylistDirty(65284, 0, 0);
		    						break;
		    					case 0:
		    					default:
		    						break;
			    			}
			    		}
						// Marked stopped after every poll, whether it was sent or not, so pause
						// and stop waits can return between polls.
						bIsThreadStop = true;
		    		}

					sleep(THREAD_READ_SLEEP_MS);
				}catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Waits at most 200 steps of 5 ms for the current poll and returns even if it has not
		 * finished. The thread exits at its next loop check.
		 */
		public void stopThread(){
			bRunThread = false;
			iCount = THREAD_READ_SLEEP_MS;
			
	    	try{
	    		while(!bIsThreadStop && iCount-- > 0){
	    			sleep(5);
	    		}
	    	}catch(InterruptedException e) {
	    		e.printStackTrace();
	    	}
	    	
	    	bRunThread = false;
		}
		
		/**
		 * Pausing waits up to 600 steps of 5 ms, about 3 s, for an ongoing poll to finish, so the
		 * caller's own frames do not interleave with it. Resuming returns at once.
		 */
		public void pauseThreadByControl(boolean bPause){
			bPauseControl = bPause;    
			iCount = THREAD_READ_SLEEP_MS * 3;

			if(DEBUG) Log.i(TAG, "*** pauseControlThread() ...start");
			try{
				while(bPause && !bIsThreadStop && iCount-- > 0){
	                sleep(5);   //wait for thread is stop
				}    			
			}catch(InterruptedException e) {
				e.printStackTrace();
			}

			if(DEBUG) Log.i(TAG, "*** pauseControlThread() = " + bPause + " ...end");
		}
		
		public int getDuration(){
			return mediaInfo.getCurDur();
		}
		
		public int getCurrentPos(){
			return mediaInfo.getCurPos();
		}
		
		public int getCurrentIdx(){
			return mediaInfo.getCurIdx();
		}
		
		/**
		 * The bundle keys are fixed strings that the receiving view has to use to read the values.
		 */
		public void sendMessage(int msgID, int info1, int info2, int info3, int info4, byte byInfo5, byte byInfo6, byte byInfo7, int info8){
			Message msg = new Message();
			Bundle data = new Bundle();

			data.putInt("pos", info1);
			data.putInt("duration", info2);
			data.putInt("index", info3);
			data.putInt("volume", info4);
			data.putByte("loop", byInfo5);
			data.putByte("shuffle", byInfo6);
			data.putByte("mute", byInfo7);
			data.putInt("dirty", info8);
			msg.what = msgID;
			msg.setData(data);
			mediaView.sendMessage(msg);
		}
		
		public void sendMessage(int msgID){
			Message msg = new Message();
			msg.what = msgID;
			mediaView.sendMessage(msg);
		}
	}//end class ReadThread
	
	/************************************
	 * Implement  AsusMainActivity Protocol
	 ************************************/
    private class LaunchThread extends Thread{    
    	/**
    	 * Syncs launcher icons. It sends CMD_SYNC, then handles one command frame at a time until
    	 * a frame other than send-file-name or delete-file arrives. Names are tracked in the
    	 * private icon list file, and icons not yet listed are received and stored as <name>.ico.
    	 * Requests go through the enclosing instance, which has to be built for
    	 * PAYLOAD_TYPE_LAUNCH_CMD.
    	 */
    	private boolean bIsDone;
    	private boolean bRunThread;
		private byte[] byRecvCMD;
		private byte[] byOpenPath;
		private String strIconName;
		private byte[] byRecvIcon;
		private Payload_ReceiveFile launchIcon;
		private String strIconList;
		private String separator;
    	
		public LaunchThread(){
			bIsDone = false;
			bRunThread = false;
			byRecvCMD = new byte[Payload_LaunchCMD.iBytes];
			byOpenPath = new byte[Payload_LaunchCMD.BUFFER_SIZE];
			byRecvIcon = new byte[Payload_ReceiveFile.iBytes];
			launchIcon = new Payload_ReceiveFile();
			separator = ",";
		}
		
    	@Override
    	public void run(){
    		bIsDone = false;
    		strIconList = getIconList();
          	// byOpenPath is still all zeros at this point, so the sync request carries an empty
          	// path.
          	setLaunchCMDPacket((byte)Payload_LaunchCMD.CMD_SYNC, byOpenPath);
    		
    		do{
    			bRunThread = false;
    			// Blocks for one 129-byte command frame: the command byte, then a 128-byte name
    			// ended by a zero byte.
    			m_BTservice.BT_receive(byRecvCMD);
    			
    			switch(byRecvCMD[0]){
        		case Payload_LaunchCMD.CMD_SEND_FILE_NAME:
        			strIconName = getIconName();
        			
        			// A plain substring search on the comma-separated list. A listed name is
        			// answered with FILE_EXIST; otherwise the name is appended and its icon is
        			// fetched.
        			if(strIconList != null && strIconList.indexOf(strIconName) != -1){
        				// byOpenPath still holds the received name, so the reply echoes it back.
        				setLaunchCMDPacket((byte)Payload_LaunchCMD.CMD_FILE_EXIST, byOpenPath);
        				if(DEBUG) Log.i(TAG, "*** CMD_FILE_EXIST !!");
        			}
        			else{
        				updateIconList(strIconName);
        			}
        			
        			bRunThread = true;
        			break;
        		// CMD_SYNC_END, and any command not handled here, leave bRunThread false and end
        		// the loop.
        		case Payload_LaunchCMD.CMD_SYNC_END:
        			if(DEBUG) Log.i(TAG, "*** Payload_LaunchCMD.CMD_SYNC_END ");
        			break;
        		case Payload_LaunchCMD.CMD_DELETE_FILE:
        			strIconName = getIconName();
        			// Removes the name together with its trailing comma, e.g. "a,b,c," with name b
        			// becomes "a,c,". A missing list starts as an empty string.
        			strIconList = (strIconList == null) ? "" : strIconList.replace(new StringBuilder(strIconName).append(separator).toString() , "");
        			replaceIconList(strIconList);
        			bRunThread = true;
        			break;
        		}
    		}while(bRunThread);
    		bIsDone = true;    
    		// Clearing the field lets setLaunchThread start a new sync later.
    		m_LaunchThread = null;
    	}//end run

    	public boolean isDone(){
    		return bIsDone;
    	}
    	
    	/**
    	 * Reads at most 1024 bytes of the list and returns null when the file cannot be opened.
    	 * The string is built from the whole buffer, so bytes not read stay as zero characters at
    	 * its end.
    	 */
    	public String getIconList(){
    		byte[] byBuf = new byte[1024];
    		String strBuf = null;
    		FileInputStream fis = m_AsusMainActivity.createPrivateReadFile(ICON_LIST_FILE);
    		
    		if(fis != null){
    			Arrays.fill(byBuf, (byte)0);
    			m_AsusMainActivity.readPrivateData(fis, byBuf);
    			m_AsusMainActivity.closePrivateFile(fis);
    			strBuf = new String(byBuf);
    			Log.i(TAG, "***  icon_list: " + strBuf);
    		}
    		
    		return strBuf;
    	}
    	
    	/**
    	 * Overwrites the list file with the given text. Returns false if the write or the close
    	 * fails.
    	 */
    	public boolean replaceIconList(String iconList){
    		boolean bRet = false;
    		FileOutputStream fos;
    		
    		fos = m_AsusMainActivity.createPrivateWriteFile(ICON_LIST_FILE, Context.MODE_PRIVATE);
    		if(m_AsusMainActivity.writePrivateData(fos, iconList.getBytes(), 0, iconList.getBytes().length) 
    		   && m_AsusMainActivity.closePrivateFile(fos)){
    			bRet = true;
    		}
    		
    		return bRet;
    	}
    	
    	/**
    	 * Appends the name and a comma, and fetches the icon only when both writes and the close
    	 * succeed. The name is therefore listed before its icon file exists.
    	 */
    	public boolean updateIconList(String iconName){
    		boolean bRet = false;
    		FileOutputStream fos;
    		
    		fos = m_AsusMainActivity.createPrivateWriteFile(ICON_LIST_FILE, Context.MODE_APPEND);
    		if(m_AsusMainActivity.writePrivateData(fos, iconName.getBytes(), 0, iconName.getBytes().length) 
    		   && m_AsusMainActivity.writePrivateData(fos, separator.getBytes(), 0, separator.getBytes().length) 
    		   && m_AsusMainActivity.closePrivateFile(fos)){
    			writeIconFile(iconName, byOpenPath);
    			bRet = true;
    			Log.i(TAG, "***  write: " + iconName);
    		}
    		
    		return bRet;
    	}
    	
    	/**
    	 * Opens <name>.ico first and only then asks for the file with FILE_NOT_EXIST, so nothing
    	 * is requested if the file cannot be created. Chunks are written until one has a size
    	 * outside 1 to 960 or a status other than 1, or the link drops. No ACK is sent per chunk
    	 * here, unlike the other chunk readers.
    	 */
    	public void writeIconFile(String iconName, byte[] openPath){
    		FileOutputStream fos;
    		
    		fos = m_AsusMainActivity.createPrivateWriteFile(new StringBuilder(iconName).append(".ico").toString(), Context.MODE_PRIVATE);
    		if(fos != null){
    			setLaunchCMDPacket((byte)Payload_LaunchCMD.CMD_FILE_NOT_EXIST, openPath);
        		
        		do{
        			Arrays.fill(byRecvIcon, (byte)0);
        			m_BTservice.BT_receive(byRecvIcon);
                	// The size comes from bytes 1 and 2, low byte first: 0xC0, 0x03 give 960, a
                	// full chunk.
                	launchIcon.setData(byRecvIcon[0], (byteToInt(byRecvIcon[2]) << 8) | byteToInt(byRecvIcon[1]), byRecvIcon);
                	Log.i(TAG, "*** launchIcon.getSize() = " + launchIcon.getSize());
                	
                	if(launchIcon.getSize() > 0 && launchIcon.getSize() <= Payload_ReceiveFile.BUFFER_SIZE){
                		m_AsusMainActivity.writePrivateData(fos, launchIcon.getBinaryBuffer(), 0, launchIcon.getSize());
                	}
                	else{
                		break;
                	}
                }while(m_BTservice.BT_isConnected() && launchIcon.getStatus() == 1);     
                
                m_AsusMainActivity.closePrivateFile(fos);
    		}
    	}
    	
    	public String getIconName(){
    		String iconName = null;
        	// Copies the 128 name bytes after the command byte into byOpenPath, which the
        	// following replies reuse.
        	System.arraycopy(byRecvCMD, 1, byOpenPath, 0, byOpenPath.length);
   			
        	try {
				String utf8Str = new String(byOpenPath, "utf-8");
    			// Cuts the text at the first zero byte. The name must be zero-terminated within
    			// its 128 bytes, because indexOf returns -1 otherwise and substring then throws.
    			iconName = utf8Str.substring(0, utf8Str.indexOf('\0'));
    			Log.i(TAG, "*** iconName: " + iconName + ", iconName.length() = " + iconName.length());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		
    		return iconName;
    	}
    }//end class LaunchThread
    
	/************************************
	 * Implement  PptView Protocol
	 ************************************/
    private class SyncSlideThread extends Thread{    
        /**
         * Downloads slide images. A start request returns the slide count and deck name; each
         * slide is then fetched by ID when the deck name changed, and an end request returns a
         * final int. The view gets message 1 with the count, 3 per index and 2 with the final
         * value, or 0 on failure. Requests go through the enclosing instance, which has to be
         * built for PAYLOAD_TYPE_SYNC_SLIDE.
         */
        private PptView pptView;
        private boolean bRunThread;
        private int iTotalNum;
        private String strFileName;
        private Payload_ReceiveFile SlideFile;
        /**
         * Separate instance used only to send ACK frames. It has its own buffers but shares the
         * same mode and status.
         */
        private AsusPacket TransferACK;
        private byte[] byRead;
        private boolean bRet;
        private boolean bUpdate;
        
        public SyncSlideThread(PptView pptView){
        	this.pptView = pptView;
    		bRunThread = true;
    		iTotalNum = 0;
    		strFileName = null;
    		SlideFile = new Payload_ReceiveFile();
    		TransferACK = new AsusPacket(PAYLOAD_TYPE_TRANSFER_ACK, pptView.getContext());
    		byRead = new byte[DATA_TYPE_LENGTH_INT];
    		bRet = false;
    		bUpdate = false;
        }
        
    	@Override
    	public void run(){
    		byte[] bySyncData = new byte[Payload_SyncSlide.SYNC_DATA_SIZE];
    		
    		// Nothing is read unless the full frame of the start request was sent.
    		if(setSyncSlidePacket((byte)Payload_SyncSlide.CMD_START_SYNC, (short)0)){ 		  			   	
        	    bUpdate = false;
        		iTotalNum = 0;
        		// Atomic execution stops other exchanges from claiming the mode while this thread
        		// waits for the 130-byte reply.
        		Set_Atomic_Execution(true);

    			Arrays.fill(bySyncData, (byte)0);
    			m_BTservice.BT_receive(bySyncData);
    			processSyncData(bySyncData);
    			// Decks with more than 500 slides are not synced. The thread then reports failure
    			// with message 2 and argument 0 and sends no end request.
    			if(iTotalNum > 500){
    				Set_Atomic_Execution(false);
    			}
    			else{
    				sendMessage(1, iTotalNum);
    				Set_Atomic_Execution(false);
    					
    				// Slide IDs start at 1. When the deck is unchanged, no slide is requested but
    				// each index is still reported. A failed request ends the loop early, and
    				// stopThread ends it between slides.
    				for(int idx = 1; idx <= iTotalNum && bRunThread; idx++){
    					if (bUpdate) {
    						if(!setSyncSlidePacket((byte)Payload_SyncSlide.CMD_GET_SLIDE_BY_ID, (short)idx)){
    							break;
    						}

    						writeSlideFile(SlideFile, idx);
    					}

    					sendMessage(3, idx);
    				}
    				
    				// The reply to the end request is a 4-byte little-endian int, posted with
    				// message 2; atomic execution again guards the wait.
    				if(setSyncSlidePacket((byte)Payload_SyncSlide.CMD_END_SYNC, (short)0)){
    					Set_Atomic_Execution(true);
    					m_BTservice.BT_receive(byRead);
    					sendMessage(2, getReadDataInt(byRead));
    					Set_Atomic_Execution(false);
    					
    					bRet = true;
    				}
    			}
    		}//end if
    		
    		if(!bRet){
    			sendMessage(2, 0);
    		}
    		
    		// Clearing the field lets setSyncSlideThread start the next sync.
    		m_SyncSlideThread = null;
    	}//end run
    	
    	public void stopThread(){
    		bRunThread = false;
    	}
    	
    	/**
    	 * Parses the count and the name: bytes 0x0C, 0x00 followed by "deck" and a zero byte give
    	 * 12 slides named deck. A name that differs from the last one, including the first sync
    	 * after resetPptParam, sets bUpdate.
    	 */
    	public void processSyncData(byte[] data){
        	byte[] byTemp = new byte[Payload_SyncSlide.FILE_NAME_SIZE];
        	iTotalNum = byteToInt(data[0]) | (byteToInt(data[1]) << 8);
        	System.arraycopy(data, DATA_TYPE_LENGTH_SHORT, byTemp, 0, byTemp.length);
        	try {
    			String strUTF8 = new String(byTemp, "utf-8");
    			strFileName = strUTF8.substring(0, strUTF8.indexOf('\0'));
    			if (!strFileName.equals(m_pptName)) {
    				m_pptName = strFileName;
    				bUpdate = true;
    			}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	Log.i(TAG, "*** iTotalNum = " + iTotalNum + ", strFileName = " + strFileName + ", m_pptName = " + m_pptName);
        }

        public int getTotalNumber(){
        	return iTotalNum;
        }
        
        public String getFileName(){
        	return strFileName;
        }
        
        /**
         * Writes PTT_SLIDE_FOLDER/ppt<idx>.jpg, creating the folder if needed and replacing any
         * earlier file. Each 963-byte chunk is acknowledged with ACK_OK right after it is
         * received, before its size is checked. Writing stops at a size outside 1 to 960 or a
         * status other than 1.
         */
        public void writeSlideFile(Payload_ReceiveFile slide, int idx){
        	byte[] bySlideFile = new byte[Payload_ReceiveFile.iBytes];
        	
        	File dir = new File(PTT_SLIDE_FOLDER);
        	if(!dir.exists()){
        		dir.mkdirs();
        	}
        	
            try {
            	FileOutputStream fos = new FileOutputStream(new StringBuilder(PTT_SLIDE_FOLDER).append("/ppt").append(idx).append(".jpg").toString());
            	Log.i(TAG, "*** writing file: " + PTT_SLIDE_FOLDER + "/ppt" + idx + ".jpg");
            	
            do{
            	Arrays.fill(bySlideFile, (byte)0);
            	m_BTservice.BT_receive(bySlideFile);
            	TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
            	slide.setData(bySlideFile[0], (byteToInt(bySlideFile[2]) << 8) | byteToInt(bySlideFile[1]), bySlideFile);
            	Log.i(TAG, "*** slide.getSize() = " + slide.getSize());
            	
            	if(slide.getSize() > 0 && slide.getSize() <= Payload_ReceiveFile.BUFFER_SIZE){
            		fos.write(slide.getBinaryBuffer(), 0, slide.getSize());
            	}
            	else{
            		break;
            	}
            }while(slide.getStatus() == 1);
            	
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        public void sendMessage(int msgID, int info){
			Message msg = new Message();
			msg.what = msgID;
			msg.arg1 = info;
			pptView.sendMessage(msg);
        }
    }//end class SyncSlideThread
    
    /**
     * Fetches one playlist: start request, 2-byte count reply, range request, then text chunks
     * turned into one message per line, and finally an end request. The view gets 65280 with the
     * count, 65282 per line and 65281 at the end. Requests go through the enclosing instance,
     * which has to be built for PAYLOAD_TYPE_MEDIA_SYNC_DIR_PLAYLIST.
     */
    private class SyncPlaylistThread extends Thread{
    	private MediaView mediaView;
    	private int iTotalNum;
    	byte byType;
        short shPlaylistID;
        private short shStart;
        private short shEnd;
        private Payload_ReceiveFile PlayList;
        private AsusPacket TransferACK;

    	public SyncPlaylistThread(MediaView mediaView, byte type, short playlistID, short start, short end){
    		this.mediaView = mediaView;
    		iTotalNum = 0;
    		byType = type;
    		shPlaylistID = playlistID;
    		shStart = start;
    		shEnd = end;
    		PlayList = new Payload_ReceiveFile();
    		TransferACK = new AsusPacket(PAYLOAD_TYPE_TRANSFER_ACK, mediaView.getContext());
    	}
    	
    	public void run(){
    		byte[] bySyncData = new byte[Payload_MediaPlaylist.SYNC_DATA_SIZE];
    		
    		setMediaPlaylistPacket(byType, (byte)Payload_MediaPlaylist.CMD_START_SYNC, shPlaylistID, (short)0, (short)0);
    		
    		Arrays.fill(bySyncData, (byte)0);
			m_BTservice.BT_receive(bySyncData);
			processSyncData(bySyncData);
			
			sendMessage(65280, iTotalNum);
			
			// An end of -1, or one past the last item, is clamped: with a count of 50, an end of
			// -1 or 80 becomes 49. The start is not checked.
			if (shEnd > iTotalNum - 1 || shEnd == -1) {
				shEnd = (short)(iTotalNum - 1);
			}
			
			// With no items, no range is requested, but the end request and the end message still
			// go out.
			if(iTotalNum > 0){
				setMediaPlaylistPacket(byType, (byte)Payload_MediaPlaylist.CMD_GET_LIST_BY_RANGE, shPlaylistID, shStart, shEnd);	
				getPlaylistData(PlayList);
			}
			
			setMediaPlaylistPacket(byType, (byte)Payload_MediaPlaylist.CMD_END_SYNC, shPlaylistID, (short)0, (short)0);
			sendMessage(65281, 0);
    		// Clearing the field lets setSyncPlaylistThread start the next sync.
    		m_SyncPlaylistThread = null;
    	}
    	
    	public void processSyncData(byte[] data){
        	iTotalNum = byteToInt(data[0]) | (byteToInt(data[1]) <<8);
			if(DEBUG) Log.i(TAG, "*** iTotalNum = " + iTotalNum);
        }
    	
    	/**
    	 * Each chunk is acknowledged, decoded as UTF-8, cut at its first zero byte and split on
    	 * newlines. Every resulting line is posted on its own, so lines are split within each
    	 * chunk as received.
    	 */
    	public void getPlaylistData(Payload_ReceiveFile list){
        	byte[] bySlideFile = new byte[Payload_ReceiveFile.iBytes];
        	int iTotal = 0;
        	
        	do{
        		m_BTservice.BT_receive(bySlideFile);
        		TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
            	list.setData(bySlideFile[0], (byteToInt(bySlideFile[2]) << 8) | byteToInt(bySlideFile[1]), bySlideFile);
            	Log.i(TAG, "*** getPlaylistData(), list.getSize() = " + list.getSize());
            	
            	if(list.getSize() > 0 && list.getSize() <= Payload_ReceiveFile.BUFFER_SIZE){
					try {
						String strUTF8 = new String(list.getBinaryBuffer(), "utf-8");
						String[] listArray = strUTF8.substring(0, strUTF8.indexOf('\0')).split("\n");
						int i;
						for(i = 0; i < listArray.length; i++){
							Log.i(TAG, "*** getPlaylistData(), listArray("+ i +"): " + listArray[i]);
							sendMessage(65282, listArray[i]);
						}
						iTotal += i;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            	}
            	else{
            		break;
            	}
            }while(list.getStatus() == 1);
    	}
    	
		/**
		 * The text goes into the bundle under the key "song".
		 */
		public void sendMessage(int msgID, String song){
			Message msg = new Message();
			Bundle data = new Bundle();
			
			data.putString("song", song);
			msg.what = msgID;
			msg.setData(data);
			mediaView.sendMessage(msg);
		}
		
		public void sendMessage(int msgID, int info){
			Message msg = new Message();
			msg.what = msgID;
			msg.arg1 = info;
			mediaView.sendMessage(msg);
		}
    }//end class SyncPlaylistThread
    
    /**
     * Syncs one media directory listing and, when asked, its cover images. Entries are kept in
     * listCover in the order received, and the text before an entry's first tab names its cover
     * file. Every view message uses what 65287 with a sub-command in arg1: 65288 count, 65289
     * entry, 65290 cover ready, 65291 done. Requests go through the enclosing instance, which has
     * to be built for PAYLOAD_TYPE_MEDIA_SYNC_DIR.
     */
    private class MediaSyncDirThread extends Thread{
    	private MediaView mediaView;
    	private int iTotalNum;
    	private byte byType;
    	private boolean bGetCover;
    	private short shStart;
        private short shEnd;
        private Payload_ReceiveFile recvData;
        private AsusPacket TransferACK;
        private byte[] byGetCover;
        /**
         * Filled by getPlaylistData and cleared at the end of run. Cover lookups index it from 0,
         * while the item IDs sent to the peer are shStart plus that index.
         */
        private ArrayList<String> listCover = new ArrayList<String>();

    	public MediaSyncDirThread(MediaView mediaView, byte type, boolean getCover, short start, short end){
    		this.mediaView = mediaView;
    		iTotalNum = 0;
    		byType = type;
    		bGetCover = getCover;
    		shStart = start;
    		shEnd = end;
    		recvData = new Payload_ReceiveFile();
    		TransferACK = new AsusPacket(PAYLOAD_TYPE_TRANSFER_ACK, mediaView.getContext());
    		// One-byte reply to a cover request; the value 1 means a cover follows.
    		byGetCover = new byte[1];
    	}
    	
    	public void run(){
    		byte[] bySyncData = new byte[Payload_MediaSyncDir.SYNC_DATA_SIZE];
    		
    		setMediaSyncDirPacket(byType, (byte)Payload_MediaSyncDir.CMD_START_SYNC, (short)0, (short)0);
    		
    		Arrays.fill(bySyncData, (byte)0);
			m_BTservice.BT_receive(bySyncData);
			processSyncData(bySyncData);
			
			sendMessage(65288, iTotalNum);
			
			// Clamped as in the playlist worker: with a count of 50, an end of -1 or 80 becomes
			// 49.
			if (shEnd > iTotalNum - 1 || shEnd == -1) {
				shEnd = (short)(iTotalNum - 1);
			}
			
			if(iTotalNum > 0){
				Log.i(TAG, "*** iTotalNum = " + iTotalNum);
				
				setMediaSyncDirPacket(byType, (byte)Payload_MediaSyncDir.CMD_GET_LIST_BY_RANGE, shStart, shEnd);	
				getPlaylistData(recvData);
				
				if(bGetCover){
					// Next ring slot to fill; 0 when it has never been saved.
					int coverIndex = getPrivateDataInt(KEY_MEDIA_LIST_INDEX);
					// Walks the received entries. idx indexes listCover, and shStart + idx is the
					// item ID sent to the peer and the view.
					for (short idx = 0; idx < listCover.size(); idx++) {
						File coverFile = getCoverFile(byType, idx);
						short itemId = (short)(shStart + idx);
						
						// The canonical path must stay inside the type's cover folder. An entry
						// such as "../x" is skipped without any request.
						if(!isInCoverFolder(coverFile, byType)){
							Log.i(TAG, "*** skip cover outside folder: " + coverFile.getPath());
							continue;
						}
						
						// An existing file is only announced, not fetched again, so each cover is
						// requested once until its slot is reused.
						if(coverFile.exists()){
							sendMessage(65290, itemId);
						}
						else{
							setMediaSyncDirPacket(byType, (byte)Payload_MediaSyncDir.CMD_GET_COVER_BY_ID, itemId, (short)0);
							m_BTservice.BT_receive(byGetCover);
							// Any reply other than 1 means no cover for this item. Nothing is
							// written and no slot is used.
							if(byGetCover[0] == 1){
								Log.i(TAG, "*** current coverIndex = " + coverIndex);
								// The slot index wraps, so after slot 999 the next cover goes into
								// slot 0.
								if (coverIndex > MEDIA_COVER_MAX - 1) {
									coverIndex = 0;
								}
								
								// Deletes the file last stored in this slot before recording the
								// new path.
								updateCoverFileTable(coverIndex, byType, idx);
								sendMessage(65290, itemId);
								writeCoverFile(recvData, byType, idx);
								coverIndex += 1;
							}
						}
					}
					
					Log.i(TAG, "*** set coverIndex = " + coverIndex);
					// Nothing is saved while the index is still 0, which only happens when it
					// started at 0 and no cover was stored.
					if (coverIndex > 0) {
						savePrivateDataInt(KEY_MEDIA_LIST_INDEX, coverIndex);
					}
				}
			}
			
			listCover.clear();
			// The end request and end message are sent even when the count was 0.
			setMediaSyncDirPacket(byType, (byte)Payload_MediaSyncDir.CMD_END_SYNC, (short)0, (short)0);
			sendMessage(65291, 0);
    		m_MediaSyncDirThread = null;
    	}
    	
    	public void processSyncData(byte[] data){
        	iTotalNum = byteToInt(data[0]) | (byteToInt(data[1]) <<8);
			if(DEBUG) Log.i(TAG, "*** iTotalNum = " + iTotalNum);
        }
    	
    	/**
    	 * Works like the playlist reader, but each line is also kept in listCover for the cover
    	 * step.
    	 */
    	public void getPlaylistData(Payload_ReceiveFile list){
        	byte[] bySlideFile = new byte[Payload_ReceiveFile.iBytes];
        	
        	int iTotal = 0;
        	
        	do{
        		Log.i(TAG, "*** getPlaylistData() start");
        		m_BTservice.BT_receive(bySlideFile);
        		TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
            	list.setData(bySlideFile[0], (byteToInt(bySlideFile[2]) << 8) | byteToInt(bySlideFile[1]), bySlideFile);
            	Log.i(TAG, "*** getPlaylistData(), list.getSize() = " + list.getSize());
            	
            	if(list.getSize() > 0 && list.getSize() <= Payload_ReceiveFile.BUFFER_SIZE){
					try {
						String strUTF8 = new String(list.getBinaryBuffer(), "utf-8");
						String[] listArray = strUTF8.substring(0, strUTF8.indexOf('\0')).split("\n");
						int i;
						for(i = 0; i < listArray.length; i++){
							Log.i(TAG, "*** getPlaylistData(), listArray("+ i +"): " + listArray[i]);
							listCover.add(listArray[i]);
							sendMessage(65289, listArray[i]);
						}
						iTotal += i;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            	}
            	else{
            		break;
            	}
            }while(list.getStatus() == 1);
    	}
    	
    	// Media dir messages share one "what"; the sub-command goes in arg1
		public void sendMessage(int command, String song){
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("song", song);
			msg.what = 65287;
			msg.arg1 = command;
			msg.setData(data);
			mediaView.sendMessage(msg);
		}
		
		public void sendMessage(int command, int info){
			Message msg = new Message();
			msg.what = 65287;
			msg.arg1 = command;
			msg.arg2 = info;
			mediaView.sendMessage(msg);
		}
		
        /**
         * Builds the same path as getCoverFile, creates the type folder if it is missing, and
         * streams chunks into the file with an ACK per chunk. It stops at a size outside 1 to 960
         * or a status other than 1.
         */
        public void writeCoverFile(Payload_ReceiveFile cover, byte type, int idx){
        	byte[] byCoverFile = new byte[Payload_ReceiveFile.iBytes];
        	String dirPath = new StringBuilder(MEDIA_COVER_FOLDER).append("/").append(type).toString();
        	int index = listCover.get(idx).indexOf('\t', 0);
        	String filePath = new StringBuilder(dirPath).append("/").append(listCover.get(idx).substring(0, index)).append(".jpg").toString();
        	
        	File dir = new File(dirPath);
        	if(!dir.exists()){
        		dir.mkdirs();
        	}
        
            try {
            	FileOutputStream fos = new FileOutputStream(filePath);
            	Log.i(TAG, "*** writing file: " + filePath);
            	
            	do{
            		m_BTservice.BT_receive(byCoverFile);
            		TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
                	cover.setData(byCoverFile[0], (byteToInt(byCoverFile[2]) << 8) | byteToInt(byCoverFile[1]), byCoverFile);
                	Log.i(TAG, "*** cover.getSize() = " + cover.getSize());
                	
                	if(cover.getSize() > 0 && cover.getSize() <= Payload_ReceiveFile.BUFFER_SIZE){
                		fos.write(cover.getBinaryBuffer(), 0, cover.getSize());
                	}
                	else{
                		break;
                	}
                }while(cover.getStatus() == 1);
            	
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        /**
         * Compares canonical paths, so "." and ".." segments and links are resolved first. Adding
         * the separator keeps a sibling folder from matching: for type 1,
         * ".../media_cover/12/x.jpg" does not start with ".../media_cover/1/". An IOException
         * counts as outside.
         */
        private boolean isInCoverFolder(File file, byte type){
        	try {
        		String base = new File(MEDIA_COVER_FOLDER, String.valueOf(type)).getCanonicalPath();
        		return file.getCanonicalPath().startsWith(base + File.separator);
        	} catch (IOException e) {
        		return false;
        	}
        }
        
        /**
         * The path is MEDIA_COVER_FOLDER/<type>/<text before the first tab>.jpg. An entry without
         * a tab makes substring throw.
         */
        public File getCoverFile(byte type, short idx){
        	String dirPath = new StringBuilder(MEDIA_COVER_FOLDER).append("/").append(type).toString();
        	int index = listCover.get(idx).indexOf('\t', 0);
        	String filePath = new StringBuilder(dirPath).append("/").append(listCover.get(idx).substring(0, index)).append(".jpg").toString();
        	File file = new File(filePath);
        	
        	return file;
        }
        
        /**
         * A slot key is media_list_path followed by the slot number, and it holds a path relative
         * to MEDIA_COVER_FOLDER such as /2/name.jpg. The default empty value means the slot was
         * never used, so nothing is deleted.
         */
        public void updateCoverFileTable(int Storeindex, byte type, short CoverIdx){
        	String coverKey = KEY_MEDIA_LIST_PATH + Storeindex;
        	String coverStorePath = getPrivateData(coverKey);
        	String dirPath = MEDIA_COVER_FOLDER;
        	
        	if(!coverStorePath.isEmpty()){
        		Log.i(TAG, "*** updateCoverFileTable(), delete file: " + dirPath + coverStorePath);
        		File storeFile = new File(new StringBuilder(dirPath).append(coverStorePath).toString());
        		storeFile.delete();
        	}
        	
        	int name = listCover.get(CoverIdx).indexOf('\t', 0);
        	String coverCurrentPath = "/" + type + "/" + listCover.get(CoverIdx).substring(0, name) + ".jpg";
        	savePrivateData(coverKey, coverCurrentPath);
        	
        	Log.i(TAG, "*** updateCoverFileTable(), savePrivateData(): " + coverCurrentPath);
        }
    }
    
    /**
     * Fetches the notes of one slide. It sends a control request with the slide ID as its
     * argument, reads a 2-byte length reply, then reads text chunks. The view gets 65293 with the
     * length, 65294 per chunk and 65295 at the end. Requests go through the enclosing instance,
     * which has to be built for PAYLOAD_TYPE_CONTROL_INFO.
     */
    private class SyncPptNotesThread extends Thread{
    	private PptView pptView;
        private int iTotalNum;
        int shSlideID;
        private Payload_ReceiveFile Notes;
        private AsusPacket TransferACK;

    	public SyncPptNotesThread(PptView pptView, int slideID){
    		this.pptView = pptView;
    		iTotalNum = 0;
    		shSlideID = slideID;
    		Notes = new Payload_ReceiveFile();
    		TransferACK = new AsusPacket(PAYLOAD_TYPE_TRANSFER_ACK, pptView.getContext());
    	}
    	
    	public void run(){
    		byte[] bySyncData = new byte[Payload_ReceiveFile.COUNT];
    		
    		if(DEBUG) Log.i(TAG, "*** notes, shSlideID = " + shSlideID);
    		setControlInfoPacket(pptView, Payload_ControlInfo.MODE_PPT, Payload_ControlInfo.CONTROL_PPT_GET_SLIDE_NOTES, shSlideID);
    		
    		Arrays.fill(bySyncData, (byte)0);
			m_BTservice.BT_receive(bySyncData);
			// The length is little-endian, e.g. 0x2C, 0x01 is 300. A length of 0 skips the chunk
			// read.
			iTotalNum = Notes.getDataLength(bySyncData);
			
			sendMessage(65293, iTotalNum);
			
			if(iTotalNum > 0){
				getNotesData(Notes);
			}
			
			sendMessage(65295, 0);
    		m_SyncPptNotesThread = null;
    	}
    	
    	/**
    	 * Each chunk is acknowledged, and the whole 960-byte data buffer is decoded, not cut at
    	 * the first zero byte. The unused bytes of a short last chunk therefore reach the view as
    	 * zero characters.
    	 */
    	public void getNotesData(Payload_ReceiveFile notes){
        	byte[] byNotesData = new byte[Payload_ReceiveFile.iBytes];
        	
        	do{
        		m_BTservice.BT_receive(byNotesData);
        		TransferACK.setTransferACKPacket((byte)Payload_TransferACK.ACK_OK);
            	notes.setData(byNotesData[0], (byteToInt(byNotesData[2]) << 8) | byteToInt(byNotesData[1]), byNotesData);
            	Log.i(TAG, "*** notes.getSize() = " + notes.getSize());
            	
            	if(notes.getSize() > 0 && notes.getSize() <= Payload_ReceiveFile.BUFFER_SIZE){
					try {
						String strUTF8 = new String(notes.getBinaryBuffer(), "utf-8");
						sendMessage(65294, strUTF8);
						Log.i(TAG, "*** notes, strUTF8 = " + strUTF8);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            	}
            	else{
            		break;
            	}
            }while(notes.getStatus() == 1);
    	}
    	
		/**
		 * The text goes into the bundle under the key "song".
		 */
		public void sendMessage(int msgID, String song){
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("song", song);
			msg.what = msgID;
			msg.setData(data);
			pptView.sendMessage(msg);
		}
		
		public void sendMessage(int msgID, int info){
			Message msg = new Message();
			msg.what = msgID;
			msg.arg1 = info;
			pptView.sendMessage(msg);
		}
    }
    
    /************************************
	 * General method
	 ************************************/
    
	public int byteToInt(byte b) {  
	 	// Masks a byte to 0..255, so 0xC0, which Java holds as -64, becomes 192 instead of
	 	// sign-extending when it is shifted and ORed.
	 	return b & 0xff;  
	}  
	
	/**
	 * Reads 4 bytes little-endian, e.g. 0x10, 0x27, 0x00, 0x00 give 10000. data must hold at least
	 * 4 bytes.
	 */
	public int getReadDataInt(byte[] data) {
		return byteToInt(data[0]) | (byteToInt(data[1]) << 8) | (byteToInt(data[2]) << 16) 
				| (byteToInt(data[3]) << 24);
	}
	
	/**
	 * Writes the static flag, so it affects setCurrentMode on every instance.
	 */
	public void Set_Atomic_Execution(boolean bAtomic) {
		m_bAtomicExe = bAtomic;
	}

	
	/**
	 * Stored in the preference file named by R.string.preference_user_setting. commit writes
	 * synchronously before returning.
	 */
	public void savePrivateData(String key, String value){
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
    	SharedPreferences.Editor shardeditor = sharedPref.edit();
    	shardeditor.putString(key, value);
    	shardeditor.commit();
	}
	
	/**
	 * Returns an empty string for a missing key.
	 */
	public String getPrivateData(String key){
		return m_AsusMainActivity.getSharedPreferences(m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE).getString(key, "");
	}
	
	/**
	 * Same preference file as savePrivateData, written synchronously with commit.
	 */
	public void savePrivateDataInt(String key, int value){
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
    	SharedPreferences.Editor shardeditor = sharedPref.edit();
    	shardeditor.putInt(key, value);
    	shardeditor.commit();
	}
	
	/**
	 * Returns 0 for a missing key.
	 */
	public int getPrivateDataInt(String key){
		SharedPreferences sharedPref = m_AsusMainActivity.getSharedPreferences(m_AsusMainActivity.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
    	return sharedPref.getInt(key, 0);
	}
	
	/**
	 * Makes the next slide sync treat its deck as new and download every slide.
	 */
	public void resetPptParam() {
		m_pptName = null;
	}
}
