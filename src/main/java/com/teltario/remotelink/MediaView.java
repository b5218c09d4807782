/*
 * Runs the media-remote screen. It lays a control layout over the activity, turns presses on
 * buttons, the seek bar, the volume wheel and the hardware keys into control packets, and lets the
 * user browse a media library held on the host. Packet worker threads report back by posting
 * Messages to ProcessHandler, which runs on the thread that built this view; from there it updates
 * the playback position, volume, loop and shuffle state and the playlist caches. mMediaMode
 * switches between the player controls (0) and the library lists (1), and mMediaLibraryCategory
 * picks which list updateListView shows. Most actions take m_ControlLock and pause the media read
 * thread, then resume it and release the lock; a playlist sync holds the lock from its start
 * message until its end message.
 */
package com.teltario.remotelink;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passed as the callback target to every TouchImageView init call and to the volume wheel, so
 * their presses arrive in onCtrlCallbackEvent with the widget's view id.
 */
public class MediaView extends GeneralView implements CallbackEvent
{
	/**
	 * Seek bar range: the position is scaled as a fraction of 1000, so 30 of 120 is drawn at 250.
	 */
	public static final int MEDIA_SEEK_BAR_MAX = 1000;
	private static final String DLG_TITLE  = "Error";
	private static final String DLG_MSG = "Enable plug-in for Media Player?";
	private static final String DLG_L_BTN = "YES";
	private static final String DLG_R_BTN = "NO";
	/**
	 * Button ids tested in enablePluginDialog. The YES label is put on the negative button, so
	 * Lbtn (BUTTON_NEGATIVE) is the answer that enables the plug-in and Rbtn is NO.
	 */
	private static int Lbtn = DialogInterface.BUTTON_NEGATIVE;
	private static int Rbtn = DialogInterface.BUTTON_POSITIVE;
	private HashMap<Integer, ImageObject> mImgHash = new HashMap<Integer, ImageObject>();
	/**
	 * Explicit reference to this view for use inside the anonymous listeners and the handler,
	 * where plain this means the inner object.
	 */
	private MediaView mThis = this;
	/**
	 * Guards the one-time setup in onAttachedToWindow, so re-attaching the view doesn't create new
	 * packet helpers or a new dialog.
	 */
	private boolean mInit = false;
	private ProgressDialog mPleaseWaitDlg = null;
	/**
	 * Height given to the preservedBeforeInnerLayout spacer; it is read from the theme once and
	 * then reused on each initUnsaved call.
	 */
	private int mPreservedBeforeInnerLayoutHeight = 0;
	private AsusMainActivity mContext;
	private AsusBluetoothService m_BTservice = null;
	private AsusPacket m_PacketControl = null;
	private long lastTimeOnPptView = 0;
	private RelativeLayout mMediaLayout = null;
	/**
	 * Last position and duration applied by setMediaLoader; the duration starts at 1 rather than
	 * 0.
	 */
	private long mMediaLoaderPos = 0;
	private long mMediaLoaderDuration = 1;
	/**
	 * Item count from the latest sync start message; it is the denominator of the "(n/total)"
	 * progress text.
	 */
	private int mMediaTotalItems = 0;
	/**
	 * Sum of the row durations from a playlist sync, reset to 0 at each sync start.
	 */
	private long mMediaTotalTime = 0;
	/**
	 * Last volume known on this side; it stays -1 until the wheel, a key or a host report sets it.
	 */
	private int mMediaVolume = -1;
	private SeekBar m_MediaSeekBar = null;
	/**
	 * True while the user drags the seek bar; host position reports and setMediaSeekBar then leave
	 * the thumb where the finger put it.
	 */
	private boolean m_bMediaSeekBarFromUser = false;
	private AsusPacket m_PacketSyncPlaylist = null;
	private TouchedRotaryWheelView mMediaVolumeWheel = null;
	/**
	 * Number of upcoming host media-info reports whose volume and mute fields are ignored. A local
	 * change sets it to 2, so a report made before the host applied the change can't reset the
	 * wheel or the mute button.
	 */
	private int mSkipNextVolumeSyncs = 0;
	private TouchImageView mMediaShuffleModeObj = null;
	private TouchImageView mMediaLoopModeObj = null;
	private AsusPacket m_PacketMediaSyncDir = null;
	private AsusPacket m_PacketMediaPlayItem = null;
	private AsusAtomicLock m_ControlLock = new AsusAtomicLock("control");
	private AsusAtomicLock m_VolumeLock = new AsusAtomicLock("volume");
	/**
	 * Host mute flag: 0 means not muted, any other value means muted, and it drives the mute
	 * button's state.
	 */
	private byte m_byMuteOn = 0;
	/**
	 * True when the running sync fills mCurrentPlaylist (type 9); false when it fills one of the
	 * library caches chosen by the current category.
	 */
	private boolean mSyncCurrentPlaylist = true;
	/**
	 * Set when a current-playlist resync was asked for while that list wasn't on screen; the
	 * resync is replayed on return to the player or when category 101 is opened.
	 */
	private boolean mIsCurrentPlaylistDirty = false;
	/**
	 * The "dirty" value from the last host media-info report; 2 stops position updates and makes
	 * the playlist menu show a dialog instead of the library.
	 */
	private int m_iDirtyFlag = 0;
	/**
	 * 0 shows the player controls; 1 shows the library lists.
	 */
	private int mMediaMode = 0;
	/**
	 * Library node on screen, matching the handlers' log text: 100 root, 101 current playlist, 0
	 * all playlists, 1/2/3 the artist, album and genre indexes, 10–13 one entry under 0–3, 14 all
	 * video and 15 all pictures.
	 */
	private int mMediaLibraryCategory = 100;
	/**
	 * Position of the entry opened under category 0–3. It is the key into the per-entry caches,
	 * the parent-list index for the path text and the id sent with play and sync requests.
	 */
	private int mMediaLibraryPlaylistId;
	/**
	 * Backing list of the playlist adapter; updateListView refills it from one of the caches below
	 * each time it is shown.
	 */
	private ArrayList<MediaPlaylistItem> mMediaPlaylist = new ArrayList<MediaPlaylistItem>();
	private MediaPlaylistAdapter mMediaPlaylistAdapter = null;
	/**
	 * Backing list of the directories adapter: the root entries or the names of all playlists.
	 */
	private ArrayList<MediaDirectoriesItem> mMediaDirectories = new ArrayList<MediaDirectoriesItem>();
	private MediaDirectoriesAdapter mMediaDirectoriesAdapter = null;
	/**
	 * Backing list of the album-list adapter: the artist, album or genre index.
	 */
	private ArrayList<MediaAlbumListItem> mMediaAlbumList = new ArrayList<MediaAlbumListItem>();
	private MediaAlbumListAdapter mMediaAlbumListAdapter = null;	
	/**
	 * Rows of the host's current playlist, numbered from 1; the 1-based index in host reports
	 * points into it.
	 */
	private ArrayList<MediaPlaylistItem> mCurrentPlaylist = new ArrayList<MediaPlaylistItem>();
	/**
	 * Per-entry song caches keyed by entry position. An empty list is stored before the request
	 * goes out, so a second tap shows the cache instead of asking again.
	 */
	private HashMap<Integer, ArrayList<MediaPlaylistItem>> mSpecifiedPlaylist = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
	private HashMap<Integer, ArrayList<MediaPlaylistItem>> mMusicBySpecifiedArtist = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
	private HashMap<Integer, ArrayList<MediaPlaylistItem>> mMusicBySpecifiedAlbum = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
	private HashMap<Integer, ArrayList<MediaPlaylistItem>> mMusicBySpecifiedGenre = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
	/**
	 * Lazy caches: null means not fetched yet. The first click creates an empty list and requests
	 * it, and clearMediaLibraryCache sets them back to null to force a new fetch.
	 */
	private ArrayList<MediaPlaylistItem> mAllVideo = null;
	private ArrayList<MediaPlaylistItem> mAllPictures = null;
	/**
	 * The fixed entries of the library root, filled on first inflation.
	 */
	private ArrayList<MediaDirectoriesItem> mMediaLibraryRoot = new ArrayList<MediaDirectoriesItem>();
	private ArrayList<MediaDirectoriesItem> mAllPlaylists = null;
	private ArrayList<MediaAlbumListItem> mMusicByArtist = null;
	private ArrayList<MediaAlbumListItem> mMusicByAlbum = null;
	private ArrayList<MediaAlbumListItem> mMusicByGenre = null;
	/**
	 * Last list entered, so updateListView scrolls back to the top only when a different list or
	 * entry is opened.
	 */
	private int mLastEnteredPlaylist = 101;
	private int mLastEnteredPlaylistId = 0;
	private int mLastEnteredAlbumList = 1;
	private int mLastEnteredAlbumListId = 0;
	/**
	 * Built once and shown after an item is queued from a library list.
	 */
	private Toast mToast = null;
	
    /**
     * Casts the context to the main activity class, so any other Context throws ClassCastException
     * here.
     */
    public MediaView(Context context)
	{
		super(context);
		mContext = (AsusMainActivity)context;
		setFocusable(true);
		// The toast is made once per instance, and each show reuses the same object.
		if (mToast == null)
			mToast = Toast.makeText(context, R.string.MEDIA_PLAYLIST_ADDTO_CURRENT, Toast.LENGTH_SHORT);
	}
    
