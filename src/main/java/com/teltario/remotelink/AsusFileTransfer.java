/*
 * Lists the readable, non-hidden entries of a directory under external storage, sorted with
 * directories first, and sends a chosen file over Bluetooth in 960-byte chunks through the packet
 * object, reading replies from the Bluetooth service. m_Path and m_Files are the shared state:
 * every method that takes an index reads the array built by the last updateFileList(String), so an
 * index is valid only until the next refresh. transferFile sends two opening packets and then
 * starts a worker thread that sends each chunk and reads a one-byte reply before the next.
 * m_bInitialized makes further transferFile calls do nothing until that thread calls endTransfer.
 * It can also open a file in a viewer chosen by its extension, or hand a fixed file to the system
 * Bluetooth sharing activity.
 */
package com.teltario.remotelink;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AsusFileTransfer {
	
	private static final String TAG = "@@@ AsusFileTransfer";
	private static final boolean DEBUG = true;
	/**
	 * Pause in milliseconds between the two opening packets of transferFile.
	 */
	private static final int READ_SLEEP_MS = 10;
	
    /**
     * Fixed file that sendingFileWithOOP shares; no other method here reads it.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/Download/Desert.jpg"; 
    /**
     * Root of the browser: the constructor and backToRootDirectory list it, and isRootDirectory
     * compares the current path with it.
     */
    private static final String MY_ROOT_PATH = Environment.getExternalStorageDirectory().toString();
	private static final String DIALOG_CONNECTING = "Please wait";

	private static final int END_OF_STREAM = -1;
	/**
	 * Reply bytes compared with the single byte read after each chunk; any other value is only
	 * logged and the transfer goes on.
	 */
	private static final byte SERVER_ACK_OK     = (byte)0xA1;
	private static final byte SERVER_ACK_CANCEL = (byte)0xA0;
	
	private AsusMainActivity m_AsusMainActivity = null;
	private AsusBluetoothService m_BTservice 	= null;
	private AsusPacket m_AsusPacket 		 	= null;
	private TouchpadView m_TouchpadView 		= null;
	
	/**
	 * Filtered, sorted listing of m_Path; positions in getFileList match the indices here.
	 */
	private File[] m_Files 		= null;
    private File m_Path 		= null;
    private ProgressDialog m_Process = null;
    /**
     * One Intent is reused by launchAP and sendingFileWithOOP, so launchAP clears the component
     * that sendingFileWithOOP may have set.
     */
    private Intent m_Intent = new Intent();
    
    /**
     * True from startTransfer until the worker thread's endTransfer; while it is true,
     * transferFile sends nothing.
     */
    private boolean m_bInitialized = false;
	
	/**
	 * The context must be the main activity, or the cast throws ClassCastException; the Bluetooth
	 * service and touchpad view are fetched once, and the root is listed so m_Files is non-null
	 * from construction on.
	 */
	public AsusFileTransfer (Context context) {
		m_AsusMainActivity 	= (AsusMainActivity) context;
		m_BTservice 		= m_AsusMainActivity.getBTservice();
		m_TouchpadView 		= m_AsusMainActivity.getTouchpadView();
		m_AsusPacket 		= new AsusPacket(1, m_AsusMainActivity);

        updateFileList(MY_ROOT_PATH);
        
        Log.i(TAG, "+++ AsusFileTransfer() finished !");
	}
	
    //==========================================================================================//
    //  file transfer functions area                                                            //
    //==========================================================================================//
	public void onBackPressed() {
		m_AsusMainActivity.setTouchpadView();
	}
	
    /**
     * Replaces both m_Path and m_Files, so indices taken from the previous listing no longer
     * apply; sorting runs before filtering, so the kept entries stay in sorted order.
     */
    public void updateFileList (String path) {
    	Log.w("ninepin", "updateFileList: " + path);
        m_Path = new File(path);
        m_Files = m_Path.listFiles();

        // listFiles returns null for a path that is not a readable directory; the list is then
        // left empty.
        if (m_Files == null) {
        	Log.w("ninepin", "updateFileList: m_Files is null");
        	m_Files = new File[0];
        } else {
        	// do-some sorts
            Arrays.sort(m_Files, mFileComparator);
        	
            // clear hidden and un-readable files
            List<File> listTemp = new ArrayList<File>();
            for (int i = 0; i < m_Files.length; ++i) {
                File file = m_Files[i];
                // Drops hidden entries and any the app cannot read.
                if (file.isHidden() || !file.canRead()) {
                    continue;
                }
                listTemp.add(file);
            }
            m_Files = new File[listTemp.size()];
            for (int i = 0; i < m_Files.length; ++i) {
                m_Files[i] = (File) listTemp.get(i);
            }
            
            // show files
            if (DEBUG) {
				for (int i = 0; i < m_Files.length; i++) {
					Log.i(TAG, "file = " + m_Files[i].toString() + "\n");
				}
			}
        }
	}
    
    // directories first, then by lower-case name
    private Comparator<? super File> mFileComparator = new Comparator<File>() {
        public int compare(File f1, File f2) {
            if (f1.isDirectory()) {
                return f2.isDirectory() ? String.valueOf(
                        f1.getName().toLowerCase()).compareTo(
                        f2.getName().toLowerCase()) : -1;
            } else {
                return f2.isDirectory() ? 1 : String.valueOf(
                        f1.getName().toLowerCase()).compareTo(
                        f2.getName().toLowerCase());
            }
        }
    };

    /**
     * At the filesystem root getParent returns null and new File(null) throws
     * NullPointerException; isRootDirectory lets a caller stop at MY_ROOT_PATH first.
     */
    public void updateParentFileList () {
		updateFileList(m_Path.getParent());
	}
	
	/**
	 * Opens entry i of the current listing; i must be within m_Files, and a plain file gives an
	 * empty list because listFiles returns null for it.
	 */
	public void updateFileList (int i) {
		updateFileList(m_Files[i].getPath());
	}

	/**
	 * Names come in the same order as m_Files, so a list position can be passed back to the index
	 * methods.
	 */
	public String[] getFileList () {
        String [] list = new String[m_Files.length];
        for(int i = 0; i < m_Files.length; i++)
        {
            list[i] = m_Files[i].getName();
        }
        
        return list;
    }
	
	public void transferFile (int i) {
		transferFile (m_Files[i], DIALOG_CONNECTING);
	}
	
	public void transferFile (File f) {
		transferFile (f, DIALOG_CONNECTING);
	}
	
	/**
	 * Bound to the looper of the thread that creates this object; message code 1 switches back to
	 * the touchpad view and other codes are ignored.
	 */
	private Handler ProcessHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
            	m_AsusMainActivity.setTouchpadView();
            	break;

            default:
                break;
            }
        }
    };

	/**
	 * Sends a header packet with code 99, pauses, sends the file name with code 1, then hands the
	 * file data to threadTransferFile.
	 */
	public void transferFile (File file, String displayMsg) {
		Log.w("ninepin", "transferFile: file=" + file.getPath());

		if (m_bInitialized == false) {
			// Set before any packet goes out, so a call arriving during the opening sequence is
			// ignored too.
			startTransfer();
			m_AsusPacket.setHeaderData((byte)1, (byte)0, (short)m_AsusPacket.getPacketLen(), (short)0, (short)0, (byte)0);
		    m_AsusPacket.buildAndSendPacket(99, m_AsusPacket.getPacketLen());
			
			try {
				Thread.sleep(READ_SLEEP_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		    m_AsusPacket.setHeaderData((byte)1, (byte)0, (short)m_AsusPacket.getPacketLen(), (short)0, (short)0, (byte)0);
		    // Name bytes use the platform default charset; the length passed next is the byte
		    // count, which differs from the character count for non-ASCII names.
		    m_AsusPacket.setFileTransferData((short)0, file.getName().getBytes());
		    m_AsusPacket.buildAndSendPacket(1, (file.getName().getBytes()).length);
			threadTransferFile(file, displayMsg);
		}
	}
	
	public void threadTransferFile(final File file, final String displayMsg) {
		// ProgressDialog.show needs a thread with a looper, normally the UI thread; the dialog is
		// dismissed at the end of run whether or not the transfer failed.
		m_Process = ProgressDialog.show (m_AsusMainActivity, "", displayMsg, false);
        Thread thread = new Thread () {
            public void run () {
            	try {
            		final int READ_SIZE = 960;
            		byte bypInputBuffer[] = new byte[READ_SIZE];
                	byte bypReceiveBuf[] = new byte[1];
                	long loRead = 0;
                	long loReadTotal = 0;
                	long loFileSize = 0;
                	float fRatio = 0;
                	// Status 1 for ordinary chunks; it changes to 2 for the last one and is never
                	// set back.
                	byte byStatus = 1;
                	
                	FileInputStream fis = new FileInputStream(file);
                	loFileSize = file.length();
                	
                	  // Zeroing makes bytes past a short read go out as 0; it is repeated after
                	  // every send.
                	  Arrays.fill(bypInputBuffer, (byte) 0);
                	  while ((loRead = fis.read(bypInputBuffer)) != END_OF_STREAM) {
    	                loReadTotal += loRead;
    	                // Example: a 2000-byte file reads 960, 960, 80 for totals 960, 1920, 2000
    	                // and percents 48, 96, 100. An empty file reads END_OF_STREAM at once, so
    	                // no data packet is sent and this division never runs.
    	                fRatio = (float)loReadTotal / (float)loFileSize;
    	                if (DEBUG) Log.i(TAG, "loRead = " + loRead + ", loReadTotal = " + loReadTotal + ", fRatio = " + (int)(short)(100 * fRatio) + "\n");
    	                
    	                // a short read, or reaching the file size, marks the last chunk
    	                if (loRead < READ_SIZE || loReadTotal >= loFileSize) {
    	                	// For a 1920-byte file the second full read already reaches the size,
    	                	// so status 2 goes with it and the next read ends the loop.
    	                	byStatus = 2;
    	                }

    	                m_AsusPacket.setHeaderData((byte)1, byStatus, (short) loRead, (short)0, (short)0, (byte)0);
    	                // The percentage is truncated to a short; the whole 960-byte buffer is
    	                // passed while only loRead bytes are given as the length.
    	                m_AsusPacket.setFileTransferData((short) (100 * fRatio), bypInputBuffer);
    	                m_AsusPacket.buildAndSendPacket(1, (int) loRead);
    	                Arrays.fill(bypInputBuffer, (byte) 0);
    	                // Cleared before each read so a byte from the previous reply is never
    	                // compared again.
    	                Arrays.fill(bypReceiveBuf, (byte) 0);
    	                m_BTservice.BT_receive(bypReceiveBuf);
    	                if (bypReceiveBuf[0] == SERVER_ACK_OK) {
		                	if (DEBUG) Log.i(TAG, "(1) Received ACK from server !!");
		                }
		                else if (bypReceiveBuf[0] == SERVER_ACK_CANCEL) {
		                	// On cancel the chunk is re-sent with status 3 and the loop ends; the
		                	// buffer was already zeroed above, so its data bytes are zeros.
		                	m_AsusPacket.setHeaderData((byte)1, (byte)3, (short) loRead, (short)0, (short)0, (byte)0);
		                	m_AsusPacket.setFileTransferData((short) (100 * fRatio), bypInputBuffer);
		                	m_AsusPacket.buildAndSendPacket(1, (int) loRead);
		                	break;
		                }
		                else {
		                	if (DEBUG) Log.i(TAG, "(2) Unknown ACK from server: " + (int)bypReceiveBuf[0]);
		                }
    	                
                		if (DEBUG) Log.i(TAG, "----------------------------\n");
           		    }
                	
                    fis.close();
					
				} catch (Exception e) {
					e.printStackTrace();
					if (DEBUG) Log.i(TAG, "*** read file error !!");
				}
            	m_Process.dismiss();
            	endTransfer();
            }
        };
        thread.start();
	}

	public void startTransfer () {
		m_bInitialized = true;
	}
	
	public void endTransfer () {
		m_bInitialized = false;
	}
	
	private class FileType {
		final String ListVideo[][] = { {"video/*"}, {"mpg", "mp4"} };
        final String ListAudio[][] = { {"audio/*"}, {"mp3"} };
        final String ListImage[][] = { {"image/*"}, {"bmp", "gif", "jpg", "png"} };
        final String ListText[][] = { {"text/*"}, {"txt", "html"} };
        final String ListPdf[][] = { {"application/pdf"}, {"pdf"} };
        final String ListUnknown = "application/*";
        
        public String getFileType (String file) {
        	for (int i = 0; i < ListVideo[1].length; i++) {
                if (file.endsWith(ListVideo[1][i])) return ListVideo[0][0];
            }

            for (int i = 0; i < ListAudio[1].length; i++) {
            	if (file.endsWith(ListAudio[1][i])) return ListAudio[0][0];
            }
           
            for (int i = 0; i < ListImage[1].length; i++) {
            	if (file.endsWith(ListImage[1][i])) return ListImage[0][0];
            }
            
            for (int i = 0; i < ListText[1].length; i++) {
            	if (file.endsWith(ListText[1][i])) return ListText[0][0];
            }
            
            for (int i = 0; i < ListPdf[1].length; i++) {
            	if (file.endsWith(ListPdf[1][i])) return ListPdf[0][0];
            }
        	
        	return ListUnknown;
        }
	}
	
	public void launchAP (File f) {
		// Lower-cased so upper-case extensions such as ".JPG" still match the suffix tables.
		String item = f.toString().toLowerCase();
		FileType fileType = new FileType();
		
        // Clears any component left by sendingFileWithOOP so the system picks the viewer.
        m_Intent.setComponent(null);
        m_Intent.setAction(Intent.ACTION_VIEW);            
        m_Intent.setDataAndType(Uri.fromFile(f), fileType.getFileType(item));            
        // startActivity throws ActivityNotFoundException if no app handles the type.
        m_AsusMainActivity.startActivity(m_Intent);
	}

    /**
     * Queries activities for ACTION_SEND and uses the first one in the com.android.bluetooth
     * package; if none matches, nothing is started. packageName may end up holding another app's
     * value, but it is used only when a match set className.
     */
    public void sendingFileWithOOP() {
		File file = new File(FILE_PATH);
		if (DEBUG) Log.i(TAG, "FILE_PATH = " + FILE_PATH);
        m_Intent.setAction(Intent.ACTION_SEND);        
        m_Intent.setType("text/*");
        m_Intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        PackageManager pm = m_AsusMainActivity.getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(m_Intent, 0);
        String packageName = null;
        String className = null;
        for (ResolveInfo info : appsList) {
            packageName = info.activityInfo.packageName;
            if (packageName.equals("com.android.bluetooth")) {
                className = info.activityInfo.name;
                break; // found
            }
        }
        if (className != null) {
            m_Intent.setClassName(packageName, className);
            m_AsusMainActivity.startActivity(m_Intent);
        }
    }
    
    public void backToRootDirectory () {
		updateFileList(MY_ROOT_PATH);
	}
    
    public boolean isRootDirectory () {
    	String path = m_Path.toString();
    	// Compared as strings ignoring case, so the same directory spelled differently, for
    	// example with a trailing slash, does not count as root.
    	return path.equalsIgnoreCase(MY_ROOT_PATH);
    }

    /**
     * Same index rule as updateFileList(int).
     */
    public boolean isDirectory (int i) {
		return m_Files[i].isDirectory();
	}

	public String getCurrentPath () {
		return m_Path.toString();
	}
}
