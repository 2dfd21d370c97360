/*
 * Shows a list of comments that expands to show their replies. All data comes from the owning
 * CommentsActivity: its comments array and its subComments map, which is keyed by each comment's
 * "p_id". getGroupCount and getChildrenCount set the list's size. getGroupView fills a top-level
 * comment row. getChildView fills one of three rows: a reply, a load-more row that opens the
 * thread in a new CommentsActivity, or a loading row that asks the activity to loadData the
 * missing replies. A vote tap at either level sends a request through WebServiceSocket, then
 * updates the in-memory JSON and the row itself.
 */
package com.zenredex.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenredex.activities.CommentsActivity;
import com.zenredex.activities.MyProfileActivity;
import com.zenredex.activities.SignupActivity;
import com.zenredex.util.Common;
import com.zenredex.util.PicassoRoundImageView;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getChild, getGroup and their ids return null or 0. Every row is built by position straight from
 * the activity's JSON, so nothing here keeps a separate copy of the data.
 */
public class CommentsActivityAdapter extends BaseExpandableListAdapter {

	/**
	 * Source of all row data. Its comments, subComments, image_id and loadData are read or called
	 * by position on every bind and every tap.
	 */
	public CommentsActivity activity;

	/**
	 * Read once when the adapter is built. Vote requests add "user_id" only when this is non-null,
	 * while each tap's sign-in check reads the current user afresh.
	 */
	public User user;

	public SharedPreferences prefs;

	public CommentsActivityAdapter(CommentsActivity activity) {
		this.activity = activity;

		user = Common.getCurrentUser(activity);

		// The "token" stored here is sent with every vote request, as an empty string when absent.
		prefs = activity.getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return 0;
	}

