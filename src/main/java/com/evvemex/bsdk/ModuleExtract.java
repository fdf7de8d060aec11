/*
 * Crops one face with a margin out of an NV21 camera frame or out of a Bitmap, and turns the crop
 * upright using the face orientation the detector reports. Both paths detect a face and pass its
 * box and orientation to getPortraitRect, which computes the crop rectangle and fills a rotation
 * matrix. The output Bitmap is then built with that matrix. The instance path keeps a detector and
 * an image buffer between frames and must not run after release; the static path creates and
 * releases both on each call.
 */
package com.evvemex.bsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;
import com.norlelor.utility.Size;

import java.io.ByteArrayOutputStream;

class ModuleExtract {
	
	/**
	 * Created in the constructor and reused by every execute until release.
	 */
	private FaceGrabber grabber;
	private ImageBuffer imageBuffer;
	
	ModuleExtract() {
		grabber = getFaceGrabber();
		imageBuffer = new ImageBuffer();
	}
	
	void release() {
		if (grabber!=null) {
			grabber.Release();
		}
		if (imageBuffer!=null) {
			imageBuffer.Release();
		}
		
		grabber = null;
		imageBuffer = null;
	}
	
	//frame必须是nv21格式的
	Bitmap execute(byte[] frame, Size size, int degree, int jpgQuality) {
		// Returns null when detection does not report exactly one face, or when the face box is
		// 100 pixels wide or less. The crop is made by JPEG-compressing only clipRect at
		// jpgQuality, decoding the result and then rotating it; an exception leaves bmp at its
		// last value.
		Bitmap bmp = null;
		try {
			imageBuffer.AttachByteArray(frame, ImageBuffer.HVII_NV21, size.width, size.height, 0);

			FaceEyesFeature[] faces = new FaceEyesFeature[2];
			for (int i=0; i<faces.length; i++) {
				faces[i] = new FaceEyesFeature();
			}

			if(grabber.FaceDetection(imageBuffer, faces, 1)!=1){
				imageBuffer.DetachByteArray(frame);
				return null;
			}
			Rect rect = faces[0].facert;

			if(rect.isEmpty() || rect.width() <= 100) {
				imageBuffer.DetachByteArray(frame);
				return null;
			}

			Matrix matrix =  new Matrix();
			Rect clipRect = getPortraitRect(rect, faces[0].faceorient, size, matrix);

			// The YuvImage uses the full frame size, so clipRect stays in full-frame coordinates.
			YuvImage image = new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compressToJpeg(clipRect, jpgQuality, stream);
			byte[] jpgFrame = stream.toByteArray();
			bmp = BitmapFactory.decodeByteArray(jpgFrame, 0, jpgFrame.length);
			// Turned upright by the face's own orientation, as doExtract does.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			
		} catch (Exception ex) {

		} finally {
            // The finally block detaches the caller's array on every exit, an exception included.
            if (imageBuffer!=null) {
                imageBuffer.DetachByteArray(frame);
            }
		}

		return bmp;
	}

	/**
	 * Converts the Bitmap to an I420 buffer for detection but crops from the original Bitmap; it
	 * returns null on any exception or when no face is found.
	 */
	static Bitmap extractPortrait(Bitmap bmp) {
		FaceGrabber grabber = null;
		ImageBuffer imageBuffer = null;
		try {
			grabber = getFaceGrabber();
			imageBuffer = ImageBuffer.FromBitmap(bmp, ImageBuffer.HVII_I420);
			return doExtract(grabber, imageBuffer, bmp);
		} catch (Exception ex) {
			
		} finally {
			if (grabber!=null) {
				grabber.Release();
			}
			if (imageBuffer!=null) {
				imageBuffer.Release();
			}
		}
		return null;
	}
	
	/**
	 * Every detector is created and tuned with the same values, so the instance and static paths
	 * share their settings.
	 */
	private static FaceGrabber getFaceGrabber() {
		FaceGrabber grabber = new FaceGrabber();
		grabber.Create(0, "");
		grabber.SetGrabberParam(8, 2, 3);
		return grabber;
	}
	
	private static Bitmap doExtract(FaceGrabber grabber, 
			ImageBuffer imageBuffer, 
			Bitmap bmp) {
		if (grabber==null || imageBuffer==null || bmp==null) {
			return null;
		}
		
		FaceEyesFeature[] faces = new FaceEyesFeature[2];
		for (int i=0; i<faces.length; i++) {
			faces[i] = new FaceEyesFeature();
		}

		// Retries detection up to 20 times on the same buffer and returns on the first pass that
		// finds a face; Bitmap.createBitmap applies the crop and the rotation in one step.
		for (int i=0; i<20; i++) {
			int faceCount = grabber.FaceDetection(imageBuffer, faces, 1);
			if (faceCount > 0) {
                Matrix matrix = new Matrix();
                Size size = new Size(bmp.getWidth(), bmp.getHeight());
                Rect clipRect = getPortraitRect(faces[0].facert, faces[0].faceorient, size, matrix);
                return Bitmap.createBitmap(bmp,
                        clipRect.left,
                        clipRect.top,
                        clipRect.width(),
                        clipRect.height(),
                        matrix,
                        true);
			}
		}

		return null;
	}

