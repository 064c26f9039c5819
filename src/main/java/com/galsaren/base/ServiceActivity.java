/*
 * Handles a login request sent by another app. It shows which app is asking, waits for the user to
 * confirm, makes the login call on a background thread and returns the outcome as the activity
 * result. onCreate first makes sure Bumper is initialized, passing this activity as its native
 * callback, and only then reads the request. A non-negative code from the login call finishes with
 * RESULT_OK carrying the code and the full reply. An empty, negative or failing reply brings up a
 * confirm dialog that either retries or cancels, and cancel paths finish with RESULT_CANCELED and
 * a code extra of -1 or -2.
 */
package com.galsaren.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galsaren.app.AppConfig;
import com.galsaren.app.AppStrings;
import com.galsaren.app.Bumper;
import com.galsaren.web.FullWebViewActivity;

/**
 * Service 模式 Activity
 * 处理外部应用的登录请求，提供登录确认、loading UI、错误处理、PopupWebView 和版本更新功能
 */
public class ServiceActivity extends androidx.appcompat.app.AppCompatActivity implements Bumper.NativeCallbackInterface {

    /**
     * Built as app|did by handleLoginAction and sent unchanged to the login call; stays null until
     * a login action has been read.
     */
    private String loginInfo;       // 登录信息：app|did

    private TextView statusText;    // 状态文本

    // 错误布局相关控件
    private LinearLayout buttonLayout;
    /**
     * Shown and hidden together with buttonLayout by showLoading.
     */
    private LinearLayout errorLayout;
    private LinearLayout loadingLayout;  // loading 覆盖层
    private TextView loadingText;  // loading 提示文字

    /**
     * 处理传入的登录信息
     */
    private void handleLoginAction() {
        // Only the action value login is handled. Any other value leaves the screen unchanged,
        // while a missing action makes the string switch throw and finishes with code -1.
        try {
            Intent intent = getIntent();
            String action = intent.getStringExtra("action");
            
            switch (action) {
                case "login":
                    String appName = intent.getStringExtra("appName");
                    // 显示登录请求提示
                    statusText.setText("应用 " + (appName != null ? appName : "") + " 请求账号登录");

                    // A missing app or did extra is concatenated as the text null.
                    loginInfo = intent.getStringExtra("app") + "|" + intent.getStringExtra("did");

                    statusText.setVisibility(View.VISIBLE);
                    // 隐藏 loading，显示按钮
                    showLoading(false,null);
                    break;
            }
        } catch (Exception e) {
            finishWithCode(-1);
        }
    }
    
    /**
     * 显示或隐藏 loading 覆盖层
     * @param show true 显示 loading，false 隐藏 loading
     */
    private void showLoading(boolean show,String tip) {
        // The two states exclude each other: showing the overlay hides the button and error
        // layouts, and hiding it shows them. The Glide image is reloaded on each show and cleared
        // on each hide.
        if (show) {
            // 显示 loading
            loadingLayout.setVisibility(View.VISIBLE);
            
            // 设置提示文字
            loadingText.setText(tip);
            
            // 重新加载 loading 图片
            ImageView gifView = findViewById(R.id.iv_loading_gif);
            Glide.with(this)
                    .load(R.drawable.loading)
                    .into(gifView);

            // 隐藏按钮和错误信息
            buttonLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        } else {
            ImageView gifView = findViewById(R.id.iv_loading_gif);
            // 清除 loading 图片
            Glide.with(this).clear(gifView);

            // 隐藏 loading
            loadingLayout.setVisibility(View.GONE);
            // 显示按钮和错误信息
            buttonLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 显示确认对话框
     */
    private void showConfirmDialog() {
        // The dialog cannot be cancelled, so the user must choose: positive retries through
        // startLoginRequest, and negative finishes with code -2.
        String dialogMessage = getString(R.string.dialog_message_detail);
        
        // 创建对话框
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppStrings.confirm_dialog_title));
        
        if (AppConfig.AppSmallIcon != null) {
            dialogBuilder.setIcon(AppConfig.AppSmallIcon);
        }
        
        // 显示确认对话框
        dialogBuilder.setMessage(dialogMessage)
                .setPositiveButton(getString(R.string.dialog_positive), (dialog, which) -> {
                    // 用户确认，重新发起登录请求
                    onConfirmClick(dialog, which);
                })
                .setNegativeButton(getString(R.string.dialog_negative), (dialog, which) -> {
                    // 用户取消 返回-2
                    onCancelClick(dialog, which);
                })
                .create()
                .show();
    }
    
    /**
     * 开始登录请求
     * 显示 loading 状态，然后在后台线程执行请求
     */
    private void startLoginRequest() {
        // 显示 loading 状态
        showLoading(true, getString(R.string.loading_message));
        
        // 后台线程执行登录请求
        new Thread(this::requestLogin).start();
    }
    
