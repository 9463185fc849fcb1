/*
 * Drives installing a fixed set of system packages on a rooted device and reports progress through
 * the text, enabled state and tag of one install button. On start it checks for an SD card and a
 * su binary, then runs CheckInstalledTask so CheckInstalledListener can pick the button's state.
 * Clicking install reuses any .apk already in the download folder and asks a market API for the
 * rest. Each returned file is downloaded one after another, checked against its MD5 and queued as
 * an InstallBeforeCheckTask/InstallTask pair on the shared installTaskExec. That executor runs
 * once the download queue is empty, after which CheckCopyFinishedTask decides between offering a
 * reboot and offering a retry. buildAppInfo must run before checkDownloaded, because it fills
 * preCheckApkInfos and creates installTaskExec.
 */
package com.selrovan.googleinstaller.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selrovan.googleinstaller.GoogleConstants;
import com.selrovan.googleinstaller.JsonParams;
import com.selrovan.googleinstaller.R;
import com.selrovan.googleinstaller.TaskExecutor;
import com.selrovan.googleinstaller.fragments.MessageDialogFragment;
import com.selrovan.googleinstaller.model.ApkGson;
import com.selrovan.googleinstaller.task.CheckCopyFinishedTask;
import com.selrovan.googleinstaller.task.CheckInstalledTask;
import com.selrovan.googleinstaller.task.InstallBeforeCheckTask;
import com.selrovan.googleinstaller.task.InstallTask;
import com.selrovan.googleinstaller.task.RebootTask;
import com.selrovan.googleinstaller.task.UninstallTask;
import com.selrovan.googleinstaller.utils.CommonUtils;
import com.selrovan.googleinstaller.utils.FileUtils;
import com.selrovan.googleinstaller.utils.MessageDigestUtils;
import com.selrovan.googleinstaller.utils.PreferenceUtil;
import com.selrovan.googleinstaller.ViewAnimationUtils;
import com.selrovan.googleinstaller.utils.ZipUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import me.xiaopan.android.gohttp.DownloadHttpResponseHandler;
import me.xiaopan.android.gohttp.GoHttp;
import me.xiaopan.android.gohttp.HttpHelper;
import me.xiaopan.android.gohttp.HttpRequest;
import me.xiaopan.android.gohttp.HttpRequestFuture;
import me.xiaopan.android.gohttp.JsonHttpResponseHandler;
import me.xiaopan.android.gohttp.MethodType;

