package com.mivorio.dev872461.app1007508;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP(S). The body goes to a ".part" file beside the target,
 * which is renamed once complete.
 */
final class Downloader {

    interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private static final int TIMEOUT_MS = 30000;

    private Downloader() {
    }

    /**
     * Reports the total size, then the byte count after each chunk and at the end. A response
     * whose content type is listed as unacceptable, or an HTTP error, throws IOException. A stop
     * asked by the listener leaves no file.
     */
    static void download(String url, File file, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        File partFile = new File(file.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());

            long bytes = 0;
            long nextReport = listener.getChunkSize();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        stopped = listener.onProgress(bytes);
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
            }
            if (!stopped) {
                stopped = listener.onProgress(bytes);
            }
            if (stopped) {
                partFile.delete();
                return;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
        } finally {
            connection.disconnect();
            if (partFile.exists()) {
                partFile.delete();
            }
        }
    }
}
