/*
 * Overlays face boxes and eye crosses on a camera preview, mapping points from sample-image
 * coordinates to view pixels. setSample must supply the sample size, orientation and camera flags
 * first; until it does, onDraw draws nothing. The single-face updateLocation fills the view's own
 * rect and eye points, the array overload keeps the caller's array, and the multiFace flag records
 * which overload ran last. clearLocation empties both sources. onDraw computes scale factors per
 * axis, then paintRect and paintEye pass each coordinate through Utils rotation before scaling it
 * and drawing.
 */
package com.evvemex.bsdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evvemex.bsdk.util.Utils;
import com.norlelor.FaceEyesFeature;
import com.norlelor.utility.Size;

public class FaceLocationView extends View {
	private Paint paint;
	private Rect rect;	
	private Point left, right;
	private Size size;
	/**
	 * In portrait mode the sample's height maps to the view's width, and its width to the view's
	 * height.
	 */
	private boolean portrait, front;
	private int orientation;
	/**
	 * rectPX is the arm length of each corner bracket, and pointPX is half the length of each
	 * eye-cross line. Both are in pixels, converted from dp.
	 */
	private float rectPX, pointPX;
	/**
	 * When true, onDraw reads faceFeatures. When false, it reads rect, left and right.
	 */
	private boolean multiFace;
	private FaceEyesFeature[] faceFeatures;
	
	private static final int STROKE_WIDTH = 3;
	
	public FaceLocationView(Context context) {
		super(context);
		init();
	}
	
	public FaceLocationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FaceLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		rect = new Rect();
		left = new Point();
		right = new Point();
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(STROKE_WIDTH * 2);

		rectPX = dp2px(25);
		pointPX = dp2px(10);
	}
	
	/**
	 * Stores the Size reference and does not invalidate, so the change shows at the next redraw.
	 */
	public void setSample(Size size, int orientation, boolean portrait, boolean front) {
		this.size = size;
		this.front = front;
		this.portrait = portrait;
		this.orientation = orientation;
	}
	
	public void updateLocation(Rect face, Point leftEye, Point rightEye) {
		// Skips the redraw when the single face is unchanged and shown. All three arguments must
		// be non-null. Their values are copied into this view's own objects.
		if (!multiFace && face.equals(rect) && leftEye.equals(left) && rightEye.equals(right)) {
			return;
		}
		
		multiFace = false;
		rect.set(face);
		left.set(leftEye.x, leftEye.y);
		right.set(rightEye.x, rightEye.y);
		invalidate();
	}
	
    /**
     * Keeps the caller's array rather than a copy, and redraws each time without comparing with
     * the previous value.
     */
    public void updateLocation(FaceEyesFeature[] features) 
	{
    	multiFace = true;
		faceFeatures = features;	
		invalidate();
	}
    
    /**
     * Leaves the mode flag as it is. Both modes draw nothing after this: faceFeatures is null, and
     * rect is empty.
     */
    public void clearLocation() {
    	rect.setEmpty();
    	left.set(0, 0);
    	right.set(0, 0);
    	faceFeatures = null;
    	invalidate();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (size == null) {
			return;
		}
		
		float sw = 1.0f;
		float sh = 1.0f;
		// Example: portrait, a 1280x720 sample and a 1080x1920 view give sw=1080/720=1.5 and
		// sh=1920/1280=1.5.
		if (portrait) {
			sw = getWidth() * 1.0f / size.height;
			sh = getHeight() * 1.0f / size.width;
		}
		else {
			sw = getWidth() * 1.0f / size.width;
			sh = getHeight() * 1.0f / size.height;
		}		
		
        if(multiFace)
        {
        	if(faceFeatures!=null)
        	{
        		for(FaceEyesFeature feature:faceFeatures)
        		{
        			// Null entries and empty face boxes are skipped, so their eyes are not drawn
        			// either.
        			if(feature!=null && !feature.facert.isEmpty())
        			{
        				this.paintRect(canvas, feature.facert, sw, sh);
        				this.paintEye(canvas, feature.lefteye, sw, sh);
        				this.paintEye(canvas, feature.righteye, sw, sh);
        			}
        		}
        	}
        }
		else if (!rect.isEmpty()) {
			this.paintRect(canvas, rect, sw, sh);
			this.paintEye(canvas, left, sw, sh);
			this.paintEye(canvas, right, sw, sh);
		}
	}
	
	/**
	 * Draws only the four corner brackets of the box, not its full outline.
	 */
	private void paintRect(Canvas canvas, Rect r, float sw, float sh) {
		float offset = 2;
		// The box is first rotated into display orientation in sample units, and only then scaled
		// to view pixels.
		Rect draw = Utils.rotateRect(r, size.width, size.height, orientation, portrait, front);
		float left = draw.left * sw;
		float top = draw.top * sh;
		float right = draw.right * sw;
		float bottom = draw.bottom * sh;
	
		//draw line.
		canvas.drawLine(left, top, left + rectPX, top, paint);
		// Each vertical arm starts offset (2 px) beyond the corner, so it reaches past the
		// horizontal arm's end.
		canvas.drawLine(left, top - offset, left, top + rectPX, paint);
		
		canvas.drawLine(right, top, right - rectPX, top, paint);
		canvas.drawLine(right, top - offset, right, top + rectPX, paint);
		
		canvas.drawLine(left, bottom, left + rectPX, bottom, paint);
		canvas.drawLine(left, bottom + offset, left, bottom - rectPX, paint);
		
		canvas.drawLine(right, bottom, right - rectPX, bottom, paint);
		canvas.drawLine(right, bottom + offset, right, bottom - rectPX, paint);
	}
	
	private void paintEye(Canvas canvas, Point p, float sw, float sh) {
		// A point with a zero or negative coordinate is skipped, so the (0,0) set by clearLocation
		// draws no cross.
		if (p.x > 0 && p.y > 0) {
			Point eye = Utils.rotatePoint(p, size.width, size.height, orientation, portrait, front);
			float startX = eye.x * sw;
			float startY = eye.y * sh;
			canvas.drawLine(startX - pointPX, startY, startX + pointPX, startY, paint);
			canvas.drawLine(startX, startY - pointPX, startX, startY + pointPX, paint);
		}
	}
	
	private void paintRectCDATA(Canvas canvas, Rect r, float sw, float sh) {
		float offset = 2;
		Rect draw = Utils.rotateRect(rect, size.width, size.height, orientation, portrait, front);
		float left = draw.left * sw;
		float top = draw.top * sh;
		float right = draw.right * sw;
		float bottom = draw.bottom * sh;
	
		//draw line.
		canvas.drawLine(left, top, left + rectPX, top, paint);
		canvas.drawLine(left, top + offset, left, top - rectPX, paint);
		
		canvas.drawLine(right, top, right - rectPX, top, paint);
		canvas.drawLine(right, top + offset, right, top - rectPX, paint);
		
		canvas.drawLine(left, bottom, left + rectPX, bottom, paint);
		canvas.drawLine(left, bottom - offset, left, bottom + rectPX, paint);
		
		canvas.drawLine(right, bottom, right - rectPX, bottom, paint);
		canvas.drawLine(right, bottom - offset, right, bottom + rectPX, paint);
	}
	
	/**
	 * The result is truncated to an int. For example, at density 3, 25 dp gives 75 px.
	 */
	private int dp2px(int dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, getResources().getDisplayMetrics());
	}
}
