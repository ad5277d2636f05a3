/*
 * Hosts a customer-service chat screen around a WebView obtained from QKService, moving it into
 * this activity's layout in onCreate and detaching it in onDestroy. Typed text and picked images
 * become javascript:sendMessage calls on that WebView. In the other direction, broadcast actions
 * named QK_CS_JS_* update the connection title, open images or URLs, highlight the user-detail
 * button or finish the screen. connectState is set by those broadcasts and decides whether Back
 * asks the page to close via closeEvent() or finishes at once. The emotion panel gets one pager
 * page and one tip dot per 20 files in the assets "ems" folder.
 */
package com.qk.plugin.customservice.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureParameterStyle;
import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.customview.EmotionInputDetector;
import com.qk.plugin.customservice.customview.ScrollWebView;
import com.qk.plugin.customservice.service.QKService;
import com.qk.plugin.customservice.utils.CommonUtils;
import com.qk.plugin.customservice.utils.QKResourceUtil;
import com.qk.plugin.customservice.viewpager.EmotionAdapter;
import com.qk.plugin.customservice.viewpager.GlobalOnItemClickManager;
import com.qk.plugin.photopicker.GlideEngine;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements OnClickListener for the back, send, add-picture and user-detail buttons wired in
 * initViews, and OnScrollChangeListener so scrolling the chat WebView can hide the keyboard and
 * emotion panel.
 */
public class ChatActivity extends FragmentActivity implements View.OnClickListener, ScrollWebView.OnScrollChangeListener {

    private EmotionInputDetector mEmotion; //表情动画布局
    private ScrollWebView webView;
    private FrameLayout emotionView; //表情布局
    private ImageView emotionButton, uploadPicButton;//表情按钮，选择照片按钮
    private Button btnSend, btnBack;
    private RelativeLayout rlTitleColor;
    private RadioButton rbPoint;
    private LinearLayout llTitle, llWebChat;
    private RadioGroup rgTipPoints; // 表情切换点
    private TextView txtTitle;
    private EditText editText; //输入框
    private Button btnUserDetail;
    private BroadcastReceiver receiver; //广播
    private int curColor; //当前色彩
    /**
     * Static so other code can query it through isOpen() without an instance; onCreate sets it
     * true and onDestroy sets it false.
     */
    private static boolean isOpen; //该页面的打开或关闭状态
    /**
     * Starts as ConnectBreak (3) until onCreate finds QKService already connected or a
     * state-change broadcast arrives; doJSQuit reads it to choose how to leave.
     */
    private int connectState = ConnectBreak; //连接状态
    private CustomServiceBean customServiceBean; //配置文件

    /**
     * Passed as the second argument of the page's sendMessage; sendTextMsg and launchPhotoPicker
     * each set msgType to their code before sending.
     */
    private static final String MessageString = "1"; //type code标识符
    private static final String MessagePic = "2"; //type code标识符

    /**
     * Page size used by setUpEmotionViewPager to derive the number of emotion pages and tip dots.
     */
    private static final int emsNumOfEveryFragment = 20; //每页表情图片个数

