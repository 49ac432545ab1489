/*
 * Keeps one shared instance that holds the activity given to init. It also turns native events
 * into script calls: RunJS queues a cc.game.emit of the event name and payload on the game thread,
 * and payFinished sends PAY_FINISHED this way.
 */
package com.cocos.service;

import android.app.Activity;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.rensania.czwzq.BuildConfig;

public class SDKWrapper {
	private static final SDKWrapper mInstance = new SDKWrapper();
	private Activity mActivity;

	public static SDKWrapper shared() {
		return mInstance;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Returns null until init has run, as AppActivity does in onCreate.
	 */
	public Activity getActivity() {
		return mActivity;
	}

	public static String getPackageNameString() {
		return BuildConfig.APPLICATION_ID;
	}

	// payload is a JS object literal and goes into the script as it is
	public static void RunJS(final String event, final String payload) {
		CocosHelper.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				CocosJavascriptJavaBridge.evalString("cc.game.emit(\"" + event + "\", " + payload + ");");
			}
		});
	}

	public static void payFinished(String json) {
		RunJS("PAY_FINISHED", json);
	}
}
