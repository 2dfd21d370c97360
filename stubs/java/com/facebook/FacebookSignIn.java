// Stand-in for the Facebook sign-in (Facebook's service, not here). No Facebook account can be asked
// for, so a small form asks for the account of the person signing in (name, e-mail, gender,
// birthday, whether it has a profile picture) and hands that account back with a Facebook id made
// from its e-mail address: the same e-mail always gives the same id.
package com.facebook;

import java.util.Locale;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

public class FacebookSignIn {

	/** Gets the account once the form is accepted; nothing is called when it is cancelled. */
	public interface Callback {
		void onSignedIn(String id, String name, String email, String gender, String birthday, boolean hasPicture);
	}

	public static void signIn(Context context, final Callback callback) {
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		String[] hints = { "Name", "E-mail", "Gender (m or f)", "Birthday (MM/dd/yyyy)" };
		final EditText[] fields = new EditText[hints.length];
		for (int i = 0; i < hints.length; i++) {
			fields[i] = new EditText(context);
			fields[i].setHint(hints[i]);
			form.addView(fields[i]);
		}
		final CheckBox picture = new CheckBox(context);
		picture.setText("Has a profile picture");
		form.addView(picture);
		new AlertDialog.Builder(context).setTitle("Facebook").setView(form)
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String email = fields[1].getText().toString().trim();
						String id = "10" + (email.toLowerCase(Locale.US).hashCode() & 0xffffffffL);
						callback.onSignedIn(id, fields[0].getText().toString().trim(), email,
								fields[2].getText().toString().trim(), fields[3].getText().toString().trim(),
								picture.isChecked());
					}
				}).setNegativeButton("Cancel", null).show();
	}
}
