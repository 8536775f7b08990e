// Stand-in for LightCompressor's VideoCompressor (com.abedelazizshe.lightcompressorlibrary): writes
// the video to the destination unchanged (no re-encoding), on a background thread, and reports
// start, progress and success or failure to the listener on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoCompressor {

    private VideoCompressor() {
    }

    /**
     * quality, isMinBitRateEnabled and keepOriginalResolution are taken but not used: the copy is
     * the original video.
     */
    public static void start(final String srcPath, final String destPath, final CompressionListener listener,
                             VideoQuality quality, boolean isMinBitRateEnabled, boolean keepOriginalResolution) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                try {
                    copy(srcPath, destPath, main, listener);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }, "VideoCompressor").start();
    }

    private static void copy(String srcPath, String destPath, Handler main, final CompressionListener listener) throws IOException {
        File source = new File(srcPath);
        final long total = source.length();
        long done = 0;
        int lastPercent = -1;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // Progress here is whole percents of bytes copied, posted only when the number
                // changes, while LightCompressor reports how far its re-encoding has gone.
                final int percent = total > 0 ? (int) (done * 100 / total) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(percent);
                        }
                    });
                }
            }
        }
    }
}
