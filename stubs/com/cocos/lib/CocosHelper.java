// Stands in for the Cocos engine's CocosHelper: the game thread is the main looper here.
package com.cocos.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
	private static Activity sActivity;

	public static void init(Activity activity) {
		sActivity = activity;
	}

	public static String getWritablePath() {
		return sActivity.getFilesDir().getAbsolutePath();
	}

	public static void runOnGameThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
