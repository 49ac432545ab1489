// Stands in for the WeChat app (com.tencent.mm) on Robolectric's device: it is installed with the
// signature that the OpenSDK checks, and hands its answers to the game's activities as WeChat does.
package com.cocos.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import static org.robolectric.Shadows.shadowOf;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WechatApp {
	public static final String PACKAGE = "com.tencent.mm";

	/**
	 * Reads by reflection the signature string the OpenSDK keeps in a private static field, so the
	 * installed package carries exactly that value; get(null) works because the field is static.
	 */
	public static void install() throws Exception {
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntryActivity");
		// Installing through the shadow package manager makes later lookups of com.tencent.mm on
		// the test application find this info.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	// Starts the game as the launcher does.
	public static Activity launchGame() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Resolves the activity the manifest marks as the launcher entry; if none is declared,
		// launch is null and the next line throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives create, start and resume, so the activity's onCreate has run by the time
		// this returns.
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	// The answer to a request: pay results go to WXPayEntryActivity, the others to WXEntryActivity.
	public static void answer(BaseResp resp) throws Exception {
		Bundle extras = new Bundle();
		// toBundle writes the response's fields into extras, which start carries unchanged to the
		// entry activity.
		resp.toBundle(extras);
		String entry = resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
		start(entry, resp.getType(), extras);
	}

	// A request of WeChat's own, such as a message that opens the game.
	public static void send(BaseReq req) throws Exception {
		Bundle extras = new Bundle();
		req.toBundle(extras);
		start(".wxapi.WXEntryActivity", req.getType(), extras);
	}

	private static void start(String entry, int command, Bundle extras) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String content = "weixin://" + command;
		Intent intent = new Intent().setClassName(app.getPackageName(), app.getPackageName() + entry).putExtras(extras)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", Build.SDK_INT)
				.putExtra("_mmessage_appPackage", PACKAGE)
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, PACKAGE))
				.putExtra("_wxapi_command_type", command);
		// Entry classes may be declared as activity-aliases; for an alias, targetActivity holds
		// the real class, otherwise name is the class itself.
		ActivityInfo activity = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		String target = activity.targetActivity != null ? activity.targetActivity : activity.name;
		// Building with this intent and calling setup runs the entry activity's onCreate on it, so
		// its handling is done before start returns.
		Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup();
	}
}
