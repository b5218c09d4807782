/*
 * Shows the user settings screen on top of the hosting activity, fills it from a private
 * preferences file, and writes every field back when the user leaves. onAttachedToWindow builds
 * the screen once, and onWindowVisibilityChanged builds it again if its layout has gone from the
 * activity. The name falls back to the device's Google account and then to a fixed string.
 * Fast-login credentials are stored encoded with six random values saved next to them. A picked
 * profile picture is resized, saved to external storage and read back from there on the next
 * build.
 */
package com.teltario.remotelink;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

public class UserSettingView extends View implements CallbackEvent {
	/**
	 * The constructor casts the context, so this view can only be created by the main activity
	 * class; any other context throws ClassCastException.
	 */
	private AsusMainActivity		mContext;
	private HashMap <Integer, ImageObject>  mImgHash = new HashMap <Integer, ImageObject>();
	/**
	 * Makes sure the layout is inflated and ImageObject is set up only on the first attach.
	 */
	private boolean					mInit = false;
	private SharedPreferences		mSharedPref;
	private String					mUserName = "";
	private String					mUserTitle = "";

	public UserSettingView(Context context) {
		super(context);
		
		mContext     = (AsusMainActivity)context;
		setFocusable(true);

		// Every value in this file is stored as a string, including booleans and numbers, so every
		// reader parses what it gets back.
		mSharedPref = mContext.getSharedPreferences( mContext.getString(R.string.preference_user_setting), Context.MODE_PRIVATE);
	}

	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
		if( !mInit ){
			initUnsaved();
			// The vertical offset is the status bar height plus the action bar height, the same
			// offset onTouchEvent adds to y.
			ImageObject.init( mContext.getRatioX(), mContext.getRatioY(), 0, mContext.getStatusBarHeight()+mContext.getActionBarHeight());
			mInit = true;
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged (int visibility) {
		super.onWindowVisibilityChanged (visibility);
		
		// If the inner layout can no longer be found in the activity, the overlay was removed
		// while the view stayed initialised, so it is inflated and added again.
		if (visibility == View.VISIBLE && mInit) {
			Log.w("ninepin", "onWindowVisibilityChanged: Check if innerlayout is null");
			LinearLayout innerlayout = (LinearLayout) mContext.findViewById(R.id.userSettingInnerLayout);
			if (innerlayout == null) {
			    initUnsaved();
			}
		}
	}
	void initUnsaved(){
		Log.w("ninepin", "initUnsaved");
		// The layout is inflated with no parent and added with addContentView, so the activity's
		// findViewById reaches its widgets; each call stacks another copy.
		ScrollView settingLayout = (ScrollView) mContext.getLayoutInflater().inflate(R.layout.layout_user_setting, null);
		mContext.addContentView( settingLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		ImageButton imageButton = (ImageButton) mContext.findViewById(R.id.imageButtonProfile);
		imageButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				Log.w("ninepin", "OnClickListener: imageButtonProfile");
			    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			    photoPickerIntent.setType("image/*");
			    // Request code 0 is the only code onRequestReceived handles.
			    mContext.startActivityForResult(photoPickerIntent, 0);
		    }
		});

