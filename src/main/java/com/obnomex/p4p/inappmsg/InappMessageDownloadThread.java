/*
 * Downloads the page for an HTML in-app message, using the message text as the URL and streaming
 * the response body into index.html in the message directory. startDownload either starts a new
 * thread or runs the same code on the calling thread. Every failure is swallowed, so callers can
 * judge success only by what the file contains.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class InappMessageDownloadThread extends Thread {
    InappMessage message;

    public InappMessageDownloadThread(InappMessage message) {
        this.message = message;
    }

    public static void copyStream(InputStream input, OutputStream output) {
        try {
            // Copies in 10 KiB chunks until read returns -1; an exception ends copying silently
            // and keeps whatever was already written.
            byte[] buffer = new byte[10 * 1024];
            int len1 = 0;
            while ((len1 = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, len1);
            }
        } catch (Exception e) {
        }
    }

    public void startDownload(boolean forceThread) {
        // With forceThread false, run blocks the caller until the download finishes.
        if (forceThread) {
            start();
        } else {
            run();
        }
    }

    @Override
    public void run() {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            try {
                File messageDir = message.getMessageDir();
                if (!messageDir.isDirectory()) {
                    messageDir.mkdirs();
                }
                File file = new File(messageDir, "index.html");
                if (!file.exists()) {
                    file.createNewFile();
                }
                // The file is opened before the request is made, which truncates any earlier
                // content; if this step fails, the method returns without any network call.
                out = new FileOutputStream(file);
            } catch (Throwable t) {
                // failed
                return;
            }
            try {
                OkHttpClient client = HttpClient.createClient();
                Request.Builder builder = new Request.Builder();
                builder.url(message.getText());
                Request request = builder.build();
                Response response = client.newCall(request).execute();
                // Only status 200 is copied; any other response is closed and the file receives no
                // body.
                if (response.code() == 200) {
                    in = response.body().byteStream();
                    copyStream(in, out);
                } else {
                    response.close();
                }
            } catch (Throwable t) {
                // failed
            }
        } finally {
            // Either stream may still be null here; the exceptions that causes are ignored.
            try {
                in.close();
            } catch (Throwable t) {
                // failed
            }
            try {
                out.close();
            } catch (Throwable t) {
                // failed
            }
        }
    }
}
