/*
 * Sets up the game screen: after the engine's own set-up, it hands itself to SDKWrapper, then
 * registers the app with WeChat.
 */
package com.cocos.game;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;
import com.cocos.service.SDKWrapper;
import com.cocos.service.WechatHelper;

public class AppActivity extends CocosActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKWrapper.shared().init(this);
		WechatHelper.register();
	}
}
