/*
 * Runs one of two flows, chosen by the launching intent's mode extra, and reports the outcome
 * through the activity result. In mode 1 it chains asynchronous requests against a migrator
 * handler derived from the baseURL extra, and each step is started from the previous step's
 * callback. The steps are: version check, then instruction data, then a newline-separated file
 * list, then downloads of each listed file one after another. In mode 2 it forwards its own intent
 * to another activity named in the extras and mirrors that activity's result. Version-check or
 * file-list failures cancel, instruction-data problems fall through to the file list, and a
 * failure on one file only skips that file.
 */
package com.galsaren.base;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import com.galsaren.app.AppConfig;
import com.galsaren.app.AppStrings;
import com.galsaren.app.BetterActivityResult;
import com.galsaren.app.Bumper;
import com.galsaren.app.FileDownloader;
import com.galsaren.app.MemoryDownloader;
import com.galsaren.web.FullWebViewActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Apart from progressText, the migration steps keep no fields: the handler URL, the list and the
 * index travel between steps as arguments.
 */
public class MigrateActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * May be null if the layout has no progress_text view, so every update checks it first.
     */
    private TextView progressText; // 进度文本
    // 启动目标 Activity 并接收结果
    protected final BetterActivityResult<Intent, ActivityResult> resultLauncher = BetterActivityResult.registerActivityForResult(this);
    
    // 依次下载文件列表中的文件
    private void downloadFile(final String baseURL, final String[] aContent, final int fileIndex) {
        // Handles one entry of the file list, then moves on by calling itself with fileIndex + 1.
        // It does this from a download callback or from a step posted through runOnUiThread, so at
        // most one file is in flight at a time. Reaching the end of the list, or an empty list,
        // ends with RESULT_OK however many entries were skipped.
        if (aContent.length == 0 || fileIndex >= aContent.length) {
            // 已处理完所有文件，结束迁移并返回成功
            finishOk();
            return;
        }

        // Any exception in this step is caught at the end and skips to the next entry. This
        // includes a line with too few fields or a non-numeric type or size.
        try {
            // 解析文件信息：类型|路径|哈希|大小
            String[] aFileInfo = Bumper.split(aContent[fileIndex], '|');
            // Each line is read as type|path|hash|size. Fields 2 and 3 are read only after the
            // existence check, so a two-field line whose file already exists is skipped without
            // error.
            int fileType = Integer.parseInt(aFileInfo[0]);
            String fileType_Root = aFileInfo[1];

            // 构建本地目标路径
            final String local_root;
            // Stays null for type 2, which exempts that type from the containment check below.
            String baseDir = null;

            // Types 1 and 4 both resolve under the internal files directory, type 3 under the
            // external files directory, and type 2 uses Bumper.getLocalDataPath and ignores the
            // path field. Example: with a files directory of /data/app/files and a path of
            // a/b.dat, type 1 yields /data/app/files/a/b.dat.
            switch (fileType) {
                case 1:
                    String tmp_LocalBasedir = getFilesDir().getAbsolutePath();
                    if (!tmp_LocalBasedir.endsWith("/")) {
                        tmp_LocalBasedir = tmp_LocalBasedir + "/";
                    }
                    baseDir = tmp_LocalBasedir;
                    local_root = tmp_LocalBasedir + fileType_Root;
                    break;
                case 2:
                    local_root = Bumper.getLocalDataPath(this);
                    break;
                case 3:
                    // getExternalFilesDir can return null when shared storage is unavailable; the
                    // resulting exception is caught below and the entry is skipped.
                    String tmp_LocalBasedir2 = getExternalFilesDir(null).getAbsolutePath();
                    if (!tmp_LocalBasedir2.endsWith("/")) {
                        tmp_LocalBasedir2 = tmp_LocalBasedir2 + "/";
                    }
                    baseDir = tmp_LocalBasedir2;
                    local_root = tmp_LocalBasedir2 + fileType_Root;
                    break;
                case 4:
                    String tmp_LocalBasedir3 = getFilesDir().getAbsolutePath();
                    if (!tmp_LocalBasedir3.endsWith("/")) {
                        tmp_LocalBasedir3 = tmp_LocalBasedir3 + "/";
                    }
                    baseDir = tmp_LocalBasedir3;
                    local_root = tmp_LocalBasedir3 + fileType_Root;
                    break;
                default:
                    // 未知类型，跳过
                    runOnUiThread(() -> skipUnsupportedType(baseURL, aContent, fileIndex));
                    return;
            }

            // 目标路径不在基准目录内，跳过
            if (baseDir != null && !isInsideDir(baseDir, local_root)) {
                // Rejects a path field that resolves outside the chosen directory, such as ../x,
                // and moves to the next entry.
                runOnUiThread(() -> skipUnsupportedType(baseURL, aContent, fileIndex));
                return;
            }

            // 已存在则跳过
            File localFile = new File(local_root);
            // An existing file is kept as it is: it is not re-downloaded or checked against the
            // hash or size.
            if (localFile.exists()) {
                runOnUiThread(() -> skipExistingFile(baseURL, aContent, fileIndex));
                return;
            }

            String fileHash = aFileInfo[2];
            long fileSize = Long.parseLong(aFileInfo[3]);

            // The download goes to a sibling .tmp file and is renamed only after the size and hash
            // checks pass, so a partial or rejected download never sits at the final path.
            final String tempFilePath = local_root + ".tmp";

            // 清除残留的临时文件
            try {
                // A leftover .tmp from an earlier interrupted attempt is removed before
                // downloading; a failed delete is ignored.
                File tempFileToDelete = new File(tempFilePath);
                if (tempFileToDelete.exists()) {
                    tempFileToDelete.delete();
                }
            } catch (Exception ignored) {}

            // 更新进度显示
            if (progressText != null) {
                // Shows a 1-based position, so for the first of five entries the format receives 1
                // and 5.
                runOnUiThread(() -> progressText.setText(String.format(String.valueOf(getText(AppStrings.migrate_file_progress)), fileIndex + 1, aContent.length)));
            }

            // baseURL here is the handler URL, so the request becomes
            // handler?action=download&type=N&path=..., with the raw path field URL-encoded as one
            // query value.
            String downloadURL = baseURL + "?action=download&type=" + fileType + "&path=" + URLEncoder.encode(fileType_Root);

            // 发起下载，成功/失败后均在主线程继续处理下一个文件
            boolean result = FileDownloader.Download(
                    downloadURL,
                    tempFilePath,
                    0,
                    false,
                    new FileDownloader.Events() {
                        // Each helper in this callback only advances to the next index; they
                        // differ only in the outcome that led there.
                        private void skipAfterFailure(String baseURL, String[] aContent, int fileIndex) {
                            downloadFile(baseURL, aContent, fileIndex + 1);
                        }

                        private void skipAfterError(String baseURL, String[] aContent, int fileIndex) {
                            downloadFile(baseURL, aContent, fileIndex + 1);
                        }

                        private void skipAfterSizeMismatch(String baseURL, String[] aContent, int fileIndex) {
                            downloadFile(baseURL, aContent, fileIndex + 1);
                        }

                        private void skipAfterHashMismatch(String baseURL, String[] aContent, int fileIndex) {
                            downloadFile(baseURL, aContent, fileIndex + 1);
                        }

                        private void onFileSaved(String baseURL, String[] aContent, int fileIndex) {
                            downloadFile(baseURL, aContent, fileIndex + 1);
                        }

                        private void onFileSaveError(String baseURL, String[] aContent, int fileIndex) {
                            downloadFile(baseURL, aContent, fileIndex + 1);
                        }

                        // On failure the partial temp file is removed before skipping; the skip is
                        // posted to the UI thread whichever branch runs.
                        @Override
                        public void onFailed(int flowID, int errorCode, String errorMessage) {
                            try {
                                File temp_file = new File(tempFilePath);
                                if (temp_file.exists()) {
                                    temp_file.delete();
                                }
                                runOnUiThread(() -> skipAfterFailure(baseURL, aContent, fileIndex));
                            } catch (Exception e) {
                                runOnUiThread(() -> skipAfterError(baseURL, aContent, fileIndex));
                            }
                        }

                        @Override
                        public void onSuccess(int flowID) {
                            try {
                                File temp_file = new File(tempFilePath);
                                // Size is checked first, against field 3; a mismatch deletes the
                                // temp file and skips without computing the hash.
                                if (temp_file.length() != fileSize) {
                                    temp_file.delete();
                                    runOnUiThread(() -> skipAfterSizeMismatch(baseURL, aContent, fileIndex));
                                    return;
                                }

                                // The comparison ignores case, so a letter-case difference between
                                // field 2 and the result of Bumper.getFileHash is not treated as a
                                // mismatch.
                                String fileMD5 = Bumper.getFileHash(tempFilePath);
                                if (fileMD5.compareToIgnoreCase(fileHash) != 0) {
                                    temp_file.delete();
                                    runOnUiThread(() -> skipAfterHashMismatch(baseURL, aContent, fileIndex));
                                    return;
                                }

                                // 去掉 ".tmp" 后缀得到最终路径
                                String final_path = tempFilePath.substring(0, tempFilePath.length() - 4);
                                // Removing four characters strips exactly the .tmp suffix added
                                // above, which gives back local_root.
                                File final_file = new File(final_path);
                                // Any file that appeared at the final path during the download is
                                // replaced.
                                if (final_file.exists()) {
                                    final_file.delete();
                                }
                                try {
                                    // Missing parent directories are created just before the
                                    // rename; errors here are ignored and the rename still runs.
                                    if (!final_file.getParentFile().exists()) {
                                        final_file.getParentFile().mkdirs();
                                    }
                                } catch (Exception ignored) {}
                                // The loop advances after this rename whatever renameTo returns.
                                temp_file.renameTo(final_file);

                                runOnUiThread(() -> onFileSaved(baseURL, aContent, fileIndex));
                            } catch (Exception e) {
                                runOnUiThread(() -> onFileSaveError(baseURL, aContent, fileIndex));
                            }
                        }

                        @Override
                        public int onProgress(int flowID, long totalBytes, long downloadedBytes, long speed) {
                            // Progress reports are not shown; the only display is the file counter
                            // set before the download.
                            return 0;
                        }
                    }
            );

            // When Download reports that it could not start, this path advances to the next entry
            // itself.
            if (!result) {
                // 启动下载失败，继续下一个文件
                runOnUiThread(() -> onDownloadStartFailed(baseURL, aContent, fileIndex));
            }
        } catch (Exception e) {
            // 异常时也在主线程继续下一个文件
            runOnUiThread(() -> onDownloadException(baseURL, aContent, fileIndex));
        }
    }

    // 判断路径是否位于基准目录之内
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        // Both paths are canonicalized, which resolves .. segments and symlinks, and the target
        // must start with the base plus a separator. So neither the base itself nor a sibling such
        // as /files2 next to /files counts as inside. An IOException from canonicalization
        // propagates, and downloadFile treats it like any other per-file error.
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    // --- 主线程 UI 事件 ---
    private void skipUnsupportedType(String baseURL, String[] aContent, int fileIndex) {
        // Like the helpers below it, advances to the next entry; downloadFile posts it to the UI
        // thread.
        downloadFile(baseURL, aContent, fileIndex + 1);
    }

    private void skipExistingFile(String baseURL, String[] aContent, int fileIndex) {
        downloadFile(baseURL, aContent, fileIndex + 1);
    }

    private void onDownloadStartFailed(String baseURL, String[] aContent, int fileIndex) {
        downloadFile(baseURL, aContent, fileIndex + 1);
    }

    private void onDownloadException(String baseURL, String[] aContent, int fileIndex) {
        downloadFile(baseURL, aContent, fileIndex + 1);
    }

    /**
     * Receives the getVersion reply and decides whether migration continues. The body must have at
     * least three '|' fields, the first being OK; a fourth field, when present, is a server
     * version compared with this app's versionName.
     */
    private void checkVersion(String baseURL,int result_code,String result_body)
    {
        if ((result_code != 200) || (result_body == null) || (result_body.length() < 1)) {
            // 获取版本失败，取消本次迁移
            finishCancelled();
            return;
        }

        String[] aResult = Bumper.split(result_body, '|');
        if ((aResult.length < 3) || (aResult[0].compareTo("OK") != 0)) {
            // 版本获取失败，取消本次迁移
            finishCancelled();
            return;
        }

        // 版本检测：服务器返回版本时，仅当本地 APK 版本高于服务器版本才继续迁移
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Without a fourth field no comparison is made and migration goes on.
            if (aResult.length >= 4) {
                // 服务器版本
                String serverVersionName = aResult[3];

                // 仅比较前两位版本号
                try {
                    String[] remoteParts = Bumper.split(serverVersionName, '.');
                    String[] localParts = Bumper.split(packInfo.versionName, '.');

                    // Only the first two dot-separated numbers count. Local 3.0 against server 2.9
                    // proceeds on the first number, and 2.5 against 2.4 proceeds. 2.4 against 2.4,
                    // 2.3 against 2.4 and 1.9 against 2.0 all cancel. Equal first numbers with a
                    // single part on either side proceed.
                    if (localParts.length > 0 && remoteParts.length > 0) {
                        int localBase = Integer.parseInt(localParts[0]);
                        int remoteBase = Integer.parseInt(remoteParts[0]);
                        if (localBase < remoteBase) {
                            finishCancelled();
                            return;
                        } else if (localBase == remoteBase && localParts.length > 1 && remoteParts.length > 1) {
                            int localPatch = Integer.parseInt(localParts[1]);
                            int remotePatch = Integer.parseInt(remoteParts[1]);
                            if (localPatch <= remotePatch) {
                                finishCancelled();
                                return;
                            }
                        }
                    }
                } catch (Exception ignore) {
                    // 版本号无法解析时不做比较，继续迁移
                }
            }

            // 获取激活数据
            fetchActiveData(baseURL);
        } catch (Exception e) {
            // 获取本地版本异常，取消本次迁移
            finishCancelled();
        }
    }
    
    /**
     * Entry point of mode 1. A slash is appended to the baseURL extra X when missing. The version
     * request then goes to X/handlers/migrator?action=getVersion, and every later step reuses
     * X/handlers/migrator as its handler URL.
     */
    protected void startVersionCheck()
    {
        // 从 Intent 获取 baseURL，版本获取与文件列表都使用该地址
        try {
            String baseURL = getIntent().getStringExtra("baseURL");
            if (baseURL == null) {
                finishCancelled();
                return;
            }
            // 统一基准 URL 并创建版本获取地址与迁移接口地址
            if (!baseURL.endsWith("/")) {
                baseURL = baseURL + "/";
            }
            String version_URL = baseURL + "handlers/migrator?action=getVersion";
            final String migrateHandlerURL = baseURL + "handlers/migrator";
            // A false return means the request was not started, and the activity cancels at once.
            if (!MemoryDownloader.Get(version_URL, (int version_result_code, String version_result_body) -> {
                checkVersion(migrateHandlerURL, version_result_code, version_result_body);
            })) {
                finishCancelled();
                return;
            }
        } catch (Exception e) {
            finishCancelled();
            return;
        }
    }

    /**
     * Entry point of mode 2. Reuses the incoming intent, retargeted at the package and class named
     * in its extras, with mode overwritten to 1 and baseURL replaced by AppBootstrap's local base
     * URL. The target therefore gets the other extras unchanged. Any exception while building or
     * launching ends as cancelled.
     */
    protected void launchTargetActivity()
    {
        // 将当前 intent 转发给 intent 中指定的目标 Activity
        try {
            Intent intent = getIntent();
            ComponentName component = new ComponentName(intent.getStringExtra("package"), intent.getStringExtra("className"));
            intent.setComponent(component);
            // 目标 Activity 以 mode=1 启动
            intent.putExtra("mode", 1);
            intent.putExtra("baseURL", AppBootstrap.getLocalBaseURL());

            // 通过 BetterActivityResult 启动目标 Activity 并接收返回结果
            if (resultLauncher != null) {
                // The target's result comes back to onUpdateResult, which sets this activity's own
                // result.
                resultLauncher.launch(intent, this::onUpdateResult);
            } else {
                // 未初始化时直接启动（不带结果回调）
                startActivity(intent);
            }
        }
        catch (Exception e) {
            finishCancelled();
        }
    }

    /**
     * Both finish helpers set a result with no data before finishing, so the caller sees only
     * RESULT_CANCELED or RESULT_OK.
     */
    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressText = findViewById(R.id.progress_text);

        // 初始化核心环境
        AppBootstrap.init(getBaseContext());

        try {

            // 读取事件类型 mode（0/未设置将被视为非法），有效值为 1（启动迁移）或 2（进入目标程序）
            int mode = getIntent().getIntExtra("mode", 0);
            if (mode == 1) {
                startVersionCheck();
            }
            else if (mode == 2) {
                launchTargetActivity();
            }
            else {
                finishCancelled();
            }
        }
        catch (Exception e) {
            finishCancelled();
        }
    }

    // 获取到文件列表结果后的处理
    private void onMigrateFileListResponse(String baseURL, int result_code, String result_body) {
        // Only the status code is checked; the body is split on newlines, and each line becomes
        // one download entry starting at index 0.
        if (result_code != 200) {
            finishCancelled();
            return;
        }

        try {
            // 解析文件列表并开始迁移下载
            String[] aContent = Bumper.split(result_body,'\n');
            downloadFile(baseURL, aContent, 0);
        } catch (Exception e) {
            finishCancelled();
        }

    }

    // 获取迁移文件列表（GET）
    private void fetchMigrateFileList(String baseURL) {
        // Reached from every outcome of the instruction-data step except a cancel instruction; a
        // non-200 reply or a request that cannot start cancels the activity.
        final String url = baseURL + "?action=getMigrateFilelist";
        if (!MemoryDownloader.Get(url, 8000, 600000,(int file_list_result_code, String file_list_result_body) -> {
            onMigrateFileListResponse(baseURL, file_list_result_code, file_list_result_body);
        })) {
            finishCancelled();
            return;
        }
    }

    // 获取激活数据（GET，处理结果后进入文件列表）
    private void fetchActiveData(String baseURL) {
        // Shows the instruction-data progress text, then requests handler?action=getActiveData.
        // Unlike the version check, a request that cannot be started does not cancel and goes
        // straight on to the file list.
        String activeURL = baseURL + "?action=getActiveData";
        if (progressText != null) {
            runOnUiThread(() -> progressText.setText(String.valueOf(getText(AppStrings.migrate_active_progress))));
        }
        if (!MemoryDownloader.Get(activeURL, 8000, 600000, (string_response_code, string_response_body) -> {
            // 处理激活数据响应
            onActiveDataResponse(baseURL, string_response_code, string_response_body);
        })) {
            // 启动失败也尝试获取文件列表
            fetchMigrateFileList(baseURL);
        }
    }

    // 显示激活数据中的提示，关闭或取消时释放 latch
    private void showTipDialog(String tipText, CountDownLatch latch) {
        // The latch is counted down on every exit path: the button, the cancel listener or an
        // exception. Otherwise the thread waiting in onActiveDataResponse would stay blocked until
        // its 15 second timeout.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(AppStrings.tip_dialog_title));
            if (AppConfig.AppSmallIcon != null) {
                builder.setIcon(AppConfig.AppSmallIcon);
            }
            builder.setMessage(tipText)
                    .setNegativeButton(getString(AppStrings.tip_dialog_button), (dialog, which) -> latch.countDown())
                    .setOnCancelListener(dialog -> latch.countDown())
                    .create().show();
        } catch (Exception e) {
            // 出错也要释放等待，继续后续流程
            latch.countDown();
        }
    }

    // 处理激活数据响应，并在结束后继续获取文件列表
    private void onActiveDataResponse(String baseURL, int result_code, String result_body) {
        // Applies the instruction list returned by getActiveData, then fetches the file list. A
        // non-200 reply, a body without a second '|' field, or an exception partway through the
        // items stops the instructions but still continues to the file list.
        if (result_code != 200) {
            fetchMigrateFileList(baseURL);
            return;
        }
        try {
            // 顶层使用 '|'，指令列表使用 ','，子项使用 ':'
            String[] tokens = Bumper.split(result_body, '|'); // tokens[1] 为指令数据
            // Field 1 of the body is passed through Bumper.RemoteCall, and the returned text is
            // read as comma-separated items of the form command:argument.
            String cmdList = tokens[1];

            // 解析指令数据
            String sessionData = Bumper.RemoteCall(1026, cmdList);
            if (sessionData != null && sessionData.length() > 0) {
                // 按逗号分割多个指令项
                String[] items = Bumper.split(sessionData, ',');
                // Items are handled in order. A cancel item ends the activity and skips the rest
                // of the loop and the file-list fetch; unknown commands are ignored.
                for (String item : items) {
                    // 按冒号分割指令和参数
                    String[] parts = Bumper.split(item, ':');
                    if (parts.length == 0) continue;
                    String cmd = parts[0];
                    switch (cmd) {
                        case "code":
                            // 设置激活码
                            if (parts.length > 1) {
                                Bumper.SetActiveCode(parts[1]);
                            }
                            break;
                        case "session":
                            // 设置会话（指令数据前 64 个字符之后的部分）
                            if (cmdList.length() > 64) {
                                // Reads the raw field 1 text, not the RemoteCall output.
                                // Everything after its first 64 characters goes to
                                // Bumper.setSession, and a field of 64 characters or fewer sets
                                // nothing.
                                String RemoteServerLogin = cmdList.substring(64);
                                Bumper.setSession(RemoteServerLogin);
                            }
                            break;
                        case "tip":
                            // 子项参数为 Base64：先解码，再使用 UTF-8 显示；阻塞直到对话框关闭或超时
                            if (parts.length >= 2) {
                                try {
                                    // 解码
                                    byte[] decodedBytes = Base64.decode(parts[1], Base64.DEFAULT);
                                    // 转换为 UTF-8 字符串
                                    String utf8Text = new String(decodedBytes, StandardCharsets.UTF_8);
                                    // 使用 Latch 阻塞等待用户关闭或超时
                                    CountDownLatch latch = new CountDownLatch(1);
                                    // The dialog is shown on the UI thread while this thread
                                    // waits; after 15 seconds processing continues even if the
                                    // dialog is still open.
                                    runOnUiThread(() -> showTipDialog(utf8Text, latch));
                                    latch.await(15, TimeUnit.SECONDS);
                                } catch (Exception e) {
                                    // 解码/显示失败，忽略该指令
                                }
                            }
                            break;
                        case "cancel":
                            // 取消本次迁移
                            finishCancelled();
                            return;
                        case "openweb":
                            // 参数 parts[1] 为 Base64 编码的页面内容
                            if (parts.length >= 2) {
                                try {
                                    // 解码 base64 -> UTF-8 文本
                                    byte[] decodedBytes = Base64.decode(parts[1], Base64.DEFAULT);
                                    // The decoded text goes into the body extra; the activity is
                                    // started without waiting, so the loop and the file-list fetch
                                    // continue at once.
                                    String url = new String(decodedBytes, StandardCharsets.UTF_8);
                                    // 启动 FullWebViewActivity 显示内容
                                    Intent popupIntent = new Intent(this, FullWebViewActivity.class);
                                    popupIntent.putExtra("body", url);
                                    this.startActivity(popupIntent);
                                } catch (Exception e) {
                                    // 解码失败忽略
                                }
                            }
                            break;
                        default:
                            // 未知指令：忽略
                            break;
                    }
                }
            }

            fetchMigrateFileList(baseURL);
        } catch (Exception e) {
            // 异常也继续获取文件列表
            fetchMigrateFileList(baseURL);
        }
    }

    // 接收目标 Activity 返回的结果
    private void onUpdateResult(ActivityResult result) {
        // Only RESULT_OK from the target becomes RESULT_OK here; any other code, such as the
        // RESULT_CANCELED a back press gives, becomes RESULT_CANCELED.
        if (result.getResultCode() != RESULT_OK) {
            // 目标 Activity 未返回成功，结束迁移
            finishCancelled();
            return;
        }

        finishOk();
    }

}
