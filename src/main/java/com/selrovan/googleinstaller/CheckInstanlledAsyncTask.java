/*
 * Scans the device's installed packages on a background thread and marks each ApkFile whose
 * package name matches as installed, changing the shared array in place rather than returning a
 * result. The listener hears of the start on the UI thread before the scan and of the finish after
 * it, so callers should read the flags only once finish is signalled. Every package is also logged
 * with its label, at warning level for system apps and at debug level for user apps.
 */
package com.selrovan.googleinstaller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

public class CheckInstanlledAsyncTask extends AsyncTask<Integer, Integer, Integer> {

	private ApkFile[] apkFiles;

	private Context context;

	private CheckListener checkListener;

	public CheckInstanlledAsyncTask(Context context, ApkFile[] apkFiles, CheckListener checkListener) {
		this.context = context;
		this.apkFiles = apkFiles;
		this.checkListener = checkListener;
	}

	@Override
	protected void onPreExecute() {
		if (checkListener != null)
			checkListener.onStartCheckInstanlled();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		PackageManager packageManager = context.getPackageManager();
		// Flag 0 requests only basic package info; applicationInfo is used here for the system
		// flag and the label.
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		for (PackageInfo packageInfo : packageInfos) {
			if ((ApplicationInfo.FLAG_SYSTEM & packageInfo.applicationInfo.flags) != 0)
				Log.w("应用", packageInfo.packageName + " " + packageInfo.applicationInfo.loadLabel(packageManager) + " 系统应用");
			else
				Log.d("应用", packageInfo.packageName + " " + packageInfo.applicationInfo.loadLabel(packageManager) + " 用户应用");
			// Entries already marked are skipped, and matching is exact, case-sensitive string
			// equality on the package name.
			for (ApkFile apkFile : apkFiles){
				if (apkFile.isInstalled())
					continue;
				if (packageInfo.packageName.equals(apkFile.getPackageName())){
					apkFile.setInstalled(true);
				}
			}
		}
		// Always null; the outcome lives in the installed flags of the array.
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (checkListener != null)
			checkListener.onFinishedCheckInstanlled();
	}

	public interface CheckListener {

		void onStartCheckInstanlled();

		void onFinishedCheckInstanlled();

	}

}
