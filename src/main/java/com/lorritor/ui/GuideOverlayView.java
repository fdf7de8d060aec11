/*
 * Draws a camera guide over a preview: a faint rounded gradient, a dark mask outside a rounded
 * frame, the frame's outline, and green highlights on the sides a detector reports.
 * updateGuideFrame builds the gradient and the even-odd mask path from the frame and the preview
 * rectangle, so setCameraPreviewRect has to be called before it. onDraw draws nothing until both
 * rectangles are set. setDetectionInfo and setCheck feed onDraw: the edges choose which sides are
 * highlighted, and the check flag makes one draw use the darker mask.
 */
package com.lorritor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norlelor.utility.Edges;

public class GuideOverlayView extends View {
    private static final GradientDrawable.Orientation[] GRADIENT_ORIENTATIONS;
    private final Paint strokePaint;
    private final Paint detectedMaskPaint;
    private final Paint idleMaskPaint;
    /**
     * Set once to 20dp in pixels and shared by the mask hole, the gradient, the outline and the
     * highlight arcs, so all of them line up.
     */
    private float cornerRadius;
    private int orientationSign = 1;
    private Rect cameraPreviewRect;
    private Rect frameRect;
    private RectF frameRectF;
    /**
     * Set by setCheck and cleared by onDraw right after the darker mask has been drawn.
     */
    private boolean check;
    private int rotation;
    private int guideColor = Color.WHITE;
    private Path maskPath;
    private GradientDrawable gradientDrawable;
    private Edges detectionEdges;

