/*
 * Wraps OkHttp in a chained request API. A factory method (get, head, delete, post, or their
 * signed forms) returns a P4PRequestBuilder, which collects headers, body and a response handler;
 * build() then turns these into an HttpCall that runs either on the calling thread or on OkHttp's
 * dispatcher. Each call passes the raw okhttp3.Response through a ResponseHandler, which reads the
 * body into a string, a file, a zip's first entry or a JSON parser, and records any failure on the
 * HttpResponse instead of throwing. Signed variants first append the DefaultRequestParams values
 * to the URL and use a digest-authenticated, certificate-pinned client that is cached per
 * credential pair. Async completion is announced on EventBus under a fixed event name.
 */
package com.obnomex.p4p;

import android.net.Uri;
import android.os.Build;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import com.obnomex.events.EventBus;
import com.obnomex.util.FileUtils;

public class P4PHttp {
    /**
     * Timeouts in milliseconds, read by getClient and getAuthClient when they build a client;
     * changing them later does not affect clients already cached.
     */
    public int connectTimeout = 30000;
    public int readTimeout = 60000;
    public int writeTimeout = 60000;

    ////////////////////////////////////////////////////////////////////
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.get("application/json; charset=utf-8");
    /**
     * Media type for the part created by fileBody uploads.
     */
    private static final okhttp3.MediaType OCTET_STREAM_TYPE = okhttp3.MediaType.get("application/octet-stream");
    private static final okhttp3.MediaType PLAIN_TEXT_TYPE = okhttp3.MediaType.get("text/plain; charset=utf-8");
    private static final okhttp3.MediaType XML_MEDIA_TYPE = okhttp3.MediaType.get("text/xml; charset=utf-8");

    ////////////////////////////////////////////////////////////////////
    private okhttp3.OkHttpClient client;
    /**
     * Authenticated clients keyed by username followed by password; getAuthClient fills it, so
     * each credential pair builds its client only once.
     */
    private HashMap<String, okhttp3.OkHttpClient> clientCache = new HashMap<String, okhttp3.OkHttpClient>();

    public static enum HttpMethod{
        GET, POST, PUT, HEAD, DELETE
    }

    /**
     * Result of one call: either an okhttp3.Response or the error that stopped the request, plus
     * any error the ResponseHandler hit while reading the body.
     */
    public static class HttpResponse{
        protected okhttp3.Response response = null;
        protected String body = null;

        protected Throwable requestError = null;
        protected Throwable handlerError = null;

        protected HttpResponse(HttpCall call, okhttp3.Response response){
            this.response = response;
        }

        protected HttpResponse(HttpCall call, Throwable requestError){
            this.requestError = requestError;
        }

        /**
         * -1 when the request failed before any response arrived.
         */
        public int getStatusCode(){
            if(response == null){
                return -1;
            } else{
                return response.code();
            }
        }

        public void setHandlerError(Throwable error){
            handlerError = error;
        }

        /**
         * True once a response arrived, even if the handler later failed to read it; isSuccessful
         * also requires that there was no handler error.
         */
        public boolean isResponded(){
            return response != null && requestError == null;
        }

        public String getBody(){
            return body;
        }

        /**
         * The request error takes precedence; the handler error is returned only when the request
         * itself got a response.
         */
        public Throwable getError(){
            if(requestError != null){
                return requestError;
            }
            return handlerError;
        }

        public okhttp3.Response getResponse() {
            return response;
        }

        public okhttp3.Headers getHeaders(){
            if(response == null){
                return null;
            } else{
                return response.headers();
            }
        }

        public boolean isSuccessful(){
            return response != null && requestError == null && handlerError == null;
        }
    }

    /**
     * One prepared request with its client and handler, filled in by P4PRequestBuilder.build;
     * result holds the outcome of the latest run.
     */
    public static class HttpCall{
        protected okhttp3.Request request;
        protected HttpResponse result;
        protected AtomicBoolean running = new AtomicBoolean(false);

        protected ResponseHandler handler;
        protected okhttp3.OkHttpClient client;

        protected HttpCall(){

        }

        public HttpResponse execute() {
            // A second execute made while one is in progress returns null at once instead of
            // running the request again.
            if (running.getAndSet(true)) return null;
            running.set(true);
            try {
                okhttp3.Response response = client.newCall(request).execute(); // execute
                HttpResponse hr = new HttpResponse(this, response); // encapsulate response
                // The handler reads and closes the body and returns the HttpResponse to keep; a
                // throw from the network call or from the handler becomes a response carrying that
                // error.
                result = this.handler.handle(hr);
            } catch (Throwable e) {
                result = new HttpResponse(this, e);
            }
            running.set(false);
            return result;
        }

