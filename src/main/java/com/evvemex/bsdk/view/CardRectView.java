/*
 * Draws a card frame as four separate lines, and colors each side with a fixed highlight color
 * when its Edges flag is set, or with normalColor when it is not. setFrameSides, setFrame and
 * setEdges store their input in the view's own Rect and Edges objects and then trigger a redraw.
 * When zoom is positive, onDraw keeps only the frame's size, scales it, and centers the box in the
 * view.
 */
package com.evvemex.bsdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.norlelor.utility.Edges;

public class CardRectView extends View {
	private Rect frame = new Rect();
	private Edges edges = new Edges();
	private Paint paint = new Paint();
	/**
	 * At the default of 0, or any negative value, onDraw uses the frame's own coordinates
	 * unchanged.
	 */
	private float zoom;
	private int normalColor = 0xffffffff;
	
	public CardRectView(Context context) {
		super(context);
		init();
	}
	
	public CardRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CardRectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
	}

	/**
	 * Unlike the other setters, this does not call invalidate, so the new zoom shows only at the
	 * next redraw.
	 */
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
	
	/**
	 * Also takes effect only at the next redraw, because nothing here invalidates.
	 */
	public void setNormalColor(int color) {
		normalColor = color;
	}
	
	public void setFrameSides(int left, int top,	int right, int bottom) {
		frame.set(left, top, right, bottom);
		invalidate();
	}
	
	public void setFrame(Rect rect) {
		frame.set(rect);
		invalidate();
	}
	
	public void setEdges(Edges edges) {
		this.edges.setEdges(edges);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int l = frame.left;
		int t = frame.top;
		int r = frame.right;
		int b = frame.bottom;
		// Example: view 1000x800, frame 400x250, zoom 2 gives width 800, height 500, l=100, t=150,
		// r=900, b=650. Odd leftover space is truncated by integer division.
		if (zoom > 0) {
			int width = (int) (frame.width() * zoom);
			int height = (int) (frame.height() * zoom);
			l = (w - width) / 2;
			t = (h - height) / 2;
			r = l + width;
			b = t + height;
		}
		// The paint is reused for every side, so each side sets its color just before its line is
		// drawn.
		paint.setColor(edges.left ? 0xff01d397 : normalColor);
		canvas.drawLine(l, t, l, b, paint);
		
		paint.setColor(edges.top ? 0xff01d397 : normalColor);
		canvas.drawLine(l, t, r, t, paint);
		
		paint.setColor(edges.right ? 0xff01d397 : normalColor);
		canvas.drawLine(r, t, r, b, paint);
		
		paint.setColor(edges.bottom ? 0xff01d397 : normalColor);
		canvas.drawLine(l, b, r, b, paint);
	}
}
