/*
 * Binds playlist entries into rows, choosing each row's leading symbol and text layout from a
 * numeric mode given by setMode. getView inflates a fresh row, hides every child of the symbol
 * container and shows the blank placeholder. It then turns on the symbol the mode asks for. Modes
 * 14 and 15 split the item name with two regular expressions, while other modes show it whole. The
 * item's playing and highlight flags tint the name, time and row background.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlaylistAdapter extends ArrayAdapter<MediaPlaylistItem> {  
  private AsusMainActivity mContext = null;
  private int mResourceId;
  /**
   * Starts at 0, which matches no case of the switch, so only the blank placeholder shows until
   * setMode is called.
   */
  private int mMediaMode = 0;
  
  public MediaPlaylistAdapter(Context context, int resource, List<MediaPlaylistItem> objects) {
    super(context, resource, objects);
    mContext = (AsusMainActivity)context;
    mResourceId = resource; 
  }
  
  public void setMode(int iMode) {
    mMediaMode = iMode;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = LayoutInflater.from(mContext); 
    View view = inflater.inflate(mResourceId, null);
    
    MediaPlaylistItem item = getItem(position);

    // Set Icon - Playing Song Index
    RelativeLayout lSymbolContainer = (RelativeLayout) view.findViewById(R.id.mediaPlaylistIndexLayout);
    // Clearing every child first means only the symbols turned on below are visible, whatever the
    // layout's defaults are.
    for(int i=0; i<lSymbolContainer.getChildCount(); i++) {
      if(lSymbolContainer.getChildAt(i).getVisibility() != View.GONE)
        lSymbolContainer.getChildAt(i).setVisibility(View.GONE);
      }
    
    ImageView iBlank = (ImageView) view.findViewById(R.id.mediaPlaylistBlank);
    iBlank.setVisibility(View.VISIBLE);
    
    switch(mMediaMode) {
    
    case 10:
    case 11:
    case 12:
    case 13:
      ImageView iSingle = (ImageView) view.findViewById(R.id.mediaPlaylistSingle);
      iSingle.setVisibility(View.VISIBLE);
      break;
      
    case 101:
      if(item.getPlayingStatus()) {
        ImageView iPlay = (ImageView) view.findViewById(R.id.mediaPlaylistPlaying);
        iPlay.setVisibility(View.VISIBLE);
        iBlank.setVisibility(View.GONE);
      } else {
        TextView tvIndex = (TextView) view.findViewById(R.id.mediaPlaylistIndex);
        // The index is a String, so this calls the CharSequence overload of setText rather than
        // the resource-id one.
        tvIndex.setText(item.getIndex());
        tvIndex.setVisibility(View.VISIBLE);
        iBlank.setVisibility(View.GONE);
      }
      break;
      
      // Having no break, mode 14 runs on into case 15, so it shows both the video and image
      // symbols while mode 15 shows only the image symbol.
      case 14:
        ImageView iVideo = (ImageView) view.findViewById(R.id.mediaPlaylistVideo);
        iVideo.setVisibility(View.VISIBLE);
      case 15:
        ImageView iImage = (ImageView) view.findViewById(R.id.mediaPlaylistImage);
        iImage.setVisibility(View.VISIBLE);
        break;
    }

    // Set Text
    if (mMediaMode == 15||
        mMediaMode == 14) {
      // Greedy match from the start up to the last dot followed by three or four letters: a name
      // of a.b.mp4 extra yields a.b.mp4. With no match, the name view keeps its layout text.
      Pattern mPattern = Pattern.compile("(?:(\\A.+\\.[a-zA-Z]{3,4}))");
      Matcher mMatcher = mPattern.matcher(item.getName());
      if(mMatcher.find()) {
        TextView txtName = (TextView) view.findViewById(R.id.mediaPlaylistName);
        txtName.setText(mMatcher.group(0));
      }
      
      // Finds the first run of three slash-separated numbers, a space and two colon-separated
      // numbers, and shows it in the extra view, which otherwise stays as the layout sets it.
      mPattern = Pattern.compile("(?:(\\d+/\\d+/\\d+[ ]\\d+[:]\\d+))");
      mMatcher = mPattern.matcher(item.getName());
      if(mMatcher.find()) {
        TextView txtNameAddition = (TextView) view.findViewById(R.id.mediaPlaylistNameAddition);
        txtNameAddition.setVisibility(View.VISIBLE);
        txtNameAddition.setText(mMatcher.group(0));
      }
    } else {
      TextView txtName = (TextView) view.findViewById(R.id.mediaPlaylistName);
      txtName.setText(item.getName());
      if(mMediaMode == 101) {
        if(item.getPlayingStatus()) {
          // 0xFF2C94C9 is the opaque form of the #2c94c9 used for highlighted row backgrounds
          // below.
          txtName.setTextColor(0xFF2C94C9);
        }
      }
    }

    // Set Time
    TextView txtTime = (TextView) view.findViewById(R.id.mediaPlaylistTime);
    txtTime.setText(item.getDuration());
    if(mMediaMode == 101) {
      if(item.getPlayingStatus()) {
        txtTime.setTextColor(0xFF2C94C9);
      }
    }
    
    view.setBackgroundColor(item.getHighlight() ? Color.parseColor("#2c94c9") : Color.TRANSPARENT);

    return view;
  }
}
