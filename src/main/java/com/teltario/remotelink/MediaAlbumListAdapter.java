/*
 * Binds album entries into list rows. Each getView call inflates a fresh row and tries to load a
 * cover picture from a per-type folder on external storage. When no picture loads, the row falls
 * back to a bundled drawable. setType picks that folder, so call it before rows are built to get
 * covers from the intended folder.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MediaAlbumListAdapter extends ArrayAdapter<MediaAlbumListItem> {
  /**
   * Holds the context cast to the main activity; the constructor throws ClassCastException for any
   * other context.
   */
  private AsusMainActivity mContext = null;
  private int mResourceId;
  
  /**
   * Folder number inserted into the cover path; stays 1 until setType changes it.
   */
  private int mType = 1;
  
  public MediaAlbumListAdapter(Context context, int resource, List<MediaAlbumListItem> objects) {
    super(context, resource, objects);
    mContext = (AsusMainActivity) context;
    mResourceId = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(mContext);
    View view = inflater.inflate(mResourceId, null);
    
    MediaAlbumListItem item = getItem(position);
    
    // Set Icon
    ImageView imageView = (ImageView) view.findViewById(R.id.mediaAlbumListIcon);
    Log.w("ninepin","MediaAlbumListAdapter: imageView size=("+
        imageView.getWidth()+","+imageView.getHeight()+")"
        );
    // For type 1 and an item named X this builds the path
    // external-storage/RemoteLink/media_cover/1/X.jpg.
    String imgPath = Environment.getExternalStorageDirectory().toString()+"/"+
        "RemoteLink"+"/media_cover"+"/"+mType+"/"+item.getName()+".jpg";
    Bitmap bmp = Globals.resizeImage(imageView.getWidth(), imageView.getHeight(),imgPath);//must put path as param
    // The flag is rewritten on every bind, so it reflects whether the most recent load returned
    // null.
    item.setUseDefaultIcon(bmp == null);
    if(item.getUseDefaultIcon() == true){
            imageView.setImageResource(R.drawable.item_albumpic);
        } else {
            imageView.setImageBitmap(bmp);
        }

    // Set Text
    TextView name = (TextView) view.findViewById(R.id.mediaAlbumListName);
    name.setText(item.getName());
    
    // Set Type
    TextView detail = (TextView) view.findViewById(R.id.mediaAlbumListDetail);
    detail.setText(item.getDetail());
    
    return view;
  }

  public void setType(int iType) {
    mType = iType;
  }
}
