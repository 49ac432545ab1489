/*
 * Drives WechatHelper's login, share and pay calls on a launched game and checks the intent each
 * one starts towards WeChat, read from Robolectric's record of started activities. Before each
 * test, the WeChat package is installed and the game launched, so registration has already
 * happened. sent() pops the next started intent, and null means nothing was sent. Share tests
 * check the scene extra, the object's key field and the decoded width of the thumbnail.
 */
package com.cocos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WechatHelperTest {
	/**
	 * A complete pay order with camelCase keys; paySendsTheSevenFields expects each value back
	 * under a lower-case _wxapi_payreq_ extra.
	 */
	private static final String PAY = "{\"appId\":\"wx1\",\"partnerId\":\"p1\",\"prepayId\":\"pre1\",\"packageValue\":\"Sign=WXPay\","
			+ "\"nonceStr\":\"n1\",\"timeStamp\":\"17\",\"sign\":\"s1\"}";
	private static final int CHAT = 0, MOMENTS = 1;

	@Before
	public void startGame() throws Exception {
		WechatApp.install();
		WechatApp.launchGame();
	}

	private static Intent sent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The decoded width of the thumbnail pins the size each share method produces, so a change in
	 * scaling fails here.
	 */
	private static void assertSent(int scene, String key, String value, int thumbnailWidth) {
		Intent sent = sent();
		assertEquals(scene, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		assertEquals(value, sent.getStringExtra(key));
		byte[] thumbnail = sent.getByteArrayExtra("_wxobject_thumbdata");
		assertEquals(thumbnailWidth, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());
	}

	/**
	 * Writes a blank 360 by 240 PNG to the app's files dir and returns its path; from it, a chat
	 * share is expected to carry a thumbnail 120 wide and a Moments share one 90 wide.
	 */
	private static String image() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void loginAsksForUserInfo() {
		WechatHelper.login();
		assertEquals("snsapi_userinfo", sent().getStringExtra("_wxapi_sendauth_req_scope"));
	}

	@Test
	public void shareTextSendsTitleAndContentToAChat() {
		WechatHelper.shareText("Title", "Content");
		Intent sent = sent();
		assertEquals(CHAT, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		assertEquals("Title,Content", sent.getStringExtra("_wxtextobject_text"));
		assertEquals("Title", sent.getStringExtra("_wxobject_title"));
		assertEquals("Content", sent.getStringExtra("_wxobject_description"));
	}

	@Test
	public void shareUrlSendsThePageWithTheIconToAChat() {
		WechatHelper.shareUrl("https://example.com/a", "Title", "Text");
		// A page share's thumbnail is 64 wide, though the test passes no image at all.
		assertSent(CHAT, "_wxwebpageobject_webpageUrl", "https://example.com/a", 64);
	}

	@Test
	public void shareUrlToPYQSendsThePageToMoments() {
		WechatHelper.shareUrlToPYQ("https://example.com/b", "Title", "Text");
		assertSent(MOMENTS, "_wxwebpageobject_webpageUrl", "https://example.com/b", 64);
	}

	@Test
	public void shareImageSendsTheFileToAChat() throws Exception {
		WechatHelper.shareImage(image());
		assertSent(CHAT, "_wxobject_identifier_", "com.tencent.mm.sdk.openapi.WXImageObject", 120);
	}

	@Test
	public void shareImageToPYQSendsTheFileToMoments() throws Exception {
		WechatHelper.shareImageToPYQ(image());
		assertSent(MOMENTS, "_wxobject_identifier_", "com.tencent.mm.sdk.openapi.WXImageObject", 90);
	}

	@Test
	public void paySendsTheSevenFields() {
		WechatHelper.pay(PAY);
		Intent sent = sent();
		String[] fields = { "appid", "wx1", "partnerid", "p1", "prepayid", "pre1", "packagevalue", "Sign=WXPay", "noncestr", "n1",
				"timestamp", "17", "sign", "s1" };
		// fields holds name and value pairs, so the loop steps by 2: i=0 checks that appid is wx1,
		// i=2 that partnerid is p1, and so on up to i=12, which checks that sign is s1.
		for (int i = 0; i < fields.length; i += 2) {
			assertEquals(fields[i + 1], sent.getStringExtra("_wxapi_payreq_" + fields[i]));
		}
	}

	@Test
	public void payWithAMissingFieldOrBadJsonSendsNothing() {
		// Two bad inputs: renaming sign to signature drops a field, and "not json" cannot be
		// parsed. ShadowToast.reset clears earlier toasts, so each round's check sees only its own
		// toast.
		for (String json : new String[] { PAY.replace("\"sign\"", "\"signature\""), "not json" }) {
			ShadowToast.reset();
			WechatHelper.pay(json);
			assertNull(sent());
			assertEquals("Wechat pay failed", ShadowToast.getTextOfLatestToast());
		}
	}
}
