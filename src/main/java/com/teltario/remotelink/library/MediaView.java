/*
 * Drives the media-control screen of a remote-control client: it shows play, seek, volume, shuffle
 * and loop controls in normal mode (mMediaMode 0) and a browsable media library in library mode
 * (mMediaMode 1), and sends each user action to the host through AsusPacket objects. Worker packet
 * threads report back by posting Messages to ProcessHandler, which applies playlist, directory and
 * player-status updates on the view's own thread. A single control lock serialises user actions
 * and sync jobs; pauseMediaProgress suspends the media read thread around each outgoing packet and
 * resumes it afterwards. Library contents are fetched lazily per category, cached in lists and
 * maps, and copied into the adapter-backed lists by updateListView.
 */
package com.teltario.remotelink.library;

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
 * Media screen view; it also receives control callbacks from the inflated layout's buttons and
 * volume wheel through CallbackEvent.
 */
public class MediaView extends GeneralView implements CallbackEvent {
    
    private final static String DLG_TITLE = "Error";
    private final static String DLG_MSG = "Enable plug-in for Media Player?";
    private final static String DLG_L_BTN = "YES";
    private final static String DLG_R_BTN = "NO";
    /**
     * Identifies which dialog button means "yes" in enablePluginDialog: the "YES" label is
     * attached with setNegativeButton, so a press reports BUTTON_NEGATIVE and matches this value.
     */
    private static int Lbtn = Dialog.BUTTON_NEGATIVE;
    private static int Rbtn = Dialog.BUTTON_POSITIVE;
    
    /**
     * Seek bar range; a progress of 1000 stands for the full track, so positions are scaled by pos
     * / duration * 1000.
     */
    public final static int MEDIA_SEEK_BAR_MAX = 1000;

    private AsusMainActivity mContext;
    /**
     * Image objects built by putImgHashItem, keyed by the same key used in Globals.SPEC_INFO.
     */
    private HashMap<Integer, ImageObject> mImgHash   = new HashMap<Integer, ImageObject>();
    /**
     * Lets the anonymous listeners and handler pass this view, where a bare this would name the
     * inner object.
     */
    private MediaView mThis = this;

    /**
     * Guards the one-time setup in onAttachedToWindow; later attachments only re-add the layout
     * through onWindowVisibilityChanged.
     */
    private boolean mInit = false;
    private ProgressDialog mPleaseWaitDlg = null;
    /**
     * Pixel height given to the spacer above the inner layout; 0 means the action bar size has not
     * been resolved yet, so initUnsaved retries on its next call.
     */
    private int mPreservedBeforeInnerLayoutHeight = 0;
    private AsusBluetoothService m_BTservice = null;
    private AsusPacket m_PacketControl = null;
    /**
     * Inflated media layout; null means the next initUnsaved inflates a fresh copy and reruns its
     * first-time setup.
     */
    private RelativeLayout mMediaLayout = null;
    private long mMediaLoaderPos = 0;
    /**
     * Starts at 1 rather than 0 so the stored duration is never zero before the first status
     * report.
     */
    private long mMediaLoaderDuration = 1;
    /**
     * Item count announced by the latest sync start message; used as the denominator in the
     * "(n/total)" progress text.
     */
    private int mMediaTotalItems = 0;
    private long mMediaTotalTime = 0;
    /**
     * Last volume applied to the wheel; -1 matches no reported value, so the first status report
     * always updates the wheel.
     */
    private int mMediaVolume = -1;
    private SeekBar m_MediaSeekBar = null;
    /**
     * True while the user drags the seek bar; status reports and setMediaSeekBar leave the bar
     * alone until the drag ends.
     */
    private boolean m_bMediaSeekBarFromUser = false;
    private AsusPacket m_PacketSyncPlaylist = null;
    private TouchedRotaryWheelView mMediaVolumeWheel = null;
    /**
     * Number of upcoming status reports whose volume and mute values are ignored; set to 2 after
     * each local change so the wheel and mute icon are not reset by reports sent before the host
     * applied it.
     */
    private int mSkipNextVolumeSyncs = 0;
    private TouchImageView mMediaShuffleModeObj = null;
    private TouchImageView mMediaLoopModeObj = null;
    private AsusPacket m_PacketMediaSyncDir = null;
    private AsusPacket m_PacketMediaPlayItem = null;
    /**
     * Serialises user actions and sync jobs; a caller that fails to acquire it drops its action
     * instead of waiting.
     */
    private AsusAtomicLock m_ControlLock = new AsusAtomicLock("control");
    private AsusAtomicLock m_VolumeLock = new AsusAtomicLock("volume");
    private byte m_byMuteOn = 0;
    /**
     * True when the running playlist sync fills mCurrentPlaylist (category 9); false when it fills
     * one of the library caches.
     */
    private boolean mSyncCurrentPlaylist = true;
    /**
     * Set when the host's current playlist changed while another library list was on screen; the
     * resync runs when the user next returns to normal mode or the current playlist.
     */
    private boolean mIsCurrentPlaylistDirty = false;
    /**
     * Flag from the latest player status report; a value of 2 blocks seek-bar updates and makes
     * the playlist button show syncMediaDialog instead of opening the library.
     */
    private int m_iDirtyFlag = 0;

    /**
     * 0 shows the player controls, 1 shows the library lists.
     */
    private int mMediaMode = 0;
    /**
     * Library node on screen: 100 root, 101 current playlist, 0 to 3 the first-level lists, 10 to
     * 13 one entry of those lists, 14 video, 15 pictures, as the log messages name them.
     */
    private int mMediaLibraryCategory = 100;
    /**
     * Position of the entry chosen in the parent list; it keys the per-entry maps and indexes the
     * parent list when updateListView builds the path text.
     */
    private int mMediaLibraryPlaylistId;
    /**
     * Backing list of the playlist adapter; updateListView refills it from whichever cache matches
     * the category.
     */
    private ArrayList<MediaPlaylistItem> mMediaPlaylist = new ArrayList<MediaPlaylistItem>();
    private MediaPlaylistAdapter mMediaPlaylistAdapter = null;
    private ArrayList<MediaDirectoriesItem> mMediaDirectories = new ArrayList<MediaDirectoriesItem>();
    private MediaDirectoriesAdapter mMediaDirectoriesAdapter = null;
    private ArrayList<MediaAlbumListItem> mMediaAlbumList = new ArrayList<MediaAlbumListItem>();
    private MediaAlbumListAdapter mMediaAlbumListAdapter = null;
    /**
     * Items of the host's current playlist in host order; setMediaLoader maps the host's one-based
     * index onto it.
     */
    private ArrayList<MediaPlaylistItem> mCurrentPlaylist = new ArrayList<MediaPlaylistItem>();
    /**
     * Per-entry caches keyed by position in the parent list; a missing key means that entry has
     * not been fetched yet.
     */
    private HashMap<Integer, ArrayList<MediaPlaylistItem>> mSpecifiedPlaylist = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
    private HashMap<Integer, ArrayList<MediaPlaylistItem>> mMusicBySpecifiedArtist = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
    private HashMap<Integer, ArrayList<MediaPlaylistItem>> mMusicBySpecifiedAlbum = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
    private HashMap<Integer, ArrayList<MediaPlaylistItem>> mMusicBySpecifiedGenre = new HashMap<Integer, ArrayList<MediaPlaylistItem>>();
    /**
     * A null list means the category has never been fetched; clearMediaLibraryCache resets these
     * to null to force a refetch.
     */
    private ArrayList<MediaPlaylistItem> mAllVideo = null;
    private ArrayList<MediaPlaylistItem> mAllPictures = null;
    /**
     * Fixed entries of the library root, added once per inflated layout in initUnsaved.
     */
    private ArrayList<MediaDirectoriesItem> mMediaLibraryRoot = new ArrayList<MediaDirectoriesItem>();
    private ArrayList<MediaDirectoriesItem> mAllPlaylists = null;
    private ArrayList<MediaAlbumListItem> mMusicByArtist = null;
    private ArrayList<MediaAlbumListItem> mMusicByAlbum = null;
    private ArrayList<MediaAlbumListItem> mMusicByGenre = null;
    /**
     * Last list whose scroll position was reset; updateListView scrolls back to the top only when
     * a different list or entry is opened.
     */
    private int mLastEnteredPlaylist = 101;
    private int mLastEnteredPlaylistId = 0;
    private int mLastEnteredAlbumList = 1;
    private int mLastEnteredAlbumListId = 0;
    
    /**
     * Single toast reused each time a library item is sent to the host for playing.
     */
    private Toast mToast = null;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built the view; packet threads post here to change UI state.
     */
    private Handler ProcessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            int arg1 = msg.arg1;
            int arg2 = msg.arg2;

