/*
 * Holds a directory row's name, an empty detail text and a flag for whether the row's icon is
 * shown.
 */
package com.teltario.remotelink;

public class MediaDirectoriesItem {
  private boolean mShowIcon;
  private String mName;
  private String mDetail;
  
  /**
   * Leaves every field at its default: null name and detail, and a hidden icon.
   */
  public MediaDirectoriesItem() {
  }
  
  public MediaDirectoriesItem(String name) {
    mName = name;
    mDetail = "";
    mShowIcon = true;
  }
  
  public String getName() {
    return mName;
  }
  
  public String getDetail() {
    return mDetail;
  }
  
  public boolean getShowIcon() {
    return mShowIcon;
  }
  
  public void setShowIcon(boolean b) {
    mShowIcon = b;
  }
}
