package com.zenredex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.zenredex.util.Common;
import com.zenredex.util.ImageCreatedListener;
import com.zenredex.util.ImageLoader;
import com.zenredex.util.MyApplication;
import com.zenredex.widgets.CustomImageEditorView;
import com.zenredex.widgets.ModifiedTextHelperView;
import com.sphinx.lolpics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This activity lets the user add top and bottom text and stamps to
 * a given image file before previewing it.
 * 
 */
public class CreateMemeActivity extends BaseActivity implements View.OnClickListener
{

	// views
	private ScrollView sc;
	/**
	 * Draws the image, the top and bottom captions and any stamp views. Its memory cache is
	 * cleared in onPause and the image is restored in onResume.
	 */
	private CustomImageEditorView ciev;
	private RelativeLayout addTextButton, nextButton, stampButton;
	private EditText textEditText;

	/**
	 * Starts as the source path from the intent. Saving replaces it with the cache file path, so a
	 * second save hashes the cache path and writes to a different file name.
	 */
	private String imagePath; // original image path

	protected static final int REQ_STAMP = 10;

	private int textColor = Color.WHITE; // default color

	// editor panel views
	private ViewGroup editorViewGroup ;
	public SeekBar fontSize;
	public RadioButton fontOn, fontOff;
	public RadioGroup positionRadioGroup;
	private ProgressDialog pd=null ;
	/**
	 * Static, so it is shared by every instance of this activity. It stays 0 until the first image
	 * load records the scroll view height, and later loads reapply that value.
	 */
	public static  int svHeight ;

	@Override
	protected void onPause()
	{
		super.onPause();

		// clear the imageview memory cache
		ciev.clearMemoryCache();
	}


	/**
	 * Does nothing while svHeight is 0. The 1000 ms delay lets the new image lay out before the
	 * stored height is forced back on the scroll view and the editor.
	 */
	private void setScrollViewHeight(){
		if( svHeight != 0){
			sc.postDelayed(new Runnable() {
				@Override
				public void run() {

					LinearLayout.LayoutParams layoutParams = ( LinearLayout.LayoutParams)sc.getLayoutParams();
					if(layoutParams==null){
						layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					layoutParams.height = svHeight ;
					sc.setLayoutParams(layoutParams);
					sc.requestLayout();
					ciev.setParentHeight(svHeight);
					ciev.invalidate();

				}
			},1000  );

		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		ciev.restoreImage();

		// The listener removes itself on its first call, so the editor gets the measured height
		// once per resume and not on every layout pass. The image, loaded before any layout, is
		// loaded again to fit that height.
		sc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				MyApplication.removeOnGlobalLayoutListener(sc, this);

				int h = sc.getMeasuredHeight();

				ciev.setParentHeight(h);
				ciev.reloadImage();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		// image path passed in the intent
		imagePath = getIntent().getStringExtra("lol_image_path");

		// views
		inflateViewsFromXml();

		// event handling on views
		setListenersOnViews();

		// Sampling is on only when the extra equals "yes", ignoring case. A missing or other value
		// turns it off.
		boolean shouldSample = getIntent().getStringExtra("shouldSample")!=null && getIntent().getStringExtra("shouldSample").equalsIgnoreCase("yes");

		// setting image and some init task
		ciev.setImageFromFile(new File(imagePath), shouldSample );

		// setting text default color
		ciev.setTopTextColor(textColor);
		ciev.setBottomTextColor(textColor);
		ciev.setTopText("");
		ciev.setBottomText("");

		ciev.setActivity(this);

		textEditText.setVisibility(View.INVISIBLE);
		editorViewGroup.setVisibility(View.GONE);
		
		// With a preset stamp the bottom buttons are hidden, and saving goes through the options
		// menu "next" item instead.
		if(getIntent().getExtras().getString("addStamp")!=null){
			addTextButton.setVisibility(View.GONE);
			stampButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);

		}
	}

	/**
	 * set onclick listeners on view components
	 */
	private void setListenersOnViews()
	{
		
		// This must run after inflateViewsFromXml, because ciev is used here. The preset stamp
		// gets the same 200 x 130 dp box as one picked through REQ_STAMP.
		if(getIntent().getExtras().getString("addStamp")!=null){
			ModifiedTextHelperView mtv = ModifiedTextHelperView.getInstance(
					this, getIntent().getExtras().getString("addStamp"), false);
			mtv.setCaption(true);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) Common.dipToPixel(getApplicationContext(), 200),
					(int) Common.dipToPixel(getApplicationContext(), 130));
			ciev.addView(mtv, params);
		}
		// adding text button clicked
		addTextButton.setOnClickListener(this);