            switch (what) {
                // Posted to ask for a redraw of this view.
                case 0: // redraw
                    updateDrawView();
                    break;

                case 65280: // playlist sync started
                    Log.w("ninepin", "MSG_SYNC_PLAYLIST_START: total = " + arg1);
                    // Only a current-playlist sync rebuilds mCurrentPlaylist; a library sync fills
                    // the cache list already created by the click handler.
                    if (mSyncCurrentPlaylist == true) {
                        mCurrentPlaylist.clear();
                    }
                    mMediaTotalItems = arg1;
                    // Reset here because addItemToMediaPlaylist adds each item's duration to it.
                    mMediaTotalTime = 0;
                    mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC) + "(0/"
                            + mMediaTotalItems + ")");
                    break;

                case 65281: // playlist sync finished
                    Log.w("ninepin", "MSG_SYNC_PLAYLIST_END");
                    // The visible list is refreshed only in library mode; in normal mode the new
                    // items are picked up when the library is next shown.
                    if (mMediaMode == 1) {
                        if (mSyncCurrentPlaylist == true) {
                            mMediaPlaylist.clear();
                            mMediaPlaylist.addAll(mCurrentPlaylist);
                            // Only the current playlist view is refreshed here; updateListView is
                            // not called, so the path text and list visibility stay as they are.
                            if (mMediaLibraryCategory == 101) {
                                mMediaPlaylistAdapter.setMode(mMediaLibraryCategory);
                                mMediaPlaylistAdapter.notifyDataSetChanged();
                                TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaPlaylistHint);
                                textView.setVisibility((mCurrentPlaylist.size() == 0) ? View.VISIBLE : View.INVISIBLE);
                            }
                        }
                        else {
                            updateListView();
                        }
                    }
                    // Resumes both pause categories: 3 set by syncMediaPlaylistWithHost and 14 set
                    // by syncMediaPlaylistDirty.
                    pauseMediaProgress(false, 3);
                    pauseMediaProgress(false, 14);
                    // Releases the lock acquired by message 65283 when this sync started, letting
                    // user actions run again.
                    m_ControlLock.releaseAtomicLock();
                    mPleaseWaitDlg.dismiss();
                    break;

                case 65282: // one playlist item received
                {
                    String name = msg.getData().getString("song");
                    Log.w("ninepin", "MSG_SYNC_PLAYLIST_PROCESS: " + name);
                    addItemToMediaPlaylist(name);
                    break;
                }

                case 65283: // request a playlist sync
                    // If another action holds the lock the sync request is dropped, leaving the
                    // read thread paused until some later resume.
                    if (m_ControlLock.acquireAtomicLock() == true) {
                        mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC));
                        mPleaseWaitDlg.show();
                        // arg1 is the category to sync and arg2 the playlist id; category 9 is the
                        // one the dirty-playlist path requests for the host's current playlist.
                        mSyncCurrentPlaylist = (arg1 == 9);
                        m_PacketSyncPlaylist.setSyncPlaylistThread(mThis, (byte) arg1, (short) arg2, (short) 0,
                                (short) -1);
                    }
                    break;

                case 65284: // playlist cleared on the host
                {
                    TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaName);
                    // Each field is cleared only if not already empty, so repeated clear messages
                    // cause no extra text updates.
                    if (textView != null && !textView.getText().equals("")) {
                        textView.setText("");
                    }
                    if (m_MediaSeekBar != null && m_MediaSeekBar.getProgress() != 0) {
                        setMediaSeekBar(0);
                    }
                    textView = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
                    if (textView != null && !textView.getText().equals("")) {
                        textView.setText("");
                    }
                    textView = (TextView) mContext.findViewById(R.id.textViewMediaDuration);
                    if (textView != null && !textView.getText().equals("")) {
                        textView.setText("");
                    }
                    Log.w("ninepin", "MSG_CLEAR_PLAYLIST: clearMediaLibraryCache");
                    // Drops every cached library list, because their contents may no longer match
                    // the host.
                    clearMediaLibraryCache();
                    // Returns the library to its root so no emptied cache is shown.
                    if (mMediaLibraryCategory != 100) {
                        mMediaLibraryCategory = 100;
                        updateListView();
                    }
                    pauseMediaProgress(false, 14);
                    break;
                }

                case 65285: // player status from the host
                {
                    Bundle data = msg.getData();
                    m_iDirtyFlag = data.getInt("dirty");
                    Log.w("ninepin", "MSG_MEDIA_INFO: MSG_POS=" + data.getInt("pos") + ", MSG_DIR=" + m_iDirtyFlag);
                    // Position and title are left alone while the user drags the seek bar or while
                    // the dirty flag is 2.
                    if (m_bMediaSeekBarFromUser == false && m_iDirtyFlag != 2) {
                        setMediaLoader(data.getInt("pos"), data.getInt("duration"), data.getInt("index"));
                    }

                    // While the skip counter is positive the report's volume and mute are ignored
                    // and the counter is decremented instead.
                    if (mSkipNextVolumeSyncs <= 0) {
                        if (mMediaVolume != data.getInt("volume") && mMediaVolumeWheel != null) {
                            mMediaVolume = data.getInt("volume");
                            // The wheel is updated only when the reported volume differs, avoiding
                            // needless redraws on every report.
                            mMediaVolumeWheel.resetVolume(mMediaVolume);
                            mMediaVolumeWheel.invalidate();
                        }
                        if (m_byMuteOn != data.getByte("mute")) {
                            m_byMuteOn = data.getByte("mute");
                            TouchImageView touchImageView =
                                    (TouchImageView) mContext.findViewById(R.id.imageViewMediaVolumeStatus);
                            // Button state 2 shows the mute drawable and 0 the normal one, as set
                            // up by the four-drawable init in initUnsaved.
                            touchImageView.setButtonState((m_byMuteOn == 0) ? 0 : 2);
                        }
                    }
                    else {
                        mSkipNextVolumeSyncs--;
                    }

                    // The displayed loop and shuffle state is read back from the icon drawable:
                    // the off drawable means 0, anything else 1.
                    byte byLoopOn = (byte) ((mMediaLoopModeObj.getNormalRid() == R.drawable.btn_repeatall_off) ? 0 : 1);
                    byte byShuffleOn = (byte) ((mMediaShuffleModeObj.getNormalRid() == R.drawable.btn_random_off) ? 0 : 1);
                    Log.w("ninepin", "MSG_MEDIA_INFO: byLoopOn=" + (int) byLoopOn + ", byShuffleOn=" + (int) byShuffleOn);
                    // Nothing changes when both host flags already match the icons, so most
                    // reports end here.
                    if (byLoopOn == data.getByte("loop") && byShuffleOn == data.getByte("shuffle")) {
                        break;
                    }

                    Log.w("ninepin", "MSG_MEDIA_INFO: player status changed!");
                    int rid;
                    if (data.getByte("loop") == 0) {
                        rid = R.drawable.btn_repeatall_off;
                    }
                    else {
                        rid = R.drawable.btn_repeatall_on;
                    }
                    // Normal and click drawables are set to the same image, so the icon does not
                    // flash while pressed and its normal drawable keeps encoding the state.
                    mMediaLoopModeObj.setNormalRid(rid);
                    mMediaLoopModeObj.setClickRid(rid);
                    mMediaLoopModeObj.setButtonState(0);

                    if (data.getByte("shuffle") == 0) {
                        rid = R.drawable.btn_random_off;
                    }
                    else {
                        rid = R.drawable.btn_random_on;
                    }
                    mMediaShuffleModeObj.setNormalRid(rid);
                    mMediaShuffleModeObj.setClickRid(rid);
                    mMediaShuffleModeObj.setButtonState(0);
                    break;
                }

                case 65287: // directory sync messages
                    // Directory sync traffic carries its own sub-code in arg1 and is handled by
                    // processMediaSyncDir.
                    processMediaSyncDir(msg);
                    break;

                case 65292: // media plug-in disabled on the host
                    enablePluginDialog();
                    break;

                case 16776960: // menu item selected
                    // arg1 is the selected menu item id.
                    processMenuItem(arg1);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Constructor used when the view is built in code; the context must be an AsusMainActivity or
     * the cast throws.
     */
    public MediaView(Context context) {
        
        super(context);
        mContext = (AsusMainActivity) context;
        setFocusable(true);
        
        // Prepares the toast shown when an item is sent from a library list to the host.
        if (mToast == null) {
            mToast = Toast.makeText(context,
                    R.string.MEDIA_PLAYLIST_ADDTO_CURRENT, Toast.LENGTH_SHORT);
        }
        
    }

    /**
     * Constructor used when the view is inflated from XML; same setup as the single-argument one.
     */
    public MediaView(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        mContext = (AsusMainActivity) context;
        setFocusable(true);
        
        if (mToast == null) {
            mToast = Toast.makeText(context,
                    R.string.MEDIA_PLAYLIST_ADDTO_CURRENT, Toast.LENGTH_SHORT);
        }
        
    }

    /**
     * Runs an action-bar selection: ids 7 and 6 send one control packet each, 5 toggles between
     * normal and library mode, and home returns to normal mode.
     */
    public void processMenuItem(int item) {

        Log.w("ninepin", "onCtrlCallbackEvent, processMenuItem(): item = " + item);
        // Sent before taking the lock, as at the start of every user action in this view.
        stopVolumeThread();

        // If the lock is busy the selection is ignored.
        if (m_ControlLock.acquireAtomicLock() == true) {

            switch (item) {
                case android.R.id.home:
                    Log.w("ninepin", "processMenuItem: android.R.id.home");
                    backToNormalMode();
                    break;

                case 7: // launch media player
                    // The read thread is paused only for the duration of the packet send, as in
                    // prePacketProcess and postPacketProcess.
                    pauseMediaProgress(true, 3);
                    m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 22);
                    pauseMediaProgress(false, 3);
                    break;

                case 6: // full screen
                    pauseMediaProgress(true, 3);
                    m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 2);
                    pauseMediaProgress(false, 3);
                    break;

                case 5: // playlist
                    if (mMediaMode == 0) {
                        // With dirty flag 2 the library is not opened; a notice dialog is shown
                        // instead.
                        if (m_iDirtyFlag == 2) {
                            syncMediaDialog();
                        }
                        else {
                            mMediaMode = 1;
                            updateListView();
                        }
                    }
                    else if (mMediaMode == 1) {
                        mMediaMode = 0;
                        updateListView();
                        // A change to the host's current playlist that arrived while the library
                        // was open is synced now that normal mode is showing again.
                        if (mIsCurrentPlaylistDirty == true) {
                            syncMediaPlaylistDirty(65283, 9, 0);
                        }
                    }
                    // The action bar differs per mode, so it is rebuilt after every toggle.
                    mContext.updateActionBarMenu();
                    break;

                default:
                    break;
            } // end of switch (item)

            // Released on every path, including ids the switch ignores.
            m_ControlLock.releaseAtomicLock();

        } // end of if (m_ControlLock.acquireAtomicLock() == true)

    } // end of processMenuItem()

    /**
     * Handles directory-sync traffic for the library lists; msg.arg1 selects start, cover, entry
     * or finish, and msg.arg2 carries the total or the cover index.
     */
    public void processMediaSyncDir(Message msg) {

        String strSong = "";
        String strName = "";
        // "-" stays as the count and duration text when an entry lacks those fields.
        String strCount = "-";
        String strDuration = "-";
        String strArtist = "";
        String strView = "";
        StringBuilder sbCount = null;
        StringBuilder sbDuration = null;
        StringBuilder sbView = null;
        int iIndex = -1;
        long lTimeInSec = -1;
        int iTimeInHour = -1;
        int iTimeInMin = -1;

        switch (msg.arg1) {
            case 65288: // directory sync started
                Log.w("ninepin", "processMediaSyncDir(), MSG_SYNC_DIR_START: total = " + msg.arg2);
                // Saved for the "(n/total)" progress text shown by the cover messages.
                mMediaTotalItems = msg.arg2;
                mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC) + "(0/"
                        + mMediaTotalItems + ")");
                break;

            case 65290: // cover received
                Log.w("ninepin", "processMediaSyncDir(), MSG_SYNC_COVER_PROCESS");
                mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC) + "("
                        + (msg.arg2 + 1) + "/" + mMediaTotalItems + ")");
                break;

            case 65289: // one directory entry received
                // An entry has the form name, tab, count, tab, duration, tab, artist; every field
                // after the name is optional.
                strSong = msg.getData().getString("song");
                Log.w("ninepin", "processMediaSyncDir(), MSG_SYNC_DIR_PROCESS: " + strSong);

                // find the name before the first \t
                iIndex = strSong.indexOf('\t', 0);
                // Without any tab the whole string is the name, and count and duration stay "-".
                strName = strSong;
                if (iIndex != -1) {
                    strName = strSong.substring(0, iIndex);
                    strSong = strSong.substring(iIndex + 1, strSong.length());
                }

                // find count before the second \t
                iIndex = strSong.indexOf('\t', 0);
                if (iIndex != -1) {
                    strCount = strSong.substring(0, iIndex);
                    sbCount = new StringBuilder(strCount);
                    sbCount.append(" ");
                    // Exactly "1" takes the singular word; any other count, including "0", takes
                    // the plural.
                    if (strCount.equals("1") == true) {
                        sbCount.append(mContext.getString(R.string.MEDIA_ALBUM_SONG));
                    }
                    else {
                        sbCount.append(mContext.getString(R.string.MEDIA_ALBUM_SONGS));
                    }
                    strCount = sbCount.toString();
                    strSong = strSong.substring(iIndex + 1, strSong.length());
                }

                // find duration before the third \t, the artist follows it
                iIndex = strSong.indexOf('\t', 0);
                if (iIndex != -1) {
                    strDuration = strSong.substring(0, iIndex);
                    strArtist = strSong.substring(iIndex + 1, strSong.length());
                    // Durations under an hour are shown in whole minutes, longer ones in whole
                    // hours, always rounded down.
                    lTimeInSec = Globals.StrTolongSec(strDuration);
                    if (lTimeInSec < 3600) {
                        iTimeInMin = (int) Math.floor(lTimeInSec / 60.0);
                        // Anything under 120 seconds, including 0, is shown as "1 minute"; for
                        // example 150 seconds floors to 2 and gives "2 minutes".
                        if (iTimeInMin <= 1) {
                            strDuration = "1 " + mContext.getString(R.string.MEDIA_ALBUM_MINUTE);
                        }
                        else {
                            sbDuration = new StringBuilder(String.valueOf(iTimeInMin));
                            sbDuration.append(" ");
                            sbDuration.append(mContext.getString(R.string.MEDIA_ALBUM_MINUTES));
                            strDuration = sbDuration.toString();
                        }
                    }
                    else { // longer than or equals to an hour
                        // For example 5400 seconds floors to 1 hour and is shown as "1 hour"; 7200
                        // gives "2 hours".
                        iTimeInHour = (int) Math.floor(lTimeInSec / 3600.0);
                        if (iTimeInHour <= 1) {
                            strDuration = "1 " + mContext.getString(R.string.MEDIA_ALBUM_HOUR);
                        }
                        else {
                            sbDuration = new StringBuilder(String.valueOf(iTimeInHour));
                            sbDuration.append(" ");
                            sbDuration.append(mContext.getString(R.string.MEDIA_ALBUM_HOURS));
                            strDuration = sbDuration.toString();
                        }
                    }
                }
                // Builds the subtitle as "count, duration[, artist]", e.g. "12 songs, 2 minutes"
                // when the artist field is empty.
                sbView = new StringBuilder(strCount);
                sbView.append(", ").append(strDuration);
                if (strArtist.equals("") == false) {
                    sbView.append(", ").append(strArtist);
                }
                strView = sbView.toString();

                Log.w("ninepin", "processMediaSyncDir: " + strName + ", " + strView);

                // The entry goes into the list for the category currently open; for any other
                // category it is dropped.
                if (mMediaLibraryCategory == 0) {
                    // The playlist list keeps only the name; the three music lists keep name and
                    // subtitle.
                    mAllPlaylists.add(new MediaDirectoriesItem(strName));
                }
                else if (mMediaLibraryCategory == 1) {
                    mMusicByArtist.add(new MediaAlbumListItem(strName, strView));
                }
                else if (mMediaLibraryCategory == 2) {
                    mMusicByAlbum.add(new MediaAlbumListItem(strName, strView));
                }
                else if (mMediaLibraryCategory == 3) {
                    mMusicByGenre.add(new MediaAlbumListItem(strName, strView));
                }

                break;

            case 65291: // directory sync finished
                Log.w("ninepin", "processMediaSyncDir(), MSG_SYNC_PLAYLIST_END");
                // Ends the sync started by syncMediaDirWithHost: closes the dialog, resumes the
                // read thread and shows the filled list.
                mPleaseWaitDlg.dismiss();
                pauseMediaProgress(false, 3);
                updateListView();
                break;

            default:
                break;
        }

    } // end of processMediaSyncDir()

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Runs once per view instance; later attachments rely on onWindowVisibilityChanged to
        // restore the layout.
        if (mInit == false) {
            Log.w("ninepin", "onAttachedToWindow: Initialize");

            m_BTservice = mContext.getBTservice();
            // Each packet object carries its own channel code and is reused for every request of
            // its kind.
            m_PacketControl = new AsusPacket(3, mContext);
            m_PacketSyncPlaylist = new AsusPacket(14, mContext);
            m_PacketMediaSyncDir = new AsusPacket(13, mContext);
            m_PacketMediaPlayItem = new AsusPacket(15, mContext);
            // Shared by playlist and directory syncs; it cannot be cancelled, so only the sync
            // finish messages close it.
            mPleaseWaitDlg = new ProgressDialog(mContext);
            mPleaseWaitDlg.setTitle("");
            mPleaseWaitDlg.setMessage("Please wait...");
            mPleaseWaitDlg.setIndeterminate(true);
            mPleaseWaitDlg.setCancelable(false);

            // Must run before initUnsaved, which initialises the image-backed controls.
            ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight()
                    + mContext.getActionBarHeight());
            initUnsaved();
            mInit = true;

        } // end of if (mInit == false)

    } // end of onAttachedToWindow()

    @Override
    protected void onWindowVisibilityChanged(int visibility) {

        super.onWindowVisibilityChanged(visibility);

        // Only after the first initialisation; before that onAttachedToWindow handles the setup.
        if ((visibility == View.VISIBLE) && (mInit == true)) {
            Log.w("ninepin", "onWindowVisibilityChanged: Check if innerlayout is null");
            RelativeLayout innerlayout = (RelativeLayout) mContext.findViewById(R.id.mediaInnerLayout);

            // The media layout is missing from the activity, so it is re-added and the controls
            // are rebound.
            if (innerlayout == null) {
                Log.w("ninepin", "onWindowVisibilityChanged: Call initUnsaved");
                initUnsaved();
                ImageObject.init(mContext.getRatioX(), mContext.getRatioY(), 0,
                        mContext.getStatusBarHeight() + mContext.getActionBarHeight());
                invalidate();

            } // end of if (innerlayout == null)

        } // end of if ((visibility == View.VISIBLE) && (mInit == true))

    } // end of onWindowVisibilityChanged()

    /**
     * Adds the media layout to the activity and binds lists, listeners, controls and seek bar; the
     * inflation, adapters, root entries and margin shifts happen only on the first call for a
     * given inflated layout.
     */
    void initUnsaved() {

        boolean firstTimeAdded = false;
        if (mMediaLayout == null) {
            firstTimeAdded = true;
            // Inflated once and kept; later calls re-add the same view tree.
            mMediaLayout = (RelativeLayout) mContext.getLayoutInflater().inflate(R.layout.layout_media, null);
        }
        // Runs on every call, because the layout may have been removed from the activity in the
        // meantime.
        mContext.addContentView(mMediaLayout, new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ListView listViewPlaylist = (ListView) mContext.findViewById(R.id.listViewMediaPlaylist);
        ListView listViewDirectories = (ListView) mContext.findViewById(R.id.listViewMediaDirectories);
        ListView listViewAlbumList = (ListView) mContext.findViewById(R.id.listViewMediaAlbumList);

        if (firstTimeAdded == true) {
            // The adapters are created once per inflated layout and bound to the backing lists,
            // which updateListView later refills in place.
            mMediaPlaylist.clear();
            mMediaPlaylistAdapter = new MediaPlaylistAdapter(mContext, R.layout.layout_media_playlist,
                    mMediaPlaylist);
            listViewPlaylist.setAdapter(mMediaPlaylistAdapter);

            mMediaDirectories.clear();
            mMediaDirectoriesAdapter = new MediaDirectoriesAdapter(mContext, R.layout.layout_media_directories,
                    mMediaDirectories);
            listViewDirectories.setAdapter(mMediaDirectoriesAdapter);

            mMediaAlbumList.clear();
            mMediaAlbumListAdapter = new MediaAlbumListAdapter(mContext, R.layout.layout_media_album_list,
                    mMediaAlbumList);
            listViewAlbumList.setAdapter(mMediaAlbumListAdapter);

            // Five root entries in this order; the directory listener's position checks follow it,
            // and resetParameters clears the list so reinflation does not duplicate them.
            mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_CURRENT)));
            mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_ALL)));
            mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_ARTIST)));
            mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_ALBUM)));
            mMediaLibraryRoot.add(new MediaDirectoriesItem(mContext.getString(R.string.MEDIA_DIR_GENRE)));

            // Reset the scroll bars to the new contents
            listViewPlaylist.setSelection(0);
            listViewDirectories.setSelection(0);
            listViewAlbumList.setSelection(0);
        }

        // Navigates down from the root or from the playlist list, either fetching a category from
        // the host the first time or showing its cached contents.
        AdapterView.OnItemClickListener listener_listViewDirectories = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                if (mMediaLibraryCategory == 100) {

                    if (position == 0) {
                        Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_CURRENT_PLAYLIST");
                        mMediaLibraryCategory = 101;
                        updateListView();
                        // Entering the current playlist performs any resync that was deferred
                        // while another list was shown.
                        if (mIsCurrentPlaylistDirty == true) {
                            syncMediaPlaylistDirty(65283, 9, 0);
                        }
                    }
                    else if (position == 1) {
                        Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_ALL_PLAYLISTS");
                        mMediaLibraryCategory = 0;
                        // A null cache means not fetched yet: an empty list is created first so
                        // the incoming entries have a target, then the sync starts.
                        if (mAllPlaylists == null) {
                            mAllPlaylists = new ArrayList<MediaDirectoriesItem>();
                            syncMediaDirWithHost(mMediaLibraryCategory, false);
                        }
                        else {
                            updateListView();
                        }
                    }
                    else if (position == 2) {
                        Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_MUSIC_BY_ARTIST");
                        mMediaLibraryCategory = 1;
                        if (mMusicByArtist == null) {
                            mMusicByArtist = new ArrayList<MediaAlbumListItem>();
                            syncMediaDirWithHost(mMediaLibraryCategory, true);
                        }
                        else {
                            updateListView();
                        }
                    }
                    else if (position == 3) {
                        Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_MUSIC_BY_ALBUM");
                        mMediaLibraryCategory = 2;
                        if (mMusicByAlbum == null) {
                            mMusicByAlbum = new ArrayList<MediaAlbumListItem>();
                            syncMediaDirWithHost(mMediaLibraryCategory, true);
                        }
                        else {
                            updateListView();
                        }
                    }
                    else if (position == 4) {
                        Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_MUSIC_BY_GENRE");
                        mMediaLibraryCategory = 3;
                        if (mMusicByGenre == null) {
                            mMusicByGenre = new ArrayList<MediaAlbumListItem>();
                            syncMediaDirWithHost(mMediaLibraryCategory, true);
                        }
                        else {
                            updateListView();
                        }
                    }
                    else if (position == 5) {
                        Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_ALL_VIDEO");
                        mMediaLibraryCategory = 14;
                        if (mAllVideo == null) {
                            mAllVideo = new ArrayList<MediaPlaylistItem>();
                            // Video and pictures use the playlist sync path, message 65283 with
                            // the category as arg1.
                            syncMediaPlaylistWithHost(65283, mMediaLibraryCategory, 0);
                        }
                        else {
                            updateListView();
                        }
                    }
                    else if (position == 6) {
                        Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_ALL_PICTURES");
                        mMediaLibraryCategory = 15;
                        if (mAllPictures == null) {
                            mAllPictures = new ArrayList<MediaPlaylistItem>();
                            syncMediaPlaylistWithHost(65283, mMediaLibraryCategory, 0);
                        }
                        else {
                            updateListView();
                        }
                    }

                } // end of if (mMediaLibraryCategory == MEDIA_LIBRARY_ROOT)
                else if (mMediaLibraryCategory == 0) {
                    Log.w("ninepin", "listViewDirectories: Go to MEDIA_LIBRARY_SPECIFIED_PLAYLIST");
                    mMediaLibraryCategory = 10;
                    // The clicked position identifies the playlist both for the host request and
                    // for the cache key.
                    mMediaLibraryPlaylistId = position;
                    // An empty list is stored before the sync so addItemToMediaPlaylist finds it
                    // by this key.
                    if (mSpecifiedPlaylist.get(mMediaLibraryPlaylistId) == null) {
                        ArrayList<MediaPlaylistItem> item = new ArrayList<MediaPlaylistItem>();
                        mSpecifiedPlaylist.put(mMediaLibraryPlaylistId, item);
                        syncMediaPlaylistWithHost(65283,
                                mMediaLibraryCategory, mMediaLibraryPlaylistId);
                    }
                    else {
                        updateListView();
                    }

                } // end of else if (mMediaLibraryCategory == MEDIA_LIBRARY_ALL_PLAYLISTS)

            } // end of onItemClick()

        }; // end of listener_listViewDirectories

        listViewDirectories.setOnItemClickListener(listener_listViewDirectories);

        // In the current playlist a click asks the host to play that index; in other lists it
        // highlights the item and sends a play-item request.
        AdapterView.OnItemClickListener listener_listViewPlaylist = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                if (mMediaLibraryCategory == 101) {
                    Log.w("ninepin", "listViewPlaylist: Play item in MEDIA_LIBRARY_CURRENT_PLAYLIST");

                    // The position is range-checked against the current playlist before it is
                    // sent.
                    if ((position >= 0) && (position < mCurrentPlaylist.size())) {
                        pauseMediaProgress(true, 3);
                        m_PacketControl.setControlInfoPacket(mThis, (byte) 1, (short) 24, position);
                        pauseMediaProgress(false, 3);
                    }

                } // end of if (mMediaLibraryCategory == MEDIA_LIBRARY_CURRENT_PLAYLIST)
                else {
                    // cases: MEDIA_LIBRARY_SPECIFIED_PLAYLIST
                    //        MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ARTIST
                    //        MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ALBUM
                    //        MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_GENRE
                    //        MEDIA_LIBRARY_ALL_VIDEO
                    //        MEDIA_LIBRARY_ALL_PICTURES

                    if (mMediaLibraryCategory == 10) {
                        Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_SPECIFIED_PLAYLIST");
                    }
                    else if (mMediaLibraryCategory == 11) {
                        Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ARTIST");
                    }
                    else if (mMediaLibraryCategory == 12) {
                        Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ALBUM");
                    }
                    else if (mMediaLibraryCategory == 13) {
                        Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_GENRE");
                    }
                    else if (mMediaLibraryCategory == 14) {
                        Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_ALL_VIDEO");
                    }
                    else if (mMediaLibraryCategory == 15) {
                        Log.w("ninepin", "listViewPlaylist: Play MEDIA_LIBRARY_ALL_PICTURES");
                    }

                    // Clicking the already highlighted item sends nothing, so a repeated tap does
                    // not resend the request.
                    boolean isHighlight = mMediaPlaylist.get(position).getHighlight();
                    if (isHighlight == false) {
                        // Clears every other highlight, so at most one item is highlighted.
                        for (int iIndex = 0; iIndex < mMediaPlaylist.size(); iIndex++) {
                            MediaPlaylistItem item = mMediaPlaylist.get(iIndex);
                            item.setHighlight((iIndex == position));
                        }
                        mMediaPlaylistAdapter.setMode(mMediaLibraryCategory);
                        mMediaPlaylistAdapter.notifyDataSetChanged();
                        
                        mToast.show();

                        // The request carries category, parent-entry position and item position,
                        // matching how the lists were fetched.
                        int category = mMediaLibraryCategory; // arg1
                        short playlistID = (short) mMediaLibraryPlaylistId; // arg2
                        short itemID = (short) position; // arg3
                        pauseMediaProgress(true, 3);
                        m_PacketMediaPlayItem.setMediaPlayItemPacket((byte) category, playlistID, itemID);
                        pauseMediaProgress(false, 3);
                    }

                } // end of else...

            } // end of onItemClick()

        }; // end of listener_listViewPlaylist

        listViewPlaylist.setOnItemClickListener(listener_listViewPlaylist);

        // Opens one artist, album or genre from its first-level list; same fetch-once pattern as
        // the playlist branch.
        AdapterView.OnItemClickListener listener_listViewAlbumList = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mMediaLibraryCategory == 1) {
                    Log.w("ninepin", "listViewAlbumList: Go to MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ARTIST");
                    mMediaLibraryCategory = 11;
                    mMediaLibraryPlaylistId = position;
                    if (mMusicBySpecifiedArtist.get(mMediaLibraryPlaylistId) == null) {
                        ArrayList<MediaPlaylistItem> item = new ArrayList<MediaPlaylistItem>();
                        mMusicBySpecifiedArtist.put(mMediaLibraryPlaylistId, item);
                        syncMediaPlaylistWithHost(65283,
                                mMediaLibraryCategory, mMediaLibraryPlaylistId);
                    }
                    else {
                        updateListView();
                    }
                } // end of if (mMediaLibraryCategory == MEDIA_LIBRARY_MUSIC_BY_ARTIST)
                else if (mMediaLibraryCategory == 2) {
                    Log.w("ninepin", "listViewAlbumList: Go to MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_ALBUM");
                    mMediaLibraryCategory = 12;
                    mMediaLibraryPlaylistId = position;
                    if (mMusicBySpecifiedAlbum.get(mMediaLibraryPlaylistId) == null) {
                        ArrayList<MediaPlaylistItem> item = new ArrayList<MediaPlaylistItem>();
                        mMusicBySpecifiedAlbum.put(mMediaLibraryPlaylistId, item);
                        syncMediaPlaylistWithHost(65283,
                                mMediaLibraryCategory, mMediaLibraryPlaylistId);
                    }
                    else {
                        updateListView();
                    }
                } // end of else if (mMediaLibraryCategory == MEDIA_LIBRARY_MUSIC_BY_ALBUM)
                else if (mMediaLibraryCategory == 3) {
                    Log.w("ninepin", "listViewAlbumList: Go to MEDIA_LIBRARY_MUSIC_BY_SPECIFIED_GENRE");
                    mMediaLibraryCategory = 13;
                    mMediaLibraryPlaylistId = position;
                    if (mMusicBySpecifiedGenre.get(mMediaLibraryPlaylistId) == null) {
                        ArrayList<MediaPlaylistItem> item = new ArrayList<MediaPlaylistItem>();
                        mMusicBySpecifiedGenre.put(mMediaLibraryPlaylistId, item);
                        syncMediaPlaylistWithHost(65283,
                                mMediaLibraryCategory, mMediaLibraryPlaylistId);
                    }
                    else {
                        updateListView();
                    }
                } // end of else if (mMediaLibraryCategory == MEDIA_LIBRARY_MUSIC_BY_GENRE)

            } // end of onItemClick()

        }; // end of listener_listViewAlbumList

        listViewAlbumList.setOnItemClickListener(listener_listViewAlbumList);

        // Called after the listeners are set so the visible lists match the restored mode and
        // category.
        updateListView();
        initMediaSeekBar();
        // Starts the media read thread that feeds status reports into ProcessHandler.
        m_PacketControl.setMediaReadThread(this, true);

        // Shift the controls below up by the navigation bar height.
        int navHeight = mContext.getNavigationBarHeight();

        // Margins are shifted only on the first call; the inflated views keep their LayoutParams,
        // so repeating the shift on every re-add would move the controls again each time.
        if (firstTimeAdded == true) {
            ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewCpLine);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(imageView.getLayoutParams());
            // Moves the control up by the navigation bar height, e.g. a topMargin of 900 with a
            // 96-pixel bar becomes 804.
            params.topMargin = params.topMargin - navHeight;
            imageView.setLayoutParams(params);

            TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
            params = (RelativeLayout.LayoutParams)(textView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            textView.setLayoutParams(params);

            SeekBar seekBar = (SeekBar) mContext.findViewById(R.id.seekBarMedia);
            params = (RelativeLayout.LayoutParams)(seekBar.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            seekBar.setLayoutParams(params);

            textView = (TextView) mContext.findViewById(R.id.textViewMediaName);
            params = (RelativeLayout.LayoutParams)(textView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            textView.setLayoutParams(params);

            textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumn);
            params = (RelativeLayout.LayoutParams)(textView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            textView.setLayoutParams(params);

            textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumnHint);
            params = (RelativeLayout.LayoutParams)(textView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            textView.setLayoutParams(params);
        }

        mMediaVolumeWheel = (TouchedRotaryWheelView) mContext.findViewById(R.id.volumeWheelMedia);
        // The wheel reports user changes back through onCtrlCallbackEvent.
        mMediaVolumeWheel.setCallBackView(this);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(mMediaVolumeWheel.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            mMediaVolumeWheel.setLayoutParams(params);
        }

        TouchImageView touchImageView =
                (TouchImageView) (mContext.findViewById(R.id.imageViewMediaPlay));
        // Buttons are reinitialised on every call, while their margins are shifted only on the
        // first.
        touchImageView.init(this, R.id.imageViewMediaPlay, 1,
                R.drawable.btn_playpause_normal, R.drawable.btn_playpause_click, 0, 0);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(touchImageView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            touchImageView.setLayoutParams(params);
        }

        touchImageView = (TouchImageView) (mContext.findViewById(R.id.imageViewMediaPrev));
        touchImageView.init(this, R.id.imageViewMediaPrev, 1,
                R.drawable.btn_playerswitch_prev_normal, R.drawable.btn_playerswitch_prev_click, 0, 0);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(touchImageView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            touchImageView.setLayoutParams(params);
        }

        touchImageView = (TouchImageView) (mContext.findViewById(R.id.imageViewMediaNext));
        touchImageView.init(this, R.id.imageViewMediaNext, 1,
                R.drawable.btn_playerswitch_next_normal, R.drawable.btn_playerswitch_next_click, 0, 0);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(touchImageView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            touchImageView.setLayoutParams(params);
        }

        touchImageView = (TouchImageView) (mContext.findViewById(R.id.imageViewMediaVolumeStatus));
        // Four drawables give normal and mute images; the handler and the mute toggle switch
        // between them with button states 0 and 2.
        touchImageView.init(this, R.id.imageViewMediaVolumeStatus, 2,
                R.drawable.item_vol_max, R.drawable.item_vol_max, R.drawable.item_vol_mute, R.drawable.item_vol_mute);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(touchImageView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            touchImageView.setLayoutParams(params);
        }

        mMediaShuffleModeObj = (TouchImageView) (mContext.findViewById(R.id.imageViewMediaShuffleMode));
        // Starts with the off drawable; the next status report whose flags differ switches it to
        // the host's state.
        mMediaShuffleModeObj.init(this, R.id.imageViewMediaShuffleMode, 1,
                R.drawable.btn_random_off, R.drawable.btn_random_off, 0, 0);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(mMediaShuffleModeObj.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            mMediaShuffleModeObj.setLayoutParams(params);
        }

        mMediaLoopModeObj = (TouchImageView) (mContext.findViewById(R.id.imageViewMediaLoopMode));
        mMediaLoopModeObj.init(this, R.id.imageViewMediaLoopMode, 1, 
                R.drawable.btn_repeatall_off, R.drawable.btn_repeatall_off, 0, 0);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(mMediaLoopModeObj.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            mMediaLoopModeObj.setLayoutParams(params);
        }

        touchImageView = (TouchImageView) (mContext.findViewById(R.id.imageViewMediaLibraryPathBack));
        touchImageView.init(this, R.id.imageViewMediaLibraryPathBack, 1, 
                R.drawable.btn_pathback_normal, R.drawable.btn_pathback_click, 0, 0);

        touchImageView = (TouchImageView) (mContext.findViewById(R.id.imageViewCpTouchpad));
        touchImageView.init(this, R.id.imageViewCpTouchpad, 5,
                R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_off, R.drawable.btn_tpmode_on, 0);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(touchImageView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            touchImageView.setLayoutParams(params);
        }

        touchImageView = (TouchImageView) (mContext.findViewById(R.id.imageViewCpPpt));
        touchImageView.init(this, R.id.imageViewCpPpt, 5,
                R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_off, R.drawable.btn_pptmode_on, 0);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(touchImageView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            touchImageView.setLayoutParams(params);
        }

        touchImageView = (TouchImageView) (mContext.findViewById(R.id.imageViewCpMedia));
        touchImageView.init(this, R.id.imageViewCpMedia, 5,
                R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_off, R.drawable.btn_mediamode_on, 0);
        // The media mode button is shown as selected, because this is the media screen.
        touchImageView.setButtonState(2);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(touchImageView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            touchImageView.setLayoutParams(params);
        }

        touchImageView = (TouchImageView) (mContext.findViewById(R.id.imageViewCpKeyboard));
        touchImageView.init(this, R.id.imageViewCpKeyboard, 5,
                R.drawable.btn_keyboard_off, R.drawable.btn_keyboard_off, R.drawable.btn_keyboard_on, 0);

        if (firstTimeAdded == true) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(touchImageView.getLayoutParams());
            params.topMargin = params.topMargin - navHeight;
            touchImageView.setLayoutParams(params);
        }

        // The action bar size is resolved from the theme once; if the attribute does not resolve
        // the height stays 0 and is retried next time.
        if (mPreservedBeforeInnerLayoutHeight == 0) {
            // Calculate ActionBar height
            TypedValue tv = new TypedValue();
            if (mContext.getTheme().resolveAttribute(
                    android.R.attr.actionBarSize, tv, true)) {
                mPreservedBeforeInnerLayoutHeight = TypedValue.complexToDimensionPixelSize(
                        tv.data, getResources().getDisplayMetrics());
            }
        }

        // The spacer height reserves room above the inner layout matching the action bar.
        if (mPreservedBeforeInnerLayoutHeight != 0) {
            LinearLayout preserved =
                    (LinearLayout)(mContext.findViewById(R.id.preservedBeforeInnerLayout));
            RelativeLayout.LayoutParams paramsRelative = (RelativeLayout.LayoutParams)(preserved.getLayoutParams());
            paramsRelative.height = mPreservedBeforeInnerLayoutHeight;
            preserved.setLayoutParams(paramsRelative);
            Log.w("ninepin", "initUnsaved: The height of preservedBeforeInnerLayout is " + paramsRelative.height);
        }

    } // end of initUnsaved ()

    /**
     * Paints the background and records the media screen as the current mode, which is what
     * updateListView and onCtrlCallbackEvent check before acting.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // paint the background
        canvas.drawColor(Color.rgb(46, 56, 74));

        // Remember current drawing mode
        mContext.setCurrentMode(3);

    } // end of onDraw ()

    ////////////////////////////////
    // OnTouchEvent
    ////////////////////////////////
    @Override
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {
        // The controls live in the inflated layout and report through onCtrlCallbackEvent; touches
        // on this view itself are consumed and ignored.
        boolean handled = false;
        int action = 0;
        int xAt = 0;
        int yAt = 0;

        action = event.getAction();
        xAt = (int) event.getX(0);
        yAt = (int) event.getY(0) + mContext.getStatusBarHeight() + mContext.getActionBarHeight();

        if (handled == true) {
            invalidate(); // redraw canvas
        }

        return true;
    }

    /**
     * Pauses the media read thread before a control packet is sent; it always returns true.
     */
    public boolean prePacketProcess(int rid) {

        pauseMediaProgress(true, 3);

        return true;

    }

    /**
     * Resumes the read thread paused by prePacketProcess; it always returns true.
     */
    public boolean postPacketProcess() {

        pauseMediaProgress(false, 3);

        return true;

    }

    /**
     * Handles a state change of a control in the media layout, identified by its view id; each
     * handled event stops the volume thread, takes the control lock, pauses the read thread, acts,
     * and then resumes the thread and releases the lock.
     */
    @Override
    public void onCtrlCallbackEvent(int rid) {

        CustomCtrlView obj = (CustomCtrlView) mContext.findViewById(rid);
        // Ids that do not resolve to a view in the activity are ignored.
        if (obj == null) {
            return;
        }

        int state = obj.getState();
        Message msg = new Message();
        boolean resumeMediaThread = true;
        boolean bReleaseControlLock = true;
        boolean bReleaseVolumeLock = false;

        // Filter out the events from other modes.
        if (mContext.getCurrentMode() == 3) {

            Log.w("ninepin", "onCtrlCallbackEvent: MediaView, rid = " + rid + ", state = " + state);
            stopVolumeThread();

            // If the lock is busy the event is ignored, with no pause or packet.
            if (m_ControlLock.acquireAtomicLock() == true) {

                if (prePacketProcess(rid) == true) {

                    // Mode Cluster 
                    if (rid == R.id.imageViewCpTouchpad) {
                        if (state == 2) {
                            // When leaving for another mode the read thread is left paused rather
                            // than resumed.
                            resumeMediaThread = false;
                            // The switch is postponed so it runs after this callback has finished
                            // and released the lock.
                            switchCtrlMode(1, true);
                        }
                    }
                    else if (rid == R.id.imageViewCpPpt) {
                        if (state == 2) {
                            resumeMediaThread = false;
                            switchCtrlMode(2, true);
                        }
                    }
                    else if (rid == R.id.imageViewCpMedia) {
                    }
                    else if (rid == R.id.imageViewCpKeyboard) {
                        if (state == 2) {
                            resumeMediaThread = false;
                            switchCtrlMode(4, true);
                        }
                    }

                    // Volume Images Cluster
                    else if (rid == R.id.volumeWheelMedia) {

                        // Two states are handled: in state 1 the play button is hidden and each
                        // new value is sent right away; in state 0 the play button reappears and
                        // the current value is sent.
                        int volume = mMediaVolumeWheel.getVolume();
                        Log.w("ninepin", "onCtrlCallbackEvent: volumeWheelMedia, state=" + state + ", volume=" + volume);

                        if (state == 0) {

                            ((TouchImageView) (mContext.findViewById(R.id.imageViewMediaPlay))).setVisibility(View.VISIBLE);
                            mMediaVolume = volume;
                            // Skips the next two status reports so a report sent before the host
                            // applied this volume does not move the wheel back.
                            mSkipNextVolumeSyncs = 2;
                            setVolume(mMediaVolume);

                        }
                        else if (state == 1) {

                            ((TouchImageView) (mContext.findViewById(R.id.imageViewMediaPlay)))
                                    .setVisibility(View.INVISIBLE);
                            // Sends nothing when the wheel still shows the last applied volume.
                            if (volume != mMediaVolume) {

                                // Turning the wheel while muted first sends a mute toggle and
                                // resets the icon, so the new volume is audible.
                                if (m_byMuteOn != 0) {
                                    Log.w("ninepin",
                                            "onCtrlCallbackEvent: volumeWheelMedia, Dismiss mute status automatically");
                                    m_byMuteOn = 0;
                                    ((TouchImageView) (mContext.findViewById(R.id.imageViewMediaVolumeStatus)))
                                            .setButtonState(0);
                                    mSkipNextVolumeSyncs = 2;
                                    setVolumeMute();
                                }

                                TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumn);
                                textView.setText(Integer.toString(volume));
                                mMediaVolume = volume;
                                mSkipNextVolumeSyncs = 2;
                                setVolume(mMediaVolume);

                            }
                        }

                    }
                    // Media Buttons Cluster
                    else if (rid == R.id.imageViewMediaPlay) {

                        if (state == 0)
                            m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 7);

                    }
                    else if (rid == R.id.imageViewMediaPrev) {

                        if (state == 0)
                            m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 13);

                    }
                    else if (rid == R.id.imageViewMediaNext) {

                        if (state == 0)
                            m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 14);
                    }
                    else if (rid == R.id.imageViewMediaVolumeStatus) {
                        Log
                                .w("ninepin", "onCtrlCallbackEvent: imageViewMediaVolumeStatus, state="
                                        + obj.getState());

                        // Either state 2 or state 0 sends a toggle; the icon then follows the mute
                        // flag of the next report that is not skipped.
                        if ((state == 2) || (state == 0)) {
                            mSkipNextVolumeSyncs = 2;
                            setVolumeMute();
                        }
                    }
                    else if (rid == R.id.imageViewMediaShuffleMode) {
                        Log.w("ninepin", "onCtrlCallbackEvent: imageViewMediaShuffleMode, state=" + obj.getState());

                        // The request is chosen from the icon's current drawable; the icon changes
                        // only when a later status report carries the new host flag.
                        if (state == 1) {
                            short control = 0;
                            if (mMediaShuffleModeObj.getNormalRid() == R.drawable.btn_random_off) {
                                control = 28; // shuffle on
                            }
                            else {
                                control = 29; // shuffle off
                            }
                            m_PacketControl.setControlInfoPacket(this, (byte) 1, control);
                        }
                    }
                    else if (rid == R.id.imageViewMediaLoopMode) {
                        Log.w("ninepin", "onCtrlCallbackEvent: imageViewMediaLoopMode, state=" + obj.getState());

                        if (state == 1) {
                            // loop on : loop off
                            int i = (mMediaLoopModeObj.getNormalRid() == R.drawable.btn_repeatall_off) ? 26 : 27;
                            m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) i);
                        }
                    }
                    else if (rid == R.id.imageViewMediaLibraryPathBack) {
                        if (state == 0) {
                            Log.w("ninepin", "onCtrlCallbackEvent: imageViewMediaLibraryPathBack");

                            // Goes up one level: first-level lists and current, video and pictures
                            // return to the root, and entries 10 to 13 return to their lists 0 to
                            // 3; at the root the category is unchanged.
                            if (mMediaLibraryCategory == 101
                                    || mMediaLibraryCategory == 0
                                    || mMediaLibraryCategory == 1
                                    || mMediaLibraryCategory == 2
                                    || mMediaLibraryCategory == 3
                                    || mMediaLibraryCategory == 14
                                    || mMediaLibraryCategory == 15) {
                                mMediaLibraryCategory = 100;
                            }
                            else if (mMediaLibraryCategory == 10) {
                                mMediaLibraryCategory = 0;
                            }
                            else if (mMediaLibraryCategory == 11) {
                                mMediaLibraryCategory = 1;
                            }
                            else if (mMediaLibraryCategory == 12) {
                                mMediaLibraryCategory = 2;
                            }
                            else if (mMediaLibraryCategory == 13) {
                                mMediaLibraryCategory = 3;
                            }
                            updateListView();
                        }
                    }

                    // False only when a mode switch was requested above.
                    if (resumeMediaThread == true) {
                        postPacketProcess();
                    }

                    // Release Volume lock
                    if (bReleaseVolumeLock == true) {
                        m_VolumeLock.releaseAtomicLock();
                    }

                    // Release Control lock
                    if (bReleaseControlLock == true) {
                        m_ControlLock.releaseAtomicLock();
                    }

                } // end of if (prePacketProcess(rid) == true)

            } // end of if (m_ControlLock.acquireAtomicLock() == true)

        } // end of if (mContext.getCurrentMode() == MEDIA_DRAW_MODE)

    } // end of onCtrlCallbackEvent()

    /**
     * Adds one synced item, given as "name\tduration", to the list the running sync targets and
     * updates the progress text.
     */
    private void addItemToMediaPlaylist(String data) {
        
        // A negative start index searches from the beginning, so this finds the first tab.
        int index = data.indexOf('\t', -1);
        String name = data;
        // Default duration text used when the item has no tab; the total time is then unchanged.
        String duration = "   00:00";
        if (index != -1) {
            name = data.substring(0, index);
            duration = data.substring(index + 1, data.length());
            mMediaTotalTime += Globals.StrTolongSec(duration);
            // A leading "00" hour field is dropped, e.g. "00:03:25" becomes "03:25".
            if (duration.substring(0, 2).equals("00")) {
                duration = duration.substring(3);
            }
        }
        // Pictures show no duration.
        if (mMediaLibraryCategory == 15) {
            duration = "";
        }

        int count = 0;
        if (mSyncCurrentPlaylist == true) {
            // Items are numbered from 1 in arrival order, so the first item gets "1".
            count = mCurrentPlaylist.size() + 1;
            mCurrentPlaylist.add(new MediaPlaylistItem(Integer.toString(count), name, duration));
        }
        else {
            ArrayList<MediaPlaylistItem> list = null;
            // The target list follows the open category; an unknown category or a missing map
            // entry leaves the item unstored and the progress count at 0.
            if (mMediaLibraryCategory == 10) {
                list = mSpecifiedPlaylist.get(mMediaLibraryPlaylistId);
            }
            else if (mMediaLibraryCategory == 11) {
                list = mMusicBySpecifiedArtist.get(mMediaLibraryPlaylistId);
            }
            else if (mMediaLibraryCategory == 12) {
                list = mMusicBySpecifiedAlbum.get(mMediaLibraryPlaylistId);
            }
            else if (mMediaLibraryCategory == 13) {
                list = mMusicBySpecifiedGenre.get(mMediaLibraryPlaylistId);
            }
            else if (mMediaLibraryCategory == 14) {
                list = mAllVideo;
            }
            else if (mMediaLibraryCategory == 15) {
                list = mAllPictures;
            }
            if (list != null) {
                count = list.size() + 1;
                MediaPlaylistItem item = new MediaPlaylistItem(Integer.toString(count), name, duration);
                list.add(item);
                Log.w("ninepin", "addItemToMediaPlaylist: " + "mMediaLibraryPlaylistId=" + mMediaLibraryPlaylistId + ", "
                        + "item=" + item.getName());
            }
        }

        mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC) + "("
                + count + "/" + mMediaTotalItems + ")");
    }
    
    /**
     * Registers an image spec globally and builds the matching image object for this view under
     * the same key.
     */
    public void putImgHashItem(int key, ImageSpec spec) {
        Globals.SPEC_INFO.put(key, spec);

        ImageObject item = new ImageObject(this, key);
        mImgHash.put(key, item);

    }

    public void updateCtrlPanel() {

    }

    /**
     * Switches the activity to another control screen; with postpone, the mode is set at once and
     * the view change is posted to the current thread's looper so it runs after the current call
     * returns.
     */
    void switchCtrlMode(int mode, boolean postpone) {
        
        switch (mode) {
        case 1: // touchpad
            if (postpone == false) {
                mContext.setTouchpadView();
            }
            else {
                // Setting the mode first makes this view ignore further control events before the
                // new screen is shown.
                mContext.setCurrentMode(1);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        mContext.setTouchpadView();
                    }
                });
            }
            break;
        case 3: // media
            if (postpone == false) {
                mContext.setMediaView();
            }
            else {
                mContext.setCurrentMode(3);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        mContext.setMediaView();
                    }
                });
            }
            break;
        case 2: // presentation
            if (postpone == false) {
                mContext.setPptView();
            }
            else {
                mContext.setCurrentMode(2);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        mContext.setPptView();
                    }
                });
            }
            break;
        case 4: // keyboard
            if (postpone == false) {
                mContext.setKeyboardView();
            }
            else {
                mContext.setCurrentMode(4);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        mContext.setKeyboardView();
                    }
                });
            }
            break;
        default:
            break;
        }

    }

    /**
     * Applies a host position report: negative values are ignored, normal mode updates the seek
     * bar, times and title, and the library's current playlist view updates the playing marker.
     */
    public void setMediaLoader(long position, long duration, long index) {
        
        if ((position < 0) || (duration < 0)) {
            return;
        }

        // Stored even when the report is not shown, so the latest values are kept in either mode.
        mMediaLoaderPos = position;
        mMediaLoaderDuration = duration;

        // Update mMediaLoader only when in MEDIA_NORMAL_MODE
        if (mMediaMode == 0) {
            Log.w("ninepin", "setMediaLoader: MEDIA_NORMAL_MODE");

            double percentage;
            // A zero duration yields progress 0 instead of dividing by zero.
            if (duration == 0) {
                percentage = 0;
            }
            else {
                percentage = mMediaLoaderPos * (1.0) / mMediaLoaderDuration;
            }
            // For example position 90 with duration 360 gives 0.25 and progress 250 of 1000.
            setMediaSeekBar((int) (MEDIA_SEEK_BAR_MAX * percentage));
            Log.w("ninepin", "percentage = " + (int) (MEDIA_SEEK_BAR_MAX * percentage));

            TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
            if (textView != null) {
                textView.setText(Globals.longSecToStr(mMediaLoaderPos));
                textView = (TextView) mContext.findViewById(R.id.textViewMediaDuration);
                textView.setText(Globals.longSecToStr(mMediaLoaderDuration));
            }

            textView = (TextView) mContext.findViewById(R.id.textViewMediaName);
            if (textView != null) {
                // index is one-based from the host. Both the lower and the upper bound are
                // checked.
                if ((mCurrentPlaylist.size() > 0) && (index >= 1) && ((index - 1) < mCurrentPlaylist.size())) {
                    Log.w("ninepin", "setMediaLoader: mCurrentPlaylist.size=" +
                            mCurrentPlaylist.size() + ", index=" + index);
                    MediaPlaylistItem mediaItem = (MediaPlaylistItem)(mCurrentPlaylist.get((int) (index - 1)));
                    // The title is set only when it changes, so a scrolling title is not restarted
                    // on every report; setSelected keeps it marquee-selected.
                    if (textView.getText().equals(mediaItem.getName()) == false) {
                        textView.setText(mediaItem.getName());
                        textView.setSelected(true);
                    }
                }
                else {
                    // An index outside the playlist, or an empty playlist, clears the title.
                    textView.setText("");
                }
            }

        } // end of if (mMediaMode == MEDIA_NORMAL_MODE)

        // Update the playing item only when showing the current playlist
        if ((mMediaMode == 1) &&
                (mMediaLibraryCategory == 101)) {
            Log.w("ninepin", "setMediaLoader: MEDIA_LIBRARY_CURRENT_PLAYLIST");

            if ((mCurrentPlaylist.size() > 0) && (index >= 1) && ((index - 1) < mCurrentPlaylist.size())) {
                Log.w("ninepin", "setMediaLoader: mCurrentPlaylist.size=" + mCurrentPlaylist.size()
                        + ", index=" + index);
                MediaPlaylistItem mediaItem = (MediaPlaylistItem)(mCurrentPlaylist.get((int) (index - 1)));
                
                // Remember the currently playing item in the playlist
                int nOldIndex = -1;
                // Finds the item marked as playing, if any, so at most one item carries the mark.
                for (int iIndex = 0; iIndex < mCurrentPlaylist.size(); iIndex++) {
                    MediaPlaylistItem obj = mCurrentPlaylist.get(iIndex);
                    if (obj.getPlayingStatus() == true) {
                        nOldIndex = iIndex;
                        break;
                    }
                }

                // Only update playing status when the playing index has changed
                if ((int) (index - 1) != nOldIndex) {
                    Log.w("ninepin", "setMediaLoader: setPlayingStatus");
                    if (nOldIndex != -1) {
                        mCurrentPlaylist.get(nOldIndex).setPlayingStatus(false);
                    }
                    mediaItem.setPlayingStatus(true);

                    mMediaPlaylistAdapter.setMode(mMediaLibraryCategory);
                    mMediaPlaylistAdapter.notifyDataSetChanged();
                }
                return;

            }

        } // end of if (mMediaMode == MEDIA_LIBRARY_MODE) && (mMediaLibraryCategory == ...

    } // end of setMediaLoader()
    
    /**
     * Shows the widgets for the current mode and category and refills the visible list from its
     * cache; it does nothing unless the media screen is the current mode.
     */
    private void updateListView() {

        if (mContext.getCurrentMode() != 3) {
            return;
        }

        boolean showNormalUi = false;
        boolean showPlaylist = false;
        boolean showDirectories = false;
        boolean showAlbumList = false;

        // Exactly one of the four groups is chosen; in library mode the category picks the list
        // type.
        if (mMediaMode == 0) {
            showNormalUi = true;
        }
        else if (mMediaMode == 1) {
            if ((mMediaLibraryCategory == 101)
                    || (mMediaLibraryCategory == 10)
                    || (mMediaLibraryCategory == 11)
                    || (mMediaLibraryCategory == 12)
                    || (mMediaLibraryCategory == 13)
                    || (mMediaLibraryCategory == 14)
                    || (mMediaLibraryCategory == 15)) {
                Log.w("ninepin", "updateListView: Show plalylist ListView");
                showPlaylist = true;
            }
            else if ((mMediaLibraryCategory == 100)
                    || (mMediaLibraryCategory == 0)) {
                Log.w("ninepin", "updateListView: Show directories ListView");
                showDirectories = true;
            }
            else if ((mMediaLibraryCategory == 1)
                    || (mMediaLibraryCategory == 2)
                    || (mMediaLibraryCategory == 3)) {
                Log.w("ninepin", "updateListView: Show album list ListView");
                showAlbumList = true;
            }
        }

        int visibility = View.VISIBLE;
        // All normal-mode controls share one visibility value.
        visibility = (showNormalUi) ? View.VISIBLE : View.INVISIBLE;
        TouchImageView touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewMediaPlay);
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
        TextView textView = (TextView) mContext.findViewById(R.id.textViewMediaPosition);
        textView.setVisibility(visibility);
        textView = (TextView) mContext.findViewById(R.id.textViewMediaDuration);
        textView.setVisibility(visibility);
        textView = (TextView) mContext.findViewById(R.id.textViewMediaName);
        textView.setVisibility(visibility);
        SeekBar seekBar = (SeekBar) mContext.findViewById(R.id.seekBarMedia);
        seekBar.setVisibility(visibility);
        if (mMediaVolumeWheel != null) {
            mMediaVolumeWheel.setVisibility(visibility);
        }
        textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumn);
        textView.setVisibility(visibility);
        textView = (TextView) mContext.findViewById(R.id.textViewMediaVolumnHint);
        textView.setVisibility(visibility);
        touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpTouchpad);
        touchImageView.setVisibility(visibility);
        touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpPpt);
        touchImageView.setVisibility(visibility);
        touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpMedia);
        touchImageView.setVisibility(visibility);
        touchImageView = (TouchImageView) mContext.findViewById(R.id.imageViewCpKeyboard);
        touchImageView.setVisibility(visibility);
        ImageView imageView = (ImageView) mContext.findViewById(R.id.imageViewCpLine);
        imageView.setVisibility(visibility);
        
        // The library path bar and its bounds are visible whenever the normal controls are hidden.
        visibility = (showNormalUi) ? View.INVISIBLE : View.VISIBLE;
        RelativeLayout relativeLayout = (RelativeLayout) mContext.findViewById(R.id.mediaLibraryPathInnerLayout);
        relativeLayout.setVisibility(visibility);
        relativeLayout = (RelativeLayout) mContext.findViewById(R.id.mediaLibraryActionBarBg);
        relativeLayout.setVisibility(visibility);
        LinearLayout linearLayout = (LinearLayout) mContext.findViewById(R.id.listViewMediaLibraryUpperBound);
        linearLayout.setVisibility(visibility);
        
        linearLayout = (LinearLayout) mContext.findViewById(R.id.listViewMediaLibraryDirectoriesLowerBound);
        linearLayout.setVisibility((showDirectories == true) ? View.VISIBLE : View.INVISIBLE);
        linearLayout = (LinearLayout) mContext.findViewById(R.id.listViewMediaLibraryPlaylistLowerBound);
        linearLayout.setVisibility((showPlaylist == true) ? View.VISIBLE : View.INVISIBLE);
        linearLayout = (LinearLayout) mContext.findViewById(R.id.listViewMediaLibraryAlbumListLowerBound);
        linearLayout.setVisibility((showAlbumList == true) ? View.VISIBLE : View.INVISIBLE);
        
        textView = (TextView) mContext.findViewById(R.id.textViewMediaLibraryPath);
        if (mMediaLibraryCategory == 100) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH));
        }
        else if (mMediaLibraryCategory == 101) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_CURRENT));
        }
        else if (mMediaLibraryCategory == 0) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_ALL));
        }
        else if (mMediaLibraryCategory == 1) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_ARTIST));
        }
        else if (mMediaLibraryCategory == 2) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_ALBUM));
        }
        else if (mMediaLibraryCategory == 3) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_GENRE));
        }
        else if (mMediaLibraryCategory == 10) {
            // Entry categories append the name of the chosen entry from the parent list, using the
            // stored position.
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_ALL) + "/"
                    + mAllPlaylists.get(mMediaLibraryPlaylistId).getName());
        }
        else if (mMediaLibraryCategory == 11) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_ARTIST) + "/"
                    + mMusicByArtist.get(mMediaLibraryPlaylistId).getName());
        }
        else if (mMediaLibraryCategory == 12) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_ALBUM) + "/"
                    + mMusicByAlbum.get(mMediaLibraryPlaylistId).getName());
        }
        else if (mMediaLibraryCategory == 13) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_GENRE) + "/"
                    + mMusicByGenre.get(mMediaLibraryPlaylistId).getName());
        }
        else if (mMediaLibraryCategory == 14) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_VIDEO));
        }
        else if (mMediaLibraryCategory == 15) {
            textView.setText(mContext.getString(R.string.MEDIA_DIR_PATH) + "/"
                    + mContext.getString(R.string.MEDIA_DIR_PICTURES));
        }

        visibility = (showPlaylist == true) ? View.VISIBLE : View.INVISIBLE;
        ListView listViewPlaylist = (ListView) mContext.findViewById(R.id.listViewMediaPlaylist);
        listViewPlaylist.setVisibility(visibility);
        if (showPlaylist == true) {
            // The backing list is refilled from the matching cache on every call, so the adapter
            // never shares a cache list directly.
            mMediaPlaylist.clear();
            if (mMediaLibraryCategory == 101) {
                mMediaPlaylist.addAll(mCurrentPlaylist);
            }
            else if (mMediaLibraryCategory == 10) {
                mMediaPlaylist.addAll(mSpecifiedPlaylist.get(Integer.valueOf(mMediaLibraryPlaylistId)));
            }
            else if (mMediaLibraryCategory == 11) {
                mMediaPlaylist.addAll(mMusicBySpecifiedArtist.get(Integer.valueOf(mMediaLibraryPlaylistId)));
            }
            else if (mMediaLibraryCategory == 12) {
                mMediaPlaylist.addAll(mMusicBySpecifiedAlbum.get(Integer.valueOf(mMediaLibraryPlaylistId)));
            }
            else if (mMediaLibraryCategory == 13) {
                mMediaPlaylist.addAll(mMusicBySpecifiedGenre.get(Integer.valueOf(mMediaLibraryPlaylistId)));
            }
            else if (mMediaLibraryCategory == 14) {
                mMediaPlaylist.addAll(mAllVideo);
            }
            else if (mMediaLibraryCategory == 15) {
                mMediaPlaylist.addAll(mAllPictures);
            }

            Log.w("ninepin", "updateListView: mMediaPlaylist.size=" + mMediaPlaylist.size());
            mMediaPlaylistAdapter.setMode(mMediaLibraryCategory);
            mMediaPlaylistAdapter.notifyDataSetChanged();
            // Scroll resets to the top only when a different list or entry is opened; refreshing
            // the same list keeps the position.
            if ( (mLastEnteredPlaylist != mMediaLibraryCategory) ||
                    (mLastEnteredPlaylistId != mMediaLibraryPlaylistId) ) {
                mLastEnteredPlaylist = mMediaLibraryCategory;
                mLastEnteredPlaylistId = mMediaLibraryPlaylistId;
                listViewPlaylist.setSelection(0);
            }
        }

        textView = (TextView) mContext.findViewById(R.id.textViewMediaPlaylistHint);
        // The empty-playlist hint appears only for an empty current playlist in library mode.
        if ((mMediaMode == 1)
                && (mMediaLibraryCategory == 101)
                && (mCurrentPlaylist.size() == 0)) {
            textView.setVisibility(View.VISIBLE);
        }
        else {
            textView.setVisibility(View.INVISIBLE);
        }

        visibility = (showDirectories == true) ? View.VISIBLE : View.INVISIBLE;
        ListView listViewDirectories = (ListView) mContext.findViewById(R.id.listViewMediaDirectories);
        listViewDirectories.setVisibility(visibility);
        if (showDirectories == true) {
            mMediaDirectories.clear();
            if (mMediaLibraryCategory == 100) {
                // The adapter is told whether it shows root entries or playlists.
                mMediaDirectoriesAdapter.setIsPlaylist(false);
                mMediaDirectories.addAll(mMediaLibraryRoot);
            }
            else if (mMediaLibraryCategory == 0){
                mMediaDirectoriesAdapter.setIsPlaylist(true);
                mMediaDirectories.addAll(mAllPlaylists);
            }
            Log.w("ninepin", "updateListView: mMediaDirectories.size=" + mMediaDirectories.size());
            mMediaDirectoriesAdapter.notifyDataSetChanged();
        }

        visibility = (showAlbumList == true) ? View.VISIBLE : View.INVISIBLE;
        ListView listViewAlbumList = (ListView) mContext.findViewById(R.id.listViewMediaAlbumList);
        listViewAlbumList.setVisibility(visibility);
        if (showAlbumList == true) {
            mMediaAlbumList.clear();
            if (mMediaLibraryCategory == 1) {
                mMediaAlbumList.addAll(mMusicByArtist);
            }
            else if (mMediaLibraryCategory == 2){
                mMediaAlbumList.addAll(mMusicByAlbum);
            }
            else if (mMediaLibraryCategory == 3) {
                mMediaAlbumList.addAll(mMusicByGenre);
            }
            Log.w("ninepin", "updateListView: mMediaAlbumList.size=" + mMediaAlbumList.size());
            // The adapter's display type follows the category (artist, album or genre).
            mMediaAlbumListAdapter.setType(mMediaLibraryCategory);
            mMediaAlbumListAdapter.notifyDataSetChanged();
            if ( (mLastEnteredAlbumList != mMediaLibraryCategory) ||
                    (mLastEnteredAlbumListId != mMediaLibraryPlaylistId) ) {
                mLastEnteredAlbumList = mMediaLibraryCategory;
                mLastEnteredAlbumListId = mMediaLibraryPlaylistId;
                listViewAlbumList.setSelection(0);
            }
        }

    } // end of updateListView()

    public void updateDrawView() {

        invalidate();

    }

    /**
     * Hands raw bytes to the Bluetooth service obtained in onAttachedToWindow.
     */
    public void BT_send(byte[] data) {

        m_BTservice.BT_send(data);
    }

    public void onRequestReceived(int request, int result, Intent intent) {

    }

    /**
     * Back in normal mode stops the media read thread and switches straight to the touchpad
     * screen; back in library mode returns to the player controls.
     */
    public void onBackPressed() {

        stopVolumeThread();
        if (m_ControlLock.acquireAtomicLock() == true) {

            if (mMediaMode == 0) {
                m_PacketControl.setMediaReadThread(this, false);
                switchCtrlMode(1, false);
            }
            else if (mMediaMode == 1) {
                backToNormalMode();
            }

            m_ControlLock.releaseAtomicLock();

        }

    } // end of onBackPressed()

    ////////////////////////////////////////////////////////////////////////////
    //
    // Function: pauseMediaProgress
    //
    // Description:
    //      Pause/Resume the MediaProgress thread
    //
    // Parameter:
    //      boolean     true/false MediaProgress thread pause/resume
    //      int         category of the pause request
    //
    ////////////////////////////////////////////////////////////////////////////
    public void pauseMediaProgress(boolean bOnOff, int byCategory) {

        // Does nothing until onAttachedToWindow has created m_PacketControl.
        if (m_PacketControl != null) {
            m_PacketControl.pauseMediaReadThread(bOnOff, byCategory);
        }

    }

    /**
     * Starts or stops the media read thread; a no-op before initialisation.
     */
    public void setMediaReadThread(boolean start) {

        if (m_PacketControl != null) {
            m_PacketControl.setMediaReadThread(this, start);
        }

    }

    /**
     * Pauses the read thread under category 3 and queues the sync request; the handler takes the
     * lock, and the finish message resumes the thread.
     */
    public void syncMediaPlaylistWithHost(int what, int category, int playlistID) {

        pauseMediaProgress(true, 3);

        ProcessHandler.sendMessage(Message.obtain(ProcessHandler, what, category, playlistID));

    }
    
    /**
     * Resyncs the host's current playlist now if it can be seen, in normal mode or the library's
     * current-playlist view; otherwise it only marks it dirty for later.
     */
    public void syncMediaPlaylistDirty(int what, int category, int playlistID) {

        if ((mMediaMode == 0) ||
                ((mMediaMode == 1) &&
                (mMediaLibraryCategory == 101))) {
            Log.w("ninepin", "syncMediaPlaylistDirty: Process dirty pending for current playlist now");
            mIsCurrentPlaylistDirty = false;
            // Category 14 is the pause the sync finish and clear-playlist messages resume.
            pauseMediaProgress(true, 14);
            ProcessHandler.sendMessage(Message.obtain(ProcessHandler, what, category, playlistID));

        } else {
            Log.w("ninepin", "syncMediaPlaylistDirty: Dirty pending for current playlist");
            mIsCurrentPlaylistDirty = true;
        }
        
    }
    
    /**
     * Shows the wait dialog, pauses the read thread and starts a directory sync for the category;
     * message 65291 later closes the dialog and resumes the thread.
     */
    public void syncMediaDirWithHost(int category, boolean getCover) {
        
        mPleaseWaitDlg.setMessage(mContext.getString(R.string.MEDIA_PLAYLIST_SYNC));
        mPleaseWaitDlg.show();

        pauseMediaProgress(true, 3);
        m_PacketMediaSyncDir.setMediaSyncDirThread(mThis, (byte) category, getCover, (short) 0, (short) -1);
        
    }

    /**
     * Lets packet threads post work to the handler, optionally delayed in milliseconds.
     */
    public void sendMessage(Message msg, long delayed) {

        ProcessHandler.sendMessageDelayed(msg, delayed);

    }

    public void sendMessage(Message msg) {

        sendMessage(msg, 0);

    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Function: initMediaSeekBar
    //
    // Description:
    //      Initialize media seek bar onChangeListener
    //
    ////////////////////////////////////////////////////////////////////////////
    public void initMediaSeekBar() {

        // Binds the seek bar and scales it to 0..1000; drags pause status updates and send a seek
        // when released.
        m_MediaSeekBar = (SeekBar) mContext.findViewById(R.id.seekBarMedia);
        m_MediaSeekBar.setMax(MEDIA_SEEK_BAR_MAX);

        m_MediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.w("ninepin", "initMediaSeekBar(), onProgressChanged(): " + progress + ", fromUser = " + fromUser);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.w("ninepin", "initMediaSeekBar(), onStartTrackingTouch()");
                // From here on host reports no longer move the bar, so the thumb stays under the
                // finger.
                m_bMediaSeekBarFromUser = true;
                pauseMediaProgress(true, 3);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.w("ninepin", "initMediaSeekBar(), onStopTrackingTouch(): " + seekBar.getProgress());

                // Converts progress to a position in the units getMediaDuration returns, e.g.
                // duration 200 and progress 333 give 66.6 plus 0.5, rounded up to 68.
                int setPos = (int) Math.ceil((m_PacketControl.getMediaDuration()
                        * (seekBar.getProgress() / (float) MEDIA_SEEK_BAR_MAX)) + 0.5);
                
                // If the lock is busy the seek is dropped, but the read thread is still resumed
                // and the drag flag cleared.
                if (m_ControlLock.acquireAtomicLock() == true) {
                    m_PacketControl.setControlInfoPacket(mThis, (byte) 1, (short) 15, setPos);
                    m_ControlLock.releaseAtomicLock();
                }
                pauseMediaProgress(false, 3);
                
                m_bMediaSeekBarFromUser = false;
            }
        });

    } // end of initMediaSeekBar()

    /**
     * Moves the seek bar unless the user is dragging it; before initMediaSeekBar it does nothing.
     */
    public void setMediaSeekBar(int progress) {

        if ((m_MediaSeekBar != null) && (m_bMediaSeekBarFromUser == false)) {
            Log.w("ninepin", "setMediaSeekBar(), progress = " + progress);
            m_MediaSeekBar.setProgress(progress);
        }

    }

    public int getMediaMode() {

        return mMediaMode;

    }
    
    /**
     * Returns the view to normal mode at the library root and forces a fresh layout: with
     * mMediaLayout null the next initUnsaved reinflates and reruns the first-time setup, and
     * clearing the root list keeps its entries from doubling.
     */
    public void resetParameters() {

        mMediaMode = 0;
        mMediaLibraryCategory = 100;
        mMediaLayout = null;
        // With -1 the next status report always applies its volume to the wheel.
        mMediaVolume = -1;
        mMediaLibraryRoot.clear();

        clearMediaLibraryCache();

        if (m_PacketControl != null) {
            m_PacketControl.pauseThreadByPlaylist(false);
        }
        
    }
    
    /**
     * Replaces the per-entry maps and nulls the list caches, so each category is fetched from the
     * host again when next opened.
     */
    void clearMediaLibraryCache() {
        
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

    /**
     * Sent before each menu action, back press and control event; it requires m_PacketControl, so
     * it is only valid after onAttachedToWindow.
     */
    public void stopVolumeThread() {

        m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 10, false);

    }

    /**
     * Asks the host to enable the media plug-in and resumes the thread via
     * pauseThreadByPlaylist(false).
     */
    public void enableMediaPlugin() {
        
        pauseMediaProgress(true, 3);
        m_PacketControl.setControlInfoPacket(this, (byte) 1, (short) 30);
        pauseMediaProgress(false, 3);
        m_PacketControl.pauseThreadByPlaylist(false);

    }

    /**
     * Asks whether to enable the media plug-in; the button labelled "YES" is the negative button,
     * so its press matches Lbtn and calls enableMediaPlugin, while "NO" just closes the dialog.
     */
    public void enablePluginDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // button handler
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == Lbtn) {
                    enableMediaPlugin();
                }
            }
        };

        builder.setTitle(DLG_TITLE);
        builder.setMessage(DLG_MSG);
        builder.setPositiveButton(DLG_R_BTN, OkClick);
        builder.setNegativeButton(DLG_L_BTN, OkClick);

        // create and show the alert dialog
        Dialog dialog = builder.create();
        // The dialog cannot be dismissed without choosing a button.
        dialog.setCancelable(false);
        dialog.show();

    } // end of enablePluginDialog()

    /**
     * Gives a menu item an icon and keeps it always on the action bar.
     */
    @SuppressLint("NewApi")
    public void addActionButton(MenuItem item, int iconRes) {

        item.setIcon(iconRes);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    /**
     * Builds the action-bar menu for the current mode; ids 7, 6 and 5 are the values
     * processMenuItem switches on.
     */
    @SuppressLint("NewApi")
    public void drawMenuItem(Menu menu) {
        menu.add(Menu.NONE, 1, 0, R.string.MENU_DISCONNECT);

        if (mMediaMode == 0) {

            addActionButton(menu.add(1, 7, 0, R.string.MEDIA_MENU_LAUNCH),
                    R.drawable.icon_actionbar_mediaplayer);

            addActionButton(menu.add(1, 6, 0, R.string.MEDIA_MENU_FULLSCREEN),
                    R.drawable.icon_actionbar_fscn);

            addActionButton(menu.add(1, 5, 0, R.string.MEDIA_MENU_PLAYLIST),
                    R.drawable.icon_actionbar_playlist);

        } // end of if (mMediaMode == MEDIA_NORMAL_MODE)
        else {
            
            // In library mode the bar shows an up arrow instead of buttons; selecting it reaches
            // processMenuItem as android.R.id.home.
            mContext.getActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            mContext.getActionBar().setDisplayHomeAsUpEnabled(true);
            mContext.getActionBar().setIcon(R.drawable.icon_actionbar_controlrim);
            mContext.getActionBar().setTitle(R.string.MEDIA_ACTIONBAR_TITLE);

        } // end of else...

    } // end of drawMenuItem()

    /**
     * Switches to normal mode and refreshes the lists and action bar; the mode is set first so
     * syncMediaPlaylistDirty sees normal mode and runs a deferred resync now.
     */
    public void backToNormalMode() {

        mMediaMode = 0;
        updateListView();
        mContext.updateActionBarMenu();

        if (mIsCurrentPlaylistDirty == true) {
            syncMediaPlaylistDirty(65283, 9, 0);
        }
        
    }

    /**
     * Sends the volume value with the read thread paused for the send only.
     */
    public void setVolume(int volume) {
        
        pauseMediaProgress(true, 3);
        m_PacketControl.setControlInfoPacket(mThis, (byte) 1, (short) 17, volume);
        pauseMediaProgress(false, 3);
        
    }

    /**
     * Sends a mute toggle; the icon follows the mute flag in a later status report.
     */
    public void setVolumeMute() {
        
        pauseMediaProgress(true, 3);
        m_PacketControl.setControlInfoPacket(mThis, (byte) 1, (short) 31);
        pauseMediaProgress(false, 3);
        
    }

    /**
     * Notice shown instead of opening the library while the dirty flag is 2; its only button
     * closes it.
     */
    public void syncMediaDialog() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // add a button
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing but close the dialog
            }
        };

        builder.setTitle(R.string.MEDIA_DIALOG_TITLE);
        builder.setMessage(R.string.MEDIA_DIALOG_MSG);
        builder.setNegativeButton(R.string.BTN_OK, OkClick);

        // create and show the alert dialog
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

    } // end of syncMediaDialog()

} // end of MediaView
