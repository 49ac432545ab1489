/*
 * Wraps the WeChat open SDK for the game. It picks one app id and secret pair when the class
 * loads, registers a shared IWXAPI handle, and sends login, share and pay requests through that
 * handle. register() must succeed before any other method, because every sender dereferences the
 * static api field. Login and share requests are built and sent inside runOnUiThread on
 * SDKWrapper's activity, while pay sends from whatever thread calls it. Replies reach the WeChat
 * entry activity's onResp, not these methods.
 */
package com.cocos.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatHelper {
	/**
	 * Picked once per process, at class initialisation. The same index selects both the id and the
	 * secret, so the pair stays matched, and wx_appSecret must be at least as long as wx_appId. An
	 * empty wx_appId makes nextInt throw, so the class fails to initialise.
	 */
	private static int WXAppIDIndex=new Random().nextInt(Config.wx_appId.length);
	
	/**
	 * WXEntryActivity reads AppID and AppSecret too: AppID for its own handle, and both for the
	 * login token exchange.
	 */
	public final static String AppID=Config.wx_appId[WXAppIDIndex];
	public final static String AppSecret=Config.wx_appSecret[WXAppIDIndex];

	/**
	 * Stays null until register() completes; a failed register leaves it null.
	 */
	private static IWXAPI api;

	public static void register() {
		try{
			Activity app = SDKWrapper.shared().getActivity();

	        // The third argument turns on the SDK's signature check. Any exception is only
	        // printed, so callers cannot tell whether registration worked.
	        api = WXAPIFactory.createWXAPI(app, AppID, true);
	        api.registerApp(AppID);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void login() {
		SDKWrapper.shared().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("weixin", "wxlogin");
				final SendAuth.Req req = new SendAuth.Req();
				// Asks for the user-info scope; the reply's auth code is exchanged for a token and
				// profile in WXEntryActivity.
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_demo_test";
				api.sendReq(req);
				Log.i("weixin", "wxlogin");
			}
		});
	}

	public static void shareText(final String title, final String content) {
		SDKWrapper.shared().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("weixin", "wxShareText" + content);
				WXTextObject textObject = new WXTextObject();
				// The plain text joins title and content with a comma, e.g. title "Hi" and content
				// "score 10" give "Hi,score 10".
				textObject.text = title + "," + content;

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObject;
				msg.title = title;
				msg.description = content;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("text");
				req.message = msg;
				// Session scene sends to a chat; the ToPYQ variants use the timeline scene
				// instead.
				req.scene = SendMessageToWX.Req.WXSceneSession;

				api.sendReq(req);
				Log.i("weixin", "wxShareText1" + content);
			}
		});

	}

	public static void shareUrl(final String url, final String title,
			final String description) {
		SDKWrapper.shared().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("weixin", "wxShareutl" + url);
				WXWebpageObject webpageObject = new WXWebpageObject();
				webpageObject.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpageObject);
				msg.title = title;
				msg.description = description;

				// The thumbnail comes from an app drawable and is JPEG-compressed, then recycled,
				// by changeBmpToByte.
				Bitmap thumb = BitmapFactory.decodeResource(
						SDKWrapper.shared().getActivity().getResources(),
						R.drawable.icon4wx);
				msg.thumbData = changeBmpToByte(thumb, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
				Log.i("weixin", "wxShareurl");
			}
		});

	}

	/**
	 * Same as shareUrl except that the request targets the timeline scene.
	 */
	public static void shareUrlToPYQ(final String url, final String title,
			final String description) {
		SDKWrapper.shared().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("weixin", "wxShareutl" + url);
				WXWebpageObject webpageObject = new WXWebpageObject();
				webpageObject.webpageUrl = url;
				WXMediaMessage msg = new WXMediaMessage(webpageObject);
				msg.title = title;
				msg.description = description;

				Bitmap thumb = BitmapFactory.decodeResource(
						SDKWrapper.shared().getActivity().getResources(),
						R.drawable.icon4wx);
				msg.thumbData = changeBmpToByte(thumb, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
				Log.i("weixin", "weChatShareUrlToPYQ");
			}
		});

	}

	public static void shareImage(final String path) {
		SDKWrapper.shared().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("weixin", "wxShareTexture");
				Bitmap bmp = BitmapFactory.decodeFile(path);
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				// The thumbnail is a fixed 120 px wide with height kept in proportion, e.g.
				// 720x1280 gives scale 6 and a 120x213 thumbnail.
				float scale = width / 120.0f;

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = new WXImageObject(Bitmap.createScaledBitmap(
						bmp, width, height, true));
				Log.i("weixin", "wxShareTexture" + scale);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120,
						(int) (height / scale), true);
				// Recycled only after both scaled bitmaps are built from it.
				bmp.recycle();

				msg.thumbData = changeBmpToByte(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;

				api.sendReq(req);
				Log.i("weixin", "wxShareTexture");
			}
		});

	}

	public static void shareImageToPYQ(final String path) {
		SDKWrapper.shared().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("weixin", "weChatSharePicToPYQ1");

				Bitmap bmp = BitmapFactory.decodeFile(path);
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				// The timeline thumbnail is 90 px wide, e.g. 720x1280 gives scale 8 and a 90x160
				// thumbnail.
				float scale = width / 90.0f;

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = new WXImageObject(Bitmap.createScaledBitmap(
						bmp, width, height, true));
				Log.i("weixin", "weChatSharePicToPYQ2" + scale);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 90,
						(int) (height / scale), true);
				bmp.recycle();
				msg.thumbData = changeBmpToByte(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;

				api.sendReq(req);
				Log.i("weixin", "weChatSharePicToPYQ3");
			}
		});

	}

	/**
	 * Encodes as JPEG at quality 80. Recycling happens after compress so the pixels are still
	 * valid while encoding; every caller passes true.
	 */
	private static byte[] changeBmpToByte(Bitmap tmpBmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		tmpBmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
		if (needRecycle) {
			tmpBmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String buildTransaction(final String type) {
		// Builds a transaction id from the type prefix plus the current millis, e.g. "img"
		// followed by the timestamp; a null type gives just the millis.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Expects a JSON object with seven string keys. Malformed JSON or any missing key throws
	 * JSONException before a request is built, so nothing is sent and a toast is shown instead.
	 */
	public static void pay(String json) {
		JSONObject payReqJSON;
		try {
			payReqJSON = new JSONObject(json);
			String appId = payReqJSON.getString("appId");
			String partnerId = payReqJSON.getString("partnerId");
			String prepayId = payReqJSON.getString("prepayId");
			String packageValue = payReqJSON.getString("packageValue");
			String nonceStr = payReqJSON.getString("nonceStr");
			String timeStamp = payReqJSON.getString("timeStamp");
			String sign = payReqJSON.getString("sign");

			final PayReq req = new PayReq();
			req.appId = appId;
			req.partnerId = partnerId;
			req.prepayId = prepayId;
			req.packageValue = packageValue;
			req.nonceStr = nonceStr;
			req.timeStamp = timeStamp;
			req.sign = sign;
			api.sendReq(req);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(SDKWrapper.shared().getActivity(),
					"Wechat pay failed", Toast.LENGTH_SHORT).show();
		}
	}
}
