/*
 * Hosts a PowerWebView in an abstract activity and connects page requests to Android features:
 * image picking and camera capture for file inputs, full-screen custom views, pop-up windows,
 * orientation, titles, APK installs and the back key. A subclass assigns webView1 and then calls
 * PostCreate. PostCreate adds the full-screen overlay, passes a Callbacks object to an optional
 * interface factory, and installs a chrome listener. That listener forwards events either to the
 * abstract hooks or to private handlers. A file pick parks the page's ValueCallback in
 * mFilePathCallback, then starts the camera or a content chooser; onActivityResult answers that
 * callback and clears it.
 */
package com.galsaren.web;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;

import com.hjq.permissions.XXPermissions;
import com.galsaren.app.AppStrings;
import com.galsaren.app.BetterActivityResult;
import com.galsaren.app.Bumper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the title, swipe-refresh, local-URL, error, progress and request-interception
 * hooks; everything else is wired here.
 */
public abstract class WebViewActivityBase extends AppCompatActivity {
    /**
     * Pending answer for the page's file chooser. openImageChooserActivity sets it, and
     * openCamera's fallback or onActivityResult answers it and sets it back to null. While it is
     * null, chooser and camera results are dropped.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    protected PowerWebView webView1;

    /**
     * Created while the instance is constructed. It is returned by GetActivityLauncher and handed
     * to the web interface through Callbacks.getActivityLauncher.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);

    /**
     * Evaluated once per instance. On Q and later, openCamera asks MediaStore for a target entry
     * instead of creating a file.
     */
    private boolean mIsAndroidQ = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    /**
     * Location the camera app writes to. onActivityResult returns it to the page when the capture
     * succeeds.
     */
    private Uri mCameraUri;
    private String mCameraImagePath;
    private Uri imageUri;

