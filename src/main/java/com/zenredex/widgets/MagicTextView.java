package com.zenredex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView whose text keeps a light halo, so it stays readable over a picture. */
public class MagicTextView extends TextView {

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShadowLayer(2, 0, 0, Color.WHITE);
	}
}
