/*
 * Plays WeChat's answers to the game's entry activities and checks what reaches the game's
 * scripts. SignInServer is installed as a shadow, so the login path's HTTP calls get canned
 * replies. AsyncTask work runs inline, and script() idles the main looper so queued RunJS calls
 * run before it reads the newest logged script. Login answers end in WX_USER_LOGIN plus a saved
 * nickname file, share answers in WX_SHARE_SUCCESS, pay answers in PAY_FINISHED, and a message
 * from WeChat goes to the clipboard and opens the game.
 */
package com.rensania.czwzq.vivo.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;

import com.cocos.game.AppActivity;
import com.cocos.service.SignInServer;
import com.cocos.service.WechatApp;
import com.cocos.service.WechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInServer.class)
public class WXEntryActivityTest {
	@Before
	public void installWechat() throws Exception {
		WechatApp.install();
		// Any AsyncTask the entry activity starts runs on the calling thread, so its work is
		// finished before script() reads the log.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// The last script that reached the game's scripts.
	private static String script() {
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CocosJavascriptJavaBridge");
		// Takes the newest log entry, so each check sees only the latest script; with no entry for
		// the tag, this throws.
		return logs.get(logs.size() - 1).msg;
	}

	private static void answer(BaseResp resp, int errCode, String errStr) throws Exception {
		resp.errCode = errCode;
		resp.errStr = errStr;
		WechatApp.answer(resp);
	}

	private static void login(int errCode, String code) throws Exception {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = code;
		answer(resp, errCode, null);
	}

	@Test
	public void loginAnswerHandsTheUserToTheGame() throws Exception {
		WechatApp.launchGame();
		SignInServer.signUp("c0de", "小明");
		login(BaseResp.ErrCode.ERR_OK, "c0de");
		String script = script();
		String prefix = "cc.game.emit(\"WX_USER_LOGIN\", ";
		assertEquals(prefix, script.substring(0, prefix.length()));
		// Strips the prefix and the closing ");" (two characters) to leave the user JSON.
		JSONObject user = new JSONObject(script.substring(prefix.length(), script.length() - 2));
		assertEquals("小明", user.getString("nickname"));
		assertEquals("openid-c0de", user.getString("openid"));
		assertEquals("refresh-c0de", user.getString("refresh_token"));
		assertEquals(WechatHelper.AppID, user.getString("appid"));
		File nickname = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nickname.txt");
		assertEquals("小明", new String(Files.readAllBytes(nickname.toPath()), "UTF-8"));
	}

	@Test
	public void loginCancelledOrRefusedByTheServer() throws Exception {
		WechatApp.launchGame();
		login(BaseResp.ErrCode.ERR_USER_CANCEL, null);
		assertEquals("cc.game.emit(\"WX_USER_LOGIN\", {errCode:\"-2\"});", script());
		// "unknown" was never signed up, so SignInServer answers errcode 40029, and the script
		// then carries errCode "unknown".
		login(BaseResp.ErrCode.ERR_OK, "unknown");
		assertEquals("cc.game.emit(\"WX_USER_LOGIN\", {errCode:\"unknown\"});", script());
	}

	@Test
	public void shareAnswerTellsTheGameItsOutcome() throws Exception {
		// There is no launchGame call here, so share answers are handled without the game's
		// activity having started.
		answer(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK, null);
		assertEquals("cc.game.emit(\"WX_SHARE_SUCCESS\", {errCode:0});", script());
		answer(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL, null);
		// ERR_OK reaches the game as errCode 0 and ERR_USER_CANCEL as errCode 1.
		assertEquals("cc.game.emit(\"WX_SHARE_SUCCESS\", {errCode:1});", script());
	}

	@Test
	public void payAnswerReachesTheGame() throws Exception {
		WechatApp.launchGame();
		answer(new PayResp(), BaseResp.ErrCode.ERR_OK, null);
		assertEquals("cc.game.emit(\"PAY_FINISHED\", {\"result\":0,\"platform\":1,\"msg\":\"\"});", script());
	}

	@Test
	public void payCancelledOrFailed() throws Exception {
		WechatApp.launchGame();
		answer(new PayResp(), BaseResp.ErrCode.ERR_USER_CANCEL, "cancelled");
		assertEquals("cc.game.emit(\"PAY_FINISHED\", {\"result\":1,\"platform\":1,\"msg\":\"\"});", script());
		answer(new PayResp(), BaseResp.ErrCode.ERR_COMM, "sign error&retry");
		// result is 0 for ERR_OK, 1 for cancel and 2 for ERR_COMM. On cancel, msg stays empty even
		// though errStr is set; on failure it carries errStr form-encoded, with the space as + and
		// & as %26.
		assertEquals("cc.game.emit(\"PAY_FINISHED\", {\"result\":2,\"platform\":1,\"msg\":\"sign+error%26retry\"});", script());
	}

	@Test
	public void messageFromWechatCopiesItsInfoAndOpensTheGame() throws Exception {
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		// The message carries room=42 as its extension info, which is expected on the clipboard
		// wrapped in brackets.
		req.message = new WXMediaMessage(new WXAppExtendObject("room=42", (String) null));
		WechatApp.send(req);
		ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
		assertEquals("[room=42]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The entry activity then starts AppActivity, which shows up as the next started intent.
		assertEquals(AppActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