    /**
     * 登录结束并返回结果
     * @param code 错误码
     */
    private void finishWithCode(int code) {
        // Used by every cancel path: RESULT_CANCELED with only a code extra.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("code", code);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * The success path: RESULT_OK with the parsed code and the whole reply string as result.
     */
    private void finishWithResult(int code, String result) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("code", code);
        resultIntent.putExtra("result", result);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
    /**
     * 用户点击确认按钮后的回调
     */
    private void onConfirmClick(DialogInterface dialog, int which) {
        // 用户确定后，显示 loading 并开始登录请求
        runOnUiThread(this::startLoginRequest);
    }
    
    /**
     * 用户点击取消按钮后的回调
     */
    private void onCancelClick(DialogInterface dialog, int which) {
        // Uses the same -2 as a setup failure in onCreate, while the cancel button uses -1.
        finishWithCode(-2);
    }
    
    /**
     * 登录请求完成后的回调
     */
    private void onLoginResult(int code, String result) {
        finishWithResult(code, result);
    }
    
    /**
     * 登录请求
     *  执行登录请求并返回结果
     */
    private void requestLogin() {
        try {
            // Runs on the thread started by startLoginRequest, and every outcome is handed back
            // through runOnUiThread. The first '|' field is the code: a reply of 0|abc finishes
            // with code 0 and result 0|abc, while -1|abc or a non-numeric first field shows the
            // confirm dialog again.
            String result = Bumper.RemoteCall(1038,loginInfo+"");
            // 检查 result 是否为空
            if (result == null || result.length() < 1) {
                runOnUiThread(this::showConfirmDialog); // 重新显示确认对话框
                return;
            }
            
            String[] s_items = Bumper.split(result, '|');
            if (s_items.length < 1) {
                runOnUiThread(this::showConfirmDialog); // 重新显示确认对话框
                return;
            }
            
            int code = Integer.parseInt(s_items[0]);
            // 根据 code 判断是否需要重新显示对话框
            if (code >= 0)
            {
                runOnUiThread(() -> onLoginResult(code, result));
            }
            else
            {
                runOnUiThread(this::showConfirmDialog); // 重新显示确认对话框
            }
        } catch (Exception e) {
            // 发生异常，重新显示确认对话框
            runOnUiThread(this::showConfirmDialog);
        }
    }
    
    /**
     * 确认按钮点击事件
     */
    private void onConfirmButtonClick(View v) {
        startLoginRequest();
    }
    
    /**
     * 返回按钮点击事件
     */
    private void onCancelButtonClick(View v) {
        // The cancel button finishes with -1, unlike the dialog's negative button, which uses -2.
        finishWithCode(-1);
    }

    /**
     * 初始化完成后的回调
     */
    private void onInitFinished(int result) {
        // The init result value is ignored; the login request is read on the UI thread either way.
        runOnUiThread(this::handleLoginAction);
    }

    // ========== NativeCallbackInterface 实现 ==========

    @Override
    public void PopupWebView(String type) {
        // 打开网页窗口
        Intent intent = new Intent(this, FullWebViewActivity.class);
        // The type string must be numeric; it reaches the web activity as an int extra.
        intent.putExtra("type", Integer.parseInt(type));
        startActivity(intent);
    }

    @Override
    public String requestUpdateAPK(String[] params) {
        // Reads params at indexes 2 to 5 and parses index 3 as an int, so the array needs at least
        // six entries; the download result is wrapped by Bumper.MakeResult with an empty message.
        int result = MainActivityBase.DownloadAPK(this,params[2],params[4],params[5],Integer.parseInt(params[3]));
        return Bumper.MakeResult(result,"");
    }

    @Override
    public String setInitResult(String[] items) {
        return MainActivityBase.ProcessInitResult(this,items);
    }

    @Override
    public void OnUnityStartup() {
        // ServiceActivity 不使用此回调
    }

    @Override
    public String getLocalBaseURL() {
        return AppBootstrap.getLocalBaseURL();
    }

    @Override
    public String OnPreStartGame(String[] params) {
        // ServiceActivity 不使用此回调
        return null;
    }

    @Override
    public boolean shouldInitInGameCall() {
        // 不进行游戏内初始化调用
        return false;
    }

    /**
     * onCreate 方法，设置布局和初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_external);

        // 初始化控件
        statusText = findViewById(R.id.tv_status);
        
        // 初始化按钮和错误信息控件
        Button btnConfirm = findViewById(R.id.btn_confirm);
        Button btnCancel = findViewById(R.id.btn_cancel);
        buttonLayout = findViewById(R.id.button_layout);
        errorLayout = findViewById(R.id.error_layout);
        
        // 初始化 loading 覆盖层控件
        loadingLayout = findViewById(R.id.loading_layout);

        // 加载 loading 图片
        ImageView gifView = findViewById(R.id.iv_loading_gif);
        // Starts the loading image immediately; showLoading later clears or reloads it as the
        // overlay toggles.
        Glide.with(this).load(R.drawable.loading).into(gifView);

        // 初始化 loading 文字控件
        loadingText = findViewById(R.id.tv_loading_text);
        
        // 设置默认的 loading 提示文字
        loadingText.setText(R.string.loading_message);
        
        // 设置按钮点击事件
        btnConfirm.setOnClickListener(this::onConfirmButtonClick);
        btnCancel.setOnClickListener(this::onCancelButtonClick);

        // 执行初始化
        try {
            // If Bumper is not yet initialized, the status text is hidden and the overlay shown
            // until onInitFinished runs handleLoginAction. Otherwise the request is read at once,
            // and handleLoginAction makes the status text visible again.
            AppBootstrap.init(getBaseContext());

            // 检查是否已完成初始化
            if (!Bumper.isInitialized()) {
                // 显示加载动画
                statusText.setVisibility(View.GONE); // 隐藏状态文本
                showLoading(true, "载入中，请稍后...");
                // 执行初始化，完成后处理登录请求
                Bumper.Initialize(this, this, this::onInitFinished);
            } else {
                // 处理登录请求（显示状态文本）
                handleLoginAction();
            }
        } catch (Exception e1) {
            // 捕获错误并输出信息
            e1.printStackTrace();
            // An exception during setup finishes with code -2.
            finishWithCode(-2);
        }
    }
}