        public HttpResponse getResult() {
            return result;
        }

        public void enqueue(){
            // Runs on OkHttp's dispatcher threads; the caller learns of completion only through
            // the EventBus post, after which getResult holds the outcome.
            client
                    .newCall(request)
                    .enqueue(new okhttp3.Callback() {
                        @Override
                        public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                            try {
                                HttpResponse hr = new HttpResponse(HttpCall.this, response);
                                result = handler.handle(hr);
                            } catch (Throwable e){
                                result = new HttpResponse(HttpCall.this, e);
                            }
                            running.set(false);
                            // Posted only after result is set, so a subscriber reading getResult
                            // sees this call's outcome.
                            EventBus.post("P4PHttp_asyncReqDone", HttpCall.this);
                        }

                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            // Connection-level failures arrive here instead of in onResponse and
                            // are stored as the request error.
                            result = new HttpResponse(HttpCall.this, e);
                            running.set(false);
                            EventBus.post("P4PHttp_asyncReqDone", HttpCall.this);
                        }
                    });
        }
    }

    /**
     * Collects the settings for one request and turns them into an HttpCall in build; setters
     * return this so calls can be chained.
     */
    public static class P4PRequestBuilder{
        protected okhttp3.Request.Builder request;
        protected Map<String, String> headers = new HashMap<String, String>();
        protected Map<String, String> headerMap;

        protected okhttp3.RequestBody body;
        protected HttpMethod method;
        protected ResponseHandler handler;

        /**
         * Query parameters of a POST URL, sent in the body because post() drops the query from the
         * request URL.
         */
        protected Map<String, String> urlParams = new HashMap<String, String>();
        protected Map<String, String> bodyParams = new HashMap<String, String>();

        protected String fileField;
        protected File file;

        protected HttpCall call;
        protected okhttp3.OkHttpClient client;

        protected P4PRequestBuilder(Uri url, HttpMethod method, okhttp3.Request.Builder request, okhttp3.OkHttpClient client){
            this.method = method;
            this.request = request;
            this.client = client;

            // Only POST copies the query; for GET and HEAD it stays in the URL set on the builder,
            // and DELETE neither copies nor keeps it.
            if(method == HttpMethod.POST){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    for (String param : url.getQueryParameterNames()) {
                        String value = url.getQueryParameter(param);
                        urlParams.put(param, value);
                    }
                } else{
                    String query = url.getQuery();
                    if(query != null){
                        // Fallback for API levels below 11: pairs without exactly one '=' are
                        // dropped, so 'a=1&b&c=x=y' keeps only a=1.
                        String[] pairs = query.split("&");
                        for(int i=0;i<pairs.length;i++){
                            String[] keyVal = pairs[i].split("=");
                            if(keyVal.length == 2){
                                urlParams.put(keyVal[0], keyVal[1]);
                            }
                        }
                    }
                }
            }
        }

        public HttpCall build() {
            call = new HttpCall();
            call.client = client;
            DefaultRequestParams params = App.getInstance().getDataComponent();
            String userAgent = params.getUserAgent();
            // User-Agent is set first, from DefaultRequestParams.
            request
                    .header("User-Agent", userAgent);

            if (headerMap != null) {
                // headers() replaces every header set so far, User-Agent included, with headerMap;
                // entries in headers are then set on top and override any with the same name.
                this.request.headers(okhttp3.Headers.of(headerMap));
            }
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    this.request.header(key, value);
                }
            }

            // if not post request, do not include body and url params
            if (method == HttpMethod.GET) {

            } else if (method == HttpMethod.HEAD) {
                this.request.head();
            } else if (method == HttpMethod.DELETE) {
                this.request.delete();
            } else if (method == HttpMethod.POST) {
                // URL parameters are copied after the body parameters, so on a duplicate key the
                // URL value is the one sent.
                Map<String, String> params2 = new HashMap<String, String>(bodyParams);

                for (Map.Entry<String, String> param : this.urlParams.entrySet()) {
                    params2.put(param.getKey(), param.getValue());
                }

                // With neither a raw body nor a file, all parameters go as a URL-encoded form; a
                // POST with no parameters still sends an empty form.
                if (body == null && file == null) {
                    okhttp3.FormBody.Builder encoder = new okhttp3.FormBody.Builder();
                    for (Map.Entry<String, String> param : params2.entrySet()) {
                        encoder.add(param.getKey(), param.getValue());
                    }
                    okhttp3.RequestBody form = encoder.build();
                    request.post(form);
                } else if (body != null) {
                    // A raw body with no parameters is sent as it is, with its own media type;
                    // with parameters it becomes the last part of a multipart form, after them.
                    if (params2.isEmpty()) {
                        request.post(body);
                    } else {
                        okhttp3.MultipartBody.Builder requestBuilder = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
                        // add parameters
                        for (Map.Entry<String, String> param : params2.entrySet()) {
                            requestBuilder.addFormDataPart(param.getKey(), param.getValue());
                        }
                        // build
                        requestBuilder.addPart(body);
                        okhttp3.RequestBody multipart = requestBuilder.build();
                        request.post(multipart);
                    }
                } else if (file != null && this.fileField != null) {
                    okhttp3.MultipartBody.Builder requestBuilder = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
                    // add parameters
                    for (Map.Entry<String, String> param : params2.entrySet()) {
                        requestBuilder.addFormDataPart(param.getKey(), param.getValue());
                    }

                    // The file is streamed as application/octet-stream under fileField, with its
                    // own name as the filename.
                    okhttp3.RequestBody fileBody = okhttp3.RequestBody.create(OCTET_STREAM_TYPE, file);
                    // add file
                    requestBuilder.addFormDataPart(fileField, file.getName(), fileBody);
                    okhttp3.RequestBody multipart = requestBuilder.build();
                    this.request.post(multipart);
                }
            }

            // The request is fixed here, so later changes to this builder don't reach the returned
            // call.
            call.request = request.build();
            // build call
            if (handler == null) {
                // Without a handler, the body is read as a string.
                call.handler = new StringResponseHandler();
            } else {
                call.handler = handler;
            }
            return call;
        }

        public P4PRequestBuilder downloadTo(File file) {
            handler = new FileResponseHandler(file);
            return this;
        }

        public P4PRequestBuilder jsonBody(JSONObject json) {
            return this.jsonBody(json.toString());
        }

        public P4PRequestBuilder jsonBody(String json) {
            // jsonBody and fileBody clear each other, so the last one called decides the kind of
            // body.
            this.file = null;
            this.fileField = null;
            this.body = okhttp3.RequestBody.create(P4PHttp.JSON_MEDIA_TYPE, json);
            return this;
        }

        public P4PRequestBuilder fileBody(String fileField, File file) {
            this.body = null;
            this.fileField = fileField;
            this.file = file;
            return this;
        }

        public P4PRequestBuilder addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public P4PRequestBuilder addBodyParams(Map<String, String> param) {
            this.bodyParams.putAll(param);
            return this;
        }

        public P4PRequestBuilder setHandler(ResponseHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Builds and runs on the calling thread; OkHttp's execute blocks, so this must not be
         * called on the Android main thread.
         */
        public HttpResponse execute() {
            return this.build().execute();
        }

        public P4PRequestBuilder asString() {
            handler = new StringResponseHandler();
            return this;
        }

        public P4PRequestBuilder asZip() {
            handler = new ZipResponseHandler();
            return this;
        }
    }

    /**
     * Streams the body through a 32 KiB buffer as UTF-8 into a Gson JsonReader for the subclass's
     * parse; a parse failure is recorded as the handler error, and the body is closed either way.
     */
    public static abstract class JsonResponseHandler implements ResponseHandler {
        @Override
        public final HttpResponse handle(HttpResponse hr){
            try {
                hr.response.body().contentLength();
                InputStream bis = new BufferedInputStream(hr.response.body().byteStream(), 32*1024);
                Reader irs = new InputStreamReader(bis, "utf-8");
                JsonReader json = new JsonReader(irs);
                this.parse(json);
                json.close();
            } catch (Throwable t) {
                hr.setHandlerError(t);
            } finally {
                hr.response.body().close();
            }
            return hr;
        }

        /**
         * Reads from the reader; the subclass must keep the values it needs, since
         * HttpResponse.body stays null.
         */
        public abstract void parse(JsonReader reader);
    }

    protected static class StringResponseHandler implements ResponseHandler{
        @Override
        public HttpResponse handle(HttpResponse hr){
            try {
                // string() reads the whole body into memory and closes it; a failure is recorded
                // instead of thrown.
                hr.body = hr.response.body().string();
            } catch (Throwable t) {
                hr.setHandlerError(t);
            }
            return hr;
        }
    }

    protected static class FileResponseHandler implements ResponseHandler {
        protected File file;
        protected FileResponseHandler(File file){
            this.file = file;
        }
        @Override
        public HttpResponse handle(HttpResponse hr){
            FileOutputStream fos = null;
            try {
                InputStream fis = hr.response.body().byteStream();
                // Copies in chunks of 100 KiB (102400 bytes).
                final byte[] data = new byte[102400];
                // An existing file is removed first, so after a failure the path holds only what
                // this call wrote, if anything.
                if(file.exists()){
                    file.delete();
                }
                fos = new FileOutputStream(file);
                int count = fis.read(data, 0, data.length);
                while (count >= 0){
                    fos.write(data, 0, count);
                    if(count < data.length){
                        // A read that fills less than the buffer is followed by a 5 ms pause
                        // before the next read.
                        try { Thread.sleep(5);} catch(Exception e2){}
                    }
                    // The loop ends when FileUtils.readChunk returns a negative count.
                    count = FileUtils.readChunk(fis, data);
                }
                fis.close();
                fos.flush();
                fos.close();
            } catch (Throwable t) {
                hr.setHandlerError(t);
            } finally {
                // Closing again here covers the error path; a second close of an already closed
                // FileOutputStream has no effect.
                if (fos != null) {
                    try { fos.close(); } catch (IOException e) {}
                }
                hr.response.body().close();
            }
            return hr;
        }
    }

    protected static class ZipResponseHandler implements ResponseHandler{
        @Override
        public HttpResponse handle(HttpResponse hr){
            ZipInputStream zis = null;
            try {
                BufferedInputStream bis = new BufferedInputStream(hr.response.body().byteStream());
                zis = new ZipInputStream(bis);
                // An archive with no entries returns with body null and no error; the finally
                // block still closes the stream.
                if(zis.getNextEntry() == null){
                    return hr; // we do nothing
                }
                final byte[] data = new byte[102400];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // read the first entry
                int count = zis.read(data, 0, data.length);
                // Only the first entry is read; zis.read returns -1 at the end of that entry, not
                // of the archive, and later entries are ignored.
                while (count >= 0) {
                    baos.write(data, 0, count);
                    count = zis.read(data, 0, data.length);
                }
                zis.closeEntry();
                zis.close();
                baos.close();
                // The whole entry is held in memory and decoded as UTF-8 into body.
                hr.body = new String(baos.toByteArray(), "utf-8");
            } catch (Throwable t) {
                hr.setHandlerError(t);
            } finally {
                if (zis != null) {
                    try { zis.close(); } catch (IOException e) {}
                }
                hr.response.body().close();
            }
            return hr;
        }
    }

    /**
     * Receives the wrapped response, must read and close its body, and returns the HttpResponse
     * that becomes the call's result.
     */
    public static interface ResponseHandler{
        HttpResponse handle(HttpResponse hr);
    }

    P4PHttp() {
    }

    /**
     * get a signed request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder getSigned(String url) {
        return this.getSigned(Uri.parse(url));
    }

    /**
     * get a signed request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder getSigned(Uri url) {
        // Signed requests get the default query parameters and the authenticated, pinned default
        // client.
        DefaultRequestParams params = App.getInstance().getDataComponent();
        Uri urlProcessed = params.appendDefaultParams(url);
        return this.get(urlProcessed, this.getDefaultClient());
    }

    /**
     * simple get request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder get(String url) {
        // Unsigned requests use getClient: timeouts only, with no authenticator or pins.
        return this.get(url, this.getClient());
    }

    /**
     * simple get request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder get(String url, okhttp3.OkHttpClient client) {
        return this.get(Uri.parse(url), client);
    }

    /**
     * signed head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder headSigned(String url) {
        return this.headSigned(Uri.parse(url));
    }

    /**
     * signed head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder headSigned(Uri url) {
        DefaultRequestParams params = App.getInstance().getDataComponent();
        Uri urlProcessed = params.appendDefaultParams(url);
        return this.head(urlProcessed, this.getDefaultClient());
    }

    /**
     * simple get request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder get(Uri url, okhttp3.OkHttpClient client) {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder();
        request.url(url.toString());
        // encapsulate request
        return new P4PRequestBuilder(url, HttpMethod.GET, request, client);
    }

    /**
     * simple head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder head(String url) {
        return this.head(url, this.getClient());
    }

    /**
     * simple head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder head(String url, okhttp3.OkHttpClient client) {
        return this.head(Uri.parse(url), client);
    }

    /**
     * simple head request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder head(Uri url, okhttp3.OkHttpClient client) {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder();
        request.url(url.toString());
        return new P4PRequestBuilder(url, HttpMethod.HEAD, request, client);
    }

    /**
     * simple delete request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder delete(String url, okhttp3.OkHttpClient client) {
        return this.delete(Uri.parse(url), client);
    }

    /**
     * simple delete request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder delete(Uri url, okhttp3.OkHttpClient client) {
        // Query and fragment are left out of the request URL; the full url still goes to the
        // builder.
        String base = url.getScheme() + "://" + url.getEncodedAuthority() + url.getEncodedPath();
        okhttp3.Request.Builder request = new okhttp3.Request.Builder();
        request.url(base);
        // encapsulate request
        HttpMethod method = HttpMethod.DELETE;
        return new P4PRequestBuilder(url, method, request, client);
    }

    /**
     * signed post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder postSigned(String url) {
        return this.postSigned(Uri.parse(url));
    }
    /**
     * signed post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder postSigned(Uri url) {
        DefaultRequestParams params = App.getInstance().getDataComponent();
        Uri url2 = params.appendDefaultParams(url);
        return this.post(url2, this.getDefaultClient());
    }

    /**
     * simple post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder post(String url) {
        return this.post(url, this.getClient());
    }

    /**
     * simple post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder post(String url, okhttp3.OkHttpClient client) {
        return this.post(Uri.parse(url), client);
    }

    /**
     * simple post request
     *
     * @param url
     * @return
     */
    public P4PRequestBuilder post(Uri url, okhttp3.OkHttpClient client) {
        // the query is stripped here; its parameters are sent in the body
        String base = url.getScheme() + "://" + url.getEncodedAuthority() + url.getEncodedPath();
        okhttp3.Request.Builder request = new okhttp3.Request.Builder();
        request.url(base);
        // encapsulate request
        HttpMethod method = HttpMethod.POST;
        return new P4PRequestBuilder(url, method, request, client);
    }

    /**
     * Returns the client field when it is set; otherwise each call builds a new client with the
     * three timeouts and does not store it.
     */
    public okhttp3.OkHttpClient getClient(){
        if(this.client != null){
            return client;
        }
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient().newBuilder();

        builder.connectTimeout(this.connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(this.readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(this.writeTimeout, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    public okhttp3.OkHttpClient getAuthClient(String username, String password) {
        // The cache key is the plain concatenation of the two strings.
        String hash = username + password;
        okhttp3.OkHttpClient client2 = clientCache.get(hash);
        if (client2 != null) {
            return client2;
        }
        // Starts from getClient's settings and then sets the same timeouts explicitly.
        okhttp3.OkHttpClient base = this.getClient();
        com.burgstaller.okhttp.digest.DigestAuthenticator bai = new com.burgstaller.okhttp.digest.DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials(username, password));
        okhttp3.OkHttpClient.Builder hcb = base.newBuilder();

        hcb.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        hcb.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        hcb.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);

        // certificate pins for the API host
        String pinnedHost = AppConstants.instance.pinnedHost;

        okhttp3.CertificatePinner.Builder pinnerBuilder = new okhttp3.CertificatePinner.Builder();
        // The three configured pins and any extra ones from AppConfig.getSources all apply to
        // pinnedHost; a connection there must match at least one of them, and other hosts are not
        // pinned.
        pinnerBuilder.add(pinnedHost, AppConstants.instance.primaryPin);
        pinnerBuilder.add(pinnedHost, AppConstants.instance.backupPin);
        pinnerBuilder.add(pinnedHost, AppConstants.instance.fallbackPin);

        List<String> sources = AppConfig.getSources();
        if(sources != null && sources.size() > 0){
            for(String source : sources){
                pinnerBuilder.add(pinnedHost, source);
            }
        }

        hcb.certificatePinner(pinnerBuilder.build());
        // The digest authenticator answers server authentication challenges with the given
        // credentials.
        hcb.authenticator(bai);

        client2 = hcb.build();
        // Stored only after a full build, so a failure above leaves no entry.
        clientCache.put(hash, client2);
        return client2;
    }

     public okhttp3.OkHttpClient getDefaultClient() {
        AppConfig config = AppConfig.instance;
        // Credentials come from AppConfig, so every signed request shares one cached client.
        return this.getAuthClient(config.keyT, config.keyV);
    }
}
