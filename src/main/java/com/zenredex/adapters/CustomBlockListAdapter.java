/*
 * Binds a list of User objects to grid rows that each show a picture and a name. getView reuses
 * the row it is given or inflates one, then fills the picture and the name. The picture is loaded
 * with Picasso from Common.URL_IMAGE_LIST, or set from a gender drawable when the user has no
 * image URL. setIsLikelist switches every row between plain names and a mode that shortens names
 * and adds a gray " likes this" label.
 */
package com.zenredex.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CustomBlockListAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<User> listUsers;
	/**
	 * Starts in plain-name mode, and only setIsLikelist changes it.
	 */
	private boolean isLikeList = false;
	/**
	 * The gray color is looked up once here, so like-mode rows don't query resources for each row.
	 */
	private int gray;
	
	/**
	 * context must be an Activity, because getView casts it to reach the layout inflater.
	 */
	public CustomBlockListAdapter(Context context, int xml_view_id, ArrayList<User> listUserProfile) {
		this.context = context;
		this.gray = context.getResources().getColor(R.color.gray);
		this.listUsers = listUserProfile;
		
	}

	@Override
	public int getCount() {
		return listUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return listUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_users_grid, null);
		}
	
		User user = listUsers.get(position);
		
		ImageView imgUserPicBlockList = (ImageView) convertView.findViewById(R.id.imgBolck_list);
		if(imgUserPicBlockList != null) {
			if(!TextUtils.isEmpty(user.getImageUrl())) {
				try {
					// A bare file name is URL-encoded as UTF-8, so "my pic.jpg" becomes
					// "my+pic.jpg". A value containing "/" is appended as it is. If loading fails,
					// Picasso shows the adduser drawable.
					Picasso.with(context).load(Common.URL_IMAGE_LIST + (!user.getImageUrl().contains("/") ? URLEncoder.encode(user.getImageUrl(), "UTF-8") : user.getImageUrl())).error(R.drawable.adduser).into(imgUserPicBlockList);
				} catch (UnsupportedEncodingException e) {
					// Java always supports UTF-8, so this handler is not expected to run.
					e.printStackTrace();
				}
			} else {
				// In this branch getGender must be non-null, or equalsIgnoreCase throws.
				if (user.getGender().equalsIgnoreCase("F")) {
					imgUserPicBlockList.setImageResource(R.drawable.adduser_female);
				} else {
					if (user.getGender().equalsIgnoreCase("M")) {
						imgUserPicBlockList.setImageResource(R.drawable.adduser);
					}
				}
			}	
		}
		TextView txtUserNameBlockList = (TextView) convertView.findViewById(R.id.txtUserNameBlockList);
		TextView txtIsSuperFan = (TextView) convertView.findViewById(R.id.txtIsSuperFan);
		
		if(isLikeList) {
			// A 30-character name shows its first 24 characters plus "...", which makes 27. A name
			// of 24 characters or fewer shows in full.
			txtUserNameBlockList.setText(user.getUserName().length() > 24 ? user.getUserName().substring(0, 24) + "..."  : user.getUserName());
			txtIsSuperFan.setVisibility(View.VISIBLE);
			txtIsSuperFan.setText(" likes this");
			txtIsSuperFan.setTextColor(gray);
		} else {
			txtUserNameBlockList.setText(user.getUserName());
			// Both branches set the label's visibility, so a recycled row never keeps the other
			// mode's label. GONE also frees the label's space.
			txtIsSuperFan.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Rows that are already on screen keep their old mode until the list redraws them.
	 */
	public void setIsLikelist(boolean isLikelist) {
		this.isLikeList = isLikelist;
	}

}