    /**
     * Constructor used for inflation from XML; it does the same setup as the one above.
     */
    public MediaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = (AsusMainActivity)context;
		setFocusable(true);
		if (mToast == null)
			mToast = Toast.makeText(context, R.string.MEDIA_PLAYLIST_ADDTO_CURRENT, Toast.LENGTH_SHORT);
	}
    
    /**
     * Handles action-bar items: ids 7, 6 and 5 added by drawMenuItem, plus the up button. All of
     * it runs under the control lock, so a press made while a sync holds the lock is dropped.
     */
    public void processMenuItem(int item)
	{
		Log.w("ninepin", "onCtrlCallbackEvent, processMenuItem(): item = " + item);

		// Called before taking the lock, as in onCtrlCallbackEvent and onBackPressed.
		stopVolumeThread();
		if (m_ControlLock.acquireAtomicLock() == true)
		{
			switch (item)
			{
			case 7:	// Launch media player
				{
					mContext.trackerSendEventData("Menu", "MediaPlayer:Launch", "Click");
					// The packet is sent only if the read thread could be paused; the resume call
					// that follows runs either way.
					if (pauseMediaProgress(true, 3) == true)
						m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 22);
					pauseMediaProgress(false, 3);
				}
				break;
			case 6:	// Toggle fullscreen
				{
					mContext.trackerSendEventData("Menu", "Fullscreen:Toggle", "Click");
					if (pauseMediaProgress(true, 3) == true)
						m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 2);
					pauseMediaProgress(false, 3);
				}
				break;
			case 5:	// Show playlists
				mContext.trackerSendEventData("Menu", "Playlists:Show", "Click");
				// Toggles between the player and the library. While the host reports dirty flag 2,
				// the library isn't opened and an information dialog is shown instead.
				if (mMediaMode == 0)
				{
					if (m_iDirtyFlag == 2)
					{
						syncMediaDialog();
					}
					else
					{
						mMediaMode = 1;
						updateListView();
					}
				}
				else if (mMediaMode == 1)
				{
					mMediaMode = 0;
					updateListView();

					// Process dirty pending for current playlist now...
					if (mIsCurrentPlaylistDirty == true)
					{
						syncMediaPlaylistDirty(65283, 9, 0);
					}
				}
				// Rebuilds the action bar so drawMenuItem shows the items for the new mode.
				mContext.updateActionBarMenu();
				break;
			case android.R.id.home:
				Log.w("ninepin", "processMenuItem: android.R.id.home");
				backToNormalMode();
				break;
			}
			m_ControlLock.releaseAtomicLock();
		}
	}
    
    /**
     * Handles directory-sync events posted with what 65287, where arg1 is the sub-event and arg2 a
     * count or index. Items are appended to the cache of whatever category is current when each
     * arrives, so mMediaLibraryCategory must stay unchanged from start to end.
     */
    public void processMediaSyncDir(Message msg)
	{
		switch (msg.arg1)
		{
		case 65288:	// directory sync started
			Log.w("ninepin", "processMediaSyncDir(), MSG_SYNC_DIR_START: total = " + msg.arg2);
			// arg2 carries the number of entries the host will send.
			mMediaTotalItems = msg.arg2;

			mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC) + "(0/" + mMediaTotalItems + ")");
			break;
		case 65289:	// directory item received
			{
				// name, songs, total time and artist, tab separated
				String data = msg.getData().getString("song");
				Log.w("ninepin", "processMediaSyncDir(), MSG_SYNC_DIR_PROCESS: " + data);

				// Each field is split off at the next tab, and a missing tab leaves the field's
				// default ("-" or empty). Example: "Rock\t12\t00:45:30\tBand" gives name Rock, "12
				// songs", a rounded time and artist Band.
				String name = data;
				int index = data.indexOf('\t', 0);
				if (index != -1)
				{
					name = data.substring(0, index);
					data = data.substring(index + 1, data.length());
				}

				String songs = "-";
				index = data.indexOf('\t', 0);
				if (index != -1)
				{
					songs = data.substring(0, index) + " ";
					// The singular label is used only when the count is exactly "1".
					songs = songs + (songs.trim().equals("1") ? mContext.getString(R.string.MEDIA_ALBUM_SONG) : mContext.getString(R.string.MEDIA_ALBUM_SONGS));
					data = data.substring(index + 1, data.length());
				}
				
				String time = "-";
				String artist = "";
				index = data.indexOf('\t', 0);
				if (index != -1)
				{
					time = data.substring(0, index);
					artist = data.substring(index + 1, data.length());
					// The value is treated as seconds. For example, 2730 gives floor(45.5) = 45
					// minutes, anything under 120 reads "1 minute", and 7200 gives 2 hours.
					long loTime = Globals.StrTolongSec(time);
					if (loTime < 3600)
					{
						int mins = (int) Math.floor(loTime/60.0);
						if (mins <= 1)
							time = "1 " + mContext.getString(R.string.MEDIA_ALBUM_MINUTE);
						else
							time = mins + " " + mContext.getString(R.string.MEDIA_ALBUM_MINUTES);
					}
					else
					{
						int hrs = (int) Math.floor(loTime/3600.0);
						if (hrs <= 1)
							time = "1 " + mContext.getString(R.string.MEDIA_ALBUM_HOUR);
						else
							time = hrs + " " + mContext.getString(R.string.MEDIA_ALBUM_HOURS);						
					}				
				}
				
				String detail = songs + ", " + time;
				if (!artist.equals(""))
					detail += ", " + artist;
					 
				Log.w("ninepin", "processMediaSyncDir: " + name + ", " + detail);
				
				// Category 0 keeps names only, while 1–3 keep the name plus the detail line;
				// events in other categories add nothing.
				if (mMediaLibraryCategory == 0)
				{
					mAllPlaylists.add(new MediaDirectoriesItem(name));
				}
				else if (mMediaLibraryCategory == 1)
				{
					mMusicByArtist.add(new MediaAlbumListItem(name, detail));					
				}
				else if (mMediaLibraryCategory == 2)
				{
					mMusicByAlbum.add(new MediaAlbumListItem(name, detail));						
				}	
				else if (mMediaLibraryCategory == 3)
				{
					mMusicByGenre.add(new MediaAlbumListItem(name, detail));
				}			
			}
			break;
		case 65290:	// cover received
			Log.w("ninepin", "processMediaSyncDir(), MSG_SYNC_COVER_PROCESS");
			// arg2 is zero-based, so the first cover moves the text to "(1/total)".
			mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC) + "(" + (msg.arg2+1) + "/" + mMediaTotalItems + ")");
			break;
		case 65291:	// directory sync finished
			Log.w("ninepin", "processMediaSyncDir(), MSG_SYNC_PLAYLIST_END");
			// Closes the dialog opened in syncMediaDirWithHost, resumes the read thread paused
			// there (waiting for it), then shows the filled list.
			mPleaseWaitDlg.dismiss();
			pauseMediaProgress(false, 3, true);
			updateListView();
			break;
		}		
	}
    
    @Override
	protected void onAttachedToWindow()
	{
		// The setup below runs once per instance. Later attachments skip it, and
		// onWindowVisibilityChanged rebuilds the layout when it has gone.
		super.onAttachedToWindow();

		if (mInit == false)
		{
			Log.w("ninepin", "onAttachedToWindow: Initialize");
			m_BTservice = mContext.getBTservice();
			// Four packet helpers, each created with its own type number: for control packets,
			// playlist sync, directory sync and play-item requests.
			m_PacketControl = new AsusPacket(3, mContext);
			m_PacketSyncPlaylist = new AsusPacket(14, mContext);
			m_PacketMediaSyncDir = new AsusPacket(13, mContext);
			m_PacketMediaPlayItem = new AsusPacket(15, mContext);
			
			mPleaseWaitDlg = new ProgressDialog(mContext);
			mPleaseWaitDlg.setTitle("");
			mPleaseWaitDlg.setMessage("Please wait...");
			mPleaseWaitDlg.setIndeterminate(true);
			// Not cancelable, so it stays up until a sync's end message or dismissWaitDlg closes
			// it.
			mPleaseWaitDlg.setCancelable(false);
					
			// Image scaling uses the activity's ratios and offsets drawing by the status bar plus
			// action bar height.
			ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight()+mContext.getActionBarHeight());
			
			// Builds the controls only after the packet helpers exist, because initUnsaved starts
			// the media read thread through m_PacketControl.
			initUnsaved();
						
			mInit = true;
		}
	}
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        // When the view becomes visible again after setup, the media layout is re-added if it is
        // no longer in the activity.
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE && mInit)
        {
            Log.w("ninepin", "onWindowVisibilityChanged: Check if innerlayout is null");
            // A missing mediaInnerLayout is taken to mean the media layout has left the activity's
            // content.
            RelativeLayout innerlayout = (RelativeLayout) mContext.findViewById(R.id.mediaInnerLayout);
            if (innerlayout == null)
            {
                Log.w("ninepin", "onWindowVisibilityChanged: Call initUnsaved");
            	initUnsaved();
            	ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight()+mContext.getActionBarHeight());
                invalidate();
            }
        }
    }
    
    /**
     * Can be called more than once. Inflation, adapters, root entries and the margin shifts happen
     * only when mMediaLayout is null; listeners, button setup, the seek bar and the read-thread
     * start happen on every call.
     */
    void initUnsaved()
	{
    	// Switch off PowerPoint sync thread
    	mContext.stopPptSyncThread();
    	
    	boolean firstTimeAdded = false;
    	
    	if (mMediaLayout == null)
    	{
    		firstTimeAdded = true;
			mMediaLayout = (RelativeLayout) mContext.getLayoutInflater().inflate(R.layout.layout_media, null);
    	}
    	 
    	// Added on every call, including when the same inflated layout is reused.
    	mContext.addContentView(mMediaLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	
    	    	
    	ListView listViewPlaylist = (ListView) mContext.findViewById(R.id.listViewMediaPlaylist);
    	ListView listViewDirectories = (ListView) mContext.findViewById(R.id.listViewMediaDirectories);
    	ListView listViewAlbumList = (ListView) mContext.findViewById(R.id.listViewMediaAlbumList);

    	// Adapters are bound to the backing lists once, and later refreshes only change the lists
    	// and call notifyDataSetChanged.
    	if (firstTimeAdded)
    	{
        	mMediaPlaylist.clear();
    		mMediaPlaylistAdapter = new MediaPlaylistAdapter(mContext, R.layout.layout_media_playlist, mMediaPlaylist);
			listViewPlaylist.setAdapter(mMediaPlaylistAdapter);
			
			mMediaDirectories.clear();
			mMediaDirectoriesAdapter = new MediaDirectoriesAdapter(mContext, R.layout.layout_media_directories, mMediaDirectories);
			listViewDirectories.setAdapter(mMediaDirectoriesAdapter);	
			
			mMediaAlbumList.clear();
			mMediaAlbumListAdapter = new MediaAlbumListAdapter(mContext, R.layout.layout_media_album_list, mMediaAlbumList);
			listViewAlbumList.setAdapter(mMediaAlbumListAdapter);
			
			// Five root entries, positions 0–4 in the directories click handler. resetParameters
			// clears this list before the next first inflation adds them again.
			mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_CURRENT)));
			mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_ALL)));
			mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_ARTIST)));
			mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_ALBUM)));
			mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_GENRE)));			
			
			listViewPlaylist.setSelection(0);
			listViewDirectories.setSelection(0);
			listViewAlbumList.setSelection(0);
    	}
    	    	
		// At the root, a click opens a category and fetches its list from the host only while its
		// cache is null; later visits show the cached copy. In category 0, a click opens one
		// playlist by its position.
		listViewDirectories.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{	
				if (mMediaLibraryCategory == 100)	
				{
					if (position == 0)
				    {
						Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_CURRENT_PLAYLIST");						
						
						mMediaLibraryCategory = 101;
						updateListView();
						
						// Process dirty pending for current playlist now...
						if (mIsCurrentPlaylistDirty == true)
						{
							syncMediaPlaylistDirty(65283, 9, 0);
						}
				    }	
				    else if (position == 1)
				    {
				    	Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_ALL_PLAYLISTS");

						mMediaLibraryCategory = 0;
				    	// The empty list is created before the request so the arriving rows have
				    	// somewhere to go, and a second visit doesn't request again.
				    	if (mAllPlaylists == null)
				    	{
				    		mAllPlaylists = new ArrayList<MediaDirectoriesItem>();
				    		// All-playlists is fetched without covers; the artist, album and genre
				    		// indexes ask for covers.
				    		syncMediaDirWithHost(mMediaLibraryCategory, false);
				    	}
				    	else
				    		updateListView();
				    }
				    else if (position == 2)
				    {
				    	Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_MUSIC_BY_ARTIST");

						mMediaLibraryCategory = 1;
				    	if (mMusicByArtist == null)
				    	{
				    		mMusicByArtist = new ArrayList<MediaAlbumListItem>();						
				    		syncMediaDirWithHost(mMediaLibraryCategory, true);
				    	}
				    	else
				    		updateListView();
				    }	
				    else if (position == 3)
				    {
				    	Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_MUSIC_BY_ALBUM");

				    	mMediaLibraryCategory = 2;
				    	if (mMusicByAlbum == null)
				    	{
				    		mMusicByAlbum = new ArrayList<MediaAlbumListItem>();						
				    		syncMediaDirWithHost(mMediaLibraryCategory, true);
				    	}
				    	else
				    		updateListView();
				    }
				    else if (position == 4)
				    {
				    	Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_MUSIC_BY_GENRE");

				    	mMediaLibraryCategory = 3;
				    	if (mMusicByGenre == null)
				    	{
				    		mMusicByGenre = new ArrayList<MediaAlbumListItem>();						
				    		syncMediaDirWithHost(mMediaLibraryCategory, true);
				    	}
				    	else
				    		updateListView();
				    }
				    else if (position == 5)
				    {
				    	Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_ALL_VIDEO");

				    	mMediaLibraryCategory = 14;
				    	if (mAllVideo == null)
				    	{
				    		mAllVideo = new ArrayList<MediaPlaylistItem>();						
				    		// Goes through ProcessHandler as a 65283 request, which takes the
				    		// control lock and starts the playlist sync thread.
				    		syncMediaPlaylistWithHost(65283, mMediaLibraryCategory, 0);						
				    	}
				    	else
				    		updateListView();
				    }				
				    else if (position == 6)
				    {
				    	Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_ALL_PICTURES");

				    	mMediaLibraryCategory = 15;
				    	if (mAllPictures == null)
				    	{
				    		mAllPictures = new ArrayList<MediaPlaylistItem>();						
				    		syncMediaPlaylistWithHost(65283, mMediaLibraryCategory, 0);							
				    	}
				    	else
				    		updateListView();
				    }				
				}
				else if (mMediaLibraryCategory == 0)	
				{
					Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_SPECIFIED_PLAYLIST");

					mMediaLibraryCategory = 10;
					// The clicked position becomes the entry id used by the cache key, the path
					// text and the sync request.
					mMediaLibraryPlaylistId = position;
					if (mSpecifiedPlaylist.get(mMediaLibraryPlaylistId) == null)
					{
						ArrayList<MediaPlaylistItem> item = new ArrayList<MediaPlaylistItem>();
						mSpecifiedPlaylist.put(mMediaLibraryPlaylistId, item);
						syncMediaPlaylistWithHost(65283, mMediaLibraryCategory, mMediaLibraryPlaylistId);	
					}
					else
						updateListView();
				}
			}
		});
		
		// In the current playlist, a click sends control 24 with the position so the host plays
		// that row. In other lists the first click highlights the row and sends a play-item packet
		// (category, entry id, position) and then the toast; clicking a row that is already
		// highlighted does nothing.
		listViewPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (mMediaLibraryCategory == 101)
				{
					Log.w("ninepin", "listViewPlaylist: Play item in MEDIA_LIBRARY_CURRENT_PLAYLIST");

					// Positions outside the current playlist are ignored.
					if (position>=0 && position < mCurrentPlaylist.size())
					{
						if (pauseMediaProgress(true, 3) == true)
							m_PacketControl.setControlInfoPacket(mThis, (byte) 1, (short) 24, position);
						pauseMediaProgress(false, 3);						
					}
				}
				else
				{
					if (mMediaLibraryCategory == 10)
						Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_SPECIFIED_PLAYLIST");
					else if (mMediaLibraryCategory == 11)
						Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ARTIST");
					else if (mMediaLibraryCategory == 12)
						Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ALBUM");
					else if (mMediaLibraryCategory == 13)
						Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_GENRE");
					else if (mMediaLibraryCategory == 14)
						Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_ALL_VIDEO");
					else if (mMediaLibraryCategory == 15)
						Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_ALL_PICTURES");
					
					MediaPlaylistItem selItem = mMediaPlaylist.get(position);
					if (selItem.getHighlight() == false)
					{
						// Only one row stays highlighted, because every row's flag is reset by
						// comparing its index with the clicked position.
						for (int i=0; i<mMediaPlaylist.size(); i++)
						{
							MediaPlaylistItem item = (MediaPlaylistItem)mMediaPlaylist.get(i);
							item.setHighlight(i==position);
						}
						
						mMediaPlaylistAdapter.setMode(mMediaLibraryCategory);
						mMediaPlaylistAdapter.notifyDataSetChanged();
						
						// Waits until the read thread is paused before sending the play-item
						// packet; if pausing fails, neither the packet nor the toast goes out.
						if (pauseMediaProgress(true, 3, true) == true)
						{
							m_PacketMediaPlayItem.setMediaPlayItemPacket((byte) mMediaLibraryCategory, (short) mMediaLibraryPlaylistId, (short) position);
							mToast.show();
						}
						pauseMediaProgress(false, 3);
					}
				}
			}
		});
		
		// Opens one artist, album or genre by position, moving to category 11, 12 or 13, and
		// fetches its songs only the first time.
		listViewAlbumList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (mMediaLibraryCategory == 1)
				{
					Log.w("ninepin", "listViewAlbumList: Go to MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ARTIST");

					mMediaLibraryCategory = 11;
					mMediaLibraryPlaylistId = position;
					if (mMusicBySpecifiedArtist.get(mMediaLibraryPlaylistId) == null)
					{
						ArrayList<MediaPlaylistItem> item = new ArrayList<MediaPlaylistItem>();
						mMusicBySpecifiedArtist.put(mMediaLibraryPlaylistId, item);
						syncMediaPlaylistWithHost(65283, mMediaLibraryCategory, mMediaLibraryPlaylistId);	
					}
					else
						updateListView();
				}
				else if (mMediaLibraryCategory == 2)
				{
					Log.w("ninepin", "listViewAlbumList: Go to MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ALBUM");
					
					mMediaLibraryCategory = 12;
					mMediaLibraryPlaylistId = position;
					if (mMusicBySpecifiedAlbum.get(mMediaLibraryPlaylistId) == null)
					{
						ArrayList<MediaPlaylistItem> item = new ArrayList<MediaPlaylistItem>();
						mMusicBySpecifiedAlbum.put(mMediaLibraryPlaylistId, item);
						syncMediaPlaylistWithHost(65283, mMediaLibraryCategory, mMediaLibraryPlaylistId);	
					}
					else
						updateListView();
				}
				else if (mMediaLibraryCategory == 3)
				{
					Log.w("ninepin", "listViewAlbumList: Go to MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_GENRE");

					mMediaLibraryCategory = 13;
					mMediaLibraryPlaylistId = position;
					if (mMusicBySpecifiedGenre.get(mMediaLibraryPlaylistId) == null)
					{
						ArrayList<MediaPlaylistItem> item = new ArrayList<MediaPlaylistItem>();
						mMusicBySpecifiedGenre.put(mMediaLibraryPlaylistId, item);
						syncMediaPlaylistWithHost(65283, mMediaLibraryCategory, mMediaLibraryPlaylistId);	
					}
					else
						updateListView();
				}
			}
		});
		
 		// Runs after the listeners are set, so the lists and controls match the current mode right
 		// away.
 		updateListView();
		// Init media seek bar
		initMediaSeekBar();
		
		// Starts the media read thread whose reports come back as 65285 messages.
		m_PacketControl.setMediaReadThread(this, true);

    	
		// Space kept at the bottom: the navigation bar height, plus the banner height when a
		// banner is loaded. Each bottom control's top margin is reduced by it.
		int navHeight = mContext.getNavigationBarHeight();
		if (mContext.loadAdMobBanner())
			navHeight += mContext.getAdHeight();
		
    	// Margins are shifted only on first inflation; doing it again on a reused layout would
    	// move the controls up once more each time.
    	if (firstTimeAdded == true)
    	{
    		ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewCpLine);
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
    		params.topMargin -= navHeight;
    		imageView.setLayoutParams(params);
    		
    		TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
    		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) textView.getLayoutParams();
    		params1.topMargin -= navHeight;
    		textView.setLayoutParams(params1);
    		
    		SeekBar seekBar = (SeekBar) mContext.findViewById(R.id.seekBarMedia);
    		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
    		params2.topMargin -= navHeight;
    		seekBar.setLayoutParams(params2);
    		
    		TextView textView1 = (TextView) mContext.findViewById(R.id.textViewMediaName);
    		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) textView1.getLayoutParams();
    		params3.topMargin -= navHeight;
    		textView1.setLayoutParams(params3);    		
    		
    		TextView textView2 = (TextView) mContext.findViewById(R.id.textViewMediaVolumn);
    		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) textView2.getLayoutParams();
    		params4.topMargin -= navHeight;
    		textView2.setLayoutParams(params4);   
    		
    		TextView textView3 = (TextView) mContext.findViewById(R.id.textViewMediaVolumnHint);
    		RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) textView3.getLayoutParams();
    		params5.topMargin -= navHeight;
    		textView3.setLayoutParams(params5);		
    	}

		// Init volume wheel
		mMediaVolumeWheel = (TouchedRotaryWheelView) this.mContext.findViewById(R.id.volumeWheelMedia);
		((TouchedRotaryWheelView) this.mMediaVolumeWheel).setCallBackView(this);

    	if (firstTimeAdded == true)
    	{
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMediaVolumeWheel.getLayoutParams();
    		params.topMargin -= navHeight;
    		mMediaVolumeWheel.setLayoutParams(params);
    	}
    	
		TouchImageView touchImageView; 
		// init takes this view as the callback target, the widget's own id, a number and four
		// drawable ids.
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaPlay);
		touchImageView.init(this, R.id.imageViewMediaPlay, 1, R.drawable.btn_playpause_normal, R.drawable.btn_playpause_click, 0, 0);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
        	params.topMargin -= navHeight;
        	touchImageView.setLayoutParams(params);
	   	}
		
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaPrev);
		touchImageView.init(this, R.id.imageViewMediaPrev, 1, R.drawable.btn_playerswitch_prev_normal, R.drawable.btn_playerswitch_prev_click, 0, 0);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
        	params.topMargin -= navHeight;
        	touchImageView.setLayoutParams(params);
	   	}
		
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaNext);
		touchImageView.init(this, R.id.imageViewMediaNext, 1, R.drawable.btn_playerswitch_next_normal, R.drawable.btn_playerswitch_next_click, 0, 0);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
        	params.topMargin -= navHeight;
        	touchImageView.setLayoutParams(params);
	   	}
		
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaVolumeStatus);
		touchImageView.init(this, R.id.imageViewMediaVolumeStatus, 2, R.drawable.item_vol_max, R.drawable.item_vol_max, R.drawable.item_vol_mute, R.drawable.item_vol_mute);
		// The mute button shows state 2 while m_byMuteOn is non-zero, matching the host's last
		// mute report.
		touchImageView.setButtonState(m_byMuteOn==0 ? 0 : 2);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
        	params.topMargin -= navHeight;
			touchImageView.setLayoutParams(params);
	   	}
		
		mMediaShuffleModeObj = (TouchImageView) mContext.findViewById(R.id.imageViewMediaShuffleMode);
		// Shuffle and loop start with their "off" drawable. The drawable is the stored state:
		// onCtrlCallbackEvent reads it to choose a command, and only a host media-info report
		// changes it.
		mMediaShuffleModeObj.init(this, R.id.imageViewMediaShuffleMode, 1, R.drawable.btn_random_off, R.drawable.btn_random_off, 0, 0);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMediaShuffleModeObj.getLayoutParams();
	   		params.topMargin -= navHeight;
	   		mMediaShuffleModeObj.setLayoutParams(params);
	   	}

		mMediaLoopModeObj = (TouchImageView) mContext.findViewById(R.id.imageViewMediaLoopMode);
		mMediaLoopModeObj.init(this, R.id.imageViewMediaLoopMode, 1, R.drawable.btn_repeatall_off, R.drawable.btn_repeatall_off, 0, 0);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMediaLoopModeObj.getLayoutParams();
	   		params.topMargin -= navHeight;
	   		mMediaLoopModeObj.setLayoutParams(params);
	   	}
		
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaLibraryPathBack);
		touchImageView.init(this, R.id.imageViewMediaLibraryPathBack, 1, R.drawable.btn_pathback_normal, R.drawable.btn_pathback_click, 0, 0);
		
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpTouchpad);
		touchImageView.init(this, R.id.imageViewCpTouchpad, 5, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_on, 0);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
        	params.topMargin -= navHeight;
			touchImageView.setLayoutParams(params);
	   	}
		
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpPpt);
		touchImageView.init(this, R.id.imageViewCpPpt, 5, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_on, 0);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
	   		params.topMargin -= navHeight;
	   		touchImageView.setLayoutParams(params);
	   	}
		
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpMedia);
		touchImageView.init(this, R.id.imageViewCpMedia, 5, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_on, 0);
		touchImageView.setButtonState(2);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
        	params.topMargin -= navHeight;
        	touchImageView.setLayoutParams(params);
	   	}
		
		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpPowControl);
		touchImageView.init(this, R.id.imageViewCpPowControl, 5, R.drawable.btn_pcmode_off, R.drawable.btn_pcmode_off, R.drawable.btn_pcmode_on, 0);
		if (firstTimeAdded == true)
		{
	   		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchImageView.getLayoutParams();
        	params.topMargin -= navHeight;
        	touchImageView.setLayoutParams(params);
	   	}

		if (mPreservedBeforeInnerLayoutHeight == 0)
		{
			// Use the action bar height from the theme
			TypedValue tv = new TypedValue();
			// Read from android.R.attr.actionBarSize once. If the theme doesn't resolve it, the
			// value stays 0 and the spacer keeps its layout height.
			if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
				mPreservedBeforeInnerLayoutHeight = actionBarHeight;
			}
		}

		if (mPreservedBeforeInnerLayoutHeight != 0)
		{
			LinearLayout preserved = (LinearLayout) mContext.findViewById(R.id.preservedBeforeInnerLayout);
			RelativeLayout.LayoutParams paramsRelative = (RelativeLayout.LayoutParams) preserved.getLayoutParams();
			paramsRelative.height = mPreservedBeforeInnerLayoutHeight;
			preserved.setLayoutParams(paramsRelative);

			Log.w("ninepin", "initUnsaved: The height of preservedBeforeInnerLayout is " + paramsRelative.height);
		}
		
	}

   	@Override
	protected void onDraw(Canvas canvas)
	{
		// Fills the view's background and sets media as the activity's current mode on every
		// redraw.
		canvas.drawColor(Color.rgb(46, 56, 74));

		mContext.setCurrentMode(Globals.CTRL_MODE_MEDIA);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean redraw = false;
		
		// Consumes every touch by returning true, so touches on the bare view go no further; no
		// touch action is taken here.
		int action = event.getAction();
		int xPos = (int) event.getX(0);
		int yPos = (int) event.getY(0) + mContext.getStatusBarHeight() + mContext.getActionBarHeight();
		if (redraw == true)
			invalidate();
		
		return true;
	}
	
	public boolean prePacketProcess(int rid)
	{
		// Pauses the read thread without waiting before a control action. It always returns true,
		// so onCtrlCallbackEvent always dispatches.
		pauseMediaProgress(true, 3, false);
		
		return true;
	}
	
	public boolean postPacketProcess()
	{
		// Resumes the read thread paused by prePacketProcess (type 3, no wait).
		pauseMediaProgress(false, 3, false);
		
		return true;
	}
    
    @Override
	public void onCtrlCallbackEvent(int rid)
	{
		// Acts only while the activity's current mode is 3. It stops the volume activity, takes
		// the control lock (dropping the press if busy), pauses the read thread, acts on rid and
		// state, then resumes and releases. A mode switch skips the resume and leaves the read
		// thread paused for the next view; ids not found in the activity are ignored.
		CustomCtrlView obj = (CustomCtrlView) mContext.findViewById(rid);
		if (obj == null)
			return;
			
		int state = obj.getState();
		Message msgNext = new Message();
		boolean resumeMediaThread = true;
		boolean bReleaseControlLock = true;
		boolean bReleaseVolumeLock = false;
		
		int currentMode = mContext.getCurrentMode();
		if (currentMode == 3)
		{
			Log.w("ninepin", "onCtrlCallbackEvent: MediaView, rid = " + rid + ", state = " + state);
			stopVolumeThread();
			
			if (m_ControlLock.acquireAtomicLock() == false)
			{
				Log.w("Snow", "acquireAtomicLock: false");
				return;
			}
			
			if (prePacketProcess(rid) == true)			
			{
				if (rid == R.id.imageViewCpTouchpad)
				{
					if (state == 2)
					{
						resumeMediaThread = false;
						// postpone true sets the new mode at once and swaps the view later, after
						// this callback has finished with the current one.
						switchCtrlMode(1, true);
					}
				}
				else if (rid == R.id.imageViewCpPpt)
				{
					if (state == 2)
					{
						resumeMediaThread = false;
						switchCtrlMode(2, true);
					}
				}
				else if (rid == R.id.imageViewCpMedia)
				{
					// Already in media mode
				}
				else if (rid == R.id.imageViewCpPowControl)
				{
					if (state == 2)
					{
						resumeMediaThread = false;
						switchCtrlMode(11, true);
					}
				}
				else if (rid == R.id.volumeWheelMedia)
				{
					int volume = mMediaVolumeWheel.getVolume();
					Log.w("ninepin", "onCtrlCallbackEvent: volumeWheelMedia, state=" + state + ", volume=" + volume);
						
					// State 0 is the wheel's final value on release, and state 1 is a value while
					// dragging.
					if (state == 0)
						volumeWheelDrop(volume);
					else if (state == 1)
						volumeWheelDrag(volume);
				}
				else if (rid == R.id.imageViewMediaPlay)
				{
					if (state == 0)
					{
						m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 7);
					}
				}
				else if (rid == R.id.imageViewMediaPrev)
				{
					if (state == 0)
					{
						m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 13);
					}
				}
				else if (rid == R.id.imageViewMediaNext)
				{
					if (state == 0)
					{
						m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 14);
					}
				}
				else if (rid == R.id.imageViewMediaVolumeStatus)
				{
					Log.w("ninepin", "onCtrlCallbackEvent: imageViewMediaVolumeStatus, state=" + obj.getState());
					
					if (state == 2 || state == 0)
					{
						// The next two host volume/mute reports are ignored so the button isn't
						// set back by a report made before the toggle reached the host.
						mSkipNextVolumeSyncs = 2;
						setVolumeMute();
					}
				}
				else if (rid == R.id.imageViewMediaShuffleMode)
				{
					Log.w("ninepin", "onCtrlCallbackEvent: imageViewMediaShuffleMode, state=" + obj.getState());

					if (state == 1)
					{
						short control;
						// Toggles from the shown drawable: "off" sends 28, otherwise 29. The
						// drawable itself changes only when the host reports the new state.
						if (mMediaShuffleModeObj.getNormalRid() == R.drawable.btn_random_off)
							control = 28;
						else
							control = 29;

						m_PacketControl.setControlInfoPacket(this, (byte) 1, control);
					}
				}
				else if (rid == R.id.imageViewMediaLoopMode)
				{
					Log.w("ninepin", "onCtrlCallbackEvent: imageViewMediaLoopMode, state=" + obj.getState());

					if (state == 1)
					{
						short control;
						// Same pattern for repeat: "off" sends 26, otherwise 27.
						if (mMediaLoopModeObj.getNormalRid() == R.drawable.btn_repeatall_off)
							control = 26;
						else
							control = 27;

						m_PacketControl.setControlInfoPacket(this, (byte) 1, control);
					}
				}
				else if (rid == R.id.imageViewMediaLibraryPathBack)
				{
					if (state == 0)
					{
						Log.w("ninepin", "onCtrlCallbackEvent: imageViewMediaLibraryPathBack");
						// Goes up one level: the top-level categories go back to root 100, and
						// 10–13 go back to their parent list 0–3. At the root the value stays 100.
						if (mMediaLibraryCategory == 101 ||
							mMediaLibraryCategory == 0 ||
							mMediaLibraryCategory == 1 ||
							mMediaLibraryCategory == 2 ||
							mMediaLibraryCategory == 3 ||
							mMediaLibraryCategory == 14 ||
							mMediaLibraryCategory == 15)
							mMediaLibraryCategory = 100;
						else if (mMediaLibraryCategory == 10)
							mMediaLibraryCategory = 0;
						else if (mMediaLibraryCategory == 11)
							mMediaLibraryCategory = 1;
						else if (mMediaLibraryCategory == 12)
							mMediaLibraryCategory = 2;
						else if (mMediaLibraryCategory == 13)
							mMediaLibraryCategory = 3;	
						
						updateListView();
					}
 				}
			}
			
			if (resumeMediaThread == true)
				postPacketProcess();
			
			if (bReleaseVolumeLock == true)
				m_VolumeLock.releaseAtomicLock();
			
			if (bReleaseControlLock == true)
				m_ControlLock.releaseAtomicLock();			
		}		
	}
	
	/**
	 * Parses one "name<TAB>time" row of a playlist sync. Example: "Song\t00:03:25" gives name Song
	 * and time 03:25, and adds its seconds to mMediaTotalTime. With no tab the whole row is the
	 * name and the time stays "   00:00".
	 */
	private void addItemToMediaPlaylist(String data)
	{
		int index =0;
		
		String name = data;
		// A negative fromIndex is treated as 0, so the search starts at the beginning.
		index = data.indexOf('\t', -1);
		String time = "   00:00";		
		if (index != -1)
		{
			name = data.substring(0, index);	
			time = data.substring(index+1, data.length());
			mMediaTotalTime += Globals.StrTolongSec(time);
			// Drops a leading "00" hour field and its separator, so "00:03:25" becomes "03:25"
			// while "01:03:25" stays as is.
			if (time.substring(0, 2).equals("00"))
				time = time.substring(3);
		}
		// Picture rows show no duration.
		if (mMediaLibraryCategory == 15)
			time = "";
			
		int count = 0;
		// Rows go to mCurrentPlaylist for a type-9 sync, otherwise to the cache picked by the
		// current category and entry id. Each row is numbered from 1 by the list size before it is
		// added.
		if (mSyncCurrentPlaylist == true)
		{
	    	count = mCurrentPlaylist.size()+1;
	    	mCurrentPlaylist.add(new MediaPlaylistItem(Integer.toString(count), name, time));
		}
		else
		{
			ArrayList<MediaPlaylistItem> list = null;
			if (mMediaLibraryCategory == 10)
				list = mSpecifiedPlaylist.get(mMediaLibraryPlaylistId);
			else if (mMediaLibraryCategory == 11)
				list = mMusicBySpecifiedArtist.get(mMediaLibraryPlaylistId);
			else if (mMediaLibraryCategory == 12)
				list = mMusicBySpecifiedAlbum.get(mMediaLibraryPlaylistId);
			else if (mMediaLibraryCategory == 13)
				list = mMusicBySpecifiedGenre.get(mMediaLibraryPlaylistId);
			else if (mMediaLibraryCategory == 14)
				list = mAllVideo;
			else if (mMediaLibraryCategory == 15)
				list = mAllPictures;
			
			// A category with no cache (such as root) drops the row, and the progress text then
			// shows 0.
			if (list != null)
			{
		    	count = list.size()+1;
		    	MediaPlaylistItem item = new MediaPlaylistItem(Integer.toString(count), name, time);
		    	list.add(item);
		    	
		    	Log.w("ninepin", "addItemToMediaPlaylist: mMediaLibraryPlaylistId=" + mMediaLibraryPlaylistId + ", item=" + item.getName());
			}
		}
	    	
		mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC) + "(" + count + "/" + mMediaTotalItems + ")");
	}
    
    public void putImgHashItem(int key, ImageSpec spec)
	{ 
		// Registers the spec globally under key and creates this view's ImageObject for it,
		// replacing any earlier object with the same key.
		Globals.SPEC_INFO.put(key, spec); 
		ImageObject item = new ImageObject(this, key);
		mImgHash.put(key, item);		
	}
    
	public void updateCtrlPanel()
	{
		// Refreshes the Bluetooth service reference used by BT_send, for example after the
		// activity's service changes.
		m_BTservice = mContext.getBTservice();
	}

    /**
     * Switches the activity to the touchpad (1), slide (2), media (3) or power-control (11) view
     * after sending a tracking event. With postpone, the mode value is set at once and the view
     * change is deferred: cases 1–3 post to a new Handler on this thread, and case 11 goes through
     * runOnUiThread, which runs right away when already on the UI thread.
     */
    void switchCtrlMode(int number, boolean postpone)
    {
		switch (number)
		{
		case 1:
			mContext.trackerSendEventData("ControlPanel", "TouchPad Mode:Switch", "Click");
			if (postpone == false)
				mContext.setTouchpadView();
			else
			{
				mContext.setCurrentMode(Globals.CTRL_MODE_TOUCHPAD);
				new Handler().post(new Runnable()
				{
					public void run()
					{
						mContext.setTouchpadView();
					}
				});
			}
			break;
		case 2:
			mContext.trackerSendEventData("ControlPanel", "PPT Mode:Switch", "Click");
			if (postpone == false)
				mContext.setPptView();
			else
			{
				mContext.setCurrentMode(Globals.CTRL_MODE_PPT);
				new Handler().post(new Runnable()
				{
						public void run()
						{
							mContext.setPptView();
						}
				});
			}
			break;
		case 3:
			mContext.trackerSendEventData("ControlPanel", "Media Mode:Switch", "Click");
			if (postpone == false)
				mContext.setMediaView();
			else
			{
				mContext.setCurrentMode(Globals.CTRL_MODE_MEDIA);
				new Handler().post(new Runnable()
				{
						public void run()
						{
							mContext.setMediaView();
						}
				});
			}
			break;
		case 11:
			mContext.trackerSendEventData("ControlPanel", "PowerControl Mode:Switch", "Click");
			if (postpone == false)
				mContext.setPowerControlView();
			else
			{
				mContext.setCurrentMode(Globals.CTRL_MODE_POWCONTROL);
				mContext.runOnUiThread(new Runnable()
				{
						public void run()
						{
							mContext.setPowerControlView();
						}
				});
			}
			break;
		}
	}
    
    public void setMediaLoader(long position, long duration, long index)
	{
		// A negative value in any argument discards the whole report.
		if (position<0 || duration<0 || index<0)
			return;

		mMediaLoaderPos = position;
		mMediaLoaderDuration = duration;
		
		// In player mode, updates the seek bar, the two time texts and the title from the 1-based
		// index into mCurrentPlaylist.
		if (mMediaMode == 0)
		{
			Log.w("ninepin", "setMediaLoader: MEDIA_NORMAL_MODE");
			TextView textView;
			if (mMediaLoaderDuration > 0)
			{
				// Example: position 30 and duration 120 give d = 0.25 and seek progress 250.
				double d = (duration==0) ? 00 : (mMediaLoaderPos*1.0)/(mMediaLoaderDuration);
				setMediaSeekBar((int) (MEDIA_SEEK_BAR_MAX*d));
				Log.w("ninepin", "percentage = " + (int) (MEDIA_SEEK_BAR_MAX*d));
				
				TextView textView1 = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
				if (textView1 != null)
				{
					textView1.setText(Globals.longSecToStr(mMediaLoaderPos));
					textView = (TextView) mContext.findViewById(R.id.textViewMediaDuration);
					textView.setText(Globals.longSecToStr(mMediaLoaderDuration));
				}
			}
			else
			{
				// A duration of 0 disables the bar and shows the position in both time fields.
				setMediaSeekBar(-1);
				
				TextView textView1 = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
				if (textView1 != null)
				{
					textView1.setText(Globals.longSecToStr(mMediaLoaderPos));
					textView = (TextView) mContext.findViewById(R.id.textViewMediaDuration);
					textView.setText(Globals.longSecToStr(mMediaLoaderPos));				
				}
			}
							
			textView = (TextView) mContext.findViewById(R.id.textViewMediaName);
			if (textView != null)
			{
				// Index 0, or one past the end of the list, clears the title.
				if (mCurrentPlaylist.size()>0 && index>0 && (index-1)<mCurrentPlaylist.size())
				{
					Log.w("ninepin", "setMediaLoader: mCurrentPlaylist.size=" + mCurrentPlaylist.size() + ", index=" + index);

					MediaPlaylistItem mediaItem = mCurrentPlaylist.get((int)(index-1));
					// The text is set only when it changes. setSelected(true) lets a
					// marquee-ellipsized TextView scroll, and resetting the same text would
					// restart it.
					if (textView.getText().equals(mediaItem.getName()) == false)
					{
						textView.setText(mediaItem.getName());
						textView.setSelected(true);
					}
				}
				else
					textView.setText("");
			}
		}
		
		// In the current-playlist library view, the playing marker moves to the reported row
		// instead.
		if (mMediaMode == 1 && mMediaLibraryCategory == 101)
		{
			Log.w("ninepin", "setMediaLoader: MEDIA_LIBRARY_CURRENT_PLAYLIST");
			if (mCurrentPlaylist.size()>0 && index>0 && (index-1)<mCurrentPlaylist.size())
			{
				Log.w("ninepin", "setMediaLoader: mCurrentPlaylist.size=" + mCurrentPlaylist.size() + ", index=" + index);

				MediaPlaylistItem mediaItem = mCurrentPlaylist.get((int)(index-1));
	
				int nOldIndex = -1;		
				for (int i=0; i<mCurrentPlaylist.size(); i++)
				{
					MediaPlaylistItem obj = (MediaPlaylistItem) mCurrentPlaylist.get(i);
					if (obj.getPlayingStatus() == true)
					{
						nOldIndex = i;
						break;
					}
				}
	
				// The adapter is refreshed only when the playing row differs from the one marked
				// before.
				if ((int)(index-1) != nOldIndex)
				{
					Log.w("ninepin", "setMediaLoader: setPlayingStatus");
	
					if (nOldIndex != -1)
						mCurrentPlaylist.get(nOldIndex).setPlayingStatus(false);
					mediaItem.setPlayingStatus(true);
					mMediaPlaylistAdapter.setMode(mMediaLibraryCategory);
					mMediaPlaylistAdapter.notifyDataSetChanged();
				}
			}
		}
	}
    
    private void updateListView()
	{
		// Makes the widgets match mMediaMode and mMediaLibraryCategory, and only while the
		// activity is in media mode. Mode 0 shows the player controls. Mode 1 shows one of the
		// playlist, directories or album lists, refilled from its cache, and the path text names
		// the node.
		if (mContext.getCurrentMode() == Globals.CTRL_MODE_MEDIA)
		{			
			boolean showNormalUi = false, showPlaylist = false, showDirectories = false, showAlbumList = false;
			
			if (mMediaMode == 0)
				showNormalUi = true;
			else if (mMediaMode == 1)
			{
				if (mMediaLibraryCategory == 101 || 
						mMediaLibraryCategory == 10 ||
						mMediaLibraryCategory == 11 ||
						mMediaLibraryCategory == 12 ||
						mMediaLibraryCategory == 13 ||
						mMediaLibraryCategory == 14 ||
						mMediaLibraryCategory == 15)
				{
					Log.w("ninepin", "updateListView: Show plalylist ListView");
					showPlaylist = true;
				}
				else if (mMediaLibraryCategory == 100 ||
						mMediaLibraryCategory == 0)
				{
					Log.w("ninepin", "updateListView: Show directories ListView");
					showDirectories = true;
				}
				else if (mMediaLibraryCategory == 1 ||
						mMediaLibraryCategory == 2 ||
						mMediaLibraryCategory == 3)
				{
					Log.w("ninepin", "updateListView: Show album list ListView");
					showAlbumList = true;
				}	
			}	
			
			// Player controls and the mode-switch row share one visibility, the opposite of the
			// library frame set below.
			int visibility = showNormalUi ? View.VISIBLE : View.GONE;
			TouchImageView touchImageView;
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaPlay);
			touchImageView.setVisibility(visibility);
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaPrev);
			touchImageView.setVisibility(visibility);
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaNext);
			touchImageView.setVisibility(visibility);
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaVolumeStatus);
			touchImageView.setVisibility(visibility);
			
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaShuffleMode);
			touchImageView.setVisibility(visibility);
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaLoopMode);
			touchImageView.setVisibility(visibility);
			
			TextView textView;
			textView = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
			textView.setVisibility(visibility);
			textView = (TextView) mContext.findViewById(R.id.textViewMediaDuration);
			textView.setVisibility(visibility);
			textView = (TextView) mContext.findViewById(R.id.textViewMediaName);
			textView.setVisibility(visibility);
			
			SeekBar seekBar = (SeekBar) mContext.findViewById(R.id.seekBarMedia);
			seekBar.setVisibility(visibility);
			
			if (mMediaVolumeWheel != null)
				mMediaVolumeWheel.setVisibility(visibility);
			
			textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumn);
			textView.setVisibility(visibility);
			
			
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpTouchpad);
			touchImageView.setVisibility(visibility);
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpPpt);
			touchImageView.setVisibility(visibility);					
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpMedia);
			touchImageView.setVisibility(visibility);
			touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpPowControl);
			touchImageView.setVisibility(visibility);			
			ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewCpLine);
			imageView.setVisibility(visibility);
			
			visibility = showNormalUi ? View.GONE : View.VISIBLE;		
			RelativeLayout relativeLayout = (RelativeLayout) mContext.findViewById(R.id.mediaLibraryPathInnerLayout);
			relativeLayout.setVisibility(visibility);
			relativeLayout = (RelativeLayout) mContext.findViewById(R.id.mediaLibraryActionBarBg);
			relativeLayout.setVisibility(visibility);
			
			LinearLayout linearLayout = (LinearLayout) mContext.findViewById(R.id.listViewMediaLibraryUpperBound);
			linearLayout.setVisibility(visibility);
			linearLayout = (LinearLayout) mContext.findViewById(R.id.listViewMediaLibraryDirectoriesLowerBound);
			// The lower bounds use INVISIBLE rather than GONE, so each keeps its space in the
			// layout while hidden.
			linearLayout.setVisibility(showDirectories ? View.VISIBLE : View.INVISIBLE);
			linearLayout = (LinearLayout) mContext.findViewById(R.id.listViewMediaLibraryPlaylistLowerBound);
			linearLayout.setVisibility(showPlaylist ? View.VISIBLE : View.INVISIBLE);
			linearLayout = (LinearLayout) mContext.findViewById(R.id.listViewMediaLibraryAlbumListLowerBound);
			linearLayout.setVisibility(showAlbumList ? View.VISIBLE : View.INVISIBLE);

			TextView textView4 = (TextView) mContext.findViewById(R.id.textViewMediaLibraryPath);
			if (mMediaLibraryCategory == 100)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH));
			}
			else if (mMediaLibraryCategory == 101)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + mContext.getString(R.string.MEDIA_DIR_CURRENT));
			}
			else if (mMediaLibraryCategory == 0)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + mContext.getString(R.string.MEDIA_DIR_ALL));
			}
			else if (mMediaLibraryCategory == 1)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + mContext.getString(R.string.MEDIA_DIR_ARTIST));
			}
			else if (mMediaLibraryCategory == 2)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + mContext.getString(R.string.MEDIA_DIR_ALBUM));
			}
			else if (mMediaLibraryCategory == 3)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + mContext.getString(R.string.MEDIA_DIR_GENRE));
			}
			else if (mMediaLibraryCategory == 10)
			{
				// Categories 10–13 read the parent list at mMediaLibraryPlaylistId, so that list
				// must still hold the entry; clearing the caches therefore also resets the
				// category to root.
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + 
										   mContext.getString(R.string.MEDIA_DIR_ALL) + "/" +
										   mAllPlaylists.get(mMediaLibraryPlaylistId).getName());
			}
			else if (mMediaLibraryCategory == 11)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + 
										   mContext.getString(R.string.MEDIA_DIR_ARTIST) + "/" +
										   mMusicByArtist.get(mMediaLibraryPlaylistId).getName());
			}
			else if (mMediaLibraryCategory == 12)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + 
										   mContext.getString(R.string.MEDIA_DIR_ALBUM) + "/" +
										   mMusicByAlbum.get(mMediaLibraryPlaylistId).getName());
			}
			else if (mMediaLibraryCategory == 13)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + 
										   mContext.getString(R.string.MEDIA_DIR_GENRE) + "/" +
										   mMusicByGenre.get(mMediaLibraryPlaylistId).getName());
			}
			else if (mMediaLibraryCategory == 14)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + mContext.getString(R.string.MEDIA_DIR_VIDEO));
			}
			else if (mMediaLibraryCategory == 15)
			{
				textView4.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/" + mContext.getString(R.string.MEDIA_DIR_PICTURES));
			}

			visibility = showPlaylist ? View.VISIBLE : View.GONE;			
			ListView listViewPlaylist = (ListView) mContext.findViewById(R.id.listViewMediaPlaylist);
			listViewPlaylist.setVisibility(visibility);
			if (showPlaylist)
			{
				// The adapter list is rebuilt from the cache each time, so the cache is what gets
				// edited and this list only mirrors it.
				mMediaPlaylist.clear();
				if (mMediaLibraryCategory == 101)
				{
					mMediaPlaylist.addAll(mCurrentPlaylist);
				}
				else if (mMediaLibraryCategory == 10)
				{
					mMediaPlaylist.addAll(mSpecifiedPlaylist.get(mMediaLibraryPlaylistId));
				}
				else if (mMediaLibraryCategory == 11)
				{
					mMediaPlaylist.addAll(mMusicBySpecifiedArtist.get(mMediaLibraryPlaylistId));
				}
				else if (mMediaLibraryCategory == 12)
				{
					mMediaPlaylist.addAll(mMusicBySpecifiedAlbum.get(mMediaLibraryPlaylistId));
				}	
				else if (mMediaLibraryCategory == 13)
				{
					mMediaPlaylist.addAll(mMusicBySpecifiedGenre.get(mMediaLibraryPlaylistId));
				}	
				else if (mMediaLibraryCategory == 14)
				{
					mMediaPlaylist.addAll(mAllVideo);
				}	
				else if (mMediaLibraryCategory == 15)
				{
					mMediaPlaylist.addAll(mAllPictures);
				}	
				Log.w("ninepin", "updateListView: mMediaPlaylist.size=" + mMediaPlaylist.size());
				
				mMediaPlaylistAdapter.setMode(mMediaLibraryCategory);
				mMediaPlaylistAdapter.notifyDataSetChanged();
				
				// The list scrolls to the top only when a different list or entry is entered;
				// returning to the same one keeps its scroll position.
				if (mLastEnteredPlaylist != mMediaLibraryCategory || mLastEnteredPlaylistId != mMediaLibraryPlaylistId)
				{
					mLastEnteredPlaylist = mMediaLibraryCategory;
					mLastEnteredPlaylistId = mMediaLibraryPlaylistId;
					listViewPlaylist.setSelection(0);
				}
			}
			
			textView4 = (TextView) mContext.findViewById(R.id.textViewMediaPlaylistHint);
			// The empty-playlist hint shows only for an empty current playlist in the library.
			if (mMediaMode == 1 &&
				mMediaLibraryCategory == 101 &&
				mCurrentPlaylist.size() == 0)
			{
				textView4.setVisibility(View.VISIBLE);
			}
			else
				textView4.setVisibility(View.INVISIBLE);			
			
			visibility = showDirectories ? View.VISIBLE : View.GONE;
			ListView listViewDirectories = (ListView) mContext.findViewById(R.id.listViewMediaDirectories);
			listViewDirectories.setVisibility(visibility);
			if (showDirectories)
			{
				mMediaDirectories.clear();
				if (mMediaLibraryCategory == 100)
				{
					// The same adapter shows the root entries or the playlist names, and
					// setIsPlaylist tells it which.
					mMediaDirectoriesAdapter.setIsPlaylist(false);
					mMediaDirectories.addAll(mMediaLibraryRoot);
				}
				else if (mMediaLibraryCategory == 0)
				{
					mMediaDirectoriesAdapter.setIsPlaylist(true);
					mMediaDirectories.addAll(mAllPlaylists);
				}	
				Log.w("ninepin", "updateListView: mMediaDirectories.size=" + mMediaDirectories.size());

				mMediaDirectoriesAdapter.notifyDataSetChanged();
			}			
			
			visibility = showAlbumList ? View.VISIBLE : View.GONE;
			ListView listViewAlbumList = (ListView) mContext.findViewById(R.id.listViewMediaAlbumList);
			listViewAlbumList.setVisibility(visibility);
			if (showAlbumList)
			{
				mMediaAlbumList.clear();
				if (mMediaLibraryCategory == 1)
				{
					mMediaAlbumList.addAll(mMusicByArtist);
				}
				else if (mMediaLibraryCategory == 2)
				{
					mMediaAlbumList.addAll(mMusicByAlbum);
				}
				else if (mMediaLibraryCategory == 3)
				{
					mMediaAlbumList.addAll(mMusicByGenre);
				}	
				Log.w("ninepin", "updateListView: mMediaAlbumList.size=" + mMediaAlbumList.size());

				mMediaAlbumListAdapter.setType(mMediaLibraryCategory);
				mMediaAlbumListAdapter.notifyDataSetChanged();
				
				if (mLastEnteredAlbumList != mMediaLibraryCategory || mLastEnteredAlbumListId != mMediaLibraryPlaylistId)
				{
					mLastEnteredAlbumList = mMediaLibraryCategory;
					mLastEnteredAlbumListId = mMediaLibraryPlaylistId;
					listViewAlbumList.setSelection(0);
				}
			}
		}
	}

    public void updateDrawView()
	{
        invalidate();  
    }

    public void BT_send(byte[] data)
	{
		// Hands raw bytes to the Bluetooth service captured at attach time or by updateCtrlPanel.
		m_BTservice.BT_send(data);
	}

	public void onRequestReceived(int request, int result, Intent intent)
	{

	}
    
    public void onBackPressed()
	{
		// In player mode, stops the media read thread and switches straight to the touchpad view;
		// in library mode, goes back to the player controls. It is ignored while the control lock
		// is held.
		stopVolumeThread();
		
 		if (m_ControlLock.acquireAtomicLock() == false)
			return;

		if (mMediaMode == 0)
		{
			m_PacketControl.setMediaReadThread(this, false);
			switchCtrlMode(1, false);
		}
		else if (mMediaMode == 1)	
		{
			backToNormalMode();
		}
		
		m_ControlLock.releaseAtomicLock();
	}
    
	public boolean pauseMediaProgress(boolean pause, int type, boolean wait)
    {
		boolean bRet = false;
		// Returns false until onAttachedToWindow has created the control helper. Callers pair each
		// pause with a resume of the same type: 3 for control actions and syncs, 14 for
		// current-playlist resyncs.
		if (m_PacketControl != null)
			bRet = m_PacketControl.pauseMediaReadThread(pause, type, wait);
		
		return bRet;
    }
    
	public boolean pauseMediaProgress(boolean pause, int type)
    {
		boolean bRet = false;
		// Same as above without waiting for the read thread.
		if (m_PacketControl != null)
			bRet = m_PacketControl.pauseMediaReadThread(pause, type, false);
		
		return bRet;
    }	
	
	public void setMediaReadThread(boolean start)
	{
		if (m_PacketControl != null)
			m_PacketControl.setMediaReadThread(this, start);
	}
	
    public void syncMediaPlaylistWithHost(int msg, int type, int playlistID)
	{
    	// Pauses the read thread (waiting) and queues a 65283 request. The end message 65281
    	// releases that pause; if pausing fails, nothing is queued.
    	if (pauseMediaProgress(true, 3, true) == true)
    		ProcessHandler.sendMessage(Message.obtain(ProcessHandler, msg, type, playlistID));    		
    }
    
    public void syncMediaPlaylistDirty(int msg, int type, int playlistID)
	{
    	// Resyncs at once when the current playlist is visible (player mode, or library on
    	// category 101); otherwise it only marks it pending.
    	if (mMediaMode == 0 || 
    		(mMediaMode == 1 && 
    		 mMediaLibraryCategory == 101))
    	{
			Log.w("ninepin", "syncMediaPlaylistDirty: Process dirty pending for current playlist now");

			// Process dirty pending for current playlist now...
			mIsCurrentPlaylistDirty = false;
			// Pause type 14 is released by the sync's end message 65281 or by a playlist-clear
			// message 65284.
			if (pauseMediaProgress(true, 14) == true)
				ProcessHandler.sendMessage(Message.obtain(ProcessHandler, msg, type, playlistID));
    	}
    	else
    	{
    		Log.w("ninepin", "syncMediaPlaylistDirty: Dirty pending for current playlist");

    		mIsCurrentPlaylistDirty = true;
    	}
    }
        
    public void syncMediaDirWithHost(int type, boolean getCover)
	{
    	// The wait dialog is shown before pausing, so it covers the whole fetch until the end
    	// event 65291 dismisses it.
    	mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC));
    	mPleaseWaitDlg.show();
    	if (pauseMediaProgress(true, 3, true) == true)
    		m_PacketMediaSyncDir.setMediaSyncDirThread(mThis, (byte) type, getCover, (short) 0, (short) -1);
    }
    
    public void dismissWaitDlg()
	{
    	// Safe to call with no dialog or a hidden one.
    	if(mPleaseWaitDlg != null && mPleaseWaitDlg.isShowing())
    		mPleaseWaitDlg.dismiss();
    }
    
    public void sendMessage(Message msg, long delay)
	{
		// Messages go through ProcessHandler so the UI changes run on the view's thread.
		ProcessHandler.sendMessageDelayed(msg, delay);
	}
	
	public void sendMessage(Message msg)
	{
		sendMessage(msg, 0);
	}

	/**
	 * Created on the thread that constructs the view, so messages from packet threads are handled
	 * there one at a time. The what codes are 0 redraw, 65280–65283 playlist sync, 65284 playlist
	 * cleared, 65285 media info, 65287 directory sync, 65292 plug-in disabled and 16776960 menu
	 * item.
	 */
	private Handler ProcessHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.w("@@@ Snow", "HandleMessage: " + msg.what);	
	        Bundle bundle;
	        
			super.handleMessage(msg);

	        int what = msg.what;
	        int arg1 = msg.arg1;
	        int arg2 = msg.arg2;

	        switch (what) 
            {
            case 0:	// redraw
            	updateDrawView();
            	break;
				
            case 65280:	// playlist sync started
            	Log.w("ninepin", "MSG_SYNC_PLAYLIST_START: total = " + arg1);
            	
            	// Clear current playlist
            	if (mSyncCurrentPlaylist == true)
            		mCurrentPlaylist.clear();
            			
		    	mMediaTotalItems = arg1;	 
		    	mMediaTotalTime = 0;
		    	
		    	mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC) + "(0/" + mMediaTotalItems + ")");
            	break;           
	        case 65282:	// playlist item received
	            bundle = msg.getData();  
	            String str = bundle.getString("song");
	            Log.w("ninepin", "MSG_SYNC_PLAYLIST_PROCESS: " + str);	      	    
	             
	            addItemToMediaPlaylist(str);
	        	break;
	        case 65281:	// playlist sync finished
	        	Log.w("ninepin", "MSG_SYNC_PLAYLIST_END");
	        	
				// In library mode, a current-playlist sync notifies the adapter only when category
				// 101 is on screen, while other syncs redraw through updateListView.
				if (mMediaMode == 1)
				{
					if (mSyncCurrentPlaylist == true)
					{
						mMediaPlaylist.clear();
						mMediaPlaylist.addAll(mCurrentPlaylist);
						
				    	if (mMediaLibraryCategory == 101)
				    	{
				    		mMediaPlaylistAdapter.setMode(mMediaLibraryCategory);
							mMediaPlaylistAdapter.notifyDataSetChanged();
							
							TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaPlaylistHint);
							textView.setVisibility(mCurrentPlaylist.size()==0 ? View.VISIBLE : View.INVISIBLE);
				    	}
					}
					else
						updateListView();
				}
				// Resumes both pause types, releases the control lock taken at 65283 and closes
				// the dialog, ending the sync started there.
				pauseMediaProgress(false, 3);
				pauseMediaProgress(false, 14);				

				m_ControlLock.releaseAtomicLock();
				mPleaseWaitDlg.dismiss();
	        	break;	        	
	        case 65283:	// start a playlist sync with the host
	        	// Takes the control lock and holds it until 65281, so other controls are ignored
	        	// while rows arrive. If the lock is busy, the request is dropped.
	        	if (m_ControlLock.acquireAtomicLock())
	        	{
	        		mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC));
	        		mPleaseWaitDlg.show();
	        		// Type 9 marks a current-playlist sync, which decides where
	        		// addItemToMediaPlaylist puts the rows.
	        		mSyncCurrentPlaylist = (arg1 == 9);
	        		m_PacketSyncPlaylist.setSyncPlaylistThread(mThis, (byte) arg1, (short) arg2, (short) 0, (short) -1);
	        	}
	        	break;
	        case 65284:	// playlist cleared
	        {
				TextView textView;
				textView = (TextView) mContext.findViewById(R.id.textViewMediaName);
				if (textView != null)
				{
					if (textView.getText().equals("") == false)
						textView.setText("");
				}
				
				if (m_MediaSeekBar != null)
				{
					if (m_MediaSeekBar.getProgress() != 0)
						setMediaSeekBar(0);
				}
				
				textView = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
				if (textView != null)
				{				
					if (textView.getText().equals("") == false)
						textView.setText("");
				}
				
				textView = (TextView) mContext.findViewById(R.id.textViewMediaDuration);
				if (textView != null)
				{
					if (textView.getText().equals("") == false)
						textView.setText("");
				}
				
				Log.w("ninepin", "MSG_CLEAR_PLAYLIST: clearMediaLibraryCache");
				clearMediaLibraryCache();
				
				if (mMediaLibraryCategory != 100)
				{
					mMediaLibraryCategory = 100;
					updateListView();
				}
				
				pauseMediaProgress(false, 14);				
	        	break;
	        }
	        case 65285:	// media info from the host
	        	Bundle data = msg.getData();
	        	m_iDirtyFlag = data.getInt("dirty");
	        	Log.w("ninepin", "MSG_MEDIA_INFO: " + "MSG_POS=" + data.getInt("pos") + ", MSG_DIR=" + m_iDirtyFlag);
	        	
	        	// The position is applied unless the user is dragging the seek bar or the host
	        	// reports dirty 2.
	        	if (m_bMediaSeekBarFromUser == false &&
	        		m_iDirtyFlag != 2)
	            	setMediaLoader(data.getInt("pos"), data.getInt("duration"), data.getInt("index"));
	        	
	        	// Volume and mute are applied only once mSkipNextVolumeSyncs has counted down.
	        	// Each skipped report takes 1 off, so after a local change 2 reports are ignored.
	        	if (mSkipNextVolumeSyncs <= 0)
	        	{
		        	// Volume Status sync
		    		int volume = data.getInt("volume");
		    		int nVolume = mMediaVolumeWheel.getVolume();
		    		
		    		if (nVolume != volume && mMediaVolumeWheel != null)
		    		{
		    			mMediaVolume = data.getInt("volume");
		    			mMediaVolumeWheel.resetVolume(mMediaVolume);
		    			mMediaVolumeWheel.invalidate();
		    		}
		    		
		    		m_byMuteOn = data.getByte("mute");
		    		TouchImageView touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaVolumeStatus);
		    		if (touchImageView != null)
		    			touchImageView.setButtonState(m_byMuteOn==0 ? 0 : 2);
	        	}
	        	else
	        		mSkipNextVolumeSyncs --;
	        	
	    		// Player status sync
	       		byte byLoopOn = (byte) (mMediaLoopModeObj.getNormalRid()== R.drawable.btn_repeatall_off ? 0 : 1);
	       		byte byShuffleOn  = (byte) (mMediaShuffleModeObj.getNormalRid() == R.drawable.btn_random_off ? 0 : 1);
	       		
	    		Log.w("ninepin", "MSG_MEDIA_INFO: byLoopOn=" + byLoopOn + ", byShuffleOn=" + byShuffleOn);

	    		if (byLoopOn!=data.getByte("loop") || byShuffleOn!=data.getByte("shuffle"))
	    		{
	    			Log.w("ninepin", "MSG_MEDIA_INFO: player status changed!");

	    			int rid = (data.getByte("loop")==0) ? R.drawable.btn_repeatall_off : R.drawable.btn_repeatall_on;
	    			mMediaLoopModeObj.setNormalRid(rid);
	    			mMediaLoopModeObj.setClickRid(rid);
	    			mMediaLoopModeObj.setButtonState(0);
	    			
	    			rid = (data.getByte("shuffle")==0) ? R.drawable.btn_random_off : R.drawable.btn_random_on;
	    			mMediaShuffleModeObj.setNormalRid(rid);
	    			mMediaShuffleModeObj.setClickRid(rid);
	    			mMediaShuffleModeObj.setButtonState(0);
	    		}
	        	break;
            case 65287:	// directory sync events
            	processMediaSyncDir(msg);
            	break;
            case 65292:	// media player plug-in disabled
            	// Asks whether to enable the media player plug-in; YES sends the enable command.
            	enablePluginDialog();
            	break;
            case 16776960:	// menu item selected
            	// Menu selections posted as messages reach processMenuItem with the item id in
            	// arg1.
            	processMenuItem(arg1);
            	break;
	        }
        }
	};  
	
	public void setMediaSeekBar(int progress)
	{
		// Non-negative progress updates the bar unless the user is dragging; -1 disables it and
		// puts it at 0. Other negative values change nothing.
		if (m_MediaSeekBar != null && m_bMediaSeekBarFromUser == false && progress >= 0)
		{
			Log.w("ninepin", "setMediaSeekBar(), progress = " + progress);
			m_MediaSeekBar.setEnabled(true);
			m_MediaSeekBar.setProgress(progress);
		}
		else if (progress == -1)
		{
			m_MediaSeekBar.setEnabled(false);
			m_MediaSeekBar.setProgress(0);
		}
	}
	
	public void initMediaSeekBar()
	{
		// Binds the seek bar on each initUnsaved call. Dragging pauses the read thread, and
		// releasing sends the new position as control 15.
		m_MediaSeekBar = (SeekBar) mContext.findViewById(R.id.seekBarMedia);
		m_MediaSeekBar.setMax(MEDIA_SEEK_BAR_MAX);
		m_MediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Log.w("ninepin", "initMediaSeekBar(), onProgressChanged(): " + progress + ", fromUser = " + fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				Log.w("ninepin", "initMediaSeekBar(), onStartTrackingTouch()");
				m_bMediaSeekBarFromUser = true;
				if(m_bMediaSeekBarFromUser)
					pauseMediaProgress(true, 3);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				Log.w("ninepin", "initMediaSeekBar(), onStopTrackingTouch(): " + seekBar.getProgress());

				// Send "Seek to..(sec)" to Host			
				int setPos = (int) Math.ceil(m_PacketControl.getMediaDuration()*(seekBar.getProgress()/(float)MEDIA_SEEK_BAR_MAX) + 0.5);
				// If the lock is busy the seek is dropped, but the read thread still resumes and
				// the drag flag is cleared.
				if (m_ControlLock.acquireAtomicLock())
				{
					m_PacketControl.setControlInfoPacket(mThis, (byte) 1, (short) 15, setPos);
					m_ControlLock.releaseAtomicLock();
				}
				pauseMediaProgress(false, 3);	
				
				m_bMediaSeekBarFromUser = false;
			}
		});
	}
	
	/**
	 * @return the mMediaMode
	 */
	public int getMediaMode()
	{
		return mMediaMode;
	}
	
	public void resetParameters()
	{
		// Returns the view to its start state. With mMediaLayout null, the next initUnsaved
		// inflates a fresh layout and runs the first-time setup again; the root entries are
		// cleared because that setup adds them again.
		mMediaMode = 0;
		mMediaLibraryCategory = 100;
		mMediaLayout = null;
		mMediaVolume = -1;
		mMediaLibraryRoot.clear();
		
		clearMediaLibraryCache();
		
		if (m_PacketControl != null)
			m_PacketControl.pauseThreadByPlaylist(false);
	}
	
	void clearMediaLibraryCache()
	{
		// New maps and null lists make every library node fetch again on its next visit.
		mSpecifiedPlaylist = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
		mMusicBySpecifiedArtist = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
		mMusicBySpecifiedAlbum = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
		mMusicBySpecifiedGenre = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
		mAllVideo = null;
		mAllPictures = null;
		mAllPlaylists = null;
		mMusicByArtist = null;
		mMusicByAlbum = null;
		mMusicByGenre = null;
	}
	
	public void stopVolumeThread()
	{				
		// Sends control 10 with false. It needs m_PacketControl, so it can only be used after
		// onAttachedToWindow.
		m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 10, false);
	}
	
	public void enableMediaPlugin()
	{
		// Sends control 30, then clears the playlist-related pause held in the control helper.
		if (pauseMediaProgress(true, 3, true) == true)
			m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 30);
		pauseMediaProgress(false, 3);
		m_PacketControl.pauseThreadByPlaylist(false);
	}
	
	public void enablePluginDialog()
	{
		// Not cancelable: the user must choose. YES, on the negative button, calls
		// enableMediaPlugin, and NO does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == Lbtn)
				{
					enableMediaPlugin();
				}
				else if (which == Rbtn)
				{
				}
			}
		};
		
		builder.setTitle(MediaView.DLG_TITLE);
		builder.setMessage(MediaView.DLG_MSG);
	    builder.setPositiveButton(MediaView.DLG_R_BTN, OkClick);
	    builder.setNegativeButton(MediaView.DLG_L_BTN, OkClick);
	    Dialog dialog = builder.create();
	    dialog.setCancelable(false);
	    dialog.show();
	}
	
	@SuppressLint("NewApi")
	public void addActionButton(MenuItem item, int iconRes)
	{
		// Icons are always shown in the action bar rather than in the overflow menu.
		item.setIcon(iconRes);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@SuppressLint("NewApi")
	public void drawMenuItem(Menu menu)
	{		
		// Player mode adds three action buttons with ids 7, 6 and 5, which processMenuItem
		// handles. Library mode turns on the up arrow instead, whose android.R.id.home press
		// returns to player mode.
		mContext.drawCommonMenuItem(menu);
		
		if (mMediaMode == 0)
		{
			addActionButton(menu.add(1, 7, Menu.NONE, R.string.MEDIA_MENU_LAUNCH), R.drawable.icon_actionbar_mediaplayer);
			addActionButton(menu.add(1, 6, Menu.NONE, R.string.MEDIA_MENU_FULLSCREEN),R.drawable.icon_actionbar_fscn);
			addActionButton(menu.add(1, 5, Menu.NONE, R.string.MEDIA_MENU_PLAYLIST),R.drawable.icon_actionbar_playlist);
		}
		else
		{			
			mContext.getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			mContext.getActionBar().setDisplayHomeAsUpEnabled(true);
			mContext.getActionBar().setIcon(R.drawable.icon_actionbar_controlrim);
			mContext.getActionBar().setTitle(R.string.MEDIA_ACTIONBAR_TITLE);
		}		
	}
	
	public void backToNormalMode()
	{
		// Shows the player controls, rebuilds the menu, and runs any current-playlist resync left
		// pending while the library was open.
		mMediaMode = 0;
		updateListView();
		
		mContext.updateActionBarMenu();
		
		// Process dirty pending for current playlist now...
		if (mIsCurrentPlaylistDirty == true)
		{
			syncMediaPlaylistDirty(65283, 9, 0);
		}		
	}
	
	public void setVolume(int volume)
	{
		// Control 17 carries the new volume; it is sent only if the read thread could be paused.
		if (pauseMediaProgress(true, 3) == true)
			m_PacketControl.setControlInfoPacket(mThis, (byte) 1, (short) 17, volume);
		pauseMediaProgress(false, 3);
	}
	
	public void setVolumeMute()
	{
		// Sends the mute toggle (control 31) whether or not the pause succeeded.
		pauseMediaProgress(true, 3);
		m_PacketControl.setControlInfoPacket(mThis, (byte) 1, (short) 31);
		pauseMediaProgress(false, 3);	
	}
	
	public void syncMediaDialog()
	{
		// Only informs the user, and its OK button does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == Lbtn)
				{
				}
			}
		};

		builder.setTitle(R.string.MEDIA_DIALOG_TITLE);
		builder.setMessage(R.string.MEDIA_DIALOG_MSG);
		builder.setNegativeButton(R.string.BTN_OK, OkClick);
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/** Description: Process Key on normal and MediaView
	 * RETURN VALUE
	 * 		true :	Key processed
	 * 		false:	Not handled, pass it to next layer
	*/
	public boolean processKeyEvent(KeyEvent event)
	{
		// Volume keys change the volume by 1 within 0–100 on key down and restore the play button
		// on key up. In library mode they are still reported as handled (true) with no action.
		// With no known volume (-1), up gives 0 and down does nothing.
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		boolean ret = true;
		TextView textView;
		TouchImageView touchImageView; 

		touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaPlay);
		int volume = mMediaVolume;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (this.mMediaMode!=1)	// Expanded mode does not accept hard volume key
			{
				if (action == KeyEvent.ACTION_DOWN)
				{
					if (m_ControlLock.acquireAtomicLock())
					{
						if (volume < 100)
						{
							volume ++;
			
							// Same path as dragging the wheel: it sends the value and unmutes if
							// needed, and the wheel is then redrawn to match.
							volumeWheelDrag(volume);
							mMediaVolumeWheel.resetVolume(volume);
							mMediaVolumeWheel.invalidate();
						}
						m_ControlLock.releaseAtomicLock();
					}
				}
				else
				{
					// Key up ends the volume gesture, bringing back the play button that
					// volumeWheelDrag hid.
					touchImageView.setVisibility(View.VISIBLE);
					textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumnHint);
					textView.setVisibility(View.INVISIBLE);
				}			
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (this.mMediaMode!=1)	// Expanded mode does not accept hard volume key
			{			
				if (action == KeyEvent.ACTION_DOWN)
				{
					if (m_ControlLock.acquireAtomicLock())
					{
						if (volume > 0)
						{
							volume --;
					
							volumeWheelDrag(volume);
							mMediaVolumeWheel.resetVolume(volume);
							mMediaVolumeWheel.invalidate();
						}
						m_ControlLock.releaseAtomicLock();
					}
				}
				else
				{
					touchImageView.setVisibility(View.VISIBLE);
					textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumnHint);
					textView.setVisibility(View.INVISIBLE);
				}			
			}
			break;
		default:
			ret = false;
		}
		
		return ret;
	}
	
	public void setLastTimeOnPptView(long milli)
	{
		// Stores a time in milliseconds given by the caller; nothing in this view reads it.
		lastTimeOnPptView = milli;
	}
	
	public void volumeWheelDrop(int volume)
	{
		// Final value of a wheel gesture: restores the play button, hides the hint and always
		// sends the volume, then ignores the next two host volume reports.
		TouchImageView touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaPlay);
		touchImageView.setVisibility(View.VISIBLE);
		
		TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumnHint);
		textView.setVisibility(View.INVISIBLE);
					
		mMediaVolume = volume;
		mSkipNextVolumeSyncs = 2;
		setVolume(mMediaVolume);		
	}
	
	public void volumeWheelDrag(int volume)
	{
		// Runs during a gesture, with the hint shown in place of the play button. Only a changed
		// value is sent. A muted state is cleared first by sending the mute toggle, so moving the
		// wheel unmutes.
		TouchImageView touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaPlay);
		touchImageView.setVisibility(View.INVISIBLE);
			
		TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumnHint);
		textView.setVisibility(View.VISIBLE);
		
		Log.w("ninepin", "volumeWheelDrag(), volume = " + volume);
		
		if (volume != mMediaVolume)
		{
			if (m_byMuteOn != 0)
			{
				Log.w("ninepin", "onCtrlCallbackEvent: volumeWheelMedia, Dismiss mute status automatically");
				m_byMuteOn = 0;
				touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaVolumeStatus);
				touchImageView.setButtonState(0);

				// Ignore the next two volume/mute syncs from the host
				mSkipNextVolumeSyncs = 2;
				setVolumeMute();
			}
	
			textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumn);
			// Shows the number beside the wheel before sending it, so the display doesn't wait for
			// the host.
			textView.setText(Integer.toString(volume));
			mMediaVolume = volume;
			mSkipNextVolumeSyncs = 2;
			setVolume(mMediaVolume);
		}
	}
}
