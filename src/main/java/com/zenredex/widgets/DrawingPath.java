/*
 * A canvas command that draws a Path with its Paint; the constructor turns on anti-aliasing on the
 * Paint passed in, which changes the caller's object.
 */
package com.zenredex.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class DrawingPath implements ICanvasCommand {
	public Path path;
	public Paint paint;

    public DrawingPath(Path path, Paint paint){
        this.path = path;
        this.paint = paint;
        this.paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas){
        canvas.drawPath(this.path, this.paint);
    }

	@Override
	public String toString() {
		return "DrawingPath [path=" + path + ", paint=" + paint + "]";
	}
}
