/*
 * A single drawing step that implementations perform on a given Canvas.
 */
package com.zenredex.widgets;

import android.graphics.Canvas;

public interface ICanvasCommand {

	public void draw(Canvas c);
}
