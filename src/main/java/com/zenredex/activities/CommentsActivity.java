/*
 * Shows the comments on an image, or the replies under one comment when the intent carries a
 * parent_id, in an expandable list that loads more rows as the user scrolls. Every fetch and every
 * post goes through a WebServiceSocket with this activity as the listener. loadData sends request
 * 1 for a page or for one comment's replies, and the post button sends request 12.
 * onConnectionOpen, onConnectionError and onConnectionDone then update the views and the shared
 * comments array. A reply posted here is passed to whichever screen resumes next through two
 * static fields, and the sort choice lives in shared preferences.
 */
package com.zenredex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenredex.adapters.CommentsActivityAdapter;
import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.util.WebServiceSocketListener;
import com.mopub.mobileads.MoPubView;
import com.sphinx.lolpics.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsActivity extends BaseActivity implements WebServiceSocketListener {

    /**
     * Built anew when a first page or a new post replaces comments; only notified when rows are
     * appended or subComments change.
     */
    public CommentsActivityAdapter adapter;
    public ExpandableListView listView;
    public TextView noReplies;
    /**
     * Image whose comments are listed, from the intent extra image_id; sent with every fetch and
     * with each top-level post.
     */
    public String image_id;
    public ProgressBar progressBar;
    public LinearLayout commentsContainer;
    public TextView parentComment;
    public TextView parentPoster;
    public LinearLayout parentContainer;
    public String parent_comment = null;
    public String parent_poster = null;
    /**
     * The three parent fields are set only when the intent has parent_id; the screen then lists
     * replies to that comment and shows it above the list.
     */
    public String parent_id = null;
    public User user;
    public Button comment_post;
    public EditText comment_text;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public MenuItem main;
    private MoPubView moPubView;
    public LinearLayout adViewContainer;
    public SwipeRefreshLayout pullToRefreshListView;
    /**
     * Static hand-off between instances: a reply screen that posted stores its parent id and full
     * reply array here, and the next onResume merges them into its subComments and clears the id.
     */
    public static String updatedSubCommentId;
    public static JSONArray updatedSubComments;
    /**
     * Reply arrays keyed by top-level comment id, filled by answers that carry a parent_id while
     * this screen has no parent_id of its own.
     */
    public HashMap<String, JSONArray> subComments = new HashMap<String, JSONArray>();
    /**
     * Rows in display order; loadData reads the last row's p_id for paging, and onConnectionDone
     * puts new posts in front or appends later pages.
     */
    public JSONArray comments;
    /**
     * Mirrors the CommentSortBy preference (0 newest, 1 oldest, 2 popular); fetches read the
     * preference, not this field.
     */
    public int currentSort = 2;
    /**
     * Stops the scroll listener from asking twice; every answer or error clears it, and an empty
     * page sets it again so scrolling stops paging.
     */
    public boolean isLoading = false;

    @Override
    protected void onResume() {

        super.onResume();
        // Read again on each resume, so the post button sees the current user after the user comes
        // back from another screen.
        user = Common.getCurrentUser(this);
        // A reply screen that posted left its parent id and reply array here; merging them shows
        // the new reply under its group, and clearing the id applies it once.
        if (updatedSubCommentId != null) {
            subComments.put(updatedSubCommentId, updatedSubComments);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            updatedSubCommentId = null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        pullToRefreshListView = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        pullToRefreshListView.setColorSchemeColors(Common.SWIPE_REFRESH_COLORS[0], Common.SWIPE_REFRESH_COLORS[1], Common.SWIPE_REFRESH_COLORS[2], Common.SWIPE_REFRESH_COLORS[3]);
        pullToRefreshListView.setColorSchemeColors(Common.SWIPE_REFRESH_COLORS[0], Common.SWIPE_REFRESH_COLORS[1], Common.SWIPE_REFRESH_COLORS[2], Common.SWIPE_REFRESH_COLORS[3]);

        listView = (ExpandableListView) findViewById(R.id.listView);

        comment_post = (Button) findViewById(R.id.comment_post);
        comment_text = (EditText) findViewById(R.id.comment_text);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noReplies = (TextView) findViewById(R.id.no_replies);
        commentsContainer = (LinearLayout) findViewById(R.id.comments_container);
        parentContainer = (LinearLayout) findViewById(R.id.original_comment);
        adViewContainer = (LinearLayout) findViewById(R.id.adView_container);
        moPubView = (MoPubView) findViewById(R.id.adview);
        parentComment = (TextView) findViewById(R.id.original_comment_text);
        parentPoster = (TextView) findViewById(R.id.original_comment_poster);

        // getExtras() must not be null here, since image_id is always read from it; a parent_id
        // switches the screen to reply mode.
        if (getIntent().getExtras().getString("parent_id") != null) {
            parent_id = getIntent().getExtras().getString("parent_id");
            parent_comment = getIntent().getExtras().getString("parent_comment");
            parent_poster = getIntent().getExtras().getString("parent_poster");
            parentContainer.setVisibility(View.VISIBLE);
            // Decoded twice, so doubly escaped text ends up plain: &amp;quot; becomes &quot; and
            // then a quote mark; the result is trimmed.
            parentComment.setText(Html.fromHtml(Html.fromHtml(parent_comment).toString()).toString().trim());
            parentPoster.setText(parent_poster);
        }
        image_id = getIntent().getExtras().getString("image_id");

        // Holds CommentSortBy, which loadData and the menu both read, and which the sort items
        // write through editor.
        prefs = getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);
        editor = prefs.edit();

        comment_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact empty string is refused; text of spaces alone is posted.
                if (comment_text.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(CommentsActivity.this, "You must enter a valid comment", Toast.LENGTH_SHORT).show();
                } else {
                    // With no signed-in user the sign-up screen opens instead, and the typed text
                    // stays in the field.
                    if (user == null) {
                        Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
                        startActivity(intent);
                    } else {

                        WebServiceSocket socket = new WebServiceSocket();
                        socket.setWebServiceCommuncatorListener(CommentsActivity.this);
                        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

                        // A reply is sent against its parent with image_id 0; a top-level comment
                        // is sent against the image with replyto 0.
                        if (parent_id != null) {
                            params.add(new BasicNameValuePair("replyto", parent_id));
                            params.add(new BasicNameValuePair("image_id", "0"));
                        } else {
                            params.add(new BasicNameValuePair("replyto", "0"));
                            params.add(new BasicNameValuePair("image_id", image_id));

                        }

                        params.add(new BasicNameValuePair("comment", comment_text.getText().toString()));
                        // Request code 12 lets the callbacks tell a post from a list fetch, which
                        // uses 1.
                        socket.fetch(12, params, CommentsActivity.this);
                        // The field is locked while the post is sent; its answer or a failed connection
                        // enables it again.
                        comment_text.setEnabled(false);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page when the list nears its end
                if (firstVisibleItem + visibleItemCount == totalItemCount - 3) {
                    // Lists of nine rows or fewer never page.
                    if (totalItemCount > 9) {
                        // onScroll fires many times per scroll; the flag lets only one page
                        // request be in flight.
                        if (!isLoading) {
                            loadData(false, "");
                        }
                    }

                }
            }
        });

        pullToRefreshListView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        progressBar.setVisibility(View.VISIBLE);
                        // A pull empties the list state and fetches the first page again.
                        loadData(true, "");
                    }
                });
        listView.setGroupIndicator(null);
        progressBar.setVisibility(View.VISIBLE);
        // The spinner shown above stays until onConnectionDone or onConnectionError hides it.
        loadData(true, "");
        initializeAd(adViewContainer, moPubView);
    }

    /**
     * Builds and sends request 1. isReset replaces comments with an empty array first, so no
     * last_id or shown_ids go out and the answer is handled as a first page. A non-empty parent
     * asks for that comment's replies and skips the paging fields. An exception, such as a row
     * without p_id, ends the call with nothing sent and isLoading left true.
     */
    public void loadData(boolean isReset, String parent) {
        try {
            isLoading = true;
            if (isReset) {
                comments = new JSONArray();
            }

            WebServiceSocket socket = new WebServiceSocket();
            socket.setWebServiceCommuncatorListener(this);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("image_id", image_id));
            // In reply mode every page is limited to the parent comment.
            if (parent_id != null) {
                params.add(new BasicNameValuePair("parent_comment_id", parent_id));
            }
            if (!parent.equalsIgnoreCase("")) {
                params.add(new BasicNameValuePair("parent_comment_id", parent));
            }

            // Paging: with rows shown, send the last row's p_id and every shown id joined by
            // commas; rows 5, 9 and 12 give last_id 12 and shown_ids "5,9,12".
            if (comments.length() > 0 && parent.equalsIgnoreCase("")) {
                params.add(new BasicNameValuePair("last_id", comments.getJSONObject(comments.length() - 1).getString("p_id")));
                String shownIds = "";
                String separator = "";
                for (int i = 0; i < comments.length(); i++) {
                    shownIds = shownIds + separator + comments.getJSONObject(i).getString("p_id");
                    separator = ",";
                }
                params.add(new BasicNameValuePair("shown_ids", shownIds));
            }

            params.add(new BasicNameValuePair("show_more_post", "0"));
            // Sort order from preferences, 2 (popular first) when unset.
            params.add(new BasicNameValuePair("sortby", prefs.getInt("CommentSortBy", 2) + ""));
            socket.fetch(1, params, this);
        } catch (Exception e) {

        }
    }

    @Override
    public void onConnectionOpen(int requestCode) {

        // While a post is in flight the button is disabled and relabelled; the answer or an error
        // restores it.
        if (requestCode == 12) {
            comment_post.setEnabled(false);
            comment_post.setText("Posting");
        }

        // Hidden whenever a request starts; onConnectionDone shows it again if the list ends up
        // empty.
        noReplies.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionError(String error) {
        // The paging guard, the spinners, the post button and the comment field are reset, as an
        // answer resets them.
        isLoading = false;
        pullToRefreshListView.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        comment_post.setEnabled(true);
        comment_post.setText("Comment");
        comment_text.setEnabled(true);
    }

    /**
     * One handler for posts (12) and list fetches (1). The shared resets run before parsing, so
     * they happen even if the response is not valid JSON; a parse error or a missing key stops the
     * rest and leaves the list as it was.
     */
    @Override
    public void onConnectionDone(int requestCode, String response, boolean fromCache) {
        try {
            isLoading = false;
            pullToRefreshListView.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            comment_post.setEnabled(true);
            comment_post.setText("Comment");
            JSONObject jsonObject = new JSONObject(response);

            if (requestCode == 12) {
                comment_text.setEnabled(true);
                // On success the server's new comment is put at the front of a fresh array ahead
                // of the old rows, whatever the sort order, and the adapter is rebuilt.
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {

                    InputMethodManager imm = (InputMethodManager) CommentsActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(comment_text.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    comment_text.setText("");
                    Toast.makeText(CommentsActivity.this,
                            "Comment Posted",
                            Toast.LENGTH_SHORT).show();
                    JSONObject newComment = jsonObject.getJSONObject("comment");
                    JSONArray newComments = new JSONArray();
                    newComments.put(newComment);
                    for (int i = 0; i < comments.length(); i++) {
                        newComments.put(comments.getJSONObject(i));
                    }

                    comments = newComments;
                    // In reply mode the whole updated reply list is published, so the screen that
                    // resumes next can put it under this parent.
                    if (parent_id != null) {
                        updatedSubCommentId = parent_id;
                        updatedSubComments = comments;
                    }
                    adapter = new CommentsActivityAdapter(CommentsActivity.this);
                    listView.setAdapter(adapter);
                } else {
                    Toast.makeText(CommentsActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }

            }

            if (requestCode == 1) {

                if (jsonObject.has("comments")) {
                    // Replies to one comment reached a top-level screen: they are stored under
                    // that comment's id and shown, and comments and the empty message are left
                    // alone.
                    if (!jsonObject.isNull("parent_id") && parent_id == null) {
                        subComments.put(jsonObject.getString("parent_id"), jsonObject.getJSONArray("comments"));
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // An empty page leaves isLoading true, so scrolling fetches nothing more until
                    // a refresh or sort change.
                    if (jsonObject.getJSONArray("comments").length() == 0)
                        isLoading = true;
                    // Existing rows mean this was a next page, so it is appended; otherwise it is
                    // a first page or a reset, and the adapter is rebuilt.
                    if (comments.length() > 0) {
                        JSONArray newComments = jsonObject.getJSONArray("comments");
                        for (int i = 0; i < newComments.length(); i++) {
                            comments.put(newComments.getJSONObject(i));
                        }

                        adapter.notifyDataSetChanged();

                    } else {
                        comments = jsonObject.getJSONArray("comments");
                        adapter = new CommentsActivityAdapter(CommentsActivity.this);
                        listView.setAdapter(adapter);
                    }

                    // Empty after merging: the message differs between the comment list and a
                    // reply list.
                    if (comments.length() <= 0) {
                        noReplies.setVisibility(View.VISIBLE);
                        if (parent_id == null) {
                            noReplies.setText(R.string.comments_no_comments);
                        } else {
                            noReplies.setText(R.string.comments_no_replies);
                        }

                    }


                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_comments, menu);
        // The sort item's title shows the saved choice; a value other than 0, 1 or 2 keeps the
        // title from the menu resource.
        main = menu.findItem(R.id.menu_sort);
        if (prefs.getInt("CommentSortBy", 2) == 0)
            main.setTitle(getString(R.string.comment_newest_first));
        else if (prefs.getInt("CommentSortBy", 2) == 1)
            main.setTitle(getString(R.string.comment_oldest_first));
        else if (prefs.getInt("CommentSortBy", 2) == 2)
            main.setTitle(getString(R.string.comment_popular_first));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort choice saves itself, refetches from the first page and relabels the sort item;
        // other items go straight to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_sort_newset: {
                currentSort = 0;
                editor.putInt("CommentSortBy", 0);
                editor.apply();
                progressBar.setVisibility(View.VISIBLE);
                loadData(true, "");
                main.setTitle(getString(R.string.comment_newest_first));
                break;
            }
            case R.id.menu_sort_oldest: {
                currentSort = 1;
                editor.putInt("CommentSortBy", 1);
                editor.apply();
                progressBar.setVisibility(View.VISIBLE);
                loadData(true, "");
                main.setTitle(getString(R.string.comment_oldest_first));
                break;
            }
            case R.id.menu_sort_popular: {
                currentSort = 2;
                editor.putInt("CommentSortBy", 2);
                editor.apply();
                progressBar.setVisibility(View.VISIBLE);
                loadData(true, "");
                main.setTitle(getString(R.string.comment_popular_first));
                break;
            }

        }

        // Reached for the sort items too, so the superclass sees every selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_comments;
    }

}