	/**
	 * Chooses the child row from what the activity holds for this group. With n replies loaded,
	 * positions 0 to n-1 are replies and position n is the load-more row. With none loaded but a
	 * positive "num_of_comments", it starts a load and shows a loading row. A group with no
	 * replies, or any JSON or parse failure, ends in null.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) activity
				.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
		try {

			final JSONObject currentComment = activity.comments
					.getJSONObject(groupPosition);
			JSONArray tempSubComments = activity.subComments
					.get(currentComment.getString("p_id"));

			// A group with no map entry counts as zero, which sends it to the loading branch
			// further down.
			int numOfSubReplies = tempSubComments == null ? 0 : tempSubComments
					.length();

			if (numOfSubReplies > 0) {
				// The extra last child opens the full reply thread
				if (childPosition == numOfSubReplies) {

					View v = vi.inflate(R.layout.comments_activity_item_loading,
							null);

					// The loading layout is reused for this row, so its progress bar is hidden and
					// its load-more control is shown.
					v.findViewById(R.id.sub_loadmore).setVisibility(View.VISIBLE);
					v.findViewById(R.id.sub_progressBar).setVisibility(View.GONE);

					v.findViewById(R.id.sub_loadmore).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									try {

										// The new CommentsActivity receives the parent comment's
										// id, poster and text, plus the same image_id as this
										// screen.
										Intent intent = new Intent(
												activity, CommentsActivity.class);

										intent.putExtra("parent_id", currentComment
												.getString("p_id"));
										intent.putExtra("image_id", activity.image_id);
										intent.putExtra("parent_poster",
												currentComment.getString("username"));
										intent.putExtra("parent_comment",
												currentComment.getString("comment"));

										activity.startActivity(intent);
									} catch (Exception e) {

									}
								}
							});

					return v;
				}

				SubViewHolder holder;

				// A recycled view with no tag is inflated afresh. This covers the load-more and
				// loading rows, which never set one.
				if (convertView == null || convertView.getTag() == null) {
					convertView = vi.inflate(R.layout.comments_activity_subitem,
							null);

					holder = new SubViewHolder();
					holder.comment_poster_pic = (ImageView) convertView
							.findViewById(R.id.comment_user_pic);
					holder.comment_poster = (TextView) convertView
							.findViewById(R.id.comment_user_name);
					holder.comment_comment = (TextView) convertView
							.findViewById(R.id.comment_text);
					holder.comment_vote_value = (TextView) convertView
							.findViewById(R.id.comment_vote_value);
					holder.comment_posted_date = (TextView) convertView
							.findViewById(R.id.comment_posted_on);
					holder.comment_vote_up = (ImageView) convertView
							.findViewById(R.id.comment_vote_up);
					holder.comment_vote_down = (ImageView) convertView
							.findViewById(R.id.comment_vote_down);
					holder.comment_separator = (LinearLayout) convertView
							.findViewById(R.id.separator);

					convertView.setTag(holder);
				} else {
					holder = (SubViewHolder) convertView.getTag();
				}

				try {

					JSONObject comment = tempSubComments
							.getJSONObject(childPosition);

					// Kept as finals for the listeners. "id" is the poster's user id and goes to
					// the profile screen.
					final String comment_id = comment.getString("p_id");
					final String user_id = comment.getString("id");

					// The separator shows only when this reply is the group's final child. When a
					// load-more row follows, the separator stays hidden.
					if (isLastChild) {
						holder.comment_separator.setVisibility(View.VISIBLE);
					} else {
						holder.comment_separator.setVisibility(View.GONE);
					}

					// A bare file name is URL-encoded before it is joined to the base URL, so "my
					// pic.jpg" becomes "my+pic.jpg". A value holding "/" is appended as is. A
					// failed load shows the add-user drawable.
					Picasso
							.with(activity)
							.load(Common.URL_IMAGE_LIST
									+ (comment.getString("imageurl").contains(
											"/") ? comment.getString("imageurl")
											: URLEncoder.encode(comment
													.getString("imageurl"),
													"UTF-8")))
							.error(R.drawable.adduser)
							.transform(new PicassoRoundImageView())
							.placeholder(R.drawable.grey_picture_placeholder)
							.into(holder.comment_poster_pic);

					holder.comment_poster.setText(comment.getString("username"));

					// The first pass turns entities into text that may still hold tags. The second
					// renders and drops those tags. For example, "&lt;b&gt;hi&lt;/b&gt;" becomes
					// "<b>hi</b>", then "hi".
					holder.comment_comment.setText(Html.fromHtml(
							Html.fromHtml(comment.getString("comment"))
									.toString()).toString().trim());

					holder.comment_posted_date.setText(comment
							.getString("date_created"));

					// A null "votes" counts as 0. A non-numeric value throws, the inner catch
					// swallows it, and the method returns null.
					int votes = !comment.isNull("votes") ? Integer
							.parseInt(comment.getString("votes")) : 0;

					// Only counts below -10 hide the text, so -11 is replaced and -10 still shows.
					// The count itself is still displayed.
					if (votes < -10)
						holder.comment_comment.setText(Html
								.fromHtml("<i>This comment has been buried</i>"));

					holder.comment_vote_value.setText(votes + "");

					// Both arrows are reset first because a recycled holder may still show a
					// highlighted arrow from an earlier row.
					holder.comment_vote_down
							.setImageResource(R.drawable.comment_vote_down_n);
					holder.comment_vote_up
							.setImageResource(R.drawable.comment_vote_up_n);

					// "vote_status" of "1" highlights up and "-1" highlights down. Any other value
					// leaves both arrows normal.
					if (comment.getString("vote_status").equalsIgnoreCase("1")) {
						holder.comment_vote_up
								.setImageResource(R.drawable.comment_vote_up_h);
					} else if (comment.getString("vote_status").equalsIgnoreCase(
							"-1")) {
						holder.comment_vote_down
								.setImageResource(R.drawable.comment_vote_down_h);
					}

					holder.comment_poster.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent(activity,
									MyProfileActivity.class);
							intent.putExtra("user_id", user_id);
							activity.startActivity(intent);
						}
					});

					holder.comment_poster_pic
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent(activity,
											MyProfileActivity.class);
									intent.putExtra("user_id", user_id);
									activity.startActivity(intent);
								}
							});

					// A final copy of the holder, so the listeners can update this row's views
					// when tapped.
					final SubViewHolder holder_tmp = holder;

					holder.comment_vote_up
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									try {

										// A user who is not signed in is sent to sign-up, and
										// nothing is sent or changed.
										if (Common.getCurrentUser(activity) == null) {
											Intent signup = new Intent(activity,
													SignupActivity.class);
											activity.startActivity(signup);
										} else {

											// The reply is read again from the activity's map at
											// tap time, not taken from the bound object. This lets
											// a second tap see the status the first tap wrote
											// back.
											JSONObject subcomment = activity.subComments
													.get(currentComment
															.getString("p_id"))
													.getJSONObject(childPosition);

											int votes = !subcomment
													.isNull("votes") ? Integer
													.parseInt(subcomment
															.getString("votes"))
													: 0;

											WebServiceSocket service = new WebServiceSocket();

											ArrayList<NameValuePair> args = new ArrayList<NameValuePair>(
													2);

											args.add(new BasicNameValuePair(
													"comment_id", comment_id));

											if (user != null)
												args.add(new BasicNameValuePair(
														"user_id", user.getUserId()));

											args.add(new BasicNameValuePair("token",
													prefs.getString("token", "")));

											// Tapping up on an upvote withdraws it with "0", as the
											// comment rows do.
											args.add(new BasicNameValuePair("vote", subcomment
													.getString("vote_status").equalsIgnoreCase("1") ? "0" : "1"));

											service.fetch(15, args, activity);

											// Both arrows are reset. The branch below then
											// highlights up only when the new status is "1".
											holder_tmp.comment_vote_down
													.setImageResource(R.drawable.comment_vote_down_n);
											holder_tmp.comment_vote_up
													.setImageResource(R.drawable.comment_vote_up_n);

											// Update the local vote count to match the new vote
											if (subcomment.getString("vote_status")
													.equalsIgnoreCase("1")) {
												// Withdrawing an upvote: 5 becomes 4 and the status
												// becomes "0".
												votes -= 1;
												holder_tmp.comment_vote_value
														.setText(votes + "");

												subcomment.put("vote_status", "0");
											} else if (subcomment.getString(
													"vote_status").equalsIgnoreCase(
													"-1")) {
												// Switching from a downvote moves two points, for
												// example 3 becomes 5.
												votes += 2;
												holder_tmp.comment_vote_value
														.setText(votes + "");

												subcomment.put("vote_status", "1");

												holder_tmp.comment_vote_up
														.setImageResource(R.drawable.comment_vote_up_h);
											} else {
												// With no earlier vote, 3 becomes 4.
												votes += 1;
												holder_tmp.comment_vote_value
														.setText(votes + "");

												subcomment.put("vote_status", "1");

												holder_tmp.comment_vote_up
														.setImageResource(R.drawable.comment_vote_up_h);
											}

											// The count is stored as a number and the reply is put
											// back at its index, so the next bind shows the new
											// state.
											subcomment.put("votes", votes);

											activity.subComments.get(
													currentComment
															.getString("p_id"))
													.put(childPosition, subcomment);
										}

									} catch (Exception e) {

									}
								}
							});

					holder.comment_vote_down
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									try {

										if (Common.getCurrentUser(activity) == null) {
											Intent signup = new Intent(activity,
													SignupActivity.class);
											activity.startActivity(signup);
										} else {

											JSONObject subcomment = activity.subComments
													.get(currentComment
															.getString("p_id"))
													.getJSONObject(childPosition);

											int votes = !subcomment
													.isNull("votes") ? Integer
													.parseInt(subcomment
															.getString("votes"))
													: 0;

											WebServiceSocket service = new WebServiceSocket();

											ArrayList<NameValuePair> args = new ArrayList<NameValuePair>(
													2);
											args.add(new BasicNameValuePair(
													"comment_id", comment_id));

											if (user != null)
												args.add(new BasicNameValuePair(
														"user_id", user.getUserId()));

											args.add(new BasicNameValuePair("token",
													prefs.getString("token", "")));
											// Tapping down on an existing downvote sends "0" to
											// withdraw it. Any other status sends "-1".
											args.add(new BasicNameValuePair("vote", subcomment
													.getString("vote_status").equalsIgnoreCase("-1") ? "0" : "-1"));

											service.fetch(15, args, activity);

											holder_tmp.comment_vote_down
													.setImageResource(R.drawable.comment_vote_down_n);
											holder_tmp.comment_vote_up
													.setImageResource(R.drawable.comment_vote_up_n);

											if (subcomment.getString("vote_status")
													.equalsIgnoreCase("1")) {
												// Switching from an upvote: 5 becomes 3 and the
												// status becomes "-1".
												votes -= 2;
												holder_tmp.comment_vote_value
														.setText(votes + "");

												subcomment.put("vote_status", "-1");

												holder_tmp.comment_vote_down
														.setImageResource(R.drawable.comment_vote_down_h);
											} else if (subcomment.getString(
													"vote_status").equalsIgnoreCase(
													"-1")) {
												// Withdrawing a downvote: 3 becomes 4 and the status
												// becomes "0".
												votes += 1;
												holder_tmp.comment_vote_value
														.setText(votes + "");

												subcomment.put("vote_status", "0");
											} else {
												// With no earlier vote, 4 becomes 3.
												votes -= 1;
												holder_tmp.comment_vote_value
														.setText(votes + "");

												subcomment.put("vote_status", "-1");

												holder_tmp.comment_vote_down
														.setImageResource(R.drawable.comment_vote_down_h);
											}

											subcomment.put("votes", votes);

											activity.subComments.get(
													currentComment
															.getString("p_id"))
													.put(childPosition, subcomment);

										}

									} catch (Exception e) {

									}
								}
							});

					return convertView;
				} catch (Exception e) {
				}
			}

			// Replies exist but are not loaded yet: request them and show a loading row
			if (numOfSubReplies == 0
					&& Integer.parseInt(currentComment.getString("num_of_comments")) > 0) {
				// Asks for this comment's replies with the flag false. This runs on every bind of
				// this row until the map holds an entry for the comment.
				activity.loadData(false, currentComment.getString("p_id"));

				convertView = vi.inflate(R.layout.comments_activity_item_loading,
						null);

				return convertView;
			}

		} catch (Exception e2) {

		}

		// Reached when the group has no replies or when reading its JSON failed.
		return null;
	}

	/**
	 * Must match how getChildView lays out rows. Loaded replies count as their length, plus one
	 * load-more row when "num_of_comments" is above 10, so 10 loaded of 25 gives 11. With nothing
	 * loaded but a positive count, one child is reported for the loading row.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int numOfSubReplies = 0;

		try {
			final JSONObject mainComment = activity.comments
					.getJSONObject(groupPosition);

			JSONArray subComments = activity.subComments.get(mainComment
					.getString("p_id"));

			if (subComments != null) {
				if (Integer.parseInt(mainComment.getString("num_of_comments")) > 10) {
					numOfSubReplies = subComments.length() + 1;
				} else {
					numOfSubReplies = subComments.length();
				}
			}

			if (numOfSubReplies == 0
					&& Integer.parseInt(mainComment.getString("num_of_comments")) > 0)
				numOfSubReplies = 1;

		} catch (Exception e) {
			// On a JSON or number error, the count reached so far is returned. That is 0 if the
			// failure came before the map lookup.
			e.printStackTrace();
		}

		return numOfSubReplies;
	}

	@Override
	public Object getGroup(int groupPosition) {

		return null;
	}

	@Override
	public int getGroupCount() {

		// One group for each entry in the activity's comments array.
		return activity.comments.length();
	}

	@Override
	public long getGroupId(int groupPosition) {

		return 0;
	}

	/**
	 * Fills a top-level comment row from comments[groupPosition]. Returns null if any field read
	 * or parse fails.
	 */
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A view with no tag gets a fresh layout and ViewHolder. Otherwise the tagged holder is
		// reused.
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.comments_activity_item, null);

			holder = new ViewHolder();
			holder.comment_poster_pic = (ImageView) convertView
					.findViewById(R.id.comment_user_pic);
			holder.comment_poster = (TextView) convertView
					.findViewById(R.id.comment_user_name);
			holder.comment_comment = (TextView) convertView
					.findViewById(R.id.comment_text);
			holder.comment_vote_value = (TextView) convertView
					.findViewById(R.id.comment_vote_value);
			holder.comment_posted_date = (TextView) convertView
					.findViewById(R.id.comment_posted_on);
			holder.comment_num_of_replies = (TextView) convertView
					.findViewById(R.id.comment_replies);
			holder.comment_vote_up = (ImageView) convertView
					.findViewById(R.id.comment_vote_up);
			holder.comment_vote_down = (ImageView) convertView
					.findViewById(R.id.comment_vote_down);
			holder.comment_separator = (LinearLayout) convertView
					.findViewById(R.id.separator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			final JSONObject comment = activity.comments
					.getJSONObject(groupPosition);

			final String comment_id = comment.getString("p_id");
			final String user_id = comment.getString("id");

			Picasso
					.with(activity)
					.load(Common.URL_IMAGE_LIST
							+ (comment.getString("imageurl").contains("/") ? comment
									.getString("imageurl") : URLEncoder.encode(
									comment.getString("imageurl"), "UTF-8")))
					.error(R.drawable.adduser)
					.transform(new PicassoRoundImageView())
					.placeholder(R.drawable.grey_picture_placeholder)
					.into(holder.comment_poster_pic);

			// The separator is hidden while the replies show below the comment.
			if (isExpanded) {
				holder.comment_separator.setVisibility(View.GONE);
			} else {
				holder.comment_separator.setVisibility(View.VISIBLE);
			}

			holder.comment_poster.setText(comment.getString("username"));

			// Uses the same two-pass decode as reply text: entities are decoded, then tags are
			// rendered away, then the result is trimmed.
			holder.comment_comment.setText(Html.fromHtml(
					Html.fromHtml(comment.getString("comment")).toString())
					.toString().trim());

			// Only the exact string "1" picks the singular resource. "0", "2" and all other values
			// use the plural one. Both are formatted with the raw count string.
			if (comment.getString("num_of_comments").equalsIgnoreCase("1")) {
				holder.comment_num_of_replies.setText(String.format(
						activity.getResources().getString(R.string.comment_reply),
						comment.getString("num_of_comments")));
			} else {
				holder.comment_num_of_replies
						.setText(String
								.format(activity.getResources().getString(
										R.string.comment_replies), comment
										.getString("num_of_comments")));
			}

			holder.comment_posted_date.setText(comment
					.getString("date_created"));

			// A null "votes" counts as 0. As with replies, a count below -10 replaces the text.
			int votes = !comment.isNull("votes") ? Integer.parseInt(comment
					.getString("votes")) : 0;

			if (votes < -10)
				holder.comment_comment.setText(Html
						.fromHtml("<i>This comment has been buried</i>"));

			holder.comment_vote_value.setText(votes + "");

			// Both arrows are reset before highlighting, because a recycled holder may still show
			// another row's vote.
			holder.comment_vote_down
					.setImageResource(R.drawable.comment_vote_down_n);
			holder.comment_vote_up.setImageResource(R.drawable.comment_vote_up_n);

			if (comment.getString("vote_status").equalsIgnoreCase("1")) {
				holder.comment_vote_up
						.setImageResource(R.drawable.comment_vote_up_h);
			} else if (comment.getString("vote_status")
					.equalsIgnoreCase("-1")) {
				holder.comment_vote_down
						.setImageResource(R.drawable.comment_vote_down_h);
			}

			holder.comment_poster.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(activity, MyProfileActivity.class);
					intent.putExtra("user_id", user_id);
					activity.startActivity(intent);
				}
			});

			holder.comment_poster_pic.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(activity, MyProfileActivity.class);
					intent.putExtra("user_id", user_id);
					activity.startActivity(intent);
				}
			});

			// Tapping the reply count opens the thread in a new CommentsActivity with the same
			// extras as the load-more row.
			holder.comment_num_of_replies.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(activity, CommentsActivity.class);

						intent.putExtra("parent_poster",
								comment.getString("username"));
						intent.putExtra("parent_comment",
								comment.getString("comment"));
						intent.putExtra("parent_id", comment_id);
						intent.putExtra("image_id", activity.image_id);

						activity.startActivity(intent);
					} catch (Exception e) {

					}
				}
			});

			final ViewHolder holder_tmp = holder;

			// Unlike the reply handlers, this one sets the row's arrows and count first, chooses
			// the vote string, sends the request, then writes back to comments and calls
			// notifyDataSetChanged so the list rebinds.
			holder.comment_vote_up.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						if (Common.getCurrentUser(activity) == null) {
							Intent signup = new Intent(activity,
									SignupActivity.class);
							activity.startActivity(signup);
						} else {

							JSONObject comment = activity.comments
									.getJSONObject(groupPosition);

							int votes = !comment.isNull("votes") ? Integer
									.parseInt(comment.getString("votes")) : 0;

							String vote = "";

							// An existing upvote sends "0", and 5 shows as 4. An existing downvote
							// sends "1", and 5 shows as 7. No earlier vote sends "1", and 5 shows
							// as 6.
							if (comment.getString("vote_status").equalsIgnoreCase(
									"1")) {
								holder_tmp.comment_vote_down
										.setImageResource(R.drawable.comment_vote_down_n);
								holder_tmp.comment_vote_up
										.setImageResource(R.drawable.comment_vote_up_n);
								holder_tmp.comment_vote_value
										.setText((votes - 1) + "");

								vote = "0";

							} else if (comment.getString("vote_status")
									.equalsIgnoreCase("-1")) {
								holder_tmp.comment_vote_down
										.setImageResource(R.drawable.comment_vote_down_n);
								holder_tmp.comment_vote_up
										.setImageResource(R.drawable.comment_vote_up_h);
								holder_tmp.comment_vote_value
										.setText((votes + 2) + "");

								vote = "1";
							} else {
								holder_tmp.comment_vote_down
										.setImageResource(R.drawable.comment_vote_down_n);
								holder_tmp.comment_vote_up
										.setImageResource(R.drawable.comment_vote_up_h);
								holder_tmp.comment_vote_value
										.setText((votes + 1) + "");

								vote = "1";
							}

							WebServiceSocket service = new WebServiceSocket();

							ArrayList<NameValuePair> args = new ArrayList<NameValuePair>(
									2);
							args.add(new BasicNameValuePair("comment_id",
									comment_id));

							if (user != null)
								args.add(new BasicNameValuePair("user_id", user
										.getUserId()));

							args.add(new BasicNameValuePair("token", prefs
									.getString("token", "")));
							args.add(new BasicNameValuePair("vote", vote));

							service.fetch(15, args, activity);

							// The "votes" put first is replaced by the displayed text, so the
							// stored count ends as the string the view shows, such as "6".
							comment.put("votes", votes);
							comment.put("vote_status", vote);
							comment.put("votes", holder_tmp.comment_vote_value
									.getText() + "");

							// The object read from comments is put back at its own index before
							// the list is refreshed.
							activity.comments.put(groupPosition, comment);

							notifyDataSetChanged();

						}

					} catch (Exception e) {

					}
				}
			});

			holder.comment_vote_down.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						if (Common.getCurrentUser(activity) == null) {
							Intent signup = new Intent(activity,
									SignupActivity.class);
							activity.startActivity(signup);
						} else {

							JSONObject comment = activity.comments
									.getJSONObject(groupPosition);

							int votes = !comment.isNull("votes") ? Integer
									.parseInt(comment.getString("votes")) : 0;

							// Starts as "-1" and becomes "0" only when the earlier status was
							// "-1". With an earlier upvote, "-1" is sent and the shown count drops
							// by two, for example 5 to 3.
							String vote = "-1";
							if (comment.getString("vote_status").equalsIgnoreCase(
									"-1")) {
								holder_tmp.comment_vote_down
										.setImageResource(R.drawable.comment_vote_down_n);
								holder_tmp.comment_vote_up
										.setImageResource(R.drawable.comment_vote_up_n);
								holder_tmp.comment_vote_value
										.setText((votes + 1) + "");

								vote = "0";
							} else if (comment.getString("vote_status")
									.equalsIgnoreCase("1")) {
								holder_tmp.comment_vote_down
										.setImageResource(R.drawable.comment_vote_down_n);
								holder_tmp.comment_vote_up
										.setImageResource(R.drawable.comment_vote_up_h);
								holder_tmp.comment_vote_value
										.setText((votes - 2) + "");
							} else {
								holder_tmp.comment_vote_down
										.setImageResource(R.drawable.comment_vote_down_n);
								holder_tmp.comment_vote_up
										.setImageResource(R.drawable.comment_vote_up_n);
								// With no earlier vote, the shown count drops by one, for example
								// 4 to 3.
								holder_tmp.comment_vote_value
										.setText((votes - 1) + "");
							}

							WebServiceSocket service = new WebServiceSocket();

							ArrayList<NameValuePair> args = new ArrayList<NameValuePair>(
									2);
							args.add(new BasicNameValuePair("comment_id",
									comment_id));

							if (user != null)
								args.add(new BasicNameValuePair("user_id", user
										.getUserId()));

							args.add(new BasicNameValuePair("token", prefs
									.getString("token", "")));
							args.add(new BasicNameValuePair("vote", vote));

							service.fetch(15, args, activity);

							// As in the up handler, the stored count ends as the displayed text
							// and the status as the vote that was sent.
							comment.put("votes", votes);
							comment.put("vote_status", vote);
							comment.put("votes", holder_tmp.comment_vote_value
									.getText() + "");

							activity.comments.put(groupPosition, comment);

							notifyDataSetChanged();
						}

					} catch (Exception e) {

					}
				}
			});

			// The row is returned with listeners tied to this groupPosition. The next bind
			// replaces them.
			return convertView;
		} catch (Exception e) {
			// Any read or parse failure gives the list null instead of a row.
			return null;
		}
	}

	/**
	 * False because every group and child id is 0 and rows are known only by position.
	 */
	@Override
	public boolean hasStableIds() {

		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		// Every child reports as selectable. Taps are handled by the listeners set during binding.
		return true;
	}

	/**
	 * Holds a group row's views and is stored as the row's tag. It includes the reply-count text,
	 * which reply rows lack.
	 */
	static class ViewHolder {
		public ImageView comment_poster_pic, comment_vote_up,
				comment_vote_down;

		public TextView comment_poster, comment_posted_date,
				comment_num_of_replies, comment_vote_value, comment_comment;

		public LinearLayout comment_separator;
	}

	/**
	 * Holds the same views for reply rows, without the reply-count field, and is stored as the
	 * reply row's tag.
	 */
	static class SubViewHolder {
		public ImageView comment_poster_pic, comment_vote_up,
				comment_vote_down;

		public TextView comment_poster, comment_posted_date,
				comment_vote_value, comment_comment;

		public LinearLayout comment_separator;
	}
}