		// next button clicked
		nextButton.setOnClickListener(this);

		// add stamp clicked
		stampButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(CreateMemeActivity.this, SelectorActivity.class);
				ArrayList<String> items = new ArrayList<String>(3);
				items.add("FAIL");
				items.add("WIN");
				items.add("WTF");
				items.add("FML");
				
				intent.putStringArrayListExtra("EXTRA_ITEMS_ARRAY_LIST", items);
				intent.putExtra("EXTRA_TITLE", getString(R.string.select_stamp));
				startActivityForResult(intent, REQ_STAMP);
			}

		});
		
		ciev.setOnImageLoadedListener(new ImageLoader.OnImageLoadedListener(){

			@Override
			public void onImageLoaded(Bitmap bmp) {
				
				// The first load only records the height. Later loads restore it, so the scroll
				// area keeps the size it had on the first image.
				if( svHeight == 0){
					svHeight = sc.getHeight() ;
				}
				else
				setScrollViewHeight();
			}});

		// if text edit text keys are either of down, center, enter
		textEditText.setOnKeyListener(new View.OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// hides keyboard if any of down, center, enter is clicked
				if( KeyEvent.KEYCODE_ENTER == keyCode
						|| KeyEvent.KEYCODE_DPAD_DOWN == keyCode
						|| KeyEvent.KEYCODE_DPAD_CENTER == keyCode )
				{
					editorViewGroup.setVisibility(View.GONE);
					textEditText.setVisibility(View.INVISIBLE);
					
					final InputMethodManager imm = (InputMethodManager) textEditText
			                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(textEditText.getWindowToken(), 0);

					textEditText.requestFocus();
				}

				// Returning false leaves the key to the EditText's default handling after the
				// panel and keyboard are hidden.
				return false;
			}
		});

		//If the text editor is focussed ; scroll the scrollviewview such that the view containing the editable text
		//goes on top in the scrollviewview 

		textEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
										
					if(positionRadioGroup.getCheckedRadioButtonId() == R.id.bottom_radiobutton){
						// Scrolling one caption height above the target keeps some of the image
						// above the caption in view.
						sc.scrollTo(0, ciev.getBottomTextView().getBottom()-ciev.getTopTextView().getHeight());
				  	}else{
				  		sc.scrollTo(0,ciev.getTopTextView().getTop()-ciev.getTopTextView().getHeight());
				  	}
				}
			}
		});

		// while typing runtime changes on scrollingview
		textEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
									
				// The checked position decides which caption receives the typed text. Keep the
				// scroll and the copy below using the same test.
				if( positionRadioGroup.getCheckedRadioButtonId() == R.id.bottom_radiobutton )
				{
					sc.scrollTo(0, ciev.getBottomTextView().getBottom());
				}
				else 
				{
					sc.scrollTo(0,ciev.getTopTextView().getTop());
				}

				if( positionRadioGroup.getCheckedRadioButtonId() == R.id.bottom_radiobutton )
					ciev.setBottomText(s.toString());
				else
					ciev.setTopText(s.toString());

			}
		});

		// font size
		fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is taken as sp and converted to pixels with the system display metrics,
				// then truncated. For example, progress 20 at density 2 gives 40. Progress 0 gives
				// size 0.
				ciev.mTopTextView.setTextSize((int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP,
						progress,
						Resources.getSystem().getDisplayMetrics()));

				ciev.mBottomTextView.setTextSize((int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP,
						progress,
						Resources.getSystem().getDisplayMetrics()));
			}
		});

		// meme caption
		fontOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the newly checked button acts. The unchecked one also fires, with isChecked
				// false, and must not overwrite the type.
				if(isChecked){
					ciev.memeCaptionType =1 ;
					ciev.positionViews();
				}
			}
		});
		
		fontOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					ciev.memeCaptionType =2 ;
					ciev.positionViews();
				}
			}
		});
		
		// Position
		positionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			
			 @Override
			 public void onCheckedChanged(RadioGroup group, int checkedId) {
				 if( checkedId == R.id.top_radiobutton){					 
					 ciev.getTopTextView().setVisibility(View.VISIBLE);
					 CharSequence text = ciev.getTopText();					 
					 // The field is cleared, then the chosen caption is appended. Each change
					 // passes through the TextWatcher, which copies the field back to the checked
					 // position.
					 textEditText.setText("a");
					 textEditText.setText("");
					 textEditText.append(text);
					 
					
					 textEditText.requestFocus();
					 sc.scrollTo(0,ciev.getTopTextView().getTop());
				 }
				 else if( checkedId == R.id.bottom_radiobutton ){
					 
					 ciev.getBottomTextView().setVisibility(View.VISIBLE);
					 CharSequence text = ciev.getBottomText();
					 textEditText.setText("a");
					 textEditText.setText("");
					 textEditText.append(text);
							 
					 textEditText.requestFocus();
					 sc.scrollTo(0, ciev.getBottomTextView().getBottom());
				 }

			 }
		});
	}

	/**
	 * inflate views from xml
	 */
	private void inflateViewsFromXml()
	{
		// custom heading
		getSupportActionBar().setTitle(R.string.lol_meme);
		ciev = (CustomImageEditorView) findViewById(R.id.image_editor_layout);
		
		ciev.setTypeface(MyApplication.getInstance().getCustomFont("font/impact.ttf"));
		

		// buttons
		addTextButton 	= (RelativeLayout) findViewById(R.id.add_text_button);
		nextButton 		= (RelativeLayout) findViewById(R.id.next_button);
		stampButton 	= (RelativeLayout) findViewById(R.id.add_stamp_button);

		// edit text for adding text
		textEditText = (EditText) findViewById(R.id.text_edittext);

		// scroll view
		sc = (ScrollView) findViewById(R.id.sc);

		// editor panel layout
		editorViewGroup = (ViewGroup) findViewById(R.id.editor_linearlayout);
		fontSize = (SeekBar) findViewById(R.id.font_size);
		fontOn = (RadioButton) findViewById(R.id.font_on);
		fontOff = (RadioButton) findViewById(R.id.font_off);
		positionRadioGroup = (RadioGroup) findViewById(R.id.textposition_radiogroup);

	}

	
	//When all the text is added and the next button is pressed 
	//the image is saved to the cache images folder and opened in the preview
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id)
		{
			case R.id.add_text_button:
				editorViewGroup.setVisibility(View.VISIBLE);
				textEditText.setVisibility(View.VISIBLE);
				final InputMethodManager imm = (InputMethodManager) textEditText
		                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.toggleSoftInputFromWindow(textEditText.getWindowToken(),
		                InputMethodManager.SHOW_IMPLICIT, 1);				
				textEditText.requestFocus();
				// The caption of the checked position is loaded, as the TextWatcher copies the
				// field back to that position.
				CharSequence text = positionRadioGroup.getCheckedRadioButtonId() == R.id.bottom_radiobutton
						? ciev.getBottomText() : ciev.getTopText();
				textEditText.setText("a");
				textEditText.setText("");
				textEditText.append(text);
				break;

			case R.id.next_button:

				// close the last opened modified text view
				ModifiedTextHelperView.setFocused(false);

				// folder where the edited image is saved
				File dir = Common.getCacheImagesPath(getApplicationContext());

				// mkdir fails when the folder already exists or its parent is missing. mkdirs then
				// creates any missing parents.
				if( !dir.mkdir() )
					dir.mkdirs();

				// The name comes from the path's hashCode, so one source path always maps to one
				// file, overwritten on each save. A negative hash gives a name like "-123.jpeg".
				File f = new File(dir, imagePath.hashCode()+".jpeg");
				imagePath = f.getAbsolutePath();

				// now save the loaded image to above file
				try
				{
					if(!f.exists()) f.createNewFile();
					// One dialog is created and then reused on later saves. It is cancelable, so
					// the save callback can still run after the user dismisses it.
					if(pd==null)
					{
						pd=ProgressDialog.show(this, "", getString(R.string.please_wait));
						pd.setCancelable(true);
					}
					else
					{
						pd.show();
					}

					// The listener must be set before saveToFile, which reports completion through
					// it.
					ciev.setListener(new ImageCreatedListener() 
					{

						@Override
						public void imageSavedSuccessfully() 
						{
							pd.dismiss();

							Intent intent = new Intent(CreateMemeActivity.this, PreviewActivity.class);
							intent.putExtra("user", Common.getCurrentUser(getApplicationContext()));
							intent.putExtra("lol_image_path", imagePath );
							intent.putExtra("description",ciev.getTopText());
							intent.putExtra("action", Common.MEME);
							CreateMemeActivity.this.startActivity(intent);
						}
					});
					ciev.saveToFile(new File(imagePath));

				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					pd.dismiss();
					Common.showAlert(this, getString(R.string.error_dialog_title), getString(R.string.cannot_write_sd));
				}
				catch (IOException e)
				{
					e.printStackTrace();
					Common.showAlert(this, getString(R.string.error_dialog_title), getString(R.string.cannot_write_sd));
				}

				break;

		}
	}

	
	// When the add stamp button is clicked the stamps are shown and after the selection is done
	// the selected stamp is added to the editor as a modified text helper view
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored, including a canceled stamp picker.
		if ( resultCode == Activity.RESULT_OK )
		{
			switch (requestCode)
			{
				// stamp
				case REQ_STAMP:
					if( data != null )
					{
						ModifiedTextHelperView mtv = ModifiedTextHelperView.getInstance(
								this, data.getExtras().getString("EXTRA_SELECTED_ITEM"), false);
						mtv.setCaption(true);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								(int) Common.dipToPixel(getApplicationContext(), 200),
								(int) Common.dipToPixel(getApplicationContext(), 130));
						ciev.addView(mtv, params);
					}
					break;
				// This request code is forwarded to ModifiedTextHelperView unchanged.
				case ModifiedTextHelperView.REQ_FONT:
					// pass the result on to the modified text helper view
					ModifiedTextHelperView.deliverActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}

	@Override
	public int getLayoutResource()
	{
		return R.layout.activity_create_meme;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The "next" menu only exists in preset-stamp mode. Otherwise the bottom next button
		// saves.
		if(getIntent().getExtras().getString("addStamp")!=null){
			getMenuInflater()
			.inflate(R.menu.activity_signup_one_two_three, menu);}
			return true;
	}
	
	// save the edited image and open the preview
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case	R.id.menu_next:	
			// close the last opened modified text view
			ModifiedTextHelperView.setFocused(false);

			// folder where the edited image is saved
			File dir = Common.getCacheImagesPath(getApplicationContext());

			if( !dir.mkdir() )
				dir.mkdirs();

			File f = new File(dir, imagePath.hashCode()+".jpeg");
			imagePath = f.getAbsolutePath();

			// now save the loaded image to above file
			try
			{
				if(!f.exists()) f.createNewFile();
				if(pd==null)
				{
					pd=ProgressDialog.show(this, "", getString(R.string.please_wait));
					pd.setCancelable(true);
				}
				else
				{
					pd.show();
				}

				ciev.setListener(new ImageCreatedListener() 
				{

					@Override
					public void imageSavedSuccessfully() 
					{
						pd.dismiss();

						Intent intent = new Intent(CreateMemeActivity.this, PreviewActivity.class);
						intent.putExtra("user", Common.getCurrentUser(getApplicationContext()));
						intent.putExtra("lol_image_path", imagePath );
						intent.putExtra("description",ciev.getTopText());
						// In preset-stamp mode the stamp becomes Common.SELECTED_CATEGORY and no
						// "action" extra is sent.
						if(getIntent().getExtras().getString("addStamp")!=null)
						{
							Common.SELECTED_CATEGORY= getIntent().getExtras().getString("addStamp");
						}
						else
						{
						intent.putExtra("action", Common.MEME);
						}
						CreateMemeActivity.this.startActivity(intent);
					}
				});
				ciev.saveToFile(new File(imagePath));

			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				pd.dismiss();
				Common.showAlert(this, getString(R.string.error_dialog_title), getString(R.string.cannot_write_sd));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Common.showAlert(this, getString(R.string.error_dialog_title), getString(R.string.cannot_write_sd));
			}

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Focus is read before dispatch, so the check applies to the field that was focused when
		// the touch began.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		if (v instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// This turns the raw screen position into the parent's coordinates so it can be
			// compared with getLeft and getRight. For example, with rawX 100, view screen x 40 and
			// left 16, x is 76.
			float x = ev.getRawX() + w.getLeft() - scrcoords[0];
			float y = ev.getRawY() + w.getTop() - scrcoords[1];

			int scrcoords2[] = new int[2];
			positionRadioGroup.getLocationOnScreen(scrcoords2);
			float x2 = ev.getRawX() + positionRadioGroup.getLeft() - scrcoords2[0];
			float y2 = ev.getRawY() + positionRadioGroup.getTop() - scrcoords2[1];
			// The keyboard hides only on ACTION_UP outside both the field and the position radio
			// group. Taps on the radio buttons keep it open while switching captions.
			if (ev.getAction() == MotionEvent.ACTION_UP && ((x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) && (x2 < positionRadioGroup.getLeft() || x2 >= positionRadioGroup.getRight() || y2 < positionRadioGroup.getTop() || y2 > positionRadioGroup.getBottom()) ) { 

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
		//  This code checks if any clicked coordinates lie outside
		//the edittext's and the position radio group's boundaries, and if so hides the soft keyboard.
	}


}
