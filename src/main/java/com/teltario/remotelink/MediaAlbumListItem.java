/*
 * Holds one album row's name, its detail text and a flag telling the adapter whether the row shows
 * the bundled default icon.
 */
package com.teltario.remotelink;

public class MediaAlbumListItem {
  private boolean mUseDefaultIcon;
  private String mName;
  private String mDetail;
  
  /**
   * Leaves name and detail null and the default-icon flag false.
   */
  public MediaAlbumListItem() {
  }

  public MediaAlbumListItem(String name, String detail) {
    mName = name;
    mDetail = detail;
    mUseDefaultIcon = true;
  }
  
  public String getName() {
    return mName;
  }
  
  public String getDetail() {
    return mDetail;
  }
  
  public boolean getUseDefaultIcon() {
    return mUseDefaultIcon;
  }
  public void setUseDefaultIcon(boolean useDefault){
      mUseDefaultIcon = useDefault;
  }
}
