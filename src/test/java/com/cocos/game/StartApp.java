// The start's example: launches the game with the WeChat app's stand-in installed, and prints
// the registration that reached WeChat. Run: mvn -q test -Dtest=StartApp
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cocos.service.WechatApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		WechatApp.install();
		// setup takes AppActivity through onCreate, which is where the registration gets sent.
		System.out.println("Started " + WechatApp.launchGame().getLocalClassName());
		// This prints every broadcast sent since launch, in order, registration included.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			System.out.println("WeChat received " + sent.getAction() + ": " + sent.getStringExtra("_mmessage_content"));
		}
	}
}
