/*
 * Lets the user build a poster from an image passed in the launching intent. Text typed into the
 * title or subtitle field is copied live into the poster view, a radio group picks which of the
 * two fields is shown, and a colour dialog sets the poster background. The next button renders the
 * poster to a randomly named JPEG in the cache images directory and, once the view reports the
 * save, opens the rotate screen with that path. The static svHeight and mvHeight keep the scroll
 * view and image heights, so later image loads can restore the scroll area's size. The soft
 * keyboard is hidden on taps outside the focused field and the radio group.
 */
package com.zenredex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zenredex.util.Common;
import com.zenredex.util.ImageCreatedListener;
import com.zenredex.util.ImageLoader;
import com.zenredex.util.MyApplication;
import com.zenredex.widgets.AmbilWarnaDialog;
import com.zenredex.widgets.MotivationalPostersView;
import com.sphinx.lolpics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

public class MotivationalPostersActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Read from the "lol_image_path" extra in onCreate; when it is null no image is loaded into
	 * the poster view.
	 */
	private String imagePath = null;
	private RelativeLayout nextButton;
	private RelativeLayout changeBgButton;
	/**
	 * Starts at white and is passed back to the colour dialog as its initial colour, so reopening
	 * the dialog shows the current choice.
	 */
	private int bgColor = Color.WHITE;
	public EditText subtitleText;
	public EditText titleText;
	private MotivationalPostersView mpv;
	/**
	 * Created on the first save and reused with show() on later saves; the save listener dismisses
	 * it.
	 */
	public ProgressDialog pd = null;
	private ScrollView sc;
	public RadioGroup positionRadioGroup;
	/**
	 * Static, so the value outlives this activity instance within the process; zero means no
	 * height has been recorded yet. It is set on the first image load and applied again on later
	 * loads.
	 */
	public static int svHeight = 0;
	/**
	 * Height of the poster's image view, taken when a save finishes; a later resize reloads the
	 * image if the view has become shorter than this.
	 */
	public static int mvHeight = 0;

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the poster view's cached images while paused; onResume restores the image
		// before the next layout.
		mpv.clearMemoryCache();
	}

	/**
	 * Does nothing until svHeight has been recorded. Otherwise, after a one-second delay, it fixes
	 * the scroll view to that height, tells the poster view its parent height, and redraws the
	 * poster.
	 */
	private void setScrollViewHeight(boolean scroll) {
		if (svHeight != 0) {
			sc.postDelayed(new Runnable() {

				@Override
				public void run() {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sc
							.getLayoutParams();
					// The scroll view may not have layout params yet, so a full-width,
					// wrap-content set is created to carry the height.
					if (params == null) {
						params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					params.height = svHeight;
					sc.setLayoutParams(params);
					sc.requestLayout();
					mpv.setParentHeight(svHeight);
					// For example, if the last save recorded mvHeight 900 and the image view now
					// measures 700, the image is reloaded; at 900 or more only a redraw happens.
					if (mpv.getImageView().getHeight() < mvHeight) {
						mpv.reloadImage();
					}
					mpv.invalidate();
				}
				
			}, 1000);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		mpv.restoreImage();
		// The listener removes itself on its first call, so the measured height is passed to the
		// poster view once per resume, not on every layout pass. The image, loaded before any
		// layout, is loaded again to fit that height.
		sc.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						MyApplication.removeOnGlobalLayoutListener(sc, this);
						int height = sc.getHeight();
						mpv.setParentHeight(height);
						mpv.reloadImage();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imagePath = getIntent().getStringExtra("lol_image_path");
		// Views must be looked up before listeners are attached and before the image is handed to
		// the poster view.
		inflateViewsFromXml();
		setListenersOnViews();
		// Sampling is on only when the "shouldSample" extra equals "yes" in any letter case; a
		// missing extra or any other value turns it off.
		boolean shouldSample = getIntent().getStringExtra("shouldSample") != null && getIntent().getStringExtra("shouldSample").equalsIgnoreCase("yes");
		if (imagePath != null) {
			mpv.setImageFromFile(new File(imagePath), shouldSample);
		}
	}

	private void setListenersOnViews() {
		nextButton.setOnClickListener(this);
		changeBgButton.setOnClickListener(this);
		mpv.setOnImageLoadedListener(new ImageLoader.OnImageLoadedListener() {

			@Override
			public void onImageLoaded(Bitmap bitmap) {
				// The first load after the process starts only records the scroll view's current
				// height; each later load applies that height again through setScrollViewHeight.
				if (svHeight == 0) {
					svHeight = sc.getHeight();
				}
				else {
					setScrollViewHeight(false);
				}
			}
		});
		mpv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the poster hides the keyboard, using the title field's window token for
				// the window.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
			}
		});
		titleText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit is copied straight into the poster's title view, so the poster shows
				// the field's current text.
				mpv.mTitleTextView.setText(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		subtitleText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mpv.mDescriptionTextView.setText(s);
				// After each subtitle edit the scroll view moves toward its end, keeping the lower
				// part of the poster in view.
				sc.scrollTo(0, sc.getBottom());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		positionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only one of the two fields is visible at a time, and the shown one takes focus
				// so typing goes to the chosen position; any other id leaves both fields as they
				// are.
				if (checkedId == R.id.top_radiobutton) {
					subtitleText.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					titleText.requestFocus();
				}
				else if (checkedId == R.id.bottom_radiobutton) {
					subtitleText.setVisibility(View.VISIBLE);
					titleText.setVisibility(View.GONE);
					subtitleText.requestFocus();
				}
			}
		});
	}

	private void inflateViewsFromXml() {
		this.getSupportActionBar().setTitle(R.string.lol_motivational_poster);
		nextButton = (RelativeLayout) findViewById(R.id.next_button);
		changeBgButton = (RelativeLayout) findViewById(R.id.change_bg_button);
		mpv = (MotivationalPostersView) findViewById(R.id.image_editor_layout);
		Point p = MyApplication.getScreenDimension(getWindowManager()
				.getDefaultDisplay());
		// Caps the image height at 80% of the screen width; for example, a 1080-pixel-wide screen
		// gives a cap of 864.
		mpv.setImageMaxHeight((int) (p.x * 0.80));
		titleText = (EditText) findViewById(R.id.motivational_title_text);
		subtitleText = (EditText) findViewById(R.id.motivational_subtitle_text);	
		sc = (ScrollView) findViewById(R.id.sc);
		positionRadioGroup = (RadioGroup) findViewById(R.id.textposition_radiogroup);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.next_button:
			// An empty subtitle hides its view on the poster before rendering; the success
			// callback makes it visible again.
			if (subtitleText.getText().toString().isEmpty()) {
				mpv.mDescriptionTextView.setVisibility(View.GONE);
			}
			File dirs = Common.getCacheImagesPath(getApplicationContext());
			// mkdir fails when a parent is missing or the directory already exists; mkdirs then
			// creates any missing parents.
			if (!dirs.mkdir()) {
				dirs.mkdirs();
			}
			// The name is a random double plus ".jpeg", for example "0.25.jpeg". This local path
			// shadows the field and is the one passed on to the next screen.
			final String imagePath = new File(dirs, (new Random().nextDouble() + ".jpeg"))
					.getAbsolutePath();
			File file = new File(imagePath);
			try {
				if (!file.exists())
					file.createNewFile();
				if (pd == null) {
					pd = ProgressDialog.show(MotivationalPostersActivity.this,
							"", getString(R.string.please_wait));
				} else {
					pd.show();
				}
				// Set before saveToFile starts. On success it records the image view height in
				// mvHeight and passes the path, the poster action and the top text to the rotate
				// screen.
				mpv.setListener(new ImageCreatedListener() {
					
					@Override
					public void imageSavedSuccessfully() {
						pd.dismiss();
						mvHeight = mpv.getImageView().getHeight();
						mpv.mDescriptionTextView.setVisibility(View.VISIBLE);
						Intent rotateIntent = new Intent(
								MotivationalPostersActivity.this,
								RotateImageActivity.class);
						rotateIntent.putExtra("user",
								Common.getCurrentUser(getApplicationContext()));
						rotateIntent.putExtra("lol_image_path",
								imagePath);
						rotateIntent
								.putExtra("action", Common.MOTIVATIONAL_POSTER);
						// Concatenating with an empty string turns the top text into a String,
						// giving "null" when it is null.
						rotateIntent.putExtra("description", mpv.getTopText()
								+ "");
						startActivity(rotateIntent);
					}
				});
				mpv.saveToFile(new File(imagePath));

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				pd.dismiss();
				Common.showAlert(MotivationalPostersActivity.this, "Error",
						getString(R.string.cannot_write_sd));
			} catch (IOException e) {
				e.printStackTrace();
				Common.showAlert(MotivationalPostersActivity.this, "Error",
						getString(R.string.cannot_write_sd));
			}
			break;
		case R.id.change_bg_button:
			// The dialog is not opened once the activity is finishing. OK stores the colour and
			// paints the poster background; Cancel changes nothing.
			if (!isFinishing())
				new AmbilWarnaDialog(this, bgColor,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								bgColor = color;
								mpv.setBackgroundColor(bgColor);
							}

							@Override
							public void onCancel(AmbilWarnaDialog dialog) {

							}
						}).show();
			break;
		}
	}
	
	/**
	 * Lets the touch reach its target first. Then, if an EditText had focus before the touch, it
	 * hides the keyboard on a finger lift outside both the focused field and the radio group, so
	 * switching position keeps the keyboard open.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    View v = getCurrentFocus();
	    boolean ret = super.dispatchTouchEvent(ev);
	    if (v instanceof EditText) {
	        // Focus is read again after dispatch because the touch may have moved it to another
	        // view.
	        View w = getCurrentFocus();
	        int scrcoords[] = new int[2];
	        w.getLocationOnScreen(scrcoords);
	        // Converts the raw screen point into the parent's coordinates, where the view's left,
	        // top, right and bottom are given. For example, a field at left 40 that sits at screen
	        // x 40 turns a tap at raw x 30 into 30 + 40 - 40 = 30, which is left of 40 and so
	        // outside.
	        float x = ev.getRawX() + w.getLeft() - scrcoords[0];
	        float y = ev.getRawY() + w.getTop() - scrcoords[1];
	        
	        int scrcoords2[] = new int[2];
	        positionRadioGroup.getLocationOnScreen(scrcoords2);
	        float x2 = ev.getRawX() + positionRadioGroup.getLeft() - scrcoords2[0];
	        float y2 = ev.getRawY() + positionRadioGroup.getTop() - scrcoords2[1];
	        
	        if (ev.getAction() == MotionEvent.ACTION_UP && 
	            (x < w.getLeft() || x >= w.getRight() || 
	            y < w.getTop() || y > w.getBottom()) &&
	            (x2 < positionRadioGroup.getLeft() || x2 >= positionRadioGroup.getRight() || 
	            y2 < positionRadioGroup.getTop() || y2 > positionRadioGroup.getBottom())) { 
	        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
	        }
	    }
	    return ret;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_motivational_posters;
	}
}
