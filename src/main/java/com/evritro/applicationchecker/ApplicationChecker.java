/*
 * Lets the Unity side check whether a package is installed and open its launcher activity, both
 * through UnityPlayer.currentActivity.
 */
package com.evritro.applicationchecker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ApplicationChecker {
	
	// インストール済かチェックする
	private static boolean IsSchemeAvailable(String packageName){
		final PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		boolean isSchemeAvailable = false;
		try {
			// A missing package throws NameNotFoundException and leaves the result false, so
			// reaching the next line means the package exists.
			PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			isSchemeAvailable = true;
			Log.i(UnityPlayer.currentActivity.getPackageName(), info.toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isSchemeAvailable;
	}
	
	// 起動する
	private static void LaunchProcess(String packageName){
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// A package with no launchable activity yields null, and nothing is started.
		if (intent != null) {
			activity.startActivity(intent);
		}
	}
}
