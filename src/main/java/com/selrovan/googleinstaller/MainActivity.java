/*
 * Main screen that holds three fixed APKs, checks which are installed when root appears available,
 * and lets the user run the check, install and clear tasks and then reboot. The install button's
 * text, enabled state and tag act as the screen state: a tag of "reboot" makes a click reboot,
 * while a null tag starts installation. CheckInstanlledAsyncTask, InstanllAsyncTask and
 * RebootAsyncTask report back through the three listener interfaces this activity implements, and
 * each callback rewrites the button and may toggle the progress view. Analytics events are sent
 * for the share, install, help and disclaimer clicks.
 */
package com.selrovan.googleinstaller;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selrovan.googleinstaller.activity.DisclaimerActivity;
import com.selrovan.googleinstaller.activity.HelpActivity;
import com.selrovan.googleinstaller.fragments.MessageDialogFragment;
import com.selrovan.googleinstaller.task.CheckTask;
import com.selrovan.googleinstaller.task.ClearAPKTask;
import com.selrovan.googleinstaller.task.InstanllTask;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener, InstanllAsyncTask.InstanllListener,
		CheckInstanlledAsyncTask.CheckListener, RebootAsyncTask.RebootListener {

	private View progressView;

	private Button installButton;

	private View shareButton;

	private ApkFile[] apkFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);
		this.progressView = this.findViewById(R.id.progressBar_main);
		this.shareButton = this.findViewById(R.id.button_main_share);
		this.installButton = (Button) this.findViewById(R.id.button_main_install);
		this.installButton.setOnClickListener(this);
		this.findViewById(R.id.button_main_help).setOnClickListener(this);
		this.findViewById(R.id.button_main_disclaimer).setOnClickListener(this);
		// Share sends plain text; if no activity can handle the intent, a toast is shown instead
		// of calling startActivity.
		this.shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MainActivity.this.getBaseContext(), "share");
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, MainActivity.this.getString(R.string.text_shareContent));
				intent.setType("text/plain");
				List<ResolveInfo> resInfos = MainActivity.this.getPackageManager().queryIntentActivities(intent, 0);
				if (resInfos == null || resInfos.isEmpty())
					Toast.makeText(MainActivity.this.getBaseContext(), R.string.toast_notFoundShareApp,
							Toast.LENGTH_LONG).show();
				else
					MainActivity.this.startActivity(intent);
			}
		});

		// Each entry fixes the package name, file name, expected MD5 and byte length, and only the
		// Phonesky entry asks to override on install. This array is shared with the async tasks,
		// which set its flags.
		this.apkFiles = new ApkFile[] { new ApkFile("com.google.android.gsf.login", "GoogleLoginService.apk",
				"840a6dc799813bdd17f2c5164ef336ce", 4749957),
				new ApkFile("com.android.vending", "Phonesky.apk", "21F3C30761E28E09F3708655F6819050", 6046580, true),
				new ApkFile("com.google.android.gsf", "GoogleServicesFramework.apk",
						"e681d180a9a70db0a146378f1d57cb57", 2238785) };
		// Without an su binary the installed-package scan is skipped, and the button is shown
		// disabled with the no-root text, so no install can start.
		if (isRoot()) {
			new CheckInstanlledAsyncTask(getBaseContext(), apkFiles, this).execute(0);
		} else {
			ViewAnimationUtils.animationGone(progressView);
			ViewAnimationUtils.animationVisible(installButton);
			installButton.setText(R.string.button_install_noRoot);
			installButton.setEnabled(false);
			installButton.setTag(null);
		}

		//友盟调试模式
		MobclickAgent.setDebugMode(true);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_main_install:
			MobclickAgent.onEvent(getBaseContext(), "install");
			// The tag decides between reboot and install; the install tasks run as check, install
			// and then clear, and a throw in one skips the rest.
			if (installButton.getTag() != null && "reboot".equals(installButton.getTag()))
				reboot();
			else
				new InstanllAsyncTask(getBaseContext(), apkFiles, this).addTask(new CheckTask())
						.addTask(new InstanllTask()).addTask(new ClearAPKTask()).execute(0);
			break;
		case R.id.button_main_help:  // 帮助
			MobclickAgent.onEvent(getBaseContext(), "help");
			this.startActivity(new Intent(getBaseContext(), HelpActivity.class));
			break;
		case R.id.button_main_disclaimer:  // 声明
			MobclickAgent.onEvent(getBaseContext(), "disclaimer");
			this.startActivity(new Intent(getBaseContext(), DisclaimerActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartCheckInstanlled() {
		// The button stays hidden behind the progress view until the scan finishes.
		ViewAnimationUtils.animationGone(installButton);
		ViewAnimationUtils.animationVisible(progressView);
	}

	/**
	 * 检查是否已安装完成
	 */
	@Override
	public void onFinishedCheckInstanlled() {
		// Starts true and becomes false if any entry is unmarked; for example, two of three
		// installed leaves the button enabled with the install text.
		boolean installed = true;
		for (ApkFile apkFile : apkFiles) {
			if (apkFile.isInstalled())
				Log.d("GoogleInstaller", apkFile.getFileName() + "已安装");
			else {
				installed = false;
				Log.d("GoogleInstaller", apkFile.getFileName() + "未安装");
			}
		}
		if (installed) {
			installButton.setText(R.string.button_installed);
			installButton.setEnabled(false);
			installButton.setTag(null);
		} else {
			installButton.setText(R.string.button_install);
			installButton.setEnabled(true);
			installButton.setTag(null);
		}

		ViewAnimationUtils.animationGone(progressView);
		ViewAnimationUtils.animationVisible(installButton);
	}

	@Override
	public void onStartInstanll() {
		// Disabled while installing so a second click cannot start a parallel run; the null tag
		// keeps the button out of reboot state.
		installButton.setText(R.string.button_installing);
		installButton.setEnabled(false);
		installButton.setTag(null);
	}

	/**
	 * 安装完成,提示重启手机
	 */
	@Override
	public void onFinishedInstanll(Throwable throwable) {
		// On success the tag becomes "reboot", so both the button and the dialog's confirm lead to
		// reboot(). On failure the button returns to its install state and the Throwable's message
		// is shown.
		if (throwable == null) {
			installButton.setText(R.string.button_reboot);
			installButton.setEnabled(true);
			installButton.setTag("reboot");
			new MessageDialogFragment.Builder(getString(R.string.dialog_message_rebootHint))
					.setTitle(getString(R.string.dialog_title_hint))
					.setConfirmButton(getString(R.string.button_rebootDialog_positive), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reboot();
						}
					}).setCancelButton(getString(R.string.button_rebootDialog_negative))
					.show(getSupportFragmentManager());
		} else {
			throwable.printStackTrace();
			installButton.setText(R.string.button_install);
			installButton.setEnabled(true);
			installButton.setTag(null);
			new MessageDialogFragment.Builder(throwable.getMessage())
					.setTitle(getString(R.string.dialog_title_installFail))
					.setConfirmButton(getString(R.string.button_confirm)).show(getSupportFragmentManager());
		}
	}

	/**
	 * 重启手机
	 */
	private void reboot() {
		// RebootAsyncTask reports back through onStartReboot and onFinishedReboot.
		new RebootAsyncTask(this).execute(0);
	}

	/**
	 * 检查手机是否获取管理员权限
	 */
	public static boolean isRoot() {
		// Root is judged only by whether su exists at /system/bin/su or /system/xbin/su; an
		// exception during the check leaves the result false.
		boolean bool = false;
		try {
			if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists()))
				bool = false;
			else
				bool = true;
		} catch (Exception e) {

		}
		return bool;
	}

	@Override
	public void onStartReboot() {
		installButton.setText(getString(R.string.button_install_rebooting));
		installButton.setEnabled(false);
		installButton.setTag(null);
	}

	/**
	 * 重启手机失败
	 */
	@Override
	public void onFinishedReboot(Throwable throwable) {
		// Only failure updates the UI here: the button returns to its reboot state and tag so the
		// user can retry, and the error message is shown.
		if (throwable != null) {
			throwable.printStackTrace();
			installButton.setText(R.string.button_reboot);
			installButton.setEnabled(true);
			installButton.setTag("reboot");
			new MessageDialogFragment.Builder(throwable.getMessage())
					.setTitle(getString(R.string.dialog_title_rebootFail))
					.setConfirmButton(getString(R.string.button_confirm)).show(getSupportFragmentManager());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
     }
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
