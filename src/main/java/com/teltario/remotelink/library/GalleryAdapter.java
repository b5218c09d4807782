/*
 * Feeds a gallery widget one image per slide: the constructor builds the slide file paths from a
 * count and fixes a 4:3 item size from a height, getView decodes each file into a small bitmap on
 * demand, and deleteAllPpts removes the same files from storage.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter
{
	private AsusMainActivity mContext;
	private ArrayList<String> mPhotoList = new ArrayList<String>();
	private int mGalleryIdealHeight = 0;
	private int mGalleryIdealWidth = 0;
	private final static int mGallerySpecHeight = 80;
	private String mPptDir = Environment.getExternalStorageDirectory().toString() + "/" + Globals.APP_NAME + "/" + "save_ppt/";

	public GalleryAdapter(Context c, int cntSlides, int cyForPptGallery)
	{
		mContext = (AsusMainActivity)c;
		// Slide numbers start at 1, so index 0 maps to ppt1.jpg; a count of zero or less leaves
		// the list empty.
		for (int i = 1; i <= cntSlides; i ++)
		{
			String filePath = mPptDir + "ppt" + i + ".jpg";
			mPhotoList.add(filePath);
		}
		if (mPhotoList.size() > 0)
		{
			Log.w("ninepin", "GalleryAdapter: pathPpt1=" + mPhotoList.get(0));
		}
		mGalleryIdealHeight = cyForPptGallery;
		// Height divided by 0.75 gives 4:3; a height of 120 yields width 160.
		mGalleryIdealWidth = (int)(mGalleryIdealHeight/0.75);
		Log.w("ninepin", "GalleryAdapter: mGalleryIdealHeight=" + mGalleryIdealHeight);
	}

	@Override
	public int getCount()
	{
		return mPhotoList.size();
	}

	@Override
	public Object getItem(int i)
	{
		return mPhotoList.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent)
	{
		// Each call builds a new ImageView and decodes the file again; convertView is not reused.
		ImageView imageView = new ImageView(mContext);

		// Decode at the fixed spec size (4:3), but lay out at the ideal size
		int cy = GalleryAdapter.mGallerySpecHeight;
		// With spec height 80, cx is (int)(80 / 0.75) = 106, the decode limit.
		int cx = (int)(cy / 0.75);
		Log.w("ninepin", "GalleryAdapter::getView: Ideal gallery item size=" + cx + "," + cy + ")");

		Bitmap bmp = Globals.resizeImage(cx, cy, mPhotoList.get(index));
		imageView.setImageBitmap(bmp);
		Gallery.LayoutParams layoutParam = new Gallery.LayoutParams(mGalleryIdealWidth, mGalleryIdealHeight);
		imageView.setLayoutParams(layoutParam);

		return imageView;
	}

	public String get(int index)
	{
		return mPhotoList.get(index);
	}

	public int getGalleryIdealHeight()
	{
		return mGalleryIdealHeight;
	}

	public int getGalleryIdealWidth()
	{
		return mGalleryIdealWidth;
	}

	public boolean deleteAllPpts()
	{
		boolean bSucceeded = true;
		for (int i = 0; i < getCount(); i ++)
		{
			String path = (String)getItem(i);
			File file = new File(path);
			// Stops at the first file that cannot be deleted and returns false, leaving later
			// files on disk; the path list is not cleared. An empty list returns true.
			if (!file.delete())
			{
				Log.w("ninepin", "GalleryAdapter, deleteAllPpts(): failed on " + i);
				bSucceeded = false;
				break;
			}
		}

		return bSucceeded;
	}
}
