package scratch;

import com.lorritor.stubs.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() {
        android.graphics.Bitmap bm = Frames.face(Frames.Face.front());
        byte[] f = Frames.nv21(bm);
        android.graphics.YuvImage y = new android.graphics.YuvImage(f, 0x11, 640, 480, null);
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        System.out.println("ok " + y.compressToJpeg(new android.graphics.Rect(0, 0, 640, 480), 70, bos));
        byte[] img = bos.toByteArray();
        System.out.println("len " + img.length + " " + (img.length > 2 ? Integer.toHexString(img[0] & 0xff) + Integer.toHexString(img[1] & 0xff) : ""));
        System.out.println("dec " + android.graphics.BitmapFactory.decodeByteArray(img, 0, img.length));
    }
}