    /**
     * Builds, but does not create, a file in the app-specific pictures directory, named by a
     * second-resolution timestamp with no extension. It returns null when the volume holding that
     * file is not mounted.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!mediaStorageDir.exists()) {
            // Only one directory level is created here.
            mediaStorageDir.mkdir();
        }
        File image = new File(mediaStorageDir, timeStamp);
        String state = EnvironmentCompat.getStorageState(image);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        return image;
    }

    /**
     * Inserts an empty image row into MediaStore, on the external volume when it is mounted and
     * otherwise on the internal one. The Uri it returns is where the camera writes. A null result
     * makes openCamera treat the capture as having nowhere to go.
     */
    private Uri createImageUri() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } else {
            return getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
        }
    }


    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    private static final int FILE_CHOOSER_CAMERA_CODE = 10001;
    /**
     * Static bridge that lets a permission callback holding the activity reach its private camera
     * path.
     */
    public static void onCameraPermissionResult(WebViewActivityBase parent, List<String> permissions, boolean isAllGranted) {
        parent.openCameraAfterPermission(permissions, isAllGranted);
    }

    /**
     * Calls openCamera without reading permissions or isAllGranted. Any exception openCamera
     * throws is caught and dropped here.
     */
    private void openCameraAfterPermission(List<String> permissions, boolean isAllGranted) {
        try {
            openCamera();
        } catch (Exception e) {
        }
    }

    /**
     * Launches the camera with an output Uri chosen by Android version. When no camera app
     * resolves or no target can be made, it answers the pending pick with null so the page's input
     * ends empty.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Uri uri = null;
            if (mIsAndroidQ) {
                uri = createImageUri();
            } else {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    mCameraImagePath = photoFile.getAbsolutePath();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider",
                                photoFile);
                    } else {
                        uri = Uri.fromFile(photoFile);
                    }
                }
            }
            // Stored so the camera branch of onActivityResult can hand this same Uri back to the
            // page.
            mCameraUri = uri;
            if (mCameraUri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
                // Lets the camera app write into the content Uri it receives.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, FILE_CHOOSER_CAMERA_CODE);
                return;
            }
        }
        // no camera app or no place for the picture: the page's pick ends empty
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
    }

    /**
     * WebView's callback for the custom view currently shown full screen; null while none is
     * shown.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private void openImageChooserActivity(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
    {
        mFilePathCallback = filePathCallback;

        boolean capture = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            capture = fileChooserParams != null && fileChooserParams.isCaptureEnabled();
        }
        if (capture) {
            if (XXPermissions.isGranted(this, Manifest.permission.CAMERA)) {
                openCamera();
            } else {
                XXPermissions.with(this)
                        .permission(Manifest.permission.CAMERA)
                        .request(new CameraPermissionCallback(this));
            }
        } else {
            Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooserIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(chooserIntent, "选择发送图片"), FILE_CHOOSER_RESULT_CODE);
        }
    }

    /**
     * Requires webView1 to be assigned already, since both the factory call and
     * setWebChromeListener use it. The overlay added to the decor view, which is cast to
     * FrameLayout, later holds full-screen video.
     */
    protected void PostCreate(WebInterfaceFactoryCallback c) {
        mFullscreenView = new FrameLayout(getBaseContext());
        ((FrameLayout) getWindow().getDecorView()).addView(mFullscreenView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Keeps the keyboard hidden on entry and resizes the window when the keyboard opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        //控制软键盘自动弹出与隐藏
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        // The factory is optional; if it is null or returns null, the web view gets no interface.
        if (c != null) {
            WebAppInterfaceBase webInterface = c.GetInterface(webView1,
                    this,
                    new WebAppInterfaceBase.Callbacks() {
                        @Override
                        public void close() {
                            WebViewActivityBase.this.finish();
                        }

                        @Override
                        public void setOrient(int orient) {
                            // The change is posted to the UI thread, so it runs there whichever
                            // thread setOrient is called on.
                            runOnUiThread(() -> applyOrientation(orient));
                        }

                        private void applyOrientation(int orient) {
                            // Value 1 selects sensor portrait and 2 selects sensor landscape; any
                            // other value leaves the orientation unchanged.
                            switch (orient) {
                                case 1:
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                    break;

                                case 2:
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                    break;
                            }
                        }

                        @Override
                        public void setTitle(String title) {
                            onSetTitle(title);
                        }

                        @Override
                        public void setSwipeRefreshEnable(boolean enable) {
                            onSetSwipeRefreshEnable(enable);
                        }

                        @Override
                        public void loadPage(int pageName) {
                            WebViewActivityBase.this.webView1.loadPage(WebViewActivityBase.this, pageName);
                        }

                        @Override
                        public void loadWebViewContext(String url, String post) {
                            WebViewActivityBase.this.webView1.loadWebViewContext(WebViewActivityBase.this, url, post);
                        }

                        @Override
                        public void requireInstallAPK(String url, WebAppInterfaceBase.InstallCallback callback) {
                            // Forwards Bumper's integer result to the page's callback; a null
                            // callback drops it.
                            Bumper.requestInstallApk(WebViewActivityBase.this, url, result -> invokeCallback(callback, result));
                        }

                        private static void invokeCallback(WebAppInterfaceBase.InstallCallback callback, int result) {
                            if (callback != null)
                                callback.onResult(result);
                        }

                        @Override
                        public BetterActivityResult<Intent, ActivityResult> getActivityLauncher() {
                            return GetActivityLauncher();
                        }
                    });
            if (webInterface != null) {
                webView1.setWebInterface(webInterface);
            }
        }

        // Most events go straight to the activity's abstract hooks; file choosing, custom views
        // and new windows are handled here.
        webView1.setWebChromeListener(new PowerWebView.WebChromeListener() {

            @Override
            public boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                return WebViewActivityBase.this.onReceivedError(view, request, error);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                openImageChooserActivity(webView, filePathCallback, fileChooserParams);
                // Returning true tells WebView that this code will answer filePathCallback.
                return true;
            }

            @Override
            public WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request) {
                return WebViewActivityBase.this.onShouldInterceptRequest(view, request);
            }

            @Override
            public String onResolveLocalURL(String path) {
                return WebViewActivityBase.this.onResolveLocalURL(path);
            }

            // Undoes onShowCustomView: it restores the orientation, system UI flags and window
            // flags saved there, hides and empties the overlay, and then tells WebView the view is
            // hidden. It does nothing when no custom view is shown.
            @Override
            public void onHideCustomView() {
                if (mCustomView == null) {
                    return;
                }
                Window window = getWindow();
                setRequestedOrientation(mOriginalOrientation);
                window.getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.flags = mOldFlags;
                window.setAttributes(attrs);
                mFullscreenView.setVisibility(View.GONE);
                mCustomView.setVisibility(View.GONE);
                mFullscreenView.removeView(mCustomView);
                mCustomView = null;
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebViewActivityBase.this.onProgressChanged(view, newProgress);
                // Once loading reaches 100, the page's title is passed to setTitle after the
                // subclass hook has run.
                if (newProgress == 100) {
                    String title = view.getTitle();
                    setTitle(title);
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
                // A second show while one is active hides the current view and turns down the new
                // one by calling its callback.
                if (mCustomView != null) {
                    // Hide the custom view; the new one is not shown.
                    onHideCustomView();
                    customViewCallback.onCustomViewHidden();
                } else {
                    // The orientation, UI visibility and flags are saved before being changed, so
                    // onHideCustomView can restore them exactly.
                    mOriginalOrientation = getRequestedOrientation();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    Window window = getWindow();
                    mOriginalSystemUiVisibility = window.getDecorView().getSystemUiVisibility();
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                    // 保存屏幕原始的flags
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    mOldFlags = attrs.flags;
                    // 设置全屏的flags
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(attrs);
                    mCustomViewCallback = customViewCallback;
                    // Recreates the overlay if it is missing, so the view always has a full-screen
                    // parent.
                    if (mFullscreenView == null) {
                        mFullscreenView = new FrameLayout(getBaseContext());
                        ((FrameLayout) getWindow().getDecorView()).addView(mFullscreenView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    mFullscreenView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mFullscreenView.setBackgroundColor(Color.BLACK);
                    mFullscreenView.setVisibility(View.VISIBLE);
                    mFullscreenView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Raises the overlay above the web view inside the decor view.
                    mFullscreenView.bringToFront();
                    mCustomView = view;
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Only pop-ups from a user gesture are handled. Returning false refuses the
                // window, and resultMsg is never sent. The URL comes instead from the last tapped
                // link, which WebView places in the message's data under "url".
                if (!isUserGesture) return false;

                Message href = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(href);
                String url = href.getData().getString("url");
                Intent intent = new Intent(WebViewActivityBase.this, FullWebViewActivity.class);
                // Each pop-up opens as its own task and its own entry in the recents list, even
                // when one is already open.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.putExtra("body", "url:" + url);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * The custom view in the overlay, or null. Its value decides whether a show or hide call acts.
     */
    private View mCustomView;
    private FrameLayout mFullscreenView;

    /**
     * Saved by onShowCustomView and restored by onHideCustomView.
     */
    private int mOriginalSystemUiVisibility;
    private int mOriginalOrientation;
    private int mOldFlags;

    public BetterActivityResult<Intent, ActivityResult> GetActivityLauncher() {
        return activityLauncher;
    }

    /**
     * Given the web view, the activity and the callbacks, returns the page's interface object or
     * null.
     */
    public static interface WebInterfaceFactoryCallback {
        public WebAppInterfaceBase GetInterface(PowerWebView webView,
                                                Activity context,
                                                WebAppInterfaceBase.Callbacks callbacks);
    }

    public abstract void onSetTitle(String title);

    protected abstract void onSetSwipeRefreshEnable(boolean on);


    /**
     * Called by the chrome listener to map a local path to a URL.
     */
    public abstract String onResolveLocalURL(String path);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                // No pick is pending, so the result has nowhere to go.
                if (null == mFilePathCallback) {
                    return;
                }
                Uri[] results = null;
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String dataString = intent.getDataString();
                        ClipData clipData = intent.getClipData();
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                        if (dataString != null)
                            results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                // Cleared after answering so a later result cannot reach this callback again.
                mFilePathCallback = null;
            } else if (requestCode == Bumper.INSTALL_REQUEST_CODE) {
                // Results of an APK install request are handed back to Bumper.
                Bumper.onInstallActivityResult(this, resultCode);
            } else if (requestCode == FILE_CHOOSER_CAMERA_CODE) {
                if (null != mFilePathCallback) {
                    Uri[] result = null;
                    if (RESULT_OK == resultCode) {
                        result = new Uri[]{mCameraUri};
                        mFilePathCallback.onReceiveValue(result);
                    } else {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = null;
                }
            }

        } catch (Exception err) {
        }
    }

    public abstract boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

    public abstract void onProgressChanged(WebView webView, int newProgress);

    public abstract WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request);

    /**
     * Checks in order: the web view's own handling, finish-on-back, then history navigation. With
     * double-back exit on, the first press records a time, and a second press within 2000 ms
     * finishes the activity. A press at +1500 ms finishes; one at +3000 ms restarts the window.
     * goBack does not clear the recorded time. Without history, the default back behavior runs.
     */
    @Override
    public void onBackPressed() {
        if (webView1.handleBackPressed()) return;

        if (webView1.isFinishOnBack()) {
            this.finish();
            return;
        }

        if (this.webView1.isBackNavigationEnabled()) {

            if (this.webView1.isDoubleBackExitEnabled()) {
                // Zero stands for "no press recorded yet".
                if (mLastBackPressTime == 0) {
                    mLastBackPressTime = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    if (now - mLastBackPressTime < 2000) {
                        finish();
                        return;
                    } else {
                        mLastBackPressTime = now;
                    }
                }
            }

            if (this.webView1.canGoBack()) {
                if (this.webView1.isDoubleBackExitEnabled()) {
                    // The toast appears only when double-back exit is on and a history step is
                    // taken.
                    Toast.makeText(webView1.getContext(), AppStrings.backPressToast, Toast.LENGTH_SHORT).show();
                }
                this.webView1.goBack();
            } else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }

    /**
     * Time in milliseconds of the last counted back press; 0 until the first one.
     */
    private long mLastBackPressTime = 0;

    /**
     * Groups the error and interception hooks with the interface factory signature, matching the
     * activity's abstract methods and WebInterfaceFactoryCallback.
     */
    public interface WebViewCallbacks {

        public boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

        public WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request);

        public WebAppInterfaceBase GetInterface(PowerWebView webView,
                                                Activity context,
                                                WebAppInterfaceBase.Callbacks callbacks);

    }

}
