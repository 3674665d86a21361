package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Cloud Storage's download server, for the JVM host: the https URLs that the
 * Firebase Storage stand-in hands out (https://firebasestorage.googleapis.com/v0/b/BUCKET/o/PATH)
 * are answered in this process from the folder the setting firebase.storage.dir names, with Range
 * requests for media players. Any other https host gets no network, as on this machine.
 * install() sets it once per JVM (the start command and the tests call it).
 */
public class StorageServer {
    private static final String HOST = "firebasestorage.googleapis.com";

    public static synchronized void install(File root) {
        if (System.getProperty("firebase.storage.dir") == null) {
            System.setProperty("firebase.storage.dir", root.getAbsolutePath());
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOST.equals(url.getHost())) {
                        throw new IOException("No network to " + url.getHost());
                    }
                    return new Connection(url);
                }
            } : null);
        }
    }

    private static class Connection extends HttpURLConnection {
        private File mFile;
        private long mStart;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            if (connected) return;
            String range = getRequestProperty("Range");
            connected = true;
            String path = url.getPath();
            int i = path.indexOf("/o/");
            mFile = new File(System.getProperty("firebase.storage.dir"), i < 0 ? "" : java.net.URLDecoder.decode(path.substring(i + 3), java.nio.charset.StandardCharsets.UTF_8));
            // Only the start of a Range header is read and its end is ignored, so every partial
            // reply runs to the end of the file, whereas a standard HTTP server sends just the
            // span asked for: with bytes=0-99 on a 1000-byte file it sends 100 bytes, while here
            // Content-Length is 1000 and the stream holds the whole file.
            mStart = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
            responseCode = !mFile.isFile() ? HTTP_NOT_FOUND : range != null ? HTTP_PARTIAL : HTTP_OK;
        }

        @Override
        public int getResponseCode() {
            connect();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (responseCode == HTTP_NOT_FOUND) throw new java.io.FileNotFoundException(url.toString());
            InputStream in = new FileInputStream(mFile);
            in.skip(mStart);
            return in;
        }

        @Override
        public String getHeaderField(String name) {
            List<String> values = getHeaderFields().get(name);
            return values == null ? null : values.get(0);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            connect();
            // Only Content-Length and Content-Range go in this map, whereas HttpURLConnection
            // talking to a real server also lists the status line under the null key and the
            // server's other headers, such as Content-Type.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (responseCode != HTTP_NOT_FOUND) {
                long length = mFile.length();
                headers.put("Content-Length", Collections.singletonList(String.valueOf(length - mStart)));
                if (responseCode == HTTP_PARTIAL) {
                    headers.put("Content-Range", Collections.singletonList("bytes " + mStart + "-" + (length - 1) + "/" + length));
                }
            }
            return headers;
        }

        @Override
        public long getContentLengthLong() {
            String length = getHeaderField("Content-Length");
            return length == null ? -1 : Long.parseLong(length);
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
