/*
 * Provides a text box that floats over a picture and can be editable or read-only, with handle
 * controls to remove it, hide the keyboard, pick a color, pick a font, resize it and move it. The
 * constructor builds the child views, gives them FrameLayout gravities and wires their listeners;
 * onInterceptTouchEvent re-sends touches that land on a handle to that handle. The resize and move
 * handles rewrite this box's RelativeLayout.LayoutParams, so the box must sit in a RelativeLayout
 * parent. A static currentFocus shared by all boxes records which one shows its handles, and
 * toggleFocus shows or hides them from isFocused and tells a static listener. adjustTextSize
 * refits the text to the box after edits and resizes.
 */
package com.zenredex.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenredex.activities.SelectorActivity;
import com.zenredex.util.Log;
import com.sphinx.lolpics.R;

import java.util.ArrayList;

public class ModifiedTextHelperView extends FrameLayout implements
		View.OnClickListener {

	private LayoutParams mEditTextLayoutParams;
	private MyTextView mEditText;
	private LayoutParams mRemoveButtonLayoutParams;
	private LayoutParams mReizeButtonLayoutParams;
	private LayoutParams mMoveButtonLayoutParams;
	private LayoutParams mColorButtonLayoutParams;
	private LayoutParams mFontButtonLayoutParams;
	private LayoutParams mHideKeyboardButtonLayoutParams;
	private Button hideKeyboardButton;
	private Button removeButton;
	private Button colorButton;
	private Button fontButton;
	private ImageView resizeImageView;
	private ImageView moveImageView;
	/**
	 * 23sp converted to pixels with the system display metrics; createViews applies it with
	 * COMPLEX_UNIT_PX, so it is the starting size in pixels.
	 */
	private static final int DEFAULT_TEXT_SIZE = (int) TypedValue
			.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23,
					Resources.getSystem().getDisplayMetrics());
	/**
	 * Lower and upper bounds for the grow and shrink loops in adjustTextSize, both already in
	 * pixels.
	 */
	private static final int minAllowedTextSize = (int) TypedValue
			.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
					Resources.getSystem().getDisplayMetrics());
	private static final int maxAllowedTextSize = (int) TypedValue
			.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50,
					Resources.getSystem().getDisplayMetrics());
	/**
	 * Side length of every handle, and also the text view's padding on all four sides, so the text
	 * is inset by one handle size.
	 */
	private int defaultViewsSize = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 30, Resources.getSystem()
					.getDisplayMetrics());
	private int textColor = Color.WHITE;
	/**
	 * Size counter stepped by adjustTextSize and by increaseTextSize/decreaseTextSize. It starts
	 * at 12 and is independent of DEFAULT_TEXT_SIZE.
	 */
	private int mTextSize = 12;
	private static final String TAG = "ModifiedTextHelperView";
	
	/**
	 * Gravity combinations for handle placement, also usable as arguments to setAlignment.
	 */
	public static final int topLeftGravity = Gravity.TOP|Gravity.LEFT;
	public static final int topCenterGravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
	public static final int topRightGravity = Gravity.TOP|Gravity.RIGHT;
	public static final int rightCenterGravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
	public static final int bottomRightGravity = Gravity.BOTTOM|Gravity.RIGHT;
	public static final int bottomCenterGravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
	public static final int bottomLeftGravity = Gravity.BOTTOM|Gravity.LEFT;
	public static final int leftCenterGravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
	/**
	 * Shared by every instance: set when a box gains focus, cleared when it loses focus or is
	 * removed. deliverActivityResult and getCurrentFocus read it.
	 */
	private static ModifiedTextHelperView currentFocus = null;
	/**
	 * Parent height cached on the first move gesture and reused by later moves.
	 */
	private int parentHeight = 0;
	private Activity activity;

	/**
	 * Index into fontsNames that is sent to SelectorActivity and read back from its result.
	 */
	private int selectedFontPosition = 0;

	/**
	 * When false, adjustTextSize returns at once and the text size stays as set.
	 */
	private boolean resize = true;

	/**
	 * Items shown by SelectorActivity; their order defines the positions exchanged through
	 * selectedFontPosition.
	 */
	public static ArrayList<String> fontsNames;
	static {
		fontsNames = new ArrayList<String>();
		fontsNames.add("Plain");
		fontsNames.add("Roman");
		fontsNames.add("Fantasy");
		fontsNames.add("Comic book");
		fontsNames.add("Sci-fi");
		fontsNames.add("Army");
		fontsNames.add("Romantic");
		fontsNames.add("Airstream");
	}

	/**
	 * Request code for the font picker; onActivityResult acts only on this code.
	 */
	public static final int REQ_FONT = 10001;

	/**
	 * Drags the bottom-right corner. On down it stores the finger's offset from that corner, and
	 * on move it sets width and height so the corner keeps that offset. Example: leftMargin 100,
	 * width 200, finger at raw x 310 gives dx 10; moving the finger to 410 gives width 410 - 10 -
	 * 100 = 300.
	 */
	private OnTouchListener resizeOnTouchListener = new OnTouchListener() {

		private float dx = 0;
		private float dy = 0;
		RelativeLayout.LayoutParams par;

		@Override
		public boolean onTouch(final View view, MotionEvent event) {
			Log.v(TAG, "" + event);

			float calculatedX = event.getRawX();
			float calculatedY = event.getRawY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A negative width or height is the WRAP_CONTENT or MATCH_PARENT constant, so the
				// measured size is used as the corner position instead.
				par = ((RelativeLayout.LayoutParams) getLayoutParams());
				dx = calculatedX
						- (par.leftMargin + (par.width < 0 ? ModifiedTextHelperView.this
								.getWidth() : par.width));
				dy = calculatedY
						- (par.topMargin + (par.height < 0 ? ModifiedTextHelperView.this
								.getHeight() : par.height));
				break;

			case MotionEvent.ACTION_UP:
				// Refits the text once more when the finger lifts.
				adjustTextSize();
				break;
			case MotionEvent.ACTION_MOVE:

				int oldHeight = par.height;
				int oldWidth = par.width;

				par.width = ((int) (calculatedX - dx)) - par.leftMargin;
				par.height = ((int) (calculatedY - dy)) - par.topMargin;
				// Keeps the box larger than the handle. With a 30px handle, any width or height
				// under 60 becomes 75.
				if (par.width < resizeImageView.getWidth() * 2)
					par.width = (int) (resizeImageView.getWidth() * 2.5f);
				if (par.height < resizeImageView.getWidth() * 2)
					par.height = (int) (resizeImageView.getWidth() * 2.5f);

				// Growth past the parent's size is rejected by restoring the value from before
				// this move event.
				if (par.height > ((View) getParent()).getHeight())
					par.height = oldHeight;
				if (par.width > ((View) getParent()).getWidth())
					par.width = oldWidth;
				setLayoutParams(par);
				adjustTextSize();

			default:
				break;
			}
			// Consuming every event, including DOWN, keeps later MOVE and UP events coming to this
			// listener.
			return true;
		}

	};
	private boolean mEditable;

	/**
	 * Call order matters: createViews needs the activity field and must exist before toggleFocus
	 * touches the handles, and initLayoutParams must create the params objects before
	 * positionViews sets their gravity. isFocused starts true, so a new box shows its handles and
	 * becomes currentFocus.
	 */
	public ModifiedTextHelperView(Activity activity, String text,
			boolean editable) {
		super(activity);
		this.activity = activity;
		this.mEditable = editable;
		createViews();
		toggleFocus();
		initLayoutParams();
		positionViews();

		setListenersOnViews();

		mEditText.setEnabled(editable);

		mEditText.setFocusable(editable);
		mEditText.setFocusableInTouchMode(editable);
		// A read-only box takes no input type; an editable one allows multiline text with sentence
		// capitals and no suggestions.
		if (!editable)
			mEditText.setInputType(InputType.TYPE_NULL);
		else
			mEditText
					.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		mEditText.setSingleLine(false);
		mEditText.setMaxLines(5);

		mEditText.setText("");
		mEditText.append(text);

		// bringToFront moves a child to the end of the draw order, so of these three the font
		// button ends up drawn on top.
		hideKeyboardButton.bringToFront();
		removeButton.bringToFront();
		fontButton.bringToFront();
	}

	private void setListenersOnViews() {
		removeButton.setOnClickListener(this);
		fontButton.setOnClickListener(this);
		colorButton.setOnClickListener(this);
		hideKeyboardButton.setOnClickListener(this);

		resizeImageView.setOnTouchListener(resizeOnTouchListener);
		moveImageView.setOnTouchListener(moveOnTouchListener);
		mEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// On an action id equal to the Enter or D-pad center key code, the soft
						// keyboard is hidden and the box is unfocused. Any other action returns
						// false, so default handling still runs.
						if ((actionId == KeyEvent.KEYCODE_ENTER)
								|| (actionId == KeyEvent.KEYCODE_DPAD_CENTER)) {
							InputMethodManager imm = (InputMethodManager) getContext()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mEditText
									.getWindowToken(), 0);
							isFocused = false;
							toggleFocus();
							return true;
						} else {
							return false;
						}
					}
				});
		mEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// A touch down on the text focuses the box. Returning false lets the text view
				// still handle the touch itself.
				if (action == MotionEvent.ACTION_DOWN) {
					isFocused = true;
					toggleFocus();
				}
				return false;
			}
		});
		// The inner text view's focus drives the handles through the same toggleFocus path.
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isFocused = hasFocus;
				toggleFocus();

			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Refits after every edit, including the append done by setText.
				adjustTextSize();
			}
		});

	}

	/**
	 * Replaces the content. The resulting text change triggers adjustTextSize.
	 */
	public void setText(String text) {
		mEditText.setText("");
		mEditText.append(text);
	}

	/**
	 * These gravities replace the ones given to the params in initLayoutParams. For example, the
	 * remove button is built top-left but ends up bottom-left, and the move button ends up
	 * bottom-center whether or not the box is editable.
	 */
	private void positionViews() {
		// Set gravity
		mHideKeyboardButtonLayoutParams.gravity = Gravity.TOP
				| Gravity.CENTER_HORIZONTAL;
		mRemoveButtonLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		mColorButtonLayoutParams.gravity = mEditable ? Gravity.LEFT
				| Gravity.BOTTOM : Gravity.TOP | Gravity.RIGHT;
		mFontButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		mReizeButtonLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		mMoveButtonLayoutParams.gravity = Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL;

		mEditText.setLayoutParams(mEditTextLayoutParams);
		hideKeyboardButton.setLayoutParams(mHideKeyboardButtonLayoutParams);
		removeButton.setLayoutParams(mRemoveButtonLayoutParams);
		colorButton.setLayoutParams(mColorButtonLayoutParams);
		fontButton.setLayoutParams(mFontButtonLayoutParams);
		resizeImageView.setLayoutParams(mReizeButtonLayoutParams);
		moveImageView.setLayoutParams(mMoveButtonLayoutParams);
		invalidate();
	}

	/**
	 * The order of the addView calls sets the initial drawing order, with the hide-keyboard button
	 * added last. The adjustTextSize call at the end returns early, because the text is still
	 * empty and unmeasured.
	 */
	private void createViews() {
		mEditText = new MyTextView(activity);
		hideKeyboardButton = new Button(getContext());
		removeButton = new Button(getContext());
		colorButton = new Button(getContext());
		fontButton = new Button(getContext());
		resizeImageView = new ImageView(getContext());
		moveImageView = new ImageView(getContext());

		addView(mEditText);
		addView(removeButton);
		addView(fontButton);
		addView(colorButton);
		addView(resizeImageView);
		addView(moveImageView);
		addView(hideKeyboardButton);

		mEditText.setPadding(defaultViewsSize, defaultViewsSize,
				defaultViewsSize, defaultViewsSize);
		mEditText.setTextColor(textColor);
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DEFAULT_TEXT_SIZE);
		mEditText.setBackgroundColor(Color.TRANSPARENT);
		mEditText.setGravity(Gravity.TOP | Gravity.LEFT);
		mEditText.setTypeface(null, Typeface.BOLD);
		mEditText.setClickable(true);
		mEditText.setShadowLayer(4, 0, 0, Color.BLACK);

		// A click on the frame outside the text also focuses the box.
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isFocused = true;
				toggleFocus();
			}
		});

		hideKeyboardButton.setBackgroundResource(R.drawable.kbd);
		// In the shown code the tags appear only as the log tag in viewContains.
		hideKeyboardButton.setTag("hideKeyboardButton");

		removeButton.setBackgroundResource(R.drawable.delete);
		removeButton.setTag("removeButton");

		resizeImageView.setBackgroundResource(R.drawable.resize);
		resizeImageView.setTag("resizeImageView");

		moveImageView.setBackgroundResource(R.drawable.move);
		moveImageView.setTag("moveImageView");

		colorButton.setBackgroundResource(R.drawable.color_picker_btn);
		colorButton.setTag("colorButton");

		fontButton.setBackgroundResource(R.drawable.font);
		fontButton.setTag("fontButton");
		adjustTextSize();

	}

	/**
	 * Every handle is a square of defaultViewsSize. The text view wraps its width and fills the
	 * frame's height.
	 */
	private void initLayoutParams() {
		mRemoveButtonLayoutParams = new FrameLayout.LayoutParams(
				defaultViewsSize, defaultViewsSize, topLeftGravity);
		mReizeButtonLayoutParams = new FrameLayout.LayoutParams(
				defaultViewsSize, defaultViewsSize, bottomRightGravity);
		mHideKeyboardButtonLayoutParams = new FrameLayout.LayoutParams(
				defaultViewsSize, defaultViewsSize, topCenterGravity);
		mColorButtonLayoutParams = new FrameLayout.LayoutParams(
				defaultViewsSize, defaultViewsSize, mEditable ? Gravity.LEFT
						| Gravity.BOTTOM : Gravity.RIGHT | Gravity.TOP);
		mFontButtonLayoutParams = new FrameLayout.LayoutParams(
				defaultViewsSize, defaultViewsSize, Gravity.RIGHT | Gravity.TOP);
		mMoveButtonLayoutParams = new FrameLayout.LayoutParams(
				defaultViewsSize, defaultViewsSize, mEditable ? Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL : Gravity.LEFT|Gravity.BOTTOM);
		mEditTextLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

	}

	@Override
	public void onClick(View v) {
		// Clears the shared focus first if it points here, so getCurrentFocus never returns a box
		// that has been detached.
		if (v == removeButton) {
			if (currentFocus == this)
				currentFocus = null;
			((ViewGroup) getParent()).removeView(this);
		} else if (v == hideKeyboardButton) {

			isFocused = false;
			toggleFocus();

		} else if (v == colorButton) {
			// No dialog is shown while the activity is finishing.
			if (activity.isFinishing())
				return;
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, textColor,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {

						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							Log.v("", "colorchoosen: " + color);
							// Storing the color means the next dialog opens with it as the initial
							// color.
							textColor = color;
							mEditText.setTextColor(textColor);

						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {

						}
					});
			dialog.show();
		} else if (v == fontButton) {
			// The result goes to the activity, which must pass it on through deliverActivityResult
			// for the index to be stored.
			Intent intent = new Intent(activity, SelectorActivity.class);
			intent.putExtra("EXTRA_SELECTED_ITEM_POSITION",
					selectedFontPosition);
			intent.putStringArrayListExtra("EXTRA_ITEMS_ARRAY_LIST", fontsNames);
			intent.putExtra("EXTRA_TITLE", "Select Font");
			activity.startActivityForResult(intent, REQ_FONT);
		}
	}

	/**
	 * Results that are not OK are ignored, and a null intent is logged and dropped. Only the font
	 * index is stored here; applying a typeface goes through setTypeface.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!(resultCode == Activity.RESULT_OK))
			return;
		switch (requestCode) {
		case REQ_FONT:
			if (data == null) {
				Log.e(TAG, "Data is null");
				return;
			}
			selectedFontPosition = data.getExtras().getInt(
					"EXTRA_SELECTED_ITEM_POSITION", selectedFontPosition);
		}
	}

	/**
	 * Scratch objects reused by viewContains, so no allocation happens for each touch event.
	 */
	private Rect hitRect = new Rect();
	private int[] loc = new int[2];
	/**
	 * When true, the move handler leaves bottomMargin untouched.
	 */
	private boolean caption = false;

	// Forward touches over the control handles to them
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Raw screen coordinates are tested against the handles in a fixed order: resize, move,
		// color, hide keyboard, font, remove; the first match wins. A copy of the event is
		// re-dispatched, with CANCEL or OUTSIDE turned into MOVE so a handle mid-gesture keeps
		// tracking. Returning true steals the rest of the gesture from the children.
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		if (viewContains(resizeImageView, x, y)) {
			MotionEvent event = MotionEvent.obtain(ev);
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE)
				event.setAction(MotionEvent.ACTION_MOVE);
			return resizeImageView.dispatchTouchEvent(event);
		} else if (viewContains(moveImageView, x, y)) {
			MotionEvent event = MotionEvent.obtain(ev);
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE)
				event.setAction(MotionEvent.ACTION_MOVE);
			return moveImageView.dispatchTouchEvent(event);
		} else if (viewContains(colorButton, x, y)) {
			MotionEvent event = MotionEvent.obtain(ev);
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE)
				event.setAction(MotionEvent.ACTION_MOVE);
			return colorButton.dispatchTouchEvent(event);
		} else if (viewContains(hideKeyboardButton, x, y)) {
			MotionEvent event = MotionEvent.obtain(ev);
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE)
				event.setAction(MotionEvent.ACTION_MOVE);
			return hideKeyboardButton.dispatchTouchEvent(event);
		} else if (viewContains(fontButton, x, y)) {
			MotionEvent event = MotionEvent.obtain(ev);
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE)
				event.setAction(MotionEvent.ACTION_MOVE);
			return fontButton.dispatchTouchEvent(event);
		} else if (viewContains(removeButton, x, y)) {
			MotionEvent event = MotionEvent.obtain(ev);
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE)
				event.setAction(MotionEvent.ACTION_MOVE);
			return removeButton.dispatchTouchEvent(event);
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean viewContains(View view, int rx, int ry) {

		getLocationOnScreen(loc);
		view.getHitRect(hitRect);

		hitRect.left = loc[0] - defaultViewsSize;
		hitRect.top = loc[1] - defaultViewsSize;
		hitRect.right = defaultViewsSize + defaultViewsSize;
		hitRect.bottom = defaultViewsSize + defaultViewsSize;

		// The tag set in createViews labels each log line, along with the tested rectangle and
		// point.
		Log.v("" + view.getTag(), "" + hitRect + ": " + rx + ",  " + ry);
		return hitRect.contains(rx, ry);
	}

	/**
	 * Drags the whole box. On down it stores the finger's offset from the top-left margins, and on
	 * move it sets the margins so that offset holds. Example: leftMargin 50, finger at 80 gives dx
	 * 30; the finger at 200 gives leftMargin 170.
	 */
	private OnTouchListener moveOnTouchListener = new OnTouchListener() {

		private float dx = 0;
		private float dy = 0;
		RelativeLayout.LayoutParams par;

		@Override
		public boolean onTouch(final View view, MotionEvent event) {

			float calculatedX = event.getRawX();
			float calculatedY = event.getRawY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				par = ((RelativeLayout.LayoutParams) getLayoutParams());
				dx = calculatedX - par.leftMargin;
				dy = calculatedY - par.topMargin;
				// Cached only once, so later changes to the parent's height are not seen here.
				if (parentHeight == 0)
					parentHeight = ((View) getParent()).getHeight();
				break;

			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:

				par.leftMargin = (int) (calculatedX - dx);
				par.topMargin = (int) (calculatedY - dy);

				// The top margin is limited to the range -130 to parentHeight - height + 110. With
				// a parent height of 1000 and a box height of 300, the largest allowed topMargin
				// is 810.
				if (par.topMargin < -130)
					par.topMargin = -130;

				ImageView imgView = null;
				if (getParent() instanceof CustomImageEditorView)
					imgView = ((CustomImageEditorView) getParent()).mImageView;

				if (par.topMargin > parentHeight - getHeight() + 110) {
					par.topMargin = parentHeight - getHeight() + 110;
				}
				if (!caption)
					par.bottomMargin = -(((View) getParent()).getHeight() - getHeight());
				// Right and bottom margins are set to minus the parent's spare room. With a parent
				// width of 1080 and a box width of 400, rightMargin becomes -680.
				par.rightMargin = -(((View) getParent()).getWidth() - getWidth());
				setLayoutParams(par);

			default:
				break;
			}
			return true;
		}
	};
	/**
	 * Starts true so that the first toggleFocus in the constructor shows the handles.
	 */
	private boolean isFocused = true;
	/**
	 * Scratch rectangles for adjustTextSize, created the first time it gets past its early
	 * returns.
	 */
	private Rect layoutRect;
	private Rect viewRect;
	/**
	 * One static listener shared by all boxes, called from every toggleFocus.
	 */
	private static OnFocusChangeListener ofcl;

	public void setCaption(boolean caption) {
		this.caption  = caption;

	}

	/**
	 * Applies isFocused to the handles and to the shared focus. Read-only boxes never show the
	 * font or hide-keyboard handles, and their cursor is not touched. The listener is told on
	 * every call, even when the state did not change.
	 */
	private void toggleFocus() {
		if (isFocused) {
			currentFocus = this;
			if(mEditable)
			mEditText.setCursorVisible(true);
			hideKeyboardButton.setVisibility(mEditable?VISIBLE:GONE);
			removeButton.setVisibility(VISIBLE);
			colorButton.setVisibility(VISIBLE);
			fontButton.setVisibility(mEditable?VISIBLE:GONE);

			resizeImageView.setVisibility(VISIBLE);
			moveImageView.setVisibility(VISIBLE);

		} else {
			if(mEditable)
			mEditText.setCursorVisible(false);
			hideKeyboardButton.setVisibility(GONE);
			removeButton.setVisibility(GONE);
			colorButton.setVisibility(GONE);
			fontButton.setVisibility(GONE);
			resizeImageView.setVisibility(GONE);
			moveImageView.setVisibility(GONE);
			currentFocus = null;
		}
		if (ofcl != null)
			ofcl.onFocusChange(this, isFocused);
	}

	/**
	 * Returns early when resizing is off, the text is empty or the text view is not yet laid out.
	 * The fit test compares a StaticLayout built at the content width with the padded content
	 * area. The layout width equals the width it was given, so only height decides the fit.
	 */
	protected void adjustTextSize() {
		if (!resize)
			return;
		String text = mEditText.getText().toString();
		if (TextUtils.isEmpty(text))
			return;
		if ((mEditText.getWidth() <= 0) || (mEditText.getHeight() <= 0))
			return;
		if (layoutRect == null) {
			layoutRect = new Rect();
			layoutRect.left = 0;
			layoutRect.top = 0;
		}
		if (viewRect == null) {
			viewRect = new Rect();
			viewRect.left = 0;
			viewRect.top = 0;
		}
		viewRect.right = mEditText.getWidth() - mEditText.getPaddingRight()
				- mEditText.getPaddingLeft();
		viewRect.bottom = mEditText.getHeight() - mEditText.getPaddingBottom()
				- mEditText.getPaddingTop();

		TextPaint paint = mEditText.getPaint();
		StaticLayout layout = new StaticLayout(text, paint, viewRect.width(),
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		layoutRect.right = layout.getWidth();
		layoutRect.bottom = layout.getHeight();

		// Grow path: the size goes up by one step while the text still fits, then steps back one
		// size. Example: the text fits at 20, still fits at 21 and 22, overflows at 23; the loop
		// stops there and the text is set to 22.
		if (viewRect.contains(layoutRect)) {
			// We need to increase the text size
			if (mTextSize >= maxAllowedTextSize || TextUtils.isEmpty(text)) {
				return;
			}
			Log.v(TAG, "maxAllowedTextSize: " + maxAllowedTextSize);
			do {
				// Change the textsize to check if it fits in the viewRect
				mEditText.setTextSize(mTextSize + 1);
				mTextSize += 1;
				// Perform the Prep for the text check
				paint = mEditText.getPaint();
				layout = new StaticLayout(text, paint, viewRect.width(),
						Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				layoutRect.right = layout.getWidth();
				layoutRect.bottom = layout.getHeight();
			} while (mTextSize < maxAllowedTextSize
					&& viewRect.contains(layoutRect));
			// Shrink path: the size goes down by one step until the text fits or the minimum is
			// reached. No step back is needed, because the last size tried is the first one that
			// fits.
			mEditText.setTextSize(mTextSize - 1);
		} else {
			// We need to decrease the text size
			if (mTextSize <= minAllowedTextSize || TextUtils.isEmpty(text)) {
				return;
			}
			Log.v(TAG, "minAllowedTextSize: " + minAllowedTextSize);
			do {
				// Change the textsize to check if it fits in the viewRect
				mEditText.setTextSize(mTextSize - 1);
				mTextSize -= 1;
				// Perform the Prep for the text check
				paint = mEditText.getPaint();
				layout = new StaticLayout(text, paint, viewRect.width(),
						Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				layoutRect.right = layout.getWidth();
				layoutRect.bottom = layout.getHeight();
			} while (mTextSize > minAllowedTextSize
					&& !viewRect.contains(layoutRect));
		}
	}

	/**
	 * Focus on the frame itself mirrors into the handles just as the text view's focus does.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		isFocused = gainFocus;
		toggleFocus();
	}

	public static ModifiedTextHelperView getInstance(Activity activity,
			String text, boolean editable) {
		// The newest box becomes the focused one; the one focused before hides its handles.
		setFocused(false);
		return currentFocus = new ModifiedTextHelperView(activity, text,
				editable);
	}

	/**
	 * The host activity must call this from its own onActivityResult. The result goes to whichever
	 * box is currentFocus at that moment.
	 */
	public static void deliverActivityResult(int requestCode, int resultCode,
			Intent data) {
		currentFocus.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Acts only on the box that currently has focus. Passing false also clears currentFocus
	 * through toggleFocus.
	 */
	public static void setFocused(boolean focused) {
		if (currentFocus != null) {
			currentFocus.isFocused = focused;
			currentFocus.toggleFocus();
		}
	}

	/**
	 * The style comes from the typeface passed in, replacing the bold style set in createViews.
	 */
	public void setTypeface(Typeface createFromAsset) {
		mEditText.setTypeface(createFromAsset);

	}

	public void unfocus() {
		isFocused = false;
		toggleFocus();
	}

	public void focus() {
		isFocused = true;
		toggleFocus();
	}

	/**
	 * super.onMeasure runs first so that getMeasuredWidth and getMeasuredHeight hold the
	 * children-based size that the helpers add padding to.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));

	}

	/**
	 * EXACTLY keeps the given size. Otherwise the result is the padding plus the measured size,
	 * capped by AT_MOST. Example: measured 490 with 10px padding each side under AT_MOST 500 gives
	 * min(510, 500) = 500; under UNSPECIFIED it stays 510.
	 */
	private int measureWidth(int measureSpec) {
		int specMode;
		int specSize;

		specMode = android.view.View.MeasureSpec.getMode(measureSpec);
		specSize = android.view.View.MeasureSpec.getSize(measureSpec);

		if (specMode != MeasureSpec.EXACTLY) {
			specSize = getPaddingLeft() + getPaddingRight() + getMeasuredWidth();

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				specSize = Math.min(specSize,
						android.view.View.MeasureSpec.getSize(measureSpec));
			}
		}

		return specSize;
	}

	private int measureHeight(int measureSpec) {
		int specMode;
		int specSize;

		specMode = android.view.View.MeasureSpec.getMode(measureSpec);
		specSize = android.view.View.MeasureSpec.getSize(measureSpec);

		if (specMode != MeasureSpec.EXACTLY) {
			specSize = getPaddingTop() + getPaddingBottom() + getMeasuredHeight();

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				specSize = Math.min(specSize,
						android.view.View.MeasureSpec.getSize(measureSpec));
			}
		}

		return specSize;
	}

	public static ModifiedTextHelperView getCurrentFocus() {
		return currentFocus;
	}

	/**
	 * Sets the gravity both inside the text view and for the text view's place in the frame.
	 */
	public void setAlignment(int gravity) {
		mEditText.setGravity(gravity);
		mEditTextLayoutParams.gravity = gravity;
		mEditText.setLayoutParams(mEditTextLayoutParams);

	}

	public static void setEditViewHighlightedListener(OnFocusChangeListener ofcl) {
		ModifiedTextHelperView.ofcl = ofcl;
	}

	/**
	 * Steps the counter in points up to 50 and applies it, returning the new value. This path
	 * ignores the pixel bounds that adjustTextSize uses.
	 */
	public int increaseTextSize() {
		if (mTextSize < 50) {
			mTextSize += 1;
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PT, mTextSize);
		}
		return mTextSize;

	}

	/**
	 * Same as increaseTextSize, stepping down to no fewer than 5 points.
	 */
	public int decreaseTextSize() {
		if (mTextSize > 5) {
			mTextSize -= 1;
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PT, mTextSize);
		}
		return mTextSize;
	}

	/**
	 * Only gates future adjustTextSize calls; invalidate redraws the box but does not refit the
	 * text.
	 */
	public void setResizeText(boolean resize) {
		this.resize = resize;
		invalidate();
	}

}
