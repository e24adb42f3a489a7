/*
 * Shows a URL in an embedded WebView, titled by a caller-given title or else by the page title.
 * enter2 puts the "url" and "titleStr" extras; onCreate reads them and binds the views, then init
 * configures settings, clients and the download listener before loading the URL. Any request whose
 * URL contains the injection token is answered from the app's assets as JavaScript. The back key
 * walks WebView history before it closes the screen. A download opens the URL in another app and
 * also copies it to a fixed file on external storage on a background thread.
 */
package com.selvolio.chainup.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class WebViewActivity extends BaseActivity {

    private WebView mWebView;
    /**
     * Marker searched for in every intercepted request URL; the text after its first occurrence is
     * used as an asset path.
     */
    private static final String INJECTION_TOKEN = "**injection**";
    private RelativeLayout backBtn;

    private String url = "";

    /**
     * getStringExtra returns null when the extra is absent, which replaces this default; null
     * makes the page's own title show.
     */
    private String titleStr = "";
    private TextView titleTxt;

    /**
     * Extra keys must match the ones onCreate reads.
     */
    public static void enter2(Context context, String title, String url) {
        context.startActivity(new Intent(context, WebViewActivity.class).putExtra("url", url).putExtra("titleStr", title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_browser);
        url = getIntent().getStringExtra("url");
        titleStr = getIntent().getStringExtra("titleStr");
        mWebView = (WebView)this.findViewById(R.id.web_view);
        titleTxt = (TextView)this.findViewById(R.id.title);
        // init uses mWebView and titleTxt, so both must be looked up before it runs.
        init();
    }

    public void init() {
        WebSettings webSettings = mWebView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http subresources on an https page; the setter exists only from API 21, hence
            // the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        //是否自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //设置此属性，可任意比例缩放
        webSettings.setUseWideViewPort(true);
        //setLoadWithOverviewMode方法用于设置WebView是否为概览模式加载网页
        webSettings.setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = super.shouldInterceptRequest(view, url);
                if(url != null && url.contains(INJECTION_TOKEN)){
                    String assetString =
                            url.substring(url.indexOf(INJECTION_TOKEN) + INJECTION_TOKEN.length(),
                                    url.length());
                    try {
                        InputStream open = getAssets().open(assetString);
                        // Every injected asset is served as JavaScript, whatever its file type.
                        response = new WebResourceResponse("application/javascript","UTF8",open);
                        return response;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // If the asset cannot be opened, the default response from super is returned.
                return response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links are loaded in this same view; any other scheme returns
                // true, so nothing is loaded for it.
                if(url.startsWith("http:") || url.startsWith("https:") ) {
                    Log.i("zc", "进入了1");
                    view.loadUrl(url);
                    return false;
                }
                Log.i("zc", "进入了2");
                return true;
            }

            /**
             * 证书错误时取消加载
             * @param view
             * @param handler
             * @param error
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the load; there is no prompt to proceed.
                handler.cancel();
            }
        });


        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title passed by the caller takes precedence, even when it is empty; the page
                // title is used only when the extra was absent.
                if (titleStr != null) {
                    titleTxt.setText(titleStr);
                } else {
                    if (!title.equals("")) {
                        titleTxt.setText(title);

                    }
                }

            }

        });

        mWebView.setDownloadListener(new MyDownloadListener());

        Log.i("zc", "url:" + url);
        mWebView.loadUrl(url);

    }


    //设置回退
    //覆盖Activity类的onKeyDown(keyCode, event)方法
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { //表示按返回键
            // 时的操作
            if (mWebView.canGoBack()) {
                mWebView.goBack();   //后退
                return true;
            }else{
                return super.onKeyDown(keyCode, event);   //无历史时关闭页面
            }
        }
        // Keys other than back return false without reaching the Activity's default handling.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy and the reference is cleared.
        mWebView.destroy();
        mWebView = null;
    }

    class MyDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Log.i("zc", "开始下载");
            Uri uri = Uri.parse(url);
            // The URL is handed to another app and, independently, downloaded again by
            // DownloadThread.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            new DownloadThread(url).start();
        }

    }

    /**
     * 下载的线程
     *
     */
    public class DownloadThread extends Thread {

        private String urlpath;

        public DownloadThread(String urlpath) {
            this.urlpath = urlpath;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(urlpath);
                InputStream inputStream = url.openConnection().getInputStream();

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                    // The name is fixed, so each download overwrites the previous file;
                    // FileOutputStream truncates it on open.
                    File file = new File(Environment.getExternalStorageDirectory(), "saisai.apk");
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream outputStream = new FileOutputStream(file);
                    int len = 0;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[1024];
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }

                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }

                }

            } catch (MalformedURLException e) {
                // Failures are only printed; the user gets no feedback.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
