/*
 * Binds directory or playlist entries into rows whose layout holds two icon views. The isPlaylists
 * flag set by setIsPlaylist decides which of them may appear, and the other is always hidden. Each
 * getView call inflates a fresh row and fills its name and detail text from the item.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MediaDirectoriesAdapter extends ArrayAdapter<MediaDirectoriesItem> {
  private AsusMainActivity mContext = null;
  private int mResourceId;
  /**
   * False by default, so rows use the directory icon until setIsPlaylist(true) is called; the flag
   * is read at bind time, so a change only affects rows built afterwards.
   */
  private boolean isPlaylists = false;
  
  public MediaDirectoriesAdapter(Context context, int resource, List<MediaDirectoriesItem> objects) {
    super(context, resource, objects);
    mContext = (AsusMainActivity) context;
    mResourceId = resource;
  }
  
  public void setIsPlaylist(boolean b) {
    isPlaylists = b;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(mContext);
    View view = inflater.inflate(mResourceId, null);
    
    MediaDirectoriesItem item = getItem(position);
    
    // Set Icon
    if (isPlaylists) {
      ImageView imageView = (ImageView) view.findViewById(R.id.mediaPlaylistsIcon);
      // The chosen icon follows the item's show-icon flag. It uses GONE rather than INVISIBLE, so
      // a hidden icon takes no space in the row.
      int visibility = item.getShowIcon()?View.VISIBLE:View.GONE;
      imageView.setVisibility(visibility);
      imageView = (ImageView) view.findViewById(R.id.mediaDirectoriesIcon);
      imageView.setVisibility(View.GONE);
    } else {
      ImageView imageView = (ImageView) view.findViewById(R.id.mediaDirectoriesIcon);
      int visibility = item.getShowIcon()?View.VISIBLE:View.GONE;
      imageView.setVisibility(visibility);
      imageView = (ImageView) view.findViewById(R.id.mediaPlaylistsIcon);
      imageView.setVisibility(View.GONE);
    }
    
    // Set Text
    TextView name = (TextView) view.findViewById(R.id.mediaDirectoriesName);
    name.setText(item.getName());
    
    TextView detail = (TextView) view.findViewById(R.id.mediaDirectoriesDetail);
    detail.setText(item.getDetail());
    
    return view;
  }
}
