/*
 * Declares native card-detection methods from the cidbdgrabber library, which is loaded when the
 * class initializes. The methods cover box setup, blur scoring, border detection and card
 * detection on ImageBuffer frames. The public Rect, Edges and corner-point fields are allocated up
 * front, and no Java code here writes to them.
 */
package com.norlelor;

import android.graphics.PointF;
import android.graphics.Rect;

import com.norlelor.utility.Edges;
import com.norlelor.utility.ImageBuffer;

public class CIDBackGrabber
{
	
	public static final int FrameOrientationPortrait = 1;
	public static final int FrameOrientationPortraitUpsideDown = 2;
	public static final int FrameOrientationLandscapeRight = 3;
	public static final int FrameOrientationLandscapeLeft = 4;
	
	/**
	 * Both start at zero, and no Java code here changes them.
	 */
	private long m_NativePointer1 = 0;
	private long m_NativePointer2 = 0;
	
	public Rect boxRect = new Rect();
	public Edges edges = new Edges();

	public PointF leftTop = new PointF();
	public PointF rightTop = new PointF();
	public PointF leftBottom = new PointF();
	public PointF rightBottom = new PointF();

	public native  boolean create();
    public native  boolean release();

    public native  boolean setBox(int detWidth, int detHeight, Rect box);
    public native  boolean getBox(int wscale, int hscale, int orient);
    public native  float   getBlurScore(ImageBuffer imageRGB);
    public native  boolean borderDetec(ImageBuffer imageRGB, int minMargin);
    public native  boolean cardDetect(ImageBuffer imageRGB, int orient, boolean gray, int minw, int minh);	
    
    /**
     * If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class
     * fails to initialize.
     */
    static
	{
        System.loadLibrary("cidbdgrabber");
    }
}
