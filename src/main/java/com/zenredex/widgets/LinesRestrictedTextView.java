package com.zenredex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zenredex.util.MyApplication;

public class LinesRestrictedTextView extends TextView implements
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Default limit is one line.
     */
    private int allowedLineCount = 1;
    private MyTextView.OnCharLimitReachedListener onCharLimitReachedListener = null;

    public LinesRestrictedTextView(Context context) {
        super(context);
        init(null);
    }

    public LinesRestrictedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LinesRestrictedTextView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Register the layout listener
     */
    private void init(AttributeSet attrs) {
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * The window's observer holds the listener only while the view is attached: it is taken off
     * at detach and put back at the next attach (the first attach has merged init's registration
     * already, so it is taken off before being added).
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MyApplication.removeOnGlobalLayoutListener(this, this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        MyApplication.removeOnGlobalLayoutListener(this, this);
        super.onDetachedFromWindow();
    }

    /**
     * Removes one trailing character per layout pass. setText causes another layout, so trimming
     * repeats until the text fits, and the listener fires once for each character removed.
     */
    @Override
    public void onGlobalLayout() {
        if (getLineCount() > allowedLineCount) {
            CharSequence displayedText = this.getText().subSequence(0,
                    this.getText().length() - 1);
            this.setText(displayedText);
            if (onCharLimitReachedListener != null) onCharLimitReachedListener.onCharLimitReached(this);
        }
    }

    public int getAllowedLineCount() {
        return allowedLineCount;
    }

    public void setAllowedLineCount(int lineCount) {
        this.allowedLineCount = lineCount;
    }

    public void setOnCharLimitReachedListener(MyTextView.OnCharLimitReachedListener onCharLimitReachedListener) {
        this.onCharLimitReachedListener = onCharLimitReachedListener;
    }

}
