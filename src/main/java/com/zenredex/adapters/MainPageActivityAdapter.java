/*
 * Shows a feed of Image items as rows. When hasMore is set, a loading row is added after the last
 * image. getCount adds that row only if the list is non-empty, and getView inflates a fresh loader
 * layout for it. Other rows are bound through a cached ViewHolder with the description, the time
 * since posting, the category, three counts and a Picasso thumbnail. setImageList swaps in a new
 * list and redraws.
 */
package com.zenredex.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenredex.util.Common;
import com.zenredex.util.Image;
import com.zenredex.util.Log;
import com.zenredex.util.TimeAgo;
import com.zenredex.widgets.MagicTextView;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MainPageActivityAdapter extends BaseAdapter{

	private static final String TAG = "CustomeMainPageList";
	private Context context;
	private ArrayList<Image> listArray;
	private boolean imagesByUser = false;
	/**
	 * Public, so callers flip it directly. getCount and getView read it, and the row count changes
	 * only once the list redraws.
	 */
	public boolean hasMore = false;
	
	/**
	 * context must be an Activity, because getView casts it to reach the layout inflater.
	 */
	public MainPageActivityAdapter(Context context, int xml_view_id,
			ArrayList<Image> data, boolean hasMore) {
		this.context = context;
		this.listArray = data;
		this.hasMore = hasMore;
	}

	@Override
	public int getCount() {
		int count = 0;
		
		// An empty list gives 0 rows even when hasMore is set, so the loader never appears alone.
		// With 10 images and hasMore set there are 11 rows, and row 10 is the loader.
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
		public ImageView img;
		public RelativeLayout countsRelativeLayout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The loader view gets no tag, so if it is recycled, the tag check below inflates a real
		// image row instead of reusing it.
		if (position == listArray.size() && hasMore) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.infinite_list_loader_view, null);
			return convertView;
		}
		
		ViewHolder holder = null;
		if(convertView != null && convertView.getTag() != null){
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_main_list, null);
			// The minimum row height is 90dp, converted to pixels by Common.dipToPixel.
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
			convertView.setTag(holder);
		}
		
		final Image image = listArray.get(position);
		holder.imageName.setText(image.getDescription());
		
		holder.timeAgo.setVisibility(View.VISIBLE);
		// getTimeago holds seconds, and TimeAgo takes milliseconds, so "120" becomes 120000. A
		// value that isn't a number is shown as the raw string instead.
		TimeAgo timeago = new TimeAgo(context);
		try {
			String time = timeago.timeAgo(Long.parseLong(image.getTimeago())*1000);
			holder.timeAgo.setText(time);
		} catch (NumberFormatException e) {
			holder.timeAgo.setText(image.getTimeago());
		}
		// Visibility is reset before the check, so a row that a recycled binding hid is shown
		// again. INVISIBLE keeps the category's space in the layout.
		holder.category.setVisibility(View.VISIBLE);
		if(TextUtils.isEmpty(image.getCategoryName())) {
			holder.category.setVisibility(View.INVISIBLE);
		} else {
			holder.category.setText(image.getCategoryName());
		}
		
		// Reset first, because a recycled row may still carry GONE from an earlier image.
		holder.countsRelativeLayout.setVisibility(View.VISIBLE);
		// Counts show only when the comment, download and total vote strings are all non-empty.
		// The likes come from getTotal_votes. Every shown count must parse as an int, or parseInt
		// throws.
		if (TextUtils.isEmpty(image.getNumberofcomment()) || TextUtils.isEmpty(image.getNumberofdownload())
				|| TextUtils.isEmpty(image.getTotal_votes())) {
			holder.countsRelativeLayout.setVisibility(View.GONE);
		} else {
			String numvotes = image.getTotal_votes();
			holder.like.setText(Common.formatNumber(Integer.parseInt(numvotes)));
			
			String dnload = image.getNumberofdownload();
			holder.downloads.setText(Common.formatNumber(Integer.parseInt(dnload)));
			
			String comment = image.getNumberofcomment();
			holder.comments.setText(Common.formatNumber(Integer.parseInt(comment)));
		}
		Log.d("LOLPics", "Loading Image: " + Common.THUMB_IMAGE_ADDRESS + image.getImageurl());
		// The image URL is appended without URL encoding. If loading fails, the no_image drawable
		// is shown.
		Picasso.with(context).load(Common.THUMB_IMAGE_ADDRESS+image.getImageurl()).error(R.drawable.no_image).into(holder.img);
		Log.i(TAG, "getView finished.");
		return convertView;
	}
	
	/**
	 * The method is synchronized on the adapter. notifyDataSetChanged makes the list call getCount
	 * and getView again on the new list.
	 */
	public synchronized void setImageList(ArrayList<Image> listArray) {
		this.listArray = listArray;
		notifyDataSetChanged();
	}
}
