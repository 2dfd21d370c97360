/*
 * Linear layout that dims itself to 70% opacity while pressed and returns to full opacity when the
 * touch ends or is cancelled, through MyApplication.setAlphaOnView. Each event is then passed on
 * to LinearLayout's own touch handling.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.zenredex.util.MyApplication;

public class TouchableLinearLayout extends LinearLayout {

	public TouchableLinearLayout(Context context) {
		super(context);

	}

	public TouchableLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	public TouchableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TouchableLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
        // dim the layout while it is pressed
        int action = e.getAction();

        // Other actions, such as moves, leave the alpha unchanged.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                MyApplication.setAlphaOnView(TouchableLinearLayout.this, 0.7f);
                break;
            case MotionEvent.ACTION_UP: {
                MyApplication.setAlphaOnView(TouchableLinearLayout.this, 1f);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                MyApplication.setAlphaOnView(TouchableLinearLayout.this, 1f);
                break;
        }

		// The alpha change does not consume the event; the return value is whatever the superclass
		// decides.
		return super.onTouchEvent(e);
	}
}
