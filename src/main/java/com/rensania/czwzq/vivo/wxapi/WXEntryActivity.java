/*
 * Receives the WeChat SDK's callbacks. Each intent is passed to a fresh IWXAPI handle built with
 * WechatHelper.AppID, which dispatches to onReq or onResp, and every path then finishes the
 * activity. Pay, login and share results are forwarded to the game's script side through
 * SDKWrapper.payFinished or SDKWrapper.RunJS. A successful login needs extra work: the auth code
 * is exchanged on a background task, over two HTTP calls, for an access token and then the user's
 * profile. An incoming show-message request copies its extra info to the clipboard and relaunches
 * the app's launcher activity.
 */
package com.rensania.czwzq.vivo.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cocos.lib.CocosHelper;
import com.cocos.service.SDKWrapper;
import com.cocos.service.WechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI api;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// false skips the signature check; the handle belongs only to this activity instance.
		api = WXAPIFactory.createWXAPI(this, WechatHelper.AppID, false);
		api.handleIntent(getIntent(), this);
		Log.i("weixin", "onCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest delivery before it is dispatched.
		setIntent(intent);
		api.handleIntent(intent, this);
		Log.i("weixin", "onNewIntent");
	}

	@Override
	public void onReq(BaseReq req) {

		Log.i("weixin", "onReq:"+req.getType());
		if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
			ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req)req;
			WXMediaMessage wxMsg = showReq.message;

			// The cast assumes the message carries an app-extend object; extInfo is wrapped in
			// square brackets before it is copied.
			WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
			String state = obj.extInfo;
			JSdoCopyToPasteBoard("["+state+"]");
			startActivity(getAppOpenIntentByPackageName(this, SDKWrapper.getPackageNameString()));
		}
		// Runs for every request type, so this activity never stays on screen.
		finish();
	}

	/**
	 * Moves the wrapped Runnable off the main thread, where Android forbids network calls; the
	 * null result is ignored.
	 */
	private class AsyncWork extends AsyncTask<Object, Object, Object> {
		Runnable task;
		public AsyncWork(Runnable t) {
			task = t;
		}
		@Override
		protected Object doInBackground(Object... arg0) {
			task.run();
			return null;
		}
	}

	public void startAsyncWorkWithWXLoginSuccess( String code) {
		Runnable r  = new Runnable(){
            String code;
			// Returns this so the auth code can be stored in the anonymous class's own field while
			// it is being constructed.
			public Runnable setCode(String code){
				this.code=code;
				return this;			}

			@Override
			public void run() {
				Log.i("weixin", "errCode==0");
				// First call: trades the one-time code, with the app id and secret, for openid,
				// access and refresh tokens; the POST carries an empty form body.
				String url ="https://api.weixin.qq.com/sns/oauth2/access_token?appid="+WechatHelper.AppID+"&secret="+WechatHelper.AppSecret+"&code="+ code +"&grant_type=authorization_code";
				HttpPost httpPost = new HttpPost(url);

				List<NameValuePair> formparams = new ArrayList<NameValuePair>();
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(formparams, "UTF-8"));
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpPost);
					Log.i("weixin",""+response.getStatusLine().getStatusCode());
					String strResult = EntityUtils.toString(response.getEntity());
					httpclient.getConnectionManager().shutdown();
					JSONObject json = new JSONObject(strResult);
					// A missing key throws JSONException, which ends up in the catch below and
					// reports an error.
					String openid = (String) json.get("openid");
					String access_token = (String) json.get("access_token");
					String refresh_token = (String) json.get("refresh_token");

					Log.i("weixin", openid);
					String url1 ="https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openid;
					Log.i("weixin", "http1");
					HttpGet httpGet = new HttpGet(url1);
					Log.i("weixin", "http");
					HttpClient httpclient1 = new DefaultHttpClient();
					HttpResponse response1 = httpclient1.execute(httpGet);
					Log.i("weixin",""+response1.getStatusLine().getStatusCode()+"get");
					// Only an HTTP 200 from the profile call reaches the script; any other status
					// sends nothing.
					if(response1.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						strResult = EntityUtils.toString(response1.getEntity(),"UTF-8");
						Log.i("weixin", strResult);
						json = new JSONObject(strResult);

						String nickname = (String) json.get("nickname");
						ChineseMessage cm = new ChineseMessage();
						// Saves the nickname as UTF-8 to nickname.txt under the writable path.
						cm.write(nickname, "nickname");

						// The profile JSON gains refresh_token and appid before it is passed on as
						// the WX_USER_LOGIN payload.
						json.put("refresh_token",refresh_token);
						json.put("appid",WechatHelper.AppID);
						SDKWrapper.RunJS("WX_USER_LOGIN",json.toString());
					}
					httpclient1.getConnectionManager().shutdown();
					Log.i("weixin", "strResult");
				} catch (Exception e) {
					// The error payload reuses errCode for the auth code, with an unquoted key,
					// e.g. code abc gives {errCode:"abc"}.
					SDKWrapper.RunJS("WX_USER_LOGIN","{errCode:\""+code+"\"}");
					e.printStackTrace();
				}
			}
		}.setCode(code);
		new AsyncWork(r).execute();
	}
	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			try {
				// Starts as 2 for any failure other than cancel. Only that branch fills msg,
				// URL-encoding errStr, e.g. "bad sign" becomes "bad+sign".
				int result=2;
				String errCodeString="";
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					result = 0;
				} else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
					result = 1;
				}else if(resp.errStr != null) {

					errCodeString = java.net.URLEncoder.encode(resp.errStr, "utf-8");
				}


				JSONObject jsonResult=new JSONObject();
				jsonResult.put("result", result);
				// platform 1 marks the result as coming from the WeChat path.
				jsonResult.put("platform", 1);
				jsonResult.put("msg", errCodeString);
				SDKWrapper.payFinished(jsonResult.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(SDKWrapper.shared().getActivity(), "Wechat finish callback failed", Toast.LENGTH_SHORT).show();
			}


		}else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {


			Log.i("weixin", "weixinlogincallback");
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {

				// Only success starts the background exchange; any other errCode goes straight to
				// the script as a string.
				startAsyncWorkWithWXLoginSuccess(  ((SendAuth.Resp) resp).code);
			}else{
				SDKWrapper.RunJS("WX_USER_LOGIN", "{errCode:\""+resp.errCode+"\"}");
			}
		}else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			// Success and failure share one event name and differ only by errCode 0 or 1.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				SDKWrapper.RunJS("WX_SHARE_SUCCESS", "{errCode:0}");
			}else {
				SDKWrapper.RunJS("WX_SHARE_SUCCESS", "{errCode:1}");
			}
		}
		finish();
	}

	/**
	 * Searches the launcher activities for the first one in packageName and returns an intent
	 * aimed at it, or null when none matches. REORDER_TO_FRONT brings an existing instance forward
	 * instead of stacking a new one.
	 */
	public static  Intent getAppOpenIntentByPackageName(Context context, String packageName){
		//Activity完整名
		String mainAct = null;
		//根据包名寻找
		PackageManager pkgMag = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		@SuppressWarnings("deprecation")
		List<ResolveInfo> list = pkgMag.queryIntentActivities(intent,
				PackageManager.GET_ACTIVITIES);
		for (int i = 0; i < list.size(); i++) {
			ResolveInfo info = list.get(i);
			if (info.activityInfo.packageName.equals(packageName)) {
				mainAct = info.activityInfo.name;
				break;
			}
		}
		if (TextUtils.isEmpty(mainAct)) {
			return null;
		}
		intent.setComponent(new ComponentName(packageName, mainAct));
		return intent;
	}


	@SuppressLint("NewApi")
	public void JSdoCopyToPasteBoard(String value) {
		try {
			// 得到剪贴板管理器
			Log.d("=JSdoCopyToPasteBoard=", value);
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Any failure is only printed, so the caller gets no error.
			clipboard.setPrimaryClip(ClipData.newPlainText("JSdoCopyToPasteBoard", value));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a string to name.txt under the writable path, overwriting any earlier file; errors
	 * are only logged.
	 */
	public class ChineseMessage {
		public void write(String message,String name) {
			try {
				String fileName = CocosHelper.getWritablePath() + "/" + name+ ".txt";
				FileOutputStream out = new FileOutputStream(fileName);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(out));
				dos.write(message.getBytes("UTF-8"));
				dos.flush();
				// Closing the data stream also closes out, so the later close has nothing left to
				// do.
				dos.close();
				out.close();
			} catch (Exception e) {
				Log.e("m", "file write error");
			}

		}
	}

}
