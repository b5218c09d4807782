/*
 * Shows a fixed-layout "about" dialog with the app version, localized release notes and a link,
 * sized from the host activity's screen height. The constructor derives pixel heights for the
 * title, icon and content blocks, and onCreate inflates the layout. Sizing, fonts and text are
 * applied later in an OnShowListener, once the views exist. The positive button closes the dialog
 * and then hands control back to the activity's permission check.
 */
package com.teltario.remotelink;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutDialog extends Dialog{
	/**
	 * Holds this dialog so the anonymous listeners, where "this" means the listener, can reach its
	 * views and dismiss it.
	 */
	private Dialog mSelf=null;
	private AsusMainActivity mContext = null;
	private int height_total;
	private int height_titleblock;
	private int height_iconblock;
	private int height_contentblock;
	/**
	 * Grey notes appended after the release notes, one per language; the locale check in onShow
	 * picks one together with the matching CONTENT_ string.
	 */
	private static final String MATCH_SERVER_EN = "<br/><font color='grey'>The above features require ASUS Smart Gesture v4.3.6 or above</font><br/>";
	private static final String MATCH_SERVER_CN = "<br/><font color='grey'>以上功能需搭配ASUS Smart Gesture v4.3.6 或以上版本</font><br/>";
	private static final String MATCH_SERVER_TW = "<br/><font color='grey'>以上功能需搭配ASUS Smart Gesture v4.3.6 或以上版本</font><br/>";
	/**
	 * HTML release notes rendered through Html.fromHtml, so only simple tags such as p, b, br and
	 * font take effect.
	 */
	private static final String CONTENT_EN =  ""
		+"<p><b>Brand new front page</b><br/>"
		+"- Now you can quickly connect to last connected PC in the front page.<br/>"
		+"- If you have any suggestions, qustions or problems, "
		+"you can send mails or visit our forum by clicking the top-right button. "
		+"You can also see the information of latest release and check the matched version of PC program there."+"<p/>"
		+"<p><b>More conveniently use in TouchPad page</b><br/>"
		+"- You can type messages instantly in TouchPad - No need to switch to another page."
	    +"(The origin Keyboard page is removed)"+"<br/>"
	    +"- Zoom bar is able to hide if you don't use it"+"</p>"
		+"<p><b>More smooth presentation</b><br/>"  
		+"- Now the slides are transmitted in background. You don't need to "
		+"waste time waiting for the synchronization anymore."+"</p>"
	    +"<p><b>New functions</b><br/>"
		+"- Add Power Control page to allow you make your PC sleep, hibernate, shut down, restart or log off."+"</p>"
		+"<p><b>Multi-Language Support</b></p>";

	private static final String CONTENT_CN =  ""
		+"<p><b>全新的首页</b><br/>"
		+"- 现在在首页直接点击快速连线，不必先点击清单。 <br/>"
		+"- 右上角新的信息按钮，不论你有问题或是建议，你都可以寄信过来或是在我们的论坛上留言。你也能在这确认这次新版本的各种更新以及对应的PC端程式。 "+"</p>"
	    +"<p><b>更加方便的触控页面</b><br/>"
		+"- 现在触控页面能直接输入文字，不必切换页面。 (原键盘页面移除)<br/>"
		+"- 放大镜现在可以选择隐藏"+"</p>"
		+"<p><b>更流畅的简报</b><br/>"  
		+"- 现在同步投影片会在背景执行，简报与同步同时进行。不必再等待漫长的同步动作完成。"+"</p>"
	    +"<p><b>新功能</b><br/>"
		+"- 新增电源控制模式，让你的电脑执行休眠/睡眠/重新启动/登出/关机的动作。"+"</p>"
		+"<p><b>支援多国语言</b></p>";

	private static final String CONTENT_TW =  ""
		+"<P><b>全新的首頁</b><br/>"
		+"- 現在在首頁直接點擊快速連線，不必先點擊清單。<br/>"
		+"- 右上角新的信息按鈕，不論你有問題或是建議，你都可以寄信過來或是在我們的論壇上留言。你也能在這確認這次新版本的各種更新以及對應的PC端程式。"+"</p>"
	    +"<p><b>更加方便的觸控頁面</b><br/>"
		+"- 現在觸控頁面能直接輸入文字，不必切換頁面。(原鍵盤頁面移除)<br/>"
		+"- 放大鏡現在可以選擇隱藏"+"</p>"
		+"<p><b>更流暢的簡報</b><br/>"  
		+"- 現在同步投影片會在背景執行，簡報與同步同時進行。不必再等待漫長的同步動作完成。"+"</p>"
	    +"<p><b>新功能</b><br/>"
		+"- 新增電源控制模式，讓你的電腦執行休眠/睡眠/重新啟動/登出/關機的動作。"+"</p>"
		+"<p><b>支援多國語言</b></p>";
	
	public AboutDialog(Context context) {
		super(context, R.style.RatingDialog);
		// The context must be the main activity, or this cast throws ClassCastException; its
		// screen height, version name and permission check are used below.
		mContext = (AsusMainActivity) context;
		mSelf = this;
		// Example with a 1920 px screen: total = round(1921*0.8) = 1537, title = round(1538*0.1) =
		// 154, icon = round(1538*0.15) = 231, content = round(1538*0.45) = 692.
		height_total = (int)Math.round((double)(mContext.getScreenHeight()+1)*0.8);
		// 10% = title
		height_titleblock = (int)Math.round((double)(height_total+1)*0.1);
		// 15% = picture
		height_iconblock = (int)Math.round((double)(height_total+1)*0.15);
		// 45% = content
		height_contentblock = (int)Math.round((double)(height_total+1)*0.45);
		setCanceledOnTouchOutside(false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws because a window feature was
		// requested after content was added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutdialog);

		// Views are sized here rather than in onCreate. A later setOnShowListener call on this
		// dialog would replace this listener and skip all of this sizing.
		super.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				//acquest info
				TextView dlg_title = (TextView)mSelf.findViewById(R.id.dlg_about_title);
				dlg_title.setHeight(height_titleblock);
				// Left indent is one sixth of the title font dimension in pixels.
				dlg_title.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.fontsize_main_title)/6, 0, 0, 0); 
				dlg_title.setTextAppearance(mContext,android.R.style.TextAppearance_Holo_DialogWindowTitle);
				
				View divider_title = (View)mSelf.findViewById(R.id.dlg_about_title_divider);
				// Reads the text color only after setTextAppearance has run, so the divider
				// matches the themed title color.
				divider_title.setBackgroundColor(dlg_title.getTextColors().getDefaultColor());

				// One pixel dimension serves as both padding and text size for the version row and
				// subtitle.
				int button_size = mContext.getResources().getDimensionPixelSize(R.dimen.fontsize_large);
				// assign appicon and version
				TextView dlg_version = (TextView)mSelf.findViewById(R.id.dlg_about_label_version);
				ImageView dlg_appicon = (ImageView)mSelf.findViewById(R.id.dlg_about_appicon);
				dlg_appicon.setPadding(button_size, 0, button_size, 0);
				// COMPLEX_UNIT_PX because getDimensionPixelSize already returns pixels; the
				// default sp unit would scale the size a second time.
				dlg_version.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_size);
				dlg_version.setHeight(height_iconblock);
				dlg_version.setPadding(0,0,button_size/3,0);	
				
				TextView dlg_version1 = (TextView)mSelf.findViewById(R.id.dlg_about_version);
				dlg_version1.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_size);
				dlg_version1.setHeight(height_iconblock);	
				dlg_version1.setText(mContext.getVersionName());
				int subtitle_fontsize = mContext.getResources().getDimensionPixelSize(R.dimen.fontsize_main_subtitle);
				View dlg_textboard = (View)mSelf.findViewById(R.id.dlg_about_textboard);
				dlg_textboard.setPadding(subtitle_fontsize/3,0,subtitle_fontsize/3,subtitle_fontsize/3);	

				TextView dlg_subtitle = (TextView)mSelf.findViewById(R.id.dlg_about_subtitle);
				dlg_subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_size);
				int content_fontsize = mContext.getResources().getDimensionPixelSize(R.dimen.fontsize_small);
				TextView dlg_content = (TextView)mSelf.findViewById(R.id.dlg_about_content1);
				dlg_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, content_fontsize);
				// add link
				dlg_content.setAutoLinkMask(Linkify.WEB_URLS);
				// Any Chinese locale with country TW gets traditional text. Every other "zh"
				// locale, for example zh-CN or zh-HK, gets simplified text, and all other
				// languages get English.
				if(java.util.Locale.getDefault().getLanguage().contains("zh")){
					if(java.util.Locale.getDefault().getCountry().equalsIgnoreCase("TW"))
						dlg_content.setText(Html.fromHtml(CONTENT_TW+MATCH_SERVER_TW+"<a href=\"http://app-site.example\">http://app-site.example</a>"));
					else
						dlg_content.setText(Html.fromHtml(CONTENT_CN+MATCH_SERVER_CN+"<a href=\"http://app-site.example\">http://app-site.example</a>"));
				}else{
					dlg_content.setText(Html.fromHtml(CONTENT_EN+MATCH_SERVER_EN+"<a href=\"http://app-site.example\">http://app-site.example</a>"));
				}

				
				ScrollView dlg_textarea = (ScrollView)mSelf.findViewById(R.id.dlg_about_textarea);
				ViewGroup.LayoutParams params = dlg_textarea.getLayoutParams();
				// Top and bottom padding equal the small font size, keeping the side padding from
				// the layout.
				dlg_textarea.setPadding(dlg_textarea.getPaddingLeft(), content_fontsize, dlg_textarea.getPaddingRight(), content_fontsize);
				// Fixes the scroll area at 45% of the dialog height, so longer notes scroll inside
				// it.
				params.height = height_contentblock;

				// positive button
				Button dlg_button_postive = (Button)mSelf.findViewById(R.id.dlg_about_positive_button);
				dlg_button_postive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {	
						// Dismisses first, then asks the activity to check permissions, so any
						// prompt from that check appears once the dialog is closed.
						mSelf.dismiss();
						mContext.checkPermissions();
					}
				});
			}
		});
	}
}
