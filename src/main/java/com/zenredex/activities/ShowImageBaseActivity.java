/*
 * Shows a swipeable pager of images with each image's uploader, counts, vote state and favorite
 * state, and fetches more images from a web service as the user nears the end of the list.
 * onCreate reads the starting list, position and source screen from the Intent and wires the
 * buttons and the pager to one listener object; when opened from a push notification it also
 * fetches a single image. setValues fills the views for one position and, within five pages of the
 * end, picks an action code from the source screen and calls loadData. onConnectionDone parses the
 * reply with getImagesListFromJson and appends new images through addAll, while the isLoading flag
 * keeps at most one load request in flight. Two inner tasks toggle a favorite on the server and in
 * the local database, and save an image file to external storage.
 */
package com.zenredex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenredex.adapters.ShowImageBaseActivityAdapter;
import com.zenredex.listeners.ShowImageBaseActivityListener;
import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Category;
import com.zenredex.util.Common;
import com.zenredex.util.ConnectionToHttp;
import com.zenredex.util.DatabaseAdapter;
import com.zenredex.util.Image;
import com.zenredex.util.Log;
import com.zenredex.util.MyApplication;
import com.zenredex.util.PicassoRoundImageView;
import com.zenredex.util.TrueFalseResponse;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.util.WebServiceSocketListener;
import com.zenredex.widgets.HackyViewPager;
import com.zenredex.widgets.TouchableLinearLayout;
import com.mopub.mobileads.MoPubView;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebServiceSocketListener so that each socket created here reports back to this
 * activity, where onConnectionDone branches on the action code that was passed to fetch.
 */
