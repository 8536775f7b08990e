/*
 * Reads the data as NV21 with no row padding, whatever the image's format and strides, whereas the
 * platform encoder also accepts YUY2 and uses the given strides.
 */
package apphost;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stands in for the phone's JPEG encoder of camera frames (YuvImage.compressToJpeg), which
 * Robolectric's native graphics lack: the NV21 frame's part in the rectangle is turned into RGB
 * pixels and compressed as a JPEG. The barcode scanner makes the scanned barcode's picture from
 * its camera frame this way. Registered on AppHost, the start command's host.
 */
@Implements(YuvImage.class)
public class StandInYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = image.getYuvData();
        int width = image.getWidth();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * width + x] & 0xFF;
                int chroma = width * image.getHeight() + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xFF) - 128;
                int u = (data[chroma + 1] & 0xFF) - 128;
                pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xFF000000
                        | clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
