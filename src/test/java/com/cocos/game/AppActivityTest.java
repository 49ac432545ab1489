/*
 * Checks that launching the game registers it with WeChat. Once the WeChat package is installed,
 * starting the launcher activity must broadcast a register action whose content carries
 * WechatHelper's app id.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cocos.service.WechatApp;
import com.cocos.service.WechatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	@Test
	public void startRegistersTheAppWithWechat() throws Exception {
		WechatApp.install();
		WechatApp.launchGame();
		// Index 0: the registration is expected to be the first broadcast sent.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
		assertEquals("weixin://registerapp?appid=" + WechatHelper.AppID, register.getStringExtra("_mmessage_content"));
	}
}
