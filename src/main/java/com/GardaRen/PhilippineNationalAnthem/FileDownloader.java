/*
 * Runs downloads one Intent at a time on the IntentService worker thread, fetching FROM_URI over
 * HttpURLConnection into TO_PATH. Each request first broadcasts DOWNLOADING, then ends with one of
 * CANCELLED, ERROR or DOWNLOADED, each tagged with FROM_URI. The body is streamed into a .tmp
 * sibling and reaches TO_PATH only by a rename after the whole stream has been copied.
 */
package com.GardaRen.PhilippineNationalAnthem;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one Intent's FROM_URI to its TO_PATH after another, writing TO_PATH + ".tmp" first,
 * and reports each step by a FileDownloader broadcast.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH");
        // DOWNLOADING goes out before the existence check, so even a request that is then
        // cancelled reports it first.
        Intent downloading = broadcast("DOWNLOADING", fromUri);
        downloading.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        File target = new File(toPath);
        // Without OVERWRITE, an existing target ends the request before any connection opens, so
        // the server sees no request at all.
        if (target.exists() && !intent.getBooleanExtra("com.GardaRen.PhilippineNationalAnthem.extra.OVERWRITE", false)) {
            sendBroadcast(broadcast("CANCELLED", fromUri));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.GardaRen.PhilippineNationalAnthem.extra.ACCEPT_HEADER"));
            // getResponseCode connects and sends the request. A host that cannot be reached throws
            // IOException here, which lands in the catch as ERROR.
            int code = connection.getResponseCode();
            // Only 2xx codes proceed. For example, a 404 gives ERROR with the message "HTTP 404
            // for " followed by the URI.
            if (code < 200 || code > 299) {
                sendError(fromUri, "HTTP " + code + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.GardaRen.PhilippineNationalAnthem.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Keeps only the media type before any parameters, trimmed and lowercased:
                // "text/html; charset=utf-8" becomes "text/html", which is then looked up in the
                // list. With no Content-Type header or no list, the check is skipped.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    sendError(fromUri, "Unacceptable type " + mimeType + " for " + fromUri);
                    return;
                }
            }
            File temp = new File(toPath + ".tmp");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // read may return fewer bytes than the 8192-byte buffer holds, so only count bytes
                // are written each time.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into an IOException to reach the ERROR path.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } catch (IOException e) {
            sendError(fromUri, e.toString());
            return;
        } finally {
            // Runs on every exit from the try, including the early returns for a bad status code
            // or MIME type.
            if (connection != null) {
                connection.disconnect();
            }
        }
        Intent downloaded = broadcast("DOWNLOADED", fromUri);
        downloaded.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.TO_PATH", toPath);
        // AUTOPLAY is passed on from the request, defaulting to false, so whoever receives
        // DOWNLOADED can decide whether to play.
        downloaded.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUTOPLAY",
                intent.getBooleanExtra("com.GardaRen.PhilippineNationalAnthem.extra.AUTOPLAY", false));
        sendBroadcast(downloaded);
    }

    private Intent broadcast(String name, String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.GardaRen.PhilippineNationalAnthem.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.FROM_URI", fromUri);
        return broadcast;
    }

    private void sendError(String fromUri, String message) {
        Intent error = broadcast("ERROR", fromUri);
        error.putExtra("com.GardaRen.PhilippineNationalAnthem.extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}
