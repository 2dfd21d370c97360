/*
 * Collects what is needed to upload a picture (a photo path, a description, a category and
 * acceptance of the terms) and posts it with the signed-in user's details. onCreate reads the
 * user, image path and action from the launching intent and wires the form. It then fetches the
 * category list in the background and calls setupCategories once the list arrives, which installs
 * the category picker and may preselect a category to match the action. When the menu's next item
 * is chosen, allRequiredInputsAvailable checks the inputs in order and fills description; only
 * then does uploadPhoto send the fields. On a reply containing "success" it shows a confirmation
 * and returns to the main page.
 */
package com.zenredex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenredex.util.Category;
import com.zenredex.util.Common;
import com.zenredex.util.ConnectionToHttp;
import com.zenredex.util.Log;
import com.zenredex.util.MyApplication;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.util.WebServiceSocketListener;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UploadPicActivity extends BaseActivity
{
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int REQ_PHOTO_CAMERA = 0x01;
	private static final int REQ_PICKER = 0x02;
	private CheckBox rRatedCheckBox;
	private CheckBox watermarkCheckBox;
	private CheckBox agreementCheckBox;
	private CheckBox captionCheckBox;
	private EditText descriptionEditText;
	private TextView agreementTextView;
	private TextView caption_textView;
	private TextView selectCategoryButton;
	private ImageView photoImageView;

	private LinearLayout captionContainer;
	private LinearLayout watermarkContainer;
	/**
	 * Created on the first upload and reused by later uploads, so repeated attempts show the same
	 * progress dialog.
	 */
	private ProgressDialog pd=null;

	/**
	 * Content URI that takePhoto asks the camera to write into, kept until onActivityResult reads
	 * it back for REQ_PHOTO_CAMERA.
	 */
	private String strImageUri = null;
	/**
	 * Filesystem path of the chosen picture; it is the file that uploadPhoto sends, and null or
	 * blank means no photo yet.
	 */
	private String imagePath=null;
	/**
	 * Filled from the edit text by allRequiredInputsAvailable and read by uploadPhoto, so
	 * validation must run before the upload.
	 */
	private String description=null;
	/**
	 * Index into categories, or -1 while none is chosen; index 0 is the synthetic all-pictures
	 * entry, so real picks are 1 or more.
	 */
	private int selectedCategory=-1;
	private ArrayList<Category> categories;
	private User user=null;

	/**
	 * Checks in a fixed order (photo, description, category, agreement) and reports only the first
	 * failure: a toast for a missing photo, an alert for the rest. A description made only of
	 * spaces counts as missing. As a side effect it stores the typed text in description.
	 */
	protected boolean allRequiredInputsAvailable()
	{
		if(imagePath==null||imagePath.trim().length()==0)
		{
			Toast.makeText(UploadPicActivity.this,getString(R.string.please_add_your_photo),Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			description=descriptionEditText.getText().toString();
			if(description!=null&&description.trim().length()!=0)
			{
				if(selectedCategory==-1)
				{
					String str=getString(R.string.please_select_category);
					Common.showAlert(UploadPicActivity.this, getString(R.string.app_name),str);
					return false;
				}
				else if(!agreementCheckBox.isChecked())
				{
					String str=getString(R.string.please_accept_terms_condition_message);
					Common.showAlert(UploadPicActivity.this, getString(R.string.app_name),str);
					return false;
				}
				return true;
			}
			else
			{
				String str=getString(R.string.enter_description);
				Common.showAlert(UploadPicActivity.this, getString(R.string.app_name),str);
				return false;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Posting defers loading until the view has been laid out, so getWidth and getHeight give
		// real sizes for resize. Without a picture path there is nothing to load.
		photoImageView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(imagePath!=null)
					Picasso.with(UploadPicActivity.this).load(new File(imagePath)).resize(photoImageView.getWidth(), photoImageView.getHeight()).centerInside().into(photoImageView);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so imagePath keeps any earlier picture.
		if (resultCode == Activity.RESULT_OK)
		{
			Uri targetUri = null;
			switch (requestCode)
			{
				case REQ_PHOTO_CAMERA:
					// The camera returns no data for EXTRA_OUTPUT captures, so the URI saved
					// before launch is used instead.
					targetUri = Uri.parse(strImageUri);
					break;
				case REQ_PICKER:
					if (data == null)
					{
						return;
					}
					targetUri = data.getData();
					break;
			}
			try
			{
				// The preview is a bitmap scaled to at most 600 by 600, while imagePath is
				// resolved to the full file. When hosted inside a parent activity, that parent is
				// used as the context. If either call throws, the exception is printed and
				// imagePath is not updated by this result.
				photoImageView.setImageBitmap(Common.getScaledBitmap((getParent()!=null)?getParent():UploadPicActivity.this, targetUri.toString(), 600, 600));
				imagePath=Common.getRealPathFromURI((getParent()!=null)?getParent():UploadPicActivity.this, targetUri);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Add a link to a textView
	 *
	 * @param tv
	 *            the TextView to which the link shall be added
	 * @param substring
	 *            the substring that will constitute the link
	 * @param link
	 *            the link
	 *
	 */
	public void addLink(TextView tv, String substring, final String link) {
	    // Re-setting the text as SPANNABLE makes getText return a Spannable that spans can be
	    // attached to.
	    String text = tv.getText().toString();
	    tv.setText(text, TextView.BufferType.SPANNABLE);
	    Spannable spans = (Spannable) tv.getText();
	    // Only the first occurrence becomes clickable; the substring must occur in the text, since
	    // indexOf gives -1 otherwise.
	    int start = text.indexOf(substring);

	    ClickableSpan myClickableSpan = new ClickableSpan() {

	        @Override
	        public void onClick(View widget) {
	        	// The span opens the given link in OtherAppsActivity, passed as an intent extra.
	        	Intent intent=new Intent(UploadPicActivity.this, OtherAppsActivity.class);
	        	intent.putExtra("http://www.pics-api.example/lolpics/api/getDataV8.php?", link);
	        	startActivity(intent);
	        }
	    };
	    spans.setSpan(myClickableSpan, start, start
	            + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Set underline for given substring in given TextView
	 *
	 * @param tv
	 *            the TextView in which you want to have underline
	 * @param text
	 *            the entire text displayed in the TextView
	 * @param substring
	 *            the substring in the text that shall be underlined
	 */
	public static void setUnderline(TextView tv, String text, String substring, int maxLine) {
	    // Underlines only the first occurrence of substring, which must be present in text;
	    // maxLine is not read.
	    tv.setText(text, TextView.BufferType.SPANNABLE);
	    Spannable spans = (Spannable) tv.getText();
	    int start = text.indexOf(substring);
	    spans.setSpan(new UnderlineSpan(), start, start + substring.length(),
	            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The user is later sent as attribution and user id, and imagePath may already hold a
		// picture made by an earlier screen.
		user=(User)getIntent().getParcelableExtra("user");
		imagePath=getIntent().getStringExtra("lol_image_path");
		
		captionContainer=(LinearLayout) findViewById(R.id.caption_container);
		watermarkContainer=(LinearLayout) findViewById(R.id.watermark_container);
		watermarkCheckBox=(CheckBox) findViewById(R.id.watermark_checkbox);
		
		getIntent().getIntExtra("action", -1);
		
		captionCheckBox=(CheckBox) findViewById(R.id.caption_checkbox);     
		// Fires on every change, both checking and unchecking, and hands the current description,
		// action, picture path and user to the caption screen.
		captionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				Intent createCaptionActivity=new Intent(UploadPicActivity.this, CreateCaptionActivity.class);
				createCaptionActivity.putExtra("description", descriptionEditText.getText().toString());
				createCaptionActivity.putExtra("action", getIntent().getIntExtra("action", -1));
				createCaptionActivity.putExtra("lol_image_path", imagePath);		    	
				createCaptionActivity.putExtra("user",Common.getCurrentUser(getApplicationContext()));
				createCaptionActivity.putExtra("shouldSample", "yes");
				startActivity(createCaptionActivity);
			}
		});      
		
		agreementCheckBox=(CheckBox) findViewById(R.id.agreement_checkbox);
		// The checkbox mirrors a static flag in Common, so an accepted agreement stays ticked when
		// this screen is opened again.
		agreementCheckBox.setChecked(Common.SELECTED_READ_AGREEMENT);
		agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Common.SELECTED_READ_AGREEMENT=isChecked;
			}
		});
		agreementTextView=(TextView) findViewById(R.id.agreement_textView);
		
		caption_textView=(TextView) findViewById(R.id.caption_textView);
		caption_textView.setText(Html.fromHtml("Would you like to add the description to your image as a caption? (<b><u>Recommended</u></b>!)"));
		
		// GIF uploads get neither caption nor watermark
		if(getIntent().getIntExtra("action", -1)==Common.NEW_GIF)
		{
			captionContainer.setVisibility(LinearLayout.GONE);
			watermarkContainer.setVisibility(LinearLayout.GONE);
		}
		   
		agreementTextView=(TextView) findViewById(R.id.agreement_textView);
		// LinkMovementMethod is what makes the ClickableSpans below react to taps.
		agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
		agreementTextView.setLineSpacing(0.1f, 1.0f);
		
		SpannableStringBuilder spanTxt = new SpannableStringBuilder();		
        String readAgreeed=getString(R.string.read_and_agreed_to);
        String termsOfService=getString(R.string.terms_of_service);
        spanTxt.append(readAgreeed);
        spanTxt.append(" "+termsOfService);
        // The terms text is appended with a leading space, and the span covers only its last
        // termsOfService.length() characters, leaving that space out. Example: "Read" plus "
        // Terms" gives length 10, so the span runs from 5 to 10 and covers exactly "Terms".
        spanTxt.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View v) 
			{
				Intent intent=new Intent(UploadPicActivity.this,OtherAppsActivity.class);
            	intent.putExtra("http://www.pics-api.example/lolpics/api/getDataV8.php?", "http://www.pics-api.example/terms.php");
            	startActivity(intent);
			}
        }, spanTxt.length() - termsOfService.length(), spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.append(" "+getString(R.string.and));
        String privacyPolicy=getString(R.string.privacy_policy);
        spanTxt.append(" "+privacyPolicy);
        // Same offset scheme as the terms link: the span starts after the space that precedes the
        // privacy policy text.
        spanTxt.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View v) 
			{
				Intent intent=new Intent(UploadPicActivity.this,OtherAppsActivity.class);
            	intent.putExtra("http://www.pics-api.example/lolpics/api/getDataV8.php?", "http://www.pics-api.example/privacypolicy.html");
            	startActivity(intent);
			}
        }, spanTxt.length() - privacyPolicy.length(), spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	

        agreementTextView.setText(spanTxt);
        
        agreementTextView.setLinkTextColor(Color.BLACK);
        
        rRatedCheckBox=(CheckBox)findViewById(R.id.r_rated_checkbox);
		photoImageView=(ImageView)findViewById(R.id.photo_imageview);
		// The image is only a preview here; taps on it are disabled.
		photoImageView.setEnabled(false);
		
		descriptionEditText=(EditText) findViewById(R.id.description_edittext);
		String str="";
		if(getIntent().getStringExtra("description")==null)
		{
			str="";
		}
		else
			str=getIntent().getStringExtra("description");		

		// A description passed in by the caller is shown on one line, with each newline turned
		// into a space.
		if(!str.equalsIgnoreCase(""))
		{			
			str=str.replaceAll("\n", " ");
			descriptionEditText.setText(str);

		}
		descriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v,
					int actionId, KeyEvent event) 
			{
				// Any editor action just hides the keyboard; returning true consumes it, so the
				// default action does not run.
				InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
				return true;
			}
		});

		getSupportActionBar().setTitle(R.string.lol_upload_picture);

		selectCategoryButton=(TextView)findViewById(R.id.select_category_button);
		// The category list is fetched off the UI thread. The picker listener is installed only in
		// onPostExecute, so until the list arrives, tapping the button does nothing.
		new AsyncTask<Object, Void, Void>() 
		{		
			@Override
			protected void onPreExecute() 
			{
				selectCategoryButton.setText("Loading Categories...");
			}
			@Override
			protected Void doInBackground(Object... params) 
			{					
				try 
				{					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("action", "getcategorylist"));
					// The list is requested for user id "0" rather than for the signed-in user.
					nameValuePairs.add(new BasicNameValuePair("userid", "0"));										
					String response=ConnectionToHttp.executePostRquest("http://www.pics-api.example/lolpics/api/getDataV8.php?", nameValuePairs);
					// This runs off the UI thread. Categories is only read again in onPostExecute
					// and in click handlers on the UI thread. If the request throws, categories is
					// left empty, as for a reply that is not a list.
					categories = getCategoriesListFromJson(response); 
					((MyApplication)getApplication()).setCategoriess(categories);					
				} 
				catch (Exception e)
				{
					categories = new ArrayList<Category>();
				}			
				return null;
			}
			@Override
			protected void onPostExecute(Void result) 
			{				
				// setupCategories may replace this label right away with a preselected category
				// name.
				selectCategoryButton.setText(R.string.lol_select_category);
                setupCategories();
			}
			// The result starts with a synthetic all-pictures entry with id "0", followed by the
			// server's categories in reply order. If the reply is not a JSON array, the list comes
			// back empty with no synthetic entry. A failure partway through keeps the entries
			// already parsed.
			private ArrayList<Category> getCategoriesListFromJson(String stringResponse) 
			{
				ArrayList<Category> categories = new ArrayList<Category>();
				try 
				{
					JSONArray categoryArray = new JSONArray(stringResponse);				
					Category category = new Category("0", "", getString(R.string.lol_all_pics), "","","");
					categories.add(category);		
					for (int i = 0; i < categoryArray.length(); i++) 
					{
						JSONObject categoryObjects = categoryArray.getJSONObject(i);
						String catId= null;
						String catUserId= null;
						String catName= null;
						String catWeight= null;
						String catImgUrl= null;
						String catEnableUpload= null;
						// When a field is missing, it and every field read after it stay null, but
						// the Category is still added.
						try 
						{
							catId  = categoryObjects.getString("id");
							//userid,name,weight,imageurl					
							catUserId = categoryObjects.getString("userid");
							catName = categoryObjects.getString("name");
							catWeight = categoryObjects.getString("weight");
							catImgUrl = categoryObjects.getString("imageurl");
							catEnableUpload = categoryObjects.getString("enable_upload");
						}
						catch(JSONException e)
						{
							Log.v("LOLPicsRebornField Not Found","NOT FOUND");
						}
						category = new Category(catId, catUserId, catName, catWeight,catImgUrl,catEnableUpload);					
						categories.add(category);
					}
				}
				catch (Exception e)
				{

				}
				return categories;
			}
		}.execute();


}//end oncreate

	/**
	 * Must run after categories is set. The picker lists every entry except index 0, so dialog
	 * position which maps back to index which + 1. Example: tapping the first row sets
	 * selectedCategory to 1, the first category from the server. After installing the picker, the
	 * launch action can preselect a category by name.
	 */
	public void setupCategories()
	{
		selectCategoryButton.setOnClickListener(new View.OnClickListener()
		{    		
			@Override
			public void onClick(View arg0) 
			{
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(UploadPicActivity.this);
				ArrayList<String> itemsArray = new ArrayList<String>();

				for (int i = 1; i < categories.size(); i++)
				{
					String itemName = categories.get(i).getCategoryName();
					itemsArray.add(itemName);
				}
				ArrayAdapter<String> categoryListAdapter = new ArrayAdapter<String>(UploadPicActivity.this,
						android.R.layout.simple_list_item_1, itemsArray);

				alertDialog.setTitle(R.string.select_category);
				alertDialog.setAdapter(categoryListAdapter, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					    dialog.dismiss();
						selectedCategory = which + 1;
						selectCategoryButton.setTextColor(Color.BLACK);
						selectCategoryButton.setText(categories.get(selectedCategory).getCategoryName());
						// Remembered in a static, so the last category picked is preselected the
						// next time this screen opens without a matching action.
						Common.SELECTED_CATEGORY=categories.get(selectedCategory).getCategoryName();
						
						
						// Only the categories named fail or win offer a stamp, and only when the
						// screen was opened without an action extra.
						if(categories.get(selectedCategory).getCategoryName().equalsIgnoreCase("fail")
								||categories.get(selectedCategory).getCategoryName().equalsIgnoreCase("win"))
						{
							AlertDialog alertD=new AlertDialog.Builder(UploadPicActivity.this)
							.setMessage(String.format(getString(R.string.would_you_like_to_stamp),categories.get(selectedCategory).getCategoryName()))
							.setPositiveButton(R.string.lol_ok,new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(final DialogInterface dialog, int which) 
								{
									Intent createStampScreen = new Intent(UploadPicActivity.this,CreateMemeActivity.class);							
	
									createStampScreen.putExtra("lol_image_path", imagePath);
	
									// The stamp screen gets the picture path and the category name
									// to stamp with.
									createStampScreen.putExtra("addStamp",categories.get(selectedCategory).getCategoryName());
									createStampScreen.putExtra("shouldSample", "yes");
									startActivity(createStampScreen);	
								}
							})
							.setNegativeButton(getString(R.string.lol_no), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{									

								}
							}).create();
							if(getIntent().getIntExtra("action", -1) == -1)
							{
								alertD.show();
							}
						}
					}
				});

				alertDialog.setNegativeButton(getString(R.string.lol_cancel), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					    dialog.dismiss();
					}
				});
				AlertDialog dialog=alertDialog.create();
				// Showing a dialog on a finishing activity would fail, so the picker is skipped
				// then.
				if(!isFinishing())
				dialog.show();
			}
		});

		// These branches match on the action extra. Each sets the button label and then searches
		// the full list, counting from 0 so the synthetic entry is included, for the first name
		// that matches case-insensitively. If no entry matches, the label changes but
		// selectedCategory keeps its value, so validation can still ask for a category.
		if (getIntent().getIntExtra("action", -1) == Common.MOTIVATIONAL_POSTER||getIntent()
				.getIntExtra("action", -1) == Common.MOTIVATIONAL_POSTER_FROM_GALLERY) 
		{
			selectCategoryButton.setText(getString(R.string.lol_motivational_poster));
			int counter=0;
			for(Category category:categories)
			{
				if(category.getCategoryName().equalsIgnoreCase("Motivational Posters"))
				{
					selectedCategory=counter;
					return;
				}
				counter++;
			}
		}
		else if(getIntent().getIntExtra("action", -1)==Common.GRAPH)
		{
			selectCategoryButton.setText(getString(R.string.graph_world));
			int counter=0;
			for(Category category:categories)
			{
				if(category.getCategoryName().equalsIgnoreCase(getString(R.string.graph_world)))
				{
					selectedCategory=counter;
					return;
				}
				counter++;
			}
		}
		else if(getIntent().getIntExtra("action", -1) == Common.MEME||getIntent()
				.getIntExtra("action", -1) == Common.MEME_FROM_GALLERY)
		{
			selectCategoryButton.setText(getString(R.string.meme_world));
			int counter=0;
			for(Category category:categories)
			{
				if(category.getCategoryName().equalsIgnoreCase(getString(R.string.meme_world)))
				{
					selectedCategory=counter;
					return;
				}
				counter++;
			}
		}			
		else if(getIntent().getIntExtra("action", -1) == Common.NEW_GIF)
		{
			selectCategoryButton.setText("LOL Gifs");
			int counter=0;
			for(Category category:categories)
			{
				if(category.getCategoryName().equalsIgnoreCase("LOL Gifs"))
				{
					selectedCategory=counter;
					return;
				}
				counter++;
			}
		}
		else if(!Common.SELECTED_CATEGORY.equalsIgnoreCase(""))
		{
			selectCategoryButton.setText(Common.SELECTED_CATEGORY);
			int counter=0;
			for(Category category:categories)
			{
				if(category.getCategoryName().equalsIgnoreCase(Common.SELECTED_CATEGORY))
				{
					selectedCategory=counter;
					return;
				}
				counter++;
			}
		}
	}

	protected void saveImage(Bitmap bitmap)
	{
		// Writes only when a picture path is set, and overwrites that file with the bitmap as a
		// JPEG at quality 100. The file is also marked for removal when the JVM exits.
		if(imagePath != null && imagePath.trim().length() > 0)
		{

			File file=new File(imagePath);
			file.delete();
			try
			{
				file.createNewFile();
				file.deleteOnExit();
				FileOutputStream destination = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, destination);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void takePhoto()
	{
		// Offers two sources. The camera path first creates a MediaStore entry titled with the
		// current time in milliseconds, so the camera has a URI to write into. If inserting into
		// external storage throws, internal storage is tried; if that throws too, a toast is shown
		// and the camera is not launched.
		final  AlertDialog alertD = new AlertDialog.Builder((getParent()!=null)?getParent():UploadPicActivity.this)
		.setTitle(R.string.how_to_add_images)
		.setPositiveButton(R.string.lol_add_from_camera, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				ContentValues values = new ContentValues();
				String currentTimestamp=String.valueOf(Calendar.getInstance().getTimeInMillis());				
				values.put(MediaStore.Images.Media.TITLE,currentTimestamp+".jpg");
				values.put(MediaStore.Images.Media.DESCRIPTION,"LOLPicsReborn"); 
				Uri	imageUri;
				try{
					imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				catch(Exception e){
					try{imageUri = getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);}
					catch(Exception e2){
						Toast.makeText(UploadPicActivity.this,getString(R.string.insert_memory_card),Toast.LENGTH_SHORT).show();
						return;						
					}				
				} 
				strImageUri = imageUri.toString();		
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri);
				takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(takePictureIntent, REQ_PHOTO_CAMERA);
			}
		})
		.setNegativeButton(R.string.lol_add_from_gallery, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The gallery picker reads internal media when external storage is not mounted,
				// and external media otherwise.
				if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				{
					startActivityForResult(new Intent("android.intent.action.PICK", MediaStore.Images.Media.INTERNAL_CONTENT_URI), REQ_PICKER);
				}
				else
				{
					startActivityForResult(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_PICKER);
				}
			}
		}) 
		.create();
		
		if(!isFinishing())
		alertD.show();
	}

	protected void uploadPhoto()
	{
		try
		{
			// A failure while showing the dialog is swallowed, so the upload still goes ahead.
			if(pd==null)
			{
				pd=ProgressDialog.show(UploadPicActivity.this,"","Uploading...");
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(false);
			}
			else
			{
				pd.show();
			}
	    }
	    catch(Exception e)
	    {
	        
	    }
			 
		// The picture is sent as the "image" part, alongside the form fields below.
		WebServiceSocket communicator = new WebServiceSocket(imagePath, "image");
		ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
		dataToSend.add(new BasicNameValuePair("image", imagePath));
		dataToSend.add(new BasicNameValuePair("attribution", user.getUserName()));
		dataToSend.add(new BasicNameValuePair("userid", user.getUserId()));
		// Relies on validation having ruled out selectedCategory == -1, which would make this get
		// throw.
		dataToSend.add(new BasicNameValuePair("categoryid", categories.get(selectedCategory).getCategoryId()));
		dataToSend.add(new BasicNameValuePair("description", description));
		dataToSend.add(new BasicNameValuePair("r_rated", rRatedCheckBox.isChecked() ? "Y" : "N"));
		// Watermark and edited flags are always sent as "N", whatever the watermark checkbox
		// shows.
		dataToSend.add(new BasicNameValuePair("watermark","N"));
		dataToSend.add(new BasicNameValuePair("isEdited","N"));
		communicator.fetch(23,dataToSend, false, UploadPicActivity.this);
		communicator.setWebServiceCommuncatorListener(new WebServiceSocketListener()
		{
			@Override
			public void onConnectionDone(int responseCode,String response,boolean status)
			{
				pd.dismiss();
				// Success is judged only by the reply text containing "success"; any other reply
				// shows a connectivity toast and leaves the form as it is for another try.
				if (response.contains("success"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadPicActivity.this); 
					if (rRatedCheckBox.isChecked())
					{
						builder.setMessage(R.string.r_rated_msg_picture_submitted);
					}
					else
					{
						builder.setMessage(R.string.picture_submitted);
					}
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							Intent mainPage=new Intent(UploadPicActivity.this,MainPageActivity.class);
							// REORDER_TO_FRONT brings an existing main page forward instead of
							// stacking a new one, and finish removes this screen.
							mainPage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(mainPage);
							finish();

						}
					});
					AlertDialog alert = builder.create();
					if(!isFinishing())alert.show();
				}
				else
				{
					Toast.makeText(UploadPicActivity.this,getString(R.string.make_sure_you_are_connected_to_internet),Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onConnectionOpen(int responseCode)
			{

			}

			@Override
			public void onConnectionError(String error)
			{

			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu's next item is retitled "agree", so tapping it accepts and submits in one step.
		getMenuInflater().inflate(R.menu.activity_signup_one_two_three, menu);
		menu.findItem(R.id.menu_next).setTitle(getString(R.string.agree));
		return true;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {	
    	int id = item.getItemId();
		if(id==R.id.menu_next)
		{			
			// The upload starts only if every check passes; a failed check has already shown its
			// message.
			if(allRequiredInputsAvailable())
			{
				uploadPhoto();
			}
		}
		return super.onOptionsItemSelected(item);
    }
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@
	Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{   //this is the event when user makes touch on display
		// The focused view is taken before dispatch, so the check below sees the field that was
		// focused when the touch began.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		if (v instanceof EditText)
		{
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts the touch from screen coordinates into the focused view's parent
			// coordinates so it can be compared with getLeft and getRight. Example: a field with
			// left 20 sits at screen x 100; a touch at raw x 90 gives x = 90 + 20 - 100 = 10,
			// which is below 20, so the touch is outside.
			float x = ev.getRawX() + w.getLeft() - scrcoords[0];
			float y = ev.getRawY() + w.getTop() - scrcoords[1];

			// The keyboard is hidden only when a touch ends outside the focused field; the touch
			// is still dispatched normally either way.
			if (ev.getAction() == MotionEvent.ACTION_UP 
					&& (x < w.getLeft() || x >= w.getRight() 
					|| y < w.getTop() || y > w.getBottom()) )
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
	}
	@Override
	public int getLayoutResource()
	{
		return R.layout.activity_upload_pic;
	}
}
