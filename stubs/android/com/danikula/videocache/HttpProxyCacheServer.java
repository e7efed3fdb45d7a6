// Stand-in for AndroidVideoCache (com.danikula.videocache.HttpProxyCacheServer) because it is not served here.
// A small HTTP proxy on 127.0.0.1: a proxied url is fetched from its origin once, streamed to the
// client while it is written to the cache folder, and later served from the cached file (with
// byte ranges). The cache keeps under maxCacheSize by deleting the least recently used files.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpProxyCacheServer {

    private static final String HOST = "127.0.0.1";
    private static final String PARTIAL_SUFFIX = ".download";

    private final File cacheRoot;
    private final long maxCacheSize;
    private final OkHttpClient client = new OkHttpClient();
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "video-cache");
        thread.setDaemon(true);
        return thread;
    });
    private ServerSocket serverSocket;

    private HttpProxyCacheServer(File cacheRoot, long maxCacheSize) {
        this.cacheRoot = cacheRoot;
        this.maxCacheSize = maxCacheSize;
        cacheRoot.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(HOST));
            workers.execute(this::acceptLoop);
        } catch (IOException e) {
            serverSocket = null;
        }
    }

    /** A file uri when the url is fully cached, else the proxy's url for it; the url itself if the proxy could not start. */
    public String getProxyUrl(String url) {
        File cached = cacheFile(url);
        if (cached.exists()) {
            cached.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(cached).toString();
        }
        if (serverSocket == null) {
            return url;
        }
        try {
            return String.format(Locale.US, "http://%s:%d/%s", HOST, serverSocket.getLocalPort(),
                    URLEncoder.encode(url, "UTF-8"));
        } catch (IOException e) {
            return url;
        }
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket closing = socket) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            long rangeStart = -1;
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String spec = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    rangeStart = Long.parseLong(spec.substring(0, spec.indexOf('-')).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            OutputStream out = socket.getOutputStream();
            File file = cacheFile(url);
            Object lock = locks.computeIfAbsent(file.getName(), key -> new Object());
            synchronized (lock) {
                if (!file.exists()) {
                    // The whole body goes to the client as it arrives, unless it asked for a later part.
                    boolean streamed = rangeStart <= 0;
                    // When the url is not cached yet, a request for a later byte range waits here
                    // until the whole file has downloaded and gets nothing meanwhile. A range
                    // starting at byte 0 is answered as a plain 200 with the streamed body. The
                    // library instead answers a range without waiting for the whole download, and
                    // it answers any Range request with 206.
                    if (!fetch(url, file, streamed ? out : null) || streamed) {
                        return;
                    }
                }
            }
            sendFile(file, Math.max(rangeStart, 0), rangeStart >= 0, out);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent a request this proxy does not understand
        }
    }

    /** Downloads url into file; with a client, also answers it with the body. False when the origin fails. */
    private boolean fetch(String url, File file, OutputStream clientOut) throws IOException {
        File partial = new File(file.getPath() + PARTIAL_SUFFIX);
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                if (clientOut != null) {
                    writeHead(clientOut, "502 Bad Gateway", 0, "text/plain", null);
                }
                return false;
            }
            if (clientOut != null) {
                String type = body.contentType() == null ? guessType(file) : body.contentType().toString();
                writeHead(clientOut, "200 OK", body.contentLength(), type, null);
            }
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); FileOutputStream fileOut = new FileOutputStream(partial)) {
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    fileOut.write(buffer, 0, read);
                    if (clientOut != null) {
                        clientOut.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            partial.delete();
            throw e;
        }
        if (!partial.renameTo(file)) {
            throw new IOException("cannot move " + partial + " to " + file);
        }
        trim();
        return true;
    }

    private void sendFile(File file, long start, boolean partialContent, OutputStream out) throws IOException {
        long length = file.length();
        if (start >= length && length > 0) {
            writeHead(out, "416 Range Not Satisfiable", 0, "text/plain", "bytes */" + length);
            return;
        }
        file.setLastModified(System.currentTimeMillis());
        writeHead(out, partialContent ? "206 Partial Content" : "200 OK", length - start, guessType(file),
                partialContent ? "bytes " + start + "-" + (length - 1) + "/" + length : null);
        byte[] buffer = new byte[8192];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        }
        out.flush();
    }

    private static void writeHead(OutputStream out, String status, long length, String type, String contentRange)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Accept-Ranges: bytes\r\nConnection: close\r\n")
                .append("Content-Type: ").append(type).append("\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String guessType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    /** The md5 of the url, keeping the url's file extension. */
    private File cacheFile(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        String extension = dot >= 0 && path.length() - dot <= 5 ? path.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format(Locale.US, "%02x", b));
            }
            return new File(cacheRoot, name + extension);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the least recently used complete files until the cache fits maxCacheSize. */
    private synchronized void trim() {
        File[] files = cacheRoot.listFiles(file -> file.isFile() && !file.getName().endsWith(PARTIAL_SUFFIX));
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxCacheSize; i++) {
            long size = files[i].length();
            if (files[i].delete()) {
                total -= size;
            }
        }
    }

    public static final class Builder {
        private static final long DEFAULT_MAX_SIZE = 512L * 1024 * 1024;

        private final File cacheRoot;
        private long maxCacheSize = DEFAULT_MAX_SIZE;

        /** Caches in "video-cache" under the external cache folder, or the internal one without external storage. */
        public Builder(Context context) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheRoot = new File(base, "video-cache");
        }

        public Builder maxCacheSize(long maxSize) {
            maxCacheSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot, maxCacheSize);
        }
    }
}
