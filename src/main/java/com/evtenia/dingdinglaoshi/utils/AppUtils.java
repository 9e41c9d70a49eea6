/*
 * Reads the installed package's version code and version name through PackageManager, and opens
 * the system installer for an APK file. getVersionCode and installApk use the shared
 * MyApplication.appContext, so that context must already be set when they run. getVersionName uses
 * the context the caller passes in.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.evtenia.dingdinglaoshi.MyApplication;

import java.io.File;

/**
 * 定义应用级别的工具类
 */

public class AppUtils {


	/**
	 * 获得应用的版本号，获取失败时返回 -1
	 *
	 * @return 获得应用的版本号
	 */
	public static int getVersionCode() {
		PackageManager pm = MyApplication.appContext.getPackageManager();
		// -1 stays the result when the package lookup throws NameNotFoundException, so callers can
		// tell a failed read apart from a read version code.
		int version = -1;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(MyApplication.appContext.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
		return version;
	}

	/**
	 * 获取当前应用的版本名称
	 *
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		// This fallback text is returned if anything in the lookup throws, because the catch below
		// takes any Exception, not just NameNotFoundException.
		String version = "未知版本";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context
					.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
		return version;
	}

	/**
	 * 打开程序安装界面进行安装
	 * @param file
	 */
	public static void installApk(File file) {

		Logger.logError("OpenFile", file.getName());
		Intent intent = new Intent();
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an Activity. The read grant lets the installer open the content URI built by
		// FileProviderUtils.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// 通过FileProvider获取文件的Uri
		Uri contentUri = FileProviderUtils.getUriForFile(MyApplication.appContext,file);
		intent.setDataAndType(contentUri,"application/vnd.android.package-archive");
		MyApplication.appContext.startActivity(intent);
	}
}
