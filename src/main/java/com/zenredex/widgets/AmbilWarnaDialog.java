/*
 * Builds an AlertDialog whose vertical layout holds a 120-pixel colour preview above three
 * SeekBars for red, green and blue, each running from 0 to 255 and starting at the given colour's
 * channels. Moving any slider recolours the preview from all three current values. OK passes that
 * colour to the listener, while the Cancel button and a cancel by Back both call onCancel.
 */
package com.zenredex.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A colour picker dialog: a preview and one slider for each of red, green and blue. OK hands the
 * chosen colour to the listener; Cancel or Back calls onCancel.
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);

		void onCancel(AmbilWarnaDialog dialog);
	}

	private final AlertDialog dialog;
	private final SeekBar[] channels = new SeekBar[3];
	private final View preview;

	public AmbilWarnaDialog(Context context, int color,
			final OnAmbilWarnaListener listener) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		preview.setBackgroundColor(color);
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
		// Splits the starting colour into its channels; for 0x80FF8000 the sliders start at 255,
		// 128 and 0.
		int[] start = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++) {
			channels[i] = new SeekBar(context);
			channels[i].setMax(255);
			channels[i].setProgress(start[i]);
			// Attached after setProgress, so the starting values do not fire it; the preview
			// already has its starting colour.
			channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar bar, int value, boolean user) {
					preview.setBackgroundColor(getColor());
				}

				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			layout.addView(channels[i]);
		}
		dialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								listener.onOk(AmbilWarnaDialog.this, getColor());
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								listener.onCancel(AmbilWarnaDialog.this);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				}).create();
	}

	/**
	 * Color.rgb makes the result fully opaque, so any alpha in the starting colour is lost;
	 * progress 255, 128, 0 gives 0xFFFF8000.
	 */
	private int getColor() {
		return Color.rgb(channels[0].getProgress(), channels[1].getProgress(),
				channels[2].getProgress());
	}

	/**
	 * The dialog is built once in the constructor, so showing it again shows the same sliders with
	 * their last values.
	 */
	public void show() {
		dialog.show();
	}
}
