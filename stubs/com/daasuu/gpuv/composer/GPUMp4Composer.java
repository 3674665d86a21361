// A stand-in for the GPUVideo library (a renderer): composing here copies the input video to the
// output, on a background thread, and reports progress and the end on the main thread.
package com.daasuu.gpuv.composer;

import android.os.Handler;
import android.os.Looper;

import com.daasuu.gpuv.egl.filter.GlFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the input file byte for byte to the output, so a set filter is never applied, unlike the
 * library, which renders each frame through it; onCanceled is never called.
 */
public class GPUMp4Composer {

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private GlFilter filter;
    private Listener listener;

    public GPUMp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public GPUMp4Composer filter(GlFilter filter) {
        this.filter = filter;
        return this;
    }

    public GPUMp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public GPUMp4Composer start() {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File src = new File(srcPath);
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
                byte[] buffer = new byte[65536];
                long total = Math.max(src.length(), 1), done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    double progress = (double) done / total;
                    if (listener != null) handler.post(() -> listener.onProgress(progress));
                }
            } catch (Exception e) {
                if (listener != null) handler.post(() -> listener.onFailed(e));
                return;
            }
            if (listener != null) handler.post(listener::onCompleted);
        }).start();
        return this;
    }
}
