/*
 * Holds app-wide constants and static helpers. The constants are request codes, query and
 * preference keys, and server and image base addresses. The helpers cover dialogs, the soft
 * keyboard, camera and gallery picking, image scaling and cropping, user persistence, JSON user
 * parsing and number formatting. Image loading is a chain: getCroppedBitmap calls getScaledBitmap,
 * which decodes only the header, asks calculateInSampleSize for a factor, then reopens the stream
 * for the real decode. getPhotoFromCamera leaves its target content URI in the static imageUri,
 * and each call resets it, so the caller must read it back in onActivityResult before starting
 * another capture. User fields go into the private preferences file named by TAG: setCurrentUser
 * writes them, getCurrentUser reads them and logoutCurrentUser clears them. updateBaseUrls
 * rewrites the three mutable image base fields, which hold the built-in defaults until it runs.
 */
package com.zenredex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenredex.activities.NoticeActivity;
import com.sphinx.lolpics.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains Static variables which are used commonly
 *
 */
public class Common {

    /**
     * Used both as the log tag and as the name of the private SharedPreferences file that the user
     * helpers read and write, so changing its value makes previously stored login data
     * unreachable.
     */
    public static final String TAG = "LOLPicsReborn";
    /**
     * Integer status codes with three distinct values, so a caller can tell a rejected login apart
     * from a generic failure.
     */
    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;
    public static final int LOGIN_FAILED = 3;
    public static final String LOGIN_FAIL = "fail";
    public static final int SUCCESS_GETUSERSLIST = 11;
    /**
     * Ends in '?', so callers append query parameters straight after it with no separator of their
     * own.
     */
    public static final String URL = "http://www.studio.example/lolpics/api/getDataV8.php?";
    /**
     * Holds a key string, not an address, even though it sits beside the endpoint constants.
     */
    public static final String BASE_URL = "base_url_for_all_images";
    public static final int GRAPH = 2;
    /**
     * Query parameter and extra keys. Several share the same text: USERID and
     * USER_ID_FOR_FOLLOWERLIST are both "userid", and PICTURE_ID and PICTUREID are both
     * "pictureid". Wherever only the key string matters, these are interchangeable.
     */
    public static final String ACTION = "action";
    public static final String TOKEN = "token";
    public static final String FEEDTYPE = "feedtype";
    public static final String USER_ID_FOR_FOLLOWERLIST = "userid";
    public static final String USERID = "userid";
    public static final String CATEGORY_ID = "categoryid";
    public static final String PICTURE_ID = "pictureid";
    public static final String USER_NAME = "username";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String PROFILE = "profile";
    public static final String BLOKER_USER_ID = "blocker_userid";
    public static final String TO_USER_ID = "to_userid";
    public static final String FROM_USER_ID = "from_userid";
    public static final String REASON = "reason";
    public static final String DESCRIPTION = "description";
    public static final String PICTUREID = "pictureid";
    public static final String VOTE = "vote";
    public static final String IMAGE = "image";
    public static final String OLD_PASSWORD = "oldpassword";
    public static final String IMAGE_PATH = "lol_image_path";
    public static final String CURRENT_USER = "current_user";
    public static final String BLOCKED = "blocked";
    /**
     * USER_ID, USER_NAME, USER_EMAIL, USER_IMAGE_URL, USER_ACTIVE_KEY and USER_FACEBOOK_ID double
     * as the preference keys used by setCurrentUser, getCurrentUser and logoutCurrentUser.
     * Changing any of their values makes an already saved login unreadable.
     */
    public static final String USER_IMAGE_URL = "user_image_url";
    public static final String USER_ACTIVE_KEY = "active_key";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_FACEBOOK_ID = "facebook_userid";
    public static final String USER_ID = "user_id";
    public static final String FOLLOWING = "following";
    public static final String SEARCH = "search";
    public static final String SEARCH_WORD = "search_by_word";
    public static final String IS_REPORTING = "isFromReport";
    public static final String TITLE = "title";
    public static final String HAS_STARTED_ACTIVITY = "has_started_activity";
    public static final String HAS_PICTURE_DETAILS_ACTIVITY_STARTED_ACTIVITY = "has_picture_details_activity_started_activity";
    public static final String USER = "user";
    public static final int IS_SEARCH_USER = 1;
    public static final String IMAGE_ARRAY = "arraylist_of_images";
    /**
     * Request codes for startActivityForResult. Each caption, meme, motivational and lolify
     * variant of the camera and gallery pick has its own number, so the result handler can tell
     * which flow the image belongs to. The one-argument picker helpers use REQ_FROM_GALLERY and
     * REQ_PHOTO_CAMERA by default.
     */
    public static final int REQ_FROM_GALLERY = 1;
    public static final int REQ_PHOTO_CAMERA = 2;
    public static final int REQ_CROP = 3;
    public static final int REQ_FROM_GALLERY_CAPTION = 6;
    public static final int REQ_PHOTO_CAMERA_CAPTION = 5;
    public static final int REQ_PHOTO_CAMERA_MOTIVATION = 11;
    public static final int REQ_PHOTO_CAMERA_MEME = 9;
    public static final int REQ_PHOTO_CAMERA_LOLIFY = 7;
    public static final int REQ_FROM_GALLERY_MOTIVATION = 12;
    public static final int REQ_FROM_GALLERY_MEME = 10;
    public static final int REQ_FROM_GALLERY_LOLIFY = 8;
    /**
     * getGifFromGallery passes this code through the ordinary image picker, so this number is the
     * only thing that marks a GIF pick when the result returns.
     */
    public static final int REQ_GIF_FROM_GALLERY = 13004;
    public static final String IMAGE_LIST_TYPE = "Image_list_of";
    public static final String TAB_ID = "tab_id";
    public static final String USER_DETAILS_JSON_RESPONSE = "user_details_json_response";
    public static final String REFRESH_LIST = "refresh_list";
    public static final int FOR_LIKE = 1;
    public static final String TERMS_AGREED = "agreed_to_terms_of_service";
    public static final String LOL_LIVE_TIMEOUT = "lollive_timeout";
    public static final String LIKE_IDS = "likeids";
    public static final int IS_LIKE_LIST = 2;
    public static final String SELECTEDCAT = "selected_cat";
    public static final String FROM_ACTIVITY = "from_activity";
    public static final String REPORT_IMAGE = "report_image";
    public static final int IMAGE_REPORTED = 1;
    public static final String IMAGE_NAME = "image_name";
    public static final String SPECIAL_THANKS_URL = "http://www.studio.example/thanks_android.html";
    public static final String TERMS_SERVICE_URL = "http://www.studio.example/terms.php";
    public static final String UPLOAD_URL = "http://studio.example/lolpics/api/getDataV8.php?";
    public static final String REPORT_PROFILE_IMG_COPYRIGHT = "http://studio.example/lolpics/copyrightDevice.php?";
    public static final int showRateDialogAfter = 3;
    public static final String SELECTED_LAYOUT = "selected_layout";
    public static final String POSITION = "position";
    public static final String SUBSCRIBE_CAT_IDs = "subscribe_categoryids";
    /**
     * List-type selectors whose values overlap across groups. FOR_IMAGELIST_BY_CATEGORY and
     * FOR_DELETE_CATEGORY are both 2, FOR_REPORT_IMAGE and FOR_FOLLOWERS_LIST are both 4, and
     * FOR_BURY_IMAGE and FOR_FOLLOWING_LIST are both 5. Each value therefore only has meaning
     * together with the screen that reads it.
     */
    public static final int FOR_SEARCH_IMAGELIST = 1;
    public static final int FOR_IMAGELIST_BY_CATEGORY = 2;
    public static final int FOR_DELETE_CATEGORY = 2;
    public static final int FOR_BLOCK_LIST = 3;
    public static final int FOR_REPORT_IMAGE = 4;
    /**
     * The blocked-user and search-people list keys are both "userids".
     */
    public static final String LIST_BLOCKED_IUSER_IDs = "userids";
    public static final String LIST_FOLLOING_USER_IDs = "followingids";
    public static final String LIST_FOLLOWER_IUSER_IDs = "followerids";
    public static final String LIST_FOR_SEARCHPEOPLE_USER_IDs = "userids";
    public static final int FOR_BURY_IMAGE = 5;
    public static final String VERSION_CODE = "versionCode";
    public static final int FOR_FOLLOWERS_LIST = 4;
    public static final int FOR_FOLLOWING_LIST = 5;
    public static final int FOR_INSET_CATEGORY = 6;
    public static final String FROM = "from";
    public static final String MODE = "mode";
    public static final int IS_LIKE_LIST_FROM_COMMENTS = 104;
    public static final String TITLE_FOLLOWING = "Following";
    public static final String TITLE_FOLLOWERS = "Followers";
    public static final String TITLE_BLOCKED_USERS = "Blocked Users";
    public static final String LOL_COMMENTED_IMAGES_LIST = "commented_images_list";
    public static final String LOL_UPLOADED_BY_USER_IMAGES_LIST = "uploaded_by_user_images_list";
    public static final int CHANGE_PASSWORD = 88;
    public static final int FOR_RESEND_EMAIL = 90;
    public static final int FORGET_PASS = 77;
    /**
     * Not final, unlike its neighbours, so its value can be reassigned at run time.
     */
    public static int FOR_LOL_FAVORITE = 66;
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String STATUS_MSG_ID = "statusMsgId";
    public static final String LAST_SHOWN_DATE = "last_shown_date";
    public static final String NOTIFICATION_REMIND_ME_LATER_DATE = "notification_remind_me_later_date";
    public static final String RATE_US_TEXT = "rate_us_text";
    public static final String RATE_ME_SHOWN = "RATE_ME_SHOWN_COUNT";
    public static final String REMINDER_NOTIFICATION_TEXT = "reminder_notification_text";
    public static final String REPORT_URL = "http://studio.example/lolpics/report.php?imageid=";
    public static final String SIGNUP_IMAGE_URL = "imageurl";
    /*
    * show logged in toast
    * */
    public static final String SHOW_LOGGED_IN_TOAST = "show_login_toast";

