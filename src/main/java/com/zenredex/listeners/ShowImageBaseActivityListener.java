/*
 * Drives the image viewer by reading and changing fields of the shared ShowImageBaseActivity:
 * button taps, pager page changes, taps and double taps on the pager, and flings. Every action
 * works on activity.tempImage, the image at index activity.count, so onPageSelected must move
 * count before setValues runs. A vote is applied locally first: the image's voted and total_votes
 * strings are updated, written back into imageList and reflected in the buttons. The vote is then
 * sent through WebServiceSocket.fetch with request code 25. Voting and favoriting need a signed-in
 * user; otherwise the sign-up screen opens.
 */
package com.zenredex.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.zenredex.activities.CommentsActivity;
import com.zenredex.activities.MyProfileActivity;
import com.zenredex.activities.ReportImageActivity;
import com.zenredex.activities.ShowImageBaseActivity;
import com.zenredex.activities.SignupActivity;
import com.zenredex.util.Common;
import com.zenredex.util.EventBusEvents;
import com.zenredex.util.MyApplication;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.widgets.HackyViewPager;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.sphinx.lolpics.R;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShowImageBaseActivityListener implements View.OnClickListener,
		ViewPager.OnPageChangeListener, HackyViewPager.HackyViewPagerListener,
		GestureDetector.OnGestureListener {

	public ShowImageBaseActivity activity;

	public ShowImageBaseActivityListener(ShowImageBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.content_vote_btn:
		case R.id.content_vote_up:

			voteUpClicked();

			break;

		case R.id.content_vote_down:
			// A down-vote toggles against the current vote. From 0 the total drops by 1, from 1 by
			// 2 (total 10 becomes 8), and from -1 the vote clears and the total rises by 1. A
			// missing vote or total, or the text "null", counts as 0.
			if (Common.getCurrentUser(activity) != null) {

				int vote = 0;
				long tempTotalVotes = 0;

				if (activity.tempImage.getVoted() != null
						&& !activity.tempImage.getVoted().equalsIgnoreCase(
								"null")) {
					vote = Integer.parseInt(activity.tempImage.getVoted());
				}

				if (activity.tempImage.getTotal_votes() != null
						&& !activity.tempImage.getTotal_votes()
								.equalsIgnoreCase("null")) {
					tempTotalVotes = Long.parseLong(activity.tempImage
							.getTotal_votes());
				}

				// A stored vote other than -1, 0 or 1 matches no case, so both values are kept and
				// still sent.
				switch (vote) {
				case 0:
					tempTotalVotes -= 1;
					vote = -1;
					break;

				case 1:
					tempTotalVotes -= 2;
					vote = -1;
					break;

				case -1:
					tempTotalVotes += 1;
					vote = 0;
					break;

				}

				activity.tempImage.setTotal_votes("" + tempTotalVotes);
				activity.tempImage.setVoted("" + vote);
				// The edited image is put back at index count, so the list and the shown image
				// stay in step.
				activity.imageList.set(activity.count, activity.tempImage);
				activity.setVoteButtonsState(true);

				WebServiceSocket socket = new WebServiceSocket();

				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				// The request carries the picture id, the user id, the new vote and the stored
				// token (empty if none). It also asks for no pictures back.
				list.add(new BasicNameValuePair("pictureid", activity.tempImage
						.getId()));

				if (Common.getCurrentUser(activity)!=null) {
					list.add(new BasicNameValuePair("user_id", Common
							.getCurrentUser(activity).getUserId()));
				} else {
					list.add(new BasicNameValuePair("user_id", ""));
				}

				list.add(new BasicNameValuePair("vote", vote + ""));
				list.add(new BasicNameValuePair("token", activity.prefs
						.getString("token", "")));
				list.add(new BasicNameValuePair("loadPictures", "NO"));
				list.add(new BasicNameValuePair("limit", "25"));
				socket.fetch(25, list, activity);

			} else {
				Intent intent = new Intent(activity, SignupActivity.class);
				activity.startActivity(intent);
			}
			break;

		case R.id.content_comment_btn:
			// Comments, sharing, downloading and reporting check connectivity first and only show
			// an alert when offline.
			if (!Common.isOnline(activity.getApplicationContext())) {
				Common.showAlert(
						activity,
						activity.getString(R.string.app_name),
						activity.getString(R.string.make_sure_you_are_connected_to_internet));
			} else {
				Intent intent = new Intent(activity, CommentsActivity.class);
				intent.putExtra("image_id", activity.tempImage.getId());
				activity.startActivity(intent);
			}

			break;

		case R.id.content_favorite_btn:
			if (Common.getCurrentUser(activity) != null) {
				activity.new FavoriteUnFavorite().execute();
			} else {
				Intent intent = new Intent(activity, SignupActivity.class);
				activity.startActivity(intent);
			}
			break;

		case R.id.content_info_user_pic:
		case R.id.content_info_by:
		case R.id.actionbar_user_info: {

				// Any exception while opening the uploader's profile is printed and dropped, so a
				// bad tap leaves the viewer open.
				try {
					Intent intent = new Intent(activity, MyProfileActivity.class);
					intent.putExtra("user_id", activity.tempImage.getUserid());
					activity.startActivity(intent);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
			break;

		case R.id.content_share_btn:
			if (!Common.isOnline(activity.getApplicationContext())) {
				Common.showAlert(
						activity,
						activity.getString(R.string.app_name),
						activity.getString(R.string.make_sure_you_are_connected_to_internet));
			} else {

				// The link carries the image id Base64-encoded from its UTF-8 bytes with the DEFAULT
				// flags. For example, id "12" encodes as MTI= plus the line break DEFAULT appends.
				String textToEncode = activity.tempImage.getId();
				try {

					String encodedString = android.util.Base64
							.encodeToString(
									textToEncode.getBytes("UTF-8"), android.util.Base64.DEFAULT);
					// The shared text is the image description, a dash and the link ending in the
					// encoded id. The system chooser lets the user pick the app.
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");

					share.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"LOL Pics");
					share.putExtra(
							android.content.Intent.EXTRA_TEXT,
							activity.tempImage.getDescription()+" - "
									+ "http://pictures.example/v/" + encodedString);
					activity.startActivity(Intent.createChooser(share,
							activity.getString(R.string.share_via)));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;

		case R.id.content_download_btn:
			if (!Common.isOnline(activity.getApplicationContext())) {
				Common.showAlert(
						activity,
						activity.getString(R.string.app_name),
						activity.getString(R.string.make_sure_you_are_connected_to_internet));
			} else {
				activity.downloadToGallery();
			}
			break;

		case R.id.content_info_report:
			if (!Common.isOnline(activity.getApplicationContext())) {
				Common.showAlert(
						activity,
						"LOL Pics",
						activity.getString(R.string.make_sure_you_are_connected_to_internet));
			} else {
				Intent intent = new Intent(activity, ReportImageActivity.class);
				// The report screen receives the signed-in user, the current image and the whole
				// image list, under a fixed title.
				intent.putExtra("user", activity.user);
				intent.putExtra("image", activity.tempImage);
				intent.putExtra("title", "Report Image");
				intent.putParcelableArrayListExtra("arraylist_of_images",
						activity.imageList);
				activity.startActivity(intent);
			}
			break;
		}
	}

	/**
	 * onFling is the only gesture callback with behavior. The others do nothing and return false.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			final float velocityX, final float velocityY) {

		// A fling hides the content info and returns false, so the event is not reported as
		// consumed.
		activity.hideContentInfo();

		return false;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {

		// The position is posted on the default EventBus before count moves, so subscribers learn
		// of the new page before setValues updates the screen.
		EventBusEvents.ContentViewShownImage event = new EventBusEvents.ContentViewShownImage(
				position);
		EventBus.getDefault().post(event);

		activity.count = position;
		activity.setValues(activity.count);

	}


	@Override
	public void didTapViewPager() {

		// A tap toggles the buttons and action bar. Hiding drops the action bar at once, fades the
		// buttons over 300 ms and sets them GONE when the fade ends. Showing sets them VISIBLE
		// first, so the fade-in can be seen.
		if (activity.generalButtons.getVisibility() == View.VISIBLE) {
			activity.getSupportActionBar().hide();
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

			fadeOut.setDuration(300);
			fadeOut.setRepeatCount(0);

			activity.generalButtons.startAnimation(fadeOut);

			fadeOut.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					activity.generalButtons.setVisibility(View.GONE);

				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});

		} else {
			activity.generalButtons.setVisibility(View.VISIBLE);
			activity.getSupportActionBar().show();
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

			fadeIn.setDuration(300);
			fadeIn.setRepeatCount(0);

			activity.generalButtons.startAnimation(fadeIn);

			fadeIn.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});

		}

	}

	@Override
	public void didDoubleTapViewPager() {

		SharedPreferences prefs = activity.prefs;

		// The key is read as spelled, with a default of true, so only the first double tap reaches
		// this branch.
		boolean firstDoubleTap = prefs.getBoolean("firsDoubleTap", true);

		if (firstDoubleTap) {
			// The flag is written before the dialog shows. Later double taps then vote straight
			// away, even if this dialog is dismissed without an answer.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("firsDoubleTap", false);
			editor.apply();

			AlertDialog alertDialog = new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.lol_pics))
					.setMessage(
							"Would you like to automatically be taken to the next content after double clicking to like?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Both answers store prefAutoNext in the default shared preferences
							// and then cast the up-vote the double tap asked for.
							SharedPreferences.Editor editor = PreferenceManager
									.getDefaultSharedPreferences(activity)
									.edit();
							editor.putBoolean("prefAutoNext", true);
							editor.apply();

							voteUpClicked();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = PreferenceManager
									.getDefaultSharedPreferences(activity)
									.edit();
							editor.putBoolean("prefAutoNext", false);
							editor.apply();

							voteUpClicked();
						}
					}).create();
			alertDialog.show();
		} else {

			voteUpClicked();

		}

	}

	/**
	 * Toggles an up-vote. From 0 the vote becomes 1 and the total rises by 1. From 1 it clears and
	 * the total drops by 1. From -1 the total rises by 2, so -1 with a total of 5 gives 1 with 7.
	 * A missing value or the text "null" counts as 0. On success the vote is stored, shown and
	 * sent like a down-vote.
	 */
	public void voteUpClicked() {


		if (Common.getCurrentUser(activity) != null) {

			long tempTotalVotes = 0;

			int vote = 0;

			if (activity.tempImage.getVoted() != null
					&& !activity.tempImage.getVoted().equalsIgnoreCase("null")) {
				vote = Integer.parseInt(activity.tempImage.getVoted());
			}

			if (activity.tempImage.getTotal_votes() != null
					&& !activity.tempImage.getTotal_votes().equalsIgnoreCase(
							"null")) {
				tempTotalVotes = Long.parseLong(activity.tempImage
						.getTotal_votes());
			}

			switch (vote) {
			case 0:
				tempTotalVotes += 1;
				vote = 1;
				break;

			case 1:
				tempTotalVotes -= 1;
				vote = 0;
				break;

			case -1:
				tempTotalVotes += 2;
				vote = 1;
				break;
			}

			// The overlay animation plays only when the result is an up-vote, not when a vote is
			// withdrawn.
			if (vote == 1) {

				// Reset the overlay's vertical position
				ObjectAnimator
						.ofFloat(activity.overlayImageView, "translationY",
								new float[] { 0, 0 }).start();

				// Make it invisible
				MyApplication.setAlphaOnView(activity.overlayImageView, 0);

				// In 200ms, fade in and scale up
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(
						activity.overlayImageView, "alpha", 0f, 1f);
				ObjectAnimator fadeInScaleX = ObjectAnimator.ofFloat(
						activity.overlayImageView, "scaleX", 0.5f, 1f);
				ObjectAnimator fadeInScaleY = ObjectAnimator.ofFloat(
						activity.overlayImageView, "scaleY", 0.5f, 1f);
				AnimatorSet fadeInSet = new AnimatorSet();
				fadeInSet.playTogether(fadeIn, fadeInScaleX, fadeInScaleY);
				// The overlay grows from half size to full while fading in over 200 ms. When that
				// ends, the fade-out set takes over.
				fadeInSet.setDuration(200).start();

				fadeInSet.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {}

					@Override
					public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

						AnimatorSet fadeOutSet;

						// Make it invisible
						MyApplication.setAlphaOnView(
								activity.overlayImageView, 0);

						// In 200ms, fade out and scale up

						ObjectAnimator fadeOut = ObjectAnimator
								.ofFloat(activity.overlayImageView, "alpha",
										1f, 0f);

						ObjectAnimator fadeOutScaleX = ObjectAnimator
								.ofFloat(activity.overlayImageView, "scaleX",
										1f, 1.5f);

						ObjectAnimator fadeOutScaleY = ObjectAnimator
								.ofFloat(activity.overlayImageView, "scaleY",
										1f, 1.5f);

						fadeOutSet = new AnimatorSet();

						fadeOutSet.playTogether(fadeOutScaleX, fadeOutScaleY,
								fadeOut);

						// The overlay grows from full size to 1.5 times while fading out over 200
						// ms, so the whole effect lasts about 400 ms.
						fadeOutSet.setDuration(200).start();

					}

					@Override
					public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {}

					@Override
					public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {}
				});

			}

			// Totals and votes are kept as strings on the image, so the new numbers are written
			// back as text.
			activity.tempImage.setTotal_votes("" + tempTotalVotes);
			activity.tempImage.setVoted("" + vote);

			activity.imageList.set(activity.count, activity.tempImage);
			activity.setVoteButtonsState(true);

			WebServiceSocket socket = new WebServiceSocket();

			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();

			list.add(new BasicNameValuePair("pictureid", activity.tempImage
					.getId()));

			if (Common.getCurrentUser(activity) != null) {
				list.add(new BasicNameValuePair("user_id", Common
						.getCurrentUser(activity).getUserId()));
			} else {
				list.add(new BasicNameValuePair("user_id", ""));
			}

			list.add(new BasicNameValuePair("vote", vote + ""));
			list.add(new BasicNameValuePair("token", activity.prefs.getString(
					"token", "")));
			list.add(new BasicNameValuePair("loadPictures", "NO"));
			list.add(new BasicNameValuePair("limit", "25"));
			socket.fetch(25, list, activity);

		} else {
			Intent intent = new Intent(activity, SignupActivity.class);
			activity.startActivity(intent);
		}
	}

}
