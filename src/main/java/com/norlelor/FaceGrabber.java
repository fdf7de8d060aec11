/*
 * Declares native face-analysis methods from the facegrabber library, which is loaded when the
 * class initializes. They cover creation from a mode and path, parameter and speed tuning,
 * detection into FaceEyesFeature objects supplied by the caller, feature-byte extraction, and
 * checks for pose, blur, lighting, blink, smile and quality. Java keeps no state here apart from
 * two long fields.
 */
package com.norlelor;

import com.norlelor.utility.ImageBuffer;

public class FaceGrabber
{	
	/**
	 * Both start at zero, and no Java code here changes them.
	 */
	private long m_NativePointer = 0;
	private long m_NativePointer2 = 0;	
	
	public native  boolean Create(int mode, String path);
    public native  boolean Release();
    
    public native  boolean SetGrabberParam(int mode, int tmpltw, int tmplth);
    public native  boolean TurnGrabberSpeed(int fps);
    
    /**
     * The caller allocates the result array and passes maxface alongside it. The method returns an
     * int.
     */
    public native  int FaceDetection(ImageBuffer image, FaceEyesFeature[] faceeyeArr, int maxface);
    public native  boolean EyeDetection(ImageBuffer image, FaceEyesFeature faceeyes);
 
    public native byte[] ExtractFaceData(ImageBuffer image, FaceEyesFeature faceeyes);
    public native boolean IsFrontalFace(ImageBuffer image, FaceEyesFeature faceeyes, int thrlevel);
    public native boolean IsBlurFace(ImageBuffer image, FaceEyesFeature faceeyes, int level, int view);	
    public native boolean IsLowLighting(ImageBuffer image);	
    public native boolean PoseEstimation(ImageBuffer image, FaceEyesFeature faceeyes);    
    public native int BlinkDetection(ImageBuffer image, FaceEyesFeature eyes);    
	public native int SmileDetection(ImageBuffer image, FaceEyesFeature eyes);	
	
    public native float GetFrontalScore(ImageBuffer image, FaceEyesFeature faceeyes);
    public native int GetBlurScore(ImageBuffer image, FaceEyesFeature faceeyes);	
    /**
     * GetFrontalScore returns a float and GetBlurScore returns an int, which widens to float when
     * passed here.
     */
    public native float IsQualifiedFace(float frontalscore, float blurscore, float lightscore);
    
    public native boolean IsBacklighting(ImageBuffer image, FaceEyesFeature faceeyes);	
	

    /**
     * If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class
     * fails to initialize.
     */
    static
	{
        System.loadLibrary("facegrabber");
    }
}
