package com.cocos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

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
	private static final String PAY = "{\"appId\":\"wx1\",\"partnerId\":\"p1\",\"prepayId\":\"pre1\",\"packageValue\":\"Sign=WXPay\","
			+ "\"nonceStr\":\"n1\",\"timeStamp\":\"1700000000\",\"sign\":\"s1\"}";

	@Before
	public void startGame() throws Exception {
		WechatApp.install();
		WechatApp.launchGame();
	}

	private static Intent sent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Bitmap thumbnail(Intent sent) {
		byte[] data = sent.getByteArrayExtra("_wxobject_thumbdata");
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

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
		assertEquals("Title,Content", sent.getStringExtra("_wxtextobject_text"));
		assertEquals("Title", sent.getStringExtra("_wxobject_title"));
		assertEquals("Content", sent.getStringExtra("_wxobject_description"));
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
	}

	@Test
	public void shareUrlSendsThePageWithTheIconToAChat() {
		WechatHelper.shareUrl("https://example.com/game", "Title", "Description");
		Intent sent = sent();
		assertEquals("https://example.com/game", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
		assertEquals("Description", sent.getStringExtra("_wxobject_description"));
		assertEquals(64, thumbnail(sent).getWidth());
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
	}

	@Test
	public void shareUrlToPYQSendsThePageToMoments() {
		WechatHelper.shareUrlToPYQ("https://example.com/game", "Title", "Description");
		Intent sent = sent();
		assertEquals("https://example.com/game", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
	}

	@Test
	public void shareImageSendsTheFileWithA120pxThumbnailToAChat() throws Exception {
		WechatHelper.shareImage(image());
		Intent sent = sent();
		byte[] data = sent.getByteArrayExtra("_wximageobject_imageData");
		assertEquals(360, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
		assertEquals(120, thumbnail(sent).getWidth());
		assertEquals(80, thumbnail(sent).getHeight());
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
	}

	@Test
	public void shareImageToPYQSendsA90pxThumbnailToMoments() throws Exception {
		WechatHelper.shareImageToPYQ(image());
		Intent sent = sent();
		assertEquals(90, thumbnail(sent).getWidth());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
	}

	@Test
	public void paySendsTheSevenFields() {
		WechatHelper.pay(PAY);
		Intent sent = sent();
		assertEquals("wx1", sent.getStringExtra("_wxapi_payreq_appid"));
		assertEquals("p1", sent.getStringExtra("_wxapi_payreq_partnerid"));
		assertEquals("pre1", sent.getStringExtra("_wxapi_payreq_prepayid"));
		assertEquals("Sign=WXPay", sent.getStringExtra("_wxapi_payreq_packagevalue"));
		assertEquals("n1", sent.getStringExtra("_wxapi_payreq_noncestr"));
		assertEquals("1700000000", sent.getStringExtra("_wxapi_payreq_timestamp"));
		assertEquals("s1", sent.getStringExtra("_wxapi_payreq_sign"));
	}

	@Test
	public void payWithAMissingFieldOrBadJsonSendsNothing() {
		for (String json : new String[] { PAY.replace("\"sign\"", "\"signature\""), "not json" }) {
			ShadowToast.reset();
			WechatHelper.pay(json);
			assertNull(sent());
			assertEquals("Wechat pay failed", ShadowToast.getTextOfLatestToast());
		}
	}
}
