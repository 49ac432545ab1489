// Stands in for WeChat's sign-in server: a Robolectric shadow that takes DefaultHttpClient's requests, so
// none reaches a server, and answers sns/oauth2/access_token and sns/userinfo for the users a test signs up.
package com.cocos.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CloseableHttpClient.class)
public class SignInServer {
	/**
	 * The map is static, so sign-ups are shared by every test in the JVM. It is keyed by login
	 * code.
	 */
	private static final Map<String, String> nicknames = new HashMap<>();

	// A user whose WeChat login gives code, and whose openid is then "openid-" + code.
	public static void signUp(String code, String nickname) {
		nicknames.put(code, nickname);
	}

	/**
	 * Any path but these two is answered as userinfo, keyed by its code parameter.
	 */
	@Implementation
	protected CloseableHttpResponse execute(HttpUriRequest request) throws IOException, JSONException {
		Map<String, String> query = new HashMap<>();
		for (NameValuePair pair : URLEncodedUtils.parse(request.getURI(), "UTF-8")) {
			query.put(pair.getName(), pair.getValue());
		}
		String path = request.getURI().getPath();
		// A userinfo request carries only the token, so the code is taken back from it: token-c0de
		// gives c0de. A missing access_token throws here.
		String code = path.equals("/sns/userinfo") ? query.get("access_token").replaceFirst("^token-", "") : query.get("code");
		JSONObject body = new JSONObject();
		// An unknown or absent code gives errcode 40029 on either path.
		if (!nicknames.containsKey(code)) {
			body.put("errcode", 40029).put("errmsg", "invalid code");
		} else if (path.equals("/sns/oauth2/access_token")) {
			// For code c0de this gives token-c0de, openid-c0de and refresh-c0de.
			body.put("access_token", "token-" + code).put("openid", "openid-" + code).put("refresh_token", "refresh-" + code);
		} else {
			body.put("openid", "openid-" + code).put("nickname", nicknames.get(code));
		}
		Answer answer = new Answer();
		answer.setEntity(new StringEntity(body.toString(), "UTF-8"));
		return answer;
	}

	/**
	 * The status is always 200, so a failure shows only as errcode in the body.
	 */
	private static class Answer extends BasicHttpResponse implements CloseableHttpResponse {
		Answer() {
			super(HttpVersion.HTTP_1_1, 200, "OK");
		}

		@Override
		public void close() {
		}
	}
}