		// Reset only clears the two fields; the stored code changes only when onBackPressed saves
		// the cleared fields.
		Button Button = (Button) mContext.findViewById(R.id.buttonFastLoginReset);
		Button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				Log.w("ninepin", "OnClickListener: buttonFastLoginReset");
				EditText fastLoginUserNameEdit = (EditText) mContext.findViewById(R.id.editTextFastLoginUserName);
				fastLoginUserNameEdit.getText().clear();
				EditText fastLoginPswEdit = (EditText) mContext.findViewById(R.id.editTextFastLoginPsw);
				fastLoginPswEdit.getText().clear();
		    }
		});

		// Set user name and title from shared preferences.
		mUserName = mSharedPref.getString("Name", "");
		// With no stored name, the first account of type com.google supplies the part before '@',
		// and that value is saved so later builds read it from preferences.
		if( mUserName.equals("") ) {
			Account[] accounts = AccountManager.get(mContext).getAccounts();
			for ( Account account : accounts ) {
			    Log.w("ninepin", "account="+account.name + "(" + account.type + ")");
			    if ( account.type.equals("com.google") ) {
			        mUserName = account.name.substring(0, account.name.indexOf("@"));
					putStringPreference( "Name", mUserName );
			    	break;
			    }
			}
		}
		// A stored empty string counts as unset, the same as a missing key.
		if( mUserName.equals("") )
			mUserName = "ASG+";

		mUserTitle = mSharedPref.getString( "Title", "" );
		if( mUserTitle.equals("") )
			mUserTitle = "User";
		Log.w("ninepin", "mUserName="+mUserName+", mUserTitle="+mUserTitle);
		
		// This is the same file that onRequestReceived writes, so a picked picture survives a
		// rebuild.
		String profilePath = Environment.getExternalStorageDirectory().toString()
   				+ "/" + "RemoteLink" + "/" + "profile.png";
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmpProfile = BitmapFactory.decodeFile(profilePath, opt);
		// If the file is missing or cannot be decoded, the bundled picture is scaled instead; with
		// ratios of 1.5 it becomes 540 by 540 pixels.
		if( bmpProfile == null ) {
			bmpProfile = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile_picture);
    		bmpProfile = Bitmap.createScaledBitmap(bmpProfile, (int)(360.0f*mContext.getRatioX()), (int)(360.0f*mContext.getRatioY()), true);
		}
		imageButton.setImageBitmap(bmpProfile);

		EditText nameEdit = (EditText) mContext.findViewById(R.id.editTextUserName);
		nameEdit.setText(mUserName);
		EditText titleEdit = (EditText) mContext.findViewById(R.id.editTextUserTitle);
		titleEdit.setText(mUserTitle);
		
		ToggleButton toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonDisableSleep);
		// A missing key gives "", which parseBoolean reads as false, so every toggle starts off
		// until it is saved once.
		boolean state = Boolean.parseBoolean(mSharedPref.getString("DisableSleep", ""));
        toggleButton.setChecked(state);
		
		toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonCompressionLoss);
		state = Boolean.parseBoolean(mSharedPref.getString("CompressionLoss", ""));
        toggleButton.setChecked(state);
		
		toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonAutoReceiveFile);
		state = Boolean.parseBoolean(mSharedPref.getString("AutoReceiveFile", ""));
        toggleButton.setChecked(state);
		toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonFunHouse);
		state = Boolean.parseBoolean(mSharedPref.getString("FunHouse", ""));
        toggleButton.setChecked(state);

		// Set fast login code.
		toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonFastLogin);
		state = Boolean.parseBoolean(mSharedPref.getString("FastLogin", ""));
        toggleButton.setChecked(state);
		// The six values default to 0 and are parsed as decimal; onBackPressed always writes
		// numbers from 0 to 255.
		int[] fastLoginCodeMac = new int[6];
		fastLoginCodeMac[0] = Integer.parseInt(mSharedPref.getString("FastLoginCodeMac0", "0"));
		fastLoginCodeMac[1] = Integer.parseInt(mSharedPref.getString("FastLoginCodeMac1", "0"));
		fastLoginCodeMac[2] = Integer.parseInt(mSharedPref.getString("FastLoginCodeMac2", "0"));
		fastLoginCodeMac[3] = Integer.parseInt(mSharedPref.getString("FastLoginCodeMac3", "0"));
		fastLoginCodeMac[4] = Integer.parseInt(mSharedPref.getString("FastLoginCodeMac4", "0"));
		fastLoginCodeMac[5] = Integer.parseInt(mSharedPref.getString("FastLoginCodeMac5", "0"));
		String strCode = mSharedPref.getString( "FastLoginCode", "");
		// Decoding runs only when a code is stored, and it uses the six values saved with that
		// code; decodedData receives the user name at index 0 and the password at index 1.
		if( !strCode.equals("")) {
			byte[] code = strCode.getBytes();
			String[] decodedData = new String[] {"", ""};
			LogonPswEncoder.decode(fastLoginCodeMac, code, decodedData);
			EditText fastLoginUserNameEdit = (EditText) mContext.findViewById(R.id.editTextFastLoginUserName);
			fastLoginUserNameEdit.setText(decodedData[0]);
			EditText fastLoginPswEdit = (EditText) mContext.findViewById(R.id.editTextFastLoginPsw);
			fastLoginPswEdit.setText(decodedData[1]);
		}
		// Keep the soft keyboard hidden when the view is shown.
		mContext.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onDraw( Canvas canvas ) {
		// Only paints the light grey background; the widgets live in the layout added by
		// initUnsaved.
		canvas.drawColor(Color.rgb(237, 237, 237));		
	}
	
	@Override
	public boolean onTouchEvent ( MotionEvent event ) {
		boolean bInvalidate = false;
		int     action = event.getAction();
		int     count = event.getPointerCount();
		int     x = (int) event.getX( 0 );
		int     y = (int) event.getY( 0 ) + mContext.getStatusBarHeight() + mContext.getActionBarHeight();
		
    	if( bInvalidate )
    		invalidate();	
        // Returning true keeps every touch sequence that reaches this view.
        return true;
    }
	
	@Override
	public void onCtrlCallbackEvent( int rid ) {
	    ImageObject     pIObj = mImgHash.get(rid);
	}
	
	/**
	 * commit writes synchronously, so each call here is a separate blocking write.
	 */
	private void putStringPreference(String key, String value) {
    	SharedPreferences.Editor sharedPrefEdit = mSharedPref.edit();
    	sharedPrefEdit.putString(key, value);
    	sharedPrefEdit.commit();
	}

    /**
     * All widgets are read through the activity, so this must run before setMainMenuView replaces
     * the screen.
     */
    public void onBackPressed () {
		EditText nameEdit = (EditText) mContext.findViewById(R.id.editTextUserName);
		putStringPreference( "Name", nameEdit.getText().toString() );

		EditText titleEdit = (EditText) mContext.findViewById(R.id.editTextUserTitle);
		putStringPreference( "Title", titleEdit.getText().toString() );
		
		ToggleButton toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonDisableSleep);
		putStringPreference("DisableSleep", toggleButton.isChecked() ? "true" : "false");
		
		toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonCompressionLoss);
        putStringPreference("CompressionLoss", toggleButton.isChecked() ? "true" : "false");
		
		toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonAutoReceiveFile);
		putStringPreference("AutoReceiveFile", toggleButton.isChecked() ? "true" : "false");
		
		toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonFunHouse);
		putStringPreference("FunHouse", toggleButton.isChecked() ? "true" : "false");

		toggleButton = (ToggleButton) mContext.findViewById(R.id.toggleButtonFastLogin);
		putStringPreference("FastLogin", toggleButton.isChecked() ? "true" : "false");

		// Save fast login code.
		EditText fastLoginUserNameEdit = (EditText) mContext.findViewById(R.id.editTextFastLoginUserName);
		String fastLoginUserName = fastLoginUserNameEdit.getText().toString();
		EditText fastLoginPswEdit = (EditText) mContext.findViewById(R.id.editTextFastLoginPsw);
		String fastLoginPassword = fastLoginPswEdit.getText().toString();
		// Fresh random values are drawn on every save, so the stored code changes even when the
		// credentials do not; the values and the code must always be saved together.
		SecureRandom randomGenerator = new SecureRandom();
		int[] fastLoginCodeMac = {randomGenerator.nextInt(256), randomGenerator.nextInt(256),
				randomGenerator.nextInt(256), randomGenerator.nextInt(256),
				randomGenerator.nextInt(256), randomGenerator.nextInt(256)};
		putStringPreference( "FastLoginCodeMac0", ""+fastLoginCodeMac[0]);
		putStringPreference( "FastLoginCodeMac1", ""+fastLoginCodeMac[1]);
		putStringPreference( "FastLoginCodeMac2", ""+fastLoginCodeMac[2]);
		putStringPreference( "FastLoginCodeMac3", ""+fastLoginCodeMac[3]);
		putStringPreference( "FastLoginCodeMac4", ""+fastLoginCodeMac[4]);
		putStringPreference( "FastLoginCodeMac5", ""+fastLoginCodeMac[5]);
		byte[] code = LogonPswEncoder.encode( fastLoginCodeMac, fastLoginUserName, fastLoginPassword );
		// The bytes become a String with the default charset, and initUnsaved turns it back with
		// getBytes() in that same charset.
		putStringPreference( "FastLoginCode", new String(code));

		mContext.setMainMenuView();
	}
    
	public void onRequestReceived(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    // Other request codes and cancelled picks are ignored.
	    if (resultCode == Activity.RESULT_OK && requestCode == 0) {
	        Uri selectedImage = imageReturnedIntent.getData();
	        // The target width is the same 360 scaled by the x ratio that the default picture
	        // uses.
	        Bitmap bmpScaled = Globals.resizeImage((int)(360.0f*mContext.getRatioX()), 0, mContext, selectedImage);

	        if( bmpScaled == null ) {
                Toast.makeText(mContext, "Failed to resize the image you chose!", Toast.LENGTH_LONG).show();
	        } else {
	            // Save the ScaledBitmap to the RemoteLink folder
	        	String state = Environment.getExternalStorageState();
	            // Saving needs mounted external storage; otherwise the picture is neither saved
	            // nor shown.
	            if ( !Environment.MEDIA_MOUNTED.equals(state) ) {
	                Toast.makeText(mContext, "Your SD card is not available!", Toast.LENGTH_LONG).show();
	            } else {
	            	String privateDir = Environment.getExternalStorageDirectory().toString()
	            			+ "/" + "RemoteLink";
	            	File privateStorageFolder = new File(privateDir);
	            	// The result of mkdirs is not checked; if the folder cannot be created,
	            	// opening the stream throws FileNotFoundException.
	            	privateStorageFolder.mkdirs();

	            	File profilePng = new File(privateDir, "profile.png");
	            	try {
						// This overwrites any earlier profile.png; the button shows the new
						// picture only after the write and close succeed.
						FileOutputStream os = new FileOutputStream(profilePng);
						bmpScaled.compress(Bitmap.CompressFormat.PNG, 100, os);
						os.flush();
						os.close();
						ImageButton imageButton = (ImageButton) mContext.findViewById(R.id.imageButtonProfile);
						imageButton.setImageBitmap(bmpScaled);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
		                Toast.makeText(mContext, "Failed to create output stream!", Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
		                Toast.makeText(mContext, "Failed to flush the stream!", Toast.LENGTH_LONG).show();
					}
	            }
	        }
	    }
	}

}
