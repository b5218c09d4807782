/*
 * Feeds a `Gallery` with slide images named ppt1.jpg to pptN.jpg in the app cache directory. Each
 * item is a new `ImageView` holding a small bitmap from `Globals.resizeImage`, laid out in a 4:3
 * box whose height the caller supplies. `deleteAllPpts` removes those files from disk.
 */
package com.teltario.remotelink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

//class to display gallery
public class GalleryAdapter extends BaseAdapter {

	//for fine tune size rate of each page
	private static final int mGallerySpecHeight = 80;
	private AsusMainActivity mContext;
	private ArrayList<String> mPhotoList = new ArrayList<>();
	private int mGalleryIdealHeight = 0;
	private int mGalleryIdealWidth = 0;
	private String mPptDir;
	
	public GalleryAdapter(Context context, int numOfFiles, int maxHeight) {
		// The context must be the activity type named in the cast, or a `ClassCastException` is
		// thrown.
		mContext = (AsusMainActivity)context;
		mPptDir = mContext.getCacheDir().toString() + "/RemoteLink/save_ppt/";
		//load ppt image paths to mPhotoList
		for (int i = 1; i <= numOfFiles; i++) {
			mPhotoList.add(mPptDir+"ppt"+i+".jpg");
		}
		
		if(mPhotoList.size()>0){
			Log.w("ninepin","GalleryAdapter: pathPpt1="+mPhotoList.get(0));
		}
		mGalleryIdealHeight = maxHeight;
		// The width is the height divided by 0.75, giving 4:3. For example, 300 gives 400, and 100
		// gives 133 after truncation.
		mGalleryIdealWidth = (int)(mGalleryIdealHeight/0.75);
		Log.w("ninepin","GalleryAdapter: mGalleryIdealHeight="+mGalleryIdealHeight);
	}
	@Override
	public int getCount() {
		Log.e("ninepin", "GalleryAdapter: getCount() ="+mPhotoList.size());
		return mPhotoList.size();
	}
	@Override
	public Object getItem(int pos) {
		return (pos >= 0 && pos < mPhotoList.size())? mPhotoList.get(pos):null;
	}
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		View view = null;
		// Positions outside the list return a null view.
		if (pos < mPhotoList.size() && pos >= 0) {
			
			// `convertView` is not reused, so each call builds a new view and loads a new bitmap.
			ImageView imgView = new ImageView(mContext);
		
			// The load size is fixed by `mGallerySpecHeight`: 80 tall and 106 wide (80/0.75 =
			// 106.67, truncated). It does not depend on the display size set by the layout params.
			int reqWidth = (int)(mGallerySpecHeight/0.75);
			int reqHeight = mGallerySpecHeight;
			Log.w("ninepin", "GalleryAdapter::getView: Ideal gallery item size=" + reqWidth + "," + reqHeight + ")");
			
			//set imageView (image)
			Bitmap smallBitmap = Globals.resizeImage(reqWidth, reqHeight, mPhotoList.get(pos));
			imgView.setImageBitmap(smallBitmap);
			
			//set layout (layoutparam)
			Gallery.LayoutParams layoutParam = new Gallery.LayoutParams(mGalleryIdealWidth, mGalleryIdealHeight);
			imgView.setLayoutParams(layoutParam);
			
			imgView.setBackgroundColor(Color.LTGRAY);
			view = imgView;

		}
		return view;
	}
	/**
	 * Unlike `getItem`, there is no bounds check, so an out-of-range position throws
	 * `IndexOutOfBoundsException`.
	 */
	public String get (int pos) {
		return mPhotoList.get(pos);
	}
	
	public int getGalleryIdealHeight(){
		return mGalleryIdealHeight;
	}
	public int getGalleryIdealWidth(){
		return mGalleryIdealWidth;
	}
	public boolean deleteAllPpts() {
		return deleteAllPpts(0);
	}
	/**
	 * Deletes from `indexStart` to the end and stops at the first failed delete, leaving the later
	 * files in place. List entries are not removed, so `getCount` is unchanged.
	 */
	public boolean deleteAllPpts(int indexStart) {
		for (int i = indexStart; i < getCount(); i++) {
			if (false == (new File((String)this.getItem(i))).delete()) {
				Log.w("ninepin", "GalleryAdapter, deleteAllPpts(): failed on " + i);
				return false;
			}
		}
		return true;
	}
}
