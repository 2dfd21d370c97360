/*
 * Shows one image item at full width in a scrolling, zoomable view, and picks the load path from
 * the item's content type. Pictures go through Universal Image Loader into an ImageView, while
 * GIFs are downloaded by the file fetcher and played as a GifDrawable. Both paths hide the
 * progress bar when done, attach a PhotoViewAttacher and call setupView, which sizes the view to
 * the image and then reveals the scroll view. The lifecycle methods keep the fetcher listener and
 * the EventBus registration tied to the fragment's started state, and onEvent plays the GIF only
 * while its page position is shown.
 */
package com.zenredex.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenredex.util.Common;
import com.zenredex.util.EventBusEvents;
import com.zenredex.util.FileFetcherManager;
import com.zenredex.util.FileToBeFetched;
import com.zenredex.util.Image;
import com.zenredex.util.Log;
import com.zenredex.widgets.OverScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.sphinx.lolpics.R;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowImageBaseFragment extends Fragment {

	public ImageView ptzImageView;
	public GifImageView nativeGifView;

	/**
	 * Page position read from the "index" argument; onEvent compares it with the event position to
	 * choose between play and stop.
	 */
	public int currentIndex;

	/**
	 * Held in a field so the first download in onCreateView and the re-registration in onResume
	 * report to the same progress bar and view.
	 */
	public FileToBeFetched.FileToBeFetchedListener gifListener;

	public ProgressBar pb;

	public PhotoViewAttacher mAttacher;

	public Image current;

	public FileToBeFetched file;

	/**
	 * Set only after a GIF download completes, so onEvent and onDestroyView both check it for null
	 * before use.
	 */
	public GifDrawable gifDrawable;

	public LinearLayout voteButtons;

	public LinearLayout topPadding, bottomPadding, bottomBar;
	public OverScrollView scrollView;
	
	public RelativeLayout contentContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_show_image,
				container, false);

		// The arguments must carry "data", "index" and "from"; a missing "from" would throw at the
		// equalsIgnoreCase check below.
		current = (Image) getArguments().getParcelable("data");
		currentIndex = getArguments().getInt("index");

		ptzImageView = (ImageView) rootView.findViewById(R.id.photo_imageview);
		nativeGifView = (GifImageView) rootView.findViewById(R.id.nativeGifView);
		pb = (ProgressBar) rootView.findViewById(R.id.progressBar);

		bottomBar = (LinearLayout) rootView.findViewById(R.id.content_bottom_bar);
		voteButtons = (LinearLayout) rootView
				.findViewById(R.id.content_vote_buttons);
		topPadding = (LinearLayout) rootView
				.findViewById(R.id.content_top_padding);
		bottomPadding = (LinearLayout) rootView
				.findViewById(R.id.content_bottom_padding);
		
		contentContainer = (RelativeLayout) rootView.findViewById(R.id.content_container);
		
		scrollView = (OverScrollView) rootView
				.findViewById(R.id.content_scrollview);

		// The vote buttons stay visible only when "from" equals "LOLLive", ignoring case.
		if (!getArguments().getString("from").equalsIgnoreCase("LOLLive")) {
			voteButtons.setVisibility(View.GONE);
		}

		ptzImageView.setImageBitmap(null);
		pb.setVisibility(View.VISIBLE);
		// Stays hidden until setupView has laid out the content
		scrollView.setVisibility(View.INVISIBLE);

		gifListener = new FileToBeFetched.FileToBeFetchedListener() {
			@Override
			public void onProgressUpdate(long progress) {
				pb.setProgress((int) progress);
				Log.d("Progress is ", progress + "");
			}

			@Override
			public void onDownloadComplete(String downPath) {
				pb.setVisibility(View.GONE);
				try {
					// Any exception while decoding the downloaded file is printed, which leaves
					// the progress bar hidden and no image shown.
					gifDrawable = new GifDrawable(downPath);
					gifDrawable.setSpeed(1.6f);
					nativeGifView.setImageDrawable(gifDrawable);
					mAttacher = new PhotoViewAttacher(nativeGifView);
					setupView(nativeGifView, gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		try {
			// A content type other than "picture" or "gif" starts no load, so the progress bar
			// keeps spinning and the scroll view stays invisible; any exception in this block is
			// caught and ignored.
			if (current.getContent_type().equalsIgnoreCase("picture")) {
				// Using ImageLoader
				nativeGifView.setVisibility(View.GONE);
				// The image url is URL-encoded as UTF-8 and appended to the base URL; onResume
				// builds the same string so the fetcher can match the listener to this download.
				String uri = Common.FULL_IMAGE_BASE_URL
						+ URLEncoder.encode(current.getImageurl(), "UTF-8");
				ImageLoader.getInstance().displayImage(uri,
						ptzImageView, null,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String arg0, View arg1) {

							}

							@Override
							public void onLoadingFailed(String arg0,
									View arg1, FailReason arg2) {

							}

							@Override
							public void onLoadingComplete(String arg0,
									View arg1, Bitmap bmp) {
								pb.setVisibility(View.GONE);
								mAttacher = new PhotoViewAttacher(ptzImageView);
								// The decoded bitmap's pixel size gives setupView the aspect ratio
								// it scales from.
								setupView(ptzImageView, bmp.getWidth(), bmp.getHeight());
							}

							@Override
							public void onLoadingCancelled(String arg0,
									View arg1) {

							}
						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String arg0,
														 View arg1, int current, int total) {
								// Converts bytes to a percent, for example 300 of 1200 gives 25.
								pb.setProgress((int) ((float) current / total * 100f));
							}
						});
			} else if (current.getContent_type().equalsIgnoreCase("gif")) {
				// Using Fetcher Manager
				ptzImageView.setVisibility(View.GONE);
				String actualPath = Common.FULL_IMAGE_BASE_URL
						+ URLEncoder.encode(current.getImageurl(), "UTF-8");
				file = new FileToBeFetched(actualPath, current.getId(),
						getActivity());
				file.setUpdatesListener(gifListener, false);
				FileFetcherManager.getFetcher().enqueDownload(file);
			}
		} catch (Exception e) {
		}
		return rootView;
	}

	/**
	 * Runs inside target.post so that widths and heights are read after layout. The view keeps its
	 * measured width, and its height is scaled by the image ratio. For example, with a width of
	 * 1080 and an image of 540x900, the height is 1800. If the viewport (scroll view height minus
	 * top padding and bottom bar) is 1500, the view becomes 1080x1800 and scrolls. Otherwise it is
	 * stretched to the viewport height.
	 */
	public void setupView(final View target, final float width, final float height) {
		if (target != null) {
			target.post(new Runnable() {
				@Override
				public void run() {
					float cWidth = target.getWidth();
					float actualHeight = cWidth / width * height;

					float scrollViewHeight = (scrollView.getHeight()
							- (topPadding.getHeight() + bottomBar.getHeight()));
					if (actualHeight > scrollViewHeight) {

						LinearLayout.LayoutParams paddingParams = (LinearLayout.LayoutParams) bottomPadding
								.getLayoutParams();
						// Sets the bottom padding to the bar's height so the end of the content
						// can scroll clear of the bar.
						paddingParams.height = bottomBar.getHeight();
						bottomPadding.setLayoutParams(paddingParams);

						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
						params.width = (int) cWidth;
						params.height = (int) actualHeight;
						target.setLayoutParams(params);
					} else {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
						params.width = (int) cWidth;
						params.height = (int) scrollViewHeight;
						target.setLayoutParams(params);

						LinearLayout.LayoutParams paddingParams = (LinearLayout.LayoutParams) bottomPadding
								.getLayoutParams();
						paddingParams.height = bottomBar.getHeight();
						bottomPadding.setLayoutParams(paddingParams);

						LinearLayout.LayoutParams paddingParams1 = (LinearLayout.LayoutParams) topPadding
								.getLayoutParams();
						// Writes back the top padding's current measured height, which fixes it as
						// an explicit value.
						paddingParams1.height = topPadding.getHeight();
						topPadding.setLayoutParams(paddingParams1);
					}
					// The scroll and bounce setup runs after the resize so it sees the new content
					// size; the view becomes visible 300 ms later.
					scrollView.initScrollView();
					scrollView.initBounce();
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollView.setVisibility(View.VISIBLE);
						}
					}, 300);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Registers again on every resume, keyed by item id and the same URL, so a download
			// still running reports to this fragment; onStop removes it by id.
			if (current.getContent_type().equalsIgnoreCase("gif")) {
				String actualPath = Common.FULL_IMAGE_BASE_URL
						+ URLEncoder.encode(current.getImageurl(), "UTF-8");
				FileFetcherManager.getFetcher().registerListener(getActivity(),
						current.getId(), actualPath, gifListener);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so events arrive only while the fragment is
		// started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		if (current.getContent_type().equalsIgnoreCase("gif")) {
			FileFetcherManager.getFetcher()
					.unregisterListener(current.getId());
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancel all the coming image loading requests related to this ImageView
		ImageLoader.getInstance()
				.cancelDisplayTask(ptzImageView);
		// Hands the pending GIF download back to the fetcher and recycles the drawable's memory
		// once the view is gone.
		if (file != null)
			FileFetcherManager.getFetcher().pleaseKillMe(file);
		if (gifDrawable != null)
			gifDrawable.recycle();

	}

	@SuppressWarnings("unused")
	public void onEvent(EventBusEvents.ContentViewShownImage e) {
		if (gifDrawable != null) {
			// The GIF on the shown page restarts from its first frame, and GIFs on every other
			// page stop.
			if (e.getPosition() == currentIndex) {
				gifDrawable.reset();
				gifDrawable.start();

			} else {
				gifDrawable.stop();
			}
		}
	}

}
