package com.obnomex.util;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's OkHttp wrapper: builds clients and runs requests whose body is returned as a string.
 */
public class HttpClient {

    private static final OkHttpClient defaultClient = new OkHttpClient();

    /**
     * Result of a request: ok for a 2xx answer, otherwise the error that occurred.
     */
    public static class Response<T> {
        private final int code;
        private final T result;
        private final Throwable error;

        Response(int code, T result, Throwable error) {
            this.code = code;
            this.result = result;
            this.error = error;
        }

        public boolean isOk() {
            return error == null && code >= 200 && code < 300;
        }

        public T getResult() {
            return result;
        }

        public Throwable getError() {
            return error;
        }
    }

    public interface ProbeCallback {
        /**
         * @return milliseconds until the next probe, or a negative value to stop probing
         */
        int onProbeResult(boolean online, int lastInterval);
    }

    /**
     * The shared client without authentication.
     */
    public static OkHttpClient createClient() {
        return defaultClient;
    }

    /**
     * A client that answers HTTP digest challenges with the given key and secret. It shares the
     * connection pool of the default client.
     */
    public static OkHttpClient create(String key, String secret) {
        return defaultClient.newBuilder()
                .authenticator(new DigestAuthenticator(new Credentials(key, secret)))
                .build();
    }

    public static Response<String> get(String url) {
        return execute(defaultClient, url, null, null);
    }

    /**
     * Posts the params as a form.
     */
    public static Response<String> fetch(OkHttpClient client, String url, Map<String, String> params) {
        return execute(client, url, params, null);
    }

    /**
     * A GET without params, a form POST with them. The headers may be null.
     */
    public static Response<String> execute(OkHttpClient client, String url, Map<String, String> params, Map<String, String> headers) {
        try {
            Request.Builder request = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.header(header.getKey(), header.getValue());
                }
            }
            if (params != null) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        form.add(param.getKey(), param.getValue());
                    }
                }
                request.post(form.build());
            }
            okhttp3.Response response = client.newCall(request.build()).execute();
            try {
                return new Response<String>(response.code(), response.body().string(), null);
            } finally {
                response.close();
            }
        } catch (Throwable t) {
            return new Response<String>(0, null, t);
        }
    }

    /**
     * Requests the url until the callback returns a negative delay. With background set, the
     * probing runs on its own thread.
     */
    public static void probe(final String url, boolean background, final ProbeCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int interval = 0;
                while (true) {
                    interval = callback.onProbeResult(get(url).isOk(), interval);
                    if (interval < 0) {
                        return;
                    }
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        if (background) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }
}
