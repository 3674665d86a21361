// Stand-in for mobile-ffmpeg's FFmpeg (not served): runs the system's ffmpeg program (Debian's
// /usr/bin/ffmpeg, found on the PATH) with the same arguments on a background thread and reports its
// exit code to the callback on the main thread.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong sNextId = new AtomicLong(3000);
    private static final Map<Long, Process> sRunning = new ConcurrentHashMap<>();

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long id = sNextId.getAndIncrement();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int rc;
            // -nostdin: like the library, never wait for an answer on standard input.
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
            command.addAll(Arrays.asList(arguments));
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                sRunning.put(id, process);
                rc = process.waitFor();
                // A process that cancel() destroyed reports the cancel code.
                if (sRunning.remove(id) == null) rc = Config.RETURN_CODE_CANCEL;
            } catch (Exception e) {
                sRunning.remove(id);
                rc = 1;
            }
            int returnCode = rc;
            main.post(() -> callback.apply(id, returnCode));
        }, "ffmpeg-" + id).start();
        return id;
    }

    /** Stops every running execution; their callbacks get RETURN_CODE_CANCEL. */
    public static void cancel() {
        for (Long id : sRunning.keySet()) {
            Process process = sRunning.remove(id);
            if (process != null) process.destroy();
        }
    }
}
