/*
 * Lists a user's Image items on the profile page, with the same trailing loader row as the feed
 * when hasMore is set. listType decides the title text: "comment" lists show the comment and other
 * types show the description. Only "uploadedImages" lists update the featured banner. Rows use a
 * cached ViewHolder, and most holder views are null-checked, so the layout may omit them. Callers
 * can replace the list with setImageList and read the list and its type back.
 */
package com.zenredex.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenredex.util.Common;
import com.zenredex.util.Image;
import com.zenredex.util.Log;
import com.zenredex.widgets.MagicTextView;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ProfileActivityAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<Image> listArray;
	public boolean hasMore;
	/**
	 * Compared ignoring case in getView, so it must be non-null there, although getImageListType
	 * maps null to "".
	 */
	private String listType;
	protected boolean success = false;
	
	/**
	 * context must be an Activity, because getView casts it to reach the layout inflater.
	 */
	public ProfileActivityAdapter(Context context, int xml_view_id,
			ArrayList<Image> data, String listType, AdapterView.OnItemClickListener l, boolean imagesByUser, boolean hasMore) {
		
		this.context = context;
		this.listArray = data;
		this.hasMore = hasMore;
		this.listType = listType;
	}

	@Override
	public int getCount() {
		int count = 0;
		
		// An empty list gives 0 rows even when hasMore is set. With 4 images and hasMore set there
		// are 5 rows, and row 4 is the loader.
		if (listArray.size() > 0) {
			if (hasMore) {
				count = listArray.size() + 1;
			} else {
				count = listArray.size();
			}
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Valid only for positions below listArray.size(). The loader row has no Image.
		return listArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class ViewHolder {
		public MagicTextView imageName;
		public MagicTextView timeAgo;
		public TextView category;
		public TextView like;
		public TextView downloads;
		public TextView comments;
		public ImageView img, featured_banner;
		public  RelativeLayout countsRelativeLayout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The loader view is returned untagged, so the reuse check below won't treat it as an
		// image row.
		if (position == listArray.size() && hasMore) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.infinite_list_loader_view, null);
			return convertView;
		}
		
		ViewHolder holder = null;
		if(convertView != null && convertView.getTag() != null){
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_profile_list, null);
			convertView.setMinimumHeight((int)Common.dipToPixel(context, 90));
			holder = new ViewHolder();
			holder.imageName = (MagicTextView) convertView.findViewById(R.id.txtimageNameMainPage);
			holder.timeAgo = (MagicTextView) convertView.findViewById(R.id.txtDurationMainPage);
			holder.category = (TextView) convertView.findViewById(R.id.txtCategoryMainPage);
			holder.countsRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.counts_relativelayout);
			holder.like = (TextView) convertView.findViewById(R.id.txtLikeMainPage);
			holder.downloads = (TextView) convertView.findViewById(R.id.txtdownloadsMainPage);
			holder.comments = (TextView) convertView.findViewById(R.id.txtCommentsMainPage);
			holder.img = (ImageView) convertView.findViewById(R.id.imgMainPage);
			holder.featured_banner = (ImageView) convertView.findViewById(R.id.featured_banner);
			convertView.setTag(holder);
		}
		
		Image image = listArray.get(position);
		
		// The banner is shown when appearmainapp is non-empty and publishonprofile is "N", and
		// hidden otherwise, so a recycled row loses it. listType must be non-null here.
		if(holder.featured_banner != null) {
			// For any other list type this block does nothing, and the banner keeps whatever
			// visibility it already had.
			if(listType.equalsIgnoreCase("uploadedImages")) {
				
				// Traced: appearmainapp "1" with publishonprofile "N" shows the banner. With
				// publishonprofile empty, the outer test passes but the inner one fails, so the
				// banner is hidden. With "Y", the outer test fails and the banner is hidden.
				if(!TextUtils.isEmpty(image.getAppearmainapp()) && (TextUtils.isEmpty(image.getPublishonprofile()) || !image.getPublishonprofile().equalsIgnoreCase("Y"))) {
					if(!TextUtils.isEmpty(image.getPublishonprofile()) && image.getPublishonprofile().equalsIgnoreCase("N")) {
						holder.featured_banner.setVisibility(View.VISIBLE);
					} else {
						holder.featured_banner.setVisibility(View.GONE);
					}
				} else {
					holder.featured_banner.setVisibility(View.GONE);
				}
			}
		}
		
		// Comment lists reuse the title field for the comment text.
		if(!listType.equalsIgnoreCase("comment")) {
			if(holder.imageName != null) {
				holder.imageName.setText(image.getDescription());
			}
		} else {
			if(holder.imageName != null) {
				holder.imageName.setText(image.getComment());
			}
		}
		
		if(holder.timeAgo != null) {
			holder.timeAgo.setVisibility(View.VISIBLE);
			// The time string is shown as given, with no conversion from seconds.
			holder.timeAgo.setText(image.getTimeago());
		}
		// Visibility is reset first so a recycled row hidden for an empty category shows again.
		holder.category.setVisibility(View.VISIBLE);
		if(holder.category != null) {
			if(TextUtils.isEmpty(image.getCategoryName())) {
				holder.category.setVisibility(View.INVISIBLE);
			} else {
				holder.category.setText(image.getCategoryName());
				Log.v("#######Cat name is::", image.getCategoryName());
			}
		}
		
		
		// Reset first, because a recycled row may still be GONE from an earlier image.
		holder.countsRelativeLayout.setVisibility(View.VISIBLE);
		// Counts show only when the comment, download and total vote strings are all non-empty.
		// Likes come from getTotal_votes, and each shown value must parse as an int.
		if (TextUtils.isEmpty(image.getNumberofcomment()) || TextUtils.isEmpty(image.getNumberofdownload())
				|| TextUtils.isEmpty(image.getTotal_votes())) {
			holder.countsRelativeLayout.setVisibility(View.GONE);
		} else {
			if(holder.like != null) {
				String numvotes = image.getTotal_votes();
				holder.like.setText(Common.formatNumber(Integer.parseInt(numvotes)));
			}
			
			if(holder.downloads != null) {
				String dnload = image.getNumberofdownload();
				holder.downloads.setText(Common.formatNumber(Integer.parseInt(dnload)));
			}
			
			if(holder.comments != null) {
				String comment = image.getNumberofcomment();
				holder.comments.setText(Common.formatNumber(Integer.parseInt(comment)));
			}
		}
		
		if(holder.img != null) {
			try {
				// The whole image URL is URL-encoded as UTF-8, so "a/b.jpg" becomes "a%2Fb.jpg".
				// If loading fails, the no_image drawable is shown.
				Picasso.with(context).load(Common.THUMB_IMAGE_ADDRESS+URLEncoder.encode(image.getImageurl(), "UTF-8")).error(R.drawable.no_image).into(holder.img);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
	
	/**
	 * notifyDataSetChanged makes the list recount rows and rebind them from the new list.
	 */
	public void setImageList(ArrayList<Image> listArray) {
		this.listArray = listArray;
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's own list, so caller changes appear after the next redraw.
	 */
	public ArrayList<Image> getArraylistAttachedToAdapter() {
		return listArray;
	}
	
	public String getImageListType() {
		return listType == null ? "" : listType;
	}
}
