/*
 * Hosts a WebView that shows a home page and turns some of its pages into share actions. The home
 * URL comes from preferences or the server config that fetchAppConfig loads at start and every 30
 * minutes. Page callbacks decide whether the share bar is shown and which page URL is remembered.
 * They also record a share image URL, and the JavaScript bridge supplies short body text. The
 * share button fetches share data from a URL derived from the remembered page. It then opens
 * ShareActivity directly or first stores a share image through ShareImageTask, whose onPostExecute
 * opens ShareActivity. The share fields are shared mutable state written by all of these paths,
 * and shareType returns to defaultShareType each time ShareActivity is started.
 */
package com.share.share;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hdl.myhttputils.MyHttpUtils;
import com.hdl.myhttputils.callback.HttpCallback;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import me.shenfan.updateapp.UpdateService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or onAttach throws. Most members
 * here are only usable after onCreateView has built the views.
 */
public class MainActivityFragment extends Fragment {

    /**
     * Created in onCreateView. Lifecycle methods such as onSaveInstanceState dereference it, so
     * they rely on the view having been built first.
     */
    WebView webView;
    /**
     * Read from a string resource in onCreate and used both to create the WeChat API object and to
     * register the app.
     */
    private static String wechatAppId;
    /**
     * Static, so a value taken from preferences or from the server config replaces this default
     * for every instance in the same process.
     */
    private static String homeUrl = "http://portal.example/index/home/v/100";
    private ProgressDialog progressDialog;
    /**
     * Filled from the server's share JSON, the page title, intercepted image requests and the
     * JavaScript bridge. They are passed as intent extras to ShareActivity.
     */
    String analyzeUrl, shareUrl, shareTitle, shareImageUrl, shareContent, shareCircleUrl;
    String downloadUrl;
    private View rootView;
    /**
     * Captured in onCreate and used as the Context for dialogs, toasts, preferences and intents,
     * including inside asynchronous callbacks.
     */
    private Context activity;
    /**
     * Set only in onPageStarted for pages whose URL contains "detail" or "Invite/index". Those are
     * the same pages that make the share button visible, so the click handler finds it already
     * set.
     */
    private String pageUrl;
    LinearLayout shareLayout;
    Button shareButton;
    /**
     * Held between onShowFileChooser and onActivityResult, and cleared once the chooser result has
     * been delivered.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * True while the current page is a share page. It gates the content injection in
     * onPageFinished and the image capture in shouldInterceptRequest.
     */
    boolean shareEnabled = false;
    /**
     * Set to true by the first image URL captured on a share page; after that, intercepted
     * requests no longer change shareImageUrl. The shown code never sets it back to false.
     */
    boolean imageFound = false;
    String versionName = "", updateDesc = "";
    /**
     * Taken from the config's "updatetype". A value of 1 makes either button of the update dialog
     * finish the host activity.
     */
    int updateType = 0;
    String ucInfo;
    String openUrl;
    /**
     * Time in milliseconds of the last WeChat authorization request, used to allow at most one
     * request per 30 seconds.
     */
    private long lastWithdrawTime = 0;
    /**
     * Taken from the config's "sharetype", or 100 when that key is absent. shareType is reset to
     * this value after each launch of ShareActivity.
     */
    int defaultShareType;
    /**
     * Overridden to 400 by JsBridge.shareImage and sent as the "ShareType" extra.
     */
    int shareType;
    /**
     * String form of the config's "shareapp" object, forwarded unchanged as the "shareapp" extra.
     */
    private String shareAppInfo;
    /**
     * Holds the config's "needapp" object when that key is present.
     */
    JSONObject needAppInfo;
    /**
     * Currently empty; it is passed as extra request headers on every load made by loadHomePage.
     */
    Map<String, String> headers = new HashMap<>();
    private Handler handler = new Handler();
    /**
     * Refreshes the server config, then re-posts itself with a delay of 1000*60*30 = 1,800,000 ms
     * (30 minutes). onDestroy removes it so the loop stops.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            fetchAppConfig();
            handler.postDelayed(this, 1000 * 60 * 30);
        }
    };


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MainActivityFragment() {
    }

    /**
     * Created and registered in onCreate. onPageStarted uses it to send authorization requests.
     */
    IWXAPI wxApi;

