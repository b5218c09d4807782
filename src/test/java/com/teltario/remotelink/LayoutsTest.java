/*
 * Inflates each layout listed in LAYOUTS with the inflater of a started activity and checks that
 * every named id is present and is an instance of the named class. Layout and id names are
 * resolved at run time through getIdentifier, so a misspelt name in the table shows up as a failed
 * assertion or an exception, not as a compile error. Class names are resolved with Class.forName:
 * the app's own widgets come from the app package, "View" from android.view, and all others from
 * android.widget. A last check counts the pages in the tutorial's ViewFlipper.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each phone screen's layout holds the views its code looks up, of the classes it casts them to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * These entries are shared by the touchpad, ppt, media and power control layouts, which all
     * embed the same control panel. The string ends with a space on purpose. Without it,
     * "preservedBeforeInnerLayout:LinearLayout" would run into "tpInnerLayout:RelativeLayout", and
     * the split on " " would yield one broken entry.
     */
    static final String CP = "imageViewCpTouchpad:TouchImageView imageViewCpPpt:TouchImageView imageViewCpMedia:TouchImageView "
            + "imageViewCpPowControl:TouchImageView imageViewCpLine:ImageView preservedBeforeInnerLayout:LinearLayout ";
    /**
     * Each row holds a layout resource name, then id:Class pairs separated by single spaces. A
     * name may hold neither a space nor a colon. A doubled space would produce an empty entry, and
     * its idAndType[1] would throw ArrayIndexOutOfBoundsException.
     */
    static final String[][] LAYOUTS = {
        {"layout_main_menu", "relativeLayoutMainMenu:RelativeLayout buttonMainMenuSearchDevice:Button checkMainMenuQC:CheckBox "
            + "imageViewMainMenuIcon:ImageView textViewMainMenuPleaseMakeSure:TextView textViewMainMenuRim:TextView "
            + "tutorial_radiogroup:RadioGroup tutorial_btn_wifi:RadioButton tutorial_btn_bt:RadioButton"},
        {"layout_touchpad", CP + "tpInnerLayout:RelativeLayout imageViewTouchpadArea:ImageView imageViewTouchpadCursorIcon:ImageView "
            + "imageViewTouchpadLeftBtn:ImageView imageViewTouchpadRightBtn:ImageView imageViewTouchpadFinger1:ImageView "
            + "imageViewTouchpadFinger4:ImageView imageViewZoom:ImageView seekBarZoom:SeekBar textViewZoomRatio:TextView "
            + "touchpad_keyboardLayout:RelativeLayout touchpad_keyboard_inputbox:EditText touchpad_keyboard_submitbutton:TouchImageView"},
        {"layout_ppt", CP + "pptInnerLayout:RelativeLayout galleryPpt:Gallery imageViewPpt:ImageView imageViewPptPainting:CanvasImageView "
            + "imageViewPptLightpen:TouchImageView imageViewPptPrev:TouchImageView imageViewPptNext:TouchImageView "
            + "imageViewPptPaintingRed:TouchImageView imageViewPptPaintingClear:TouchImageView layoutPptPageBg:RelativeLayout "
            + "textViewPptNote:TextView textViewPptPage:TextView textViewPptTip:TextView"},
        {"layout_media", CP + "mediaInnerLayout:RelativeLayout imageViewMediaPlay:TouchImageView imageViewMediaLibraryPathBack:TouchImageView "
            + "volumeWheelMedia:TouchedRotaryWheelView listViewMediaPlaylist:ListView listViewMediaDirectories:ListView "
            + "listViewMediaAlbumList:ListView listViewMediaLibraryUpperBound:LinearLayout mediaLibraryActionBarBg:RelativeLayout "
            + "mediaLibraryPathInnerLayout:RelativeLayout seekBarMedia:SeekBar textViewMediaVolumn:TextView textViewMediaPlaylistHint:TextView"},
        {"layout_media_playlist", "mediaPlaylistIndexLayout:RelativeLayout mediaPlaylistPlaying:ImageView mediaPlaylistIndex:TextView "
            + "mediaPlaylistName:TextView mediaPlaylistNameAddition:TextView mediaPlaylistTime:TextView mediaPlaylistVideo:ImageView"},
        {"layout_media_directories", "mediaDirectoriesIcon:ImageView mediaPlaylistsIcon:ImageView mediaDirectoriesName:TextView mediaDirectoriesDetail:TextView"},
        {"layout_media_album_list", "mediaAlbumListIcon:ImageView mediaAlbumListName:TextView mediaAlbumListDetail:TextView"},
        {"layout_power_control", CP + "controlInnerLayout:RelativeLayout powconPanel:ScrollView powcontrolSleep:PowerControlButton "
            + "powcontrolHibernate:PowerControlButton powcontrolLogoff:PowerControlButton powcontrolRestart:PowerControlButton "
            + "powcontrolShutdown:PowerControlButton"},
        {"layout_tutorial_view", "relativeLayoutTutorial:RelativeLayout tutorial_indicator:RelativeLayout tutorial_btn_close:Button "
            + "tutorial_btn_skip:Button tutorial_btn_next:ImageView tutorial_btn_previous:ImageView tutorial_content:TextView "
            + "tutorial_title:TextView tutorial_statusbar_bg:TextView tutorial_content_container:ScrollView tutorial_image:ViewFlipper "
            + "tutorial_title_bgbaseline:View"},
        {"layout_user_setting", "userSettingInnerLayout:LinearLayout imageButtonProfile:ImageButton buttonFastLoginReset:Button "
            + "editTextUserName:EditText editTextFastLoginPsw:EditText toggleButtonFastLogin:ToggleButton toggleButtonFunHouse:ToggleButton"},
        {"dialog_login", "dialogLoginButtonLogin:Button dialogLoginButtonCancel:Button dialogLoginEditTextName:EditText dialogLoginEditTextPsw:EditText"},
        {"aboutdialog", "dlg_about_title:TextView dlg_about_title_divider:View dlg_about_label_version:TextView dlg_about_appicon:ImageView "
            + "dlg_about_version:TextView dlg_about_textboard:View dlg_about_subtitle:TextView dlg_about_content1:TextView "
            + "dlg_about_textarea:ScrollView dlg_about_positive_button:Button"},
    };

    @Test
    public void eachScreenInflatesWithTheViewsItsCodeLooksUp() throws Exception {
        // Phone.start(false) starts the app as a returning user with its permissions granted. Only
        // its inflater, resources and package name are used here.
        AsusMainActivity activity = Phone.start(false);
        LayoutInflater inflater = activity.getLayoutInflater();
        for (String[] layout : LAYOUTS) {
            // The null parent is enough here, because the views are only looked up and never laid
            // out.
            View root = inflater.inflate(activity.getResources().getIdentifier(layout[0], "layout", activity.getPackageName()), null);
            for (String entry : layout[1].split(" ")) {
                String[] idAndType = entry.split(":");
                View v = root.findViewById(activity.getResources().getIdentifier(idAndType[0], "id", activity.getPackageName()));
                assertNotNull(layout[0] + " lacks " + idAndType[0], v);
                // "View" needs its own branch because android.view.View is not in android.widget.
                // For example, "PowerControlButton" loads
                // com.teltario.remotelink.PowerControlButton, while "Gallery" loads
                // android.widget.Gallery.
                Class<?> type = idAndType[1].equals("View") ? View.class : Class.forName(
                        idAndType[1].matches("TouchImageView|CanvasImageView|TouchedRotaryWheelView|PowerControlButton")
                        ? "com.teltario.remotelink." + idAndType[1] : "android.widget." + idAndType[1]);
                // isInstance also accepts subclasses of the named class. What must hold is that
                // the cast in the screen's code succeeds, not that the class matches exactly.
                assertTrue(layout[0] + ": " + idAndType[0] + " is no " + idAndType[1], type.isInstance(v));
            }
        }
        // The generic findViewById is assigned to a ViewFlipper, so a view of another class throws
        // ClassCastException here before the count is checked.
        ViewFlipper pages = inflater.inflate(R.layout.layout_tutorial_view, null).findViewById(R.id.tutorial_image);
        assertTrue(pages.getChildCount() == 4);   // one page a tutorial title
    }
}
