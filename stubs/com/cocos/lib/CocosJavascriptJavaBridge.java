// Stands in for the Cocos engine's JS bridge: logs the script that the game's scripts would run.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
	public static void evalString(String script) {
		Log.i("CocosJavascriptJavaBridge", script);
	}
}