public class ShowImageBaseActivity extends BaseActivity implements WebServiceSocketListener {
    public HackyViewPager pager;
    public TouchableLinearLayout commentButton, shareButton, downloadButton, voteButton, favoriteButton;
    public SharedPreferences prefs;
    public String fromActivity;
    public TextView voteCount, commentCount, downloadCount;
    /**
     * Both come from the Intent, defaulting to 0 for mode and 1 for feedType, and are sent only
     * with the main-feed request (action 5).
     */
    public int mode, feedType;
    public Image tempImage;
    public ProgressBar progress;
    public boolean isFavorite;
    public GestureDetectorCompat gestureDetector;
    /**
     * Stays null only until onCreate, which takes the Intent's list or an empty one. New pages are
     * appended here, and finish() hands the grown list back to the caller as the activity result.
     */
    public ArrayList<Image> imageList = null;
    public ShowImageBaseActivityAdapter adapter;
    public ShowImageBaseActivityListener listener;
    public User user;
    /**
     * Holds the pager position read from the Intent. onPause stores it, and setVoteButtonsState
     * uses count + 1 as the next page for auto-advance.
     */
    public int count = 0;
    /**
     * The action code for the next loadData call: 4 search, 5 main feed, 16 live, 6 to 8 profile
     * lists, 9 favorites. Code 20 is the push-notification fetch.
     */
    public int currentAction = 0;
    public boolean isLoadedMore = false;
    public boolean loading = false;
    public RelativeLayout contentInfo;
    public TouchableLinearLayout actionbarInfo;
    public RelativeLayout layoutVoteDown;
    public RelativeLayout layoutVoteUp;
    public LinearLayout bottomArea, generalButtons, voteButtons;
    public ImageView actionbarUserPic;
    public TextView actionbarUserName;
    public ImageView contentInfoPic;
    public ImageView contentInfoReportButton;
    public TextView contentInfoTitle;
    public TextView contentInfoDate;
    public TextView contentInfoBy;
    public TextView contentInfoCategory;
    public TextView contentInfoId;
    public String imageToSearch, imageListOf;
    public Category selectedCategory;
    public View actionView;
    public ImageView favoriteButtonImage, voteButtonImage, overlayImageView;
    public LinearLayout adViewContainer;
    /**
     * True from the moment loadData sends a request until onConnectionDone or onConnectionError
     * clears it. While it is true, further loadData calls send nothing.
     */
    public boolean isLoading = false;
    private MoPubView moPubView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes the action bar's custom view. hideContentInfo
        // reinstalls it after the info panel has replaced it with a plain title.
        actionView = inflater.inflate(R.layout.actiobar_content_view, null);
        // Opened here and again in onResume because onPause closes it. setValues and the favorite
        // task read it between those calls.
        DatabaseAdapter.OpenDatabase(ShowImageBaseActivity.this);
        this.prefs = getSharedPreferences("LOLPicsReborn", MODE_PRIVATE);
        pager = (HackyViewPager) findViewById(R.id.pager);
        commentButton = (TouchableLinearLayout) findViewById(R.id.content_comment_btn);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        shareButton = (TouchableLinearLayout) findViewById(R.id.content_share_btn);
        downloadButton = (TouchableLinearLayout) findViewById(R.id.content_download_btn);
        voteButton = (TouchableLinearLayout) findViewById(R.id.content_vote_btn);
        favoriteButton = (TouchableLinearLayout) findViewById(R.id.content_favorite_btn);
        /*--------Text Views-----------------*/
        voteCount = (TextView) findViewById(R.id.content_vote_count);
        commentCount = (TextView) findViewById(R.id.content_comment_count);
        downloadCount = (TextView) findViewById(R.id.content_download_count);
        actionbarUserName = (TextView) actionView.findViewById(R.id.actionbar_user_name);
        /* Image View */
        actionbarUserPic = (ImageView) actionView.findViewById(R.id.actionbar_user_pic);
        actionbarInfo = (TouchableLinearLayout) actionView.findViewById(R.id.actionbar_user_info);
        generalButtons = (LinearLayout) findViewById(R.id.content_general_buttons);
        voteButtons = (LinearLayout) findViewById(R.id.content_vote_buttons);
        bottomArea = (LinearLayout) findViewById(R.id.content_bottom_bar);
        contentInfo = (RelativeLayout) findViewById(R.id.content_info);
        layoutVoteDown = (RelativeLayout) findViewById(R.id.content_vote_down);
        layoutVoteUp = (RelativeLayout) findViewById(R.id.content_vote_up);
        // Content info
        contentInfoPic = (ImageView) findViewById(R.id.content_info_user_pic);
        contentInfoReportButton = (ImageView) findViewById(R.id.content_info_report);
        favoriteButtonImage = (ImageView) findViewById(R.id.content_favorite_btn_img);
        voteButtonImage = (ImageView) findViewById(R.id.content_vote_btn_img);
        overlayImageView = (ImageView) findViewById(R.id.content_overlay);
        contentInfoTitle = (TextView) findViewById(R.id.content_info_title);
        contentInfoDate = (TextView) findViewById(R.id.content_info_time);
        contentInfoBy = (TextView) findViewById(R.id.content_info_by);
        contentInfoCategory = (TextView) findViewById(R.id.content_info_category);
        contentInfoId = (TextView) findViewById(R.id.content_info_id);
        /*------------ MoPub Ad ------Starts----------*/
        adViewContainer = (LinearLayout) findViewById(R.id.adView_container);
        moPubView = (MoPubView) findViewById(R.id.adview);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(actionView);
        adapter = new ShowImageBaseActivityAdapter(getSupportFragmentManager(),
                ShowImageBaseActivity.this);
        listener = new ShowImageBaseActivityListener(this);
        Intent intent = getIntent();
        selectedCategory = intent.getParcelableExtra("selected_cat");
        fromActivity = intent.getStringExtra("from_activity");
        tempImage = intent.getParcelableExtra("image");
        // Defaults used when the caller leaves the extras out: feed type 1, mode 0.
        feedType = intent.getIntExtra("feedtype", 1);
        mode = intent.getIntExtra("mode", 0);
        // The key is built before fromActivity gets its empty-string fallback, so a missing source
        // gives the key "positionnull".
        count = intent.getIntExtra("position" + fromActivity, 0);
        imageList = intent.getParcelableArrayListExtra("arraylist_of_images");
        imageToSearch = intent.getStringExtra("search_by_word");
        imageListOf = intent.getStringExtra("Image_list_of");
        user = intent.getParcelableExtra("user");
        /**** Add Listener *****/
        commentButton.setOnClickListener(listener);
        shareButton.setOnClickListener(listener);
        downloadButton.setOnClickListener(listener);
        voteButton.setOnClickListener(listener);
        layoutVoteDown.setOnClickListener(listener);
        layoutVoteUp.setOnClickListener(listener);
        favoriteButton.setOnClickListener(listener);
        contentInfoBy.setOnClickListener(listener);
        contentInfoPic.setOnClickListener(listener);
        contentInfoReportButton.setOnClickListener(listener);
        pager.setOnPageChangeListener(listener);
        pager.setHackyViewPagerListener(listener);
        actionbarInfo.setOnClickListener(listener);
        /*** Settings *********/
        pager.setPageMargin((int) MyApplication.convertDpToPixel(20, ShowImageBaseActivity.this));
        pager.setAdapter(adapter);
        /*** Set default state of custome content info overlay image to be invisible ****/
        MyApplication.setAlphaOnView(overlayImageView, 0.0f);
        // Later code calls size() and get() on the list without null checks, so a missing extra
        // becomes an empty list here.
        if (imageList == null) {
            imageList = new ArrayList<Image>();
        }
        if (fromActivity == null) {
            fromActivity = "";
        }