    /**
     * Serves as the permission request code in onCreate and as the request code checked by the
     * first branch of onActivityResult.
     */
    private static final int PhotoPickerRequestCode = 201; //相册请求码
    /**
     * Request code for OtherActivity; when it returns RESULT_OK, its "msg" extra is forwarded to
     * the page's endFromOutPage.
     */
    private static final int BackFromOutPage =202 ;
    private String msgType; //消息类型
    /**
     * These three values match the numeric "state" strings parsed in
     * changeConnectStatusForAndroid, and two of them are reused as message codes for the handler.
     */
    private static final int ConnectBreak = 3; //连接断开
    private static final int Connecting = 1; //正在连接
    private static final int ConnectSuccess = 2; //连接成功

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(QKResourceUtil.getLayoutId(this, "qk_cs_activity_chat"));
        isOpen = true;
        // The stored configuration supplies the theme colour used for the picture picker and
        // passed to UserDetailActivity.
        customServiceBean = CustomServiceBean.getFromSharedPreferences(ChatActivity.this);
        curColor = customServiceBean.getColor();
        // The WebView belongs to QKService and outlives this screen; it must be fetched before
        // initViews, which attaches listeners to it and adds it to the layout.
        webView = (ScrollWebView)QKService.getWebView();
        initViews();
        registerReceiver();
        // Only with a network does link navigation get redirected; shouldOverrideUrlLoading
        // returns true so the chat WebView itself never loads the link and OtherActivity shows it
        // instead.
        if (CommonUtils.isNetworkAvailable(ChatActivity.this)) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    openUrlOnNewActivity(url);
                    return true;
                }
            });
        }
        // A receiver only sees broadcasts sent after it is registered, so the service's current
        // state is read here to bring the title up to date.
        if(QKService.getConnectState()== ConnectSuccess)
            changeConnectStatusForAndroid("2");
        // The permission result decides, through onRequestPermissionsResult, whether the upload
        // button is shown; below API 23 no request is made and the button keeps its layout
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PhotoPickerRequestCode);
 //设置状态栏字体颜色
        setWindowStatusBarColor(this,
                Color.WHITE,//状态栏颜色
                false);//状态栏字体颜色是否为白色
    }

    /**
     * Works only on API 23 and up, where the light status bar flag exists. The translucent flag is
     * cleared so the solid colour shows. lightFont false selects dark icons, and any exception is
     * printed and swallowed.
     */
    public void setWindowStatusBarColor(Activity activity, int color, boolean lightFont) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                if (lightFont) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);//状态栏字体颜色为白色
                } else {
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);//状态栏字体颜色为黑色
                }

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);//状态栏颜色
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This overload takes no arguments, so the two-argument and three-argument calls below resolve
     * to Context.registerReceiver.
     */
    private void registerReceiver() {
        //注册一个广播接收器
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String param;
                /** 关闭聊天的窗口 */
                String action = intent.getAction();
                // Each action is tested with a separate if, and an intent carries one action, so
                // at most one branch runs per broadcast.
                if ("QK_CS_JS_CLOSE_WINDOW".equals(action)) {
                    param = intent.getStringExtra("msg");
                    closeWindow(param);
                }
                /** 改变连接状态 */
                if ("QK_CS_JS_CONNECT_STATE_CHANGED".equals(action)) {
                    param = intent.getStringExtra("state");
                    changeConnectStatusForAndroid(param);
                }
                /** 打开图片 */
                if ("QK_CS_JS_OPEN_IMAGE".equals(action)) {
                    param = intent.getStringExtra("url");
                    openImageForAndroid(param);
                }
                if ("QK_CS_JS_OPEN_URL".equals(action)) {
                    param = intent.getStringExtra("url");
                    openUrlForAndroid(param);
                }
                if ("QK_CS_JS_SHOW_CLICK_HOT".equals(action)) {
                    // Switches the user-detail button to its highlighted drawable; onClick
                    // restores the normal drawable when the button is pressed.
                    btnUserDetail.setBackgroundResource(QKResourceUtil.getDrawableId(ChatActivity.this,"qk_cs_contacts_click_hot"));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("QK_CS_JS_CLOSE_WINDOW"); //别的页面告诉Chat关掉页面
        filter.addAction("QK_CS_JS_CONNECT_STATE_CHANGED"); //连接状态改变
        filter.addAction("QK_CS_JS_OPEN_IMAGE"); //打开图片
        filter.addAction("QK_CS_JS_OPEN_URL"); //打开连接
        filter.addAction("QK_CS_JS_SHOW_CLICK_HOT"); //用户详情按钮显示提醒
        // From API 33 the receiver must state its export mode; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Exceptions are caught, so calling this on a receiver that is not registered only prints a
     * stack trace.
     */
    private void unregisterReceiver() {
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Started for a result so the BackFromOutPage branch of onActivityResult receives what the
     * page reports; the new screen slides in from the right while this one stays put.
     */
    private void openUrlOnNewActivity(String url) {
        Intent intent = new Intent(ChatActivity.this, OtherActivity.class);
        intent.putExtra("load_url", url);
        startActivityForResult(intent,BackFromOutPage);
        overridePendingTransition(QKResourceUtil.getAnimId(ChatActivity.this, "qk_cs_in_from_right"), QKResourceUtil.getAnimId(ChatActivity.this, "qk_cs_remain"));
    }

    /**
     * Depends on webView already being set by onCreate, because it registers the scroll listener
     * on it and places it inside rl_wb_chat.
     */
    private void initViews() {
        rlTitleColor = findViewById(QKResourceUtil.getID(this, "rl_chat_title"));
        emotionView = findViewById(QKResourceUtil.getID(this, "emotion_layout"));
        webView.setOnScrollChangeListener(this);
        editText = findViewById(QKResourceUtil.getID(this, "edit_text"));
        editText.addTextChangedListener(new SendButtonWatcher());
        emotionButton = findViewById(QKResourceUtil.getID(this, "img_reply_layout_emotion"));
        uploadPicButton = findViewById(QKResourceUtil.getID(this, "img_reply_layout_add"));
        uploadPicButton.setOnClickListener(this);
        btnSend = findViewById(QKResourceUtil.getID(ChatActivity.this, "btn_send"));
        btnSend.setOnClickListener(this);
        // Binds the emotion panel, the content view, the edit text and the emotion button
        // together, so the detector can switch between keyboard and panel and take over Back
        // presses.
        mEmotion =EmotionInputDetector.with(this)
                .setEmotionView(emotionView)
                .bindToContent(webView)
                .bindToEditText(editText)
                .bindToEmotionButton(emotionButton)
                .build();
        setUpEmotionViewPager();
        setUpExtendView();
        txtTitle = findViewById(QKResourceUtil.getID(ChatActivity.this, "txt_chat_title"));
        llTitle = findViewById(QKResourceUtil.getID(ChatActivity.this, "ll_chat_connect"));
        btnUserDetail = findViewById(QKResourceUtil.getID(ChatActivity.this, "btn_chat_user_detail"));
        btnUserDetail.setOnClickListener(this);
        btnBack = findViewById(QKResourceUtil.getID(ChatActivity.this, "btn_chat_back"));
        btnBack.setOnClickListener(this);
        llWebChat = findViewById(QKResourceUtil.getID(ChatActivity.this, "rl_wb_chat"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A View can have only one parent, so the shared WebView is removed from its previous
        // container, which is cast to LinearLayout, before it is added here at full size.
        if(webView.getParent()!=null) {//判断是否有父控件
            ((LinearLayout)webView.getParent()).removeView(webView);//把父view中的子View去掉
        }
        llWebChat.addView(webView, params);

    }

    private void setUpEmotionViewPager() {
        // The page count is (numOfEmotions - 1) / 20, rounded up. For example, 41 files give 40,
        // which is exactly 2 pages, and 45 files give 44, which is 2 rem 4 and so 3 pages. With 1
        // file the count is 0 pages; with 0 files, -1 % 20 is -1 in Java, so the count becomes 0 +
        // 1 = 1 page.
        int numOfEmotions = CommonUtils.getSizeOfAssetsCertainFolder(ChatActivity.this,"ems");
        int numOfFragments = 0;
        if((((numOfEmotions-1)% emsNumOfEveryFragment) == 0))
            numOfFragments = ((numOfEmotions-1)/ emsNumOfEveryFragment);
        else numOfFragments = ((numOfEmotions-1)/ emsNumOfEveryFragment)+1;
        EmotionAdapter mAdapter = new EmotionAdapter(getSupportFragmentManager(), numOfFragments);
        ViewPager mPager = findViewById(QKResourceUtil.getID(this, "pager"));
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(0);
        // The shared click manager is attached to the same edit_text, so tapping an emotion in any
        // page acts on the chat input.
        GlobalOnItemClickManager manager = GlobalOnItemClickManager.getInstance();
        EditText text = findViewById(QKResourceUtil.getID(this, "edit_text"));
        manager.attachToEditText(text);
        setUpTipPoints(numOfFragments, mPager);
    }

    /**
     * Gives btn_replay_layout_pic the same picker as the add button handled in onClick.
     */
    private void setUpExtendView() {
        Button btnPic = findViewById(QKResourceUtil.getID(ChatActivity.this, "btn_replay_layout_pic"));
        btnPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPhotoPicker();
            }
        });
    }

    private void setUpTipPoints(int numOfFragments, ViewPager mPager) {
        rgTipPoints = findViewById(QKResourceUtil.getID(this, "rg_reply_layout"));
        // Adds one dot per emotion page. Each dot's id equals its page index, so
        // rgTipPoints.check(position) in onPageSelected marks the matching dot.
        for (int i = 0; i < numOfFragments; i++) {
            rbPoint = new RadioButton(this);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(30, 30);
            params.setMargins(10, 0, 10, 0);
            rbPoint.setLayoutParams(params);
            rbPoint.setId(i);
            // The transparent button drawable hides the radio circle, so only the selector
            // background shows the checked state.
            rbPoint.setButtonDrawable(getResources().getDrawable(QKResourceUtil.getColorId(this, "qk_cs_transparent")));
            rbPoint.setBackgroundResource(QKResourceUtil.getDrawableId(ChatActivity.this, "qk_cs_emotion_tip_points_selector"));
            // The dots are not clickable, so only paging changes which one is checked.
            rbPoint.setClickable(false);
            if (i == 0) {
                rbPoint.setChecked(true);
            } else {
                rbPoint.setChecked(false);
            }
            rgTipPoints.addView(rbPoint);
        }
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                rgTipPoints.check(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        // Passes this screen's resume and pause on to the shared WebView.
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // The emotion detector handles Back first, and doJSQuit runs only when interceptBackPress
        // returns false.
        if (!mEmotion.interceptBackPress()) {
            doJSQuit();
        }
    }

    /**
     * When connected, hides the keyboard and the emotion panel, then calls the page's closeEvent()
     * after 250 ms without finishing here; the QK_CS_JS_CLOSE_WINDOW broadcast leads to finish
     * through closeWindow. In any other state the activity finishes at once.
     */
    private void doJSQuit() {
        if(connectState==ConnectSuccess) {
            if (webView != null) {
                //软键盘回收
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                emotionView.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:closeEvent()");
                    }
                }, 250);
            }
        }else finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {
        if(view.getId()==(QKResourceUtil.getID(this, "btn_chat_back"))){
            doJSQuit();
        }else if(view.getId()==(QKResourceUtil.getID(this, "btn_send"))){
            sendTextMsg();
        }else if(view.getId()==(QKResourceUtil.getID(this, "img_reply_layout_add"))){
            launchPhotoPicker();
        } else if(view.getId()==(QKResourceUtil.getID(this, "btn_chat_user_detail"))){
            // Restores the normal icon, clearing the highlight set by QK_CS_JS_SHOW_CLICK_HOT, and
            // passes the current theme colour to the detail screen.
            btnUserDetail.setBackgroundResource(QKResourceUtil.getDrawableId(ChatActivity.this,"qk_cs_contacts"));
            Intent i=new Intent(ChatActivity.this,UserDetailActivity.class);
            i.putExtra("currentColor",curColor);
            startActivity(i);
        overridePendingTransition(QKResourceUtil.getAnimId(ChatActivity.this, "qk_cs_in_from_right"), QKResourceUtil.getAnimId(ChatActivity.this, "qk_cs_remain"));
        }
    }

    @SuppressLint("NewApi")
    private void launchPhotoPicker() {
        // Sets msgType to the picture code, and the callback sends it with each image. The colour
        // is read again so the picker's title bar, bottom bar and background follow the latest
        // configuration.
        msgType = MessagePic;
        curColor = customServiceBean.getColor();
        PictureParameterStyle pictureParameterStyle = new PictureParameterStyle();
        pictureParameterStyle.pictureTitleBarBackgroundColor = curColor;
        pictureParameterStyle.pictureBottomBgColor = curColor;
        pictureParameterStyle.pictureContainerBackgroundColor = curColor;
        // Shows only images, with no camera, compressed at quality 30. The selection comes back
        // through the listener below rather than through onActivityResult.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .isCamera(false)
                .imageEngine(GlideEngine.createGlideEngine())
                .isWeChatStyle(true)
                .setPictureStyle(pictureParameterStyle)
                .isCompress(true)
                .compressQuality(30)
                .forResult(PictureConfig.CHOOSE_REQUEST,new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        if(result==null){
                            Log.e("aa =","+result.size()");
                        }else {
                            // Each selected image's compressed file is Base64-encoded and sent as
                            // its own sendMessage call; if encoding throws, imgStr stays empty and
                            // that image is skipped.
                            for (LocalMedia media : result) {
                                String compressPath = media.getCompressPath();
                                Log.e("aa =","compressPath:  "+compressPath);
                                String imgStr = "";
                                try {
                                    imgStr = CommonUtils.imgToBase64(compressPath, ChatActivity.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!imgStr.isEmpty())
                                    webView.loadUrl("javascript:sendMessage('" + imgStr + "','" + msgType + "',1);");
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        overridePendingTransition(QKResourceUtil.getAnimId(ChatActivity.this, "qk_cs_in_from_bottom"), QKResourceUtil.getAnimId(ChatActivity.this, "qk_cs_remain"));
    }

    /**
     * Whitespace-only input is ignored. Otherwise the untrimmed text is escaped and sent as type
     * "1", and the box is cleared first.
     */
    private void sendTextMsg() {
        msgType = MessageString;
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text.trim())) {
            editText.setText("");
            webView.loadUrl("javascript:sendMessage('" + escapeJs(text) + "','" + msgType + "',1);");
            // Called for its side effect of collapsing the emotion panel, the same way a Back
            // press would.
            mEmotion.interceptBackPress();
        }
    }

    // 转义后再拼入JS单引号字符串
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added next are not doubled again. For
        // example, a\b'c becomes a\\b'c and then a\\b\'c; with the quote handled first, the
        // inserted backslash would be doubled and the quote would end the JS string.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Hides the keyboard and emotion panel when the vertical offset falls or stays the same;
        // for example t=100 and oldt=150 give -50, which hides both, while a downward scroll with
        // a positive difference leaves them.
        if((t-oldt)<=0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            emotionView.setVisibility(View.GONE);
        }
    }

    /**
     * Required by ScrollWebView.OnScrollChangeListener; reaching the end or top of the page
     * triggers nothing here.
     */
    @Override
    public void onPageEnd(int l, int t, int oldl, int oldt) {

    }

    @Override
    public void onPageTop(int l, int t, int oldl, int oldt) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads paths from the "photo_picker_photo_url" extra and sends each as Base64 with the
        // msgType left by the last send; empty encodings are skipped.
        if (resultCode == RESULT_OK && requestCode == PhotoPickerRequestCode) {
            if (data != null) {
                ArrayList<String> photos = data.getStringArrayListExtra("photo_picker_photo_url");
                String imgStr;
                for (int i = 0; i < photos.size(); i++) {
                    String imgPath = photos.get(i);
                    imgStr = CommonUtils.imgToBase64(imgPath, ChatActivity.this);
                    if (!imgStr.isEmpty())
                        webView.loadUrl("javascript:sendMessage('" + imgStr + "','" + msgType + "',1);");
                }
            }
        } else  if(resultCode == RESULT_OK && requestCode == BackFromOutPage){
            String msg = data.getStringExtra("msg");
            // escapeJs returns null for a missing extra, and string concatenation then puts the
            // literal text null into the call.
            webView.loadUrl("javascript:endFromOutPage('"+escapeJs(msg)+"')");
            // The target is one view height below the current scroll offset, moving the chat
            // further down.
            webView.scrollTo(0,webView.getHeight()+webView.getScrollY());
        }
    }

    /**
     * Only changes how the send button looks, by switching between the clickable and unclickable
     * drawables and text colours. The button stays enabled, so whitespace-only text still looks
     * clickable, but sendTextMsg ignores it.
     */
    class SendButtonWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(editText.getText().toString())) {
                btnSend.setBackgroundResource(QKResourceUtil.getDrawableId(ChatActivity.this, "qk_cs_shape_button_reply_button_clickable"));
                btnSend.setTextColor(getResources().getColor(QKResourceUtil.getColorId(ChatActivity.this, "qk_cs_light_white")));
            } else {
                btnSend.setBackgroundResource(QKResourceUtil.getDrawableId(ChatActivity.this, "qk_cs_shape_button_reply_button_unclickable"));
                btnSend.setTextColor(getResources().getColor(QKResourceUtil.getColorId(ChatActivity.this, "qk_cs_reply_button_text_disable")));
            }
        }
    }

    /**
     * Returns the DATA column of the first row for the content URI, or the URI's own path when the
     * query returns no cursor.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String result;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(index);
            cursor.close();
        }
        return result;
    }

    private void changeConnectStatusForAndroid(String connectStatus) {
        // Input must be a decimal string: "1", "2" or "3" update connectState and the title, other
        // numbers fall through the switch unchanged, and non-numeric text throws
        // NumberFormatException.
        int connectStatusInt = Integer.parseInt(connectStatus);
        switch (connectStatusInt) {
            case Connecting:
                connectState = Connecting;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // While connecting, the text title is hidden and the ll_chat_connect
                        // layout is shown in its place.
                        txtTitle.setVisibility(View.GONE);
                        llTitle.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case ConnectSuccess:
                connectState = ConnectSuccess;
                runOnUiThread(new Runnable() {
                    public void run() {
                        txtTitle.setText(getResources().getString(QKResourceUtil.getStringId(ChatActivity.this,"qk_cs_connect_success")));
                        txtTitle.setVisibility(View.VISIBLE);
                        llTitle.setVisibility(View.GONE);
                        // One second after showing the success text, the title switches to
                        // qk_cs_title; setText(int) resolves the id as a string resource.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                txtTitle.setText(QKResourceUtil.getStringId(ChatActivity.this,"qk_cs_title"));
                            }
                        }, 1000);
                    }
                });
                break;
            // On disconnect the failure text stays until another state arrives.
            case ConnectBreak:
                connectState = ConnectBreak;
                runOnUiThread(new Runnable() {
                    public void run() {
                        txtTitle.setText(getResources().getString(QKResourceUtil.getStringId(ChatActivity.this,"qk_cs_connect_fail")));
                        txtTitle.setVisibility(View.VISIBLE);
                        llTitle.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    private void openImageForAndroid(final String url) {
        if (url != null && url.length() > 0) {
            final PhotoView iv_zoom_photo = new PhotoView(ChatActivity.this);
            // A URL containing "http" is loaded by Picasso with a placeholder. Anything else is
            // decoded as Base64 into a bitmap, and both cases are shown full screen.
            if (url.contains("http")) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("ClickableViewAccessibility")
                    public void run() {
                        Picasso.with(ChatActivity.this).load(url).placeholder(QKResourceUtil.getDrawableId(ChatActivity.this, "qk_cs_default_pic")).into(iv_zoom_photo);
                        CommonUtils.showFullScreenPic(ChatActivity.this, iv_zoom_photo);
                    }
                });
            } else {
                iv_zoom_photo.setImageBitmap(CommonUtils.Base64ToBitmap(url));
                CommonUtils.showFullScreenPic(ChatActivity.this, iv_zoom_photo);
            }
        } else {
            Log.e("qk.cs", "img url is empty");
        }
    }

    /**
     * The msg argument is not used; the broadcast simply finishes the activity.
     */
    private void closeWindow(String msg) {
        finish();
    }

    private void openUrlForAndroid(final String url) {
        // Opens the link through the same OtherActivity path as in-page navigation, posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openUrlOnNewActivity(url);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isOpen = false;
        unregisterReceiver();
        // If another ChatActivity has already taken the WebView, its parent is no longer llWebChat
        // and it is left alone. Otherwise the scroll listener and the link-redirecting client that
        // point at this activity are replaced.
        if (webView.getParent() == llWebChat) { //服务的WebView比页面活得久，放开本页面
            llWebChat.removeView(webView);
            webView.setOnScrollChangeListener((ScrollWebView.OnScrollChangeListener) null);
            webView.setWebViewClient(new WebViewClient());
        }
    }

    public static boolean isOpen() {
        return isOpen;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Message message = new Message();
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission Granted
            Log.e("qk.cs", "Request Permission Successed");
            message.what = ConnectSuccess;
            // handleMessage is called directly, so the visibility changes right away on the
            // current thread instead of going through the message queue.
            handler.handleMessage(message);
        } else {
            // Permission Denied
            Log.e("qk.cs", "Request Permission Failed, Please Open Setting");
            message.what = Connecting;
            handler.handleMessage(message);
        }
    }

    /**
     * Created during field initialisation, on the thread that builds the activity. Codes 1 and 2
     * toggle the upload button, and every other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case Connecting:
                    uploadPicButton.setVisibility(View.GONE);
                    break;
                case ConnectSuccess:
                    uploadPicButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };
}
