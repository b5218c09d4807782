/*
 * Holds one control's layout record: type code, unscaled position and up to four drawable resource
 * ids, with unused ids left at 0 so ImageObject skips decoding them.
 */
package com.teltario.remotelink;

public class ImageSpec {
	int mType;
	int mX;
	int mY;
	int mRid1; // resource id
	int mRid2; // resource id
	int mRid3; // resource id
	int mRid4; // resource id

	public ImageSpec(int type, int rid, int x, int y) {
		assert(type != 0);

		mType = type;
		mRid1 = rid;
		mRid2 = 0;
		mRid3 = 0;
		mRid4 = 0;
		mX = x;
		mY = y;
	}
	/**
	 * rid1 is the default image and rid2 the alternate one.
	 */
	public ImageSpec(int type, int rid1, int rid2, int x, int y) {
		assert(!((type == 1) ||
		         (type == 2) ||
		         (type == 4) ||
		         (type == 5) ||
		         (type == 6) ||
		         (type == 7)));

		mType = type;
		mRid1 = rid1;
		mRid2 = rid2;
		mRid3 = 0;
		mRid4 = 0;
		mX = x;
		mY = y;
	}
	public ImageSpec(int type, int rid1, int rid2, int rid3, int rid4, int x, int y) {
		assert(type != 3);

		mType = type;
		mRid1 = rid1;
		mRid2 = rid2;
		mRid3 = rid3;
		mRid4 = rid4;
		mX = x;
		mY = y;
	}
}