import net.lingala.zip4j.exception.ZipException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private static String TAG = "MainActivity";

    private View progressView;
    private Button installButton;

    /**
     * Collects install task pairs from both checkDownloaded and DownloadAPKListener and runs them
     * all at once. buildAppInfo replaces it, which drops any queued tasks.
     */
    private TaskExecutor installTaskExec;
    /**
     * Packages still to be handled. checkDownloaded removes the entries whose .apk already exists,
     * so afterwards it holds only the names that findGoogleApk must look up.
     */
    private ArrayList<ApkGson.DatasBean.AppInfoBean> preCheckApkInfos;
    /**
     * Every package that was in preCheckApkInfos when install was clicked. It is kept whole so the
     * post-install check covers the files reused from disk as well as the ones downloaded.
     */
    private ArrayList<ApkGson.DatasBean.AppInfoBean> checkApkInfos;

    /**
     * Download queue. Index 0 is always the file being fetched and is removed only after its MD5
     * matches, so a retry reloads the same entry.
     */
    private List<DownloadApkInfo> downloadList;

    /**
     * Holds only the most recent request (lookup or download), which is the one onDestroy can
     * cancel.
     */
    private HttpRequestFuture httpRequestFuture;

    /**
     * Compared against 19 to decide whether PrebuiltGmsCore is part of the set, and against 21/22
     * to decide whether its download is saved as .zip.
     */
    private int sdkInt = GoogleConstants.SDK_INT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressView = findViewById(R.id.progressBar_main);
        installButton = (Button) findViewById(R.id.button_main_install);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The button's tag selects the action. "reboot" runs RebootTask, "retry" redoes
                // the installed check, which also rebuilds the package list. A null tag starts the
                // download/install flow.
                if (installButton.getTag() != null && "reboot".equals(installButton.getTag())) {
                    new TaskExecutor(new RebootListener()).addTask(new RebootTask()).execute(0);
                } else if (installButton.getTag() != null && installButton.getTag().equals("retry")) {
                    checkInstalled();
                } else {
                    checkDownloaded();
                }
            }
        });
        findViewById(R.id.button_main_help).setOnClickListener(this);
        findViewById(R.id.button_main_disclaimer).setOnClickListener(this);
        findViewById(R.id.button_main_share).setOnClickListener(this);
        findViewById(R.id.button_main_uninstall).setOnClickListener(this);

        // Without an SD card checkInstalled never runs, so preCheckApkInfos and installTaskExec
        // stay unset. The button is disabled so the click handler cannot reach them.
        if (!FileUtils.isExistSDCard()) {
            new MessageDialogFragment.Builder(getString(R.string.dialog_content_sd_error))
                    .setTitle(getString(R.string.dialog_title_hint))
                    .setConfirmButton(getString(R.string.button_confirm))
                    .show(getSupportFragmentManager());
            installButton.setEnabled(false);
            installButton.setText("未检测到SD卡");
        } else {
            checkInstalled();
        }
    }

    /**
     * Always rebuilds the package list and the install executor first, so each check starts with
     * no queued installs. Root is judged only by isRoot. Without root the button is disabled with
     * a null tag, leaving no click path.
     */
    private void checkInstalled() {
        buildAppInfo();
        if (isRoot()) {
            new TaskExecutor(new CheckInstalledListener()).addTask(new CheckInstalledTask(getBaseContext(), preCheckApkInfos)).execute(0);
        } else {
            ViewAnimationUtils.animationGone(progressView);
            ViewAnimationUtils.animationVisible(installButton);
            installButton.setText(R.string.button_install_noRoot);
            installButton.setEnabled(false);
            installButton.setTag(null);
        }
    }

    /**
     * Builds the package list each time it is called, with every entry marked as a system app.
     * Example: at SDK 18 the list has three entries, and at 19 or above PrebuiltGmsCore makes
     * four.
     */
    private void buildAppInfo() {
        preCheckApkInfos = new ArrayList<ApkGson.DatasBean.AppInfoBean>();
        // The executor is paired with InstallListener, whose success path starts the post-install
        // check.
        installTaskExec = new TaskExecutor(new InstallListener());

        // GoogleLoginService
        ApkGson.DatasBean.AppInfoBean loginServiceApkFile = new ApkGson.DatasBean.AppInfoBean.Builder("com.google.android.gsf.login").fileName("GoogleLoginService").systemApp().build();
        preCheckApkInfos.add(loginServiceApkFile);
        // Phonesky
        ApkGson.DatasBean.AppInfoBean playStoreApkFile = new ApkGson.DatasBean.AppInfoBean.Builder("com.android.vending").fileName("Phonesky").systemApp().build();
        preCheckApkInfos.add(playStoreApkFile);
        // GoogleServicesFramework
        ApkGson.DatasBean.AppInfoBean serviceFrameworkApkFile = new ApkGson.DatasBean.AppInfoBean.Builder("com.google.android.gsf").fileName("GoogleServicesFramework").systemApp().build();

        preCheckApkInfos.add(serviceFrameworkApkFile);

        // PrebuiltGmsCore
        if (sdkInt >= 19) {
            ApkGson.DatasBean.AppInfoBean preBuiltGmsCoreFile = new ApkGson.DatasBean.AppInfoBean.Builder("com.google.android.gms").fileName("PrebuiltGmsCore").systemApp().build();
            preCheckApkInfos.add(preBuiltGmsCoreFile);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Share first asks the package manager whether any activity accepts ACTION_SEND text.
        // startActivity without a matching activity would throw ActivityNotFoundException, so a
        // toast is shown instead.
        switch (view.getId()) {
            case R.id.button_main_share: {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_shareContent));
                shareIntent.setType("text/plain");
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(shareIntent, 0);
                if (list != null && !list.isEmpty()) {
                    startActivity(shareIntent);
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), R.string.toast_notFoundShareApp, Toast.LENGTH_LONG);
                    VdsAgent.showToast(toast);
                }
                break;
            }
            // Uninstall goes through a confirmation dialog first, because confirming also kills
            // running processes of the listed packages.
            case R.id.button_main_uninstall:
                uninstallConfirm();
                break;
            case R.id.button_main_help:
                startActivity(new Intent(getBaseContext(), HelpActivity.class));
                break;
            case R.id.button_main_disclaimer:
                startActivity(new Intent(getBaseContext(), DisclaimerActivity.class));
                break;
        }
    }


    /**
     * Splits the package list into files already on disk and files still to fetch. Every entry is
     * copied into checkApkInfos, but only the missing ones are left in preCheckApkInfos. Reused
     * files are queued on installTaskExec right away and wait there until any downloads finish. If
     * the list is null or empty, nothing happens.
     */
    private void checkDownloaded() {
        checkApkInfos = new ArrayList<ApkGson.DatasBean.AppInfoBean>();
        int successCount = 0;
        if (preCheckApkInfos != null && preCheckApkInfos.size() > 0) {
            int count = preCheckApkInfos.size();
            int preCheckCount = count;
            for (int i = 0; i < count; i++) {
                ApkGson.DatasBean.AppInfoBean appInfoBean = preCheckApkInfos.get(i);
                checkApkInfos.add(appInfoBean);
                File file = new File(FileUtils.getDownloadPath(appInfoBean.appName + ".apk"));
                if (file.exists()) {
                    appInfoBean.size = file.length();
                    appInfoBean.savePath = file.getPath();
                    // The check task is queued ahead of the install task for each file, and the
                    // executor keeps that order.
                    installTaskExec.addTask(new InstallBeforeCheckTask(getBaseContext(), appInfoBean))
                            .addTask(new InstallTask(getBaseContext(), appInfoBean));
                    // Removing the current element shifts the rest left, so i and count are both
                    // reduced to revisit the same index. Example: with [A, B, C] and A present, A
                    // is removed, i goes from 0 to -1 and back to 0, count becomes 2, and B is
                    // checked next.
                    preCheckApkInfos.remove(appInfoBean);
                    i--;
                    count--;
                    successCount++;
                }
            }
            Log.d("GoogleInstall--", "检查已下载...");
            // If every file was on disk, installation starts immediately with no network request.
            // Otherwise only the remaining names are looked up.
            if (successCount == preCheckCount) {
                installTaskExec.execute(0);
            } else if (preCheckApkInfos.size() > 0) {
                findGoogleApk();
            }
        }
    }

    /**
     * Extracts the archive into the "root" folder of the download path. Progress and errors are
     * posted to an UnZipHandler on the main looper. A ZipException is only printed, and the caller
     * goes on to queue the install either way.
     */
    public void unZipPrebuilt(File zipFile) {
        try {
            ZipUtils.unZip(zipFile, FileUtils.getDownloadPath("root"), new UnZipHandler(Looper.getMainLooper()), false, "");
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the names left in preCheckApkInfos to the market API as one JSON parameter inside a
     * form-encoded POST. The URL comes from the "market.api" system property, with the literal as
     * the default. The reply is parsed into ApkGson and handed to FindApkListener.
     */
    private void findGoogleApk() {
        ArrayList<String> apkNames = new ArrayList<String>();
        for (ApkGson.DatasBean.AppInfoBean apkFile : preCheckApkInfos) {
            apkNames.add(apkFile.appName);
        }
        String params = JsonParams.getAppDetailParams(getBaseContext(), apkNames);
        Log.w("params", params);

        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("api", "market.MarketAPI"));
        parameters.add(new BasicNameValuePair("key", ""));
        parameters.add(new BasicNameValuePair("referer", CommonUtils.getGuid(getBaseContext())));
        parameters.add(new BasicNameValuePair("deviceId", ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId()));
        parameters.add(new BasicNameValuePair("refreshcache", "false"));
        parameters.add(new BasicNameValuePair("param", params));

        // UrlEncodedFormEntity can throw UnsupportedEncodingException. When it does, the exception
        // is only printed, no request is sent and the button keeps its current state.
        try {
            httpRequestFuture = GoHttp.with(getBaseContext()).newRequest(
                    System.getProperty("market.api", "https://api.store.example/market/api"),
                    new JsonHttpResponseHandler(ApkGson.class),
                    new FindApkListener()
            ).entity(new UrlEncodedFormEntity(parameters))
                    .method(MethodType.POST).go();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one queued file into its .gpk target with DownloadHttpResponseHandler. Completion
     * goes to a DownloadAPKListener bound to that same bean, so the MD5 and name checks use the
     * matching entry.
     */
    private void downloadApk(DownloadApkInfo downloadApkInfo) {
        GoHttp goHttp = GoHttp.with(getBaseContext());
        HttpHelper httpHelper = new HttpHelper(goHttp, downloadApkInfo.appInfoBean.apkUrl, new DownloadHttpResponseHandler(downloadApkInfo.saveFile), new DownloadAPKListener(downloadApkInfo.appInfoBean));

        httpHelper.progressListener(new HttpRequest.ProgressListener() {
            @Override
            public void onUpdateProgress(HttpRequest request, long totalLength, long completedLength) {
                // The percentage comes from floating-point division. Example: 512000 of 2048000
                // bytes gives 0.25 × 100 = 25%.
                int prog = (int) (((double) completedLength / (double) totalLength) * 100);
                installButton.setText("正在下载" + downloadApkInfo.appInfoBean.appName + " " + prog + "%");
            }
        });
        // Replacing the stored future means onDestroy cancels the current download rather than the
        // earlier lookup.
        httpRequestFuture = httpHelper.go();
    }

    /**
     * Used when the shared executor has already run, so a file that finishes downloading later
     * still gets its own check-then-install pair on a fresh executor.
     */
    private void install(ApkGson.DatasBean.AppInfoBean appInfoBean) {
        Log.d(TAG, "已存在apk, 进行安装...");
        new TaskExecutor(new InstallListener()).addTask(new InstallBeforeCheckTask(getBaseContext(), appInfoBean)).addTask(new InstallTask(getBaseContext(), appInfoBean)).execute(0);
    }

    private void uninstallConfirm() {
        // A one-element array serves as a mutable flag that the anonymous dialog listeners can
        // write, since captured locals must be final.
        final boolean[] confirm = {false};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("卸载谷歌服务包");
        builder.setMessage("是否卸载谷歌市场及服务框架，卸载后部分游戏可能无法正常启动。");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialoginterface, int i) {
                VdsAgent.onClick(this, dialoginterface, i);
                confirm[0] = true;
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcessInfos = am.getRunningAppProcesses();

                // Kill running Google processes before uninstalling them
                for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfos) {
                    for (ApkGson.DatasBean.AppInfoBean apkFile : preCheckApkInfos) {
                        if (apkFile.packageName.equals(processInfo.processName)) {
                            Log.d("RunningAppProcessInfo", "Kill process：" + processInfo.processName + "; " + processInfo.pid + "; " + processInfo.uid);
                            android.os.Process.killProcess(processInfo.pid);
                        }
                    }
                }

                // Uninstall covers whatever preCheckApkInfos holds at this moment.
                // UninstallListener reports the result.
                new TaskExecutor(new UninstallListener())
                        .addTask(new UninstallTask(getBaseContext(), preCheckApkInfos))
                        .execute(0);
            }
        });
        builder.setNegativeButton("取消", null);
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!confirm[0]) {
                }
            }
        });
        VdsAgent.showDialog(dialog);
    }

    /**
     * Treats the device as rooted if a su file exists in either /system/bin or /system/xbin. The
     * binary is never run. Any exception while checking leaves the result false.
     */
    public static boolean isRoot() {
        boolean bool = false;
        try {
            if (!(new File("/system/bin/su")).exists()) {
                if ((new File("/system/xbin/su")).exists()) {
                    bool = true;
                }
            } else {
                bool = true;
            }
        } catch (Exception e) {
        }
        return bool;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels the last request if it is still running, so its listener does not update the views
     * of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpRequestFuture != null && !httpRequestFuture.isFinished()) {
            httpRequestFuture.cancel(true);
        }
    }

    /**
     * Pairs a package returned by the lookup with the .gpk file it downloads into.
     */
    class DownloadApkInfo {
        private ApkGson.DatasBean.AppInfoBean appInfoBean;
        private File saveFile;

        public DownloadApkInfo(ApkGson.DatasBean.AppInfoBean appInfoBean, File saveFile) {
            this.appInfoBean = appInfoBean;
            this.saveFile = saveFile;
        }
    }

    /**
     * The button is disabled during the reboot attempt. Only a failure restores the "reboot" tag
     * and shows the task's error message, and success changes nothing here.
     */
    private class RebootListener implements TaskExecutor.ExecutorListener {
        @Override
        public void onStarted() {
            installButton.setText(getString(R.string.button_install_rebooting));
            installButton.setEnabled(false);
            installButton.setTag(null);
        }

        @Override
        public void onFinished(Throwable throwable) {
            if (throwable != null) {
                installButton.setText(R.string.button_reboot);
                installButton.setEnabled(true);
                installButton.setTag("reboot");
                new MessageDialogFragment.Builder(throwable.getMessage())
                        .setTitle(getString(R.string.dialog_title_rebootFail))
                        .setConfirmButton(getString(R.string.button_confirm))
                        .show(getSupportFragmentManager());
            }
        }
    }

    /**
     * Reads the installed flags that CheckInstalledTask set on preCheckApkInfos; the throwable is
     * ignored. If everything is installed, install is disabled and uninstall is enabled. If
     * something is missing but the stored success flag from an earlier run is set, the button
     * offers a reboot. Otherwise it offers a fresh install.
     */
    private class CheckInstalledListener implements TaskExecutor.ExecutorListener {
        @Override
        public void onStarted() {
            ViewAnimationUtils.animationGone(installButton);
            ViewAnimationUtils.animationVisible(progressView);
        }

        @Override
        public void onFinished(Throwable throwable) {
            boolean installedAll = true;
            for (ApkGson.DatasBean.AppInfoBean apkInfo : preCheckApkInfos) {
                if (apkInfo.installed) {
                    Log.d(TAG, apkInfo.appName + "已安装");
                } else {
                    installedAll = false;
                    Log.d(TAG, apkInfo.appName + "未安装");
                }
            }

            if (installedAll) {
                installButton.setText(R.string.button_installed);
                installButton.setEnabled(false);
                installButton.setTag(null);
                findViewById(R.id.button_main_uninstall).setEnabled(true);
            } else {
                if (PreferenceUtil.getInstalledSuccess()) {
                    installButton.setText(R.string.button_reboot);
                    installButton.setEnabled(true);
                    installButton.setTag("reboot");
                    findViewById(R.id.button_main_uninstall).setEnabled(false);
                } else {
                    installButton.setText(R.string.button_install);
                    installButton.setEnabled(true);
                    installButton.setTag(null);
                    findViewById(R.id.button_main_uninstall).setEnabled(false);
                }
            }
            ViewAnimationUtils.animationGone(progressView);
            ViewAnimationUtils.animationVisible(installButton);
        }
    }

    /**
     * Handles the result of CheckCopyFinishedTask. It checks checkApkInfos rather than
     * preCheckApkInfos, because the latter was trimmed by checkDownloaded. The outcome is stored
     * with PreferenceUtil so a later launch's CheckInstalledListener can offer a reboot.
     */
    private class InstallAfterCheckInstalledListener implements TaskExecutor.ExecutorListener {
        @Override
        public void onStarted() {
            ViewAnimationUtils.animationGone(installButton);
            ViewAnimationUtils.animationVisible(progressView);
        }

        @Override
        public void onFinished(Throwable throwable) {
            boolean installedAll = true;
            for (ApkGson.DatasBean.AppInfoBean apkInfo : checkApkInfos) {
                if (apkInfo.installed) {
                    Log.d(TAG, apkInfo.appName + "已安装");
                } else {
                    installedAll = false;
                    Log.d(TAG, apkInfo.appName + "未安装");
                }
            }
            // On full success the button switches to reboot, and a dialog offers rebooting at once
            // through the same RebootTask and RebootListener path.
            if (installedAll) {
                PreferenceUtil.setInstalledSuccess(true);
                installButton.setText(R.string.button_reboot);
                installButton.setEnabled(true);
                installButton.setTag("reboot");
                findViewById(R.id.button_main_uninstall).setEnabled(false);
                new MessageDialogFragment.Builder(getString(R.string.dialog_message_rebootHint))
                        .setTitle(getString(R.string.dialog_title_hint))
                        .setConfirmButton(getString(R.string.button_rebootDialog_positive), new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                new TaskExecutor(new RebootListener()).addTask(new RebootTask()).execute(0);
                            }
                        })
                        .setCancelButton(getString(R.string.button_rebootDialog_negative))
                        .show(getSupportFragmentManager());
            } else {
                // The "retry" tag makes the next click rerun checkInstalled. That rebuilds the
                // list and executor instead of reusing the finished ones.
                PreferenceUtil.setInstalledSuccess(false);
                installButton.setText(R.string.button_fail);
                installButton.setEnabled(true);
                installButton.setTag("retry");
            }
            ViewAnimationUtils.animationGone(progressView);
            ViewAnimationUtils.animationVisible(installButton);
        }
    }

    /**
     * Tracks the shared install executor and also the one-off executors created by install.
     */
    private class InstallListener implements TaskExecutor.ExecutorListener {
        @Override
        public void onStarted() {
            installButton.setText(R.string.button_installing);
            installButton.setEnabled(false);
            installButton.setTag(null);
        }

        @Override
        public void onFinished(Throwable throwable) {
            // After a successful run, it waits 2000 ms before CheckCopyFinishedTask checks the
            // installed files.
            if (throwable == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new TaskExecutor(new InstallAfterCheckInstalledListener()).addTask(new CheckCopyFinishedTask(checkApkInfos)).execute(0);
                    }
                }, 2000);
            } else {
                installButton.setText(R.string.button_install);
                installButton.setEnabled(true);
                installButton.setTag(null);
                // On failure the package list and executor are rebuilt, so the next click runs
                // checkDownloaded from scratch with an unused executor. The success flag is
                // cleared.
                buildAppInfo();
                PreferenceUtil.setInstalledSuccess(false);
                new MessageDialogFragment.Builder(throwable.getMessage())
                        .setTitle(getString(R.string.dialog_title_installFail))
                        .setConfirmButton(getString(R.string.button_confirm))
                        .show(getSupportFragmentManager());
            }
        }
    }

    /**
     * Receives the market API lookup. On success it turns the returned packages into the download
     * queue.
     */
    private class FindApkListener implements HttpRequest.Listener<ApkGson> {
        @Override
        public void onStarted(HttpRequest httpRequest) {
            installButton.setText("正在寻找合适的版本…");
            installButton.setEnabled(false);
            installButton.setTag(null);
            findViewById(R.id.button_main_uninstall).setEnabled(false);
        }

        @Override
        public void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, ApkGson apkGson, boolean formCache, boolean timeout) {
            // A null parsed body leaves the button in its searching state, and neither onFailed
            // nor a download is started.
            if (apkGson != null) {
                List<ApkGson.DatasBean.AppInfoBean> appInfos = apkGson.getDatas().getAppInfo();

                downloadList = new ArrayList<DownloadApkInfo>();
                for (ApkGson.DatasBean.AppInfoBean appInfoBean : appInfos) {
                    // Every returned package is forced to systemApp, matching the entries built
                    // locally.
                    appInfoBean.systemApp = true;
                    String gpkName = appInfoBean.appName + ".gpk";
                    File saveFile = new File(FileUtils.getDownloadPath(gpkName));
                    // Any leftover .gpk from an earlier attempt is deleted before the entry is
                    // queued, so each download starts from an empty target.
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    DownloadApkInfo downloadApkInfo = new DownloadApkInfo(appInfoBean, saveFile);
                    downloadList.add(downloadApkInfo);
                }
                // Downloads run one at a time. Only the head is started here, and
                // DownloadAPKListener starts the next. An empty reply is sent through onFailed
                // with a null failure.
                if (downloadList.size() > 0) {
                    downloadApk(downloadList.get(0));
                } else {
                    onFailed(httpRequest, httpResponse, null, formCache, timeout);
                }
            }
        }

        @Override
        public void onFailed(HttpRequest httpRequest, HttpResponse httpResponse, HttpRequest.Failure failure, boolean formCache, boolean timeout) {
            installButton.setText(R.string.button_install);
            installButton.setEnabled(true);
            installButton.setTag(null);
            findViewById(R.id.button_main_uninstall).setEnabled(false);
            new MessageDialogFragment.Builder("对不起！寻找失败，你可以选择“重试”重新寻找或选择“不找了”使用内置版本")
                    .setTitle("寻找失败")
                    .setConfirmButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // The retry is posted to a Handler so a new lookup starts after the
                            // click callback returns.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    findGoogleApk();
                                }
                            });
                        }
                    })
                    .setCancelButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            dialog.dismiss();
                        }
                    })
                    .show(getSupportFragmentManager());
        }

        @Override
        public void onCanceled(HttpRequest httpRequest) {

        }
    }

    /**
     * Handles one finished download: renames it, checks its MD5, queues or runs its install, then
     * moves on to the next queue entry.
     */
    private class DownloadAPKListener implements HttpRequest.Listener<File> {
        private ApkGson.DatasBean.AppInfoBean appInfoBean;

        public DownloadAPKListener(ApkGson.DatasBean.AppInfoBean appInfoBean) {
            this.appInfoBean = appInfoBean;
        }

        @Override
        public void onStarted(HttpRequest httpRequest) {
            installButton.setText("正在下载…");
            installButton.setEnabled(false);
            installButton.setTag(null);
            findViewById(R.id.button_main_uninstall).setEnabled(false);
        }

        @Override
        public void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, File file, boolean formCache, boolean timeout) {
            String md5 = null;
            File oldfile = new File(file.getPath());
            final File newfile;
            Log.d(TAG, "下载完成------" + appInfoBean.appName);
            // On API 21/22 the GMS core package is delivered as a zip archive
            if ((sdkInt == 21 || sdkInt == 22) && appInfoBean.appName.equals("PrebuiltGmsCore")) {
                newfile = new File(FileUtils.getDownloadPath(appInfoBean.appName + ".zip"));
            } else {
                newfile = new File(FileUtils.getDownloadPath(appInfoBean.appName + ".apk"));
            }
            // The MD5 is computed only if the rename succeeds. A failed rename leaves md5 null and
            // falls through to the MD5 failure path.
            if (oldfile.renameTo(newfile)) {
                md5 = MessageDigestUtils.getFileMD5(newfile);
                Log.d(TAG, "重命名成功");
            }
            // The comparison ignores case, so upper- and lower-case hex digests from the server
            // both match.
            if (md5 != null && md5.equalsIgnoreCase(appInfoBean.md5)) {
                // The zip is extracted to the "root" folder, but savePath and size still point at
                // the .zip itself.
                if (newfile.getName().equals("PrebuiltGmsCore.zip")) {
                    unZipPrebuilt(newfile);
                }
                appInfoBean.size = newfile.length();
                appInfoBean.savePath = newfile.getPath();
                // If the shared executor has already run, this file gets its own executor through
                // install; otherwise it is queued alongside the rest.
                if (installTaskExec.isExecuted()) {
                    install(appInfoBean);
                } else {
                    installTaskExec.addTask(new InstallBeforeCheckTask(getBaseContext(), appInfoBean)).addTask(new InstallTask(getBaseContext(), appInfoBean));
                }
            } else {
                // The bad file is deleted and the early return keeps the entry at the head of
                // downloadList, so "download again" in onFailed refetches that same package.
                newfile.delete();
                onFailed(httpRequest, httpResponse, new HttpRequest.Failure(new Exception("MD5验证失败")), formCache, timeout);
                return;
            }

            // The head is dropped only after a verified file. Then either the next download starts
            // or, once the queue is empty, all queued installs run. Example: with two entries, the
            // first completion starts the second download, and the second completion empties the
            // queue and runs installTaskExec.
            if (downloadList.size() > 0) {
                downloadList.remove(0);
            }
            if (downloadList.size() > 0) {
                downloadApk(downloadList.get(0));
            }
            if (downloadList.size() == 0) {
                installTaskExec.execute(0);
            }
        }

        @Override
        public void onFailed(HttpRequest httpRequest, HttpResponse httpResponse, HttpRequest.Failure failure, boolean formCache, boolean timeout) {
            installButton.setText(R.string.button_install);
            installButton.setEnabled(true);
            installButton.setTag(null);
            findViewById(R.id.button_main_uninstall).setEnabled(false);
            new MessageDialogFragment.Builder("对不起！一不小心下载失败了！")
                    .setTitle("下载失败")
                    .setConfirmButton("重新下载", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry reads the head of downloadList, which the MD5
                                    // failure path left in place.
                                    downloadApk(downloadList.get(0));
                                }
                            });
                        }
                    })
                    .setCancelButton("不下了")
                    .show(getSupportFragmentManager());
        }

        @Override
        public void onCanceled(HttpRequest httpRequest) {

        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled during the uninstall. The result is applied
     * 2000 ms after the task finishes.
     */
    private class UninstallListener implements TaskExecutor.ExecutorListener {
        private ProgressDialog dialog;

        @Override
        public void onStarted() {
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("正在卸载，请稍后…");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            VdsAgent.showDialog(dialog);
        }

        @Override
        public void onFinished(final Throwable throwable) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    if (throwable == null) {
                        Toast toast = Toast.makeText(getBaseContext(), "卸载完成", Toast.LENGTH_SHORT);
                        VdsAgent.showToast(toast);
                        // After a successful uninstall the stored success flag is cleared and the
                        // button offers a reboot, with uninstall disabled.
                        PreferenceUtil.setInstalledSuccess(false);
                        installButton.setText(R.string.button_reboot);
                        installButton.setEnabled(true);
                        installButton.setTag("reboot");
                        findViewById(R.id.button_main_uninstall).setEnabled(false);
                    } else {
                        new MessageDialogFragment.Builder(throwable.getMessage())
                                .setTitle(getString(R.string.dialog_title_uninstallFail))
                                .setConfirmButton(getString(R.string.button_confirm))
                                .show(getSupportFragmentManager());
                    }
                }
            }, 2000);
        }
    }

    /**
     * Bound to the main looper so that unzip progress posted from the extraction can update the
     * button. Percent and error text arrive in the message's Bundle under ZipUtils.CompressStatus
     * keys.
     */
    class UnZipHandler extends Handler {
        public UnZipHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ZipUtils.CompressStatus.START: {
                    installButton.setText("正在解压...");
                    Log.d(TAG, "开始解压...");
                    break;
                }

                case ZipUtils.CompressStatus.HANDLING: {
                    int percent = msg.getData().getInt(ZipUtils.CompressStatus.PERCENT);
                    installButton.setText("正在解压" + percent + "%");
                    Log.d(TAG, percent + "%");
                    break;
                }

                case ZipUtils.CompressStatus.COMPLETED: {
                    installButton.setText("解压完成");
                    Log.d(TAG, "解压完成");
                    break;
                }

                // Extraction errors are only logged. The button keeps whatever text it last had.
                case ZipUtils.CompressStatus.ERROR: {
                    String err = msg.getData().getString(ZipUtils.CompressStatus.ERROR_COM);
                    Log.d(TAG, "解压失败\n" + err);
                    break;
                }
            }
        }
    }
}