        // Falls back first to the stored current user, then to a guest with id "0". onResume
        // treats id "0" as a reason to look up the stored user again.
        if (user == null) {
            user = Common.getCurrentUser(getApplicationContext());
        }
        if (user == null) {
            user = new User();
            user.setUserId("0");
        }
        // The vote buttons stay visible only when the source is the live screen.
        if (!fromActivity.equalsIgnoreCase("LOLLive")) {
            voteButtons.setVisibility(View.GONE);
        }
        // Runs after the adapter is set, so the pager opens on the position the caller passed in.
        pager.setCurrentItem(count);
        initializeAd(adViewContainer, moPubView);

        gestureDetector = new GestureDetectorCompat(this, listener);
        // Returning true consumes every touch on the info panel, so the panel receives no other
        // touch handling. Each event is first fed to the gesture detector, whose callbacks are the
        // shared listener.
        contentInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // Opened from a notification, the activity has only a picture id, so it fetches that image
        // as action 20 together with the saved token. The case for 20 in onConnectionDone then
        // shows position 0.
        if (fromActivity.equalsIgnoreCase("PushNotification")) {
            WebServiceSocket socket = new WebServiceSocket();
            socket.setWebServiceCommuncatorListener(this);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("picture_id", intent.getStringExtra("picture_id")));
            params.add(new BasicNameValuePair("token", prefs
                    .getString("token", "")));
            socket.fetch(20, params, ShowImageBaseActivity.this);
        }
        // The flag is switched off before the alert is shown, so the tip appears on the first
        // launch only. apply() writes it in the background.
        if (prefs.getBoolean("firstLaunchContentView", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstLaunchContentView", false);
            editor.apply();
            Common.showAlert(ShowImageBaseActivity.this, getString(R.string.lol_pics),
                    "Double click content to quickly like it!");
        }
    }

    /**
     * Fills every view for the image at position, makes it tempImage, triggers load-more near the
     * end and refreshes the vote buttons.
     */
    public void setValues(int position) {
        // An empty list or an out-of-range position changes nothing, so the views keep the
        // previous image's values.
        if (imageList.size() > 0 && position < imageList.size()) {
            tempImage = imageList.get(position);
            try {
                // A user image value that contains "/" is used as it is, and any other value is
                // URL-encoded as a single path segment. The empty catch below also swallows a null
                // value, leaving the previous pictures in place.
                Picasso.with(ShowImageBaseActivity.this)
                        .load(Common.URL_IMAGE_LIST + (tempImage.getUser_image().contains("/") ? tempImage.getUser_image() : URLEncoder.encode(tempImage.getUser_image(), "UTF-8")))
                        .error(R.drawable.adduser)
                        .transform(new PicassoRoundImageView())
                        .placeholder(R.drawable.grey_picture_placeholder)
                        .into(actionbarUserPic);

                Picasso.with(ShowImageBaseActivity.this)
                        .load(Common.URL_IMAGE_LIST + (tempImage.getUser_image().contains("/") ? tempImage.getUser_image() : URLEncoder.encode(tempImage.getUser_image(), "UTF-8")))
                        .error(R.drawable.adduser)
                        .transform(new PicassoRoundImageView())
                        .into(contentInfoPic);
            } catch (Exception e) {
            }
            // The favorite state comes from the local database, not from the server's JSON.
            isFavorite = DatabaseAdapter.isFavorite(tempImage.getId(), getApplicationContext());
            // The account named "root", compared without regard to case, is shown as "anonymous"
            // in both places.
            actionbarUserName.setText(tempImage.getUsername().equalsIgnoreCase("root") ? "anonymous"
                    : tempImage.getUsername());
            contentInfoBy.setText(tempImage.getUsername().equalsIgnoreCase("root") ? "anonymous"
                    : tempImage.getUsername());
            // The counts must be numeric strings, because Long.parseLong throws on anything else.
            // A count the server left out ("") shows as 0.
            commentCount.setText(Common.formatNumber(TextUtils.isEmpty(tempImage.getNumberofcomment()) ? 0 : Long.parseLong(tempImage.getNumberofcomment())));
            downloadCount.setText(Common.formatNumber(TextUtils.isEmpty(tempImage.getNumberofdownload()) ? 0 : Long.parseLong(tempImage.getNumberofdownload())));
            contentInfoId.setText("Content ID: " + tempImage.getId());
            contentInfoCategory.setText(tempImage.getCategoryName());
            contentInfoDate.setText(dateFormate(tempImage.getCreateddate()));
            contentInfoTitle.setText(tempImage.getDescription());
            if (isFavorite) {
                favoriteButtonImage.setImageResource(R.drawable.ic_action_favorite_active);
            } else {
                favoriteButtonImage.setImageResource(R.drawable.ic_action_favorite);
            }
            // The spinner appears only on the last page and only while a load request is still in
            // flight.
            if (imageList.size() - 1 == position) {
                if (isLoading) {
                    progress.setVisibility(View.VISIBLE);
                }
            }
            // With 10 images, positions 5 to 9 trigger a load and position 4 does not. Because the
            // condition is checked on every call, each visit near the end calls loadData again,
            // and isLoading drops the duplicates.
            if (position >= imageList.size() - 5) // Load more when user
            // reaches 5 positions away
            // from the end
            {
                isLoadedMore = true;
                if (fromActivity.equalsIgnoreCase("SearchImageActivity")) {
                    // Search results
                    currentAction = 4;
                    loadData();
                } else if (fromActivity
                        .equalsIgnoreCase("MainPageActivity")) {
                    // Main feed
                    currentAction = 5;
                    loadData();
                } else if (fromActivity.equalsIgnoreCase("LOLLive")) {
                    // Live
                    currentAction = 16;
                    loadData();
                } else if (fromActivity
                        .equalsIgnoreCase("MyProfileActivity")) {
                    // My Profile
                    if (imageListOf
                            .equalsIgnoreCase("uploadedImages")) {
                        currentAction = 6;
                        loadData();
                    } else if (imageListOf
                            .equalsIgnoreCase("comment")) {
                        currentAction = 7;
                        loadData();
                    } else if (imageListOf
                            .equalsIgnoreCase("liked")) {
                        currentAction = 8;
                        loadData();
                    }
                } else if (fromActivity
                        .equalsIgnoreCase("favorite")) {
                    currentAction = 9;
                    loadData();
                }
            }
            /********** Vote ************/
            // The image keeps the user's vote as the server sent it (1, 0 or -1) and as the vote
            // buttons changed it.
            setVoteButtonsState(false);
        }
    }

    /**
     * Update VoteUp/VoteDown state & count according to selection
     */
    public void setVoteButtonsState(boolean allowAutoNext) {
        // A null value or the text "null" counts as no vote (0). Any other value must parse as an
        // integer.
        long voted = 0;
        if (tempImage.getVoted() != null && !tempImage.getVoted().equalsIgnoreCase("null")) {
            voted = Integer.parseInt(tempImage.getVoted());
        }
        /*
         * If the vote value is zero and the activity is LOL Live, do not set the vote count.
         */
        if (voted == 0 && fromActivity.equalsIgnoreCase("LOLLive")) {
            voteCount.setText("");
        } else {
            // total_votes must be a numeric string. getImagesListFromJson defaults it to "0" when
            // the field is absent.
            voteCount.setText(Common.formatNumber(Long.parseLong(tempImage.getTotal_votes())));
        }
        // Both backgrounds and the icon are reset first, so a page with no vote does not keep the
        // highlight left by the previous page.
        layoutVoteUp.setBackgroundResource(R.drawable.btn_vote_up);
        layoutVoteDown.setBackgroundResource(R.drawable.btn_vote_down);
        voteButtonImage.setImageResource(R.drawable.ic_action_vote);
        if (tempImage.getVoted() != null) {
            Log.e("votedd", tempImage.getVoted());
            // A vote of "1" blacks out the vote-down button and activates the vote icon, and "-1"
            // blacks out the vote-up button. Any other value keeps the defaults set just above.
            if (tempImage.getVoted().equalsIgnoreCase("1")) {
                layoutVoteDown.setBackgroundColor(getResources().getColor(android.R.color.black));
                voteButtonImage.setImageResource(R.drawable.ic_action_vote_active);
            } else if (tempImage.getVoted().equalsIgnoreCase("-1")) {
                layoutVoteUp.setBackgroundColor(getResources().getColor(android.R.color.black));
            }
        }
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only callers that pass true can auto-advance. setValues passes false, so merely showing
        // a page never moves the pager.
        if (allowAutoNext) {
            boolean autoNext = mSharedPref.getBoolean("prefAutoNext", false);
            if (autoNext || fromActivity.equalsIgnoreCase("LOLLive")) {
                // With 5 images and count 3, 4 <= 4 so page 4 slides in after 1000 ms. With count
                // 4, 5 <= 4 fails and nothing happens.
                if (count + 1 <= imageList.size() - 1) {
                    pager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pager.setCurrentItem(count + 1, true);
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Rewrites a server timestamp from year-month-day with a 24-hour clock into month/day/year,
     * the word "at", a 12-hour clock and an AM/PM marker. Text that does not parse is returned
     * unchanged.
     */
    private String dateFormate(String date) {
        try {
            String inputPattern = "yyyy-MM-dd HH:mm:ss";
            String outputPattern = "MM/dd/yyyy 'at' hh:mm a";

            SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.getDefault());

            Date inDate = inputFormat.parse(date);

            return outputFormat.format(inDate);
        } catch (ParseException pe) {

        }
        return date;
    }

    /**
     * The second task argument is "1" for gif content and "0" otherwise, which picks the saved
     * file's extension. The catch also covers a null content type.
     */
    public void downloadToGallery() {
        try {
            DownloadImageTask downloader = new DownloadImageTask(ShowImageBaseActivity.this);
            downloader.execute("http://content.example/getdownload.php?id=" + tempImage.getId()
                    , tempImage.getContent_type().equalsIgnoreCase("gif") ? "1" : "0"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the database closed in onPause, then redraws the current page so favorite and
        // count changes made elsewhere show up.
        DatabaseAdapter.OpenDatabase(ShowImageBaseActivity.this);
        if (imageList.size() > 0) {
            setValues(count);
        }


        // A guest (id "0") is looked up again so that a login done on another screen takes effect
        // here. If there is still no stored user, the guest fallback is rebuilt.
        if (user == null) {
            user = Common.getCurrentUser(getApplicationContext());
        } else if (user.getUserId().equalsIgnoreCase("0")) {
            user = Common.getCurrentUser(getApplicationContext());
        }
        if (user == null) {
            // Fall back to a guest user
            user = new User();
            user.setUserId("0");
        }
    }

    /**
     * Returns the list including every page loaded here, so the calling screen can show the same
     * images.
     */
    private void setActivityResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("arraylist_of_images", imageList);
        setResult(RESULT_OK, returnIntent);
    }

    @Override
    public void finish() {
        // Back and finish() close the info panel first when it is open. The activity itself
        // finishes only once the panel is gone.
        if (contentInfo.getVisibility() == View.GONE) {
            setActivityResult();
            super.finish();
        } else {
            hideContentInfo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the database that onCreate and onResume open, and stores the position under
        // "position" plus the source screen name.
        DatabaseAdapter.close();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("position" + fromActivity, count);
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_show_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        // When offline, the info panel is not toggled and the handler returns false after showing
        // the alert.
        if (id == R.id.menu_info) {
            if (!Common.isOnline(getApplicationContext())) {
                Common.showAlert(ShowImageBaseActivity.this,
                        getString(R.string.app_name),
                        getString(R.string.make_sure_you_are_connected_to_internet));
                return false;
            }
            if (contentInfo.getVisibility() == View.GONE) {
                contentInfo.setVisibility(View.VISIBLE);
                // Animate slide up
                TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(ShowImageBaseActivity.this, R.anim.content_info_slidein);
                contentInfo.startAnimation(animation);
                // Hiding the custom view lets the plain title show while the panel is open.
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setTitle("Content Info");
            } else {
                hideContentInfo();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The panel is set to GONE only when the slide-out animation ends, so until then finish()
     * still treats it as open.
     */
    public void hideContentInfo() {
        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(ShowImageBaseActivity.this, R.anim.content_info_slideout);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentInfo.setVisibility(View.GONE);
                getSupportActionBar().setTitle(getTitle());
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setCustomView(actionView);
            }
        });
        contentInfo.startAnimation(animation);
    }

    /**
     * Requests more content for the current action, sending the ids already shown.
     */
    public void loadData() {
        // Builds the request for currentAction from the fields the Intent supplied, then sends it
        // unless another request is in flight.
        WebServiceSocket socket = new WebServiceSocket();
        socket.setWebServiceCommuncatorListener(this);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mainapp", "1"));
        if (currentAction == 4) {
            params.add(new BasicNameValuePair("search", imageToSearch));
        }
        if (currentAction == 5) {
            // Falls back to category "0" when no category was passed in the Intent.
            params.add(new BasicNameValuePair("categoryid", selectedCategory != null
                    && ("" + selectedCategory.getCategoryId()).length() > 0 ?
                    "" + selectedCategory.getCategoryId() : "0"));
            params.add(new BasicNameValuePair("feedtype", "" + feedType));
            params.add(new BasicNameValuePair("mode", "" + mode));
        }
        if (currentAction >= 6 && currentAction <= 8) {
            // A profile's lists are those of its owner, whom MyProfileActivity names.
            params.add(new BasicNameValuePair("profile_userid", getIntent().getStringExtra("profile_userid")));
        }
        String shown_ids = "";
        String separator = "";
        // The ids of every image already held are joined with commas, for example "a", "b", "c"
        // gives "a,b,c". An empty list sends an empty string.
        for (int j = 0; j < imageList.size(); j++) {
            shown_ids = shown_ids + separator + imageList.get(j).getId();
            separator = ",";
        }
        params.add(new BasicNameValuePair("shown_ids", shown_ids));
        // A call made while a request is in flight is dropped, not queued. The params built above
        // are then thrown away. isLoading is cleared in onConnectionDone for the load-more actions
        // and for action 20, and in onConnectionError.
        if (!isLoading) {
            // The flag is set before fetch, so a second call made before the reply arrives finds
            // it set.
            isLoading = true;
            socket.fetch(currentAction, params, ShowImageBaseActivity.this);
        }
    }

    @Override
    public void onConnectionOpen(int actionid) {

    }

    @Override
    public void onConnectionError(String errorMessage) {
        // A failed request is no longer in flight, so a later loadData may try again.
        isLoading = false;
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionDone(int actionid, String result, boolean dataStatus) {
        // Action codes not listed here are ignored. Every listed case clears isLoading, merges the
        // parsed images without duplicates and tells the adapter the page count changed.
        switch (actionid) {
            case 4:
            case 5:
            case 16:
            case 6:
            case 7:
            case 8:
            case 9:
                isLoading = false;
                ArrayList<Image> newList = getImagesListFromJson(result);
                addAll(imageList, newList);
                adapter.notifyDataSetChanged();
                progress.setVisibility(View.GONE);
                break;
            case 20:
                isLoading = false;
                ArrayList<Image> notificationImageList = getImagesListFromJson(result);
                addAll(imageList, notificationImageList);
                adapter.notifyDataSetChanged();
                // The notification's image is shown as soon as it arrives, because onCreate had
                // nothing to display.
                setValues(0);
                progress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Appends each new image that the list does not already contain, as judged by Image.equals,
     * keeping the existing order. Duplicates inside newImageList itself are also added only once.
     */
    public static void addAll(final ArrayList<Image> list, final ArrayList<Image> newImageList) {
        for (int i = 0; i < newImageList.size(); i++) {
            Image image = newImageList.get(i);
            if (list.contains(image)) {
                continue;
            }
            list.add(image);
        }
    }

    /**
     * Reads the "data" array of the response into Image objects. Each missing field becomes an
     * empty string, with the exceptions noted below. If the top-level parse fails the result is
     * empty; if a later element fails, the images parsed before it are returned.
     */
    public static ArrayList<Image> getImagesListFromJson(String response) {
        ArrayList<Image> imagesList = new ArrayList<Image>();
        JSONObject jobj;
        JSONArray jarray;
        JSONObject jobobject;
        // try parse the string to a JSON object
        try {
            jobj = new JSONObject(response);
            jarray = jobj.getJSONArray("data");
            for (int i = 0; i < jarray.length(); i++) {
                // id starts as an empty string, so a missing "imageid" leaves "" for the id choice
                // made further down.
                String id = "";
                String plainId;
                String pictureId;
                String description;
                String categoryId;
                String userId;
                String imageUrl;
                String ratingAverage;
                String numberVoter;
                String numberDownload;
                String numberComment;
                String createdDate;
                String attribution;
                String status;
                String publishtime;
                String appearMainapp;
                String userName;
                String timeAgo;
                String categoryName;
                String commentId;
                String likeId;
                String favoriteId = "";
                String comment;
                String user_image;
                String followStatus = "";
                // Get the JSON object
                jobobject = jarray.getJSONObject(i);
                try {
                    id = jobobject.getString("imageid");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    plainId = jobobject.getString("id");
                } catch (JSONException e1) {
                    plainId = "";
                    e1.printStackTrace();
                }
                try {
                    pictureId = jobobject.getString("pictureid");
                } catch (JSONException e1) {
                    pictureId = "";
                    e1.printStackTrace();
                }
                try {
                    description = jobobject.getString("description");
                } catch (JSONException e1) {
                    description = "";
                    e1.printStackTrace();
                }
                // Entries without a description, such as comment lists, use their comment text as
                // the description.
                if (TextUtils.isEmpty(description)) {
                    try {
                        description = jobobject.getString("comment");
                    } catch (JSONException e1) {
                        description = "";
                        e1.printStackTrace();
                    }
                }
                try {
                    categoryId = jobobject.getString("categoryid");
                } catch (JSONException e1) {
                    categoryId = "";
                    e1.printStackTrace();
                }
                try {
                    userId = jobobject.getString("userid");
                } catch (JSONException e1) {
                    userId = "";

                    e1.printStackTrace();
                }
                try {
                    imageUrl = jobobject.getString("imageurl");
                } catch (JSONException e1) {
                    imageUrl = "";

                    e1.printStackTrace();
                }
                try {
                    user_image = jobobject.getString("image_url");
                } catch (JSONException e1) {
                    user_image = "";

                    e1.printStackTrace();
                }
                try {
                    ratingAverage = jobobject.getString("rate");
                } catch (JSONException e1) {
                    ratingAverage = "";

                    e1.printStackTrace();
                }
                try {
                    numberVoter = jobobject.getString("numberofrate");
                } catch (JSONException e1) {
                    numberVoter = "";

                    e1.printStackTrace();
                }
                try {
                    numberDownload = jobobject
                            .getString("numberofdownload");
                } catch (JSONException e1) {
                    numberDownload = "";

                    e1.printStackTrace();
                }
                try {
                    numberComment = jobobject
                            .getString("numberofcomment");
                } catch (JSONException e1) {
                    numberComment = "";

                    e1.printStackTrace();
                }
                try {
                    createdDate = jobobject.getString("createddate");
                } catch (JSONException e1) {
                    createdDate = "";

                    e1.printStackTrace();
                }
                try {
                    attribution = jobobject.getString("attribution");
                } catch (JSONException e1) {
                    attribution = "";

                    e1.printStackTrace();
                }
                try {
                    status = jobobject.getString("status");
                } catch (JSONException e1) {
                    status = "";

                    e1.printStackTrace();
                }
                try {
                    publishtime = jobobject.getString("publishtime");
                } catch (JSONException e1) {
                    publishtime = "";

                    e1.printStackTrace();
                }
                try {
                    appearMainapp = jobobject
                            .getString("appearmainapp");
                } catch (JSONException e1) {
                    appearMainapp = "";

                    e1.printStackTrace();
                }
                try {
                    userName = jobobject.getString("username");
                } catch (JSONException e1) {
                    userName = "";

                    e1.printStackTrace();
                }
                try {
                    // A missing "timeago" is expected often enough that no stack trace is printed
                    // for it.
                    timeAgo = jobobject.getString("timeago");
                } catch (JSONException e1) {
                    timeAgo = "";
                }
                try {
                    categoryName = jobobject.getString("categoryname");
                } catch (JSONException e1) {
                    categoryName = "";

                    e1.printStackTrace();
                }
                try {
                    commentId = jobobject.getString("commentid");
                } catch (JSONException e1) {
                    commentId = "";

                    e1.printStackTrace();
                }
                try {
                    likeId = jobobject.getString("likeid");
                } catch (JSONException e1) {
                    likeId = "";

                    e1.printStackTrace();
                }
                try {
                    favoriteId = jobobject.getString("favoriteid");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    comment = jobobject.getString("comment");
                } catch (JSONException e1) {
                    comment = "";

                    e1.printStackTrace();
                }
                try {
                    // Missing "favoriteid" and "follow_status" keep their initial empty strings.
                    followStatus = jobobject.getString("follow_status");
                } catch (JSONException ignored) {

                }
                // Prefer "pictureid", then "imageid", then "id"
                if (TextUtils.isEmpty(pictureId)) {
                    // For example, with no pictureid, an empty imageid and id "7", the image gets
                    // "7". With pictureid "3", "3" wins whatever the other two hold.
                    if (TextUtils.isEmpty(id)) {
                        id = plainId;
                    }
                } else {
                    id = pictureId;
                }
                // Defaults of "0" keep the integer parsing in setVoteButtonsState from failing
                // when the vote fields are absent.
                String vote = jobobject.optString("vote_value", "0");
                String total_votes = jobobject.optString("total_votes", "0");
                // With no fallback given, optString returns an empty string when content_type is
                // missing, so such an image is saved as jpeg.
                String content_type_client = jobobject.optString("content_type");
                Image f = new Image(id, description, categoryId, userId, imageUrl,
                        ratingAverage, numberVoter, numberDownload, numberComment,
                        createdDate, attribution, status, publishtime,
                        appearMainapp, userName, timeAgo, categoryName, user_image, followStatus, vote, total_votes, content_type_client);
                f.setCommentId(commentId);
                f.setLikeId(likeId);
                f.setComment(comment);
                f.setFavoriteId(favoriteId);
                f.setCategoryName(categoryName);
                imagesList.add(f);
            }
        } catch (JSONException e) {
            // The exception is only printed, so callers always get a list and never need a null
            // check.
            e.printStackTrace();
        }
        return imagesList;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_show_image;
    }

    /**
     * Flips the current image's favorite state on the server, then records the server's answer in
     * the local database and, if that image is still shown, on the button.
     */
    public class FavoriteUnFavorite extends BaseAsyncTask<Object, Void, Void> {
        boolean isFavoriteInner;
        String contentIdInner;
        ProgressDialog pd;
        String response;

        @Override
        public void internetNotConnected() {
            Common.showAlert(ShowImageBaseActivity.this, getString(R.string.app_name), getString(R.string.make_sure_you_are_connected_to_internet));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isCancelled()) {
                Toast.makeText(ShowImageBaseActivity.this, isFavorite ? "Removing from Favorites..." : "Adding to Favorites...", Toast.LENGTH_LONG).show();
            }
            // Snapshots the state and the image id on the UI thread, because the user may swipe to
            // another page while the request runs.
            isFavoriteInner = isFavorite;
            contentIdInner = tempImage.getId();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Call WebAPI
            if (isFavoriteInner) {
                if (user != null) {
                    // The server call returns true when the removal succeeded, so it is negated:
                    // true becomes "no longer a favorite". With no user the state stays favorite.
                    isFavoriteInner = !new TrueFalseResponse(ShowImageBaseActivity.this).getResponse("unfavorite", user.getUserId(), contentIdInner, null, Common.FOR_LOL_FAVORITE);
                }
            } else {
                isFavoriteInner = new TrueFalseResponse(ShowImageBaseActivity.this).getResponse("favorite", user.getUserId(), contentIdInner, null, Common.FOR_LOL_FAVORITE);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // Persist it to DB
            if (isFavoriteInner) {
                // The database follows the server result even if the user has moved to another
                // page. Only the icon update below depends on the page still being shown.
                DatabaseAdapter.addFavorite(contentIdInner, getApplicationContext());
            } else {
                DatabaseAdapter.removeFavorite(contentIdInner, getApplicationContext());
            }
            // Check still for the content
            if (contentIdInner.equalsIgnoreCase(tempImage.getId())) {
                // Update UI according to value
                if (isFavorite = isFavoriteInner) {
                    // The condition above assigns the result to isFavorite before testing it, so
                    // the field and the icon both end up matching the server's answer.
                    favoriteButtonImage.setImageResource(R.drawable.ic_action_favorite_active);
                } else {
                    favoriteButtonImage.setImageResource(R.drawable.ic_action_favorite);
                }
            }
        }
    }

    /**
     * Saves the file at the given URL into a folder on external storage. It returns null on
     * success or an error text, and in every outcome it also reports the download to a stats
     * endpoint.
     */
    public class DownloadImageTask extends AsyncTask<String, Integer, String> {
        public File file = null;
        public Context cxt;

        public File imageFile = null;

        public DownloadImageTask(Context cxt) {
            super();
            this.cxt = cxt;
        }

        /**
         * Creates the download folder on external storage
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When storage is not mounted, file stays null and a toast is shown. The background
            // step then fails on file and returns the error text, so no success message appears.
            if (Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                file = new File(Environment.getExternalStorageDirectory()
                        .toString() + "/LOL Pics");
                // mkdirs() returns false when the folder already exists, so isDirectory() stops an
                // existing folder from suppressing the toast.
                if (file.mkdirs() || file.isDirectory()) {
                    Toast.makeText(cxt, "File downloading",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(cxt, "No sdcard found",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            int count;
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection c = null;
            try {
                URL url = null;
                // Files are named by the current time in milliseconds, and the second argument "1"
                // selects .gif. Two downloads in the same millisecond would target the same name.
                if (params[1].equalsIgnoreCase("1")) {
                    imageFile = new File(file.getAbsoluteFile(), System.currentTimeMillis() + ".gif");
                } else {
                    imageFile = new File(file.getAbsoluteFile(), System.currentTimeMillis() + ".jpeg");
                }
                url = new URL(params[0]);
                c = (HttpURLConnection) url
                        .openConnection();
                c.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 reply returns before the output file is opened, so an error page
                    // is never written to disk.
                    return "Server returned HTTP " + c.getResponseCode()
                            + " " + c.getResponseMessage();
                }
                // download the file
                in = c.getInputStream();
                out = new FileOutputStream(imageFile);
                byte data[] = new byte[4096];
                // Copies in 4096-byte chunks until read() returns -1 at end of stream.
                while ((count = in.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        // A cancelled task returns null, the same value as success, but AsyncTask
                        // does not call onPostExecute for a cancelled task.
                        return null;
                    }
                    out.write(data, 0, count);
                }
                return null;
            } catch (Exception e) {
                // Any failure, including an unreachable host or no writable folder, becomes the
                // exception's text, which onPostExecute treats as failure.
                return e.toString();
            } finally {
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                    // Update Download count to server
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // This runs in finally, so the download count is posted even when the download
                    // failed or was cancelled. It uses the activity's tempImage at that moment,
                    // not the image the task started with.
                    nameValuePairs.add(new BasicNameValuePair("pictureid", tempImage
                            .getId()));
                    try {
                        ConnectionToHttp.executePostRquest(
                                "http://stats.example/lolpics/updatedownload.php", nameValuePairs);
                    } catch (IOException e1) {
                    }
                } catch (Exception e) {
                }

                // Disconnecting after the streams are closed frees the connection on every path.
                if (c != null)
                    c.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Notifies the user and indexes the downloaded file on success
         **/
        @Override
        protected void onPostExecute(String result) {
            // Only a null result counts as success. Error texts are dropped without a message to
            // the user.
            if (result == null) {
                try {
                    Toast.makeText(cxt, "File downloaded", Toast.LENGTH_SHORT)
                            .show();
                    // Asks the media scanner to index the new file so gallery apps can find it.
                    MediaScannerConnection.scanFile(
                            cxt,
                            new String[]{imageFile.getAbsoluteFile()
                                    .toString()}, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