    public GuideOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.detectedMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.detectedMaskPaint.clearShadowLayer();
        this.detectedMaskPaint.setStyle(Style.FILL);
        // Alpha 0xbb makes this mask darker than the idle mask's 0x66, so a detection stands out.
        this.detectedMaskPaint.setColor(0xbb000000);
        this.idleMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.idleMaskPaint.clearShadowLayer();
        this.idleMaskPaint.setStyle(Style.FILL);
        this.idleMaskPaint.setColor(0x66000000);
        // With a display density of 3 this gives 60 pixels.
        this.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, context.getResources().getDisplayMetrics());
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setGuideColor(int guideColor) {
        this.guideColor = guideColor;
    }

    /**
     * Null edges are ignored, so the last reported edges stay highlighted and no redraw is
     * requested.
     */
    public void setDetectionInfo(Edges edges) {
        if (edges != null) {
            this.detectionEdges = edges;
            this.invalidate();
        }

    }

    public void setCameraPreviewRect(Rect cameraPreviewRect) {
        this.cameraPreviewRect = cameraPreviewRect;
    }

    public void updateGuideFrame(Rect guideFrameBounds, int rotation) {
        this.rotation = rotation;
        this.frameRect = guideFrameBounds;
        this.frameRectF = new RectF(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
        this.invalidate();
        // A rotation of 90 or 270 gives -1; 0 or 180 gives 1.
        boolean isPortrait = rotation % 180 != 0;
        if (isPortrait) {
            this.orientationSign = -1;
        } else {
            this.orientationSign = 1;
        }

        // The gradient and mask depend on the preview rectangle; if it is not set yet they are not
        // built here.
        if (this.cameraPreviewRect != null) {
            int[] colors = new int[]{Color.WHITE, Color.BLACK};
            // For rotation 270, 270 / 90 = 3 picks RIGHT_LEFT; for 90 it picks LEFT_RIGHT.
            Orientation orientation = GRADIENT_ORIENTATIONS[rotation / 90 % GRADIENT_ORIENTATIONS.length];
            this.gradientDrawable = new GradientDrawable(orientation, colors);
            this.gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            this.gradientDrawable.setBounds(this.frameRect);
            this.gradientDrawable.setCornerRadius(this.cornerRadius);
            // Alpha 50 of 255 keeps the white-to-black gradient faint over the preview.
            this.gradientDrawable.setAlpha(50);
            // The mask covers the preview outside the rounded frame.
            this.maskPath = new Path();
            // Points inside both the outer rectangle and the rounded frame are crossed twice and
            // stay unfilled, so the frame becomes a clear hole in the mask.
            this.maskPath.setFillType(Path.FillType.EVEN_ODD);
            this.maskPath.addRect(new RectF(this.cameraPreviewRect), Path.Direction.CW);
            this.maskPath.addRoundRect(this.frameRectF, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        }

    }

    public void onDraw(Canvas canvas) {
        // Returns before drawing anything until updateGuideFrame and setCameraPreviewRect have
        // both supplied a rectangle.
        if (this.frameRect == null || this.cameraPreviewRect == null) return;
        canvas.save();
        this.gradientDrawable.draw(canvas);
        // The darker mask needs both detected edges and a pending check; resetting check means the
        // next draw goes back to the idle mask unless setCheck(true) is called again.
        if (this.detectionEdges != null && this.check) {
            canvas.drawPath(this.maskPath, this.detectedMaskPaint);
            this.check = false;
        } else {
            canvas.drawPath(this.maskPath, this.idleMaskPaint);
        }

        // One paint serves the outline and the highlights, so its color and style are set anew on
        // each draw; the highlights inherit the 4-pixel width and STROKE style set here.
        this.strokePaint.clearShadowLayer();
        this.strokePaint.setStrokeWidth(4.0F);
        this.strokePaint.setColor(this.guideColor);
        this.strokePaint.setStyle(Style.STROKE);
        canvas.drawRoundRect(this.frameRectF, this.cornerRadius, this.cornerRadius, this.strokePaint);

        this.strokePaint.clearShadowLayer();
        this.strokePaint.setColor(Color.parseColor("#24b482"));
        // Each detected side gets its straight run between the corners plus half of each adjacent
        // corner arc, with angles counted clockwise from the 3 o'clock direction. If top and left
        // are both detected, the top-left corner gets 225 to 270 from the top and 180 to 225 from
        // the left, closing the full quarter curve.
        if (this.detectionEdges != null) {
            if (this.detectionEdges.top) {
                canvas.drawLine(this.frameRect.left + this.cornerRadius, this.frameRect.top, this.frameRect.right - this.cornerRadius, this.frameRect.top, this.strokePaint);
                // The cast binds before the multiplication, so a radius of 52.5 gives a 104-pixel
                // corner box, not 105.
                canvas.drawArc(this.toRectF(this.frameRect.left, this.frameRect.top, this.frameRect.left + (int) this.cornerRadius * 2, this.frameRect.top + (int) this.cornerRadius * 2), 225.0F, 45.0F, false, this.strokePaint);
                canvas.drawArc(this.toRectF(this.frameRect.right - (int) this.cornerRadius * 2, this.frameRect.top, this.frameRect.right, this.frameRect.top + (int) this.cornerRadius * 2), 270.0F, 45.0F, false, this.strokePaint);
            }

            if (this.detectionEdges.bottom) {
                canvas.drawLine(this.frameRect.left + this.cornerRadius, this.frameRect.bottom, this.frameRect.right - this.cornerRadius, this.frameRect.bottom, this.strokePaint);
                canvas.drawArc(this.toRectF(this.frameRect.left, this.frameRect.bottom - (int) this.cornerRadius * 2, this.frameRect.left + (int) this.cornerRadius * 2, this.frameRect.bottom), 90.0F, 45.0F, false, this.strokePaint);
                canvas.drawArc(this.toRectF(this.frameRect.right - (int) this.cornerRadius * 2, this.frameRect.bottom - (int) this.cornerRadius * 2, this.frameRect.right, this.frameRect.bottom), 45.0F, 45.0F, false, this.strokePaint);
            }

            if (this.detectionEdges.left) {
                canvas.drawLine(this.frameRect.left, this.frameRect.top + this.cornerRadius, this.frameRect.left, this.frameRect.bottom - this.cornerRadius, this.strokePaint);
                canvas.drawArc(this.toRectF(this.frameRect.left, this.frameRect.top, this.frameRect.left + (int) this.cornerRadius * 2, this.frameRect.top + (int) this.cornerRadius * 2), 180.0F, 45.0F, false, this.strokePaint);
                canvas.drawArc(this.toRectF(this.frameRect.left, this.frameRect.bottom - (int) this.cornerRadius * 2, this.frameRect.left + (int) this.cornerRadius * 2, this.frameRect.bottom), 135.0F, 45.0F, false, this.strokePaint);
            }

            if (this.detectionEdges.right) {
                canvas.drawLine(this.frameRect.right, this.frameRect.top + this.cornerRadius, this.frameRect.right, this.frameRect.bottom - this.cornerRadius, this.strokePaint);
                canvas.drawArc(this.toRectF(this.frameRect.right - (int) this.cornerRadius * 2, this.frameRect.top, this.frameRect.right, this.frameRect.top + (int) this.cornerRadius * 2), 315.0F, 45.0F, false, this.strokePaint);
                canvas.drawArc(this.toRectF(this.frameRect.right - (int) this.cornerRadius * 2, this.frameRect.bottom - (int) this.cornerRadius * 2, this.frameRect.right, this.frameRect.bottom), 0.0F, 45.0F, false, this.strokePaint);
            }
        }

        canvas.restore();
    }

    /**
     * Widens integer corner-box coordinates into the float rectangle that drawArc takes.
     */
    private RectF toRectF(int left, int top, int right, int bottom) {
        RectF rectF = new RectF();
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        return rectF;
    }

    static {
        // The order matters because updateGuideFrame indexes this array by rotation / 90.
        GRADIENT_ORIENTATIONS = new Orientation[]{Orientation.TOP_BOTTOM, Orientation.LEFT_RIGHT, Orientation.BOTTOM_TOP, Orientation.RIGHT_LEFT};
    }
}
