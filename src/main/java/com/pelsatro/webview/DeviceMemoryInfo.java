package com.pelsatro.webview;

import android.os.StatFs;

public class DeviceMemoryInfo {
	// The bytes free to the app on the file system that holds path.
	public static long getFreeSpace(String path) {
		StatFs stat = new StatFs(path);
		// Available blocks times block size; 2900 blocks of 4096 bytes give 11878400 bytes.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
