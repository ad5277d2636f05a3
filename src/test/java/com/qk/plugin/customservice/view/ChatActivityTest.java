/*
 * Drives ChatActivity under Robolectric with the real QKService supplying the WebView. Each test
 * starts from the same state: settings saved with a blue colour, the service created, the page's
 * interface object taken from the WebView, state "3" reported and a chat screen opened. Page calls
 * are made directly on that object and then the main looper is idled, because the screen reacts to
 * broadcasts. Results are read from the WebView's last loaded URL, where the screen sends its
 * javascript: calls, and views are found by resource name through QKResourceUtil as in the
 * production code.
 */
package com.qk.plugin.customservice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.service.QKService;
import com.qk.plugin.customservice.utils.QKResourceUtil;
import com.qk.plugin.photopicker.GlideEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import uk.co.senab.photoview.PhotoView;

/** The jobs of the chat screen, with the host's start and the page's calls as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final String PAGE = "http://localhost:8080/chat";
    /**
     * A relative path, resolved against the test run's working directory; the test expects its
     * picture to be 48 px wide.
     */
    private static final String PICTURE = "src/main/assets/ems/e01.png";
    private ChatActivity chat;
    private WebView webView;
    /**
     * The service's interface object, called directly to play the page's part.
     */
    private QKService.JsInterface page;

    @Before
    public void start() {
        new CustomServiceBean(PAGE, Color.BLUE, "u1", "Ann").saveToSharedPreferences(RuntimeEnvironment.getApplication());
        Robolectric.setupService(QKService.class);
        webView = QKService.getWebView();
        // Returns the object QKService.onCreate registered under "android".
        page = (QKService.JsInterface) shadowOf(webView).getJavascriptInterface("android");
        // A new chat screen reads the stored state when it opens, as pageReportsTheConnection
        // shows, so reporting "3" first fixes the connection state every test starts from.
        state("3");
        chat = open();
    }

    private static ChatActivity open() {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    private <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(QKResourceUtil.getID(activity, id));
    }

    private <T extends View> T view(String id) {
        return view(chat, id);
    }

    private String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private boolean shown(String id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void click(String id) {
        view(id).performClick();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock ahead and runs every task due by then; the screen's
        // delayed posts only run through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void state(String state) {
        page.changeConnectStatusForAndroid(state);
        // idle(0) runs what is already queued, such as delivery of the broadcast the call just
        // sent.
        idle(0);
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) chat.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    private boolean looks(String drawable, View v) {
        // Compares the resource id Robolectric records on a drawable loaded from resources with
        // the id found by name.
        return QKResourceUtil.getDrawableId(chat, drawable) == shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private GridView emotionPage(int index) {
        ((ViewPager) view("pager")).setCurrentItem(index);
        idle(100);
        // Reads fragment number index from the activity's fragment manager, so pages are visited
        // in order, 0 before 1, in the tests that use it.
        return (GridView) chat.getSupportFragmentManager().getFragments().get(index).getView();
    }

    @Test
    public void openMovesTheServicesPageIntoTheNewestScreen() {
        ViewGroup holder = view("rl_wb_chat");
        // The holder's child is the service's own WebView, not a new one, and it has loaded the
        // saved URL.
        assertSame(webView, holder.getChildAt(0));
        assertEquals(PAGE, loaded());
        // The screen sets a white status bar with the light-status-bar flag, which gives dark
        // icons.
        assertEquals(Color.WHITE, chat.getWindow().getStatusBarColor());
        assertTrue((chat.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // A second screen takes the WebView out of the first screen's holder, since a view can
        // have only one parent.
        ActivityController<ChatActivity> second = Robolectric.buildActivity(ChatActivity.class).setup();
        assertEquals(0, holder.getChildCount());
        assertSame(webView, ((ViewGroup) view(second.get(), "rl_wb_chat")).getChildAt(0));
        // isOpen follows the newest screen: destroying it gives false although the first screen
        // was never destroyed.
        assertTrue(ChatActivity.isOpen());
        second.destroy();
        assertFalse(ChatActivity.isOpen());
    }

    @Test
    public void pageReportsTheConnection() {
        // State 1 shows the connecting layout in place of the title.
        state("1");
        assertTrue(shown("ll_chat_connect"));
        assertFalse(shown("txt_chat_title"));
        // State 2 shows "Connected" at once, then after 1000 ms of looper time the title goes back
        // to "Customer Service".
        state("2");
        assertEquals("Connected", text(chat, "txt_chat_title"));
        assertFalse(shown("ll_chat_connect"));
        idle(1000);
        assertEquals("Customer Service", text(chat, "txt_chat_title"));
        // A screen opened now reads the stored state and shows "Connected" straight away.
        assertEquals("Connected", text(open(), "txt_chat_title"));
        state("3");
        assertEquals("Connection failed", text(chat, "txt_chat_title"));
    }

    @Test
    public void typedTextIsSentEscaped() {
        EditText edit = view("edit_text");
        // The Java literal holds a quote, a backslash and a newline; in the sent text they become
        // \', \\ and \n, and '1' marks plain text.
        edit.setText("it's a\\b\nc");
        // The send button looks clickable while the field has text and unclickable once sending
        // clears it.
        assertTrue(looks("qk_cs_shape_button_reply_button_clickable", view("btn_send")));
        click("btn_send");
        assertEquals("javascript:sendMessage('it\\'s a\\\\b\\nc','1',1);", loaded());
        assertEquals("", edit.getText().toString());
        assertTrue(looks("qk_cs_shape_button_reply_button_unclickable", view("btn_send")));
        // Text of only spaces is not sent, so the last loaded URL is still the previous message.
        edit.setText("  ");
        click("btn_send");
        assertEquals("javascript:sendMessage('it\\'s a\\\\b\\nc','1',1);", loaded());
    }

    @Test
    public void quitAsksThePageOnlyWhileConnected() {
        // While not connected (state 3) the back button finishes at once, without asking the page.
        click("btn_chat_back");
        assertTrue(chat.isFinishing());
        chat = open();
        state("2");
        // With the panel open, the first back press only closes it, and the check after 300 ms
        // proves nothing was sent to the page.
        click("img_reply_layout_emotion");
        chat.onBackPressed();
        assertFalse(shown("emotion_layout"));
        idle(300);
        assertEquals(PAGE, loaded());
        // The next back press hides the keyboard and sends closeEvent() exactly 250 ms later:
        // nothing after 249 ms, the call after one more.
        chat.onBackPressed();
        assertFalse(keyboardShown());
        idle(249);
        assertEquals(PAGE, loaded());
        idle(1);
        assertEquals("javascript:closeEvent()", loaded());
        // The screen stays until the page answers with closeWindow, whose broadcast finishes it.
        assertFalse(chat.isFinishing());
        page.closeWindow("bye");
        idle(0);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void scrollingUpHidesKeyboardAndPanel() {
        click("img_reply_layout_emotion");
        // Scrolling down to 300 leaves the panel open; scrolling back up to 100 closes both the
        // panel and the keyboard.
        webView.scrollTo(0, 300);
        assertTrue(shown("emotion_layout"));
        webView.scrollTo(0, 100);
        assertFalse(shown("emotion_layout"));
        assertFalse(keyboardShown());
    }

    @Test
    public void permissionAnswerShowsOrHidesThePictureButton() {
        // The screen asks for READ_EXTERNAL_STORAGE when it opens; the answer, under request code
        // 201, hides the add-picture button on denial and shows it on grant.
        String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        chat.onRequestPermissionsResult(201, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(shown("img_reply_layout_add"));
        chat.onRequestPermissionsResult(201, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shown("img_reply_layout_add"));
    }

    @Test
    public void emotionButtonSwitchesPanelAndKeyboard() {
        EditText edit = view("edit_text");
        click("img_reply_layout_emotion");
        assertTrue(shown("emotion_layout"));
        assertFalse(keyboardShown());
        click("img_reply_layout_emotion");
        assertFalse(shown("emotion_layout"));
        assertTrue(keyboardShown());
        // The third click opens the panel again; a full tap, down then up, on the field closes it
        // through the detector's touch listener.
        click("img_reply_layout_emotion");
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(shown("emotion_layout"));
    }

    @Test
    public void emotionPagesHoldTwentyAndTheDeleteKey() {
        click("img_reply_layout_emotion");
        // Twenty emotions per page and 24 in the assets give 2 pages, and the radio group holds
        // one dot per page, with ids 0 and 1, checked for the current page.
        assertEquals(2, ((ViewPager) view("pager")).getAdapter().getCount());
        RadioGroup points = view("rg_reply_layout");
        assertEquals(2, points.getChildCount());
        assertEquals(0, points.getCheckedRadioButtonId());
        GridView first = emotionPage(0);
        // Page 0 holds emotions 1 to 20 and then the delete key at index 20, 21 cells in all.
        assertEquals(21, first.getCount());
        assertEquals("del.png", first.getItemAtPosition(20));
        GridView second = emotionPage(1);
        assertEquals(1, points.getCheckedRadioButtonId());
        // Page 1 holds the four remaining emotions, e21 first, then the delete key.
        assertEquals(5, second.getCount());
        assertEquals("e21.png", second.getItemAtPosition(0));
    }

    @Test
    public void emotionsGoInAtTheCursorAndDeleteRemovesThem() {
        click("img_reply_layout_emotion");
        GridView grid = emotionPage(0);
        EditText edit = view("edit_text");
        // Deleting in an empty field leaves it unchanged, because the cursor is at 0.
        grid.performItemClick(null, 20, 20);
        assertEquals("", edit.getText().toString());
        edit.setText("ab");
        edit.setSelection(1);
        // With the cursor at 1 both emotions go in between "a" and "b", each after the one before,
        // since the cursor moves past each insert.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("a[e01][e02]b", edit.getText().toString());
        // The cursor now follows "]", so the whole "[e02]" goes; with the cursor moved to 1, the
        // next delete removes only "a".
        grid.performItemClick(null, 20, 20);
        edit.setSelection(1);
        grid.performItemClick(null, 20, 20);
        assertEquals("[e01]b", edit.getText().toString());
        click("btn_send");
        // Emotion tags are sent as plain text, unchanged.
        assertEquals("javascript:sendMessage('[e01]b','1',1);", loaded());
    }

    @Test
    public void pickedPicturesAreSentAsBase64() throws Exception {
        // The add button opens PictureSelector's WeChat-style screen with GlideEngine as its image
        // engine.
        click("img_reply_layout_add");
        assertEquals(PictureSelectorWeChatStyleActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PictureSelectionConfig.imageEngine instanceof GlideEngine);
        Thread.sleep(850); // PictureSelector ignores a second open within 800 ms
        // Clearing the listener proves that the next click sets a new one.
        PictureSelectionConfig.listener = null;
        // Cancelling sends nothing; a result sends the bytes at the media's compress path as
        // one-line Base64, with '2' marking a picture.
        click("btn_replay_layout_pic");
        PictureSelectionConfig.listener.onCancel();
        assertEquals(PAGE, loaded());
        LocalMedia media = new LocalMedia();
        media.setCompressPath(PICTURE);
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        String base64 = Base64.encodeToString(Files.readAllBytes(Paths.get(PICTURE)), Base64.NO_WRAP);
        assertEquals("javascript:sendMessage('" + base64 + "','2',1);", loaded());
    }

    @Test
    public void pagePicturesOpenFullScreen() throws Exception {
        // An empty image URL shows no dialog.
        page.openImageForAndroid("");
        idle(0);
        assertNull(ShadowDialog.getLatestDialog());
        // A data: URL is decoded into the full-screen PhotoView, and tapping the picture closes
        // the dialog.
        page.openImageForAndroid("data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(Paths.get(PICTURE)), Base64.DEFAULT));
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        PhotoView picture = (PhotoView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(48, picture.getDrawable().getIntrinsicWidth());
        picture.getOnViewTapListener().onViewTap(picture, 1, 1);
        assertFalse(dialog.isShowing());
        // A URL that cannot be loaded shows the qk_cs_default_pic drawable instead.
        page.openImageForAndroid("http://localhost:1/p.png");
        idle(0);
        picture = (PhotoView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(QKResourceUtil.getDrawableId(chat, "qk_cs_default_pic"), shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void linksOpenInOtherActivityAndReportBack() {
        // The page's WebViewClient returns true for a link, so the WebView does not load it, and
        // the screen starts OtherActivity with the link instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "/faq"));
        Intent intent = shadowOf(chat).getNextStartedActivity();
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
        WebView otherPage = view(other, "wb_other");
        assertEquals(PAGE + "/faq", shadowOf(otherPage).getLastLoadedUrl());
        ((OtherActivity.JsInterface) shadowOf(otherPage).getJavascriptInterface("android")).closeWindow("it's paid");
        // The message closeWindow passed back reaches the page through endFromOutPage, with the
        // quote escaped as in sending.
        shadowOf(chat).receiveResult(intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        assertEquals("javascript:endFromOutPage('it\\'s paid')", loaded());
        // openUrlForAndroid opens the same screen; leaving it with its back button returns no
        // message, so nothing new is loaded.
        page.openUrlForAndroid(PAGE + "/help");
        idle(0);
        intent = shadowOf(chat).getNextStartedActivity();
        other = Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
        view(other, "btn_other_back").performClick();
        assertTrue(other.isFinishing());
        shadowOf(chat).receiveResult(intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        assertEquals("javascript:endFromOutPage('it\\'s paid')", loaded());
    }

    @Test
    public void userDetailButtonLosesItsHotLookAndOpensTheUser() {
        // showClickHot gives the user detail button its hot drawable; a click restores the normal
        // one and opens UserDetailActivity with the saved blue as currentColor.
        page.showClickHot();
        idle(0);
        assertTrue(looks("qk_cs_contacts_click_hot", view("btn_chat_user_detail")));
        click("btn_chat_user_detail");
        assertTrue(looks("qk_cs_contacts", view("btn_chat_user_detail")));
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals(Color.BLUE, ((ColorDrawable) view(detail, "rl_user_detail_title").getBackground()).getColor());
        assertEquals("u1", text(detail, "txt_user_id"));
        assertEquals("Ann", text(detail, "txt_user_name"));
        view(detail, "btn_user_detail_back").performClick();
        assertTrue(detail.isFinishing());
    }
}