	/**
	 * Grows the face box by the same margin on both sides of each axis: half the face size, cut
	 * down to the room left to the nearest image edge, so the crop stays inside the image with the
	 * face centred. For example, face (200,100)-(400,300) in a 640x480 image gives
	 * vw=min(100,200,240)=100 and vh=min(100,100,180)=100, so the crop is (100,0)-(500,400).
	 */
	private static Rect getPortraitRect(Rect rect, int degree, Size size, Matrix matrix) {
        int imgW = size.width, imgH = size.height;
        float scale = 1.0f;

        int vw = (int) (rect.width() * scale / 2.0f);
        int vh = (int) (rect.height() * scale / 2.0f);
        vw = Math.min(Math.min(vw, rect.left), imgW - rect.right);
        vh = Math.min(Math.min(vh, rect.top), imgH - rect.bottom);

        int vl = rect.left - vw;
        int vt = rect.top - vh;
        int vW = rect.width() + 2 * vw;
        int vH = rect.height() + 2 * vh;

        // face orientation codes: 2 -> 90°, 3 -> 270°, 4 -> 180°
        switch (degree) {
            // Any other orientation leaves the caller's new Matrix as identity, so the crop comes
            // back unrotated.
            case FaceEyesFeature.HVPE_FOC_90:
                matrix.setRotate(90);
                break;
            case FaceEyesFeature.HVPE_FOC_270:
                matrix.setRotate(270);
                break;
            case FaceEyesFeature.HVPE_FOC_180:
                matrix.setRotate(180);
                break;
        }

        return new Rect(vl, vt, vl+vW, vt+vH);
    }

	/**
	 * Another crop that shrinks its margins step by step instead of clamping them, and releases
	 * the caller's buffer itself once detection ends.
	 */
	private static Bitmap doExtract2(FaceGrabber grabber, 
			ImageBuffer imageBuffer, 
			Bitmap bmp) {

		FaceEyesFeature[] faces = new FaceEyesFeature[2];
		for (int i=0; i<faces.length; i++) {
			faces[i] = new FaceEyesFeature();
		}

		int faceCount = 0;
		for (int i=0; i<20; i++) {
			faceCount = grabber.FaceDetection(imageBuffer, faces, 1);
			if (faceCount > 0) {
				break;
			}
		}

		imageBuffer.Release();
		if (faceCount < 1) { //未检测出人脸
			return null;
		}

		int W = bmp.getWidth();
		int H = bmp.getHeight();

		Rect frect = faces[0].facert;
		float ratiow = 1.0f;
		int dw = (int) (frect.width() * ratiow);
		int dh = (int) (frect.height() * ratiow);

		int left = -1, top = -1;
		int width = 0, height = 0;
		int w = 2;
		// Tries margins of dw/2, dw/3, dw/4 and so on until the crop fits horizontally or the
		// margin reaches 0. For example, with face left 30, width 200 and W 640, the margins 100,
		// 66, 50, 40 and 33 leave left negative, and 28 gives left 2 and width 256.
		while (left<0 || width>W || (left+width) > W) {
			int x = dw / w;
			left = frect.left - x;
			width = frect.width() + x * 2;

            if (x == 0) {
                break;
            }

			w += 1;
		}

		int h = 2;
		// The same shrinking search runs vertically, against the Bitmap height.
		while (top<0 || height>H || (top+height) > H) {
			int y = dh / h;
			top = frect.top - y;
			height = frect.height() + y * 2;

			if (y == 0) {
			    break;
            }

			h += 1;
		}

		Matrix matrix = null;
		switch (faces[0].faceorient) {
		case FaceEyesFeature.HVPE_FOC_90:
			matrix = new Matrix();
			matrix.setRotate(90);
			break;
		case FaceEyesFeature.HVPE_FOC_270:
			matrix = new Matrix();
			matrix.setRotate(270);
			break;
		case FaceEyesFeature.HVPE_FOC_180:
			matrix = new Matrix();
			matrix.setRotate(180);
			break;
		}

        // Filtering is requested only when a rotation matrix exists; with a null matrix the region
        // is copied as it is.
        Bitmap resultBmp = Bitmap.createBitmap(bmp, left, top, width, height, matrix, matrix != null);
        return resultBmp;
	}
	
	
}
