package com.zenredex.activities;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import android.content.Context;

import com.zenredex.TestSupport;
import com.zenredex.util.Common;
import com.zenredex.util.User;

/** What the settings, favourites and push tests put on the stand-in server, as other devices would. */
class StandInCalls {
	static final String API = "http://www.appserver.example/lolpics/api/getDataV8.php";
	static final String UPLOAD = "http://node01.appserver.example/lolpics/user/iphoneUpload";

	/** A multipart POST of name/value pairs, plus a small picture under fileField when it is not null. */
	static String post(String url, String fileField, String... kv) throws Exception {
		MultipartEntity body = new MultipartEntity();
		for (int i = 0; i + 1 < kv.length; i += 2)
			body.addPart(kv[i], new StringBody(kv[i + 1], StandardCharsets.UTF_8));
		if (fileField != null)
			body.addPart(fileField, new ByteArrayBody(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2 }, "p.jpg"));
		HttpPost post = new HttpPost(url);
		post.setEntity(body);
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
	}

	/** Signs up a new e-mail account on the server and stores it as the app's logged-in user. */
	static User logIn(Context context) throws Exception {
		String name = TestSupport.unique("set");
		JSONObject data = new JSONObject(post(API, "profilepic", "action", "authenticate", "username", name,
				"email", name + "@mail.example", "password", "secret1", "dob", "1/5/1990", "gender", "male"))
				.getJSONObject("data");
		User user = new User(data.getString("id"), name, name + "@mail.example", "", "1", "");
		Common.setCurrentUser(context, user);
		return user;
	}

	/** Uploads a picture of that user and returns its id. */
	static String upload(User user, String description) throws Exception {
		return new JSONObject(post(UPLOAD, "image", "userid", user.getUserId(), "categoryid", "1",
				"description", description)).getString("pictureid");
	}
}
