/*
 * Browses readable, non-hidden entries under external storage and sends a chosen file over the
 * app's Bluetooth link as a series of packets. The constructor lists the storage root, and the
 * index-based methods act on the current sorted listing, so callers must use indices from the
 * latest getFileList result. transferFile sends two setup packets; a background thread then
 * streams 960-byte chunks and reads a one-byte reply after each. A flag set by startTransfer and
 * cleared by endTransfer stops a second transfer from starting meanwhile. Files can also be opened
 * in a viewer or handed to the system Bluetooth share activity through one reused Intent.
 */
package com.teltario.remotelink.library;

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

public class AsusFileTransfer
{
    // Constant Definition
    private final static String TAG = "@@@ AsusFileTransfer";
    private final static boolean DEBUG = true;
    
    /**
     * Reply bytes read after each chunk: the first lets the transfer go on, the second makes it
     * send a cancel packet and stop.
     */
    private static final byte SERVER_ACK_OK = (byte)0xa1;
    private static final byte SERVER_ACK_CANCEL = (byte)0xa0;
    private static final int END_OF_STREAM= -1;
    /**
     * Fixed file sent by sendingFileWithOOP, independent of the browsed listing.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory()
            + "/Download/Desert.jpg";
    private static final String DIALOG_CONNECTING = "Please wait";
    private static final int READ_SLEEP_MS = 10;
    
    private static final String MY_ROOT_PATH = Environment.getExternalStorageDirectory().toString();

    // Variable Definition
    private AsusMainActivity m_AsusMainActivity = null;
    private AsusBluetoothService m_BTservice = null;
    private AsusPacket m_AsusPacket = null;
    private TouchpadView m_TouchpadView = null;
    /**
     * Current listing, sorted and filtered by updateFileList; every index argument refers to this
     * array.
     */
    private File[] m_Files = null;
    /**
     * Directory the listing was read from; it is kept even when reading that listing fails.
     */
    private File m_Path = null;
    private ProgressDialog m_Process = null;
    /**
     * Shared by launchAP and sendingFileWithOOP, so each resets the fields the other sets.
     */
    private Intent m_Intent = new Intent();
    
    /**
     * True from startTransfer until the transfer thread ends; while it is true, transferFile does
     * nothing.
     */
    private boolean m_bInitialized = false;
    
    public AsusFileTransfer(Context context)
    {
        m_AsusMainActivity = (AsusMainActivity) context;
        m_BTservice = m_AsusMainActivity.getBTservice();
        m_TouchpadView = m_AsusMainActivity.getTouchpadView();
        m_AsusPacket = new AsusPacket(1, m_AsusMainActivity);
        
        updateFileList(MY_ROOT_PATH);
        
        if (DEBUG)
        {
            Log.i(TAG, "+++ AsusFileTransfer() finished !");
        }
    }
    
    /**
     * Back leaves the browser for the touchpad view; moving up a directory goes through
     * updateParentFileList.
     */
    public void onBackPressed ()
    {
        m_AsusMainActivity.setTouchpadView();
    }
    
