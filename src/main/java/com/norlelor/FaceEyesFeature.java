/*
 * Plain mutable holder for one detected face: its box, two eye points, yaw, roll and orientation,
 * optional feature bytes, tracking counters, area, radius and a score. The constant groups list
 * codes for orientation mode, face orientation and yaw. Each group starts at 1, so the fields'
 * default of 0 matches none of them. FaceLocationView draws facert, lefteye and righteye.
 */
package com.norlelor;

import android.graphics.Point;
import android.graphics.Rect;

public class FaceEyesFeature
{
	
    /**
     * Orientation-mode codes, numbered 1 to 3.
     */
    public static final int HVFG_ORIENTMODE_0 = 1;
    public static final int HVFG_ORIENTMODE_090270 = 2;
    public static final int HVFG_ORIENTMODE_OMNI = 3;
    
    //face orientation
    public static final int HVPE_FOC_0 = 1;
    /**
     * Codes are not in angle order: 90 is 2, 270 is 3 and 180 is 4, and the 30-degree steps follow
     * from 5 to 12.
     */
    public static final int HVPE_FOC_90 = 2;
    public static final int HVPE_FOC_270 = 3;
    public static final int HVPE_FOC_180 = 4;
    public static final int HVPE_FOC_30 = 5;
    public static final int HVPE_FOC_60 = 6;
    public static final int HVPE_FOC_120 = 7;
    public static final int HVPE_FOC_150 = 8;
    public static final int HVPE_FOC_210 = 9;
    public static final int HVPE_FOC_240 = 10;
    public static final int HVPE_FOC_300 = 11;
    public static final int HVPE_FOC_330 = 12;
    
    //face yaw
    public static final int HVPE_YAW_0 = 1;
    /**
     * Positive yaws use codes 1 to 4 and the negative yaws use 5 to 7.
     */
    public static final int HVPE_YAW_25 = 2;
    public static final int HVPE_YAW_45 = 3;
    public static final int HVPE_YAW_60 = 4;
    public static final int HVPE_YAW_N25 = 5;  // -25 degree
    public static final int HVPE_YAW_N45 = 6; // -45
    public static final int HVPE_YAW_N60 = 7; // -60 degree
    /**
     * Set to 13, one past the highest face-orientation code of 12.
     */
    public static final int HVPE_UNKNOWN = 13;	
	

    /**
     * FaceLocationView skips a feature whose box is empty, and any eye with a zero or negative
     * coordinate.
     */
    public Rect   facert = new Rect();	
    public Point    lefteye = new Point();
    public Point    righteye = new Point();
    public int  faceyaw = 0;
    public int  faceroll = 0;
    public int  faceorient=0;
    /**
     * Null until something assigns it.
     */
    public byte facefeature[] = null;
    
    public int frameId = 0;
    public int trackId = 0;
    public int faultCount = 0;
    
    public int faceArea = 0;
    public int radius = 0;
	public float faceScore = 0f;	

	public FaceEyesFeature()
	{
	}
	  
	
}