    //---------------Actions-------------//
    public static final int NEW_CAPTION=777;
    /**
     * Action codes sit in the 700s, away from the request codes above.
     */
    public static final int NEW_GIF=778;

    //ShareAction constants
    public static final int MEME = 0;
    /**
     * Share action values skip 2, so they are not a contiguous range and cannot be used directly
     * as array indexes.
     */
    public static final int MOTIVATIONAL_POSTER = 1;
    public static final int CAPTION = 3;
    public static final int MEME_FROM_GALLERY = 4;
    public static final int MOTIVATIONAL_POSTER_FROM_GALLERY = 5;
    public static final String PRIVACY_POLICY_URL = "http://www.studio.example/privacypolicy.html";
    public static final String Permitted_Use_Policy = "http://studio.example/permittedusepolicy.html";

    public static final String OTHER_APPS_URL = "http://www.studio.example/otherapps/otherapp_lolpics.html";
    public static final String ABOUT_US_URL = "http://www.studio.example/aboutus.html";
    //-------------------------------------------------//
    public static final String SHOULD_SAMPLE = "shouldSample";
    /**
     * Evaluated once at class initialization, so it holds the external storage root as reported
     * when Common is first used.
     */
    public static File DOWNLOADED_IMAGES_PATH = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
            "LOL Pics");

    /**
     * getCacheImagesPath does not read this field; that method resolves its own '.imagecache'
     * directory.
     */
    public static File CACHE_IMAGES_PATH = new File(Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "//LOLPics", ".CACHE");

    /**
     * Overwritten from the caller's context on each getBitmapFromAsset call.
     */
    private static AssetManager assetManager;
    public static int[] SWIPE_REFRESH_COLORS = {-8505452, -16741721, -15753896, -2058463};
    public static boolean areSettingsDirty = false;
    public static final String DOWNLOAD_COUNT_UPDATE_URL = "http://www.studio.example/lolpics/updatedownload.php";
    /**
     * Defaults used until updateBaseUrls runs. The three addresses share a prefix and differ only
     * in their trailing media subfolder.
     */
    public static String FULL_IMAGE_BASE_URL = "http://cdn.studio.example/lolpics/assets/media/";
    public static String THUMB_IMAGE_ADDRESS = "http://cdn.studio.example/lolpics/assets/media/thumbs/";
    public static String URL_IMAGE_LIST = "http://cdn.studio.example/lolpics/assets/media/avatars/";
    public static final Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
    /**
     * Memoized result of getCacheImagesPath; once set, it is returned without checking the
     * directory again.
     */
    private static File cacheFilePath = null;
    /**
     * Cleared when neither cache location can be created; after that, getCacheImagesPath skips the
     * search and returns null on every call.
     */
    public static boolean writablePathExists = true;
    /**
     * logoutCurrentUser only replaces null here with an empty User; none of the preference helpers
     * read or write this field.
     */
    public static User user = null;
    public static String SELECTED_CATEGORY = "" ;
    public static boolean SELECTED_READ_AGREEMENT = false;
    /**
     * SimpleDateFormat is not thread-safe, so threads that share this single instance need outside
     * synchronization.
     */
    public static final SimpleDateFormat df_yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    /**
     * Pixel limit that getCroppedBitmap passes to getScaledBitmap for both width and height.
     */
    public static final int MAX_IMAGE_SIZE = 720;
    /**
     * Set by getPhotoFromCamera to the MediaStore row the camera writes into. It stays null if
     * both inserts fail, and the capture intent is still sent in that case.
     */
    public static Uri imageUri = null;


    /**
     * Takes string resource ids for the title and message. The context must be an Activity: the
     * cast below throws otherwise, the empty catch swallows that, and no dialog appears.
     */
    public static void showDialogWithMessage(Context con, int msgID, int descID) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(con);
            builder.setTitle(msgID);
            builder.setMessage(descID);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Skipped when the activity is finishing, because its window may already be going away
            // and showing a dialog there fails.
            if (!((Activity) con).isFinishing()) {
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Checks if the device is connected to internet
     *
     * @param context the Context from which this method is being called
     * @return true if the device is connected to the internet, false otherwise
     */
    public static boolean isOnline(final Context context) {
        return IoUtils.isOnline(context);
    }

    /**
     * @param contentUri uri
     * @return getPath
     */
    public static String getRealPathFromURI(final Context context, final Uri contentUri) {
        // Queries only the DATA column and returns its value from the first row. A null cursor
        // fails at getColumnIndexOrThrow, and an empty result makes getString throw, because
        // moveToFirst then leaves no current row.
        final String[] proj = {MediaStore.Images.Media.DATA};
        final Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        final String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * @param context
     * @param photoUri file path
     * @return scaled bitmap
     * @throws Exception error
     */
    public static synchronized Bitmap getScaledBitmap(final Context context, String photoUri, int maxWidth, int maxHeight) throws Exception {
        if (photoUri.startsWith("/")) {
            photoUri = "file://" + photoUri;
        }
        Uri selectedImage = Uri.parse(photoUri);
        Log.v(TAG, "photoUri: " + selectedImage.toString());
        InputStream is_temp = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The first pass decodes only the header: with inJustDecodeBounds set, the call fills
        // outWidth and outHeight without allocating pixels.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is_temp, null, bitmapOptions);

        // The sample factor comes from those header sizes, and the same Options object is then
        // reused for the real decode.
        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, maxWidth, maxHeight);
        bitmapOptions.inJustDecodeBounds = false;
        try {
            if (is_temp != null) {
                is_temp.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The bounds pass has consumed the first stream, so a fresh stream is opened for the real
        // decode.
        InputStream is = null;
        is = context.getContentResolver().openInputStream(selectedImage);
        // decodeStream returns null when the data cannot be decoded, and that null is passed back
        // to the caller.
        Bitmap bmp = BitmapFactory.decodeStream(is, null, bitmapOptions);
        is.close();
        return bmp;
    }

    /**
     * Returns 1 when the image already fits within reqWidth by reqHeight, and also when the bounds
     * pass failed and left both sizes at -1. Otherwise it halves the longer side (width for
     * landscape, height for portrait or square) until that side drops below its limit, adding 2 to
     * the factor for each halving. Example: 2000x1000 with limits 720x720 halves 2000 to 1000 and
     * then to 500, giving 1+2+2 = 5. Both limits must be positive, because a limit of 0 never
     * stops the loop: 0 / 2 stays 0.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        float photoW = options.outWidth;
        float photoH = options.outHeight;
        int scaleFactor = 1;
        if (photoH > reqHeight || photoW > reqWidth) {
            if (photoW > photoH) {
                int newWidth = options.outWidth;
                while (newWidth >= reqWidth) {
                    newWidth = newWidth / 2;
                    scaleFactor += 2;
                }
            } else {
                int newHeight = options.outHeight;
                while (newHeight >= reqHeight) {
                    newHeight = newHeight / 2;
                    scaleFactor += 2;
                }
            }
        }

        return scaleFactor;
    }

    /**
     * Uses the same two-pass decode as the overload above, but the limits are the screen size from
     * MyApplication.getScreenDimension, so the result is sampled down toward the display size.
     */
    public static synchronized Bitmap getScaledBitmap(Context context, String photoUri) throws Exception {
        if (photoUri.startsWith("/")) {
            photoUri = "file://" + photoUri;
        }
        Uri selectedImage = Uri.parse(photoUri);
        Log.v(TAG, "photoUri: " + selectedImage.toString());
        InputStream is_temp = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is_temp, null, bitmapOptions);

        // The context must supply WINDOW_SERVICE, because the default display's size bounds the
        // decode.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = MyApplication.getScreenDimension(display);
        int height = size.y;
        int width = size.x;
        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, width, height);
        Log.v(TAG, "options.inSampleSize: " + bitmapOptions.inSampleSize);
        bitmapOptions.inJustDecodeBounds = false;
        try {
            if (is_temp != null) {
                is_temp.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        InputStream is = null;
        is = context.getContentResolver().openInputStream(selectedImage);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, bitmapOptions);
        is.close();
        return bmp;
    }

    /**
     * Reads User details from Shared Preferences file if they are stored.
     *
     * @param context
     * @return
     */
    public static User getCurrentUser(final Context context) {
        // Missing keys read back as empty strings. When no one is logged in, the id is empty and
        // the method returns null instead of a User with empty fields. This holds after
        // logoutCurrentUser even though that method leaves the Facebook id stored.
        final SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        final User user = new User(pref.getString(USER_ID, ""), pref.getString(USER_NAME, ""),
                pref.getString(USER_EMAIL, ""), pref.getString(USER_IMAGE_URL, ""), pref.getString(USER_ACTIVE_KEY, ""),
                pref.getString(USER_FACEBOOK_ID, ""));
        return (TextUtils.isEmpty(user.getUserId()) ? null : user);
    }

    /**
     * Sets User details to Shared Preferences file.
     *
     * @param context
     * @param newUser
     */
    public static void setCurrentUser(final Context context, User newUser) {
        // A null argument writes the values of a default-constructed User instead of throwing.
        if (newUser == null) {
            newUser = new User();
        }
        final SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putString(USER_ID, newUser.getUserId());
        editor.putString(USER_NAME, newUser.getUserName());
        editor.putString(USER_EMAIL, newUser.getEmail());
        editor.putString(USER_ACTIVE_KEY, newUser.isActive());
        editor.putString(USER_IMAGE_URL, newUser.getImageUrl());
        editor.putString(USER_FACEBOOK_ID, newUser.getFbUserId());
        // commit writes synchronously before returning, so a getCurrentUser call right afterwards
        // reads the new values.
        editor.commit();
    }

    public static void logoutCurrentUser(final Context context) {
        // Only makes sure the static user is non-null; apart from that, the in-memory user is not
        // reset here.
        if (user == null) {
            user = new User();
        }
        final SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        // Passing null to putString removes the key. The following getString calls therefore
        // return their "" defaults, and getCurrentUser reports no user. The Facebook id key is not
        // cleared.
        editor.putString(USER_ID, null);
        editor.putString(USER_NAME, null);
        editor.putString(USER_EMAIL, null);
        editor.putString(USER_ACTIVE_KEY, null);
        editor.putString(USER_IMAGE_URL, null);
        editor.commit();
    }

    /**
     * Returns file path where cached images are stored, in internal storage or,
     * failing that, on the SD card. Null value will be returned if neither is
     * writable
     *
     * @param context
     * @return
     */
    public static File getCacheImagesPath(Context context) {
        // The search runs at most until it succeeds or fails once. Later calls return the memoized
        // directory, or return null straight away after a failed search.
        if ((cacheFilePath == null) && (writablePathExists)) {
            // The first choice is '.imagecache' under <files dir>/<package name>, which lives in
            // app-private storage.
            File internalPath = new File(context.getFilesDir(), context.getPackageName());
            cacheFilePath = new File(internalPath, ".imagecache");
            // The internal folder is kept only if it exists or mkdirs succeeds; otherwise the
            // external fallback below is tried.
            if (!cacheFilePath.exists() && !cacheFilePath.exists() && !cacheFilePath.mkdirs()) {
                cacheFilePath = null;
            }

            if (cacheFilePath == null) {
                String state = Environment.getExternalStorageState();
                // The external fallback needs mounted storage with a writable root, and then uses
                // <external root>/<package name>/.imagecache.
                if (Environment.MEDIA_MOUNTED.equals(state) && (Environment.getExternalStorageDirectory().canWrite())) {
                    File externalPath = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
                    cacheFilePath = new File(externalPath, ".imagecache");
                    if (!cacheFilePath.mkdirs() && !cacheFilePath.exists() && !cacheFilePath.mkdir()) {
                        cacheFilePath = null;
                    }
                } else {
                    cacheFilePath = null;
                }
            }
        }
        // A failure is sticky: writablePathExists stays false until some code sets the public
        // field back to true.
        if (cacheFilePath == null) {
            writablePathExists = false;
        }
        Log.v(TAG + "in getCacheImagesPath", String.valueOf(cacheFilePath));
        return cacheFilePath;
    }

    /**
     * Shows an alert Dialog with specified message and title
     *
     * @param activity
     * @param title
     * @param msg
     */
    public static void showAlert(Activity activity, String title, String msg) {
        // When the message matches the no-connection string, ignoring case, a fixed title replaces
        // whatever title was passed.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle((activity.getString(R.string.make_sure_you_are_connected_to_internet)
                    .equalsIgnoreCase(msg)) ? "LOL Pics" : title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.lol_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!activity.isFinishing()) {
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows an alert Dialog with specified message and title
     *
     * @param activity
     * @param title
     * @param msg
     */
    public static void showAlert(final Activity activity, String title, String msg, DialogInterface.OnDismissListener dismissListener) {
        // Unlike the three-argument version, this one creates the dialog before the finishing
        // check. The dismiss listener is therefore attached even when the dialog is never shown,
        // and in that case it never fires.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle((activity.getString(R.string.make_sure_you_are_connected_to_internet)
                    .equalsIgnoreCase(msg)) ? "LOL Pics" : title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.lol_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            if (dismissListener != null) {
                alert.setOnDismissListener(dismissListener);
            }
            if (!activity.isFinishing()) {
                alert.show();
            }
        } catch (Exception e) {

        }
    }


    /**
     * @param dp      dp equivalent which should be converted into pixels
     * @param context context
     * @return pixel equivalent of dp
     */
    public static float dipToPixel(final Context context, float dp) {
        // Multiplies dp by the display density; for example, 16 dp on a density 2.0 screen (320
        // dpi) gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts a number of pixels into the corresponding number of dips
     */
    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the density scale, so 48 px at 480 dpi gives 48 / 3 = 16 dp. The int
        // cast truncates, so 50 px also gives 16.
        float dp = px / (metrics.densityDpi / 160f);
        return (int) dp;
    }

    /**
     * @param toMd5 String which needs to be hashed using Md5 algorithm
     * @return Md5 hashed string
     */
    public static String getMd5For(String toMd5) {
        // Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
        // charset, or an empty string if MD5 is unavailable. A null input throws
        // NullPointerException at getBytes.
        String md5 = "";
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
            digester.update(toMd5.getBytes());
            byte[] messageDigest = digester.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255, so a negative byte does not
                // come out as 'ffffff..'. The padding below then makes every byte exactly two
                // characters; for example, 0x0a becomes '0a'.
                String toAppend = Integer.toHexString(0xFF & messageDigest[i]);
                if (toAppend.length() == 1) {
                    toAppend = "0" + toAppend;
                }
                hexString.append(toAppend);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * The flags value 0 hides the keyboard however it was shown; the EditText is used only for its
     * window token.
     */
    public static void hideSoftKeyboard(Context context, final EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Context context, EditText editText) {
        // Focus is requested first so the keyboard, once shown, is bound to this field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // This is a toggle, so if the keyboard is already visible the call hides it instead. The
        // EditText's own context is used, not the context argument.
        imm.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Shows the notice screen
     *
     * @param activity
     */
    public static void showPopUp(Activity activity) {
        showPopUp(activity, true, null);
    }

    /**
     * Shows the notice screen if shouldShow is true
     *
     * @param activity
     */
    public static void showPopUp(Activity activity, boolean shouldShow, PopupWindow.OnDismissListener onDismissListener) {
        // Starts NoticeActivity only when shouldShow is true; otherwise the call does nothing.
        if (shouldShow) {
            activity.startActivity(new Intent(activity, NoticeActivity.class));
        }
    }

    /**
     * This function will allow the user to capture an image from camera
     *
     * @param activity current activity context
     */
    public static void getPhotoFromCamera(Activity activity) {
        getPhotoFromCamera(activity, REQ_PHOTO_CAMERA);
    }

    /***
     * This function will allow the user to capture an image from camera, sending the reqcode for onActivityResult
     *
     * @param activity current activity context
     * @param       reqCode request code
     */
    public static void getPhotoFromCamera(Activity activity, int reqCode) {
        // Cleared first, so a failed insert below leaves it null instead of pointing at an earlier
        // capture's row.
        imageUri = null;
        ContentValues values = new ContentValues();
        // The title is the current Date text with colons and spaces removed, which has one-second
        // resolution, so two captures within the same second get the same title.
        String photoName = Calendar.getInstance().getTime().toString().replace(":", "").replace(" ", "");
        photoName = photoName + ".jpg";
        values.put(MediaStore.Images.Media.TITLE, photoName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "LOL");

        // The external media store is tried first. If that insert throws, the internal store is
        // tried, and if that throws too, an alert is shown but the intent below still goes out.
        try {
            imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            try {
                imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
            } catch (Exception e1) {
                showAlert(activity, "", "Please insert the memory card before using the camera.");
            }
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // With EXTRA_OUTPUT set, the camera writes the image to imageUri, so the result handler
        // should load the photo from there rather than from the returned intent.
        activity.startActivityForResult(takePictureIntent, reqCode);
    }

    /**
     * This function will allow the user to select a photo from gallery.
     *
     * @param activity(used to send the activity context which initialized the
     *                                      call)
     */

    public static void getGifFromGallery(Activity activity) {
        getPhotoFromGallery(activity, REQ_GIF_FROM_GALLERY);
    }

    public static void getPhotoFromGallery(Activity activity) {
        getPhotoFromGallery(activity, REQ_FROM_GALLERY);
    }

    /**
     * This function will allow the user to select a photo from gallery,
     * receiving the request code from the calling activity.
     * activity initialized the call),reqcode(request code from the calling
     * activity)
     */

    public static void getPhotoFromGallery(Activity activity, int reqcode) {

        // Picks from the internal media store when external storage is not mounted, and from the
        // external store otherwise.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, reqcode);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, reqcode);

        }
    }

    /**
     * Used to find whether SD card is present or not
     *
     * @return true if sd card is present, false otherwise
     */

    public static boolean isSDPresent() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Executes a http Get request for specified url
     *
     * @param urlToRequest
     * @return response from the server as string
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static String executeGetRequest(final String urlToRequest) throws ClientProtocolException,
            IOException {
        // Uses the application instance as the context, so code that holds no Context can call it.
        return IoUtils.get(MyApplication.getInstance(), urlToRequest);
    }

    /**
     * Crops the image at the given path to the selection rectangle, which is
     * given in screen coordinates
     *
     * @return croppedImage
     */

    public static Bitmap getCroppedBitmap(Context context, ImageView mImageView, String mCurrentPhotoPath,
                                          Rect selectionRect, int screenWidth, int scrHeight) throws Exception {
        // The path is normalized first. The image is then decoded within MAX_IMAGE_SIZE on each
        // side, and the selection rectangle is mapped from screen pixels onto that smaller bitmap.
        if (mCurrentPhotoPath.startsWith("/")) {
            mCurrentPhotoPath = "file://" + mCurrentPhotoPath;
        }
        Uri selectedImage = Uri.parse(mCurrentPhotoPath);
        Log.v(TAG, "photoUri: " + selectedImage.toString());
        Bitmap resizedBitmap = getScaledBitmap(context, mCurrentPhotoPath, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        int cropX = 0;
        int cropY = 0;
        float computedWidth = resizedBitmap.getWidth();
        float computedHeight = resizedBitmap.getHeight();

        // Each edge is scaled by its fraction of the screen size. On a 1080-wide screen, a
        // selection from x 270 to 810 on a 720-wide bitmap gives cropX 180 and cropWidth 540 - 180
        // = 360.
        cropX = (int) (((float) selectionRect.left / screenWidth) * computedWidth);

        cropY = (int) (((float) selectionRect.top / scrHeight) * computedHeight);

        int cropWidth = (int) (((float) selectionRect.right / screenWidth) * computedWidth) - cropX;

        int cropHeight = (int) (((float) selectionRect.bottom / scrHeight) * computedHeight) - cropY;

        // createBitmap throws IllegalArgumentException when the mapped rectangle has zero size or
        // extends past the bitmap, so the selection must lie within the screen size passed in.
        Bitmap croppedImage = Bitmap.createBitmap(resizedBitmap, cropX, cropY, cropWidth, cropHeight);

        // The source is recycled only when both dimensions changed. createBitmap may return the
        // source itself for a full-size crop, and recycling it then would destroy the returned
        // bitmap.
        if ((croppedImage.getWidth() != resizedBitmap.getWidth())
                && (croppedImage.getHeight() != resizedBitmap.getHeight())) {
            resizedBitmap.recycle();
        }
        return croppedImage;

    }

    /**
     * @param fileName - name of the file present in assets
     * @param context  - Context of the calling activity
     */
    public static String saveImage(String fileName, Context context) {
        // Copies an asset image to the external storage root under the same name, re-encoded as
        // JPEG at quality 100. It returns that file's absolute path even when writing failed. If
        // the asset cannot be decoded, bitmap stays null and the compress call throws
        // NullPointerException.
        Bitmap bitmap = null;
        try {
            bitmap = getBitmapFromAsset(fileName, context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v("TAG", "In save Image");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        bitmap.recycle();
        // Uses the asset name as given, so an asset name that includes subfolders needs those
        // folders to exist on external storage; otherwise createNewFile throws, and that is only
        // logged.
        File fn = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
        try {
            Log.v("TAG", fn.getAbsolutePath());
            fn.createNewFile();
            FileOutputStream fo = new FileOutputStream(fn);
            fo.write(bytes.toByteArray());
            Log.v("Path for stored image", fn.getAbsolutePath().toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bit = decodeFile(fn, fileName);
        if (bit != null) {
            bit.recycle();
        }
        return fn.getAbsolutePath().toString();
    }

    /**
     * Reads <external root>/<fileName>.jpg, decodes it with inSampleSize 1, and returns null when
     * that file cannot be opened.
     */
    public static Bitmap decodeFile(File f, String fileName) {
        int IMAGE_MAX_SIZE = 70;
        File f1 = new File(Environment.getExternalStorageDirectory() + File.separator + fileName + ".jpg");
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f1), null, o);

            int w = o.outWidth;
            int h = o.outHeight;
            while (true) {
                if ((h / 2 < IMAGE_MAX_SIZE) || (w / 2 < IMAGE_MAX_SIZE)) {
                    break;
                }
                h /= 2;
                w /= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = 1;

            return BitmapFactory.decodeStream(new FileInputStream(f1), null, o2);

        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Returns null when the asset cannot be opened or decoded; an IOException from open is caught
     * and logged here.
     */
    private static Bitmap getBitmapFromAsset(String fileLoc, Context context) throws IOException {
        assetManager = context.getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(fileLoc);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Shows the same dialog as showAlert but takes any Context, casting it to Activity for the
     * finishing check. A non-Activity context throws at the cast, and the empty catch then drops
     * the dialog.
     */
    public static void showAlertSession(Context context, String title, String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.lol_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!((Activity) context).isFinishing()) {
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * common method to show exception()
     *
     * @param context Activity Context
     * @param error   boolean-whether the error is real time error while checking the device connectivity or response is not coming
     */
    public static boolean showExceptionMessage(final Context context, boolean error) {
        // Shows the no-connection message when error is true and the unable-to-connect message
        // otherwise, and always returns false. The no-connection text matches the check in
        // showAlert, so that dialog gets the fixed title.
        try {
            if (error) {
                showAlert((Activity) context, context.getString(R.string.lol_pics),
                        context.getString(R.string.make_sure_you_are_connected_to_internet));
            } else {
                showAlert((Activity) context, context.getString(R.string.lol_pics),
                        context.getString(R.string.Unable_to_connect));
            }
        } catch (Exception e) {

        }
        return false;
    }

    public synchronized static void updateBaseUrls(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl) || (baseUrl.trim().length() == 0) || (!baseUrl.startsWith("http://"))) {
            baseUrl = "http://cdn.studio.example/";
        } else if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        FULL_IMAGE_BASE_URL = baseUrl + "lolpics/assets/media/";
        THUMB_IMAGE_ADDRESS = baseUrl + "lolpics/assets/media/thumbs/";
        URL_IMAGE_LIST = baseUrl + "lolpics/assets/media/avatars/";
    }

    /**
     * Accepts either an object whose 'data' array holds the user or a bare array, and uses element
     * 0. Most fields try one key and then an alternative, such as 'follower_count' then
     * 'followerCount'. If both keys are missing, the JSONException from the second lookup
     * propagates. 'email' has no alternative, and 'gender' may be absent, in which case it stays
     * an empty string.
     */
    public static User parseUserFromJson(final String response) throws JSONException {
        JSONObject jobj;
        try {
            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = json.getJSONArray("data");
            jobj = (JSONObject) jsonArray.get(0);
        } catch (Exception e) {
            // Any failure in the object form, including a missing or empty 'data' array, falls
            // through to parsing the whole response as an array. If that also fails, the
            // JSONException propagates.
            JSONArray jsonArray = new JSONArray(response);
            jobj = jsonArray.getJSONObject(0);
        }
        String userId = "";
        try {
            userId = jobj.getString("id");
        } catch (Exception e) {
            userId = jobj.getString("userId");
        }
        String userName = "";
        try {
            userName = jobj.getString("username");
        } catch (Exception e) {
            userName = jobj.getString("userName");
        }
        String email = jobj.getString("email");
        String userSince = "";
        try {
            userSince = jobj.getString("since_member");
        } catch (Exception e) {
            userSince = jobj.getString("joinTime");
        }
        String imageUrl = "";
        try {
            imageUrl = jobj.getString("image_url");
        } catch (Exception e) {
            imageUrl = jobj.getString("imageUrl");
        }
        String followerCount = "";
        try {
            followerCount = jobj.getString("follower_count");
        } catch (Exception e) {
            followerCount = jobj.getString("followerCount");
        }
        String followingCount = "";
        try {
            followingCount = jobj.getString("following_count");
        } catch (Exception e) {
            followingCount = jobj.getString("followingCount");
        }
        String superfan = "";
        try {
            superfan = jobj.getString("superfan");
        } catch (Exception e) {
            superfan = jobj.getString("superFan");
        }
        String superfanDate = "";
        try {
            superfanDate = jobj.getString("superfan_date");
        } catch (Exception e) {
            superfanDate = jobj.getString("superfanDate");
        }
        String gender = "";
        try {
            gender = jobj.getString("gender");
        } catch (Exception e) {

        }
        // Fields the response does not supply are passed as empty strings.
        User user = new User(userId, userName, "", email, userSince, "", imageUrl, followerCount, followingCount,
                superfan, "", superfanDate, "");
        user.setGender(gender);
        return user;
    }

    /**
     * Both calls only request a collection and the runtime may ignore them, so no memory is
     * guaranteed to be freed when this returns.
     */
    public static void clearAllResources() {
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Counts below 10000 get US grouping: 9876 becomes '9,876' and 12.5 stays '12.5'. From 10000
     * up, the exponent is lowered to a multiple of 3 and the value is shown to one decimal with a
     * suffix. For example, 12345 gives exponent 4, lowered to 3, so 12.345 rounds to '12.3k';
     * 2500000 gives '2.5M', and 12000 gives '12.0k'. Values of 10^15 and above have no suffix
     * entry and throw ArrayIndexOutOfBoundsException.
     */
    public static String formatNumber(double count) {
        String output = "";
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        if (count < 10000) {
            return format.format(count);
        }
        String[] suffix = new String[]{"k", "M", "B", "T"}; //T = trillion

        // The floor of log10 is the digit count minus one; for example, 12345 gives 4.
        int value = (int) Math.log10(count);
        if (value >= 3) {
            for (int i = value; i > 0; i--) {
                if (i % 3 == 0) {
                    value = i;
                    break;
                }
            }
        }
        // Divides by the chosen power of ten, so 12345 / 10^3 gives 12.345.
        double newCount = count / Math.pow(10, value);
        //newCount now contains the new value, but as a decimal number; we need to round it off and append the proper suffix.

        if (value >= 3) //here, I didn't use newCount > 1000 because you could have newCount = 999.5, and thus be rounded to 1000
        {
            // Multiplying by 10, rounding and dividing by 10 keeps one decimal place, so 12.345
            // becomes 12.3. The suffix index (value / 3) - 1 maps exponent 3 to 'k' and exponent 6
            // to 'M'.
            newCount = (Math.round(newCount * 10d) / 10d);
            output = newCount + suffix[(value / 3) - 1];

        } else {
            output = count + "";
        }
        return output;
    }


    /**
     * Version aware implementation of {@link AsyncTask#execute(Object[])}. Executes the task with the specified
     * parameters.
     * <p/>
     * This method will internally call {@link AsyncTask#executeOnExecutor(Executor, Object[])} with
     * {@link AsyncTask#THREAD_POOL_EXECUTOR} on API versions starting with {@link android.os.Build.VERSION_CODES#HONEYCOMB}
     * (v3.0). An {@link UnsupportedOperationException} will <em>NOT</em> be thrown in this case.
     * <p/>
     * This method will internally call {@link AsyncTask#execute(Object[])} on previous API versions.
     *
     * @param task   the task to execute.
     * @param params the parameters of the task.
     * @param <P>    the type of the parameters.
     * @param <T>    the type of the managing {@link AsyncTask}
     */
    @SuppressLint("NewApi")
    public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task, P... params) {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel on newer versions, where plain execute
        // runs tasks one after another on a single serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    public static double mapRange(double fromStart, double fromEnd,
                                  double toStart, double toEnd, double value) {
        // Linear mapping between two ranges, with no clamping: 5 mapped from 0..10 onto 100..200
        // gives 150, and 15 gives 250. Equal fromStart and fromEnd divide by zero and give
        // infinity or NaN.
        return toStart + (value - fromStart) * (toEnd - toStart) / (fromEnd - fromStart);
    }

}