    /**
     * Puts directories before files and orders each group by lower-cased name. For example, folder
     * b, file A.txt and folder a sort as a, b, A.txt.
     */
    private Comparator<? super File> mFileComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            if(f1.isDirectory()){
                if(f2.isDirectory()){
                    return String.valueOf(f1.getName().toLowerCase()).compareTo(f2.getName().toLowerCase());                        
                }else{         
                    return -1;
                }
            }else if(f2.isDirectory()){
                return 1;
            }else{
                return String.valueOf(f1.getName().toLowerCase()).compareTo(f2.getName().toLowerCase());
            }
        }
    };
    
    public void updateFileList(String path)
    {
        Log.w("ftdebug", "updateFileList: "+path);
        m_Path = new File(path);
        // listFiles returns null when the path is not a readable directory. The listing then
        // becomes empty rather than null, so the index methods and getFileList still work.
        m_Files = m_Path.listFiles();

        if (m_Files != null)
        {
            Arrays.sort(m_Files, mFileComparator);
        }
        else
        {
            Log.w("ftdebug", "updateFileList: m_Files is null");
            m_Files = new File[0];
            return;
        }
        
        List<File> listTemp = new ArrayList<File>();
        
        // Add valid items to the list
        for(int i = 0; i < m_Files.length; i++)
        {
            File file = m_Files[i];
            
            // Hidden and unreadable entries are dropped after sorting, so the filtered array keeps
            // the sorted order.
            if (!file.isHidden() && file.canRead())
            {
                listTemp.add(file);
            }
        }
        
        // Copy the valid items of ArrayList back to Array
        m_Files = new File [listTemp.size()];
        for(int i = 0; i < m_Files.length; i++)
        {
            m_Files[i] = listTemp.get(i);
        }
        
        if (DEBUG)
        {
            for(int i = 0; i < m_Files.length; i++)
            {
                Log.i(TAG, "file = " + m_Files[i].toString() + "\n");
            }
        }
    }
    
    public void updateParentFileList()
    {
        // getParent returns null at the top of the filesystem, and new File(null) then throws
        // NullPointerException.
        updateFileList(m_Path.getParent());
    }
    
    public void updateFileList(int index)
    {
        // Opens the entry at this listing index as the new directory; if that entry is a file, the
        // listing comes out empty.
        updateFileList(m_Files[index].getPath());
    }
    
    public String[] getFileList ()
    {
        // Names are returned in listing order, so the position a user picks is the index the other
        // methods expect.
        String[] list = new String[m_Files.length];
        
        for (int i = 0 ; i < m_Files.length ; i++)
        {
            list[i] = m_Files[i].getName();
        }
        
        return list;
    }
    
    public void transferFile(int index)
    {
        transferFile(m_Files[index], DIALOG_CONNECTING);
    }
    
    public void transferFile(File file)
    {
        transferFile(file, DIALOG_CONNECTING);
    }
    
    public void transferFile (File file, String dialogMessage)
    {
        Log.w("ftdebug", "transferFile: file="+file.getPath());
        
        // The flag is set here and cleared when the transfer thread finishes, so calls made in
        // between are ignored.
        if (!m_bInitialized)
        {
            startTransfer();
        
            // The first setup packet carries the packet's own length in its length field and is
            // sent with 99 as the first argument.
            m_AsusPacket.setHeaderData(
                    (byte)1,
                    (byte)0,
                    m_AsusPacket.getPacketLen(),
                    (short)0,
                    (short)0,
                    (byte)0);
            m_AsusPacket.buildAndSendPacket(99, m_AsusPacket.getPacketLen());
            
            try 
            {
                // A short pause separates the two setup packets. An interrupt only prints the
                // stack trace, and the transfer goes on.
                Thread.sleep(READ_SLEEP_MS);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
            
            m_AsusPacket.setHeaderData(
                    (byte)1,
                    (byte)0,
                    m_AsusPacket.getPacketLen(),
                    (short)0,
                    (short)0,
                    (byte)0);
            
            // The second setup packet carries the file name's bytes in the platform default
            // charset and sends that byte count as its length.
            m_AsusPacket.setFileTransferData((short)0, file.getName().getBytes());
            m_AsusPacket.buildAndSendPacket(1, file.getName().getBytes().length);
            
            // Chunks are sent on a separate thread; this method returns as soon as the thread
            // starts.
            threadTransferFile(file, dialogMessage);
        }
    }
    
    public void threadTransferFile (File file, String dialogMessage)
    { 
        // The progress dialog stays up until the thread finishes, whether it ends normally, by
        // cancel or by an exception.
        m_Process = ProgressDialog.show(m_AsusMainActivity, "", dialogMessage, false);
        
        Thread thread = new Thread() 
        { 
            @Override 
            public void run() 
            { 
               try
                {
                    byte byStatus;
                    // Chunk size is 960 bytes; the packet length field is the number of bytes
                    // actually read.
                    byte[] bypInputBuffer = new byte[960];
                    byte[] bypReceiveBuf = new byte[1];
                    FileInputStream inputStream = new FileInputStream(file);
                    
                    // Status byte in the header: 1 for middle chunks, 2 for the last chunk, 3 for
                    // the cancel packet.
                    byStatus = 1;
                    long loRead = 0;
                    long loTotalRead = 0;
                    long loFileSize = file.length();
                    float fRatio = 0;
                    
                    Arrays.fill(bypInputBuffer, (byte) 0);
                    
                    // Example for a 2000-byte file: reads of 960, 960 and 80 give totals of 960,
                    // 1920 and 2000 and percentages of 48, 96 and 100. Only the third chunk is
                    // sent with status 2. An empty file hits end of stream at once, so no chunk is
                    // sent.
                    while ((loRead = inputStream.read(bypInputBuffer)) != END_OF_STREAM)
                    {
                        loTotalRead += loRead; 
                        fRatio = (float)loTotalRead / (float)loFileSize;
                        if (DEBUG)
                        {
                            Log.i(TAG, "loRead = " + loRead +
                                    ", loReadTotal = " + loTotalRead +
                                    ", fRatio = " + (int)(short)(100 * fRatio) + "\n");
                        }
                        
                        // A short read marks the last chunk
                        if(loRead < 960 || loTotalRead >= loFileSize)
                        {
                            byStatus = 2;
                        }
                        
                        m_AsusPacket.setHeaderData(
                                (byte)1,
                                byStatus,
                                (short) loRead,
                                (short)0,
                                (short)0,
                                (byte)0);
                        
                        // Progress is sent as a whole percentage, truncated by the cast.
                        m_AsusPacket.setFileTransferData((short)(100 * fRatio), bypInputBuffer);
                        m_AsusPacket.buildAndSendPacket(1, (int) loRead);
                        
                        // Clearing the buffer keeps bytes of a longer earlier chunk out of a
                        // shorter later one. Clearing the reply byte means that if nothing is
                        // written into it, it matches neither reply value.
                        Arrays.fill(bypInputBuffer, (byte) 0);
                        Arrays.fill(bypReceiveBuf, (byte) 0);
                        
                        m_BTservice.BT_receive(bypReceiveBuf);
                        
                        if (bypReceiveBuf[0] == SERVER_ACK_OK)
                        {
                            if (DEBUG)
                            {
                                Log.i(TAG, "(1) Received ACK from server !!");
                            }
                        }
                        else if (bypReceiveBuf[0] == SERVER_ACK_CANCEL)
                        {
                            // Server cancel this transmission
                            m_AsusPacket.setHeaderData(
                                    (byte)1,
                                    (byte)3,
                                    (short) loRead,
                                    (short)0,
                                    (short)0,
                                    (byte)0);
                            // The cancel packet reuses the last chunk's length and percentage with
                            // status 3; the loop then stops.
                            m_AsusPacket.setFileTransferData((short)(100 * fRatio), bypInputBuffer);
                            m_AsusPacket.buildAndSendPacket(1, (int) loRead);
                            
                            break;
                        }
                        else
                        {
                            // Any other reply byte is only logged, and the next chunk is sent.
                            if (DEBUG)
                            {
                                Log.i(TAG, "(2) Unknown ACK from server: " + bypReceiveBuf[0]);
                            }
                        }
                        if (DEBUG)
                        {
                            Log.i(TAG, "----------------------------\n");
                        }
                    }
                    inputStream.close();
                } 
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (DEBUG)
                    {
                        Log.i(TAG, "*** read file error !!");
                    }
                }
               
                // Dismissal and endTransfer run after a normal end and after an exception alike,
                // so a failed read still lets a new transfer start.
                m_Process.dismiss();
                
                endTransfer();
            }
        };
        thread.start(); 
    }
    
    public void startTransfer()
    {
        m_bInitialized = true;
    }
    
    public void endTransfer()
    {
        m_bInitialized = false;
    }
    
    public void launchAP (File file)
    {
        // Lower-casing the path lets FileType match extensions written in capitals, such as .JPG.
        String filepath = file.toString().toLowerCase();
        FileType filetype = new FileType();
        
        // Clears any target class left by sendingFileWithOOP, so the system picks a viewer for the
        // MIME type.
        m_Intent.setComponent(null);
        m_Intent.setAction(android.content.Intent.ACTION_VIEW);
        // setDataAndType replaces both the data and the type that sendingFileWithOOP may have
        // left.
        m_Intent.setDataAndType(Uri.fromFile(file), filetype.getFileType(filepath));
        m_AsusMainActivity.startActivity(m_Intent);
    }
    
    public void sendingFileWithOOP ()
    {
        File file = new File(FILE_PATH);
        
        if (DEBUG)
        {
            Log.i(TAG, "FILE_PATH = " + FILE_PATH);
        }

        // setType clears any data left by launchAP; the file goes in EXTRA_STREAM instead.
        m_Intent.setAction(android.content.Intent.ACTION_SEND);
        m_Intent.setType("text/*");
        m_Intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file) );
        
        PackageManager pm = m_AsusMainActivity.getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(m_Intent, 0);
        String packageName = null;
        String className = null;
        
        // Takes the first matching activity from the com.android.bluetooth package. packageName
        // holds the last entry checked, which is that package whenever a match is found.
        for(ResolveInfo temp : appsList)
        {
            packageName = temp.activityInfo.packageName;
            
            if(packageName.equals("com.android.bluetooth"))
            {
                className = temp.activityInfo.name;
                break;
            }
        }
        
        // If no Bluetooth share target was found, className stays null and nothing is started.
        if (className == null)
        {
            return;
        }
        m_Intent.setClassName(packageName, className);
        m_AsusMainActivity.startActivity(m_Intent);
    }

    public void backToRootDirectory()
    {
        updateFileList(MY_ROOT_PATH);
    }
    
    public boolean isRootDirectory()
    {
        // Compares the current directory's path string with the storage root, ignoring case.
        return m_Path.toString().equalsIgnoreCase(MY_ROOT_PATH) ? true : false;
    }
    
    public boolean isDirectory (int index)
    {
        // index must be valid for the current listing.
        return m_Files[index].isDirectory();
    }
    
    public String getCurrentPath()
    {
        return m_Path.toString();
    }
    
    // MIME Type
    private class FileType
    {
        /**
         * Each table holds a MIME type in row 0 and the suffixes that select it in row 1.
         */
        final String [][] ListVideo = {{"video/*"},{"mpg", "mp4"}};
        final String [][] ListAudio = {{"audio/*"},{"mp3"}}; 
        final String [][] ListImage = {{"image/*"},{"bmp","gif","jpg","png"}}; 
        final String [][] ListText  = {{"text/*"}, {"txt","html"}};
        final String [][] ListPdf   = {{"application/pdf"},{"pdf"}}; 
        
        final String ListUnknown = "application/*";
        
        private FileType(){}
        
        public String getFileType ( String FilePath )
        {
            String TypeFlag = "";
            
            for ( int i = 0 ; i < ListVideo[1].length ; i++ )
                if ( FilePath.endsWith(ListVideo[1][i]) )
                {
                    TypeFlag = ListVideo[0][0];
                    return TypeFlag;
                }
            
            for ( int i = 0 ; i < ListAudio[1].length ; i++ )
                if ( FilePath.endsWith(ListAudio[1][i]) )
                {
                    TypeFlag = ListAudio[0][0];
                    return TypeFlag;
                }
            
            for ( int i = 0 ; i < ListImage[1].length ; i++ )
                if ( FilePath.endsWith(ListImage[1][i]) )
                {
                    TypeFlag = ListImage[0][0];
                    return TypeFlag;
                }
            
            for ( int i = 0 ; i < ListText[1].length ; i++ )
                if ( FilePath.endsWith(ListText[1][i]) )
                {
                    TypeFlag = ListText[0][0];
                    return TypeFlag;
                }        
            
            for ( int i = 0 ; i < ListPdf[1].length ; i++ )
                if ( FilePath.endsWith(ListPdf[1][i]) )
                {
                    TypeFlag = ListPdf[0][0];
                    return TypeFlag;
                }
            
            TypeFlag = ListUnknown;
            return TypeFlag;
        }
    }    
    
    ////////////////////////////////////////////////////////////////////////////
    // Internal handlers
    ////////////////////////////////////////////////////////////////////////////
    private Handler ProcessHandler = new Handler() 
    {
        // A message whose what is 1 switches the activity back to the touchpad view; other codes
        // are ignored. The handler is bound to the looper of the thread that creates this object.
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            
            int result = msg.what;
            
            switch (result)
            {
                case 1:
                    m_AsusMainActivity.setTouchpadView();
                    break;
    
                default:
                    break;
            }
        }
    };
}
