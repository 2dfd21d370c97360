/*
 * Creates accounts and pictures on the server through the app's own WebServiceSocket, so tests
 * start from data the app itself sent. signUp and upload build form pairs and pass them to send,
 * together with a socket that carries a generated PNG file. send registers a listener, starts the
 * request and runs the main looper until a reply or an error arrives. signUp also stores the new
 * user as the app's current user, so later requests run as that user.
 */
package com.zenredex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import android.content.Context;

import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.util.WebServiceSocketListener;

/**
 * Puts pictures on the stand-in server the way the app does: a sign-up with a profile picture
 * (action 0, as the sign-up screen sends it) and uploads (action 23 with the file, as
 * UploadPicActivity sends it), both through the app's WebServiceSocket.
 */
public class SeedPictures {

	/** Signs a new user up and makes it the app's current user. */
	public static User signUp(Context context) throws Exception {
		// The unique name is also the e-mail's local part, so both stay free on a server that
		// keeps earlier tests' accounts.
		String name = TestSupport.unique("seed");
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("username", name));
		data.add(new BasicNameValuePair("email", name + "@mail.example"));
		data.add(new BasicNameValuePair("password", "secret1"));
		data.add(new BasicNameValuePair("gender", "female"));
		data.add(new BasicNameValuePair("dob", "01/01/1990"));
		// The picture goes under "profilepic". The JSON reply's "data" object supplies the id,
		// e-mail and image URL read below.
		String reply = send(new WebServiceSocket(png(0xFF3366CC), "profilepic"), 0, data, true, context);
		JSONObject u = new JSONObject(reply).getJSONObject("data");
		User user = new User(u.getString("id"), name, u.getString("email"), u.getString("imageurl"), "", "");
		Common.setCurrentUser(context, user);
		return user;
	}

	/** Uploads a picture of one colour, as the current user, into the category. */
	public static void upload(Context context, User user, String categoryId, String description, int rgb)
			throws Exception {
		// The path is sent twice: as the socket's file for the "image" part and as the "image"
		// form value.
		String path = png(rgb);
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("image", path));
		data.add(new BasicNameValuePair("attribution", user.getUserName()));
		data.add(new BasicNameValuePair("userid", user.getUserId()));
		data.add(new BasicNameValuePair("categoryid", categoryId));
		data.add(new BasicNameValuePair("description", description));
		data.add(new BasicNameValuePair("r_rated", "N"));
		data.add(new BasicNameValuePair("watermark", "N"));
		data.add(new BasicNameValuePair("isEdited", "N"));
		String reply = send(new WebServiceSocket(path, "image"), 23, data, false, context);
		// A plain substring check, so an "error: ..." reply from send fails here as well.
		if (!reply.contains("success"))
			throw new AssertionError("upload refused: " + reply);
	}

	static String send(WebServiceSocket socket, int action, List<NameValuePair> data, boolean sameHost,
			Context context) throws Exception {
		// A one-slot array, because the listener can't assign a local. It stays null until a
		// callback fires, which is what the wait below polls.
		final String[] reply = new String[1];
		socket.setWebServiceCommuncatorListener(new WebServiceSocketListener() {
			@Override
			public void onConnectionDone(int type, String response, boolean fromCache) {
				reply[0] = response;
			}

			@Override
			public void onConnectionError(String text) {
				reply[0] = "error: " + text;
			}

			@Override
			public void onConnectionOpen(int type) {
			}
		});
		socket.fetch(action, data, sameHost, context);
		// Callbacks arrive through the main looper, so it has to be run here. With no callback
		// within idleUntil's 20 s, the test fails.
		TestSupport.idleUntil(() -> reply[0] != null);
		return reply[0];
	}

	static String png(int rgb) throws Exception {
		// 120 by 90 pixels of one colour. TYPE_INT_RGB keeps no alpha, so the top byte of rgb is
		// dropped.
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 90; y++)
				image.setRGB(x, y, rgb);
		File file = File.createTempFile("seed", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}
}