    /**
     * The host activity, cast in onAttach. It is told about every page start.
     */
    OnFragmentInteractionListener listener;

    /**
     * 实现回调函数
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the WebView and whether it currently has back history, on each page start.
         */
        public void onWebViewStateChanged(WebView view, boolean canBack);
    }

    private void loadHomePage () {
        webView.loadUrl(homeUrl, headers);
        if (!TextUtils.isEmpty(openUrl) && Uri.parse(homeUrl).getHost().equals(Uri.parse(openUrl).getHost())) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(openUrl, headers);
                    // Cleared after use, so a later loadHomePage call (for example after the
                    // config changes homeUrl) does not open it a second time.
                    openUrl = null;
                }
            }, 400);
        }
    }

    /**
     * Default APK address for the update dialog; replaced by the config's "url" value.
     */
    String updateUrl = "http://download.example/down/zhushou.apk";
    /**
     * Requests the config with the installed version name, then applies each key in its own try
     * block. A missing or mistyped key skips only that one setting. A failed request changes
     * nothing and is simply retried by refreshTask.
     */
    private void fetchAppConfig () {
        new MyHttpUtils()
                .url("https://203.0.113.10/api.php?version=" + AppInfoHelper.getVersionName(activity, activity.getPackageName()))
                .doGet(new HttpCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        // A body that is not JSON ends the callback without touching any state.
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject((String) o);
                        } catch (JSONException e) {
                            return;
                        }
                        try {
                            String url = jsonObject.getString("homeurl");
                            // Reloads only when the server sends a non-empty URL that differs from
                            // the current one. Saving it to preferences makes the next
                            // onCreateView start from it.
                            if (!TextUtils.isEmpty(url) && !url.equals(homeUrl)) {
                                homeUrl = url;
                                loadHomePage();
                                PrefsHelper.put(activity, "homeurl", url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String newapp = jsonObject.getString("newapp");
                            PrefsHelper.put(activity, "fakePlatformInfo", newapp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String quanapp = jsonObject.getString("quanapp");
                            PrefsHelper.put(activity, "quanFakePlatformInfo", quanapp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Also resets shareType, so a pending 400 set by shareImage is
                            // replaced by the default.
                            if (jsonObject.has("sharetype")) {
                                defaultShareType = jsonObject.getInt("sharetype");
                            } else {
                                defaultShareType = 100;
                            }
                            shareType = defaultShareType;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String tiaoapp = jsonObject.getString("tiaoapp");
                            PrefsHelper.put(activity, "tiaoAppInfo", tiaoapp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (jsonObject.has("needapp")) {
                                needAppInfo = jsonObject.getJSONObject("needapp");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (jsonObject.has("shareapp")) {
                                shareAppInfo = jsonObject.getJSONObject("shareapp").toString();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            ucInfo = jsonObject.getString("uc");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // All five update keys must be present. A missing one throws into the
                        // ignored catch before any dialog is built.
                        try {
                            updateUrl = jsonObject.getString("url");
                            String versionCodeString = jsonObject.getString("versioncode");
                            versionName = jsonObject.getString("versionname");
                            updateDesc = jsonObject.getString("updatedesc");
                            updateType = jsonObject.getInt("updatetype");
                            // An unparsable versioncode leaves 0, and 0 cannot exceed a
                            // non-negative installed version code, so no dialog is shown. Example:
                            // installed code 5 and server "7" gives 5 < 7, so the dialog appears.
                            int versionCode = 0;
                            try {
                                versionCode = Integer.parseInt(versionCodeString);
                            } catch (NumberFormatException ignored) {
                            }
                            if (AppInfoHelper.getVersionCode(activity, activity.getPackageName()) < versionCode) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("版本更新")
                                        .setMessage("最新版本：" + versionName + "\r\n" + "更新内容：\r\n" + updateDesc);
                                // The dialog is shown only while the host activity exists and is
                                // not finishing. It is not cancelable, so the user has to press
                                // one of the two buttons.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(activity, "已经开始下载，通知栏查看进度", Toast.LENGTH_LONG).show();
                                            // Starts the library's download service for updateUrl,
                                            // which is read when the button is pressed, so it
                                            // holds the value from the latest config.
                                            UpdateService.Builder download = UpdateService.Builder.create(updateUrl);
                                            download.a = -1;
                                            download.b = -1;
                                            download.build(activity);
                                            // With updateType 1 the activity closes whichever
                                            // button is chosen, so the app cannot go on with the
                                            // old version.
                                            if (updateType == 1) {
                                                getActivity().finish();
                                            }
                                        }
                                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            if (updateType == 1) {
                                                getActivity().finish();
                                            }
                                        }
                                    }).setCancelable(false).show();
                                }
                            }
                        } catch (JSONException ignored) {
                        }
                    }

                    // Failures are ignored: the current homeUrl, share types and stored
                    // preferences stay as they were.
                    @Override
                    public void onFailed(Throwable throwable) {

                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10000) {
            if (fileCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }
                fileCallback = null;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener){
            listener = (OnFragmentInteractionListener)context;
        } else{
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        if (getActivity().getIntent() != null && getActivity().getIntent().getData() != null) {
            openUrl = getActivity().getIntent().getData().getQueryParameter("openUrl");
        }
        wechatAppId = getString(R.string.wexin_app_id);
        wxApi = WXAPIFactory.createWXAPI(getActivity(), wechatAppId, true);
        wxApi.registerApp(wechatAppId);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the views and configures the WebView and its listeners before the first page
        // load, so early page events already reach these callbacks.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        webView = rootView.findViewById(R.id.wv_main_webView);
        shareLayout = rootView.findViewById(R.id.ll_main_share_ll);
        shareButton = rootView.findViewById(R.id.btn_main_share_open);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog stays open until a callback of the chosen branch cancels it,
                // or, on the JSON branch, until ShareImageTask finishes.
                progressDialog = ProgressDialog.show(activity, "", "正在获取分享信息...", false);
                HttpCallback callback;
                MyHttpUtils request;
                // Invite pages share plain text. Example: .../Invite/index becomes
                // .../AppInvite/index, the response body becomes the title, all other share fields
                // are emptied, and ShareActivity opens with platform "WX|QQ" and no image.
                if (pageUrl.contains("Invite/index")) {
                    shareUrl = pageUrl.replace("Invite/index", "AppInvite/index");

                    request = new MyHttpUtils().url(shareUrl);

                    callback = new HttpCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            shareTitle = (String) o;
                            analyzeUrl = "";
                            shareUrl = "";
                            shareContent = "";
                            shareImageUrl = "";
                            shareCircleUrl = "";
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            try {
                                String platform = "WX|QQ";
                                Intent intent = new Intent(activity, ShareActivity.class);
                                intent.putExtra("AnalyzeUrl", analyzeUrl);
                                intent.putExtra("ShareUrl", shareUrl);
                                intent.putExtra("ShareTitle", shareTitle);
                                intent.putExtra("ShareImgUrl", shareImageUrl);
                                intent.putExtra("ShareContent", shareContent);
                                intent.putExtra("ShareUrlCircle", shareCircleUrl);
                                intent.putExtra("ShareType", shareType);
                                intent.putExtra("platform", platform);

                                intent.putExtra("shareapp", shareAppInfo);

                                startActivity(intent);
                                // Restores the default so a temporary override lasts for only one
                                // share.
                                shareType = defaultShareType;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(activity, "分享失败", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailed(Throwable throwable) {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            Toast.makeText(activity, "获取信息失败", Toast.LENGTH_LONG).show();
                        }
                    };
                } else {
                    // Other share pages return JSON. Example: ...?mod=index&id=3 becomes
                    // ...?mod=app&id=3; without "mod=index", the page URL is requested unchanged.
                    // The keys furl, title, desc, img and qurl are required; api is optional and
                    // defaults to empty.
                    shareUrl = pageUrl.replace("mod=index", "mod=app");

                    request = new MyHttpUtils().url(shareUrl);

                    callback = new HttpCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) o);
                                shareUrl = jsonObject.getString("furl");
                                shareTitle = jsonObject.getString("title");
                                shareContent = jsonObject.getString("desc");
                                shareImageUrl = jsonObject.getString("img");
                                shareCircleUrl = jsonObject.getString("qurl");
                                if (jsonObject.has("api")) {
                                    analyzeUrl = jsonObject.getString("api");
                                } else {
                                    analyzeUrl = "";
                                }
                                // The image download and the launch of ShareActivity continue in
                                // ShareImageTask, whose onPostExecute also closes the progress
                                // dialog.
                                new ShareImageTask().execute(new String[]{shareImageUrl});
                            } catch (JSONException e) {
                                // A missing required key lands here; the dialog is closed and no
                                // share screen is opened.
                                e.printStackTrace();
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                                Toast.makeText(activity, "获取信息出错", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailed(Throwable throwable) {
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            Toast.makeText(activity, "获取信息失败", Toast.LENGTH_LONG).show();
                        }
                    };
                }

                request.doGet(callback);
            }
        });

        // The WebView must be focusable in touch mode to receive the back key events handled
        // below.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key walks the WebView history while it can. Otherwise false is returned
                // and the activity handles back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        webView.setHttpAuthUsernamePassword("10.0.0.172", "", "", "");
        WebSettings web = webView.getSettings();
        // Every request carries the default user agent followed by an app marker, the device id
        // and the installed version name.
        web.setUserAgentString(web.getUserAgentString() + " kuaizhuanapp_android 1.5"
                + " deviceId/" + AppInfoHelper.getDeviceId(activity)
                + " version/" + AppInfoHelper.getVersionName(activity, activity.getPackageName()));
        web.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setLoadWithOverviewMode(true);
        web.setJavaScriptEnabled(true);
        web.setDefaultTextEncodingName("utf8"); // 设置编码格式
        web.setAllowFileAccess(true);
        webView.setTag("webView");

        // Makes JsBridge reachable from page scripts as window.local_obj. The script injected in
        // onPageFinished calls its showSource method.
        webView.addJavascriptInterface(new JsBridge(), "local_obj");

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title becomes the default share title; the share button flow later
                // replaces it with server data.
                shareTitle = title;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);

                fileCallback = filePathCallback;
                Intent fileIntent = fileChooserParams.createIntent();
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                String type = "*/*";

                if (fileChooserParams != null) {
                    if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                        String fileType = fileChooserParams.getAcceptTypes()[0];
                        if (!TextUtils.isEmpty(fileType)) {
                            type = fileType;
                        }
                    }
                }
                fileIntent.setType(type);
                CharSequence title = fileChooserParams.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = "选择文件";
                }
                startActivityForResult(Intent.createChooser(fileIntent, title), 10000);
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself instead of handing it to
                // other apps.
                return false;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (listener != null) {
                    listener.onWebViewStateChanged(view, view.canGoBack());
                }
                // Example: .../goods/detail/12 shows the bar with "点击分享", .../Invite/index shows
                // it with "马上邀请", and any other URL hides it and clears shareEnabled.
                if (url.contains("detail") || url.contains("Invite/index")) {
                    shareLayout.setVisibility(View.VISIBLE);
                    shareEnabled = true;
                    pageUrl = url;

                    if (url.contains("Invite/index")) {
                        shareButton.setText("马上邀请");
                    } else {
                        shareButton.setText("点击分享");
                    }
                } else {
                    shareLayout.setVisibility(View.GONE);
                    shareEnabled = false;
                }

                // Example: with lastWithdrawTime 0, the first visit to a /withdraw/yijian page
                // sends the request; another visit within 30,000 ms is skipped.
                if (url.contains("/withdraw/yijian") && lastWithdrawTime + 30 * 1000 < System.currentTimeMillis()) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    wxApi.sendReq(req);
                    lastWithdrawTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (shareEnabled) {
                    // 让网页把正文内容回传给 local_obj.showSource
                    view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                            "document.getElementsByClassName('content')[0].innerHTML+'</head>');");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }


            @Override
            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Called off the UI thread for every resource request. On a share page the first
                // URL that UrlChecker accepts as an image becomes shareImageUrl.
                if (shareEnabled && !imageFound) {
                    String url = request.getUrl().toString();
                    if (UrlChecker.isImageUrl(url)) {
                        shareImageUrl = url;
                        imageFound = true;
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // This older overload acts only below Lollipop, so on newer devices only the
                // request-based overload above records the image.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && shareEnabled && !imageFound) {
                    if (UrlChecker.isImageUrl(url)) {
                        shareImageUrl = url;
                        imageFound = true;
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }
        });

        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onLongClick(View view) {
                // Long-pressing an image asks whether to save it and, if the user agrees, runs
                // SaveImageTask. Returning false keeps the WebView's default long-press handling.
                if(view instanceof WebView){
                    WebView.HitTestResult result = ((WebView) view).getHitTestResult();
                    if(result != null){
                        int type = result.getType();
                        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                            // Stored in a field because SaveImageTask reads the URL from there
                            // rather than from its parameters.
                            downloadUrl = result.getExtra();
                            new AlertDialog.Builder(activity).setMessage("是否保存图片？")
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(activity, "图片开始下载", Toast.LENGTH_SHORT).show();
                                            new SaveImageTask().execute();
                                        }
                                    })
                                    .setNegativeButton("否", null)
                                    .show();
                        }
                    }
                }
                return false;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Without storage permission it only asks for it and returns; this download is not
                // retried, so the user has to start it again.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    //申请WRITE_EXTERNAL_STORAGE权限
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
                try {
                    // Treats the URL as a data URL and decodes the text after the first comma.
                    // Example: "data:image/png;base64,AAAA" decodes "AAAA" and is written to a
                    // timestamp-named .png. A URL without a comma throws, which is caught and
                    // reported as a failure.
                    String imageBase64 = url.split(",")[1];
                    byte[] decode = Base64.decode(imageBase64, Base64.DEFAULT);

                    String path = Environment.getExternalStorageDirectory().toString() + "/Download/"
                            + System.currentTimeMillis() + ".png";
                    FileOutputStream fileOutputStream = new FileOutputStream(path);
                    fileOutputStream.write(decode);
                    fileOutputStream.close();

                    Toast.makeText(activity, "保存图片完成", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "保存图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // A cached home URL takes priority; on first run the built-in default is written so the
        // preference is never empty afterwards.
        String oldHomeUrl = PrefsHelper.getString(activity, "homeurl", "");
        if (!TextUtils.isEmpty(oldHomeUrl)) {
            homeUrl = oldHomeUrl;
        } else {
            PrefsHelper.put(activity, "homeurl", homeUrl);
        }

        // The previous WebView history is restored only if it was saved less than 1000*30*60 =
        // 1,800,000 ms (30 minutes) ago, based on the "savetime" written in onSaveInstanceState.
        // Otherwise the home page loads fresh.
        if (savedInstanceState != null) {
            //恢复现场
            long saveTime = PrefsHelper.getLong(activity, "savetime");
            if (saveTime + 1000 * 30 * 60 > System.currentTimeMillis()) {
                webView.restoreState(savedInstanceState);
            } else {
                loadHomePage();
            }
        } else {
            loadHomePage();
        }

        // The config is fetched once now and then every 30 minutes through refreshTask, until
        // onDestroy removes it.
        fetchAppConfig();
        handler.postDelayed(refreshTask, 1000 * 60 * 30);
        return rootView;
    }

    /**
     * Downloads the long-pressed image from downloadUrl into the Download folder on external
     * storage, naming it with the current time and the URL's extension.
     */
    final class SaveImageTask extends AsyncTask {
        private String saveRemoteImage() {
            try {
                String sdcardDir = Environment.getExternalStorageDirectory().toString();
                File downloadDir = new File(sdcardDir + "/Download");
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                int lastDotIndex = downloadUrl.lastIndexOf(".");
                String type = downloadUrl.substring(lastDotIndex);
                if (type.endsWith("?id=0")) {
                    type = type.replace("?id=0", "");
                }
                final File picture = new File(sdcardDir + "/Download/" + System.currentTimeMillis() + type);
                InputStream inputStream = null;
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Only the connect timeout is set (20 seconds); reads use the default.
                conn.setConnectTimeout(20000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    inputStream = conn.getInputStream();
                }

                byte[] buffer = new byte[4096];
                int len = 0;
                FileOutputStream fos = new FileOutputStream(picture);
                try {
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    // Closing in finally releases the file and the connection even when a read
                    // fails partway.
                    fos.close();
                    conn.disconnect();
                }
                // The message, or the failure text from the catch, is passed to onPostExecute and
                // shown as a toast.
                return "图片已保存至：" + picture.getAbsolutePath();
            } catch (Exception e) {
                return "保存失败！" + e.getLocalizedMessage();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return  saveRemoteImage();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread and shows nothing if the task was cancelled. The application
            // context is used for the toast.
            String resultMsg = (String) o;
            try {
                if (isCancelled())
                    return;
                Toast.makeText(activity.getApplicationContext(), resultMsg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        webView.saveState(outState);
        PrefsHelper.put(activity, "savetime", System.currentTimeMillis());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Its methods are called from page JavaScript on a WebView background thread and write the
     * fragment's shared share fields.
     */
    final class JsBridge {
        @JavascriptInterface
        public void shareImage(String imageUrl){
            shareUrl = "";
            shareTitle = "";
            shareImageUrl = "";
            shareContent = "";
            shareCircleUrl = "";

            shareType = 400;

            new ShareImageTask().execute(new String[]{imageUrl});
        }

        @JavascriptInterface
        public void showSource(String html) {
            shareContent = Pattern.compile("<script[^>]*?>[\\s\\S]*?<\\/script>", Pattern.CASE_INSENSITIVE).matcher(html).replaceAll("");
            shareContent = Pattern.compile("<style[^>]*?>[\\s\\S]*?<\\/style>", Pattern.CASE_INSENSITIVE).matcher(shareContent).replaceAll("");
            shareContent = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE).matcher(shareContent).replaceAll("").trim();
            shareContent = shareContent.trim();
            if (shareContent.length() > 30) {
                shareContent = shareContent.substring(0, 30);
                shareContent = shareContent.trim();
            }
        }

    }

    /**
     * Downloads the share image, stores it as a PNG in the external cache and then opens
     * ShareActivity, whether or not the image could be stored.
     */
    final class ShareImageTask extends AsyncTask {
        /**
         * Only the first URL is used. On HTTP 200 the bitmap is decoded and, when a share or
         * circle link exists, replaced by ShareBitmapHelper's decorated copy. It is then written
         * to shareImage.png in the external cache, replacing any earlier file, and the marker
         * "shareImage" is returned. A non-200 status or any exception returns null.
         */
        private String downloadShareImage(String... urlStrings) {
            try {
                URL url = new URL(urlStrings[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(300000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream inputStream = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    conn.disconnect();
                    if (!TextUtils.isEmpty(shareCircleUrl) || !TextUtils.isEmpty(shareUrl)) {
                        Bitmap matrixBitmap = ShareBitmapHelper.decorate(bitmap);
                        // The undecorated original is recycled because only the decorated copy is
                        // written to the file.
                        bitmap.recycle();
                        bitmap = matrixBitmap;
                    }
                    try {
                        String targetUrl = activity.getExternalCacheDir().getPath() + "/shareImage.png";
                        File file = new File(targetUrl);
                        if(!file.exists()){
                            file.createNewFile();
                        }
                        OutputStream fout = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                            fout.flush();
                        } finally {
                            fout.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    bitmap.recycle();
                    return "shareImage";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because callers pass a String[] as the whole varargs array, so
            // objects really is a String[].
            return downloadShareImage((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            String bitmap = (String) o;
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            try {
                String platform = "WX|Circle";
                Intent intent = new Intent(activity, ShareActivity.class);
                intent.putExtra("AnalyzeUrl", analyzeUrl);
                intent.putExtra("ShareUrl", shareUrl);
                intent.putExtra("ShareTitle", shareTitle);
                intent.putExtra("ShareImgUrl", shareImageUrl);
                intent.putExtra("ShareContent", shareContent);
                intent.putExtra("ShareUrlCircle", shareCircleUrl);
                intent.putExtra("ShareType", shareType);
                if (bitmap != null) {
                    intent.putExtra("bitmap", bitmap);
                }
                intent.putExtra("platform", platform);

                intent.putExtra("shareapp", shareAppInfo);

                startActivity(intent);
                // Resets the override from shareImage, or any earlier one, once the share screen
                // has started.
                shareType = defaultShareType;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "分享失败", Toast.LENGTH_LONG).show();
            }
        }
    }
}
