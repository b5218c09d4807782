/*
 * Holds one playlist row's index, name and duration as display strings, plus the playing and
 * highlight flags the playlist adapter uses to pick symbols and colors.
 */
package com.teltario.remotelink;

public class MediaPlaylistItem {
  /**
   * Kept as text so the adapter can show it directly.
   */
  private String mIndex;
  private String mName;
  private String mDuration;
  private boolean mPlayingStatus;
  private boolean mHighlight;

  /**
   * Leaves all strings null and both flags false.
   */
  public MediaPlaylistItem() {
  }
  
  public MediaPlaylistItem(String index, String name, String duration) {
    mIndex = index;
    mName = name;
    mDuration = duration;
    mPlayingStatus = false;
    mHighlight = false;
  }
  
  public String getIndex() {
    return mIndex;
  }
  
  public String getName() {
    return mName;
  }
  
  public String getDuration() {
    return mDuration;
  }
  
  public boolean getPlayingStatus() {
    return mPlayingStatus;
  }
  
  public boolean getHighlight() {
    return mHighlight;
  }
  
  public void setPlayingStatus(boolean b) {
    mPlayingStatus = b;
  }
  
  public void setHighlight(boolean b) {
    mHighlight = b;
  }
}
